/*
 * Stand-in for the endpoints beside the SharePoint site that the app's forms call (test scope):
 * Excel Services REST charts (a PNG bar chart drawn from a workbook kept as CSV), listdata.svc (an Atom
 * feed of a list's items with $filter/$orderby/$top), a forms sign-in page handing out FedAuth/rtFa
 * cookies, an HTTP handler and a Zapier catch hook that keep what is posted, the Zendesk API
 * (users/create_or_update, uploads, tickets; ids and tokens assigned here), and a small SOAP web
 * service /ws/Inventory.asmx answering from inventory.csv and keeping any other call as a submit.
 */
package ellefen.stubs.sharepoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;

import ellefen.stubs.sharepoint.SharePointStandIn.Received;
import ellefen.stubs.sharepoint.SharePointStandIn.Reply;
import ellefen.stubs.sharepoint.SharePointStandIn.Req;
import ellefen.stubs.sharepoint.SiteData.Item;
import ellefen.stubs.sharepoint.SiteData.SpList;
import ellefen.stubs.sharepoint.SiteData.User;

class SideEndpoints {
	private final SharePointStandIn server;
	private final File dir;
	private final Map<String, String> ppft = Collections.synchronizedMap(new LinkedHashMap<>());
	// Zendesk
	private final Map<String, String> agents = new LinkedHashMap<>(); // e-mail -> API token
	private final List<Map<String, Object>> zdUsers = new ArrayList<>();
	private final Map<String, Map<String, Object>> zdUploads = new LinkedHashMap<>(); // token -> upload
	private final List<Map<String, Object>> zdTickets = new ArrayList<>();
	private int nextZendeskId = 1001;

	SideEndpoints(SharePointStandIn server, File dir) throws IOException {
		this.server = server;
		this.dir = dir;
		File f = new File(dir, "zendesk.txt");
		if (f.isFile())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (line.contains("|") && !line.startsWith("#"))
					agents.put(line.substring(0, line.indexOf('|')).trim().toLowerCase(), line.substring(line.indexOf('|') + 1).trim());
	}

	private List<String[]> csv(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		File f = new File(dir, name);
		if (f.isFile())
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
				if (!line.trim().isEmpty())
					rows.add(line.split(",", -1));
		return rows;
	}

	// ---- Excel Services: /_vti_bin/ExcelRest.aspx/<library>/<book>.xlsx/model/Charts('<name>')

	Reply excelChart(Req r, String rest) throws IOException {
		Matcher m = Pattern.compile("(?i)^/(.*/)?([^/]+)\\.xlsx/model/Charts\\('([^']*)'\\)").matcher(rest);
		if (!m.find())
			return Reply.html(404, "The requested resource does not exist.");
		List<String[]> rows = csv("workbooks/" + m.group(2) + ".csv");
		if (rows.size() < 2)
			return Reply.html(404, "The workbook " + SharePointStandIn.esc(m.group(2)) + ".xlsx does not exist.");
		int column = 1;
		for (int c = 1; c < rows.get(0).length; c++)
			if (rows.get(0)[c].trim().equalsIgnoreCase(m.group(3)))
				column = c;
		double[] values = new double[rows.size() - 1];
		for (int i = 1; i < rows.size(); i++)
			values[i - 1] = Double.parseDouble(rows.get(i)[column].trim());
		return Reply.of(200, "image/png", barChart(values, 320, 200));
	}

	/** A PNG with one bar per value, scaled to the largest, on white with a grey base line. */
	static byte[] barChart(double[] values, int w, int h) throws IOException {
		int[] palette = { 0x1F77B4, 0xFF7F0E, 0x2CA02C, 0xD62728, 0x9467BD, 0x8C564B };
		double max = 0;
		for (double v : values)
			max = Math.max(max, v);
		int[] px = new int[w * h];
		java.util.Arrays.fill(px, 0xFFFFFF);
		int slot = (w - 20) / Math.max(1, values.length);
		for (int i = 0; i < values.length; i++) {
			int top = h - 10 - (int) Math.round((h - 30) * (max <= 0 ? 0 : Math.max(0, values[i]) / max));
			for (int y = top; y < h - 10; y++)
				for (int x = 10 + i * slot + slot / 6; x < 10 + (i + 1) * slot - slot / 6; x++)
					px[y * w + x] = palette[i % palette.length];
		}
		for (int x = 5; x < w - 5; x++)
			px[(h - 10) * w + x] = 0x808080;
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, w, h, px, 0, w);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// ---- REST: /_vti_bin/listdata.svc/<List>[(id)]?$filter=..&$orderby=..&$top=..

