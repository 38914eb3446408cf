/*
 * Listener that EventChain drops from its list once isActive returns false.
 */
package de.eltatec.wikiandpad.events;

public interface ExpiringListener extends Listener {
    public boolean isActive();
}
