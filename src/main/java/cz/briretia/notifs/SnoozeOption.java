/*
 * Holds one snooze choice, a display label and its delay in milliseconds, for the RemView list.
 */
package cz.briretia.notifs;

final class SnoozeOption {
	public String label;
	public long delayMillis;
	final RemView owner;
	
	public SnoozeOption(RemView remindView, String caption, long delay) {
		owner = remindView;
		label = caption;
		delayMillis = delay;
	}
	
	public final String toString() {
		return label;
	}
}
