/*
 * Stand-in for the ksoap2 library: posts a SOAP 1.1 request over HTTPS to https://host:port/file
 * with a SOAPAction header (plain HttpsURLConnection, so the default SSL context and trust store
 * apply) and parses the reply into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

public class HttpsTransportSE {
	private String host;
	private int port;
	private String file;
	private int timeout;

	/** When true, the last request and reply are kept as text in requestDump and responseDump. */
	public boolean debug;
	public String requestDump;
	public String responseDump;

	public HttpsTransportSE(String host, int port, String file, int timeout) {
		this.host = host;
		this.port = port;
		this.file = file;
		this.timeout = timeout;
	}

	/**
	 * Sends the envelope's bodyOut and fills its bodyIn. A Fault in the reply throws SoapFault
	 * (also on an HTTP error status); an HTTP error without a SOAP reply throws IOException.
	 */
	public void call(String soapAction, SoapEnvelope envelope) throws IOException {
		String request = envelope.writeRequest();
		byte[] requestBytes = request.getBytes("UTF-8");
		if (debug) requestDump = request;

		String path = file.startsWith("/") ? file : "/" + file;
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https", host, port, path).openConnection();
		try {
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
			connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			connection.setFixedLengthStreamingMode(requestBytes.length);
			OutputStream os = connection.getOutputStream();
			os.write(requestBytes);
			os.close();

			int status = connection.getResponseCode();
			InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			byte[] reply = is == null ? new byte[0] : readAll(is);
			if (debug) responseDump = new String(reply, "UTF-8");
			if (status >= 400) {
				try {
					envelope.parseResponse(new ByteArrayInputStream(reply));
				} catch (SoapFault fault) {
					throw fault;
				} catch (IOException notSoap) {
				}
				throw new IOException("HTTP request failed, HTTP status: " + status);
			}
			envelope.parseResponse(new ByteArrayInputStream(reply));
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) != -1) out.write(buffer, 0, n);
		is.close();
		return out.toByteArray();
	}
}
