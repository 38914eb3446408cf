package de.eltatec.wikiandpad.events.scroll;

/**
 * Told where the scroll bar handle was dragged to, as a fraction of the bar (0 top, 1 bottom).
 */
public interface ScrollListener {
    public void scrollToFraction(float fraction);
}
