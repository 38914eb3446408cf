/*
 * Keeps listeners in registration order in an ArrayList that allows duplicates; iteration and
 * toArray follow that order.
 */
package de.eltatec.wikiandpad.events;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Ordered list of the listeners registered with an EventChain.
 */
public final class ListenerList<T> implements Iterable<T> {
    private final ArrayList<T> items = new ArrayList<T>();

    public final boolean add(final T listener) {
        return items.add(listener);
    }

    public final int size() {
        return items.size();
    }

    /**
     * Works like ArrayList.toArray: an array large enough is filled, otherwise a new one is
     * returned.
     */
    public final T[] toArray(final T[] array) {
        return items.toArray(array);
    }

    @Override
    public final Iterator<T> iterator() {
        return items.iterator();
    }
}
