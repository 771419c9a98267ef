/*
 * Persists geofences in the geofence table of a LocationEngineDatabase's SQLite handle, and
 * answers reads by delegating to that same store. Each write (add, remove, update) compiles one
 * statement and runs it inside its own transaction. A finally block closes the statement and ends
 * the transaction, and then the matching notify method inherited from GeofenceManager is called.
 * Errors are caught and logged, never rethrown. Once onCleared has dropped the store, writes do
 * nothing, lookups return null and the count returns 0.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.draradex.locationengine.lib.core.GeofenceManager;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceId;
import com.draradex.logging.ErrorLogger;

import java.util.List;
import java.util.Queue;

public final class SqliteGeofenceManager
    extends GeofenceManager
{

    /**
     * Set by the constructor and nulled by onCleared; every override below checks it first, so
     * after clearing none of them touches the database.
     */
    LocationEngineDatabase store;

    public SqliteGeofenceManager(LocationEngineDatabase store)
    {
        this.store = store;
    }

    @Override
    public final void addGeofence(Geofence geofence)
    {
        if (this.store != null)
        {
            try
            {
                SQLiteDatabase database = this.store.database;
                if (database != null)
                {
                    SQLiteStatement statement = null;
                    // endTransaction in the finally block commits only if setTransactionSuccessful
                    // was reached, so a failure while binding or executing rolls the insert back
                    // and jumps to the catch, skipping notifyAdded.
                    database.beginTransaction();
                    try
                    {
                        statement = database.compileStatement("insert into geofence (geofence_id, latitude, longitude, radius, accuracy, timestamp, duration, owner, sandbox) values (?, ?, ?, ?, ?, ?, ?, ?, ?)");
                        LocationEngineDatabase.bind(statement, 1, geofence.id);
                        LocationEngineDatabase.bind(statement, 2, Double.valueOf(geofence.latitude));
                        LocationEngineDatabase.bind(statement, 3, Double.valueOf(geofence.longitude));
                        LocationEngineDatabase.bind(statement, 4, Integer.valueOf(geofence.radius));
                        LocationEngineDatabase.bind(statement, 5, Double.valueOf(geofence.accuracy));
                        LocationEngineDatabase.bind(statement, 6, Long.valueOf(geofence.timestamp));
                        LocationEngineDatabase.bind(statement, 7, Long.valueOf(geofence.duration));
                        LocationEngineDatabase.bind(statement, 8, geofence.owner);
                        // The sandbox column is always written as 0 here, and updateGeofence never
                        // changes it afterwards.
                        LocationEngineDatabase.bind(statement, 9, Integer.valueOf(0));
                        statement.execute();
                        database.setTransactionSuccessful();
                    }
                    finally
                    {
                        if (statement != null)
                        {
                            statement.close();
                        }
                        database.endTransaction();
                    }
                }
                // This runs when the store is present even if its database handle is null, so
                // listeners hear of an add although no row was written.
                notifyAdded(geofence);
            }
            catch (Exception e)
            {
                // Because the exception is swallowed, a caller cannot tell a failed insert from a
                // successful one; listeners simply get no notification.
                e.printStackTrace();
                ErrorLogger.log("SqliteGeofenceManager", e);
            }
        }
    }

    @Override
    public final Geofence findGeofence(GeofenceId id)
    {
        Geofence result = null;

        if (this.store != null)
        {
            // The result comes straight from the store, so a missing row yields whatever the store
            // returns for an unknown id.
            result = this.store.findGeofence(id);
        }

        return result;
    }

    @Override
    public final Queue getGeofences()
    {
        Queue result = null;

        if (this.store != null)
        {
            result = this.store.getAllGeofences();
        }

        return result;
    }

    @Override
    public final List getGeofencesByTag(String tag)
    {
        List result = null;

        if (this.store != null)
        {
            // The tag is matched as an owner value, so tags and owners share one namespace in the
            // geofence table.
            result = this.store.getGeofencesByOwner(tag);
        }

        return result;
    }

    @Override
    public final int countGeofencesByTag(String tag)
    {
        int result = 0;

        if (this.store != null)
        {
            // Stays 0 after onCleared, which is indistinguishable from a tag that has no
            // geofences.
            result = this.store.countGeofencesByOwner(tag);
        }

        return result;
    }

    @Override
    protected final void onCleared()
    {
        // Only the reference is dropped; the store itself is not closed here.
        this.store = null;
    }

    @Override
    public final void removeGeofence(Geofence geofence)
    {
        if (this.store != null)
        {
            try
            {
                // Both parts of the key are used, so a geofence with the same id under a different
                // owner is left untouched.
                GeofenceId id = geofence.getKey();
                SQLiteDatabase database = this.store.database;
                if (database != null)
                {
                    SQLiteStatement statement = null;
                    database.beginTransaction();
                    try
                    {
                        // If no row matches the id and owner, the delete affects nothing, yet
                        // notifyRemoved still runs afterwards.
                        statement = database.compileStatement("delete from geofence where geofence_id = ? and owner = ?");
                        LocationEngineDatabase.bind(statement, 1, id.id);
                        LocationEngineDatabase.bind(statement, 2, id.owner);
                        statement.execute();
                        database.setTransactionSuccessful();
                    }
                    finally
                    {
                        if (statement != null)
                        {
                            statement.close();
                        }
                        database.endTransaction();
                    }
                }
                notifyRemoved(geofence);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ErrorLogger.log("SqliteGeofenceManager", e);
            }
        }
    }

    @Override
    public final void updateGeofence(Geofence geofence)
    {
        if (this.store != null)
        {
            try
            {
                SQLiteDatabase database = this.store.database;
                if (database != null)
                {
                    SQLiteStatement statement = null;
                    database.beginTransaction();
                    try
                    {
                        // The id and owner only select the row; the sandbox column is left
                        // unchanged. An update that matches no row still commits and still fires
                        // notifyUpdated.
                        statement = database.compileStatement("update geofence set latitude = ?, longitude = ?, radius = ?, accuracy = ?, timestamp = ?, duration = ? where geofence_id = ? and owner = ?");
                        LocationEngineDatabase.bind(statement, 1, Double.valueOf(geofence.latitude));
                        LocationEngineDatabase.bind(statement, 2, Double.valueOf(geofence.longitude));
                        LocationEngineDatabase.bind(statement, 3, Integer.valueOf(geofence.radius));
                        LocationEngineDatabase.bind(statement, 4, Double.valueOf(geofence.accuracy));
                        LocationEngineDatabase.bind(statement, 5, Long.valueOf(geofence.timestamp));
                        LocationEngineDatabase.bind(statement, 6, Long.valueOf(geofence.duration));
                        LocationEngineDatabase.bind(statement, 7, geofence.id);
                        LocationEngineDatabase.bind(statement, 8, geofence.owner);
                        statement.execute();
                        database.setTransactionSuccessful();
                    }
                    finally
                    {
                        if (statement != null)
                        {
                            statement.close();
                        }
                        database.endTransaction();
                    }
                }
                notifyUpdated(geofence);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                ErrorLogger.log("SqliteGeofenceManager", e);
            }
        }
    }
}
