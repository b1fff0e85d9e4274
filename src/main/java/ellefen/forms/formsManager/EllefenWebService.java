/*
 * Sends SOAP 1.1 requests over HTTPS to a configured URL, runs each request on a new thread, and
 * blocks the calling thread until that thread finishes. callMethod adds every parameter as a
 * simple property. sendMail and InsertActivityForDevice use a fixed method name, register base64
 * marshalling, and wrap named array parameters in StringKvmSerializable or
 * ByteArrayKvmSerializable objects. Each method returns the first property of the response, the
 * SSLEXCEPTION marker when TLS fails, or null on a SOAP fault or any other caught error.
 * callMethod keeps its lock and result local to each call. The other two share the objReturn field
 * and the instance's monitor.
 */
package ellefen.forms.formsManager;

import android.util.Log;

import java.net.URL;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpsTransportSE;

/***
 * A SOAP call wrapper that runs each call on a worker thread and waits for its result.
 *
 */
public class EllefenWebService {
	private static String LOG_TAG = "EllefenWebService";
	/**
	 * Used both as the namespace of each outgoing SoapObject and, with the method name appended,
	 * as the SOAPAction of the call.
	 */
	private static String ELLEFEN_NAMESPACE = "http://secure.ellefen.com/";
	/**
	 * Only the host and the path part of this URL are used; the port is always 443.
	 */
	private String webUrl;
	/**
	 * Result slot shared by sendMail and InsertActivityForDevice: the worker writes it, then the
	 * caller reads it after its wait ends.
	 */
	private Object objReturn;
	public static String SESSION_EXPIRED = "SESSIONEXPIRED";
	/**
	 * Returned in place of a response when the call raises an SSLException, so callers can tell a
	 * TLS failure apart from the null of other errors.
	 */
	public static String SSLEXCEPTION = "sslexception";
	static {
		// install a default TLS context for all HTTPS connections
		try { 
		    // Passing null key and trust managers to init selects the platform's default managers,
		    // so this context verifies certificates in the default way.
		    SSLContext sc;
		    sc = SSLContext.getInstance("TLS");
		    sc.init(null, null, new SecureRandom());
		    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
		    // A failure is only printed, so the class still loads and HTTPS connections keep
		    // whatever default factory they already had.
		    e.printStackTrace();
		}
	}

	public EllefenWebService(String webUrl) {
		this.webUrl = webUrl;
	}
	/**
	 * Converts once with toString; a null argument throws here.
	 */
	public EllefenWebService(CharSequence webUrl) {
		this.webUrl = webUrl.toString();
	}
	
