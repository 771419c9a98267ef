/*
 * Tests that fixes driven along a road come back matched to it, using a local TileServer for road
 * tiles. Each test gets a fresh server, started before and stopped after it, and the
 * route-searcher singleton is cleared so the test's first service builds a new one. drive() feeds
 * fixes south along the road, pumps the tracker's HandlerThread and main loopers through settle(),
 * and uses awaitTile() to wait for the first road tile before it counts broadcasts; assertOnRoad()
 * then checks every reported point lies on the road. Other tests call MapMatcher and the route
 * searcher directly, or compare served tile bytes with the roads file.
 */
package com.draradex.android.sdk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.HandlerThread;

import com.draradex.geom.GeomListener;
import com.draradex.geom.ProtobufGeomParser;
import com.draradex.geom.Segment;
import com.draradex.geom.ZipTile;
import com.draradex.locationengine.apklib.locationEngine.LocationEngineService;
import com.draradex.locationengine.apklib.models.Client;
import com.draradex.maputils.BoundingBox;
import com.draradex.maputils.Tile3D;
import com.draradex.maputils.TileMath;
import com.draradex.urbancanyon.lib.MapMatcher;
import com.draradex.urbancanyon.lib.RouteSearcher;
import com.draradex.urbancanyon.lib.model.LatLonAlt;
import com.draradex.urbancanyon.lib.model.LocationFix;
import com.draradex.urbancanyon.lib.model.NodePair;
import com.draradex.urbancanyon.lib.model.RoadNode;
import com.draradex.urbancanyon.lib.model.RoadSegment;
import com.draradex.urbancanyon.lib.model.Route;
import com.draradex.urbancanyon.lib.model.RoutePoint;
import com.draradex.urbancanyon.lib.model.SamplePoint;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tileserver.TileServer;

/** In-vehicle location updates, with the map tile server played by stubs/tileserver. */
@RunWith(RobolectricTestRunner.class)
public class InVehicleLocationJobTest {

    /**
     * An empty handler: the tests read the broadcast intents sent to this class through
     * host.broadcastsTo rather than the callback.
     */
    public static class CarReceiver extends DraradexInVehicleLocationUpdateReceiver {
        @Override
        protected void onInVehicleLocationUpdate(Context context, DraradexInVehicleLocation location) {
        }
    }

    /** The stub's north-south road; fixes run south 4 m east of it, 70 m every 5 s (14 m/s). */
    static final double ROAD_LON = -122.4200, LAT0 = 37.7790, STEP = -0.00063, FIX_LON = ROAD_LON + 0.00005, SOUTH = 180;

    /**
     * JUnit 4 builds a new test instance per test method, so each test starts and stops its own
     * server.
     */
    TileServer server = new TileServer();

    @Before
    public void startTileServer() throws Exception {
        // Started before any service starts, so the first tile request can be answered.
        server.start();
        // The route searcher is a process-wide singleton built on the first service's context.
        RouteSearcher.instance = null;
    }

    @After
    public void stopTileServer() {
        server.stop();
    }

