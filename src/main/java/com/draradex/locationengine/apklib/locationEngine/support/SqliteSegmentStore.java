/*
 * Caches map tiles and the road segments inside them in a local SQLite file, opened through one
 * shared helper that creates the quadtile and segment tables. storeTile writes a tile row and its
 * segments in one transaction, removeTile deletes both by quadkey, and listTiles reports the
 * stored tile names with their versions. findById and mapSegments run the same self-join, which
 * pairs each segment with the segments ending at its start node (incoming) and those starting at
 * its end node (outgoing). readSegments then folds that cursor, which has one row per neighbour
 * pair, into one Segment per id. The bind and read helpers carry Java nulls to SQL NULL and back.
 */
package com.draradex.locationengine.apklib.locationEngine.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Build;

import com.draradex.geom.Node;
import com.draradex.geom.GeomTile;
import com.draradex.geom.Segment;
import com.draradex.geom.TileStore;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.TileMath;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores and retrieves quad tiles and their road segments in a sqlite database. A segment runs between a start node and an end node.
 */
public final class SqliteSegmentStore
    implements TileStore
{

    /**
     * Used only by totalSize to report the size of the database file.
     */
    File databaseFile;
    /**
     * Opened once in the constructor and kept open for the life of the object; every query and
     * write goes through this handle.
     */
    SQLiteDatabase database;
    DatabaseHelper helper;
    int zoomLevel;

    public SqliteSegmentStore(Context context)
    {
        this.databaseFile = context.getDatabasePath("Draradex.db");
        // This zoom level is used only to choose the candidate tiles in mapSegments.
        this.zoomLevel = 14;
        this.helper = DatabaseHelper.getInstance(context);
        // Getting the writable database runs DatabaseHelper.onCreate the first time the file is
        // created, so constructing a store can also build the schema.
        this.database = this.helper.getWritableDatabase();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Write-ahead logging lets readers run while a write transaction is open, which the
            // beginTransactionNonExclusive calls below also rely on.
            this.database.enableWriteAheadLogging();
        }
    }

    /**
     * A null value becomes SQL NULL instead of failing when bindDouble unboxes it.
     */
    private static void bindNullableDouble(SQLiteStatement statement, int columnIndex, Double value)
    {
        if (value != null)
        {
            statement.bindDouble(columnIndex, value);
        }
        else
        {
            statement.bindNull(columnIndex);
        }
    }

    private static void bindNullableFloat(SQLiteStatement statement, int columnIndex, Float value)
    {
        if (value != null)
        {
            // SQLite has only a double-width real type, so the float is widened; for example 0.1f
            // is stored as 0.10000000149011612.
            statement.bindDouble(columnIndex, value);
        }
        else
        {
            statement.bindNull(columnIndex);
        }
    }

    private static void bindNullableLong(SQLiteStatement statement, int columnIndex, Long value)
    {
        if (value != null)
        {
            statement.bindLong(columnIndex, value);
        }
        else
        {
            statement.bindNull(columnIndex);
        }
    }

    private static void bindNullableString(SQLiteStatement statement, int columnIndex, String value)
    {
        // Blank or whitespace-only strings such as "  " are also stored as NULL. removeTile with a
        // blank key therefore binds NULL, and quadkey = NULL matches no row.
        if (value != null && value.trim().length() > 0)
        {
            statement.bindString(columnIndex, value);
        }
        else
        {
            statement.bindNull(columnIndex);
        }
    }

    /**
     * Expects the twelve-column layout of the join queries: segment id; start node id, lat, lon
     * and elevation; end node id, lat, lon and elevation; speed; incoming id; and outgoing id. A
     * segment with 2 incoming and 3 outgoing neighbours arrives as 6 rows, and only the first of
     * them builds the Segment.
     */
    private static Map readSegments(Cursor cursor)
    {
        // Insertion order keeps segments in the order they first appear in the cursor.
        Map results = new LinkedHashMap();
        // Per-segment id sets remove repeats, because each incoming id comes once for every
        // outgoing id and the other way round; without them the 6-row example would give 6
        // incoming entries instead of 2.
        Map readingIncoming = new HashMap();
        Map readingOutgoing = new HashMap();
        int column = 0;

        while (cursor.moveToNext())
        {
            column = 0;
            Long segmentId = readLong(cursor, column++);
            Segment segment = (Segment)results.get(segmentId);
            Set incoming;
            Set outgoing;
            Long id;
            if (segment == null)
            {
                segment = new Segment();
                results.put(segmentId, segment);
                segment.segmentId = segmentId;

                Node startNode = new Node();
                startNode.nodeId = readLong(cursor, column++);
                startNode.latitude = readDouble(cursor, column++);
                startNode.longitude = readDouble(cursor, column++);
                startNode.elevation = readFloat(cursor, column++);
                segment.startNodeId = startNode.nodeId;
                segment.startNode = startNode;

                Node endNode = new Node();
                endNode.nodeId = readLong(cursor, column++);
                endNode.latitude = readDouble(cursor, column++);
                endNode.longitude = readDouble(cursor, column++);
                endNode.elevation = readFloat(cursor, column++);
                segment.endNodeId = endNode.nodeId;
                segment.endNode = endNode;

                // Only the first row seen for a segment id supplies the node and speed values. If
                // the same id is stored under several quadkeys, the later copies do not overwrite
                // it.
                segment.speed = readFloat(cursor, column++);
            }
            else
            {
                // skip the segment columns already read for this segment
                column += 9;
            }
            // column is 10 here on both branches. A NULL means the left join found no segment
            // ending at this start node.
            id = readLong(cursor, column++);
            if (id != null)
            {
                incoming = (Set)readingIncoming.get(segmentId);
                if (incoming == null)
                {
                    incoming = new HashSet();
                    readingIncoming.put(segmentId, incoming);
                }
                if (incoming.add(id))
                {
                    // The lists are created lazily, so a segment with no neighbours keeps null
                    // lists rather than empty ones.
                    if (segment.incoming == null)
                    {
                        segment.incoming = new ArrayList();
                    }
                    segment.incoming.add(id);
                }
            }
            // Column 11, the outgoing id, is the last one, so it is read without advancing.
            id = readLong(cursor, column);
            if (id != null)
            {
                outgoing = (Set)readingOutgoing.get(segmentId);
                if (outgoing == null)
                {
                    outgoing = new HashSet();
                    readingOutgoing.put(segmentId, outgoing);
                }
                if (outgoing.add(id))
                {
                    if (segment.outgoing == null)
                    {
                        segment.outgoing = new ArrayList();
                    }
                    segment.outgoing.add(id);
                }
            }
        }

        return results;
    }

    @Override
    public final List listTiles()
    {
        Cursor cursor = null;
        try
        {
            // create_da is read back as the tile version, pairing with how storeTile writes it. An
            // empty table gives an empty list.
            cursor = this.database.rawQuery("select quadkey, create_da from quadtile", null);
            List results = new ArrayList();

            while (cursor.moveToNext())
            {
                GeomTile geomQuadTile = new GeomTile();
                geomQuadTile.name = (!cursor.isNull(0)) ? cursor.getString(0) : null;
                geomQuadTile.version = readLong(cursor, 1);
                results.add(geomQuadTile);
            }

            return results;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public final Segment findById(Long id)
    {
        Cursor cursor = null;
        try
        {
            // id.toString() makes a null id throw before any query runs; when no row matches,
            // map.get returns null.
            cursor = this.database
                .rawQuery(
                    "select distinct s.segment_id, s.start_node_id, s.start_node_lat, s.start_node_lon, s.start_node_elevation, s.end_node_id, s.end_node_lat, s.end_node_lon, s.end_node_elevation, s.speed, incoming.segment_id as incoming, outgoing.segment_id as outgoing from segment s left outer join segment incoming on s.start_node_id = incoming.end_node_id left outer join segment outgoing on s.end_node_id = outgoing.start_node_id where s.segment_id = ?",
                    new String[]
                    {
                        id.toString()
                    }
                );
            Map map = readSegments(cursor);
            return (Segment)map.get(id);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public final Map mapSegments(BoundingBox boundingBox)
    {
        Cursor cursor = null;

        try
        {
            // If any side sits at its ±Double.MAX_VALUE sentinel, the box is treated as unbounded
            // and the else branch returns every stored segment.
            if (boundingBox.top.doubleValue() != Double.MAX_VALUE && boundingBox.left.doubleValue() != -Double.MAX_VALUE && boundingBox.bottom.doubleValue() != -Double.MAX_VALUE
                && boundingBox.right.doubleValue() != Double.MAX_VALUE)
            {
                int[] tileRange = TileMath.tileRange(boundingBox, this.zoomLevel);
                List quadKeys = new ArrayList();

                // Entries 0 and 2 bound i, entries 1 and 3 bound j, and entry 4 is passed to
                // quadKey; a range of 2 by 3 produces 6 quadkeys.
                for (int i = tileRange[0]; i <= tileRange[2]; i++)
                {
                    for (int j = tileRange[1]; j <= tileRange[3]; j++)
                    {
                        quadKeys.add(TileMath.quadKey(i, j, tileRange[4]));
                    }
                }

                String[] quadKeyArray = new String[quadKeys.size()];
                StringBuilder questionMarksBuilder = new StringBuilder();

                // One placeholder per quadkey, joined with commas; for example 3 keys give "?, ?,
                // ?".
                for (int i = 0; i < quadKeyArray.length; i++)
                {
                    quadKeyArray[i] = (String)quadKeys.get(i);
                    if (i > 0)
                    {
                        questionMarksBuilder.append(", ");
                    }
                    questionMarksBuilder.append("?");
                }

                // The 8 extra arguments fill the coordinate placeholders in order: bottom twice,
                // top twice, left twice, right twice. They are passed as text, but the REAL
                // affinity of the compared columns makes SQLite compare them as numbers.
                String[] args = new String[quadKeyArray.length + 8];
                System.arraycopy(quadKeyArray, 0, args, 0, quadKeyArray.length);
                int i = quadKeyArray.length;
                String bottomStr = boundingBox.bottom.toString();
                String topStr = boundingBox.top.toString();
                String leftStr = boundingBox.left.toString();
                String rightStr = boundingBox.right.toString();
                args[i++] = bottomStr;
                args[i++] = bottomStr;
                args[i++] = topStr;
                args[i++] = topStr;
                args[i++] = leftStr;
                args[i++] = leftStr;
                args[i++] = rightStr;
                args[i++] = rightStr;

                cursor = this.database
                    .rawQuery(
                        new StringBuilder()
                            .append(
                                "select distinct s.segment_id, s.start_node_id, s.start_node_lat, s.start_node_lon, s.start_node_elevation, s.end_node_id, s.end_node_lat, s.end_node_lon, s.end_node_elevation, s.speed, incoming.segment_id as incoming, outgoing.segment_id as outgoing from segment s left outer join segment incoming on s.start_node_id = incoming.end_node_id left outer join segment outgoing on s.end_node_id = outgoing.start_node_id where s.quadkey in ("
                            )
                            .append(questionMarksBuilder)
                            .append(
                                ") and (s.start_node_lat > ? or s.end_node_lat > ?) and (s.start_node_lat < ? or s.end_node_lat < ?) and (s.start_node_lon > ? or s.end_node_lon > ?) and (s.start_node_lon < ? or s.end_node_lon < ?)"
                            ).toString(),
                        args
                    );
            }
            else
            {
                cursor = this.database
                    .rawQuery(
                        "select distinct s.segment_id, s.start_node_id, s.start_node_lat, s.start_node_lon, s.start_node_elevation, s.end_node_id, s.end_node_lat, s.end_node_lon, s.end_node_elevation, s.speed, incoming.segment_id as incoming, outgoing.segment_id as outgoing from segment s left outer join segment incoming on s.start_node_id = incoming.end_node_id left outer join segment outgoing on s.end_node_id = outgoing.start_node_id",
                        null
                    );
            }

            return readSegments(cursor);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private static Double readDouble(Cursor cursor, int columnIndex)
    {
        // These read helpers keep SQL NULL as a Java null, so an unset elevation or speed stays
        // distinguishable from 0.
        return !cursor.isNull(columnIndex) ? Double.valueOf(cursor.getDouble(columnIndex)) : null;
    }

    private static Float readFloat(Cursor cursor, int columnIndex)
    {
        return !cursor.isNull(columnIndex) ? Float.valueOf(cursor.getFloat(columnIndex)) : null;
    }

    private static Long readLong(Cursor cursor, int columnIndex)
    {
        return !cursor.isNull(columnIndex) ? Long.valueOf(cursor.getLong(columnIndex)) : null;
    }

    @Override
    public final void storeTile(GeomTile geomQuadTile)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // On newer platforms an immediate rather than exclusive transaction is started, which
            // lets readers continue under write-ahead logging.
            this.database.beginTransactionNonExclusive();
        }
        else
        {
            this.database.beginTransaction();
        }
        SQLiteStatement statement = null;
        try
        {
            String quadKey = geomQuadTile.name;
            // The unique index on quadkey makes a second insert of the same name throw
            // SQLiteConstraintException. A blank name binds NULL, which that index does not block.
            statement = this.database.compileStatement("insert into quadtile(quadkey, create_da) values (?, ?)");
            bindNullableString(statement, 1, quadKey);
            bindNullableLong(statement, 2, geomQuadTile.version);
            statement.execute();

            List segments = geomQuadTile.getSegments();
            int segmentLength = 0;
            if (segments != null)
            {
                segmentLength = segments.size();
            }
            if (segmentLength > 0)
            {
                // The tile statement is closed before reassignment, so only the segment statement
                // is left for the finally block to close.
                statement.close();
                // insert or ignore skips a segment already stored with this segment_id and
                // quadkey. The same segment in a different tile still gets its own row.
                statement = this.database
                    .compileStatement(
                        "insert or ignore into segment(segment_id, start_node_id, start_node_lat, start_node_lon, start_node_elevation, end_node_id, end_node_lat, end_node_lon, end_node_elevation, quadkey, speed) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                    );
                for (int i = 0; i < segmentLength; i++)
                {
                    Segment segment = (Segment)segments.get(i);
                    // A segment without a start or end node throws NullPointerException. That is
                    // not caught here, so it leaves the method after the finally block rolls the
                    // transaction back.
                    Node startNode = segment.startNode;
                    Node endNode = segment.endNode;

                    statement.clearBindings();
                    bindNullableLong(statement, 1, segment.segmentId);
                    bindNullableLong(statement, 2, startNode.nodeId);
                    bindNullableDouble(statement, 3, startNode.latitude);
                    bindNullableDouble(statement, 4, startNode.longitude);
                    bindNullableFloat(statement, 5, startNode.elevation);
                    bindNullableLong(statement, 6, endNode.nodeId);
                    bindNullableDouble(statement, 7, endNode.latitude);
                    bindNullableDouble(statement, 8, endNode.longitude);
                    bindNullableFloat(statement, 9, endNode.elevation);
                    // Every segment row carries the tile's quadkey, which is what removeTile and
                    // the mapSegments filter select on.
                    bindNullableString(statement, 10, quadKey);
                    bindNullableFloat(statement, 11, segment.speed);
                    statement.execute();
                }
            }

            this.database.setTransactionSuccessful();
        }
        catch (SQLiteConstraintException e)
        {
            // the tile is already stored; the transaction is rolled back
        }
        finally
        {
            if (statement != null)
            {
                statement.close();
            }
            this.database.endTransaction();
        }
    }

    @Override
    public final void removeTile(String quadKey)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            this.database.beginTransactionNonExclusive();
        }
        else
        {
            this.database.beginTransaction();
        }

        SQLiteStatement statement = null;
        try
        {
            statement = this.database.compileStatement("delete from quadtile where quadkey = ?");
            bindNullableString(statement, 1, quadKey);
            statement.execute();
            statement.close();

            // Only rows tagged with this quadkey are deleted; a segment that is also stored under
            // another tile keeps that row.
            statement = this.database.compileStatement("delete from segment where quadkey = ?");
            bindNullableString(statement, 1, quadKey);
            statement.execute();
            statement.close();

            this.database.setTransactionSuccessful();
        }
        finally
        {
            if (statement != null)
            {
                statement.close();
            }
            this.database.endTransaction();
        }
    }

    @Override
    public final long totalSize()
    {
        // This measures only the main database file, in bytes. Pages still held in the write-ahead
        // log file are not counted, and a missing file gives 0.
        return this.databaseFile.length();
    }

    static final class DatabaseHelper
        extends SQLiteOpenHelper
    {

        /**
         * One helper per process, so every store shares one connection to the same file.
         */
        static DatabaseHelper instance;

        private DatabaseHelper(Context context)
        {
            // Keeping the application context means no Activity passed by a caller is retained by
            // the static instance.
            super(context.getApplicationContext(), "Draradex.db", null, 1);
        }

        public static synchronized DatabaseHelper getInstance(Context context)
        {
            // synchronized ensures that concurrent first calls create only one helper; later calls
            // ignore the context they pass.
            if (instance == null)
            {
                instance = new DatabaseHelper(context);
            }

            return instance;
        }

        public final void onCreate(SQLiteDatabase db)
        {
            StringBuilder builder = new StringBuilder();
            builder.append("create table quadtile (");
            builder.append("_id integer primary key autoincrement,");
            builder.append("quadkey text,");
            builder.append("create_da integer);");
            db.execSQL(builder.toString());
            db.execSQL("create unique index quadtile_quadkey_idx on quadtile(quadkey);");

            builder = new StringBuilder();
            builder.append("create table segment (");
            builder.append("_id integer primary key autoincrement,");
            builder.append("segment_id integer,");
            builder.append("start_node_id integer,");
            builder.append("start_node_lat real,");
            builder.append("start_node_lon real,");
            builder.append("start_node_elevation real,");
            builder.append("end_node_id integer,");
            builder.append("end_node_lat real,");
            builder.append("end_node_lon real,");
            builder.append("end_node_elevation real,");
            builder.append("quadkey text,");
            builder.append("speed real");
            builder.append(");");
            db.execSQL(builder.toString());

            // The composite unique index allows one row per segment per tile; it is what insert or
            // ignore in storeTile collapses on.
            db.execSQL("create unique index segment_segment_id_quadkey_idx on segment(segment_id, quadkey);");

            db.execSQL("create index segment_segment_id_idx on segment(segment_id);");
            db.execSQL("create index segment_quadkey_idx on segment(quadkey);");

            // The node id indexes serve the self-join conditions, and the lat/lon indexes serve
            // the bounding-box filter in mapSegments.
            db.execSQL("create index segment_start_node_id_idx on segment(start_node_id);");
            db.execSQL("create index segment_start_node_lat_idx on segment(start_node_lat);");
            db.execSQL("create index segment_start_node_lon_idx on segment(start_node_lon);");

            db.execSQL("create index segment_end_node_id_idx on segment(end_node_id);");
            db.execSQL("create index segment_end_node_lat_idx on segment(end_node_lat);");
            db.execSQL("create index segment_end_node_lon_idx on segment(end_node_lon);");
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // An upgrade discards all cached tiles and segments and rebuilds the empty schema;
            // with the version fixed at 1, this runs only if that number is raised.
            db.execSQL("drop table if exists quadtile");
            db.execSQL("drop table if exists segment");
            onCreate(db);
        }
    }
}
