/*
 * Stand-in for the app's own web service (the data side): reads the users, organisations and form
 * packages of stubs/data/webservice. service.xml is read anew on every call, so a test may change a
 * copy of the data folder while the server runs.
 */
package ellefen.stubs.webservice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.stream.Stream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ServiceData {
	final File dir;
	final Element root;

	ServiceData(File dir) throws Exception {
		this.dir = dir;
		root = parse(new File(dir, "service.xml")).getDocumentElement();
	}

	static Document parse(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(file);
	}

	static String attr(Element e, String name, String fallback) {
		return e.hasAttribute(name) ? e.getAttribute(name) : fallback;
	}

	List<Element> users() {
		return elements(root.getElementsByTagName("user"));
	}

	List<Element> forms() {
		return elements(root.getElementsByTagName("form"));
	}

	static List<Element> elements(NodeList list) {
		List<Element> result = new ArrayList<>();
		for (int i = 0; i < list.getLength(); i++) result.add((Element) list.item(i));
		return result;
	}

	Element user(String name) {
		for (Element u : users()) if (u.getAttribute("name").equalsIgnoreCase(name)) return u;
		return null;
	}

	Element userById(String id) {
		for (Element u : users()) if (u.getAttribute("id").equals(id)) return u;
		return null;
	}

	Element userByGoogleAccount(String account) {
		for (Element u : users()) if (u.getAttribute("googleAccount").equalsIgnoreCase(account)) return u;
		return null;
	}

	static Element org(Element user) {
		return (Element) user.getParentNode();
	}

	Element form(String id) {
		for (Element f : forms()) if (f.getAttribute("id").equals(id)) return f;
		return null;
	}

	Element formByNowId(String nowId) {
		for (Element f : forms()) {
			if (f.getAttribute("ellefenNowId").equalsIgnoreCase(nowId) || f.getAttribute("id").equals(nowId)) return f;
		}
		return null;
	}

	/** The forms the user may install, in the order the user's forms attribute names them. */
	List<Element> formsOf(Element user) {
		List<Element> result = new ArrayList<>();
		for (String id : user.getAttribute("forms").trim().split("[\\s,]+")) {
			Element f = form(id);
			if (f != null) result.add(f);
		}
		return result;
	}

	File formDir(Element form) {
		return new File(dir, "forms/" + form.getAttribute("name"));
	}

	/** The part before the first '.' of clickInfoOriginal.xml's version, as the app compares it. */
	String serverVersion(Element form) {
		try {
			Document d = parse(new File(formDir(form), "clickInfoOriginal.xml"));
			String v = d.getElementsByTagName("version").item(0).getTextContent().trim();
			return v.contains(".") ? v.substring(0, v.indexOf('.')) : v;
		} catch (Exception e) {
			return "0";
		}
	}

	/** An attribute of the first //Submit/EMailSubmit of the form's info.xml, "no" without one. */
	String emailFlag(Element form, String name) {
		try {
			Document d = parse(new File(formDir(form), "info.xml"));
			NodeList l = d.getElementsByTagName("EMailSubmit");
			return l.getLength() == 0 ? "no" : attr((Element) l.item(0), name, "no");
		} catch (Exception e) {
			return "no";
		}
	}

	/** Whether one of these forms submits to this library with DAVAdapterSubmit overwriteAllowed="yes". */
	boolean overwriteAllowed(List<Element> forms, String url) {
		String wanted = url.replaceAll("/+$", "");
		for (Element form : forms) {
			try {
				NodeList l = parse(new File(formDir(form), "info.xml")).getElementsByTagName("DAVAdapterSubmit");
				for (int i = 0; i < l.getLength(); i++) {
					Element dav = (Element) l.item(i);
					if (dav.getTextContent().trim().replaceAll("/+$", "").equalsIgnoreCase(wanted)) {
						return attr(dav, "overwriteAllowed", "no").equalsIgnoreCase("yes");
					}
				}
			} catch (Exception e) {
				// a form without a readable info.xml does not name the library
			}
		}
		return false;
	}

	/** The files of a folder and its sub-folders, each entry named by its path in the folder ("images/logo.svg"). */
	static byte[] zipFolder(File folder) throws Exception {
		if (!folder.isDirectory()) throw new IllegalStateException("no folder " + folder);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out); Stream<Path> paths = Files.walk(folder.toPath())) {
			for (Path f : (Iterable<Path>) paths.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(folder.toPath().relativize(f).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(f));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}
}
