/*
 * Runs an HTTP GET on a REST URL with NTLM, a pre-built cookie or isO365 cookie authentication,
 * giving a two-element array of body and status text. call runs synchronizedCall on a worker
 * thread and then notifies the caller object, so the caller waits on that object and then reads
 * getResultCall. A 403 whose version header marks the server as isO365 switches that mode on and
 * retries once. abortCall interrupts the worker and marks the status "-1".
 */
package ellefen.forms.jsInterface;

import android.util.Log;

import ellefen.forms.Utils;
import ellefen.forms.authentication.NTLMSchemeFactory;
import ellefen.forms.authentication.Office365Authentication;
import ellefen.forms.instances.Instance;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class RestQuery {
	private String url = "";
	/**
	 * Status slot values: the HTTP code as text, "0" for a general exception, "-1" after abort,
	 * "401" when isO365 cookie fetching fails.
	 */
	private String[] resultCall = new String[]{"",""};
	Thread thread = null;
	Object caller = null;
	/**
	 * Set only by the 403 version check, and it persists across later calls on the same instance.
	 */
	private boolean isO365 = false;
	private DefaultHttpClient httpclient;
	
	public RestQuery(Object caller, String url) {
		this.url = url;
		this.caller = caller;
		httpclient = new DefaultHttpClient();
		ClientConnectionManager mgr = httpclient.getConnectionManager();
		HttpParams params = httpclient.getParams();
		// Rebuilt with a thread-safe connection manager because call drives the client from a
		// worker thread.
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());		
	}
	
	public void call(final NTCredentials credentials, final boolean addTranslateHeader) {
        
		thread = new Thread(new Runnable() {
            public void run() {
                try {
                	synchronizedCall(credentials, addTranslateHeader);
                }
                finally
                {
                    // The connection manager is shut down after the first call, and then the
                    // caller is woken. The caller must wait on the same object it passed to the
                    // constructor.
                    httpclient.getConnectionManager().shutdown();
                    synchronized (caller) {
        				caller.notify();
        			}
                }
            }
        });
		thread.start();  
	}
	
	public String[] synchronizedCall(NTCredentials credentials, boolean addTranslateHeader) {
		try {
			url = Utils.getEncodedUrl(url);
			HttpGet httpget = new HttpGet(url);
			if (addTranslateHeader)
				httpget.setHeader("Translate", "F");

			httpget.addHeader("Content-Type", "text/xml; charset=utf-8");
			if (credentials != null)
				httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
			// An empty user name with a password containing "rtfa=" or "fedauth="
			// (case-insensitive) is taken as a ready cookie string and sent as is, skipping isO365
			// authentication.
			if (credentials != null && credentials.getUserName().equals("") && 
					(credentials.getPassword().toLowerCase().contains("rtfa=") || 
					 credentials.getPassword().toLowerCase().contains("fedauth="))) {
				httpget.addHeader("Cookie", credentials.getPassword());
			}
			else if (isO365) {
				Office365Authentication o365Auth = new Office365Authentication(httpclient, credentials);
				URI uri = new URI(url);
				String baseAddress = String.format("%s://%s", uri.getScheme(), uri.getAuthority());
				String fedAuthCookie = o365Auth.getFBAO365Cookies(baseAddress);
				if (!fedAuthCookie.equals("")) {
					httpget.addHeader("Cookie", fedAuthCookie);
				}
				else {
					// With no cookie, "401" is returned without sending the request.
					resultCall = new String[]{"", "401"};
					return resultCall;
				}
			}				
			
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity responseEntity = response.getEntity();
			int code = response.getStatusLine().getStatusCode();
			String statusCode = String.valueOf(response.getStatusLine().getStatusCode());
			String xmlResult = "";				
			if (code == 200) {
		    	BufferedReader in = new BufferedReader(
		    		new InputStreamReader(responseEntity.getContent()), 1024);
			    StringBuilder sb = new StringBuilder();
			    String line = "";

			    while ((line = in.readLine()) != null)
			      sb.append(line);

			    xmlResult = sb.toString();
			    // Strips a leading byte-order mark so the text starts with the XML itself.
			    if (xmlResult.startsWith("\uFEFF"))
			    	xmlResult = xmlResult.substring(1);
				Utils.myCopy(xmlResult, "resultRestWS.xml");
			    Log.i(getClass().toString(), "RestQuery call result: " + xmlResult);
			}
			else if (code == 403) {
				// The version header is split on dots, e.g. "15.0.0.4420" gives part1 "15" and
				// part2 "4420". Because part1 is above "14", isO365 becomes true. The parts are
				// compared as strings, not numbers.
				String[] version = 
						response.getHeaders("MicrosoftSharePointTeamServices").length == 0 ? new String[0] :
						response.getHeaders("MicrosoftSharePointTeamServices")[0]
								.getValue().split("\\.");
				if (version.length == 4) {
					String part1 = version[0];
					String part2 = version[3];
					boolean wasO365 = isO365;
					isO365 = (part1.compareTo("14") == 0 && part2.compareTo("5138") >= 0) || 
							(part1.compareTo("14") > 0);
					// Retries only when isO365 has just turned true, so there is at most one
					// recursive retry.
					if (credentials != null && isO365 && !wasO365) {
						resultCall = synchronizedCall(credentials, addTranslateHeader);
						return resultCall;
					}
				}
				// A 403 that leads to no retry returns an empty body with status "403".
				xmlResult = "";		    		
			}
			else {
		    	BufferedReader bufReader = new BufferedReader(
			    		new InputStreamReader(responseEntity.getContent()), 1024);
				  StringBuilder sb = new StringBuilder();
				  String line = "";
				  while ((line = bufReader.readLine()) != null)
					sb.append(line);
				// Bodies of other statuses are returned as text alongside their code, so the
				// caller can show server error text.
				xmlResult = sb.toString();				
			}
			resultCall = new String[]{xmlResult, statusCode};
		}
	    //catch exceptions when you can not get response from web service
		catch (Exception e) {
			// SSL failures are reported by the errSSLException code name rather than a number.
			if (e instanceof SSLException) {
				resultCall = new String[]{"", Instance.SubmitErrCode.errSSLException.toString()};
			}
			else {
				Log.i(getClass().toString(), "Rest Query error: " + String.valueOf(e.getClass()) + " " + e.getMessage());
				// For other exceptions the body slot carries the exception class and message, and
				// the status is "0".
				resultCall = new String[]{String.valueOf(e.getClass()) + " " + e.getMessage(), "0"};
			}
		}
		return resultCall;
	}
	
	public void abortCall() {
		if (thread != null) {
			thread.interrupt();
			// Only the current array is marked. If the worker finishes later, it replaces
			// resultCall with a new array.
			resultCall[1] = "-1";
			synchronized (caller) {
			   caller.notify();
			}
        }
	}
	
	/**
	 * Returns the live array, not a copy, so abortCall's change is visible to holders of it.
	 */
	public String[] getResultCall() {
		return resultCall;
	}
	
}
