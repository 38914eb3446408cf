/*
 * Key/value event object with a listener list. A root chain holds the target, and branch copies
 * it, sharing the listener list but cloning the value map, and records the root as parent. Only
 * such branches accept put and notifyListeners. notifyListeners tracks nesting depth. Once back at
 * depth zero and flagged dirty, it prunes null entries and inactive ExpiringListeners into a new
 * list held by that chain.
 */
package de.eltatec.wikiandpad.events;

import java.util.HashMap;

public final class EventChain implements Cloneable {
    protected ListenerList<Listener> listeners = new ListenerList<Listener>();
    protected Object target = null;
    protected HashMap<String, Object> values = null;
    protected EventChain parent = null;
    protected boolean dirty = false;
    protected int dispatchDepth = 0;

    @Override
    public final Object clone() {
        return copy();
    }
    
    public EventChain() {
        values = new HashMap<String, Object>();
    }
    
    public EventChain(final Object target) {
        this();
        this.target = target;
    }
    
    public final boolean hasKey(final String name) {
        return values.containsKey(name);
    }
    
    private EventChain copy() {
        EventChain chain;
        try {
            // The shallow clone also carries over target, parent, dirty and dispatchDepth.
            chain = (EventChain) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
        
        // The listener list is shared by reference, not copied.
        chain.listeners = listeners;
        
        if (values != null)
            chain.values = (HashMap<String, Object>) values.clone();
        
        return chain;
    }
    
    public final EventChain branch() {
        EventChain branch = copy();
        
        // A non-null parent marks the copy as a branch that put and notifyListeners accept.
        branch.parent = this;
        
        return branch;
    }

    /**
     * Synchronized, so only one thread at a time rebuilds and swaps the list.
     */
    private synchronized void pruneListeners() {
        if (!dirty)
            return;

        ListenerList<Listener> oldList = listeners, newList = new ListenerList<Listener>();
        
        // null entries and expired listeners are dropped
        for (Listener candidate : oldList) {
            boolean active = false;
            if (candidate != null)
                active = (!(candidate instanceof ExpiringListener) || ((ExpiringListener) candidate).isActive());
            
            if (active)
                newList.add(candidate);
        }
        
        listeners = newList;
        dirty = false;
    }
    
    public final EventChain put(final String key, final Object value) {
        if (parent == null)
            throw new IllegalArgumentException("This is not a clone");
        
        values.put(key, value);
        return this;
    }
    
    public final EventChain notifyListeners() {
        if (parent == null)
            throw new IllegalArgumentException("This is not a clone");
        
        dispatchDepth++;
        try {
            // takes a snapshot of the listeners; the result is not used
            listeners.toArray(new Listener[listeners.size()]);
        } finally {
            dispatchDepth--;
        }
        
        // Pruning waits for the outermost dispatch, so nested calls never swap the list
        // mid-dispatch.
        if (dispatchDepth == 0)
            pruneListeners();
        
        return this;
    }
}
