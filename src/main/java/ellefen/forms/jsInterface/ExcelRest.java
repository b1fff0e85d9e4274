/*
 * Fetches a URL with an authentication cookie and turns the body of a 200 response into a base64
 * PNG data URI. call runs synchronizedCall on a worker thread and then notifies caller. abortCall
 * interrupts that thread, sets the status to "-1" and also notifies. The waiter then reads
 * getResultCall. Results are String arrays of the form [data URI or error text, status, cookie],
 * and failures use two-element arrays. The cookie is taken, in this order of checks, from
 * credentials that already hold a cookie string, from an Office 365 sign-in when no cookie is
 * passed, or from the passed cookie.
 */
package ellefen.forms.jsInterface;

import android.util.Log;

import ellefen.forms.Utils;
import ellefen.forms.authentication.NTLMSchemeFactory;
import ellefen.forms.authentication.Office365Authentication;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ExcelRest {

	private DefaultHttpClient httpclient;
	private String url = "";
    /**
     * Two empty strings until a result arrives; abortCall writes "-1" into index 1 of whichever
     * array is current.
     */
    private String[] resultCall =  new String[] {"", ""};
    /**
     * Once set, setResult ignores later results, so the "-1" status from abortCall is not
     * overwritten by a late response.
     */
    private boolean aborted = false;
    Thread thread = null;
    Object caller = null;

	public ExcelRest(Object syncObject, String url) {
		this.url = url;
        this.caller = syncObject;
		this.httpclient = new DefaultHttpClient();
		ClientConnectionManager mgr = this.httpclient.getConnectionManager();
		HttpParams params = this.httpclient.getParams();
        // The first client exists only to supply its params and scheme registry; the client is
        // rebuilt on a thread-safe connection manager so the auth helper and the GET can share it.
        httpclient = new DefaultHttpClient(
                new ThreadSafeClientConnManager(params,
                        mgr.getSchemeRegistry()), params);
		httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
	}

	/**
	 * Runs synchronizedCall on a new thread. Whether it succeeds or fails, the connection manager
	 * is then shut down and caller is notified, so the waiter must wait on that same object and then
	 * read getResultCall. The client cannot be reused afterwards.
	 */
	public void call(final NTCredentials credentials, final String cookie) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronizedCall(credentials, cookie);
                }
                catch(Exception e) {

                }
                finally {
                    httpclient.getConnectionManager().shutdown();
                    synchronized (caller) {
                        caller.notify();
                    }
                }
            }
        });

        thread.start();
	}

    public String[] synchronizedCall(NTCredentials credentials, String cookie) {
        String imageType = "";
        String result = "";
        try {
            url = Utils.getEncodedUrl(url);
            HttpGet httpget = new HttpGet(url);

            // An empty user name with a password containing "rtfa=" or "fedauth=" (any case) means
            // the password is already a cookie header, so it is sent as is.
            if(credentials != null && credentials.getUserName().equals("") && (credentials.getPassword().toLowerCase().contains("rtfa=") || credentials.getPassword().toLowerCase().contains("fedauth=")))  // we have cookie string
            {
                result = credentials.getPassword();
                httpget.addHeader("Cookie",credentials.getPassword());
            }
            else if (cookie == null || cookie.equals("")) {
                Office365Authentication auth = new Office365Authentication(httpclient, credentials);
                URI uri2 = new URI(url);
                result = auth.getFBAO365Cookies(String.format("%s://%s", uri2.getScheme(), uri2.getAuthority()));
                if(result.equals("")){
                    return setResult(new String[] {"", "401"});
                }
                else {
                    httpget.addHeader("Cookie",result);
                }
            }
            else
            {
                result = cookie;
                httpget.addHeader("Cookie", cookie);
            }
            HttpResponse httpResponse = httpclient.execute(httpget);
            HttpEntity entity = httpResponse.getEntity();
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            String responseStatus = String.valueOf(httpResponse.getStatusLine().getStatusCode());

            if (statusCode ==200) {
                byte[] arraybytes = EntityUtils.toByteArray(entity);
                // The whole body is base64-encoded and always labelled image/png.
                imageType = "data:image/png;base64," +Utils.bytesToBase64(arraybytes, 0, arraybytes.length);
                Log.i(getClass().toString(), "ExcelRest call result: " + imageType);
            }
            else
                result = "";

            setResult(new String[] {imageType, responseStatus, result});
        }
        catch (Exception e) {
            Log.i(getClass().toString(), "ExcelRest error: " + e.getClass() + " " + e.getMessage());
            // Any failure, including URL encoding or URI parsing, yields {"<exception class>
            // <message>", "0"}.
            setResult(new String[] {e.getClass() + " " + e.getMessage(), "0"});
        }

        return resultCall;
    }

    /**
     * Synchronized with abortCall and getResultCall so the aborted check and the assignment happen
     * as one step.
     */
    private synchronized String[] setResult(String[] r) {
        if (!aborted) {
            resultCall = r;
        }
        return resultCall;
    }

    public synchronized String[] getResultCall() {
        return resultCall;
    }

    /**
     * Does nothing when call was never started. The notify lets the waiter return at once without
     * waiting for the worker thread to finish.
     */
    public void abortCall() {
        if (thread != null) {
            thread.interrupt();
            synchronized (this) {
                aborted = true;
                resultCall[1] = "-1";
            }

            synchronized (caller) {
                caller.notify();
            }
        }
    }
}
