/*
 * Stand-in for the outside servers the app talks to: the chart store (config and download), the user-object
 * (UGC) store, the local banner server and NOAA's GRIB filter. One JDK HttpServer on loopback answers every
 * path on one port; the app reaches it through the system property brinotor.server (it.brinotor.ServerSetting).
 * Used by the start and the tests; nothing here is canned, every answer is made from what the server holds.
 *
 *   GET  /tiles/marine_assets?app_name=..&device_id=..   config XML: <config version><file dest version md5 size>
 *                                                          <part src md5 size/>...</file></config>
 *   GET  /charts/<version>/charts.zip[/<i>]               the zip of the charts folder (made at start: each
 *                                                          directory entry before its files, STORED, sizes in the
 *                                                          local headers), or its part i; whole (200) or a Range (206)
 *   POST /devices/<id>/register?...                       a token, the first line of the body
 *   HEAD|GET /ugc/<z>/<x>/<y>/?token=..                   the tile of the objects held in it, ETag = md5 of the body
 *   POST /ugc?token=..                                     an upload of changes, applied in order
 *   GET  /banners/?appname=..&language=..[&lat=..&long=..] the first banner of that language not yet answered
 *                                                          (JSON: id, title, message, link, show_in_app); 204 when none
 *   PUT|DELETE /banners/<id>                               "more info <id>" / "cancel <id>" into bannerActions(); 204
 *   GET  /cgi-bin/filter_gfs_hd.pl?file=gfs.t00z.mastergrb2f<HH>&...&leftlon=&rightlon=&toplat=&bottomlat=
 *        &dir=/gfs.<YYYYMMDD><CC>/master                  GRIB2 UGRD and VGRD at 10 m (see WindGrib); 404 for a run
 *                                                          later than now
 *
 * UGC tile:   <ugc><object url=".." x="int" y="int" cat=".." kind=".." deleted="0|1"><field name="key">value</field>
 *             ...</object>...</ugc>
 * UGC upload: <ugc><change action="update|delete|undelete|move" url=".." x="int" y="int" cat=".." kind="..">
 *             <field name="key">value</field>...</change>...</ugc>
 *             update creates or replaces the object with that url (x, y, cat, kind, fields; deleted=0), delete sets
 *             deleted=1, undelete deleted=0, move sets x, y. A change for an unknown url first creates it from its
 *             attributes. x, y are map units (spherical-Mercator metres, R 6378137); an object lies in the tile of
 *             its lat/lon by UgcNetManager's slippy-map math.
 */