    @Test
    public void fixesAlongARoadGiveMatchedLocationsUntilUnregistered() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        LocationEngineService service = host.start();
        Client client = EngineTestSupport.client(CarReceiver.class);
        // 200 is the code the service returns on success; this test passes 0 as the first
        // argument, the offline test passes 60.
        assertEquals(200, service.requestInVehicleLocationUpdates(0, client).code);
        host.idle();
        // Twelve fixes, 70 m and 5 s apart, span 0 to 770 m; drive() skips the first fix's raw
        // broadcast.
        List<DraradexInVehicleLocation> sent = drive(host, 0, 12);
        // At least 10 updates must come from the 11 fixes after the first.
        assertTrue(sent.size() >= 10);
        assertOnRoad(sent);
        assertEquals(200, service.removeInVehicleLocationUpdates(client).code);
        // Lets the removal take effect before the next fixes arrive.
        host.idle();
        // Fixes 12 to 14 continue the same line, yet no broadcast may follow the removal.
        assertEquals(0, drive(host, 12, 3).size());
        host.destroy();
    }

    @Test
    public void offlineMatchingAlsoReports() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        LocationEngineService service = host.start();
        assertEquals(200, service.requestInVehicleLocationUpdates(60, EngineTestSupport.client(CarReceiver.class)).code);
        host.idle();
        // Twenty-four fixes cover 115 s of driving, and only a nonzero count of on-road updates is
        // required.
        List<DraradexInVehicleLocation> sent = drive(host, 0, 24);
        assertTrue(sent.size() > 0);
        assertOnRoad(sent);
        host.destroy();
    }

    @Test
    public void interpolatedNodeTimesFallBetweenTheFixesAroundThem() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        host.start();
        MapMatcher matcher = new MapMatcher();
        // The matcher is built outside the service, and the host is started only so the route
        // searcher exists.
        matcher.timeWindow = 0;
        int nodes = 0;
        for (int i = 0; i < 12; i++) {
            // Time is 5·i both in seconds and in nanoseconds, so fix 3 carries 15.0 and 15 000 000
            // 000.
            List<RoutePoint> matched = matcher.match(new SamplePoint(LAT0 + i * STEP, FIX_LON, 0.0, 14.0, SOUTH, 5.0, 5.0 * i, 5_000_000_000L * i));
            // The first match starts the tile fetch; later fixes can only match once the tile is
            // stored.
            if (i == 0) awaitTile();
            for (RoutePoint point : matched) {
                // Only a point with a previous point has an interval whose road nodes can be
                // interpolated.
                List<LocationFix> passed = point.previous != null ? point.interpolate() : null;
                for (LocationFix node : passed != null ? passed : new ArrayList<LocationFix>()) {
                    nodes++;
                    // getTimestamp is in seconds and getTimestampMillis in milliseconds, hence the
                    // ×1000: a previous point at 10.0 s requires a node at 10 000 ms or later.
                    assertTrue(node + " after " + point.previous.getTimestamp(), node.getTimestampMillis() >= point.previous.getTimestamp() * 1000);
                    assertTrue(node + " before " + point.getTimestamp(), node.getTimestampMillis() <= point.getTimestamp() * 1000);
                }
            }
        }
        assertTrue(nodes >= 4); // 12 fixes over 770 m pass the nodes at 37.7780, 37.7765, 37.7750, 37.7735
        host.destroy();
    }

    @Test
    public void offlineMatchingReportsEachFixOnceWhenTheRoadIsLost() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        host.start();
        MapMatcher matcher = new MapMatcher();
        // Counts how often each fix timestamp comes back from the matcher.
        Map<Double, Integer> reported = new HashMap<>();
        for (int i = 0; i < 12; i++) { // the last two fixes are a kilometre or more from any road
            // -122.4 is 0.02° east of the road, about 1.76 km at this latitude.
            double lon = i < 10 ? FIX_LON : -122.4;
            List<RoutePoint> matched = matcher.match(new SamplePoint(LAT0 + i * STEP, lon, 0.0, 14.0, SOUTH, 5.0, 5.0 * i, 5_000_000_000L * i));
            // As in the interpolation test, wait for the tile after the first fix.
            if (i == 0) awaitTile();
            for (RoutePoint point : matched) {
                reported.merge(point.getTimestamp(), 1, Integer::sum);
            }
        }
        // Fix 0 is skipped because it arrives before the tile, and fixes 10 and 11 are off the
        // road; each of fixes 1 to 9 must be reported exactly once, found by the exact key 5.0·i.
        for (int i = 1; i < 10; i++) {
            assertEquals("fix " + i, Integer.valueOf(1), reported.get(5.0 * i));
        }
        host.destroy();
    }

    @Test
    public void tilesAroundAFailedLoadAreStillRequested() throws Exception {
        EngineTestSupport host = new EngineTestSupport();
        host.start();
        // Stopping the server right after start makes every tile load fail.
        server.stop();
        Set<String> expired = Collections.synchronizedSet(new HashSet<String>());
        // Records each tile key the graph reports as expired; the set is synchronized because the
        // callbacks come from loader threads.
        RouteSearcher.instance.graph.addListener(new GeomListener() {
            public void onExpired(String key, int count) { expired.add(key); }
            public void onCacheHit(String key) { }
            public void onRelease(String key) { }
        });
        Tile3D t = TileMath.latLngToTile(38.0, -122.0, 16, null); // away from the tiles other cases load
        // Asks for the edges inside one zoom-16 tile's bounds, which starts loads for that tile
        // and its neighbours.
        RouteSearcher.instance.getEdgesInArea(TileMath.tileBounds(t.x, t.y, 16));
        for (int i = 0; i < 1200 && expired.size() < 9; i++) { // each failed tile takes six tries, a second apart
            Thread.sleep(50);
        }
        assertEquals(9, expired.size()); // the box's tile and the eight around it
        host.destroy();
    }

    @Test
    public void emptyBoxesAndUnknownSegmentsDoNotThrow() throws Exception {
        // Two empty boxes are equal, but an empty box differs from a real tile's bounds.
        assertTrue(new BoundingBox().equals(new BoundingBox()));
        assertFalse(new BoundingBox().equals(TileMath.tileBounds(1, 1, 2)));
        EngineTestSupport host = new EngineTestSupport();
        host.start();
        // Both node ids are in no loaded tile.
        RoadSegment unknown = new RoadSegment(new RoadNode(1L, new LatLonAlt(0.659, -2.137, 0.0)), new RoadNode(2L, new LatLonAlt(0.660, -2.137, 0.0)), 10.0);
        // The target is the same edge run in the reverse direction.
        RoadSegment target = new RoadSegment(unknown.stop, unknown.start, 10.0);
        RouteSearcher.instance.searchRoutes(unknown, new ArrayList<>(List.of(target)));
        // With no road data, the search stores Route.EMPTY for the pair instead of throwing.
        assertEquals(Route.EMPTY, RouteSearcher.instance.cache.findRoute(new NodePair(unknown.edgeId(), target.edgeId())));
        host.destroy();
    }

    @Test
    public void servedTileBytesParseIntoTheRoadFile() throws Exception {
        // The downloaded zip goes to a temporary file removed when the JVM exits.
        File zip = File.createTempFile("1341213144", ".zip");
        zip.deleteOnExit();
        try (InputStream in = new URL("http://geom.tiles.example/proto/1341213144.zip").openStream()) {
            Files.copy(in, zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Set<String> segments = new HashSet<>();
        Map<Long, String> nodes = new HashMap<>();
        int entries = 0;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; entries++) {
                // A ZipTile is made over the downloaded file for each entry and named after the
                // entry up to its first dot, and then its segments are read.
                ZipTile tile = new ZipTile(zip, new ProtobufGeomParser(), "pb");
                tile.name = e.getName().substring(0, e.getName().indexOf('.'));
                // Entry names have 14 characters, the length of a zoom-14 quadkey like the one
                // awaitTile builds.
                assertEquals(14, tile.name.length());
                for (Object o : tile.getSegments()) {
                    Segment s = (Segment) o;
                    // Segments are keyed as start>end@speed, so a reversed copy of a road counts
                    // as a separate segment.
                    segments.add(s.startNodeId + ">" + s.endNodeId + "@" + s.speed);
                    nodes.put(s.startNodeId, s.startNode.latitude + " " + s.startNode.longitude + " " + s.startNode.elevation);
                    nodes.put(s.endNodeId, s.endNode.latitude + " " + s.endNode.longitude + " " + s.endNode.elevation);
                }
            }
        }
        assertEquals(256, entries);
        Set<String> roadSegments = new HashSet<>();
        Map<Long, String> roadNodes = new HashMap<>();
        for (String line : Files.readAllLines(new File("stubs/tileserver/roads.txt").toPath())) {
            // Text after '#' is removed; a blank or comment-only line splits to [""] and matches
            // neither branch.
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].equals("node")) {
                // A node line gives id, latitude, longitude and elevation, parsed to Double,
                // Double and Float so their string forms match those built from the tile's nodes.
                roadNodes.put(Long.valueOf(f[1]), Double.valueOf(f[2]) + " " + Double.valueOf(f[3]) + " " + Float.valueOf(f[4]));
            } else if (f[0].equals("road")) {
                // On a road line field 1 is the speed and node ids start at field 3; a road
                // through a b c adds a>b, b>a, b>c and c>b.
                for (int i = 4; i < f.length; i++) {
                    roadSegments.add(f[i - 1] + ">" + f[i] + "@" + Float.valueOf(f[1]));
                    roadSegments.add(f[i] + ">" + f[i - 1] + "@" + Float.valueOf(f[1]));
                }
            }
        }
        // Nodes and segments must match the roads file exactly, with nothing extra and nothing
        // missing.
        assertEquals(roadNodes, nodes);
        assertEquals(roadSegments, segments);
    }

    /** Gives fixes from-th to (from+count-1)-th and returns the updates the receiver got for them. */
    static List<DraradexInVehicleLocation> drive(EngineTestSupport host, int from, int count) throws InterruptedException {
        // Broadcasts sent before this call are excluded from the result.
        int before = host.broadcastsTo(CarReceiver.class).size();
        for (int i = from; i < from + count; i++) {
            // Each fix lies on FIX_LON, 0.00005° (about 4.4 m) east of the road, moving south at
            // 14 m/s.
            host.vehicleFix(LAT0 + i * STEP, FIX_LON, 14f, (float) SOUTH);
            settle(host);
            if (i == 0) { // the first fix goes out raw while the road tile is being fetched
                awaitTile();
                // Moves the baseline past the raw first-fix broadcast.
                before = host.broadcastsTo(CarReceiver.class).size();
            }
            // Advances the simulated clock by the same 5 s that separates the fixes.
            host.advance(5000);
        }
        List<DraradexInVehicleLocation> result = new ArrayList<>();
        List<Intent> sent = host.broadcastsTo(CarReceiver.class);
        for (Intent intent : sent.subList(before, sent.size())) {
            result.add(DraradexInVehicleLocation.fromIntent(intent));
        }
        return result;
    }

    /**
     * The tolerance of 1e-6° is about 9 cm, well under the fixes' 4.4 m offset, so each point must
     * have been snapped to the road.
     */
    static void assertOnRoad(List<DraradexInVehicleLocation> updates) {
        for (DraradexInVehicleLocation update : updates) {
            assertTrue(update.getPoints().size() > 0);
            for (Object point : update.getPoints()) {
                assertEquals(update.toString(), ROAD_LON, ((Location) point).getLongitude(), 1e-6);
            }
        }
    }

    /** Runs what the tracker's HandlerThread has queued, then what it posted to the main looper. */
    static void settle(EngineTestSupport host) {
        // The test holds no reference to the tracker's thread, so it is found by its name prefix
        // among all live threads.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && thread.getName().startsWith("trackerUpdateThreadPoolThread") && thread.isAlive()) {
                // Runs the messages already queued on that thread's looper in the test thread.
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
        // Then runs whatever those messages posted to the main looper.
        host.idle();
    }

    /** Waits (10 s at most) until the road's tile has come from the stand-in into the segment store. */
    static void awaitTile() throws InterruptedException {
        // The zoom-14 tile that holds the road at the first fix's latitude.
        Tile3D t = TileMath.latLngToTile(LAT0, ROAD_LON, 14, null);
        String key = TileMath.quadKey(t.x, t.y, 14);
        // A key in tileTimestamps means the tile has been stored; the loop allows 200 waits of 50
        // ms.
        for (int i = 0; i < 200 && !RouteSearcher.instance.graph.tileTimestamps.containsKey(key); i++) {
            Thread.sleep(50);
        }
        assertTrue(RouteSearcher.instance.graph.tileTimestamps.containsKey(key));
    }
}
