/*
 * Null-tolerant string helpers: one cuts text at its first line break, the other turns null into
 * an empty string.
 */
package cz.briretia.util;

public final class StringUtils {

    public static String firstLine(String text) {
        if (text == null) {
            return null;
        }
        int firstIndexR = text.indexOf('\r');
        int firstIndexN = text.indexOf('\n');
        int index;
        if (firstIndexR == -1 && firstIndexN == -1) {
            index = -1; // no line break, whole text
        } else {
            if (firstIndexR == -1) {
                index = firstIndexN;
            } else if (firstIndexN == -1) {
                index = firstIndexR;
            } else {
                // Both kinds of break are present, so the text is cut at the earlier one. For
                // example, "a\r\nb" gives "a", and "a\nb\rc" also gives "a".
                index = firstIndexR > firstIndexN ? firstIndexN : firstIndexR;
            }
        }
        return index == -1 ? text : text.substring(0, index);
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

}
