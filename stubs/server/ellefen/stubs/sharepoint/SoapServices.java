/*
 * Stand-in for SharePoint's SOAP web services under _vti_bin (test scope): lists.asmx (GetListItems
 * with the CAML Where/OrderBy subset the app sends, GetList, CheckOutFile, UndoCheckOut, CheckInFile,
 * UpdateListItems), copy.asmx (GetItem, CopyIntoItems), imaging.asmx (Upload), UserGroup.asmx and
 * People.asmx (users and groups from users.txt), authentication.asmx (Mode, Login).
 * Calls are routed by SOAPAction as ASMX does, else by the body's element.
 */
package ellefen.stubs.sharepoint;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ellefen.stubs.sharepoint.SharePointStandIn.Reply;
import ellefen.stubs.sharepoint.SharePointStandIn.Req;
import ellefen.stubs.sharepoint.SiteData.Item;
import ellefen.stubs.sharepoint.SiteData.SpList;
import ellefen.stubs.sharepoint.SiteData.User;

class SoapServices {
	static final String SP = "http://schemas.microsoft.com/sharepoint/soap/";
	static final String DIRECTORY = "http://schemas.microsoft.com/sharepoint/soap/directory/";
	static final String OIS = "http://schemas.microsoft.com/sharepoint/soap/ois/";
	static final String NOT_INSTALLED = "One or more field types are not installed properly. Go to the list settings page to delete these fields.";

	/** A SharePoint SOAP fault: HTTP 500 with the message and the error code in the detail. */
	@SuppressWarnings("serial")
	static class Fault extends Exception {
		final String code;

		Fault(String message, String code) {
			super(message);
			this.code = code;
		}
	}

	private final SharePointStandIn server;
	private final SiteData site;

	SoapServices(SharePointStandIn server, SiteData site) {
		this.server = server;
		this.site = site;
	}

	Reply call(String service, Req r) {
		Element call;
		try {
			call = SharePointStandIn.soapCall(r);
		} catch (Exception e) {
			return SharePointStandIn.fault(400, "Bad request: " + e.getMessage(), null);
		}
		String method = SharePointStandIn.soapMethod(r, call);
		try {
			synchronized (site) {
				String body = dispatch(service, method, call, r);
				if (body != null)
					return Reply.xml(200, SharePointStandIn.envelope(body));
			}
		} catch (Fault f) {
			return SharePointStandIn.fault(500, f.getMessage(), f.code);
		}
		return SharePointStandIn.fault(500, "Server did not recognize the value of HTTP Header SOAPAction: " + r.header("SOAPAction") + ".", null);
	}

	private String dispatch(String service, String method, Element call, Req r) throws Fault {
		switch (service + "/" + method) {
			case "lists.asmx/GetListItems": return getListItems(call);
			case "lists.asmx/GetList": return getList(call);
			case "lists.asmx/CheckOutFile": return checkOut(call, r.user);
			case "lists.asmx/UndoCheckOut": return undoCheckOut(call, r.user);
			case "lists.asmx/CheckInFile": return checkIn(call, r.user);
			case "lists.asmx/UpdateListItems": return updateListItems(call, r.user);
			case "copy.asmx/GetItem": return getItem(call);
			case "copy.asmx/CopyIntoItems": return copyIntoItems(call, r.user);
			case "imaging.asmx/Upload": return upload(call, r);
			case "people.asmx/SearchPrincipals": return searchPrincipals(call);
			case "authentication.asmx/Mode":
				return "<ModeResponse xmlns=\"" + SP + "\"><ModeResult>" + site.mode + "</ModeResult></ModeResponse>";
			case "authentication.asmx/Login": return login(call, r);
			default:
				return service.equals("usergroup.asmx") ? userGroup(method, call) : null;
		}
	}

	// ---- lists.asmx

	private SpList list(Element call) throws Fault {
		SpList l = site.list(SharePointStandIn.text(call, "listName"));
		if (l == null)
			throw new Fault("List does not exist. The page you selected contains a list that does not exist. It may have been deleted by another user.", "0x82000006");
		return l;
	}

