/*
 * Wraps ArrayList with shorter aliases; first and last return null on an empty list instead of
 * throwing, while itemAt and removeAt pass straight to get and remove and keep their bounds
 * checks.
 */
package com.beldarel.andreuccicodrive.util;

import java.util.ArrayList;

public class ItemList<T> extends ArrayList<T> {
    public ItemList(){
        super();
    }

    public ItemList(ArrayList<T> collection){
        super(collection);
    }

    public T first(){
        // A stored null element also yields null, so a null result does not prove the list is
        // empty.
        return this.size() > 0 ? this.get(0) : null;
    }

    public T last(){
        return this.size() > 0 ? this.get(this.size() - 1) : null;
    }

    public int count() { return this.size(); }
    public void append(T item) { add(item); }

    public T itemAt(int index) { return get(index); }

    public void append(ArrayList<T> collection) { this.addAll(collection); }
    public void reset() { this.clear(); }

    /**
     * Returns null when empty; removeAt and itemAt throw on an out-of-range index.
     */
    public T removeLast() { return this.size() > 0 ? remove(this.size() - 1) : null; }

    public void removeAt(int index) { remove(index); }
}
