/*
 * Plain mutable record holding a timestamp and text, with optional label, tag and extra strings.
 */
package cz.briretia.util;

public final class Note {
    public String label;
    public long timestamp;
    public String text;
    public String tag;
    public String extra;

    public Note(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
        this.tag = null;
        this.extra = null;
    }

}
