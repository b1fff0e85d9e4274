/*
 * Stand-in for the ksoap2 library: the SOAP 1.1 envelope. It writes the Envelope/Body frame of a
 * request around bodyOut and reads a reply's Body into bodyIn, or throws a SoapFault.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	/** Written as the envelope's encodingStyle attribute when set. */
	public String encodingStyle;
	/** The object written into the request Body. */
	public Object bodyOut;
	/** The first element of the reply Body, read by the subclass. */
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	/** The whole request document as text. */
	public String writeRequest() {
		StringBuilder out = new StringBuilder();
		out.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		out.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:v=\"").append(ENV).append("\"");
		if (encodingStyle != null)
			out.append(" v:encodingStyle=\"").append(escape(encodingStyle)).append("\"");
		out.append("><v:Header />");
		out.append("<v:Body>");
		writeBody(out);
		out.append("</v:Body></v:Envelope>");
		return out.toString();
	}

	/** Subclasses write bodyOut here. */
	protected void writeBody(StringBuilder out) {
	}

	/** Parses a reply document. A Fault in the Body throws; otherwise readBody gets its element. */
	public void parseResponse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			doc = builder.parse(in);
		} catch (Exception e) {
			throw new IOException("unreadable SOAP reply: " + e.getMessage(), e);
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		if (body == null)
			throw new IOException("SOAP reply without Body");
		Element content = firstChild(body, null);
		if (content != null && ENV.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
			SoapFault fault = new SoapFault();
			fault.faultcode = childText(content, "faultcode");
			fault.faultstring = childText(content, "faultstring");
			fault.faultactor = childText(content, "faultactor");
			throw fault;
		}
		bodyIn = content == null ? null : readBody(content);
	}

	/** Subclasses turn the Body's first element into an object. */
	protected Object readBody(Element element) {
		return element.getTextContent();
	}

	/** The first child element with this local name, or the first child element when name is null. */
	protected static Element firstChild(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n))))
				return (Element) n;
		}
		return null;
	}

	protected static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static String childText(Element parent, String name) {
		Element e = firstChild(parent, name);
		return e == null ? null : e.getTextContent();
	}

	public static String escape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\r': b.append("&#13;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
}
