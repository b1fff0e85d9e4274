/*
 * Stand-in for the ksoap2 library: an element with a namespace, a name and ordered properties.
 * Used for the request's method element and for the reply's Body element, whose leaf children
 * are read as String values and nested children as SoapObjects.
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
	String namespace;
	String name;
	List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.value = value;
		info.type = value == null ? PropertyInfo.STRING_CLASS : value.getClass();
		return addProperty(info);
	}

	public SoapObject addProperty(PropertyInfo info) {
		properties.add(info);
		return this;
	}

	public Object getProperty(int index) {
		return properties.get(index).value;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(name).append("{");
		for (PropertyInfo p : properties)
			b.append(p.name).append("=").append(p.value).append("; ");
		return b.append("}").toString();
	}
}
