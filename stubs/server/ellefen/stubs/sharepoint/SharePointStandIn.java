/*
 * Stand-in for a SharePoint 2010 site and the small HTTP endpoints the app's forms talk to (test
 * scope): a plain-HTTP server on localhost (port 8081 by default) with the site /sites/test, whose
 * document libraries are folders of a working copy of the data folder (stubs/data/sharepoint).
 * It answers the site GET (MicrosoftSharePointTeamServices header), FrontPage RPC (shtml.dll
 * "url to web url", author.dll getDocsMetaInfo / put document), the _vti_bin SOAP services
 * (SoapServices), Excel REST charts, listdata.svc, the HTTP handler, Zapier and Zendesk endpoints and
 * a small SOAP web service (SideEndpoints). Users sign in with NTLM (bound to the connection, as
 * IIS does), Basic, or the FedAuth cookie that authentication.asmx Login or /_forms hand out.
 * Start it with start(port, dataDir), or by hand: main [port] [dataDir].
 */
package ellefen.stubs.sharepoint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ellefen.stubs.sharepoint.SiteData.Item;
import ellefen.stubs.sharepoint.SiteData.SpList;
import ellefen.stubs.sharepoint.SiteData.User;

public class SharePointStandIn {
	public static final int DEFAULT_PORT = 8081;

	/** A body that arrived at one of the posting endpoints (HTTP handler, Zapier, web service). */
	public static class Received {
		public final String path;
		public final String contentType;
		public final String soapAction;
		public final String user;
		public final byte[] body;

