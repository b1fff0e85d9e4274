/*
 * Stand-in for the ksoap2 library: the envelope that writes a SoapObject request (properties as
 * child elements; KvmSerializable values as nested elements; mapped types such as byte[] through
 * their marshal) and reads the reply's Body element back as a SoapObject.
 */
package org.ksoap2.serialization;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/**
	 * True: the method element declares its namespace as the default one, so the parameters are
	 * qualified with it, as .NET services expect. False: only the method element is qualified.
	 */
	public boolean dotNet;

	private Map<Class<?>, MarshalBase64> marshals = new HashMap<Class<?>, MarshalBase64>();
	private Map<Class<?>, String> typeNames = new HashMap<Class<?>, String>();

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}

	public void addMapping(String namespace, String name, Class<?> clazz, MarshalBase64 marshal) {
		marshals.put(clazz, marshal);
		typeNames.put(clazz, name);
	}

	@Override
	protected void writeBody(StringBuilder out) {
		SoapObject method = (SoapObject) bodyOut;
		if (method == null) return;
		String tag = dotNet ? method.name : "n0:" + method.name;
		out.append("<").append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
				.append(escape(method.namespace)).append("\">");
		writeProperties(out, method);
		out.append("</").append(tag).append(">");
	}

	private void writeProperties(StringBuilder out, SoapObject object) {
		for (PropertyInfo info : object.properties)
			writeElement(out, info.name, info.value);
	}

	private void writeElement(StringBuilder out, String name, Object value) {
		if (value == null) {
			out.append("<").append(name).append(" i:nil=\"true\" />");
			return;
		}
		MarshalBase64 marshal = marshals.get(value.getClass());
		if (marshal != null) {
			out.append("<").append(name).append(" i:type=\"d:").append(typeNames.get(value.getClass())).append("\">")
					.append(marshal.writeInstance(value)).append("</").append(name).append(">");
		} else if (value instanceof SoapObject) {
			out.append("<").append(name).append(">");
			writeProperties(out, (SoapObject) value);
			out.append("</").append(name).append(">");
		} else if (value instanceof KvmSerializable) {
			KvmSerializable list = (KvmSerializable) value;
			out.append("<").append(name).append(">");
			for (int i = 0; i < list.getPropertyCount(); i++) {
				PropertyInfo info = new PropertyInfo();
				list.getPropertyInfo(i, new Hashtable<Object, Object>(), info);
				writeElement(out, info.name, list.getProperty(i));
			}
			out.append("</").append(name).append(">");
		} else if (value instanceof byte[]) {
			throw new RuntimeException("Cannot serialize byte[]: no marshal registered");
		} else {
			out.append("<").append(name).append(">").append(escape(value.toString()))
					.append("</").append(name).append(">");
		}
	}

	/** The Body's element becomes a SoapObject holding its child elements. */
	@Override
	protected Object readBody(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), localName(element));
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				object.addProperty(localName(n), readValue((Element) n));
		}
		return object;
	}

	/** An element with child elements becomes a SoapObject; a leaf its text, or null when nil. */
	private Object readValue(Element element) {
		if (firstChild(element, null) != null) return readBody(element);
		if ("true".equals(element.getAttributeNS(XSI, "nil"))) return null;
		return element.getTextContent();
	}
}
