// Part of the school server stand-in (stubs/server): the server itself (HTTP, SOAP, files, the seeded database).
package com.ts.server;

/*
 * Stand-in for the school's server (test scope): a small working replacement of the platform and
 * school web services the app talks to, on com.sun.net.httpserver, with an in-memory H2 database.
 *
 * Start:   mvn -q test-compile exec:java@server [-Dserver.port=8090]   (or args[0] = port; 0 = free port)
 *          In tests: SchoolServer s = SchoolServer.start(0); ... s.stop();
 * Listens on 127.0.0.1 only. baseUrl() = "http://127.0.0.1:<port>/".
 *
 * Conventions (the server is extended by adding classes and seed files only):
 * - URL layout:
 *     POST <base>platform/services/PlatService   SOAP (the app's ConstantData.PlatService_URL)
 *     POST <base>school/services/SchoolService   SOAP (ConstantData.WebService_URL after changeServerUrl(<base>, "school", "SchoolService"))
 *       (any POST path containing "/services/" is a SOAP endpoint; both dispatch on the operation name alone)
 *     GET  <base>plat/<relative path>             files from filesDir() (a temp dir pre-filled with a copy of
 *                                                 stubs/server/files, property server.files); "Range: bytes=N-" honoured
 *     GET/POST <base>school/.../<name>[.<ext>]    HTTP handler http_<name> (last path segment without extension),
 *                                                 e.g. /school/servlet/AddWork -> http_AddWork,
 *                                                 /school/teacher/unittest/insertScoreBatch.save -> http_insertScoreBatch
 * - Operations: every non-abstract class of package com.ts.server.ops extending Ops is found at start by listing
 *   that package's directory through the class loader (target/test-classes; no registry to edit) and instantiated
 *   once per server (public no-arg constructor). Its public non-static methods are mapped by name:
 *     public Object <operation>(String[] in)   SOAP operation; in[i] = text of element in<i> ("" when empty/null/absent)
 *     public Object http_<name>(Ops.Req req)   HTTP handler
 *   Other public methods are ignored. A name defined twice (in any two classes) stops the server at start.
 * - SOAP answers (<opResponse><out>...</out></opResponse>, namespace http://webservice.xfire.jxxq.com):
 *     List (rows)        -> <out><row><field>text</field>...</row>...</out>   (SoapUtils.get)
 *     Ops.Entries        -> <out><entry><key>k</key><value>v</value></entry>...</out>   (SoapUtils.getMapByMap)
 *     other Map          -> <out><field>text</field>...</out>   (SoapUtils.getMap)
 *     null / empty list  -> <out/> : the app reads an empty map/list (error code 2; a failed login)
 *   Field names become element names (alias SQL columns to plain names). Values: null or "" -> empty element
 *   (the app reads ""), java.sql.Timestamp / java.util.Date / LocalDateTime -> "yyyy-MM-ddTHH:mm:ss",
 *   java.sql.Date / LocalDate -> "yyyy-MM-dd", java.sql.Time -> "HH:mm:ss", Map / List values nest.
 *   An exception thrown by an operation, or an unknown operation, answers a SOAP Fault (HTTP 500; the app's error 1).
 * - HTTP answers: String -> sent as is (application/json if it starts with { or [, text/html if with <, else
 *   text/plain; UTF-8); Map / List -> JSON (dates "yyyy-MM-dd HH:mm:ss"); null -> empty 200. Unknown -> 404.
 * - Database: a fresh in-memory H2 per start (jdbc:h2:mem:school<N>, identifiers case kept and matched
 *   case-insensitively, KEY/VALUE/USER/YEAR/MONTH/DAY/HOUR/MINUTE/SECOND usable as column names), loaded from every
 *   <server.seed>/*.sql (default stubs/server/seed, relative to the working dir = project root) in file-name order
 *   (00_core.sql, then 10_<feature>.sql ...). In seed SQL the text ${BASE} is replaced by baseUrl() (e.g. school.server_url).
 * - Uploads (multipart/form-data): text parts join the request parameters; file parts (a filename, or a
 *   non-text/plain content type) are stored in filesDir()/upload/<yyyyMMdd>/<n>_<name> and Req.files maps the
 *   part name to that relative path ("upload/..."), which <base>plat/<path> then serves.
 * Set -Dserver.log=true (on by default in main) to print each call.
 */

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.tools.RunScript;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SchoolServer {
	public static final String NS = "http://webservice.xfire.jxxq.com";
	private static final AtomicInteger DB_COUNT = new AtomicInteger();
	private static final AtomicInteger UPLOAD_COUNT = new AtomicInteger();

	final Connection db;
	final File filesDir;
	private final HttpServer http;
	private final ExecutorService pool;
	private final String baseUrl;
	private final Map<String, Object[]> soapOps = new HashMap<>(); // name -> {Ops, Method}
	private final Map<String, Object[]> httpOps = new HashMap<>();
	boolean log = Boolean.getBoolean("server.log");

	/** Starts a server with a fresh database on 127.0.0.1:port (0 = a free port); failures are IllegalStateException. */
	public static SchoolServer start(int port) {
		try {
			return new SchoolServer(port);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("school server stand-in did not start: " + e, e);
		}
	}

	private SchoolServer(int port) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		// the driver is used directly: DriverManager does not see it from Robolectric's class loader
		db = new org.h2.Driver().connect("jdbc:h2:mem:school" + DB_COUNT.incrementAndGet()
				+ ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE"
				+ ";NON_KEYWORDS=KEY,VALUE,USER,YEAR,MONTH,DAY,HOUR,MINUTE,SECOND", new Properties());
		filesDir = Files.createTempDirectory("school-files").toFile();
		try {
			copyFiles(new File(System.getProperty("server.files", "stubs/server/files")).toPath(), filesDir.toPath());
			loadSeed();
			findOps();
		} catch (Exception e) {
			http.stop(0);
			db.close();
			deleteFiles();
			throw e;
		}
		pool = Executors.newFixedThreadPool(4);
		http.setExecutor(pool);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String baseUrl() {
		return baseUrl;
	}

	/** Reads the server's database (for tests that check what the app wrote). */
	public List<Map<String, Object>> query(String sql, Object... args) {
		Ops reader = new Ops() {
		};
		reader.server = this;
		return reader.query(sql, args);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
		try {
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		deleteFiles();
	}

	private void deleteFiles() {
		try (Stream<Path> s = Files.walk(filesDir.toPath())) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("server.port", 8090);
		SchoolServer s = start(port);
		s.log = !"false".equals(System.getProperty("server.log"));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("School server stand-in listening on " + s.baseUrl());
		System.out.println("  platform SOAP: " + s.baseUrl() + "platform/services/PlatService");
		System.out.println("  school SOAP:   " + s.baseUrl() + "school/services/SchoolService");
		System.out.println("  files:         " + s.baseUrl() + "plat/  (" + s.filesDir + ")");
		Thread.currentThread().join();
	}

	// ---- start-up

	private static void copyFiles(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> s = Files.walk(from)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				Path t = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(t);
				} else {
					Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	private void loadSeed() throws Exception {
		File dir = new File(System.getProperty("server.seed", "stubs/server/seed"));
		File[] files = dir.listFiles((d, n) -> n.endsWith(".sql"));
		if (files == null) {
			throw new FileNotFoundException("seed directory " + dir.getAbsolutePath());
		}
		Arrays.sort(files, Comparator.comparing(File::getName));
		for (File f : files) {
			String sql = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("${BASE}", baseUrl);
			try {
				RunScript.execute(db, new StringReader(sql));
			} catch (SQLException e) {
				throw new SQLException(f.getName() + ": " + e.getMessage(), e);
			}
		}
	}

	private void findOps() throws Exception {
		String pkg = "com.ts.server.ops";
		ClassLoader cl = SchoolServer.class.getClassLoader();
		Set<String> names = new TreeSet<>();
		for (URL url : Collections.list(cl.getResources(pkg.replace('.', '/')))) {
			File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
			for (File f : files == null ? new File[0] : files) {
				if (f.getName().endsWith(".class") && !f.getName().contains("$")) {
					names.add(f.getName().substring(0, f.getName().length() - 6));
				}
			}
		}
		for (String name : names) {
			Class<?> c = Class.forName(pkg + "." + name, true, cl);
			if (!Ops.class.isAssignableFrom(c) || Modifier.isAbstract(c.getModifiers())) {
				continue;
			}
			Ops ops = (Ops) c.getDeclaredConstructor().newInstance();
			ops.server = this;
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()) || p.length != 1) {
					continue;
				}
				Map<String, Object[]> map;
				String op;
				if (m.getName().startsWith("http_") && p[0] == Ops.Req.class) {
					map = httpOps;
					op = m.getName().substring(5);
				} else if (p[0] == String[].class) {
					map = soapOps;
					op = m.getName();
				} else {
					continue;
				}
				m.setAccessible(true);
				Object[] old = map.put(op, new Object[] { ops, m });
				if (old != null) {
					throw new IllegalStateException("operation " + m.getName() + " defined twice: in "
							+ ((Method) old[1]).getDeclaringClass().getName() + " and " + c.getName());
				}
			}
		}
	}

	// ---- requests

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = decode(ex.getRequestURI().getRawPath(), false);
			if (log) {
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
			}
			if (path.contains("/services/") && "POST".equals(ex.getRequestMethod())) {
				soap(ex);
			} else if (path.startsWith("/plat/")) {
				file(ex, path.substring(6));
			} else if (path.startsWith("/school/")) {
				http(ex, path);
			} else {
				send(ex, 404, "text/plain; charset=utf-8", utf8("not found: " + path));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			if (ex.getResponseCode() == -1) {
				send(ex, 500, "text/plain; charset=utf-8", utf8(String.valueOf(e)));
			}
		} finally {
			ex.close();
		}
	}

	private Object invoke(Object[] target, Object arg) throws Exception {
		try {
			return ((Method) target[1]).invoke(target[0], arg);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	private void soap(HttpExchange ex) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
		Element body = null;
		for (Element e : children(doc.getDocumentElement())) {
			if ("Body".equals(e.getLocalName())) {
				body = e;
			}
		}
		Element opEl = body == null || children(body).length == 0 ? null : children(body)[0];
		if (opEl == null) {
			fault(ex, "no operation in the request");
			return;
		}
		String op = opEl.getLocalName();
		String[] in = new String[0];
		for (Element e : children(opEl)) {
			String n = e.getLocalName();
			if (n.matches("in\\d+")) {
				int i = Integer.parseInt(n.substring(2));
				if (i >= in.length) {
					int old = in.length;
					in = Arrays.copyOf(in, i + 1);
					Arrays.fill(in, old, in.length, "");
				}
				in[i] = e.getTextContent();
			}
		}
		if (log) {
			System.out.println("  SOAP " + op + Arrays.toString(in));
		}
		Object[] target = soapOps.get(op);
		if (target == null) {
			fault(ex, "no such operation: " + op);
			return;
		}
		Object result;
		try {
			result = invoke(target, in);
		} catch (Exception e) {
			e.printStackTrace();
			fault(ex, op + ": " + e);
			return;
		}
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
		sb.append("<ns1:").append(op).append("Response xmlns:ns1=\"").append(NS).append("\">");
		xml(sb, "out", result);
		sb.append("</ns1:").append(op).append("Response></soap:Body></soap:Envelope>");
		send(ex, 200, "text/xml; charset=utf-8", utf8(sb.toString()));
	}

	private static Element[] children(Element parent) {
		java.util.List<Element> list = new java.util.ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add((Element) n);
			}
		}
		return list.toArray(new Element[0]);
	}

	private void fault(HttpExchange ex, String message) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
				+ "<faultcode>soap:Server</faultcode><faultstring>");
		escape(sb, message);
		sb.append("</faultstring></soap:Fault></soap:Body></soap:Envelope>");
		send(ex, 500, "text/xml; charset=utf-8", utf8(sb.toString()));
	}

	private static void xml(StringBuilder sb, String tag, Object v) {
		if (v == null || "".equals(v) || (v instanceof Collection && ((Collection<?>) v).isEmpty())) {
			sb.append('<').append(tag).append("/>");
			return;
		}
		sb.append('<').append(tag).append('>');
		if (v instanceof Ops.Entries) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append("<entry>");
				xml(sb, "key", e.getKey());
				xml(sb, "value", e.getValue());
				sb.append("</entry>");
			}
		} else if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				xml(sb, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (v instanceof Collection) {
			for (Object o : (Collection<?>) v) {
				xml(sb, "row", o);
			}
		} else {
			escape(sb, text(v, 'T'));
		}
		sb.append("</").append(tag).append('>');
	}

	private static void escape(StringBuilder sb, String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				sb.append("&amp;");
			} else if (c == '<') {
				sb.append("&lt;");
			} else if (c == '>') {
				sb.append("&gt;");
			} else if (c == '\r') {
				sb.append("&#13;");
			} else if (c >= ' ' || c == '\n' || c == '\t') {
				sb.append(c);
			}
		}
	}

	/** A field value as text; dateSep is the character between date and time. */
	static String text(Object v, char dateSep) {
		if (v instanceof java.sql.Date || v instanceof LocalDate) {
			return v.toString();
		} else if (v instanceof java.sql.Time) {
			return v.toString();
		} else if (v instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd'" + dateSep + "'HH:mm:ss").format((Date) v);
		} else if (v instanceof LocalDateTime) {
			return text(java.sql.Timestamp.valueOf((LocalDateTime) v), dateSep);
		} else if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return String.valueOf(v);
	}

	private void http(HttpExchange ex, String path) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.indexOf('.') >= 0) {
			name = name.substring(0, name.indexOf('.'));
		}
		Object[] target = httpOps.get(name);
		if (target == null) {
			send(ex, 404, "text/plain; charset=utf-8", utf8("no handler http_" + name + " for " + path));
			return;
		}
		Ops.Req req = request(ex, path);
		if (log) {
			System.out.println("  HTTP " + name + " " + req.params + (req.files.isEmpty() ? "" : " files " + req.files));
		}
		Object r = invoke(target, req);
		if (r == null) {
			send(ex, 200, "text/plain; charset=utf-8", new byte[0]);
		} else if (r instanceof String) {
			String s = ((String) r).trim();
			String type = s.startsWith("{") || s.startsWith("[") ? "application/json"
					: s.startsWith("<") ? "text/html" : "text/plain";
			send(ex, 200, type + "; charset=utf-8", utf8((String) r));
		} else {
			StringBuilder sb = new StringBuilder();
			json(sb, r);
			send(ex, 200, "application/json; charset=utf-8", utf8(sb.toString()));
		}
	}

	private Ops.Req request(HttpExchange ex, String path) throws IOException {
		Ops.Req req = new Ops.Req(ex.getRequestMethod(), path);
		String query = ex.getRequestURI().getRawQuery();
		addParams(req, query);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		type = type == null ? "" : type;
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (type.toLowerCase().startsWith("multipart/") && boundary.find()) {
			multipart(req, body, boundary.group(1));
		} else {
			req.body = new String(body, StandardCharsets.UTF_8);
			if (type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				addParams(req, req.body);
			}
		}
		return req;
	}

	private static void addParams(Ops.Req req, String query) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq), true);
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
			req.params.computeIfAbsent(k, x -> new java.util.ArrayList<>()).add(v);
		}
	}

	/** Percent-decoding as UTF-8; raw non-ASCII bytes (the request line is read as ISO-8859-1) count as UTF-8 too. */
	static String decode(String s, boolean plusIsSpace) {
		if (s == null) {
			return "";
		}
		boolean latin = s.chars().allMatch(c -> c < 256);
		byte[] b = s.getBytes(latin ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < b.length; i++) {
			if (b[i] == '%' && i + 2 < b.length && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
				out.write(hex(b[i + 1]) * 16 + hex(b[i + 2]));
				i += 2;
			} else if (b[i] == '+' && plusIsSpace) {
				out.write(' ');
			} else {
				out.write(b[i]);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(byte c) {
		return Character.digit((char) c, 16);
	}

	private void multipart(Ops.Req req, byte[] body, String boundary) throws IOException {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
			String name = attr(headers, "name");
			String fileName = attr(headers, "filename");
			Matcher ct = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
			String partType = ct.find() ? ct.group(1).toLowerCase() : null;
			if (fileName != null || (partType != null && !partType.startsWith("text/plain"))) {
				String stored = storeUpload(fileName, name, partType, data);
				req.files.put(name, stored);
				req.fileNames.put(name, fileName == null ? "" : fileName);
			} else {
				req.params.computeIfAbsent(name, x -> new java.util.ArrayList<>())
						.add(new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attr(String headers, String name) {
		Matcher m = Pattern.compile("(?i);\\s*" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private String storeUpload(String fileName, String partName, String partType, byte[] data) throws IOException {
		String n = fileName == null || fileName.isEmpty() ? partName : new File(fileName.replace('\\', '/')).getName();
		n = n.replaceAll("[^A-Za-z0-9._-]", "_");
		if (n.indexOf('.') < 0 && partType != null) {
			n += partType.contains("jpeg") || partType.contains("jpg") ? ".jpg"
					: partType.contains("png") ? ".png" : partType.contains("gif") ? ".gif" : "";
		}
		String rel = "upload/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/"
				+ UPLOAD_COUNT.incrementAndGet() + "_" + n;
		File f = new File(filesDir, rel);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return rel;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private void file(HttpExchange ex, String rel) throws IOException {
		File f = new File(filesDir, rel).getCanonicalFile();
		if (!f.getPath().startsWith(filesDir.getCanonicalPath() + File.separator) || !f.isFile()) {
			send(ex, 404, "text/plain; charset=utf-8", utf8("no file " + rel));
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		String type = URLConnection.guessContentTypeFromName(f.getName());
		type = type == null ? (f.getName().endsWith(".apk") ? "application/vnd.android.package-archive"
				: "application/octet-stream") : type.startsWith("text/") ? type + "; charset=utf-8" : type;
		Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.find() && Long.parseLong(range.group(1)) < data.length) {
			int from = Integer.parseInt(range.group(1));
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
			send(ex, 206, type, Arrays.copyOfRange(data, from, data.length));
		} else {
			send(ex, 200, type, data);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			ex.getResponseBody().write(body);
		}
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	// ---- JSON

	static void json(StringBuilder sb, Object v) {
		if (v == null) {
			sb.append("null");
		} else if (v instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				sb.append(sep);
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (v instanceof Collection || v instanceof Object[]) {
			sb.append('[');
			String sep = "";
			for (Object o : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
				sb.append(sep);
				json(sb, o);
				sep = ",";
			}
			sb.append(']');
		} else if (v instanceof Boolean || (v instanceof Number && !(v instanceof Double && ((Double) v).isNaN()))) {
			sb.append(text(v, ' '));
		} else {
			String s = text(v, ' ');
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					sb.append('\\').append(c);
				} else if (c < ' ') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
