/*
 * Stand-in for a SharePoint site's content (test scope): the users, the lists and document libraries
 * with their items, the documents kept as plain files in one folder per library, and the check-outs.
 * Loaded from site.xml and users.txt in a working copy of the data folder (stubs/data/sharepoint).
 */
package ellefen.stubs.sharepoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

class SiteData {

	static class User {
		int id;
		String domain = "";
		String name;
		String password;
		String display;
		String email;
		List<String> groups = new ArrayList<>();

		String login() {
			return domain.isEmpty() ? name : domain + "\\" + name;
		}

		/** "3;#Alice Archer,#TEST\alice,#alice@...,#,#Alice Archer": a user field as ExpandUserField gives it. */
		String expanded() {
			return id + ";#" + display + ",#" + login() + ",#" + email + ",#,#" + display;
		}
	}

	static class Item {
		int id;
		String file; // path inside the library folder, null for a plain list item
		String uniqueId;
		String created;
		String modified;
		String author;
		String checkoutUser; // login, null when not checked out
		int version = 1;
		final LinkedHashMap<String, String> values = new LinkedHashMap<>();
	}

	static class SpList {
		String title;
		String guid;
		boolean library;
		boolean versioning;
		boolean minorVersions;
		final LinkedHashMap<String, String> fields = new LinkedHashMap<>(); // internal name -> type
		final List<Item> items = new ArrayList<>();
		int nextId = 1;
		File folder;

		Item byFile(String file) {
			for (Item i : items)
				if (i.file != null && i.file.equalsIgnoreCase(file))
					return i;
			return null;
		}

		Item byId(int id) {
			for (Item i : items)
				if (i.id == id)
					return i;
			return null;
		}

		String fieldType(String internal) {
			String t = fields.get(internal);
			return t == null ? "Text" : t;
		}
	}

	static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	final File dir;
	String sitePath = "/sites/test";
	String version = "14.0.0.4762";
	String mode = "Windows";
	final List<User> users = new ArrayList<>();
	final Map<String, SpList> lists = new LinkedHashMap<>();

