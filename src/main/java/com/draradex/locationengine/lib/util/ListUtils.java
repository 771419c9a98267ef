package com.draradex.locationengine.lib.util;

import java.util.Collection;

/**
 * Listener collection helpers. Each add keeps a listener at most once; callers hold the lock.
 */
public final class ListUtils {

    private ListUtils() {
    }

    /**
     * Adds the item unless it is already there; true when it added.
     */
    public static boolean add(Collection collection, Object item) {
        return !collection.contains(item) && collection.add(item);
    }

    public static boolean addIfAbsent(Collection collection, Object item) {
        return add(collection, item);
    }

    public static boolean addUnique(Collection collection, Object item) {
        return add(collection, item);
    }

    /**
     * Removes the item; true when it was there.
     */
    public static boolean remove(Collection collection, Object item) {
        return collection.remove(item);
    }

    public static boolean removeIfPresent(Collection collection, Object item) {
        return remove(collection, item);
    }
}
