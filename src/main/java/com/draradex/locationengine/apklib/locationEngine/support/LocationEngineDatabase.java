/*
 * Stores registered clients, geofences and in-vehicle provider options in a local SQLite database
 * and reads them back as model objects. A single shared open helper creates or migrates the
 * schema, and each instance opens the writable database at construction. Query methods select
 * fixed column sets, resolve column indexes by name and turn SQL NULL into Java null through small
 * read helpers. Each closes its cursor in a finally block. The bind helpers do the reverse mapping
 * for prepared statements.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.draradex.locationengine.apklib.models.Client;
import com.draradex.locationengine.apklib.models.ClientKey;
import com.draradex.locationengine.apklib.models.ProviderOptions;
import com.draradex.locationengine.apklib.models.RequestType;
import com.draradex.locationengine.lib.models.data.Geofence;
import com.draradex.locationengine.lib.models.data.GeofenceId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public final class LocationEngineDatabase
{
	/**
	 * Shared singleton helper; the same instance backs every LocationEngineDatabase.
	 */
	LocationEngineDatabaseHelper helper;
	/**
	 * Opened writable once in the constructor; the query methods return null, or 0 for the count,
	 * when it is null.
	 */
	public SQLiteDatabase database;

	public LocationEngineDatabase(Context context)
	{
		helper = LocationEngineDatabaseHelper.getInstance(context);
		// Opening the database may first run the helper's onCreate, onUpgrade or onDowngrade, so
		// schema changes happen during this call.
		database = helper.getWritableDatabase();
	}

	// ==================================================
	
	public static Client findClient(SQLiteDatabase database, ClientKey clientKey)
	{
		Cursor cursor = null;
		
		try
		{
			// The unique index on (type, package_name) allows at most one matching row, so only
			// the first row is read.
			cursor = database.query("client", new String[] { "type", "package_name", "receiver_class" }, "type = ? and package_name = ?", new String[] { String.valueOf(clientKey.type.code), clientKey.packageName }, null, null, null);

			if (!cursor.moveToNext())
			{
				return null;
			}

			Client client = new Client();

			// Column indexes are looked up by name, so they follow the projection above rather
			// than a fixed order.
			client.type = RequestType.fromCode(readInteger(cursor, cursor.getColumnIndex("type")));
			client.packageName = readString(cursor, cursor.getColumnIndex("package_name"));
			client.name = readString(cursor, cursor.getColumnIndex("receiver_class"));
			
			return client;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Returns every client whose type code is among the given types; readClients walks the cursor
	 * from before its first row.
	 */
	public List queryClientsByType(RequestType[] types)
	{
		SQLiteDatabase database = this.database;
		
		if (database == null)
		{
			return null;
		}
		
		Cursor cursor = null;
		
		try
		{
			// Builds one placeholder per type: for two types the selection becomes "type in (?,
			// ?)", with the two codes as string arguments.
			int numTypes = types.length;
			
			StringBuilder selectionSb = new StringBuilder("type in (");
			
			List selectionArgs = new ArrayList(numTypes);
			
			for (int i = 0; i < numTypes; i++)
			{
				RequestType type = types[i];
				
				if (i > 0)
				{
					selectionSb.append(", ");
				}
				
				selectionSb.append("?");
				
				selectionArgs.add(String.valueOf(type.code));
			}
			
			selectionSb.append(")");
			
			// Casting the result of toArray to String[] works because the array passed in is a
			// String[] with exactly numTypes slots.
			cursor = database.query("client", new String[] { "type", "package_name", "receiver_class" }, selectionSb.toString(), (String[])selectionArgs.toArray(new String[numTypes]), null, null, null);

			return readClients(cursor);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public Geofence findGeofence(GeofenceId geofenceId)
	{
		SQLiteDatabase database = this.database;
		
		if (database == null)
		{
			return null;
		}
		
		Cursor cursor = null;

		try
		{
			// Matches on both id and owner, the pair covered by the unique geofence index, so at
			// most one row exists.
			cursor = database.query("geofence", new String[] {
					"geofence_id", 
					"latitude", 
					"longitude", 
					"radius", 
					"accuracy", 
					"timestamp", 
					"duration", 
					"owner" }, "geofence_id = ? and owner = ?", new String[] { geofenceId.id, geofenceId.owner }, null, null, null);

			if (!cursor.moveToNext())
			{
				return null;
			}

			Geofence geofence = new Geofence();
			
			geofence.id = readString(cursor, cursor.getColumnIndex("geofence_id"));
			geofence.latitude = readDouble(cursor, cursor.getColumnIndex("latitude"));
			geofence.longitude = readDouble(cursor, cursor.getColumnIndex("longitude"));
			geofence.radius = readInteger(cursor, cursor.getColumnIndex("radius"));
			geofence.accuracy = readDouble(cursor, cursor.getColumnIndex("accuracy"));
			geofence.timestamp = readLong(cursor, cursor.getColumnIndex("timestamp"));
			geofence.duration = readLong(cursor, cursor.getColumnIndex("duration"));
			geofence.owner = readString(cursor, cursor.getColumnIndex("owner"));
			
			return geofence;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public Queue getAllGeofences()
	{
		SQLiteDatabase database = this.database;
		
		if (database == null)
		{
			return null;
		}
		
		Cursor cursor = null;

		try
		{
			cursor = database.query("geofence", new String[] { "geofence_id", "latitude", "longitude", "radius", "accuracy", "timestamp", "duration", "owner" }, null, null, null, null, null);
			
			// A LinkedList is passed in so the filled collection can be returned as a Queue;
			// readGeofences hands back the same object.
			return (Queue)readGeofences(cursor, new LinkedList());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public List getGeofencesByOwner(String owner)
	{
		SQLiteDatabase database = this.database;
		
		if (database == null)
		{
			return null;
		}
		
		Cursor cursor = null;

		try
		{
			cursor = database.query("geofence", 
					new String[] { 
					"geofence_id", 
					"latitude", 
					"longitude", 
					"radius", 
					"accuracy", 
					"timestamp", 
					"duration", 
					"owner" }, 
					"owner = ?", 
					new String[] { owner }, 
					null, 
					null, 
					null);
			
			// Filters by owner, which geofence_owner_idx indexes; an unknown owner yields an empty
			// list, not null.
			return (List)readGeofences(cursor, new ArrayList());
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public int countGeofencesByOwner(final String owner)
	{
		SQLiteDatabase database = this.database;
		
		if (database == null)
		{
			return 0;
		}
		
		Cursor cursor = null;
		
		try
		{
			// A count(1) query always returns exactly one row, so moving to it and reading column
			// 0 gives the count, which is 0 for an owner with no geofences.
			String query = "select count(1) from geofence" + " where owner = ?";
			
			cursor = database.rawQuery(query, new String[] {owner});
			
			cursor.moveToNext();
			
			return cursor.getInt(0);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}
	
	public ProviderOptions findInVehicleProvider(final String owner)
	{
		SQLiteDatabase database = this.database;
		
		if (database == null)
		{
			return null;
		}
		
		Cursor cursor = null;

		try
		{
			// Owner is unique in this table, so at most one provider row is read; when there is no
			// row, control falls through to the null return below.
			cursor = database.query("invehiclelocationprovider", new String[] { "max_latency", "owner" }, "owner = ?", new String[] { owner }, null, null, null);

			if (cursor.moveToNext())
			{
				return new ProviderOptions(readInteger(cursor, cursor.getColumnIndex("max_latency")), readString(cursor, cursor.getColumnIndex("owner")));
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		
		return null;
	}

	private static List readClients(Cursor cursor)
	{
		// Column indexes are resolved once before the loop instead of once per row, and the
		// Integer values are unboxed when passed to the read helpers.
		Map nameToColumnMap = new HashMap(3);

		nameToColumnMap.put("type", cursor.getColumnIndex("type"));
		nameToColumnMap.put("package_name", cursor.getColumnIndex("package_name"));
		nameToColumnMap.put("receiver_class", cursor.getColumnIndex("receiver_class"));

		List response = new ArrayList();

		while (cursor.moveToNext())
		{
			Client client = new Client();

			client.type = RequestType.fromCode(readInteger(cursor, ((Integer)nameToColumnMap.get("type")).intValue()));
			client.packageName = readString(cursor, (Integer)nameToColumnMap.get("package_name"));
			client.name = readString(cursor, (Integer)nameToColumnMap.get("receiver_class"));
			
			response.add(client);
		}

		return response;
	}

	/**
	 * Reads geofences from a cursor to a collection.
	 * 
	 * @param cursor the cursor
	 * @param geofences the desired collection
	 * 
	 * @return the desired collection
	 */
	private static Collection readGeofences(Cursor cursor, Collection geofences)
	{
		// Uses the same approach for the eight geofence columns; rows are appended to the caller's
		// collection, so anything already in it is kept.
		Map nameToColumnMap = new HashMap(8);
		
		nameToColumnMap.put("geofence_id", cursor.getColumnIndex("geofence_id"));
		nameToColumnMap.put("latitude", cursor.getColumnIndex("latitude"));
		nameToColumnMap.put("longitude", cursor.getColumnIndex("longitude"));
		nameToColumnMap.put("radius", cursor.getColumnIndex("radius"));
		nameToColumnMap.put("accuracy", cursor.getColumnIndex("accuracy"));
		nameToColumnMap.put("timestamp", cursor.getColumnIndex("timestamp"));
		nameToColumnMap.put("duration", cursor.getColumnIndex("duration"));
		nameToColumnMap.put("owner", cursor.getColumnIndex("owner"));
		
		while (cursor.moveToNext())
		{
			Geofence geofence = new Geofence();
			
			geofence.id = readString(cursor, (Integer)nameToColumnMap.get("geofence_id"));
			geofence.latitude = readDouble(cursor, (Integer)nameToColumnMap.get("latitude"));
			geofence.longitude = readDouble(cursor, (Integer)nameToColumnMap.get("longitude"));
			geofence.radius = readInteger(cursor, (Integer)nameToColumnMap.get("radius"));
			geofence.accuracy = readDouble(cursor, (Integer)nameToColumnMap.get("accuracy"));
			geofence.timestamp = readLong(cursor, (Integer)nameToColumnMap.get("timestamp"));
			geofence.duration = readLong(cursor, (Integer)nameToColumnMap.get("duration"));
			geofence.owner = readString(cursor, (Integer)nameToColumnMap.get("owner"));
			
			geofences.add(geofence);
		}

		return geofences;
	}

	static void bind(SQLiteStatement statement, int position, Double value)
	{
		if (value != null)
		{
			statement.bindDouble(position, value.doubleValue());
		}
		else
		{
			statement.bindNull(position);
		}
	}

	public static void bind(SQLiteStatement statement, int position, Integer value)
	{
		if (value != null)
		{
			// Integers are widened to a long, the only integer type SQLiteStatement binds.
			statement.bindLong(position, value.intValue());
		}
		else
		{
			statement.bindNull(position);
		}
	}

	static void bind(SQLiteStatement statement, int position, Long value)
	{
		if (value != null)
		{
			statement.bindLong(position, value.longValue());
		}
		else
		{
			statement.bindNull(position);
		}
	}

	public static void bind(SQLiteStatement statement, int position, String value)
	{
		// Null, empty and whitespace-only strings are all stored as SQL NULL; for example "  "
		// binds NULL, while " a " is stored with its spaces.
		if (value != null && value.trim().length() > 0)
		{
			statement.bindString(position, value);
		}
		else
		{
			statement.bindNull(position);
		}
	}

	private static Double readDouble(Cursor cursor, int columnIndex)
	{
		// SQL NULL becomes Java null, so callers can tell a missing value from zero; the other
		// read helpers follow the same rule.
		if (!cursor.isNull(columnIndex))
		{
			return Double.valueOf(cursor.getDouble(columnIndex));
		}

		return null;
	}

	private static Integer readInteger(Cursor cursor, int columnIndex)
	{
		if (!cursor.isNull(columnIndex))
		{
			return Integer.valueOf(cursor.getInt(columnIndex));
		}

		return null;
	}

	private static Long readLong(Cursor cursor, int columnIndex)
	{
		if (!cursor.isNull(columnIndex))
		{
			return Long.valueOf(cursor.getLong(columnIndex));
		}

		return null;
	}

	private static String readString(Cursor cursor, int columnIndex)
	{
		if (!cursor.isNull(columnIndex))
		{
			return cursor.getString(columnIndex);
		}

		return null;
	}

	// ==================================================

	static final class LocationEngineDatabaseHelper extends SQLiteOpenHelper
	{
		// ==================================================
		
		private static final String DATABASE_NAME = "DraradexLocationEngineDatabase.db";
		
		/**
		 * Raising this number makes Android call onUpgrade on existing databases; lowering it
		 * makes Android call onDowngrade.
		 */
		private static final int DATABASE_VERSION = 2;
		
		static LocationEngineDatabaseHelper instance;
		
		// ==================================================
		
		public synchronized static LocationEngineDatabaseHelper getInstance(Context context)
		{
			// Synchronized lazy creation keeps one helper per class loader; later calls ignore
			// their context argument.
			if (instance == null)
			{
				instance = new LocationEngineDatabaseHelper(context);
			}
			
			return instance;
		}
		
		private LocationEngineDatabaseHelper(Context context)
		{
			// The application context is kept instead of the caller's, so the long-lived helper
			// does not hold on to an activity or service.
			super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		// ==================================================

		public void onCreate(SQLiteDatabase database)
		{
			StringBuilder sb = new StringBuilder();

			// client

			sb.append("create table client (");
			sb.append("_id integer primary key autoincrement,");
			sb.append("type integer,");
			sb.append("package_name text,");
			sb.append("receiver_class text);");

			database.execSQL(sb.toString());
			// The unique index rejects a second client row with the same type and package name.
			database.execSQL("create unique index uniq_client_idx on client(type, package_name);");

			// geofence

			sb = new StringBuilder();
			sb.append("create table geofence (");
			sb.append("_id integer primary key autoincrement,");
			sb.append("geofence_id text,");
			sb.append("latitude real,");
			sb.append("longitude real,");
			sb.append("radius integer,");
			sb.append("accuracy real,");
			sb.append("timestamp integer,");
			sb.append("duration integer,");
			sb.append("owner text,");
			sb.append("sandbox integer);");

			database.execSQL(sb.toString());
			// Geofence ids are unique per owner, not globally; the second index serves the
			// owner-only queries.
			database.execSQL("create unique index uniq_geofence_idx on geofence(geofence_id, owner);");
			database.execSQL("create index geofence_owner_idx on geofence(owner);");
			
			// in-vehicle location provider
			
			createInVehicleTables(database);
		}

		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			// Moving to version 2, for example from version 1, only adds the in-vehicle tables and
			// keeps existing rows; any other target drops all tables and rebuilds them, losing the
			// data.
			if (newVersion == 2)
			{
				createInVehicleTables(database);
			}
			else
			{
				dropAndRecreate(database);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
		{
			// Any downgrade rebuilds the schema from scratch, discarding all stored clients,
			// geofences and providers.
			dropAndRecreate(database);
		}

		private static void createInVehicleTables(SQLiteDatabase database)
		{
			StringBuilder sb = new StringBuilder();

			sb.append("create table invehiclelocationprovider (");
			sb.append("_id integer primary key autoincrement,");
			sb.append("max_latency integer,");
			sb.append("owner text);");
			
			database.execSQL(sb.toString());
			// Allows one provider row per owner, enforced by this unique index.
			database.execSQL("create unique index uniq_invehiclelocationprovider_idx on invehiclelocationprovider(owner);");
		}
		
		private void dropAndRecreate(SQLiteDatabase database)
		{
			// Every table and index is dropped with if exists, so this works whichever version
			// created the schema; onCreate then builds the current one.
			database.execSQL("drop table if exists client");
			database.execSQL("drop index if exists uniq_client_idx");
			database.execSQL("drop table if exists geofence");
			database.execSQL("drop index if exists uniq_geofence_idx");
			database.execSQL("drop index if exists geofence_owner_idx");
			database.execSQL("drop table if exists invehiclelocationprovider");
			database.execSQL("drop index if exists uniq_invehiclelocationprovider_idx");

			onCreate(database);
		}
	}
}