		Received(Req r) {
			path = r.path + (r.query == null ? "" : "?" + r.query);
			contentType = r.header("Content-Type");
			soapAction = r.header("SOAPAction");
			user = r.user == null ? null : r.user.login();
			body = r.body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	static class Req {
		String method;
		String path;
		String query;
		Headers headers;
		byte[] body;
		User user;
		String base;
		final List<String> setCookies = new ArrayList<>();

		String header(String name) {
			return headers.getFirst(name);
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** A parameter of the query string or of a form-encoded body. */
		String param(String name) {
			for (String source : new String[] { query, String.valueOf(header("Content-Type")).startsWith("application/x-www-form-urlencoded") ? text() : null })
				if (source != null)
					for (String pair : source.split("&")) {
						int eq = pair.indexOf('=');
						if (eq > 0 && decode(pair.substring(0, eq)).equals(name))
							return decode(pair.substring(eq + 1));
					}
			return null;
		}
	}

	static class Reply {
		int status;
		String type;
		byte[] body;
		final List<String[]> headers = new ArrayList<>();

		Reply header(String name, String value) {
			headers.add(new String[] { name, value });
			return this;
		}

		static Reply of(int status, String type, byte[] body) {
			Reply r = new Reply();
			r.status = status;
			r.type = type;
			r.body = body;
			return r;
		}

		static Reply text(int status, String type, String body) {
			return of(status, type, body.getBytes(StandardCharsets.UTF_8));
		}

		static Reply xml(int status, String body) {
			return text(status, "text/xml; charset=utf-8", body);
		}

		static Reply html(int status, String body) {
			return text(status, "text/html; charset=utf-8", "<html><head><title>" + status + "</title></head><body>" + body + "</body></html>");
		}
	}

	/** NTLM state of one client connection (the remote address names it while it stays open). */
	private static class Connection {
		byte[] challenge;
		User user;
		long seen;
	}

	private static final SecureRandom RANDOM = new SecureRandom();
	/** The JDK server closes a connection idle for 30 s; a later one from the same port is new. */
	private static final long IDLE_MS = 25000;

	private HttpServer server;
	private ExecutorService executor;
	private int port;
	private File workDir;
	SiteData site;
	private SoapServices soap;
	private SideEndpoints side;
	private final Map<String, Connection> connections = new HashMap<>();
	private final Map<String, User> tokens = Collections.synchronizedMap(new HashMap<>());
	final List<Received> handlerPosts = Collections.synchronizedList(new ArrayList<>());
	final List<Received> zapierPosts = Collections.synchronizedList(new ArrayList<>());
	final List<Received> webServicePosts = Collections.synchronizedList(new ArrayList<>());
	private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());

	/** Copies dataDir to a fresh working folder and serves it on localhost:port. */
	public synchronized void start(int port, File dataDir) throws IOException {
		if (server != null)
			throw new IllegalStateException("already started");
		workDir = Files.createTempDirectory("sharepoint-standin").toFile();
		copy(dataDir.toPath(), workDir.toPath());
		try {
			site = new SiteData(workDir);
		} catch (Exception e) {
			throw new IOException("bad stand-in data in " + dataDir + ": " + e, e);
		}
		soap = new SoapServices(this, site);
		side = new SideEndpoints(this, workDir);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		this.port = server.getAddress().getPort();
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Stops the server and deletes the working copy. */
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			try (Stream<Path> paths = Files.walk(workDir.toPath())) {
				paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				// a leftover temporary folder does no harm
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = new File(args.length > 1 ? args[1] : "stubs/data/sharepoint");
		SharePointStandIn s = new SharePointStandIn();
		s.start(port, data);
		System.out.println("SharePoint stand-in on " + s.getSiteUrl() + " (working copy " + s.getWorkDir() + "); Ctrl-C stops it");
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	// ---- what tests read and set

	public int getPort() {
		return port;
	}

	/** http://localhost:port */
	public String getBaseUrl() {
		return "http://localhost:" + port;
	}

	/** http://localhost:port/sites/test */
	public String getSiteUrl() {
		return getBaseUrl() + site.sitePath;
	}

	public File getWorkDir() {
		return workDir;
	}

	/** "Windows" (NTLM challenge, the default) or "Forms" (403 until a FedAuth cookie comes). */
	public void setAuthMode(String mode) {
		site.mode = mode;
	}

	/** The MicrosoftSharePointTeamServices version; 14.0.0.4762 by default (14.0.0.5138 and up reads as Office 365). */
	public void setVersion(String version) {
		site.version = version;
	}

	/** The file of a document in a library, or null. */
	public File getDocument(String library, String fileName) {
		synchronized (site) {
			SpList l = site.list(library);
			Item it = l == null ? null : l.byFile(fileName);
			return it == null || it.file == null ? null : site.file(l, it);
		}
	}

	/** The file names of a library's documents. */
	public List<String> getDocumentNames(String library) {
		List<String> names = new ArrayList<>();
		synchronized (site) {
			SpList l = site.list(library);
			if (l != null)
				for (Item it : l.items)
					if (it.file != null)
						names.add(it.file);
		}
		return names;
	}

	/** The items of a list: their fields plus ID, Created, Modified, and File / CheckoutUser / Version for documents. */
	public List<Map<String, String>> getListItems(String list) {
		List<Map<String, String>> result = new ArrayList<>();
		synchronized (site) {
			SpList l = site.list(list);
			if (l != null)
				for (Item it : l.items) {
					Map<String, String> m = new LinkedHashMap<>(it.values);
					m.put("ID", String.valueOf(it.id));
					m.put("Created", it.created);
					m.put("Modified", it.modified);
					m.put("Version", String.valueOf(it.version));
					if (it.file != null)
						m.put("File", it.file);
					if (it.checkoutUser != null)
						m.put("CheckoutUser", it.checkoutUser);
					result.add(m);
				}
		}
		return result;
	}

	/** The login (DOMAIN\\user) a document is checked out to, or null. */
	public String getCheckoutUser(String library, String fileName) {
		synchronized (site) {
			SpList l = site.list(library);
			Item it = l == null ? null : l.byFile(fileName);
			return it == null ? null : it.checkoutUser;
		}
	}

	public List<Received> getHandlerPosts() {
		return new ArrayList<>(handlerPosts);
	}

	public List<Received> getZapierPosts() {
		return new ArrayList<>(zapierPosts);
	}

	/** Calls of the /ws/Inventory.asmx web service other than its queries (form submits). */
	public List<Received> getWebServicePosts() {
		return new ArrayList<>(webServicePosts);
	}

	/** Tickets created through api/v2/tickets.json, as parsed (id, subject, requester_id, uploads, ...). */
	public List<Map<String, Object>> getZendeskTickets() {
		return side.tickets();
	}

	/** Files received through api/v2/uploads.json by their file name. */
	public Map<String, byte[]> getZendeskUploads() {
		return side.uploads();
	}

	/** "METHOD path status user" for every request, oldest first. */
	public List<String> getRequestLog() {
		return new ArrayList<>(requestLog);
	}

	// ---- request handling

	private void handle(HttpExchange ex) throws IOException {
		Req r = new Req();
		Reply reply;
		try (InputStream in = ex.getRequestBody()) {
			r.method = ex.getRequestMethod();
			r.path = decode(ex.getRequestURI().getRawPath().replace("+", "%2B"));
			r.query = ex.getRequestURI().getRawQuery();
			r.headers = ex.getRequestHeaders();
			r.body = in.readAllBytes();
			String host = r.header("Host");
			r.base = "http://" + (host != null ? host : "localhost:" + port);
			reply = route(ex, r);
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.html(500, esc(String.valueOf(e)));
		}
		Headers h = ex.getResponseHeaders();
		h.add("MicrosoftSharePointTeamServices", site.version);
		if (reply.type != null)
			h.add("Content-Type", reply.type);
		for (String c : r.setCookies)
			h.add("Set-Cookie", c);
		for (String[] header : reply.headers)
			h.add(header[0], header[1]);
		boolean head = r.method.equals("HEAD");
		ex.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
		if (!head)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		ex.close();
		requestLog.add(r.method + " " + r.path + " " + reply.status + (r.user == null ? "" : " " + r.user.login()));
	}

	private Reply route(HttpExchange ex, Req r) throws Exception {
		String lower = r.path.toLowerCase();
		int vti = lower.indexOf("/_vti_bin/");
		if (vti >= 0) {
			String service = lower.substring(vti + "/_vti_bin/".length());
			if (service.equals("authentication.asmx"))
				return soap.call(service, r);
			Reply refused = authenticate(ex, r);
			if (refused != null)
				return refused;
			if (service.startsWith("shtml.dll/_vti_rpc") || service.equals("shtml.dll"))
				return rpc(r, false);
			if (service.equals("_vti_aut/author.dll"))
				return rpc(r, true);
			if (service.startsWith("excelrest.aspx/"))
				return side.excelChart(r, r.path.substring(vti + "/_vti_bin/ExcelRest.aspx".length()));
			if (service.startsWith("listdata.svc"))
				return side.listData(r, r.path.substring(vti + "/_vti_bin/listdata.svc".length()), site);
			if (service.matches("(lists|copy|imaging|usergroup|people)\\.asmx"))
				return soap.call(service, r);
			return Reply.html(404, "404 NOT FOUND");
		}
		if (lower.startsWith("/_forms/"))
			return side.formsLogin(r, site);
		if (lower.contains("/api/v2/") || lower.startsWith("/agent/tickets/"))
			return side.zendesk(r);
		if (lower.startsWith("/hooks/"))
			return side.zapier(r);
		boolean inSite = lower.equals(site.sitePath.toLowerCase()) || lower.startsWith(site.sitePath.toLowerCase() + "/");
		if (lower.startsWith("/handler/") || lower.startsWith("/ws/") || inSite) {
			Reply refused = authenticate(ex, r);
			if (refused != null)
				return refused;
			if (lower.startsWith("/handler/"))
				return side.handler(r);
			if (lower.startsWith("/ws/"))
				return side.inventory(r);
			return siteGet(r);
		}
		return Reply.html(404, "404 NOT FOUND");
	}

	// ---- sign-in

	String issueToken(User u) {
		byte[] b = new byte[24];
		RANDOM.nextBytes(b);
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
		tokens.put(token, u);
		return token;
	}

	private User cookieUser(Req r) {
		List<String> cookies = r.headers.get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String c : header.split("[;,]")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && (kv[0].equalsIgnoreCase("FedAuth") || kv[0].equalsIgnoreCase("rtFa")) && tokens.containsKey(kv[1]))
						return tokens.get(kv[1]);
				}
		return null;
	}

	/** Sets r.user and returns null, or returns the refusal (401 with the NTLM step, or 403 in Forms mode). */
	private Reply authenticate(HttpExchange ex, Req r) throws Exception {
		r.user = cookieUser(r);
		if (r.user != null)
			return null;
		boolean forms = "Forms".equalsIgnoreCase(site.mode);
		String auth = r.header("Authorization");
		if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			String[] up = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			r.user = up.length == 2 ? site.check(null, up[0], up[1]) : null;
			return r.user != null ? null : refuse(forms);
		}
		if (forms)
			return refuse(true);
		String key = ex.getRemoteAddress().toString();
		Connection c;
		synchronized (connections) {
			long now = System.currentTimeMillis();
			if (connections.size() > 500)
				connections.values().removeIf(old -> now - old.seen > IDLE_MS);
			c = connections.get(key);
			if (c == null || now - c.seen > IDLE_MS) {
				c = new Connection();
				connections.put(key, c);
			}
			c.seen = now;
		}
		if (auth != null && (auth.regionMatches(true, 0, "NTLM ", 0, 5) || auth.regionMatches(true, 0, "Negotiate ", 0, 10))) {
			byte[] token = Base64.getDecoder().decode(auth.substring(auth.indexOf(' ') + 1).trim());
			int type = Ntlm.type(token);
			c.user = null;
			if (type == 1) {
				c.challenge = new byte[8];
				return Reply.html(401, "401 UNAUTHORIZED").header("WWW-Authenticate", "NTLM " + Ntlm.challenge(token, c.challenge, "TEST"));
			}
			if (type == 3 && c.challenge != null) {
				String[] who = Ntlm.who(token);
				User u = site.user(who[0]);
				if (u != null && (who[1].isEmpty() || u.domain.isEmpty() || u.domain.equalsIgnoreCase(who[1]))
						&& Ntlm.verify(token, c.challenge, u.password))
					c.user = u;
			}
			c.challenge = null;
			r.user = c.user;
			return r.user != null ? null : refuse(false);
		}
		r.user = c.user; // a connection that finished the handshake stays signed in
		return r.user != null ? null : refuse(false);
	}

