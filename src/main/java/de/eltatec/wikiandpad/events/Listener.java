/*
 * Marker type for any object held in an EventChain's listener list.
 */
package de.eltatec.wikiandpad.events;

public interface Listener {
}