	/** listdata.svc names a column without the _x0020_ of its internal name. */
	private static String property(String internal) {
		return internal.replace("_x0020_", "");
	}

	private static String prop(SpList l, Item it, String name) {
		if (name.equals("Id"))
			return String.valueOf(it.id);
		if (name.equals("Created"))
			return it.created;
		if (name.equals("Modified"))
			return it.modified;
		if (name.equals("Name"))
			return it.file;
		for (Map.Entry<String, String> e : it.values.entrySet())
			if (property(e.getKey()).equals(name))
				return e.getValue();
		return null;
	}

	private static String type(SpList l, String name) {
		if (name.equals("Id"))
			return "Integer";
		for (Map.Entry<String, String> f : l.fields.entrySet())
			if (property(f.getKey()).equals(name))
				return f.getValue();
		return name.equals("Created") || name.equals("Modified") ? "DateTime" : "Text";
	}

	private static final Pattern CONDITION = Pattern.compile("^(\\w+)\\s+(eq|ne|gt|ge|lt|le)\\s+('(?:[^']|'')*'|\\S+)$|^substringof\\('((?:[^']|'')*)',\\s*(\\w+)\\)$|^startswith\\((\\w+),\\s*'((?:[^']|'')*)'\\)$");

	private static boolean test(SpList l, Item it, String condition) {
		Matcher m = CONDITION.matcher(condition.trim());
		if (!m.find())
			throw new IllegalArgumentException("Unsupported $filter: " + condition);
		if (m.group(4) != null) {
			String v = prop(l, it, m.group(5));
			return v != null && v.toLowerCase().contains(m.group(4).replace("''", "'").toLowerCase());
		}
		if (m.group(6) != null) {
			String v = prop(l, it, m.group(6));
			return v != null && v.toLowerCase().startsWith(m.group(7).replace("''", "'").toLowerCase());
		}
		String v = prop(l, it, m.group(1));
		String wanted = m.group(3).startsWith("'") ? m.group(3).substring(1, m.group(3).length() - 1).replace("''", "'") : m.group(3);
		if (wanted.equals("null"))
			return m.group(2).equals("eq") == (v == null);
		if (v == null)
			return m.group(2).equals("ne");
		int c = SoapServices.compare(v, wanted, type(l, m.group(1)));
		switch (m.group(2)) {
			case "eq": return c == 0;
			case "ne": return c != 0;
			case "gt": return c > 0;
			case "ge": return c >= 0;
			case "lt": return c < 0;
			default: return c <= 0;
		}
	}