	private Object[] document(Element call, String param) throws Fault {
		String url = SharePointStandIn.text(call, param);
		Object[] loc = url == null ? null : site.locate(url);
		Item it = loc == null ? null : ((SpList) loc[0]).byFile((String) loc[1]);
		if (it == null || !site.file((SpList) loc[0], it).isFile())
			throw new Fault("File Not Found.", "0x80070002");
		return new Object[] { loc[0], it };
	}

	private String getListItems(Element call) throws Fault {
		SpList l = list(call);
		Element query = SharePointStandIn.child(call, "Query");
		Element where = query == null ? null : SharePointStandIn.child(query, "Where");
		Element orderBy = query == null ? null : SharePointStandIn.child(query, "OrderBy");
		List<Item> rows = new ArrayList<>();
		for (Item it : l.items) {
			Element cond = where == null ? null : firstElement(where);
			if (cond == null || matches(l, it, cond))
				rows.add(it);
		}
		Comparator<Item> order = null;
		for (Element f : orderBy == null ? new ArrayList<Element>() : SharePointStandIn.children(orderBy, "FieldRef")) {
			final String name = f.getAttribute("Name");
			checkField(l, name);
			final boolean descending = "false".equalsIgnoreCase(f.getAttribute("Ascending"));
			Comparator<Item> c = (a, b) -> compareNullable(value(l, a, name), value(l, b, name), l.fieldType(name));
			c = descending ? c.reversed() : c;
			order = order == null ? c : order.thenComparing(c);
		}
		if (order != null)
			rows.sort(order);
		String limit = SharePointStandIn.text(call, "rowLimit");
		if (limit != null && !limit.trim().isEmpty()) {
			long n = Long.parseLong(limit.trim());
			if (n > 0 && n < rows.size())
				rows = rows.subList(0, (int) n);
		}
		Set<String> viewFields = null;
		Element vf = SharePointStandIn.child(call, "ViewFields");
		if (vf != null && !SharePointStandIn.children(vf, "FieldRef").isEmpty()) {
			viewFields = new HashSet<>();
			for (Element f : SharePointStandIn.children(vf, "FieldRef"))
				viewFields.add(f.getAttribute("Name"));
		}
		StringBuilder sb = new StringBuilder("<GetListItemsResponse xmlns=\"" + SP + "\"><GetListItemsResult>"
				+ "<listitems xmlns:s=\"uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882\" xmlns:dt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\""
				+ " xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><rs:data ItemCount=\"" + rows.size() + "\">");
		for (Item it : rows)
			sb.append(row(l, it, viewFields, ""));
		return sb.append("</rs:data></listitems></GetListItemsResult></GetListItemsResponse>").toString();
	}

	/** One z:row with the ows_ attributes SharePoint gives a list item or a library document. */
	String row(SpList l, Item it, Set<String> viewFields, String xmlns) {
		Map<String, String> a = new LinkedHashMap<>();
		a.put("ID", String.valueOf(it.id));
		for (Map.Entry<String, String> e : it.values.entrySet())
			if (viewFields == null || viewFields.contains(e.getKey()))
				a.put(e.getKey(), e.getValue());
		a.put("Created", it.created);
		a.put("Modified", it.modified);
		User author = it.author == null ? null : site.user(it.author);
		if (author != null)
			a.put("Author", author.id + ";#" + author.display);
		a.put("UniqueId", it.id + ";#" + it.uniqueId);
		a.put("FSObjType", it.id + ";#0");
		a.put("owshiddenversion", String.valueOf(it.version));
		if (it.file != null) {
			String leaf = it.file.substring(it.file.lastIndexOf('/') + 1);
			a.put("FileLeafRef", it.id + ";#" + leaf);
			a.put("FileRef", it.id + ";#" + site.fileRef(l, it));
			a.put("DocIcon", leaf.contains(".") ? leaf.substring(leaf.lastIndexOf('.') + 1).toLowerCase() : "");
			a.put("Created_x0020_Date", it.id + ";#" + it.created);
			a.put("File_x0020_Size", it.id + ";#" + site.file(l, it).length());
			User out = it.checkoutUser == null ? null : site.user(it.checkoutUser);
			if (out != null)
				a.put("CheckoutUser", out.expanded());
		}
		StringBuilder sb = new StringBuilder("<z:row").append(xmlns);
		for (Map.Entry<String, String> e : a.entrySet())
			if (e.getValue() != null && !e.getValue().isEmpty())
				sb.append(" ows_").append(e.getKey()).append("=\"").append(SharePointStandIn.esc(e.getValue())).append('"');
		return sb.append(" />").toString();
	}

