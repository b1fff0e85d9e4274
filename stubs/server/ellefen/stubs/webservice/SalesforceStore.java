/*
 * Stand-in for Salesforce behind the app's own web service (GetSalesforceItems,
 * InsertSalesforceItems, UpdateSalesforceItems): keeps the objects itself, seeded from
 * stubs/data/webservice/salesforce.xml, and answers in the formats jsInterface/SalesForce.java
 * parses: "<root></root>" on success, "<root><error>…</error></root>" or "ERROR:…".
 */
package ellefen.stubs.webservice;

import static ellefen.stubs.webservice.WebServiceStandIn.children;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class SalesforceStore {
	static final String INVALID_LOGIN = "ERROR: INVALID_LOGIN: Invalid username, password, security token; or user locked out.";

	private final Map<String, String> accounts = new LinkedHashMap<>();
	/** object name -> records (field -> value), each with its Id. */
	private final Map<String, List<Map<String, String>>> objects = new LinkedHashMap<>();
	private int nextId = 1;

	SalesforceStore(File file) throws Exception {
		if (!file.exists()) return;
		Element root = ServiceData.parse(file).getDocumentElement();
		for (Element e : children(root)) {
			if (e.getTagName().equals("account")) {
				accounts.put(e.getAttribute("userName"), e.getAttribute("password"));
			} else {
				Map<String, String> record = new LinkedHashMap<>();
				record.put("Id", newId(e.getTagName()));
				record.putAll(fields(e));
				list(e.getTagName()).add(record);
			}
		}
	}

	synchronized List<Map<String, String>> list(String obj) {
		return objects.computeIfAbsent(obj, k -> new ArrayList<>());
	}

	boolean login(String userName, String password) {
		return password != null && password.equals(accounts.get(userName));
	}

	/** Records of obj whose fields match every filter; only the fields asked (all for "" or "*"). */
	synchronized String query(String fields, String obj, String filtersXml) {
		List<String[]> filters = new ArrayList<>();
		try {
			if (filtersXml != null && !filtersXml.trim().isEmpty()) {
				collectFilters(parse(filtersXml), filters);
			}
		} catch (Exception e) {
			return "ERROR: MALFORMED_QUERY: " + e.getMessage();
		}
		StringBuilder sb = new StringBuilder("<root>");
		for (Map<String, String> record : list(obj)) {
			if (!matches(record, filters)) continue;
			sb.append('<').append(obj).append('>');
			for (Map.Entry<String, String> f : record.entrySet()) {
				if (asked(fields, f.getKey())) {
					sb.append('<').append(f.getKey()).append('>').append(WebServiceStandIn.escape(f.getValue()))
							.append("</").append(f.getKey()).append('>');
				}
			}
			sb.append("</").append(obj).append('>');
		}
		return sb.append("</root>").toString();
	}

	/** Every record element of xmlContents (an element whose children are all plain fields) added. */
	synchronized String insert(String xmlContents, String obj) {
		List<Map<String, String>> records;
		try {
			records = records(parse(xmlContents));
		} catch (Exception e) {
			return "ERROR: " + e.getMessage();
		}
		StringBuilder errors = new StringBuilder();
		for (Map<String, String> record : records) {
			record.remove("Id");
			if (record.isEmpty()) {
				errors.append("<error>REQUIRED_FIELD_MISSING: no fields to insert into ").append(obj).append("</error>");
			}
		}
		if (records.isEmpty()) errors.append("<error>No ").append(obj).append(" record in the data sent</error>");
		if (errors.length() > 0) return "<root>" + errors + "</root>";
		for (Map<String, String> record : records) {
			Map<String, String> stored = new LinkedHashMap<>();
			stored.put("Id", newId(obj));
			stored.putAll(record);
			list(obj).add(stored);
		}
		return "<root></root>";
	}

	/** Records of xmlContents applied to the stored ones with the same Id. */
	synchronized String update(String xmlContents, String obj) {
		List<Map<String, String>> records;
		try {
			records = records(parse(xmlContents));
		} catch (Exception e) {
			return "ERROR: " + e.getMessage();
		}
		StringBuilder errors = new StringBuilder();
		for (Map<String, String> record : records) {
			if (find(obj, record.get("Id")) == null) {
				errors.append("<error>INVALID_ID_FIELD: no ").append(obj).append(" with Id ")
						.append(WebServiceStandIn.escape(String.valueOf(record.get("Id")))).append("</error>");
			}
		}
		if (records.isEmpty()) errors.append("<error>No ").append(obj).append(" record in the data sent</error>");
		if (errors.length() > 0) return "<root>" + errors + "</root>";
		for (Map<String, String> record : records) find(obj, record.get("Id")).putAll(record);
		return "<root></root>";
	}

	private Map<String, String> find(String obj, String id) {
		if (id == null) return null;
		for (Map<String, String> r : list(obj)) if (id.equals(r.get("Id"))) return r;
		return null;
	}

	private String newId(String obj) {
		String prefix = (obj + "000").substring(0, 3).toUpperCase();
		return String.format("%s%012d", prefix, nextId++);
	}

	private static boolean asked(String fields, String name) {
		if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*") || name.equals("Id")) return true;
		for (String f : fields.split("[,;\\s]+")) if (f.equalsIgnoreCase(name)) return true;
		return false;
	}

	/** Filters are elements with field (or name) and value attributes, and an optional operator. */
	private static void collectFilters(Element e, List<String[]> out) {
		String field = e.hasAttribute("field") ? e.getAttribute("field") : e.getAttribute("name");
		if (!field.isEmpty() && e.hasAttribute("value")) {
			String op = e.hasAttribute("operator") ? e.getAttribute("operator") : "=";
			out.add(new String[] { field, op, e.getAttribute("value") });
		}
		for (Element c : children(e)) collectFilters(c, out);
	}

	private static boolean matches(Map<String, String> record, List<String[]> filters) {
		for (String[] f : filters) {
			String v = record.get(f[0]) == null ? "" : record.get(f[0]);
			boolean ok;
			switch (f[1].toLowerCase()) {
				case "!=": case "<>": ok = !v.equals(f[2]); break;
				case "like": case "contains": ok = v.toLowerCase().contains(f[2].replace("%", "").toLowerCase()); break;
				default: ok = v.equals(f[2]);
			}
			if (!ok) return false;
		}
		return true;
	}

	private static List<Map<String, String>> records(Element e) {
		List<Map<String, String>> out = new ArrayList<>();
		collectRecords(e, out);
		return out;
	}

	private static void collectRecords(Element e, List<Map<String, String>> out) {
		List<Element> kids = children(e);
		if (kids.isEmpty()) return;
		boolean leaves = true;
		for (Element k : kids) if (!children(k).isEmpty()) leaves = false;
		if (leaves) {
			out.add(fields(e));
		} else {
			for (Element k : kids) collectRecords(k, out);
		}
	}

	private static Map<String, String> fields(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element k : children(e)) m.put(k.getLocalName() != null ? k.getLocalName() : k.getTagName(), k.getTextContent().trim());
		return m;
	}

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		return d.getDocumentElement();
	}

	synchronized List<Map<String, String>> snapshot(String obj) {
		List<Map<String, String>> copy = new ArrayList<>();
		for (Map<String, String> r : list(obj)) copy.add(new LinkedHashMap<>(r));
		return copy;
	}
}
