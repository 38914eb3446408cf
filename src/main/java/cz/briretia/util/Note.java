/*
 * Plain mutable record holding an id and text, with optional port, host and name strings.
 */
package cz.briretia.util;

public final class Note {
    public String port;
    public long id;
    public String text;
    public String host;
    public String name;

    public Note(long id, String text) {
        this.id = id;
        this.text = text;
        this.host = null;
        this.name = null;
    }

}
