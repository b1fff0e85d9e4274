/*
 * Stand-in for the app's own SOAP web service (R.string.webservice_url, namespace
 * http://secure.ellefen.com/, called by formsManager/EllefenWebService): an HTTPS server on the
 * JDK's com.sun.net.httpserver that answers SOAP 1.1 like an ASMX service
 * (<XResponse><XResult>text</XResult></XResponse>, an empty XResponse for a null return) and takes
 * postdata.aspx uploads. It works on the data folder stubs/data/webservice (users, organisations,
 * form packages, Salesforce seed) and keeps what arrives (statistics, uploads, mails, snapshots,
 * submits, Salesforce objects) for tests to read. Started in-process by tests with start()/stop(),
 * or by hand through main() (port, data folder, hashCodeKey).
 */
package ellefen.stubs.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.XRLog;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;

public class WebServiceStandIn {
	public static final String NAMESPACE = "http://secure.ellefen.com/";
	public static final String SESSION_EXPIRED = "SESSIONEXPIRED";
	public static final String KEYSTORE_PASSWORD = "changeit";

	/** A message that arrived through SendEmail or SendToSupportLog. */
	public static class Mail {
		public String method, user, from, to, cc, bcc, subject, body;
		public final List<String> attachmentNames = new ArrayList<>();
		public final List<byte[]> attachments = new ArrayList<>();

		public byte[] attachment(String name) {
			int i = attachmentNames.indexOf(name);
			return i < 0 ? null : attachments.get(i);
		}
	}

	private HttpsServer server;
	private ExecutorService executor;
	private File dataDir;
	private String hashCodeKey;
	private SalesforceStore salesforce;

	/** session token -> user name */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
	private final List<Mail> mails = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, String>> statistics = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, Object>> activities = Collections.synchronizedList(new ArrayList<>());
	private final List<Map<String, String>> submissions = Collections.synchronizedList(new ArrayList<>());
	private final Set<String> snapshotsTaken = ConcurrentHashMap.newKeySet();

	/** Starts on port with the hashCodeKey of res/values/strings.xml (the app's own key). */
	public void start(int port, File dataDir) throws Exception {
		start(port, dataDir, keyFromResources(new File("res/values/strings.xml")));
	}