	/** The value CAML sees for a field of an item, null when the item has none. */
	private String value(SpList l, Item it, String field) {
		switch (field) {
			case "ID": return String.valueOf(it.id);
			case "Created": case "Created_x0020_Date": return it.created;
			case "Modified": case "Last_x0020_Modified": return it.modified;
			case "FileLeafRef": return it.file == null ? null : it.file.substring(it.file.lastIndexOf('/') + 1);
			case "FileRef": return it.file == null ? null : "/" + site.fileRef(l, it);
			case "CheckoutUser": {
				User u = it.checkoutUser == null ? null : site.user(it.checkoutUser);
				return u == null ? it.checkoutUser : u.display;
			}
			case "Author": {
				User u = it.author == null ? null : site.user(it.author);
				return u == null ? it.author : u.display;
			}
			default: return it.values.get(field);
		}
	}

	private static final Set<String> SYSTEM = new HashSet<>(java.util.Arrays.asList("ID", "Created", "Created_x0020_Date", "Modified",
			"Last_x0020_Modified", "FileLeafRef", "FileRef", "CheckoutUser", "Author", "Editor", "DocIcon", "UniqueId", "FSObjType",
			"ContentType", "MetaInfo", "owshiddenversion", "LinkFilename", "LinkTitle"));

	private static void checkField(SpList l, String name) throws Fault {
		if (!l.fields.containsKey(name) && !SYSTEM.contains(name))
			throw new Fault(NOT_INSTALLED, "0x81020014");
	}

	private static Element firstElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	/** Evaluates one CAML condition: And, Or, Eq, Neq, Lt, Gt, Leq, Geq, Contains, BeginsWith, IsNull, IsNotNull, In. */
	private boolean matches(SpList l, Item it, Element cond) throws Fault {
		String op = cond.getLocalName();
		if (op.equals("And") || op.equals("Or")) {
			boolean and = op.equals("And");
			for (Node n = cond.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && matches(l, it, (Element) n) != and)
					return !and;
			return and;
		}
		Element ref = SharePointStandIn.child(cond, "FieldRef");
		if (ref == null)
			throw new Fault("Cannot complete this action. Please try again.", "0x80004005");
		String field = ref.getAttribute("Name");
		checkField(l, field);
		String v = value(l, it, field);
		if (op.equals("IsNull"))
			return v == null || v.isEmpty();
		if (op.equals("IsNotNull"))
			return v != null && !v.isEmpty();
		List<Element> values = new ArrayList<>();
		Element valueList = SharePointStandIn.child(cond, "Values");
		for (Node n = (valueList == null ? cond : valueList).getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getLocalName().equals("Value"))
				values.add((Element) n);
		if (values.isEmpty())
			throw new Fault("Cannot complete this action. Please try again.", "0x80004005");
		String wanted = values.get(0).getTextContent();
		String type = values.get(0).hasAttribute("Type") ? values.get(0).getAttribute("Type") : l.fieldType(field);
		if (op.equals("Neq"))
			return v == null || compare(v, wanted, type) != 0;
		if (v == null)
			return false;
		switch (op) {
			case "Eq": return compare(v, wanted, type) == 0;
			case "Lt": return compare(v, wanted, type) < 0;
			case "Gt": return compare(v, wanted, type) > 0;
			case "Leq": return compare(v, wanted, type) <= 0;
			case "Geq": return compare(v, wanted, type) >= 0;
			case "Contains": return v.toLowerCase().contains(wanted.toLowerCase());
			case "BeginsWith": return v.toLowerCase().startsWith(wanted.toLowerCase());
			case "In":
				for (Element e : values)
					if (compare(v, e.getTextContent(), type) == 0)
						return true;
				return false;
			default:
				throw new Fault("Cannot complete this action. Please try again. (" + op + ")", "0x80004005");
		}
	}

