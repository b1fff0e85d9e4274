/*
 * Stand-in for the ksoap2 library: name, type and value of one property of a SOAP object.
 */
package org.ksoap2.serialization;

public class PropertyInfo {
	public static final Class<?> STRING_CLASS = String.class;

	public String name;
	public Object type;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