	private static Reply refuse(boolean forms) {
		return forms ? Reply.html(403, "403 FORBIDDEN") : Reply.html(401, "401 UNAUTHORIZED").header("WWW-Authenticate", "NTLM");
	}

	// ---- the site's pages and documents

	private Reply siteGet(Req r) throws IOException {
		if (!r.method.equals("GET") && !r.method.equals("HEAD"))
			return Reply.html(405, "405 METHOD NOT ALLOWED");
		synchronized (site) {
			Object[] loc = site.locate(r.path);
			StringBuilder sb = new StringBuilder();
			if (loc == null) {
				if (r.path.replaceAll("/+$", "").equalsIgnoreCase(site.sitePath)) {
					sb.append("<h1>Test site</h1><ul>");
					for (SpList l : site.lists.values())
						sb.append("<li><a href=\"").append(esc(site.sitePath + "/" + l.title)).append("\">").append(esc(l.title)).append("</a></li>");
					return Reply.html(200, sb.append("</ul>").toString());
				}
				return Reply.html(404, "404 NOT FOUND");
			}
			SpList l = (SpList) loc[0];
			String file = ((String) loc[1]).replaceAll("/+$", "");
			if (file.isEmpty() || file.equalsIgnoreCase("Forms/AllItems.aspx") || file.equalsIgnoreCase("AllItems.aspx")) {
				sb.append("<h1>").append(esc(l.title)).append("</h1><ul>");
				for (Item it : l.items)
					sb.append("<li>").append(esc(it.file != null ? it.file : it.values.getOrDefault("Title", "#" + it.id))).append("</li>");
				return Reply.html(200, sb.append("</ul>").toString());
			}
			Item it = l.byFile(file);
			if (it == null || !site.file(l, it).isFile())
				return Reply.html(404, "404 NOT FOUND");
			String type = Files.probeContentType(site.file(l, it).toPath());
			if (file.toLowerCase().matches(".*\\.(xml|udcx)"))
				type = "text/xml";
			return Reply.of(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(site.file(l, it).toPath()));
		}
	}

