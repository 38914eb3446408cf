/*
 * Holds a note's local id, text and categories; insertNotes sends null text or categories as "".
 */
package cz.briretia.simple.localsync;

public final class NoteItem {
	public long id;
	public String text;
	public String categories;
	
	public NoteItem(long id, String text, String categories) {
		this.id = id;
		this.text = text;
		this.categories = categories;
	}
}
