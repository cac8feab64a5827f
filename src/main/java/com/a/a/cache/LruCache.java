/*
 * Holds key/value pairs under a total size budget and drops the least recently used entries first
 * when that budget is exceeded. The map is kept in access order, so each get or put moves an entry
 * to the end and trimming removes from the front. The running size field is kept in step with
 * sizeOf for each stored value. Subclasses can override sizeOf to weigh entries and onItemEvicted
 * to react when an entry is dropped or rejected.
 */
package com.a.a.cache;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<T, Y> {
    /**
     * The third argument turns on access order, so iteration starts at the least recently used
     * entry, which trimToSize relies on.
     */
    private final Map<T, Y> map = new LinkedHashMap(100, 0.75f, true);
    private long maxSize;
    private final long initialMaxSize;
    private long size;

    public LruCache(long size) {
        this.initialMaxSize = size;
        this.maxSize = size;
    }

    public synchronized long getMaxSize() {
        return this.maxSize;
    }

    @Nullable
    public synchronized Y get(@NonNull T key) {
        return this.map.get(key);
    }

    @Nullable
    public synchronized Y put(@NonNull T key, @Nullable Y item) {
        long itemSize = this.sizeOf(item);
        Y result;
        // An item as large as the whole budget is never stored: it is reported as evicted at once
        // and null is returned. With the default sizeOf of 1, a cache of maxSize 1 rejects every
        // item, since 1 >= 1.
        if(itemSize >= this.maxSize) {
            this.onItemEvicted(key, item);
            result = null;
        } else {
            if(item != null) {
                this.size += itemSize;
            }

            result = this.map.put(key, item);
            if(result != null) {
                this.size -= this.sizeOf(result);
                // Replacing a value with an equal one is not reported as an eviction.
                if(!result.equals(item)) {
                    this.onItemEvicted(key, result);
                }
            }

            this.trimToMaxSize();
        }

        return result;
    }

    @Nullable
    public synchronized Y remove(@NonNull T key) {
        Y value = this.map.remove(key);
        if(value != null) {
            this.size -= this.sizeOf(value);
        }

        return value;
    }

    public void evictAll() {
        this.trimToSize(0L);
    }

    protected synchronized void trimToSize(long size) {
        // Each pass removes the entry at the head of the iteration order, the least recently used
        // one, until the total fits.
        while(this.size > size) {
            Iterator<Map.Entry<T, Y>> last = this.map.entrySet().iterator();
            Map.Entry<T, Y> toRemove = last.next();
            Y value = toRemove.getValue();
            this.size -= this.sizeOf(value);
            T key = toRemove.getKey();
            last.remove();
            this.onItemEvicted(key, value);
        }

    }

    private void trimToMaxSize() {
        this.trimToSize(this.maxSize);
    }

    protected int sizeOf(@Nullable Y item) {
        return 1;
    }

    protected void onItemEvicted(@NonNull T key, @Nullable Y item) {
    }
}