	/** Numbers as numbers, dates by their day (no IncludeTimeValue), other text without case. */
	static int compare(String a, String b, String type) {
		if (type.matches("(?i)Integer|Number|Counter|Currency")) {
			try {
				return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
			} catch (NumberFormatException e) {
				// falls back to text
			}
		}
		if (type.equalsIgnoreCase("DateTime") && a.length() >= 10 && b.length() >= 10)
			return a.substring(0, 10).compareTo(b.substring(0, 10));
		return a.compareToIgnoreCase(b);
	}

	private static int compareNullable(String a, String b, String type) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		return compare(a, b, type);
	}

	private String getList(Element call) throws Fault {
		SpList l = list(call);
		StringBuilder sb = new StringBuilder("<GetListResponse xmlns=\"" + SP + "\"><GetListResult><List ID=\"" + l.guid + "\" Title=\""
				+ SharePointStandIn.esc(l.title) + "\" ServerTemplate=\"" + (l.library ? 101 : 100) + "\" BaseType=\"" + (l.library ? 1 : 0)
				+ "\" ItemCount=\"" + l.items.size() + "\" EnableVersioning=\"" + (l.versioning ? "True" : "False")
				+ "\" EnableMinorVersion=\"" + (l.minorVersions ? "True" : "False") + "\" RootFolder=\""
				+ SharePointStandIn.esc(site.sitePath + "/" + l.title) + "\" WebFullUrl=\"" + site.sitePath + "\"><Fields>");
		for (Map.Entry<String, String> f : l.fields.entrySet())
			sb.append("<Field Name=\"").append(f.getKey()).append("\" StaticName=\"").append(f.getKey()).append("\" DisplayName=\"")
					.append(SharePointStandIn.esc(f.getKey().replace("_x0020_", " "))).append("\" Type=\"").append(f.getValue()).append("\" />");
		return sb.append("</Fields></List></GetListResult></GetListResponse>").toString();
	}

	private String checkOut(Element call, User user) throws Fault {
		Object[] doc = document(call, "pageUrl");
		Item it = (Item) doc[1];
		if (it.checkoutUser != null && !it.checkoutUser.equalsIgnoreCase(user.login())) {
			User other = site.user(it.checkoutUser);
			throw new Fault("The file \"" + site.fileRef((SpList) doc[0], it) + "\" is checked out for editing by "
					+ (other == null ? it.checkoutUser : other.display) + ".", "0x80070005");
		}
		it.checkoutUser = user.login();
		return "<CheckOutFileResponse xmlns=\"" + SP + "\"><CheckOutFileResult>true</CheckOutFileResult></CheckOutFileResponse>";
	}

	private Item ownCheckout(Object[] doc, User user) throws Fault {
		Item it = (Item) doc[1];
		if (it.checkoutUser == null)
			throw new Fault("The file \"" + site.fileRef((SpList) doc[0], it) + "\" is not checked out.", "0x80070005");
		if (!it.checkoutUser.equalsIgnoreCase(user.login()))
			throw new Fault("The file \"" + site.fileRef((SpList) doc[0], it) + "\" is checked out for editing by " + it.checkoutUser + ".", "0x80070005");
		return it;
	}

	private String undoCheckOut(Element call, User user) throws Fault {
		ownCheckout(document(call, "pageUrl"), user).checkoutUser = null;
		return "<UndoCheckOutResponse xmlns=\"" + SP + "\"><UndoCheckOutResult>true</UndoCheckOutResult></UndoCheckOutResponse>";
	}

	private String checkIn(Element call, User user) throws Fault {
		Item it = ownCheckout(document(call, "pageUrl"), user);
		it.checkoutUser = null;
		it.version++;
		it.modified = SiteData.now();
		return "<CheckInFileResponse xmlns=\"" + SP + "\"><CheckInFileResult>true</CheckInFileResult></CheckInFileResponse>";
	}

	private String updateListItems(Element call, User user) throws Fault {
		SpList l = list(call);
		Element batch = SharePointStandIn.child(call, "Batch");
		if (batch == null)
			throw new Fault("Cannot complete this action. Please try again.", "0x80004005");
		boolean stopOnError = !"Continue".equalsIgnoreCase(batch.getAttribute("OnError"));
		StringBuilder sb = new StringBuilder("<UpdateListItemsResponse xmlns=\"" + SP + "\"><UpdateListItemsResult><Results>");
		for (Element m : SharePointStandIn.children(batch, "Method")) {
			String cmd = m.getAttribute("Cmd");
			Map<String, String> fields = new LinkedHashMap<>();
			for (Element f : SharePointStandIn.children(m, "Field"))
				fields.put(f.getAttribute("Name"), f.getTextContent());
			String error = null, code = "0x00000000";
			Item it = null;
			try {
				for (String name : fields.keySet())
					checkField(l, name);
				if (cmd.equals("New")) {
					if (l.library)
						throw new Fault("To add an item to a document library, use SPFileCollection.Add()", "0x80070057");
					it = site.newItem(l, null, user.login());
				} else if (cmd.equals("Update") || cmd.equals("Delete")) {
					String id = fields.get("ID");
					it = id == null ? null : l.byId(parseId(id));
					if (it == null)
						throw new Fault("Item does not exist. It may have been deleted by another user.", "0x81020016");
				} else
					throw new Fault("Invalid Cmd: " + cmd, "0x80070057");
				if (cmd.equals("Delete")) {
					l.items.remove(it);
					if (it.file != null)
						site.file(l, it).delete();
				} else {
					for (Map.Entry<String, String> f : fields.entrySet())
						if (!SYSTEM.contains(f.getKey()))
							it.values.put(f.getKey(), f.getValue());
					if (cmd.equals("Update")) {
						it.modified = SiteData.now();
						it.version++;
					}
				}
			} catch (Fault f) {
				error = f.getMessage();
				code = f.code;
			}
			sb.append("<Result ID=\"").append(SharePointStandIn.esc(m.getAttribute("ID"))).append(',').append(SharePointStandIn.esc(cmd))
					.append("\"><ErrorCode>").append(code).append("</ErrorCode>");
			if (error != null)
				sb.append("<ErrorText>").append(SharePointStandIn.esc(error)).append("</ErrorText>");
			else if (!cmd.equals("Delete"))
				sb.append("<ID />").append(row(l, it, null, " xmlns:z=\"#RowsetSchema\""));
			sb.append("</Result>");
			if (error != null && stopOnError)
				break;
		}
		return sb.append("</Results></UpdateListItemsResult></UpdateListItemsResponse>").toString();
	}

	private static int parseId(String id) {
		try {
			return Integer.parseInt(id.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	// ---- copy.asmx, imaging.asmx

	private String getItem(Element call) throws Fault {
		StringBuilder sb = new StringBuilder("<GetItemResponse xmlns=\"" + SP + "\"><GetItemResult>0</GetItemResult><Fields>");
		String url = SharePointStandIn.text(call, "Url");
		Object[] loc = url == null ? null : site.locate(url);
		Item it = loc == null ? null : ((SpList) loc[0]).byFile((String) loc[1]);
		if (it == null || !site.file((SpList) loc[0], it).isFile())
			return sb.append("</Fields></GetItemResponse>").toString(); // nothing found: no Stream
		SpList l = (SpList) loc[0];
		for (Map.Entry<String, String> e : it.values.entrySet())
			sb.append("<FieldInformation Type=\"").append(l.fieldType(e.getKey())).append("\" DisplayName=\"")
					.append(SharePointStandIn.esc(e.getKey().replace("_x0020_", " "))).append("\" InternalName=\"").append(e.getKey())
					.append("\" Value=\"").append(SharePointStandIn.esc(e.getValue())).append("\" />");
		sb.append("<FieldInformation Type=\"Counter\" DisplayName=\"ID\" InternalName=\"ID\" Value=\"").append(it.id).append("\" />");
		sb.append("<FieldInformation Type=\"DateTime\" DisplayName=\"Modified\" InternalName=\"Modified\" Value=\"").append(it.modified).append("\" />");
		byte[] content;
		try {
			content = java.nio.file.Files.readAllBytes(site.file(l, it).toPath());
		} catch (java.io.IOException e) {
			throw new Fault(e.getMessage(), "0x80070002");
		}
		return sb.append("</Fields><Stream>").append(Base64.getEncoder().encodeToString(content)).append("</Stream></GetItemResponse>").toString();
	}

	private String copyIntoItems(Element call, User user) throws Fault {
		String stream = SharePointStandIn.text(call, "Stream");
		byte[] content = Base64.getMimeDecoder().decode(stream == null ? "" : stream);
		Element destinations = SharePointStandIn.child(call, "DestinationUrls");
		Element fieldsElement = SharePointStandIn.child(call, "Fields");
		StringBuilder results = new StringBuilder();
		boolean failed = false;
		for (Element d : destinations == null ? new ArrayList<Element>() : SharePointStandIn.children(destinations, "string")) {
			String url = d.getTextContent().trim();
			Object[] loc = site.locate(url);
			String code = "Success", message = null;
			if (loc == null || !((SpList) loc[0]).library || ((String) loc[1]).isEmpty()) {
				code = "DestinationInvalid";
				message = "The Copy web service method must be called on the same domain that contains the destination url.";
			} else {
				SpList l = (SpList) loc[0];
				Item existing = l.byFile((String) loc[1]);
				if (existing != null && existing.checkoutUser != null && !existing.checkoutUser.equalsIgnoreCase(user.login())) {
					code = "DestinationCheckedOut";
					message = "The file is checked out for editing by " + existing.checkoutUser + ".";
				} else {
					try {
						Item it = site.putFile(l, (String) loc[1], content, user.login());
						if (fieldsElement != null)
							for (Element f : SharePointStandIn.children(fieldsElement, "FieldInformation"))
								if (l.fields.containsKey(f.getAttribute("InternalName")) && f.hasAttribute("Value"))
									it.values.put(f.getAttribute("InternalName"), f.getAttribute("Value"));
					} catch (java.io.IOException e) {
						code = "Unknown";
						message = e.getMessage();
					}
				}
			}
			failed |= message != null;
			results.append("<CopyResult ErrorCode=\"").append(code).append('"')
					.append(message == null ? "" : " ErrorMessage=\"" + SharePointStandIn.esc(message) + "\"")
					.append(" DestinationUrl=\"").append(SharePointStandIn.esc(url)).append("\" />");
		}
		return "<CopyIntoItemsResponse xmlns=\"" + SP + "\"><CopyIntoItemsResult>" + (failed ? 1 : 0)
				+ "</CopyIntoItemsResult><Results>" + results + "</Results></CopyIntoItemsResponse>";
	}

	private String upload(Element call, Req r) throws Fault {
		SpList l = site.list(SharePointStandIn.text(call, "strListName"));
		if (l == null || !l.library)
			throw new Fault("List does not exist.", "0x82000006");
		String folder = String.valueOf(SharePointStandIn.text(call, "strFolder")).trim();
		String name = String.valueOf(SharePointStandIn.text(call, "fileName")).trim();
		if (name.isEmpty() || name.matches(".*[\\\\/:*?\"<>|#%].*"))
			throw new Fault("The file name is invalid.", "0x80070057");
		String file = folder.isEmpty() ? name : folder + "/" + name;
		if (l.byFile(file) != null && !"true".equalsIgnoreCase(String.valueOf(SharePointStandIn.text(call, "fOverWriteIfExist")).trim()))
			throw new Fault("A file with the name " + file + " already exists.", "0x8107140d");
		String bytes = SharePointStandIn.text(call, "bytes");
		byte[] content = Base64.getMimeDecoder().decode(bytes == null ? "" : bytes);
		try {
			site.putFile(l, file, content, r.user.login());
		} catch (java.io.IOException e) {
			throw new Fault(e.getMessage(), "0x80004005");
		}
		String url = r.base + site.sitePath + "/" + l.title + "/" + file;
		return "<UploadResponse xmlns=\"" + OIS + "\"><UploadResult><Upload Url=\"" + SharePointStandIn.esc(url.replace(" ", "%20"))
				+ "\" xmlns=\"\" /></UploadResult></UploadResponse>";
	}

	// ---- UserGroup.asmx, People.asmx

	private String userGroup(String method, Element call) {
		List<User> users = new ArrayList<>();
		List<String> groups = new ArrayList<>();
		for (User u : site.users)
			for (String g : u.groups)
				if (!groups.contains(g))
					groups.add(g);
		switch (method) {
			case "GetUserCollectionFromSite": case "GetUserCollectionFromWeb": case "GetAllUserCollectionFromWeb":
				users.addAll(site.users);
				groups.clear();
				break;
			case "GetUserCollectionFromGroup": {
				String g = SharePointStandIn.text(call, "groupName");
				for (User u : site.users)
					for (String ug : u.groups)
						if (ug.equalsIgnoreCase(String.valueOf(g)))
							users.add(u);
				groups.clear();
				break;
			}
			case "GetGroupCollectionFromSite": case "GetGroupCollectionFromWeb":
				break;
			case "GetGroupCollectionFromUser": {
				User u = site.user(String.valueOf(SharePointStandIn.text(call, "userLoginName")));
				groups.clear();
				if (u != null)
					groups.addAll(u.groups);
				break;
			}
			default:
				return null;
		}
		StringBuilder sb = new StringBuilder("<" + method + "Response xmlns=\"" + DIRECTORY + "\"><" + method + "Result><" + method + ">");
		if (method.startsWith("Get") && method.contains("UserCollection")) {
			sb.append("<Users>");
			for (User u : users)
				sb.append("<User ID=\"").append(u.id).append("\" Sid=\"S-1-5-21-1000-").append(1000 + u.id).append("\" Name=\"")
						.append(SharePointStandIn.esc(u.display)).append("\" LoginName=\"").append(SharePointStandIn.esc(u.login()))
						.append("\" Email=\"").append(SharePointStandIn.esc(u.email))
						.append("\" Notes=\"\" IsSiteAdmin=\"False\" IsDomainGroup=\"False\" Flags=\"0\" />");
			sb.append("</Users>");
		} else {
			sb.append("<Groups>");
			for (int i = 0; i < groups.size(); i++)
				sb.append("<Group ID=\"").append(100 + i).append("\" Name=\"").append(SharePointStandIn.esc(groups.get(i)))
						.append("\" Description=\"\" OwnerID=\"1\" OwnerIsUser=\"True\" />");
			sb.append("</Groups>");
		}
		return sb.append("</" + method + "></" + method + "Result></" + method + "Response>").toString();
	}

	private String searchPrincipals(Element call) {
		String text = String.valueOf(SharePointStandIn.text(call, "searchText")).toLowerCase();
		String max = SharePointStandIn.text(call, "maxResults");
		int limit = max == null || max.trim().isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(max.trim());
		StringBuilder sb = new StringBuilder("<SearchPrincipalsResponse xmlns=\"" + SP + "\"><SearchPrincipalsResult>");
		int n = 0;
		for (User u : site.users)
			if (n < limit && (u.display.toLowerCase().contains(text) || u.login().toLowerCase().contains(text) || u.email.toLowerCase().contains(text))) {
				n++;
				sb.append("<PrincipalInfo><AccountName>").append(SharePointStandIn.esc(u.login())).append("</AccountName><UserInfoID>").append(u.id)
						.append("</UserInfoID><DisplayName>").append(SharePointStandIn.esc(u.display)).append("</DisplayName><Email>")
						.append(SharePointStandIn.esc(u.email)).append("</Email><Department /><Title /><IsResolved>true</IsResolved>")
						.append("<PrincipalType>User</PrincipalType></PrincipalInfo>");
			}
		return sb.append("</SearchPrincipalsResult></SearchPrincipalsResponse>").toString();
	}

	// ---- authentication.asmx

	private String login(Element call, Req r) {
		User u = site.check(null, String.valueOf(SharePointStandIn.text(call, "username")), String.valueOf(SharePointStandIn.text(call, "password")));
		String error = "PasswordNotMatch";
		if (u != null) {
			r.setCookies.add("FedAuth=" + server.issueToken(u) + "; path=/; HttpOnly");
			error = "NoError";
		}
		return "<LoginResponse xmlns=\"" + SP + "\"><LoginResult><CookieName>FedAuth</CookieName><ErrorCode>" + error
				+ "</ErrorCode><TimeoutSeconds>1800</TimeoutSeconds></LoginResult></LoginResponse>";
	}
}
