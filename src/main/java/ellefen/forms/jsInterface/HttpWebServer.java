/*
 * Sends one HTTP request to a fixed URL through an Apache HttpClient set up with NTLM
 * authentication and a custom redirect handler. postContent posts a file as an XML body on the
 * calling thread. getContent fetches bytes on a worker thread while the caller waits on this
 * object's monitor. Both shut the connection manager down in a finally block, so the client is
 * closed after the first request.
 */
package ellefen.forms.jsInterface;

import android.util.Log;

import ellefen.forms.authentication.NTLMSchemeFactory;
import ellefen.forms.authentication.RedirectHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpWebServer {
	
	private String urlString;
	private DefaultHttpClient httpclient;
	private byte[] content;
	private int statusCode;
	/**
	 * Sent as the Cookie header by getContent when not null.
	 */
	private String cookie;
	
	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * The first client only supplies default params and the scheme registry. It is then replaced
	 * by one with a thread-safe connection manager, because getContent uses it from a worker
	 * thread.
	 */
	public HttpWebServer(String url) {
		urlString = url;
		httpclient = new DefaultHttpClient();
		ClientConnectionManager mgr = httpclient.getConnectionManager();
		HttpParams params = httpclient.getParams();
		httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);
		httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
		httpclient.setRedirectHandler(new RedirectHandler());
	}
	
	public String postContent(String filePath, NTCredentials credentials) throws IOException {
		String result = "";
		try {
			File file = new File(filePath);
			HttpPost httpPost = new HttpPost(urlString);
			FileEntity fileEntity = new FileEntity(file, "binary/octet-stream");
			// The content type given to the constructor is overwritten, so the body goes out as
			// UTF-8 XML.
			fileEntity.setContentType("text/xml; charset=UTF-8");
			httpPost.setEntity(fileEntity);
			if (credentials != null)
				httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
			HttpResponse response = this.httpclient.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
	        int status = response.getStatusLine().getStatusCode();
			// Holds the status code as text, e.g. "401"; it is returned for any status other than
			// 200.
			result = String.valueOf(response.getStatusLine().getStatusCode());
			// On 200 the body is read and logged and "" is returned, so an empty result means
			// success.
			if (status == 200) {
		    	BufferedReader in = new BufferedReader(new InputStreamReader(responseEntity.getContent()), 8 * 1024);
			    StringBuilder sb = new StringBuilder();
			    String line = "";
			    // readLine drops the line breaks, so the logged body is one joined line.
			    while ((line = in.readLine()) != null)
			      sb.append(line);
				responseEntity.consumeContent();
				String xmlResult = sb.toString();
				Log.i(getClass().toString(), "web server returns " + xmlResult);
				return "";
			}
			else
				Log.i(getClass().toString(), "postContent returns responseEntity null");
		}
		finally {
			httpclient.getConnectionManager().shutdown();
		}
		return result;
	}
	
	/**
	 * Returns the body bytes on 200 and null on any other status or exception. statusCode is
	 * updated only when a response arrives.
	 */
	public byte[] getContent(final NTCredentials credentials) throws IOException {
		Thread worker = new Thread(new Runnable() {
			public void run() {
				try {
					HttpGet httpGet = new HttpGet(urlString);
					if (credentials != null)
						httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, credentials);
					if (cookie != null)
						httpGet.addHeader("Cookie", cookie);
					
					HttpResponse response = httpclient.execute(httpGet);
					HttpEntity responseEntity = response.getEntity();
					statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						content = EntityUtils.toByteArray(response.getEntity());
						responseEntity.consumeContent();
						Log.i(getClass().toString(), "web server returns " + content.length);
					}
					else {
						Log.i(getClass().toString(), "postContent returns responseEntity null");
						content = null;
					}
				}
				catch (Exception e) {
					Log.i(getClass().toString(), String.valueOf(e.getMessage()));
					content = null;
				}
				finally {
					httpclient.getConnectionManager().shutdown();
				}
				// The worker can only enter this block once the caller has released the monitor by
				// calling wait, so the notify cannot come before the wait.
				synchronized (HttpWebServer.this) {
					HttpWebServer.this.notify();
				}
			}
		});
		synchronized (this) {
			worker.start();
			try {
				// If the wait is interrupted, whatever content holds at that moment is returned,
				// possibly null or an earlier value.
				this.wait();
			}
			catch (InterruptedException e) {
				// do nothing;
			}
		}
		return content;
	}
}