	Reply listData(Req r, String rest, SiteData site) {
		Matcher m = Pattern.compile("^/([^/(]+)(?:\\((\\d+)\\))?/?$").matcher(rest);
		if (!m.find())
			return Reply.html(404, "Resource not found for the segment.");
		String filter = r.param("$filter"), orderBy = r.param("$orderby"), top = r.param("$top");
		StringBuilder sb = new StringBuilder();
		String base = r.base + site.sitePath + "/_vti_bin/listdata.svc/";
		synchronized (site) {
			SpList l = null;
			for (SpList c : site.lists.values())
				if (c.title.replace(" ", "").equalsIgnoreCase(m.group(1)))
					l = c;
			if (l == null)
				return Reply.html(404, "Resource not found for the segment '" + SharePointStandIn.esc(m.group(1)) + "'.");
			List<Item> rows = new ArrayList<>();
			try {
				for (Item it : l.items) {
					if (m.group(2) != null && it.id != Integer.parseInt(m.group(2)))
						continue;
					boolean keep = filter == null;
					for (String any : filter == null ? new String[0] : filter.split("\\s+or\\s+")) {
						boolean all = true;
						for (String cond : any.split("\\s+and\\s+"))
							all &= test(l, it, cond);
						keep |= all;
					}
					if (keep)
						rows.add(it);
				}
			} catch (IllegalArgumentException e) {
				return Reply.xml(400, "<?xml version=\"1.0\" encoding=\"utf-8\"?><error xmlns=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">"
						+ "<code></code><message xml:lang=\"en-US\">" + SharePointStandIn.esc(e.getMessage()) + "</message></error>");
			}
			if (orderBy != null)
				for (String part : reverse(orderBy.split(","))) {
					String[] p = part.trim().split("\\s+");
					final SpList list = l;
					Comparator<Item> c = Comparator.comparing((Item it) -> String.valueOf(prop(list, it, p[0])),
							(a, b) -> SoapServices.compare(a, b, type(list, p[0])));
					rows.sort(p.length > 1 && p[1].equalsIgnoreCase("desc") ? c.reversed() : c);
				}
			if (top != null && Integer.parseInt(top) < rows.size())
				rows = rows.subList(0, Integer.parseInt(top));
			String set = l.title.replace(" ", "");
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?><feed xml:base=\"").append(SharePointStandIn.esc(base))
					.append("\" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\"")
					.append(" xmlns=\"http://www.w3.org/2005/Atom\"><title type=\"text\">").append(SharePointStandIn.esc(l.title))
					.append("</title><id>").append(SharePointStandIn.esc(base + set)).append("</id><updated>").append(SiteData.now().replace(' ', 'T'))
					.append("Z</updated>");
			for (Item it : rows) {
				sb.append("<entry><id>").append(SharePointStandIn.esc(base + set + "(" + it.id + ")")).append("</id><title type=\"text\">")
						.append(SharePointStandIn.esc(it.values.getOrDefault("Title", ""))).append("</title><updated>")
						.append(it.modified.replace(' ', 'T')).append("Z</updated><content type=\"application/xml\"><m:properties>")
						.append("<d:Id m:type=\"Edm.Int32\">").append(it.id).append("</d:Id>");
				for (Map.Entry<String, String> e : it.values.entrySet())
					sb.append("<d:").append(property(e.getKey())).append('>').append(SharePointStandIn.esc(e.getValue()))
							.append("</d:").append(property(e.getKey())).append('>');
				if (it.file != null)
					sb.append("<d:Name>").append(SharePointStandIn.esc(it.file)).append("</d:Name><d:Path>")
							.append(SharePointStandIn.esc(site.sitePath + "/" + l.title)).append("</d:Path>");
				sb.append("<d:Created m:type=\"Edm.DateTime\">").append(it.created.replace(' ', 'T')).append("</d:Created>")
						.append("<d:Modified m:type=\"Edm.DateTime\">").append(it.modified.replace(' ', 'T')).append("</d:Modified>")
						.append("</m:properties></content></entry>");
			}
		}
		return Reply.text(200, "application/atom+xml;charset=utf-8", sb.append("</feed>").toString());
	}

	private static String[] reverse(String[] a) {
		List<String> l = new ArrayList<>(java.util.Arrays.asList(a));
		Collections.reverse(l);
		return l.toArray(new String[0]);
	}

	// ---- forms sign-in: /_forms/default.aspx gives the PPFT token and post URL, /_forms/post.srf the cookies

	Reply formsLogin(Req r, SiteData site) {
		if (r.path.toLowerCase().endsWith("/post.srf")) {
			String token = r.param("PPFT");
			User u = token != null && ppft.remove(token) != null
					? site.check(null, String.valueOf(r.param("login")), String.valueOf(r.param("passwd"))) : null;
			if (u != null) {
				r.setCookies.add("FedAuth=" + server.issueToken(u) + "; path=/; HttpOnly");
				r.setCookies.add("rtFa=" + server.issueToken(u) + "; path=/; HttpOnly");
				return Reply.html(200, "<p>Signed in as " + SharePointStandIn.esc(u.display) + ".</p>");
			}
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		ppft.put(token, token);
		return Reply.html(200, "<script type=\"text/javascript\">var srf_sFT='<input type=\"hidden\" name=\"PPFT\" id=\"i0327\" value=\"" + token
				+ "\"/>';var srf_uPost='" + r.base + "/_forms/post.srf';</script><p>Sign in</p>");
	}

	// ---- HTTP handler, Zapier

	Reply handler(Req r) {
		if (!r.method.equals("POST"))
			return Reply.html(405, "405 METHOD NOT ALLOWED");
		String root;
		try {
			javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			root = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(r.body)).getDocumentElement().getTagName();
		} catch (Exception e) {
			return Reply.html(400, "400 BAD REQUEST: " + SharePointStandIn.esc(e.getMessage()));
		}
		server.handlerPosts.add(new Received(r));
		return Reply.xml(200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Result status=\"ok\" number=\"" + server.handlerPosts.size()
				+ "\" root=\"" + SharePointStandIn.esc(root) + "\" bytes=\"" + r.body.length + "\" />");
	}

	Reply zapier(Req r) {
		if (!r.method.equals("POST") || !r.path.matches("(?i)/hooks/catch/\\w+/\\w+/?"))
			return Reply.html(404, "404 NOT FOUND");
		server.zapierPosts.add(new Received(r));
		String id = UUID.randomUUID().toString();
		return Reply.text(200, "application/json", "{\"attempt\": \"" + id + "\", \"id\": \"" + id + "\", \"request_id\": \""
				+ UUID.randomUUID() + "\", \"status\": \"success\"}");
	}

	// ---- Zendesk API

	synchronized List<Map<String, Object>> tickets() {
		return new ArrayList<>(zdTickets);
	}

	synchronized Map<String, byte[]> uploads() {
		Map<String, byte[]> m = new LinkedHashMap<>();
		for (Map<String, Object> u : zdUploads.values())
			m.put((String) u.get("file_name"), (byte[]) u.get("bytes"));
		return m;
	}

	private static Reply json(int status, Object o) {
		return Reply.text(status, "application/json; charset=utf-8", Json.write(o));
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static Reply invalid(String field, String description) {
		return json(422, map("error", "RecordInvalid", "description", "Record validation errors",
				"details", map(field, java.util.Arrays.asList(map("description", description)))));
	}

	@SuppressWarnings("unchecked")
	synchronized Reply zendesk(Req r) {
		String lower = r.path.toLowerCase();
		int api = lower.indexOf("/api/v2/");
		String base = r.base + (api > 0 ? r.path.substring(0, api) : "");
		if (lower.startsWith("/agent/tickets/") || lower.matches(".*/api/v2/tickets/\\d+\\.json")) {
			String id = r.path.replaceAll("^.*/(\\d+)(\\.json)?$", "$1");
			for (Map<String, Object> t : zdTickets)
				if (String.valueOf(t.get("id")).equals(id))
					return lower.startsWith("/agent/") ? Reply.html(200, "<h1>#" + id + " " + SharePointStandIn.esc(String.valueOf(t.get("subject"))) + "</h1>")
							: json(200, map("ticket", t));
			return json(404, map("error", "RecordNotFound", "description", "Not found"));
		}
		String auth = r.header("Authorization");
		String[] cred = null;
		if (auth != null && auth.startsWith("Basic "))
			cred = new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split("/token:", 2);
		if (cred == null || cred.length < 2 || !cred[1].equals(agents.get(cred[0].toLowerCase())))
			return json(401, map("error", "Couldn't authenticate you"));
		if (!r.method.equals("POST"))
			return json(404, map("error", "InvalidEndpoint", "description", "Not found"));
		if (lower.endsWith("/api/v2/uploads.json")) {
			String name = r.param("filename");
			if (name == null || name.isEmpty())
				return invalid("file_name", "File name cannot be blank");
			String token = UUID.randomUUID().toString().replace("-", "").substring(0, 25);
			int id = nextZendeskId++;
			Map<String, Object> attachment = map("id", id, "file_name", name, "content_url", base + "/attachments/token/" + token + "/?name=" + name,
					"content_type", r.header("Content-Type"), "size", r.body.length);
			Map<String, Object> upload = new LinkedHashMap<>(attachment);
			upload.put("bytes", r.body);
			zdUploads.put(token, upload);
			return json(201, map("upload", map("token", token, "attachment", attachment, "attachments", java.util.Arrays.asList(attachment))));
		}
		Object parsed;
		try {
			parsed = Json.parse(r.text());
		} catch (IllegalArgumentException e) {
			return json(400, map("error", "Unprocessable Entity", "description", "Server could not parse JSON: " + e.getMessage()));
		}
		if (lower.endsWith("/api/v2/users/create_or_update.json")) {
			Map<String, Object> in = parsed instanceof Map ? (Map<String, Object>) ((Map<String, Object>) parsed).get("user") : null;
			String email = in == null ? null : (String) in.get("email");
			String name = in == null ? null : (String) in.get("name");
			if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return invalid("email", "Email: " + email + " is not properly formatted");
			if (name == null || name.trim().isEmpty())
				return invalid("name", "Name: is too short (minimum one character)");
			for (Map<String, Object> u : zdUsers)
				if (((String) u.get("email")).equalsIgnoreCase(email)) {
					u.put("name", name);
					return json(200, map("user", u));
				}
			Map<String, Object> u = map("id", nextZendeskId++, "name", name, "email", email, "role", "end-user", "verified",
					((Map<String, Object>) parsed).get("verified"));
			zdUsers.add(u);
			return json(201, map("user", u));
		}
		if (lower.endsWith("/api/v2/tickets.json")) {
			Map<String, Object> in = parsed instanceof Map ? (Map<String, Object>) ((Map<String, Object>) parsed).get("ticket") : null;
			if (in == null)
				return invalid("ticket", "Ticket: missing");
			Map<String, Object> comment = (Map<String, Object>) in.get("comment");
			if (comment == null || String.valueOf(comment.get("body")).trim().isEmpty())
				return invalid("description", "Description: cannot be blank");
			String priority = String.valueOf(in.getOrDefault("priority", ""));
			if (!priority.matches("|urgent|high|normal|low"))
				return invalid("priority", "Priority: is invalid");
			String type = String.valueOf(in.getOrDefault("type", ""));
			if (!type.matches("|problem|incident|question|task"))
				return invalid("type", "Type: is invalid");
			List<Object> attachments = new ArrayList<>();
			for (Object token : (List<Object>) comment.getOrDefault("uploads", new ArrayList<>())) {
				Map<String, Object> upload = zdUploads.get(String.valueOf(token));
				if (upload == null)
					return invalid("uploads", "Uploads: token " + token + " is invalid");
				attachments.add(upload.get("file_name"));
			}
			Map<String, Object> requester = (Map<String, Object>) in.get("requester");
			Object requesterId = null;
			if (requester != null)
				for (Map<String, Object> u : zdUsers)
					if (((String) u.get("email")).equalsIgnoreCase(String.valueOf(requester.get("email"))))
						requesterId = u.get("id");
			int id = nextZendeskId++;
			Map<String, Object> t = map("id", id, "url", base + "/api/v2/tickets/" + id + ".json", "subject", in.get("subject"),
					"description", comment.get("body"), "priority", priority.isEmpty() ? null : priority, "type", type.isEmpty() ? null : type,
					"status", "new", "requester_id", requesterId, "requester", requester, "attachments", attachments, "created_at", in.get("created_at"));
			zdTickets.add(t);
			return json(201, map("ticket", t));
		}
		return json(404, map("error", "InvalidEndpoint", "description", "Not found"));
	}

	// ---- /ws/Inventory.asmx: GetItems(category), GetItem(sku) from inventory.csv; any other call is kept as a submit

	Reply inventory(Req r) throws IOException {
		if (!r.method.equals("POST"))
			return Reply.html(405, "405 METHOD NOT ALLOWED");
		Element call;
		try {
			call = SharePointStandIn.soapCall(r);
		} catch (Exception e) {
			return SharePointStandIn.fault(400, "Bad request: " + e.getMessage(), null);
		}
		String method = SharePointStandIn.soapMethod(r, call);
		String ns = call.getNamespaceURI() == null ? "http://tempuri.org/" : call.getNamespaceURI();
		StringBuilder sb = new StringBuilder("<" + method + "Response xmlns=\"" + SharePointStandIn.esc(ns) + "\"><" + method + "Result>");
		if (method.equals("GetItems") || method.equals("GetItem")) {
			List<String[]> rows = csv("inventory.csv");
			String[] head = rows.isEmpty() ? new String[0] : rows.remove(0);
			String category = SharePointStandIn.text(call, "category"), sku = SharePointStandIn.text(call, "sku");
			if (method.equals("GetItem") && (sku == null || sku.trim().isEmpty()))
				return SharePointStandIn.fault(500, "Server was unable to process request. ---> sku is required.", null);
			int found = 0;
			for (String[] row : rows) {
				if (method.equals("GetItem") ? !row[0].equalsIgnoreCase(sku.trim())
						: category != null && !category.trim().isEmpty() && !row[2].equalsIgnoreCase(category.trim()))
					continue;
				found++;
				sb.append("<Item>");
				for (int c = 0; c < head.length; c++)
					sb.append('<').append(head[c]).append('>').append(SharePointStandIn.esc(row[c])).append("</").append(head[c]).append('>');
				sb.append("<Value>").append(String.format(java.util.Locale.ROOT, "%.2f", Double.parseDouble(row[3]) * Integer.parseInt(row[4])))
						.append("</Value></Item>");
			}
			if (method.equals("GetItem") && found == 0)
				return SharePointStandIn.fault(500, "Server was unable to process request. ---> No item " + sku + ".", null);
		} else {
			server.webServicePosts.add(new Received(r));
			sb.append("Received ").append(method).append(" #").append(server.webServicePosts.size()).append(" (").append(r.body.length).append(" bytes)");
		}
		return Reply.xml(200, SharePointStandIn.envelope(sb + "</" + method + "Result></" + method + "Response>"));
	}

	/** A small JSON reader and writer for the Zendesk API (objects, arrays, strings, numbers, booleans, null). */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String text) {
			Json j = new Json(text);
			Object o = j.value();
			j.space();
			if (j.i < text.length())
				throw new IllegalArgumentException("unexpected '" + text.charAt(j.i) + "' at " + j.i);
			return o;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private char next() {
			space();
			if (i >= s.length())
				throw new IllegalArgumentException("unexpected end");
			return s.charAt(i);
		}

		private void expect(char c) {
			if (next() != c)
				throw new IllegalArgumentException("expected '" + c + "' at " + i);
			i++;
		}

		private Object value() {
			char c = next();
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				if (next() == '}') {
					i++;
					return m;
				}
				do {
					String k = string();
					expect(':');
					m.put(k, value());
				} while (next() == ',' && ++i > 0);
				expect('}');
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				if (next() == ']') {
					i++;
					return l;
				}
				do
					l.add(value());
				while (next() == ',' && ++i > 0);
				expect(']');
				return l;
			}
			if (c == '"')
				return string();
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, i)) {
					i += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?").matcher(s).region(i, s.length());
			if (!m.lookingAt())
				throw new IllegalArgumentException("unexpected '" + c + "' at " + i);
			i = m.end();
			return m.group(1) == null && m.group(2) == null ? (Object) Long.valueOf(m.group()) : (Object) Double.valueOf(m.group());
		}

		private String string() {
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true) {
				if (i >= s.length())
					throw new IllegalArgumentException("unterminated string");
				char c = s.charAt(i++);
				if (c == '"')
					return sb.toString();
				if (c < 0x20)
					throw new IllegalArgumentException("control character in string at " + (i - 1));
				if (c == '\\') {
					char e = s.charAt(i++);
					switch (e) {
						case 'n': sb.append('\n'); break;
						case 't': sb.append('\t'); break;
						case 'r': sb.append('\r'); break;
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
						default: sb.append(e);
					}
				} else
					sb.append(c);
			}
		}

		@SuppressWarnings("unchecked")
		static String write(Object o) {
			if (o == null)
				return "null";
			if (o instanceof Map) {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet())
					if (!(e.getValue() instanceof byte[]))
						sb.append(sb.length() > 1 ? ", " : "").append(write(e.getKey())).append(": ").append(write(e.getValue()));
				return sb.append('}').toString();
			}
			if (o instanceof List) {
				StringBuilder sb = new StringBuilder("[");
				for (Object v : (List<Object>) o)
					sb.append(sb.length() > 1 ? ", " : "").append(write(v));
				return sb.append(']').toString();
			}
			if (o instanceof Number || o instanceof Boolean)
				return String.valueOf(o);
			StringBuilder sb = new StringBuilder("\"");
			for (char c : o.toString().toCharArray())
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 0x20)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			return sb.append('"').toString();
		}
	}
}
