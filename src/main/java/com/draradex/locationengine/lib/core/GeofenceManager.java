/*
 * Keeps a registry of geofences that is unique by GeofenceId key, and tells registered listeners
 * when a geofence is added, removed or updated. Mutating and lookup methods lock the geofence
 * queue while scanning it. They then notify listeners outside that lock, holding the listener
 * queue's lock instead; a listener that throws is logged and the remaining listeners still run.
 * reset clears and nulls both queues, after which every method does nothing or returns null or 0.
 */
package com.draradex.locationengine.lib.core;

import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceId;
import com.draradex.locationengine.lib.util.ListUtils;
import com.draradex.logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GeofenceManager implements Resettable {

    public static interface GeofenceListener {
        void onGeofenceAdded(Geofence geofence);

        void onGeofenceRemoved(Geofence geofence);

        void onGeofenceUpdated(Geofence geofence);
    }

    public static GeofenceManager instance;

    /**
     * Creates the instance on the first call and returns the same one afterwards, including after
     * reset.
     */
    public static GeofenceManager getInstance() {

        if (instance != null) {
            return instance;
        } else {
            instance = new GeofenceManager();

            return instance;
        }

    }

    /**
     * Hook run at the end of reset; it is empty here, for subclasses to extend.
     */
    protected void onCleared() {
    }

    /**
     * Geofences in insertion order; reset sets this to null.
     */
    Queue geofences = new ConcurrentLinkedQueue();

    Queue listeners = new ConcurrentLinkedQueue();

    /**
     * A geofence whose key is already present is ignored rather than stored, and no listener is
     * told; changes go through updateGeofence.
     */
    public void addGeofence(Geofence geofence) {
        Queue g = geofences;

        if (g != null) {

            GeofenceId incoming = geofence.getKey();
            boolean isUpdate = false;

            synchronized (g) {
                for (Geofence existing : (Queue<Geofence>) g) {

                    if (incoming.equals(existing.getKey())) {
                        isUpdate = true;
                        break;
                    }

                }

                if (!isUpdate) {
                    g.add(geofence);
                }

            }

            if (!isUpdate) { // adds only
                notifyAdded(geofence);
            }

        }

    }

    public final void addListener(GeofenceListener geofenceListener) {
        Queue l = listeners;

        if (l != null) {
            synchronized (l) {
                ListUtils.add(l, geofenceListener);
            }

        }

    }

    /**
     * Called after the geofence lock has been released, so listeners run without that lock held.
     */
    public final void notifyAdded(Geofence geofence) {
        Queue l = listeners;

        if (l != null) {
            synchronized (l) {
                for (GeofenceListener listener : (Queue<GeofenceListener>) l) {

                    try {
                        listener.onGeofenceAdded(geofence);

                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.log("GeofenceManager", e);

                    }

                }

            }

        }

    }

    public final void notifyRemoved(Geofence geofence) {
        Queue l = listeners;

        if (l != null) {
            synchronized (l) {
                for (GeofenceListener listener : (Queue<GeofenceListener>) l) {

                    try {
                        listener.onGeofenceRemoved(geofence);

                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.log("GeofenceManager", e);

                    }

                }

            }

        }

    }

    public final void notifyUpdated(Geofence geofence) {
        Queue l = listeners;

        if (l != null) {
            synchronized (l) {
                for (GeofenceListener listener : (Queue<GeofenceListener>) l) {

                    try {
                        listener.onGeofenceUpdated(geofence);

                    } catch (Exception e) {
                        e.printStackTrace();

                        ErrorLogger.log("GeofenceManager", e);

                    }

                }

            }

        }

    }

    /**
     * Clears the queues before nulling them, so other references to the old queues, such as one
     * returned by getGeofences, also see them empty.
     */
    @Override
    public final void reset() {

        Queue g = geofences;

        if (g != null) {
            g.clear();
            geofences = null;

        }

        Queue l = listeners;

        if (l != null) {
            l.clear();
            listeners = null;
        }

        onCleared();

    }

    /**
     * Returns the first geofence whose key equals id, or null.
     */
    public Geofence findGeofence(GeofenceId id) {
        Queue g = geofences;

        if (g != null) {
            synchronized (g) {
                for (Geofence geofence : (Queue<Geofence>) g) {

                    if (id.equals(geofence.getKey())) {
                        return geofence;
                    }

                }

            }

        }

        return null;
    }

    /**
     * Returns the live queue, not a copy, so callers see later changes.
     */
    public Queue getGeofences() {
        Queue g = geofences;

        if (g != null) {
            return g;
        } else {
            return null;
        }

    }

    /**
     * Compares tag with each geofence's owner field, so tag must not be null. Iterates without the
     * lock, relying on the concurrent queue's weakly consistent iterator.
     */
    public List getGeofencesByTag(String tag) {
        Queue g = geofences;

        if (g != null) {

            List results = new ArrayList();

            for (Geofence geofence : (Queue<Geofence>) g) {

                if (!tag.equals(geofence.owner)) {
                    continue;
                }

                results.add(geofence);

            }

            return results;

        } else {
            return null;
        }

    }

    public int countGeofencesByTag(String tag) {
        Queue g = geofences;
        int count = 0;

        if (g != null) {

            for (Geofence geofence : (Queue<Geofence>) g) {

                if (!tag.equals(geofence.owner)) {
                    continue;
                }

                ++count;

            }

        }

        return count;
    }

    /**
     * Matches by key rather than identity and removes at most one entry; listeners receive the
     * argument, not the stored object.
     */
    public void removeGeofence(Geofence geofence) {
        Queue g = geofences;

        if (g != null) {

            GeofenceId id = geofence.getKey();
            int removeCount = 0;

            synchronized (g) {
                Iterator i = g.iterator();
                Geofence current;

                while (i.hasNext()) {
                    current = (Geofence) i.next();

                    if (id.equals(current.getKey())) {
                        i.remove();
                        ++removeCount;
                        break;
                    }

                }

            }

            if (removeCount > 0) { // remove only
                notifyRemoved(geofence);
            }

        }

    }

    public final void removeListener(GeofenceListener listener) {
        Queue l = listeners;

        if (l != null) {
            synchronized (l) {
                ListUtils.remove(l, listener);
            }

        }

    }

    /**
     * Copies changes from update into the stored geofence with the same key. If copyChangesTo
     * returns false, the method returns at once and no listener is told; listeners receive the
     * update object.
     */
    public void updateGeofence(Geofence update) {
        Queue g = geofences;

        if (g != null) {

            GeofenceId id = update.getKey();
            int updateCount = 0;

            synchronized (g) {
                for (Geofence existing : (Queue<Geofence>) g) {
                    if (!id.equals(existing.getKey())) {
                        continue;
                    }

                    if (!update.copyChangesTo(existing)) {
                        return;
                    }

                    ++updateCount;
                    break;
                }

            }

            if (updateCount > 0) { // updates only
                notifyUpdated(update);
            }

        }

    }

}