	/**
	 * Blocks until the worker ends, then returns its result. For example, webMethod "GetForms"
	 * with params {"sessionId": "abc"} sends GetForms with one sessionId property and returns
	 * property 0 of the reply.
	 */
	public Object callMethod(final String webMethod, final Hashtable<String, Object> params) {
		final Object lock = new Object();
		// Single-element arrays let the anonymous Runnable write results back through final
		// locals. The done flag lets the wait loop ignore wakeups that come before the worker
		// finishes.
		final Object[] result = new Object[1];
		final boolean[] done = new boolean[1];
		Thread worker = new Thread(new Runnable() {
			public void run() {
				SoapObject method = new SoapObject(ELLEFEN_NAMESPACE, webMethod);
				// With null params the method is sent with no properties. Hashtable enumeration
				// order is unspecified, so property order in the request can vary.
				if (params != null) {
					Enumeration<String> e = params.keys();
					while(e.hasMoreElements()) {
						String key = e.nextElement();
						method.addProperty(key, params.get(key));
					}
				}
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				envelope.setOutputSoapObject(method);
				// Switches ksoap2 to its .NET-compatible serialization mode for this envelope.
				envelope.dotNet = true;
				try{
					URL url = new URL(webUrl);
					// Host and path come from webUrl, the port is fixed at 443, and the timeout is
					// 30000 ms.
					HttpsTransportSE aht = new HttpsTransportSE(url.getHost(), 443, url.getFile(), 30000);
					aht.call(ELLEFEN_NAMESPACE + webMethod, envelope);
					SoapObject response = (SoapObject)envelope.bodyIn;
					// Only the first property of the response body is kept; any further properties
					// are dropped.
					Object returnObj = response.getProperty(0);
					result[0] = returnObj;
				}catch (SoapFault e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.faultstring);
					result[0] = null;
				}catch (SSLException e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
					result[0] = SSLEXCEPTION;
				}catch (Exception e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
					result[0] = null;
				}
				// notify must hold the monitor of the same object the caller waits on.
				synchronized (lock) {
					done[0] = true;
					lock.notify();
				}
			}
		});
		// The caller holds the lock while starting the worker, so the worker's notify block cannot
		// run until wait releases the lock.
		synchronized (lock) {
			worker.start();
			try {
				// An interrupt ends the wait, and null is returned.
				while (!done[0]) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				// Sets the interrupt flag again, so code further up the caller's stack can still
				// see the interrupt; the worker thread keeps running.
				Thread.currentThread().interrupt();
				return null;
			}
		}
		return result[0];
	}
	
	/**
	 * The "attachmentFileNames" value must be an Object[], stored as the toString of each element.
	 * The "attachmentContents" value must be an Object[] of byte[]. Every other key is added as a
	 * simple property.
	 */
	public Object sendMail(final Hashtable<String, Object> params) {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				SoapObject method = new SoapObject(ELLEFEN_NAMESPACE, "SendEmail");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Registering MarshalBase64 on the envelope lets byte[] values be written as
				// base64 text.
				MarshalBase64 marshal  = new MarshalBase64();
				marshal.register(envelope);
				envelope.dotNet = true;
				// Sets the envelope's encoding style to standard SOAP encoding, which is used
				// along with the wrapped array parameters.
				envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
				if (params != null) {
					Enumeration<String> e = params.keys();
					while(e.hasMoreElements()) {
						String key = e.nextElement();
						Object value = params.get(key);
						if (key.equals("attachmentFileNames")) {
							Object[] array = (Object[])value;
							StringKvmSerializable stringKvm = new StringKvmSerializable();
							for (Object str : array) {
								stringKvm.add(str.toString());
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(stringKvm);
			                pi.setType(stringKvm.getClass());
			                method.addProperty(pi);
						} else if (key.equals("attachmentContents")) {
							Object[] array = (Object[])value;
							ByteArrayKvmSerializable byteArrayKvm = 
								new ByteArrayKvmSerializable("base64Binary", MarshalBase64.class);
							for (Object b : array) {
								byteArrayKvm.add((byte[])b);
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(byteArrayKvm);
			                pi.setType(byteArrayKvm.getClass());
			                method.addProperty(pi);
						} else {
							method.addProperty(key, params.get(key));
						}
					}
				}
				envelope.setOutputSoapObject(method);
				try{
					URL url = new URL(webUrl);
					HttpsTransportSE aht = new HttpsTransportSE(url.getHost(), 443, url.getFile(), 30000);
					// Debug mode makes the transport keep the raw request and response text after
					// the call.
					aht.debug = true;
					aht.call(ELLEFEN_NAMESPACE + "SendEmail", envelope);
					SoapObject response = (SoapObject)envelope.bodyIn;
					Object returnObj = response.getProperty(0);
					objReturn = returnObj;
				}catch (SoapFault e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.faultstring);
					objReturn = null;
				}catch (SSLException e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
					objReturn = SSLEXCEPTION;
				}catch (Exception e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
					objReturn = null;
				}
				// Notifies on the service instance, the same monitor the caller waits on in the
				// synchronized block below.
				synchronized (EllefenWebService.this) {
					EllefenWebService.this.notify();
				}
			}
		});
		synchronized (this) {
			worker.start();
			try {
				// A single wait with no condition: the first wakeup, or an interrupt, ends it, and
				// the caller returns whatever objReturn holds at that moment.
				wait();
			} catch (InterruptedException e) {
			}
		}
		return objReturn;
	}

	/**
	 * Five keys take an Object[] that is turned into strings through toString: arrFormIds,
	 * arrDraftNames, arrTimestamps, arrDraftStatuses and arrDraftComments. For example,
	 * arrTimestamps {42, 43} is sent as "42", "43". Other keys go in as simple properties.
	 */
	public Object InsertActivityForDevice(final Hashtable<String, Object> params) {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				SoapObject method = new SoapObject(ELLEFEN_NAMESPACE, "InsertActivityForDevice");
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				MarshalBase64 marshal  = new MarshalBase64();
				marshal.register(envelope);
				envelope.dotNet = true;
				envelope.encodingStyle = "http://schemas.xmlsoap.org/soap/encoding/";
				if (params != null) {
					Enumeration<String> e = params.keys();
					while(e.hasMoreElements()) {
						String key = e.nextElement();
						Object value = params.get(key);
						if (key.equals("arrFormIds")) {
							Object[] array = (Object[])value;
							StringKvmSerializable stringKvm = new StringKvmSerializable();
							for (Object str : array) {
								stringKvm.add(str.toString());
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(stringKvm);
			                pi.setType(stringKvm.getClass());
			                method.addProperty(pi);
						} else if (key.equals("arrDraftNames")) {
							Object[] array = (Object[])value;
							StringKvmSerializable stringKvm = new StringKvmSerializable();
							for (Object str : array) {
								stringKvm.add(str.toString());
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(stringKvm);
			                pi.setType(stringKvm.getClass());
			                method.addProperty(pi);
						} else if (key.equals("arrTimestamps")) {
							Object[] array = (Object[])value;
							StringKvmSerializable stringKvm = new StringKvmSerializable();
							for (Object str : array) {
								stringKvm.add(str.toString());
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(stringKvm);
			                pi.setType(stringKvm.getClass());
			                method.addProperty(pi);
						} else if (key.equals("arrDraftStatuses")) {
							Object[] array = (Object[])value;
							StringKvmSerializable stringKvm = new StringKvmSerializable();
							for (Object str : array) {
								stringKvm.add(str.toString());
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(stringKvm);
			                pi.setType(stringKvm.getClass());
			                method.addProperty(pi);

						} else if (key.equals("arrDraftComments")) {
							Object[] array = (Object[])value;
							StringKvmSerializable stringKvm = new StringKvmSerializable();
							for (Object str : array) {
								stringKvm.add(str.toString());
							}
							PropertyInfo pi = new PropertyInfo();
			                pi.setName(key);
			                pi.setValue(stringKvm);
			                pi.setType(stringKvm.getClass());
			                method.addProperty(pi);
						} else {
							method.addProperty(key, params.get(key));
						}
					}
				}
				envelope.setOutputSoapObject(method);
				try{
					URL url = new URL(webUrl);
					HttpsTransportSE aht = new HttpsTransportSE(url.getHost(), 443, url.getFile(), 30000);
					aht.debug = true;
					aht.call(ELLEFEN_NAMESPACE + "InsertActivityForDevice", envelope);
					SoapObject response = (SoapObject)envelope.bodyIn;
					Object returnObj = response.getProperty(0);
					objReturn = returnObj;
				}catch (SoapFault e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.faultstring);
					objReturn = null;
				}catch (SSLException e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
					objReturn = SSLEXCEPTION;
				}catch (Exception e){
					Log.e(LOG_TAG, e.getClass() + ":" + e.getMessage());
					objReturn = null;
				}
				synchronized (EllefenWebService.this) {
					EllefenWebService.this.notify();
				}
			}
		});
		synchronized (this) {
			worker.start();
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return objReturn;
	}
}