	SiteData(File dir) throws Exception {
		this.dir = dir;
		loadUsers(new File(dir, "users.txt"));
		Element site = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dir, "site.xml")).getDocumentElement();
		if (site.hasAttribute("path"))
			sitePath = site.getAttribute("path");
		if (site.hasAttribute("version"))
			version = site.getAttribute("version");
		if (site.hasAttribute("mode"))
			mode = site.getAttribute("mode");
		NodeList listNodes = site.getElementsByTagName("List");
		for (int i = 0; i < listNodes.getLength(); i++)
			loadList((Element) listNodes.item(i));
	}

	/** One user a line: login|password|display name|e-mail|group,group; '#' starts a comment. */
	private void loadUsers(File f) throws IOException {
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] p = line.split("\\|", -1);
			User u = new User();
			u.id = users.size() + 1;
			int slash = p[0].indexOf('\\');
			u.domain = slash < 0 ? "" : p[0].substring(0, slash);
			u.name = p[0].substring(slash + 1);
			u.password = p[1];
			u.display = p.length > 2 ? p[2] : u.name;
			u.email = p.length > 3 ? p[3] : "";
			if (p.length > 4 && !p[4].trim().isEmpty())
				for (String g : p[4].split(","))
					u.groups.add(g.trim());
			users.add(u);
		}
	}

	private void loadList(Element e) throws IOException {
		SpList l = new SpList();
		l.title = e.getAttribute("Title");
		l.guid = "{" + UUID.nameUUIDFromBytes(l.title.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase() + "}";
		l.library = "true".equalsIgnoreCase(e.getAttribute("Library"));
		l.versioning = "true".equalsIgnoreCase(e.getAttribute("EnableVersioning"));
		l.minorVersions = "true".equalsIgnoreCase(e.getAttribute("EnableMinorVersion"));
		l.fields.put("Title", "Text");
		NodeList fields = e.getElementsByTagName("Field");
		for (int i = 0; i < fields.getLength(); i++) {
			Element f = (Element) fields.item(i);
			l.fields.put(f.getAttribute("Name"), f.hasAttribute("Type") ? f.getAttribute("Type") : "Text");
		}
		l.folder = new File(dir, l.title);
		if (l.library)
			l.folder.mkdirs();
		NodeList items = e.getElementsByTagName("Item");
		for (int i = 0; i < items.getLength(); i++) {
			Element ie = (Element) items.item(i);
			Item it = newItem(l, ie.hasAttribute("File") ? ie.getAttribute("File") : null, ie.getAttribute("Author"));
			NamedNodeMap attrs = ie.getAttributes();
			for (int a = 0; a < attrs.getLength(); a++) {
				String n = attrs.item(a).getNodeName(), v = attrs.item(a).getNodeValue();
				if (n.equals("Created"))
					it.created = v;
				else if (n.equals("Modified"))
					it.modified = v;
				else if (n.equals("CheckoutUser"))
					it.checkoutUser = v;
				else if (!n.equals("File") && !n.equals("Author"))
					it.values.put(n, v);
			}
		}
		// documents put into the folder by hand get an item of their own
		if (l.library)
			for (File f : listFiles(l.folder, ""))
				if (l.byFile(f.getPath()) == null)
					newItem(l, f.getPath(), "");
		lists.put(l.title.toLowerCase(), l);
	}

	private static List<File> listFiles(File folder, String prefix) {
		List<File> result = new ArrayList<>();
		File[] children = folder.listFiles();
		if (children != null)
			for (File c : children) {
				String rel = prefix.isEmpty() ? c.getName() : prefix + "/" + c.getName();
				if (c.isDirectory())
					result.addAll(listFiles(c, rel));
				else
					result.add(new File(rel));
			}
		return result;
	}

	static String now() {
		synchronized (STAMP) {
			return STAMP.format(new Date());
		}
	}

	Item newItem(SpList l, String file, String author) {
		Item it = new Item();
		it.id = l.nextId++;
		it.file = file;
		it.uniqueId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
		it.created = now();
		it.modified = it.created;
		it.author = author;
		if (file != null && !it.values.containsKey("Title")) {
			String leaf = file.substring(file.lastIndexOf('/') + 1);
			it.values.put("Title", leaf.contains(".") ? leaf.substring(0, leaf.lastIndexOf('.')) : leaf);
		}
		l.items.add(it);
		return it;
	}

	SpList list(String titleOrGuid) {
		if (titleOrGuid == null)
			return null;
		SpList l = lists.get(titleOrGuid.trim().toLowerCase());
		if (l == null)
			for (SpList c : lists.values())
				if (c.guid.equalsIgnoreCase(titleOrGuid.trim()))
					return c;
		return l;
	}

	User user(String name) {
		for (User u : users)
			if (u.name.equalsIgnoreCase(name) || u.login().equalsIgnoreCase(name) || u.email.equalsIgnoreCase(name))
				return u;
		return null;
	}

	/** The user a login names, when the password is that user's; the domain, if any, must match. */
	User check(String domain, String name, String password) {
		int slash = name.indexOf('\\');
		if (slash >= 0) {
			domain = name.substring(0, slash);
			name = name.substring(slash + 1);
		}
		User u = user(name);
		if (u == null || !u.password.equals(password))
			return null;
		if (domain != null && !domain.isEmpty() && !u.domain.isEmpty() && !u.domain.equalsIgnoreCase(domain))
			return null;
		return u;
	}

	/** A site-relative or absolute URL's path split into {list, file}; null outside the site. */
	Object[] locate(String url) {
		String path = url;
		int scheme = path.indexOf("://");
		if (scheme >= 0) {
			int slash = path.indexOf('/', scheme + 3);
			path = slash < 0 ? "/" : path.substring(slash);
		}
		try {
			path = java.net.URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			// a stray '%' leaves the path as given
		}
		if (!path.startsWith("/"))
			path = "/" + path;
		if (!path.toLowerCase().startsWith(sitePath.toLowerCase() + "/"))
			return null;
		String rest = path.substring(sitePath.length() + 1);
		int slash = rest.indexOf('/');
		SpList l = list(slash < 0 ? rest : rest.substring(0, slash));
		if (l == null)
			return null;
		return new Object[] { l, slash < 0 ? "" : rest.substring(slash + 1) };
	}

	File file(SpList l, Item it) {
		return new File(l.folder, it.file);
	}

	/** Puts a document into a library: a new item for a new file, a new version for a known one. */
	Item putFile(SpList l, String file, byte[] content, String author) throws IOException {
		Item it = l.byFile(file);
		if (it == null)
			it = newItem(l, file, author);
		else {
			it.version++;
			it.modified = now();
		}
		File f = file(l, it);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return it;
	}

	/** Server-relative URL of an item's file without the leading '/', as ows_FileRef carries it. */
	String fileRef(SpList l, Item it) {
		return (sitePath + "/" + l.title + "/" + it.file).substring(1);
	}
}
