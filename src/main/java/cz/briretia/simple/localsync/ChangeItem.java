/*
 * Holds a local id and an action code; insertChangeItems sends both as one map per change.
 */
package cz.briretia.simple.localsync;

public final class ChangeItem {
	public long id;
	public int action;
	
	public ChangeItem(long id, int action) {
		this.id = id;
		this.action = action;
	}
	
}