	public void start(int port, File dataDir, String hashCodeKey) throws Exception {
		this.dataDir = dataDir;
		this.hashCodeKey = hashCodeKey;
		this.salesforce = new SalesforceStore(new File(dataDir, "salesforce.xml"));
		XRLog.setLoggingEnabled(false);
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keystore(dataDir))));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "webservice-stand-in");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null) server.stop(0);
		if (executor != null) executor.shutdownNow();
		server = null;
	}

	// ---- what arrived, for tests ----

	public List<Mail> getSentMails() { return new ArrayList<>(mails); }
	/** postdata.aspx uploads by fileName. */
	public Map<String, byte[]> getUploads() { return new HashMap<>(uploads); }
	/** UpdateAction statistics and Now usages, one map per action. */
	public List<Map<String, String>> getStatistics() { return new ArrayList<>(statistics); }
	/** InsertActivityForDevice snapshots. */
	public List<Map<String, Object>> getActivities() { return new ArrayList<>(activities); }
	/** SubmitInstance deliveries: itemName, itemPhysicalName, submitType, url, result. */
	public List<Map<String, String>> getSubmissions() { return new ArrayList<>(submissions); }
	public List<Map<String, String>> getSalesforceObjects(String obj) { return salesforce.snapshot(obj); }
	/** Forgets every session, so the next call answers SESSIONEXPIRED. */
	public void expireSessions() { sessions.clear(); }

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
		File dir = new File(args.length > 1 ? args[1] : "stubs/data/webservice");
		WebServiceStandIn s = new WebServiceStandIn();
		if (args.length > 2) s.start(port, dir, args[2]);
		else s.start(port, dir);
		System.out.println("Web service stand-in on https://localhost:" + port + "/FormoPublishManager/Service.asmx, data "
				+ dir.getAbsolutePath() + " (Ctrl-C stops it)");
		Thread.currentThread().join();
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath().toLowerCase();
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.endsWith("/postdata.aspx") || path.endsWith("/postdataformsnow.aspx")) {
				send(ex, 200, "text/plain; charset=utf-8", upload(ex, body, path.endsWith("formsnow.aspx")));
			} else if (path.endsWith(".asmx") && ex.getRequestMethod().equals("POST")) {
				soap(ex, body);
			} else if (path.endsWith(".asmx")) {
				send(ex, 200, "text/plain; charset=utf-8", "Web service stand-in");
			} else {
				send(ex, 404, "text/plain; charset=utf-8", "Not found");
			}
		} catch (Throwable e) {
			try {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws Exception {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		}
	}

	private String upload(HttpExchange ex, byte[] body, boolean now) throws Exception {
		Map<String, String> q = new HashMap<>();
		String query = ex.getRequestURI().getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		if (!now && user(new ServiceData(dataDir), q.get("sessionId")) == null) return "SessionId invalid";
		String name = q.get("fileName");
		if (name == null || name.isEmpty()) return "fileName missing";
		uploads.put(name, body);
		return "Done";
	}

	private void soap(HttpExchange ex, byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		Element soapBody = (Element) d.getElementsByTagNameNS("*", "Body").item(0);
		Element call = children(soapBody).get(0);
		String method = call.getLocalName();
		Map<String, Object> p = new HashMap<>();
		for (Element param : children(call)) {
			Element value = resolve(d, param);
			List<Element> items = children(value);
			if (items.isEmpty()) {
				p.put(param.getLocalName(), value.getTextContent());
			} else {
				List<String> list = new ArrayList<>();
				for (Element item : items) list.add(resolve(d, item).getTextContent());
				p.put(param.getLocalName(), list);
			}
		}
		String env = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>";
		String result;
		try {
			result = invoke(method, p, new ServiceData(dataDir));
		} catch (UnsupportedOperationException e) {
			send(ex, 500, "text/xml; charset=utf-8", env + "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
					+ escape(e.getMessage()) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>");
			return;
		}
		String open = "<" + method + "Response xmlns=\"" + NAMESPACE + "\"";
		String response = result == null ? open + " />"
				: open + "><" + method + "Result>" + escape(result) + "</" + method + "Result></" + method + "Response>";
		send(ex, 200, "text/xml; charset=utf-8", env + response + "</soap:Body></soap:Envelope>");
	}

	/** A SOAP-encoded reference (href="#id") replaced by the element it names. */
	private static Element resolve(Document d, Element e) {
		String href = e.getAttribute("href");
		if (!href.startsWith("#")) return e;
		for (Element c : ServiceData.elements(d.getElementsByTagNameNS("*", "*"))) {
			if (c.getAttribute("id").equals(href.substring(1))) return c;
		}
		return e;
	}

	static List<Element> children(Element e) {
		List<Element> out = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) out.add((Element) n);
		}
		return out;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "&#13;");
	}

	private static String s(Map<String, Object> p, String name) {
		Object v = p.get(name);
		return v == null ? "" : v instanceof String ? (String) v : String.join(",", listOf(p, name));
	}

	@SuppressWarnings("unchecked")
	private static List<String> listOf(Map<String, Object> p, String name) {
		Object v = p.get(name);
		if (v instanceof List) return (List<String>) v;
		return v == null || ((String) v).trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(List.of((String) v));
	}

	// ---- methods ----

	private String invoke(String method, Map<String, Object> p, ServiceData data) throws Exception {
		Element user = user(data, s(p, "sessionId"));
		boolean nowUser = s(p, "sessionId").matches("EllefenNowUser[0-9a-fA-F]{32}");
		switch (method) {
			case "Test":
				return "OK";
			case "GetSessionId_v84":
				return login(data, data.user(s(p, "UserName")), s(p, "Password"), s(p, "DeviceId"));
			case "GetSessionIdForGoogleAccount": {
				String account = s(p, "emailId");
				boolean signed = hashCodeKey != null && !account.isEmpty() && hmac(hashCodeKey, account).equals(s(p, "hashCode"));
				return login(data, signed ? data.userByGoogleAccount(account) : null, null, s(p, "DeviceId"));
			}
			case "GetFederatedOnValue": {
				Element form = data.formByNowId(s(p, "formsNowPath"));
				return form == null ? "0" : ServiceData.attr(form, "federated", "0");
			}
			case "RequestSnapshotActivityForDevice": {
				Element u = data.userById(s(p, "userId"));
				boolean wanted = u != null && u.getAttribute("snapshotRequested").equals("true");
				return wanted && !snapshotsTaken.contains(u.getAttribute("id")) ? "1" : "0";
			}
			case "DownloadFormsNowFormForFormTestButton": {
				Element form = data.formByNowId(s(p, "formsNowPath"));
				return form == null ? null : Base64.getEncoder().encodeToString(ServiceData.zipFolder(data.formDir(form)));
			}
			case "TestDownloadFormsNowFormUsage":
				// the Now variant's click licence: a licence stand-in always refuses
				return "LicenseNow is: depleted";
			case "InsertUsageEllefenNow":
				statistics.add(record("method", method, "formId", s(p, "formPath"), "action", s(p, "actionId"),
						"submitType", s(p, "submitType"), "comment", s(p, "comment"), "draftName", s(p, "draftName"),
						"clientVersion", s(p, "clientVersion")));
				return "success";
			case "GeneratePdfFormsNow":
				return pdf(s(p, "fileName"), s(p, "documentName"));
			default:
				break;
		}
		boolean nowAllowed = method.contains("Salesforce") || method.equals("GetRegisteredUsersByOrgId") || method.equals("SendToSupportLog");
		if (user == null && !(nowUser && nowAllowed)) {
			if (!KNOWN.contains(method)) throw new UnsupportedOperationException("Unknown method " + method);
			return SESSION_EXPIRED;
		}
		switch (method) {
			case "UpdateAction_v129":
			case "UpdateAction_v73":
				keepStatistics(method, user, p);
				return structure(data, user);
			case "GetCABPath": {
				String formId = s(p, "formId");
				for (Element form : data.formsOf(user)) if (form.getAttribute("id").equals(formId)) return "forms/" + formId + "/";
				return null;
			}
			case "DownloadAndroidZip": {
				Matcher m = Pattern.compile("forms/([^/]+)/(.+)\\.android\\.zip").matcher(s(p, "apkPath"));
				if (!m.matches()) return null;
				for (Element form : data.formsOf(user)) {
					if (form.getAttribute("id").equals(m.group(1)) && form.getAttribute("name").equals(m.group(2))) {
						return Base64.getEncoder().encodeToString(ServiceData.zipFolder(data.formDir(form)));
					}
				}
				return null;
			}
			case "DownloadJSArchive": {
				String version = data.root.getAttribute("jsVersion");
				if (!s(p, "fileName").equals("android" + version + ".zip")) return null;
				return Base64.getEncoder().encodeToString(ServiceData.zipFolder(new File(dataDir, "jsarchive")));
			}
			case "SendToSupportLog": {
				Mail mail = mail(method, user, p);
				mail.attachmentNames.add(s(p, "attachmentFileName"));
				mail.attachments.add(s(p, "attachmentContent").getBytes(StandardCharsets.UTF_8));
				mails.add(mail);
				return "success";
			}
			case "SendEmail": {
				Mail mail = mail(method, user, p);
				List<String> names = listOf(p, "attachmentFileNames");
				List<String> contents = listOf(p, "attachmentContents");
				if (mail.to.trim().isEmpty()) return "No recipient given";
				if (names.size() != contents.size()) return names.size() + " attachment names for " + contents.size() + " attachments";
				mail.attachmentNames.addAll(names);
				for (String c : contents) mail.attachments.add(Base64.getMimeDecoder().decode(c));
				mails.add(mail);
				return "success";
			}
			case "InsertActivityForDevice": {
				Map<String, Object> a = new LinkedHashMap<>();
				a.put("user", user.getAttribute("name"));
				for (String key : new String[] { "userId", "deviceId", "draftsNo", "outboxNo" }) a.put(key, s(p, key));
				for (String key : new String[] { "arrFormIds", "arrDraftNames", "arrTimestamps", "arrDraftStatuses", "arrDraftComments" }) {
					a.put(key, listOf(p, key));
				}
				activities.add(a);
				snapshotsTaken.add(user.getAttribute("id"));
				return "success";
			}
			case "GeneratePdf":
				return pdf(s(p, "fileName"), s(p, "documentName"));
			case "SubmitInstance":
				return submitInstance(data, user, p);
			case "GetSalesforceItems":
			case "InsertSalesforceItems":
			case "UpdateSalesforceItems": {
				if (!salesforce.login(s(p, "userName"), s(p, "password"))) return SalesforceStore.INVALID_LOGIN;
				if (method.startsWith("Get")) return salesforce.query(s(p, "fields"), s(p, "obj"), s(p, "filtersXml"));
				if (method.startsWith("Insert")) return salesforce.insert(s(p, "xmlContents"), s(p, "obj"));
				return salesforce.update(s(p, "xmlContents"), s(p, "obj"));
			}
			case "GetRegisteredUsersByOrgId": {
				StringBuilder sb = new StringBuilder("<Users>");
				for (Element u : data.users()) {
					if (!ServiceData.org(u).getAttribute("id").equals(s(p, "orgId"))) continue;
					sb.append("<User><UserName>").append(escape(u.getAttribute("name"))).append("</UserName><Name>")
							.append(escape(ServiceData.attr(u, "fullName", u.getAttribute("name")))).append("</Name><Email>")
							.append(escape(u.getAttribute("email"))).append("</Email></User>");
				}
				return sb.append("</Users>").toString();
			}
			case "SharepointWSCall":
				return Forwarder.proxied(Forwarder.call("POST", s(p, "url"), "text/xml; charset=utf-8", s(p, "soapAction"),
						Forwarder.bytes(s(p, "postedXml")), s(p, "userName"), s(p, "password")));
			case "SharepointQuery":
				return sharepointQuery(p);
			case "DispatchDownloadInstance":
				return Forwarder.proxied(Forwarder.call("GET", s(p, "url"), null, null, null, s(p, "userName"), s(p, "password")));
			default:
				throw new UnsupportedOperationException("Unknown method " + method);
		}
	}

	private static final Set<String> KNOWN = new HashSet<>(List.of("UpdateAction_v129", "UpdateAction_v73", "GetCABPath",
			"DownloadAndroidZip", "DownloadJSArchive", "SendToSupportLog", "SendEmail", "InsertActivityForDevice", "GeneratePdf",
			"SubmitInstance", "GetSalesforceItems", "InsertSalesforceItems", "UpdateSalesforceItems", "GetRegisteredUsersByOrgId",
			"SharepointWSCall", "SharepointQuery", "DispatchDownloadInstance"));

	/** The user of a session id; the app sends the whole login reply, whose first '#' field is the token. */
	private Element user(ServiceData data, String sessionId) {
		if (sessionId == null || sessionId.isEmpty()) return null;
		String name = sessions.get(sessionId.split("#")[0]);
		return name == null ? null : data.user(name);
	}

	/** The reply CurrentUser.onlineLogin parses: a status, or token#userId#orgId#userName. */
	private String login(ServiceData data, Element user, String password, String deviceId) {
		if (user == null || (password != null && !password.equals(user.getAttribute("password")))) return "BADPASSWORD";
		String status = ServiceData.attr(user, "status", "OK").toUpperCase();
		if (!status.equals("OK")) return status;
		if (user.hasAttribute("maxDevices")) {
			Set<String> known = devices.computeIfAbsent(user.getAttribute("name"), k -> ConcurrentHashMap.newKeySet());
			synchronized (known) {
				if (!known.contains(deviceId) && known.size() >= Integer.parseInt(user.getAttribute("maxDevices"))) return "FULL";
				known.add(deviceId);
			}
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, user.getAttribute("name"));
		return token + "#" + user.getAttribute("id") + "#" + ServiceData.org(user).getAttribute("id") + "#" + user.getAttribute("name");
	}

	static String hmac(String key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		StringBuilder sb = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) sb.append(String.format("%02X", b));
		return sb.toString();
	}

	/** The parallel '#'-terminated lists of UpdateAction, one record per action. */
	private void keepStatistics(String method, Element user, Map<String, Object> p) {
		String[][] cols = { { "action", "Action" }, { "actionDateTime", "ActionDateTime" }, { "formId", "efomids" },
				{ "version", "Versions" }, { "submitType", "submitType" }, { "comment", "comment" }, { "draftName", "DraftNames" } };
		String[][] values = new String[cols.length][];
		for (int c = 0; c < cols.length; c++) values[c] = s(p, cols[c][1]).isEmpty() ? new String[0] : s(p, cols[c][1]).split("#");
		for (int i = 0; i < values[0].length; i++) {
			Map<String, String> r = record("method", method, "user", user.getAttribute("name"), "deviceId", s(p, "DeviceEmiId"),
					"clientVersion", s(p, "clientVersion"));
			for (int c = 0; c < cols.length; c++) r.put(cols[c][0], i < values[c].length ? values[c][i] : "");
			statistics.add(r);
		}
	}

	private static Map<String, String> record(String... kv) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * The UpdateAction reply. The app reads attributes by position (Android's DOM keeps the source
	 * order, the JDK's sorts them by name), so every name starts with a letter in that order.
	 */
	private String structure(ServiceData data, Element user) {
		Element org = ServiceData.org(user);
		StringBuilder x = new StringBuilder("<Structure><User");
		attrs(x, "aId", user.getAttribute("id"), "bName", ServiceData.attr(user, "fullName", user.getAttribute("name")),
				"cOrgName", org.getAttribute("name"), "dOrgId", org.getAttribute("id"), "eAdminEmail", org.getAttribute("adminEmail"),
				"fEmail", user.getAttribute("email"), "gUpdateNotification", ServiceData.attr(user, "updateNotification", "true"),
				"hO365BrowserAuthentication", ServiceData.attr(user, "o365BrowserAuthentication", "false"),
				"iDuplicateDrafts", ServiceData.attr(user, "duplicateDrafts", "true"), "jGoogleAccount", user.getAttribute("googleAccount"),
				"kSubmitServiceEmail", ServiceData.attr(user, "submitServiceEmail", "true"), "lInstanceId", "localhost",
				"mOrgId", org.getAttribute("id"), "nAllowInstallFormUpdates", ServiceData.attr(user, "allowInstallFormUpdates", "true"));
		x.append("/><Manager");
		attrs(x, "aVersion", data.root.getAttribute("apkVersion"), "bUrl", data.root.getAttribute("apkUrl"));
		x.append("/><JSArchive");
		attrs(x, "aVersion", data.root.getAttribute("jsVersion"));
		x.append("/><Forms>");
		for (Element form : data.formsOf(user)) {
			x.append("<Form");
			attrs(x, "aId", form.getAttribute("id"), "bName", form.getAttribute("name"), "cVersion", data.serverVersion(form),
					"dTabletView", form.getAttribute("tabletView"), "eSmartphoneView", form.getAttribute("smartphoneView"),
					"fPrintView", form.getAttribute("printView"), "gHasXml", data.emailFlag(form, "hasXml"),
					"hHasHtml", data.emailFlag(form, "hasHtml"), "iHasPdf", data.emailFlag(form, "hasPdf"), "jReserved", "",
					"kDeleteDraftsOnUpdate", ServiceData.attr(form, "deleteDraftsOnUpdate", "no"),
					"lMobileDescription", form.getAttribute("description"), "mReserved", "");
			if (form.hasAttribute("ellefenNowId")) attrs(x, "nEllefenNowId", form.getAttribute("ellefenNowId"));
			x.append("><Credentials>");
			for (Element c : ServiceData.elements(form.getElementsByTagName("credential"))) {
				x.append("<Credential");
				attrs(x, "aUserName", c.getAttribute("userName"), "bPassword", c.getAttribute("password"), "cUrl", c.getAttribute("url"));
				x.append("/>");
			}
			x.append("</Credentials></Form>");
		}
		return x.append("</Forms></Structure>").toString();
	}

	private static void attrs(StringBuilder x, String... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) {
			x.append(' ').append(kv[i]).append("=\"").append(escape(kv[i + 1]).replace("\"", "&quot;")).append('"');
		}
	}

	private Mail mail(String method, Element user, Map<String, Object> p) {
		Mail m = new Mail();
		m.method = method;
		m.user = user == null ? "" : user.getAttribute("name");
		m.from = s(p, "from");
		m.to = s(p, "to");
		m.cc = s(p, "cc");
		m.bcc = s(p, "bcc");
		m.subject = s(p, "subject");
		m.body = s(p, "bodyMessage");
		return m;
	}

	/** The file uploaded under the item's physical name, delivered to the instance's target. */
	private String submitInstance(ServiceData data, Element user, Map<String, Object> p) {
		String physical = s(p, "itemPhysicalName");
		byte[] file = uploads.get(physical);
		String type = s(p, "submitType");
		String url = s(p, "url");
		String result;
		if (file == null) {
			result = "errUploadFailed~no upload named " + physical;
		} else if (type.equals("1")) {
			boolean overwrite = s(p, "isDispatch").equals("true") || data.overwriteAllowed(data.formsOf(user), url);
			result = Forwarder.toLibrary(url, s(p, "itemName"), file, s(p, "userName"), s(p, "password"), overwrite);
		} else if (type.equals("2")) {
			result = Forwarder.toWebService(url, file, s(p, "userName"), s(p, "password"));
		} else {
			result = "errSubmitWSParam~submit type " + type + " is not sent through the service";
		}
		submissions.add(record("itemName", s(p, "itemName"), "itemPhysicalName", physical, "submitType", type, "url", url,
				"result", result));
		return result;
	}

	private String sharepointQuery(Map<String, Object> p) {
		String url = s(p, "url");
		if (!url.toLowerCase().endsWith(".asmx")) url = url.replaceAll("/+$", "") + "/_vti_bin/lists.asmx";
		String fields = s(p, "fields").trim();
		String part;
		if (fields.startsWith("<")) {
			part = "<query>" + fields + "</query>";
		} else {
			StringBuilder vf = new StringBuilder("<viewFields><ViewFields>");
			for (String f : fields.split("[,;]+")) if (!f.trim().isEmpty()) vf.append("<FieldRef Name=\"").append(escape(f.trim())).append("\" />");
			part = vf.append("</ViewFields></viewFields>").toString();
		}
		String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body><GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>" + escape(s(p, "listName"))
				+ "</listName>" + part + "</GetListItems></soap:Body></soap:Envelope>";
		return Forwarder.proxied(Forwarder.call("POST", url, "text/xml; charset=utf-8",
				"http://schemas.microsoft.com/sharepoint/soap/GetListItems", Forwarder.bytes(envelope), s(p, "userName"), s(p, "password")));
	}

	/** A PDF rendered from the uploaded HTML by openhtmltopdf, base64 without line breaks. */
	private String pdf(String fileName, String documentName) throws Exception {
		byte[] html = uploads.get(fileName);
		if (html == null) return null;
		org.jsoup.nodes.Document doc = Jsoup.parse(new ByteArrayInputStream(html), null, "file:///");
		if (doc.title().isEmpty()) doc.title(documentName);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfRendererBuilder builder = new PdfRendererBuilder();
		builder.useFastMode();
		builder.withW3cDocument(W3CDom.convert(doc), "file:///");
		builder.toStream(out);
		builder.run();
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// ---- TLS ----

	/** stubs/tls/localhost.p12 beside the data folder (stubs/data/webservice), else under the working directory. */
	private static File keystore(File dataDir) {
		File beside = new File(dataDir.getAbsoluteFile().getParentFile().getParentFile(), "tls/localhost.p12");
		return beside.exists() ? beside : new File("stubs/tls/localhost.p12");
	}

	private static SSLContext sslContext(File keystore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		// the first provider's TLS: inside Robolectric that is Conscrypt, under which SunJSSE's
		// engine fails to start (Conscrypt's EC parameters reject the binary-field curves)
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	static String keyFromResources(File strings) {
		try {
			Matcher m = Pattern.compile("<string name=\"hashCodeKey\">([^<]*)</string>")
					.matcher(new String(Files.readAllBytes(strings.toPath()), StandardCharsets.UTF_8));
			return m.find() ? m.group(1) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
