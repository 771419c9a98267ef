/*
 * Stand-in for the SDK's map tile server (http://geom.tiles.example/proto, named in
 * DefaultMulticastStorageService), which cannot be had here. It builds, at request time, the tile
 * ZIPs that GeomStore downloads and ZipTile/ProtobufGeomParser read, from the small road file
 * stubs/tileserver/roads.txt. stubs/hosts points geom.tiles.example at 127.0.0.1.
 *
 *   GET  /proto/<P>.zip  P = the first 10 digits (1-4) of a zoom-14 quadkey (TileMath.quadKey).
 *                        A ZIP with the 256 zoom-14 tiles of P, entries "<14-digit quadkey>.pb",
 *                        each a run of varint-delimited DraradexProtobuf.Geom messages: the
 *                        NODEs its segments use, then the SEGMENTs with an end node in that tile.
 *   HEAD /proto/<P>.zip  200 with Last-Modified = the road file's modification time (GeomStore
 *                        .canEvict re-fetches a cached ZIP when this is newer than its copy).
 */
package tileserver;

import com.draradex.maputils.Tile3D;
import com.draradex.maputils.TileMath;
import com.google.protobuf.CodedOutputStream;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class TileServer {
	public static final int DEFAULT_PORT = 80;
	public static final String DEFAULT_ROADS = "stubs/tileserver/roads.txt";
	/** GeomManager.zoomLevel and keyPrefixLength; the entry suffix ZipTile is given back. */
	static final int ZOOM = 14;
	static final String EXT = "pb";
	private static final Pattern PATH = Pattern.compile("/proto/([1-4]{10})\\.zip");
	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

	private final int port;
	private final File roads;
	private HttpServer server;

	public TileServer() { this(DEFAULT_PORT); }

	public TileServer(int port) { this(port, new File(DEFAULT_ROADS)); }

	public TileServer(int port, File roads) {
		this.port = port;
		this.roads = roads;
	}

	/** Listens on 127.0.0.1:port (port 0 picks a free one, see getPort). */
	public synchronized void start() throws IOException {
		if (server != null) return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 16);
		server.createContext("/proto/", this::handle);
		server.start();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public synchronized int getPort() {
		return server != null ? server.getAddress().getPort() : port;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Matcher m = PATH.matcher(ex.getRequestURI().getPath());
			String method = ex.getRequestMethod();
			if (!m.matches()) {
				ex.sendResponseHeaders(404, -1);
			} else if (!method.equals("GET") && !method.equals("HEAD")) {
				ex.sendResponseHeaders(405, -1);
			} else {
				ex.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(roads.lastModified())));
				ex.getResponseHeaders().set("Content-Type", "application/zip");
				if (method.equals("HEAD")) {
					ex.sendResponseHeaders(200, -1);
				} else {
					byte[] zip = buildZip(m.group(1));
					ex.sendResponseHeaders(200, zip.length);
					try (OutputStream out = ex.getResponseBody()) {
						out.write(zip);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** The ZIP for a 10-digit prefix, built from the road file as it is now. */
	public byte[] buildZip(String prefix) throws IOException {
		Network net = Network.read(roads);
		// Each one-way segment goes to the tiles of both its end nodes (once if they share one).
		Map<String, List<long[]>> byTile = new HashMap<>();
		for (long[] seg : net.segments) {
			String a = net.quadKey(seg[0]);
			String b = net.quadKey(seg[1]);
			byTile.computeIfAbsent(a, k -> new ArrayList<>()).add(seg);
			if (!b.equals(a)) byTile.computeIfAbsent(b, k -> new ArrayList<>()).add(seg);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i < 256; i++) {
				String key = prefix + (char) ('1' + (i >> 6 & 3)) + (char) ('1' + (i >> 4 & 3))
						+ (char) ('1' + (i >> 2 & 3)) + (char) ('1' + (i & 3));
				zip.putNextEntry(new ZipEntry(key + "." + EXT));
				zip.write(entry(net, byTile.getOrDefault(key, Collections.emptyList())));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** NODEs (those the segments use, in first-use order), then SEGMENTs indexing them. */
	private static byte[] entry(Network net, List<long[]> segs) throws IOException {
		Map<Long, Integer> index = new LinkedHashMap<>();
		for (long[] seg : segs) {
			index.putIfAbsent(seg[0], index.size());
			index.putIfAbsent(seg[1], index.size());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		CodedOutputStream out = CodedOutputStream.newInstance(bytes);
		for (Long id : index.keySet()) {
			double[] n = net.nodes.get(id);
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			CodedOutputStream m = CodedOutputStream.newInstance(msg);
			m.writeEnum(1, 0);                              // type = NODE
			m.writeUInt64(2, id);                           // node_id
			m.writeSInt64(3, Math.round(n[0] * 1e8));       // node_lat, degrees x 1e8
			m.writeSInt64(4, Math.round(n[1] * 1e8));       // node_lon, degrees x 1e8
			m.writeInt32(5, (int) Math.round(n[2] * 10));   // node_elevation, tenths of a metre
			m.flush();
			delimited(out, msg);
		}
		for (long[] seg : segs) {
			ByteArrayOutputStream msg = new ByteArrayOutputStream();
			CodedOutputStream m = CodedOutputStream.newInstance(msg);
			m.writeEnum(1, 1);                              // type = SEGMENT
			m.writeUInt32(6, index.get(seg[0]));            // segment_start_node_index
			m.writeUInt32(7, index.get(seg[1]));            // segment_end_node_index
			m.writeInt32(8, (int) seg[2]);                  // segment_speed, tenths of m/s
			m.flush();
			delimited(out, msg);
		}
		out.flush();
		return bytes.toByteArray();
	}

	/** As MessageLite.writeDelimitedTo: a varint length, then the message. */
	private static void delimited(CodedOutputStream out, ByteArrayOutputStream msg) throws IOException {
		out.writeRawVarint32(msg.size());
		out.writeRawBytes(msg.toByteArray());
	}

	/** The road file: "node id lat lon [elevation]" and "road speed oneway id id ...". */
	static final class Network {
		final Map<Long, double[]> nodes = new HashMap<>();   // id -> lat, lon, elevation (m)
		final List<long[]> segments = new ArrayList<>();     // start id, end id, speed (tenths m/s)

		static Network read(File file) throws IOException {
			Network net = new Network();
			List<String[]> roads = new ArrayList<>();
			try (BufferedReader in = new BufferedReader(new FileReader(file))) {
				int lineNo = 0;
				for (String line; (line = in.readLine()) != null; ) {
					lineNo++;
					int hash = line.indexOf('#');
					String[] f = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
					if (f[0].isEmpty()) continue;
					if (f[0].equals("node") && (f.length == 4 || f.length == 5)) {
						long id = Long.parseLong(f[1]);
						double ele = f.length == 5 ? Double.parseDouble(f[4]) : 0.0;
						if (net.nodes.put(id, new double[] {Double.parseDouble(f[2]), Double.parseDouble(f[3]), ele}) != null) {
							throw new IOException(file + ":" + lineNo + ": node " + id + " given twice");
						}
					} else if (f[0].equals("road") && f.length >= 5) {
						roads.add(f);
					} else {
						throw new IOException(file + ":" + lineNo + ": cannot read: " + line);
					}
				}
			}
			for (String[] f : roads) {
				long speed = Math.round(Double.parseDouble(f[1]) * 10);
				boolean oneway = f[2].equals("1");
				for (int i = 4; i < f.length; i++) {
					long a = Long.parseLong(f[i - 1]);
					long b = Long.parseLong(f[i]);
					if (!net.nodes.containsKey(a) || !net.nodes.containsKey(b)) {
						throw new IOException(file + ": road names an unknown node: " + String.join(" ", f));
					}
					net.segments.add(new long[] {a, b, speed});
					if (!oneway) net.segments.add(new long[] {b, a, speed});
				}
			}
			return net;
		}

		/** The zoom-14 quadkey of a node's tile, as GeomManager and SqliteSegmentStore make it. */
		String quadKey(long id) {
			double[] n = nodes.get(id);
			Tile3D t = TileMath.latLngToTile(n[0], n[1], ZOOM, null);
			return TileMath.quadKey(t.x, t.y, ZOOM);
		}
	}

	/** Arguments: [port (default 80)] [road file (default stubs/tileserver/roads.txt)]. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File roads = new File(args.length > 1 ? args[1] : DEFAULT_ROADS);
		TileServer server = new TileServer(port, roads);
		server.start();
		System.out.println("tile server stand-in on http://127.0.0.1:" + server.getPort() + "/proto/ serving " + roads);
	}
}
