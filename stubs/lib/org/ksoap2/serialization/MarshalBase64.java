/*
 * Stand-in for the ksoap2 library: writes byte[] values as base64Binary text once registered on
 * an envelope.
 */
package org.ksoap2.serialization;

import java.util.Base64;

public class MarshalBase64 {
	public static final Class<?> BYTE_ARRAY_CLASS = byte[].class;

	public void register(SoapSerializationEnvelope envelope) {
		envelope.addMapping(SoapSerializationEnvelope.XSD, "base64Binary", BYTE_ARRAY_CLASS, this);
	}

	/** Base64 with no line breaks. */
	public String writeInstance(Object value) {
		return Base64.getEncoder().encodeToString((byte[]) value);
	}
}