package it.brinotor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StubServer {

	private static final String DEST = "charts.zip";
	private static final double EARTH = 6378137;
	private static final String[][] BANNERS = {
		{"101", "en", "Fuel dock open late", "The harbour fuel dock stays open until 22:00 this weekend.", "www.example.org/fuel-dock", "true"},
		{"102", "en", "Spring boat show", "Visit the boat show at the north pier, Saturday and Sunday.", "https://www.example.org/boat-show", "false"},
		{"201", "it", "Distributore aperto", "Il distributore del porto resta aperto fino alle 22 questo fine settimana.", "www.example.org/it/distributore", "true"},
		{"301", "de", "Tankstelle ge\u00f6ffnet", "Die Hafentankstelle hat dieses Wochenende bis 22 Uhr ge\u00f6ffnet.", "www.example.org/de/tankstelle", "false"},
	};

	private final HttpServer server;
	private final ExecutorService pool;
	private final byte[] zip;
	private volatile String chartVersion = "1.0";
	private volatile int chartParts = 1;
	private volatile boolean chartBroken;
	private final Map<String, Obj> ugc = new LinkedHashMap<>();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	private final Set<String> answered = ConcurrentHashMap.newKeySet();
	private final List<String> bannerActions = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	private static class Obj {
		String url, cat = "", kind = "";
		int x, y;
		boolean deleted;
		Map<String, String> fields = new LinkedHashMap<>();
	}

	private StubServer(Path chartsDir, int port) throws IOException {
		zip = zipFolder(chartsDir);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts the server on a free loopback port, serving the zip of chartsDir. */
	public static StubServer start(Path chartsDir) throws IOException {
		return new StubServer(chartsDir, 0);
	}

	/** "http://127.0.0.1:<port>", the value for brinotor.server. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The chart version the config gives (a number, compared as a double by the app); "1.0" at start. */
	public void setChartVersion(String version) {
		chartVersion = version;
	}

	public String chartVersion() {
		return chartVersion;
	}

	/** Number of parts the config splits the zip into; 1 (the whole zip, resumed by Range) at start. */
	public void setChartParts(int parts) {
		chartParts = parts;
	}

	/** When set, the chart download has its last byte altered (the config's md5 and size stay those of the zip). */
	public void setChartBroken(boolean broken) {
		chartBroken = broken;
	}

	/** The zip the server serves. */
	public byte[] chartZip() {
		return zip.clone();
	}

	/** "more info <id>" and "cancel <id>", in the order the app sent them. */
	public List<String> bannerActions() {
		return new ArrayList<>(bannerActions);
	}

	/** Every request so far: "<METHOD> <uri>", plus " Range: <value>" when the request had one. */
	public List<String> requests() {
		return new ArrayList<>(requests);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Starts the server (args: charts folder, default stubs/charts; port, default a free one) and prints its URL. */
	public static void main(String[] args) throws IOException {
		StubServer s = new StubServer(Paths.get(args.length > 0 ? args[0] : "stubs/charts"), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println(s.url());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String route = ex.getRequestMethod() + " " + path;
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			String range = ex.getRequestHeaders().getFirst("Range");
			requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (range == null ? "" : " Range: " + range));
			if (route.equals("GET /tiles/marine_assets")) {
				send(ex, 200, "application/xml", config());
			} else if (route.matches("(GET|HEAD) /charts/[^/]+/" + Pattern.quote(DEST) + "(/\\d+)?")) {
				chart(ex, path, range);
			} else if (route.matches("POST /devices/[^/]+/register")) {
				String token = tokens.computeIfAbsent(path.split("/")[2], id -> UUID.randomUUID().toString().replace("-", ""));
				send(ex, 200, "text/plain", (token + "\n").getBytes(StandardCharsets.UTF_8));
			} else if (route.matches("(GET|HEAD) /ugc/\\d+/\\d+/\\d+/?")) {
				String[] p = path.split("/");
				byte[] tile = tile(Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
				ex.getResponseHeaders().set("ETag", "\"" + md5(tile, 0, tile.length) + "\"");
				send(ex, 200, "application/xml", tile);
			} else if (route.equals("POST /ugc")) {
				upload(ex.getRequestBody().readAllBytes());
				send(ex, 200, null, null);
			} else if (route.equals("GET /banners/")) {
				String banner = banner(q.get("language"));
				send(ex, banner == null ? 204 : 200, "application/json", banner == null ? null : banner.getBytes(StandardCharsets.UTF_8));
			} else if (route.matches("(PUT|DELETE) /banners/[^/]+")) {
				String id = path.substring("/banners/".length());
				for (String[] b : BANNERS) {
					if (b[0].equals(id)) {
						bannerActions.add((ex.getRequestMethod().equals("PUT") ? "more info " : "cancel ") + id);
						answered.add(id);
					}
				}
				// 204 carries no entity: the app never consumes these answers
				send(ex, 204, null, null);
			} else if (route.equals("GET /cgi-bin/filter_gfs_hd.pl")) {
				wind(ex, q);
			} else {
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 400, "text/plain", (e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		boolean none = body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(code, none ? -1 : body.length);
		if (!none) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	// ---- charts

	private static byte[] zipFolder(Path dir) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			addToZip(z, dir, "");
		}
		return b.toByteArray();
	}

	private static void addToZip(ZipOutputStream z, Path dir, String prefix) throws IOException {
		List<Path> children;
		try (Stream<Path> s = Files.list(dir)) {
			children = s.sorted().collect(Collectors.toList());
		}
		for (Path p : children) {
			boolean isDir = Files.isDirectory(p);
			String name = prefix + p.getFileName() + (isDir ? "/" : "");
			byte[] data = isDir ? new byte[0] : Files.readAllBytes(p);
			CRC32 crc = new CRC32();
			crc.update(data);
			ZipEntry e = new ZipEntry(name);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCompressedSize(data.length);
			e.setCrc(crc.getValue());
			e.setTime(1577836800000L);
			z.putNextEntry(e);
			z.write(data);
			z.closeEntry();
			if (isDir) {
				addToZip(z, p, name);
			}
		}
	}

	/** Start and length of part i of n. */
	private int[] part(int i, int n) {
		int from = (int) ((long) zip.length * i / n);
		return new int[] {from, (int) ((long) zip.length * (i + 1) / n) - from};
	}

	private byte[] config() {
		String v = esc(chartVersion);
		int n = chartParts;
		String src = url() + "/charts/" + v + "/" + DEST;
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config version=\"" + v + "\">\n");
		x.append(" <file dest=\"" + DEST + "\" version=\"" + v + "\" md5=\"" + md5(zip, 0, zip.length) + "\" size=\"" + zip.length + "\">\n");
		for (int i = 0; i < n; i++) {
			int[] p = part(i, n);
			x.append("  <part src=\"" + (n == 1 ? src : src + "/" + i) + "\" md5=\"" + md5(zip, p[0], p[1]) + "\" size=\"" + p[1] + "\"/>\n");
		}
		return x.append(" </file>\n</config>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private void chart(HttpExchange ex, String path, String range) throws IOException {
		int n = chartParts;
		String[] p = path.split("/");
		int[] part = p.length == 4 ? new int[] {0, zip.length} : part(Integer.parseInt(p[4]), n);
		if (p.length == 5 && Integer.parseInt(p[4]) >= n) {
			send(ex, 404, "text/plain", "no such part\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int len = part[1], from = 0, to = len - 1;
		Matcher m = range == null ? null : Pattern.compile("bytes=\\s*(\\d*)\\s*-\\s*(\\d*)\\s*").matcher(range.trim());
		boolean ranged = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
		if (ranged) {
			if (m.group(1).isEmpty()) {
				from = Math.max(0, len - Integer.parseInt(m.group(2)));
			} else {
				from = Integer.parseInt(m.group(1));
				to = m.group(2).isEmpty() ? len - 1 : (int) Math.min(len - 1, Long.parseLong(m.group(2)));
			}
			if (from >= len || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, null, null);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + len);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		byte[] body = new byte[to - from + 1];
		System.arraycopy(zip, part[0] + from, body, 0, body.length);
		if (chartBroken && body.length > 0) {
			body[body.length - 1] ^= 1;
		}
		send(ex, ranged ? 206 : 200, "application/zip", body);
	}

	// ---- user objects

	/** The zoom z tile of map units x, y, computed as UgcNetManager.latlonToTileNo does. */
	public static int[] tileOf(int x, int y, int zoom) {
		double lon = Math.toDegrees(x / EARTH);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH)) - Math.PI / 2);
		float lat_rad = (float) (lat * Math.PI / 180.0f);
		int n = (int) Math.pow(2.0f, zoom);
		return new int[] {(int) (((lon + 180.0f) / 360.0f) * n),
				(int) (((1.0f - (Math.log(Math.tan(lat_rad) + 1.0f / Math.cos(lat_rad)) / Math.PI)) / 2.0f) * n)};
	}

	private byte[] tile(int zoom, int tx, int ty) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ugc>\n");
		synchronized (ugc) {
			for (Obj o : ugc.values()) {
				int[] t = tileOf(o.x, o.y, zoom);
				if (t[0] != tx || t[1] != ty) {
					continue;
				}
				x.append(" <object url=\"" + esc(o.url) + "\" x=\"" + o.x + "\" y=\"" + o.y + "\" cat=\"" + esc(o.cat)
						+ "\" kind=\"" + esc(o.kind) + "\" deleted=\"" + (o.deleted ? 1 : 0) + "\">");
				for (Map.Entry<String, String> f : o.fields.entrySet()) {
					x.append("<field name=\"" + esc(f.getKey()) + "\">" + esc(f.getValue()) + "</field>");
				}
				x.append("</object>\n");
			}
		}
		return x.append("</ugc>\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	private void upload(byte[] body) throws Exception {
		NodeList changes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(body)).getDocumentElement().getElementsByTagName("change");
		synchronized (ugc) {
			for (int i = 0; i < changes.getLength(); i++) {
				Element c = (Element) changes.item(i);
				String action = c.getAttribute("action");
				if (!action.matches("update|delete|undelete|move")) {
					throw new IllegalArgumentException("unknown action " + action);
				}
				Obj o = ugc.get(c.getAttribute("url"));
				boolean isNew = o == null;
				if (isNew) {
					o = new Obj();
					o.url = c.getAttribute("url");
					ugc.put(o.url, o);
				}
				if (isNew || action.equals("update") || action.equals("move")) {
					o.x = c.hasAttribute("x") ? Integer.parseInt(c.getAttribute("x")) : o.x;
					o.y = c.hasAttribute("y") ? Integer.parseInt(c.getAttribute("y")) : o.y;
				}
				if (isNew || action.equals("update")) {
					o.cat = c.hasAttribute("cat") ? c.getAttribute("cat") : o.cat;
					o.kind = c.hasAttribute("kind") ? c.getAttribute("kind") : o.kind;
					o.fields = new LinkedHashMap<>();
					NodeList fields = c.getElementsByTagName("field");
					for (int j = 0; j < fields.getLength(); j++) {
						Element f = (Element) fields.item(j);
						o.fields.put(f.getAttribute("name"), f.getTextContent());
					}
				}
				if (!action.equals("move")) {
					o.deleted = action.equals("delete");
				}
			}
		}
	}

	// ---- banners

	private String banner(String language) {
		for (String[] b : BANNERS) {
			if (b[1].equals(language) && !answered.contains(b[0])) {
				return "{\"id\":\"" + json(b[0]) + "\",\"title\":\"" + json(b[2]) + "\",\"message\":\"" + json(b[3])
						+ "\",\"link\":\"" + json(b[4]) + "\",\"show_in_app\":" + b[5] + "}";
			}
		}
		return null;
	}

	// ---- wind

	private void wind(HttpExchange ex, Map<String, String> q) throws IOException {
		Matcher file = Pattern.compile(".*f(\\d+)").matcher(q.get("file"));
		Matcher run = Pattern.compile(".*gfs\\.(\\d{8})(\\d{2}).*").matcher(q.get("dir"));
		if (!file.matches() || !run.matches()) {
			throw new IllegalArgumentException("file or dir");
		}
		ZonedDateTime ref = LocalDate.parse(run.group(1), DateTimeFormatter.BASIC_ISO_DATE)
				.atStartOfDay(ZoneOffset.UTC).plusHours(Integer.parseInt(run.group(2)));
		if (ref.isAfter(ZonedDateTime.now(ZoneOffset.UTC))) {
			send(ex, 404, "text/plain", "no such run\n".getBytes(StandardCharsets.UTF_8));
			return;
		}
		boolean u = "on".equals(q.get("var_UGRD")), v = "on".equals(q.get("var_VGRD"));
		send(ex, 200, "application/octet-stream", WindGrib.grib(Double.parseDouble(q.get("leftlon")),
				Double.parseDouble(q.get("rightlon")), Double.parseDouble(q.get("toplat")), Double.parseDouble(q.get("bottomlat")),
				ref, Integer.parseInt(file.group(1)), u || !v, v || !u));
	}

	// ---- helpers

	static String md5(byte[] b, int off, int len) {
		try {
			MessageDigest d = MessageDigest.getInstance("MD5");
			d.update(b, off, len);
			return String.format("%032x", new BigInteger(1, d.digest()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return b.toString();
	}
}