	// ---- FrontPage RPC

	private static String packet(String method, String body) {
		return "<html><head><title>vermeer RPC packet</title></head>\n<body>\n<p>method=" + method + "\n" + body + "</body>\n</html>\n";
	}

	private static String rpcError(String method, int status, String msg) {
		return packet(method, "<p>status=\n<ul>\n<li>status=" + status + "\n<li>osstatus=0\n<li>msg=" + esc(msg) + "\n<li>osmsg=\n</ul>\n");
	}

	private String metaInfo(SpList l, Item it) {
		return "<li>meta_info=\n<ul>\n<li>vti_timecreated\n<li>TR|" + esc(it.created) + "\n<li>vti_timelastmodified\n<li>TR|" + esc(it.modified)
				+ "\n<li>vti_filesize\n<li>IR|" + site.file(l, it).length() + "\n<li>vti_sourcecontrolcheckedoutby\n<li>SR|"
				+ esc(it.checkoutUser == null ? "" : it.checkoutUser) + "\n</ul>\n";
	}

	/** shtml.dll ("url to web url") or author.dll (getDocsMetaInfo, put document). */
	private Reply rpc(Req r, boolean author) throws IOException {
		String text = new String(r.body, StandardCharsets.ISO_8859_1);
		int eol = text.indexOf('\n');
		String header = eol < 0 ? text : text.substring(0, eol);
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : header.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(pair.substring(0, eq), decode(new String(pair.substring(eq + 1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
		}
		String method = params.getOrDefault("method", "");
		String name = method.contains(":") ? method.substring(0, method.indexOf(':')) : method;
		String version = method.contains(":") ? method.substring(method.indexOf(':') + 1) : site.version;
		synchronized (site) {
			if (!author && name.equals("url to web url")) {
				String url = params.getOrDefault("url", "");
				if (!url.startsWith("/"))
					url = "/" + url;
				if (!url.toLowerCase().startsWith(site.sitePath.toLowerCase() + "/"))
					return Reply.text(200, "text/html", rpcError(method, 589826, "The folder \"" + url + "\" is not part of a web."));
				return Reply.text(200, "text/html", packet(method, "<p>webUrl=" + esc(site.sitePath) + "\n<p>fileUrl="
						+ esc(url.substring(site.sitePath.length() + 1)) + "\n"));
			}
			if (author && name.equals("getDocsMetaInfo")) {
				String list = params.getOrDefault("url_list", "").replaceAll("^\\[|\\]$", "");
				StringBuilder docs = new StringBuilder(), dirs = new StringBuilder();
				for (String url : list.split(";")) {
					Object[] loc = url.trim().isEmpty() ? null : site.locate(site.sitePath + "/" + url.trim());
					if (loc == null)
						continue;
					SpList l = (SpList) loc[0];
					String file = (String) loc[1];
					Item it = file.isEmpty() ? null : l.byFile(file);
					if (file.isEmpty())
						dirs.append("<ul>\n<li>url=").append(esc(url.trim())).append("\n<li>meta_info=\n<ul>\n<li>vti_isbrowsable\n<li>BR|true\n</ul>\n</ul>\n");
					else if (it != null && site.file(l, it).isFile())
						docs.append("<ul>\n<li>document_name=").append(esc(url.trim())).append('\n').append(metaInfo(l, it)).append("</ul>\n");
				}
				return Reply.text(200, "text/html", packet(method, "<p>document_list=\n<ul>\n" + docs + "</ul>\n<p>urldirs=\n<ul>\n" + dirs + "</ul>\n"));
			}
			if (author && name.equals("put document")) {
				String document = params.getOrDefault("document", "");
				String docName = document.replaceAll("^\\[document_name=([^;\\]]*).*$", "$1");
				Object[] loc = site.locate(site.sitePath + "/" + docName);
				if (loc == null || ((String) loc[1]).isEmpty())
					return Reply.text(200, "text/html", rpcError(method, 589830, "There is no web named \"" + docName + "\"."));
				SpList l = (SpList) loc[0];
				Item existing = l.byFile((String) loc[1]);
				if (existing != null && !params.getOrDefault("put_option", "").contains("overwrite"))
					return Reply.text(200, "text/html", rpcError(method, 3, "The file \"" + docName + "\" already exists."));
				if (existing != null && existing.checkoutUser != null && !existing.checkoutUser.equalsIgnoreCase(r.user.login()))
					return Reply.text(200, "text/html", rpcError(method, 589855, "The file \"" + docName + "\" is checked out or locked for editing by "
							+ existing.checkoutUser + "."));
				byte[] content = eol < 0 ? new byte[0] : java.util.Arrays.copyOfRange(r.body, eol + 1, r.body.length);
				Item it = site.putFile(l, (String) loc[1], content, r.user.login());
				return Reply.text(200, "text/html", packet(method, "<p>message=successfully put document '" + esc(docName) + "' as '" + esc(docName)
						+ "'\n<p>document=\n<ul>\n<li>document_name=" + esc(docName) + "\n" + metaInfo(l, it) + "</ul>\n"));
			}
		}
		return Reply.text(200, "text/html", rpcError(method, 458758, "The method \"" + name + "\" is not supported (version " + version + ")."));
	}

	// ---- shared helpers

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static String esc(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The first element inside soap:Body of a SOAP request. The text is decoded by the Content-Type
	 * charset (UTF-8 if none), bytes it cannot map becoming U+FFFD, as ASMX reads a request.
	 */
	static Element soapCall(Req r) throws Exception {
		String type = String.valueOf(r.header("Content-Type")).toLowerCase();
		String charset = type.contains("charset=") ? type.substring(type.indexOf("charset=") + 8).replaceAll("[\"';\\s].*$", "") : "utf-8";
		String text = new String(r.body, java.nio.charset.Charset.isSupported(charset) ? java.nio.charset.Charset.forName(charset) : StandardCharsets.UTF_8);
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element env = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(text))).getDocumentElement();
		Element b = child(env, "Body");
		for (Node n = b == null ? null : b.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		throw new IllegalArgumentException("no SOAP body");
	}

	/** The method a SOAP call names: the SOAPAction's last part, as ASMX routes, else the body element's name. */
	static String soapMethod(Req r, Element call) {
		String action = r.header("SOAPAction");
		if (action != null) {
			action = action.replace("\"", "").trim();
			if (!action.isEmpty())
				return action.substring(action.lastIndexOf('/') + 1);
		}
		return call.getLocalName();
	}

	/** The first element below e (at any depth) with the local name. */
	static Element child(Element e, String localName) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element) {
				if (localName.equals(n.getLocalName()))
					return (Element) n;
				Element deeper = child((Element) n, localName);
				if (deeper != null)
					return deeper;
			}
		return null;
	}

	/** The element children of e with the local name. */
	static List<Element> children(Element e, String localName) {
		List<Element> result = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && localName.equals(n.getLocalName()))
				result.add((Element) n);
		return result;
	}

	static String text(Element e, String localName) {
		Element c = child(e, localName);
		return c == null ? null : c.getTextContent();
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>";
	}

	static Reply fault(int status, String message, String code) {
		String detail = code == null ? "" : "<detail><errorstring xmlns=\"" + SoapServices.SP + "\">" + esc(message)
				+ "</errorstring><errorcode xmlns=\"" + SoapServices.SP + "\">" + code + "</errorcode></detail>";
		return Reply.xml(status, envelope("<soap:Fault><faultcode>soap:" + (status == 400 ? "Client" : "Server") + "</faultcode><faultstring>"
				+ esc(message) + "</faultstring>" + detail + "</soap:Fault>"));
	}
}
