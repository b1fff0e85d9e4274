/*
 * Sends SOAP requests by HTTP POST, either directly with Apache HttpClient or through a proxy web
 * service, and reports each outcome as a two-element array of response body and status. call and
 * callThroughProxy run the work on a background thread and then notify the caller object's
 * monitor, so the caller waits on that object and reads getResultCall afterwards. syncronizedCall
 * chooses how to authenticate: a cookie it was given or found in the credentials, a forms-based
 * cookie, an O365 cookie, or plain credentials for NTLM. On a 403 it reads the server version
 * header, switches mode and retries, and unless built for multiple use it shuts the connection
 * manager down after each direct call.
 */
package ellefen.forms.jsInterface;

import android.content.Context;
import android.util.Log;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.authentication.NTLMSchemeFactory;
import ellefen.forms.authentication.Office365Authentication;
import ellefen.forms.authentication.SharePointSubmit;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.instances.Instance;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Hashtable;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

public class WebService {

    /**
     * Envelope template whose single %s slot String.format fills with the body XML; used whenever
     * the caller's XML is not already a complete SOAP message.
     */
    public static final String SOAP_MSG = "<?xml version='1.0' encoding='utf-8'?>" +
            "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'" +
            " xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
            "<soap:Body>"+
            "%s"+
            "</soap:Body>" +
            "</soap:Envelope>";

    private DefaultHttpClient httpclient;
    /**
     * A 403 in syncronizedCall sets isFBA from the server version and makes isO365 its opposite,
     * so later calls on this instance keep that mode, though each call() also overwrites isO365
     * with its own argument.
     */
    private boolean isO365 = false;
    private boolean isFBA = false;
    /**
     * Monitor object that call, callThroughProxy and abortCall synchronize on and notify; only the
     * three-argument constructor sets it, and synchronizing on null throws NullPointerException.
     */
    private Object caller;
    private String urlString;

    private boolean multipleUse = false;

    private Thread thread = null;

    /**
     * Last outcome as {body, status}: status is an HTTP code, "401" or "403" after failed login,
     * "-1" after abortCall, or "0" or an error-code name after an exception.
     */
    private String[] resultCall = { "", ""};
    /**
     * Once non-empty, this is sent as the Cookie header and syncronizedCall skips every
     * credential-based login.
     */
    private String cookie = "";

    /** @param multipleUse If set true, web service can be used for more than one call and the connection will be kept open.
     *                     To explicitly close the connection call shutdownConnection(). Otherwise it is closed after calling "call".
     */
    public WebService(boolean multipleUse) {
        this.multipleUse = multipleUse;

        httpclient = new DefaultHttpClient();
        ClientConnectionManager ccm = httpclient.getConnectionManager();
        HttpParams params = httpclient.getParams();
        // The first client only supplies its params and scheme registry; the client actually used
        // sits on a thread-safe connection manager, so the background threads and repeated calls
        // can share it.
        httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(
                params, ccm.getSchemeRegistry()), params);
        // Lets NTCredentials placed on the credentials provider answer NTLM challenges.
        httpclient.getAuthSchemes().register("ntlm", new NTLMSchemeFactory());
    }

    public String getCookie() {
        return cookie;
    }

    public String getUrlString() {
        return urlString;
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    /**
     * Single-use instance tied to a caller monitor and endpoint; a non-empty cookie here bypasses
     * credential login.
     */
    public WebService(Object caller, String url_string, String cookie) {
        this(false);
        this.urlString = url_string;
        this.caller = caller;
        this.cookie = cookie;
    }

    /**
     * **** Asynchronous function call *****
     */
    public void call( final NTCredentials creds, final String soapAction, final String postedXml, boolean isO365) {

        // Stored before the thread starts so the background call uses the requested mode;
        // isSoapFormatted is passed as false, so postedXml must be only the body content.
        this.isO365 = isO365;

        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    syncronizedCall(creds, soapAction, postedXml, false);
                }
                finally {
                    // Notifying in finally wakes a waiting caller even when the call throws at
                    // runtime.
                    synchronized (caller) {
                        caller.notify();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * **** Asynchronous function call through the Ellefen web service proxy *****
     */
    public void callThroughProxy(final Context context, final NTCredentials creds, final String soapAction, final String postedXml, final boolean isSoapFormatted) {

        thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    callWebServiceProxy(context, soapAction, postedXml, creds, isSoapFormatted);
                }
                finally {
                    synchronized (caller) {
                        caller.notify();
                    }
                }
            }
        });
        thread.start();
    }


    /**
     * Returns the same array it stores in resultCall, so synchronous callers and getResultCall see
     * one result.
     */
    public String[] syncronizedCall(NTCredentials creds, String soapAction, String postedXml, boolean isSoapFormatted) {
       try {


           String soapMessage = "";
           if (!isSoapFormatted) {
               soapMessage = String.format(WebService.SOAP_MSG, postedXml);
           }
           else {
               soapMessage = postedXml;
           }

            HttpPost post = new HttpPost(this.urlString);

            post.addHeader("Content-Type", "text/xml; charset=utf-8");
            post.addHeader("SOAPAction", soapAction);

            // An empty user name with an rtFa/FedAuth password means the password holds the cookie
            if (creds != null && creds.getUserName().equals("") &&
                    (creds.getPassword().toLowerCase().contains("rtfa=") || creds.getPassword().toLowerCase().contains("fedauth="))) {
                // Example: user name "" with a password containing "FedAuth=..." makes the whole
                // password the cookie, so the check below sends it as a header instead of logging
                // in.
                this.cookie = creds.getPassword();
            }
            // if there is no credential Cookie, try AuthN with credentials
            if (this.cookie == null || this.cookie.isEmpty()) {
                // If credentials are provided, then set
                if (creds != null) {
                    // Set credentials
                    httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, creds);
                    // Forms-based login keeps only the scheme and authority of the URL as the site
                    // address; an empty cookie ends the call with "401" before anything is posted.
                    if (isFBA) {
                        SharePointSubmit spSubmit = new SharePointSubmit();
                        URI uri = new URI(this.urlString);
                        String sharePointSiteUrl = String.format("%s://%s", uri.getScheme(), uri.getAuthority());
                        spSubmit.setCredentials(creds);
                        this.cookie = spSubmit.getFBACookie(sharePointSiteUrl);
                        if (this.cookie.equals("")) {
                            // Return 401 error code
                            resultCall = new String[]{"", "401"};
                            return resultCall;
                        }
                        else {
                            post.addHeader("Cookie", this.cookie);
                        }
                    }
                    else {
                        // Same site-address derivation as the forms path, with the same "401"
                        // result on an empty cookie; when neither flag is set, only the
                        // credentials provider is configured and NTLM answers the challenge.
                        if (isO365) {
                            Office365Authentication office365 = new Office365Authentication(httpclient, creds);
                            URI uri = new URI(urlString);
                            // Get the FBA O365 cookies for the site
                            this.cookie = office365.getFBAO365Cookies(String.format("%s://%s", uri.getScheme(),
                                    uri.getAuthority()));
                            if (this.cookie.equals("")) {
                                // Return 401 error code
                                resultCall = new String[]{"", "401"};
                                return resultCall;
                            }
                            else {
                                post.addHeader("Cookie", this.cookie);
                            }
                        }
                    }
                }
            }
            else {
                // Reuses a cookie from the constructor, the credentials or an earlier login on
                // this instance without logging in again.
                post.addHeader("Cookie", this.cookie);
            }


            post.setEntity(new StringEntity(soapMessage));
            // Blocks until the response arrives; SSL and connection failures land in the catch
            // block below.
            HttpResponse response = httpclient.execute(post);

            HttpEntity ent = response.getEntity();
            String response_string = "";
            int resp_code = response.getStatusLine().getStatusCode();
            String status = String.valueOf(response.getStatusLine().getStatusCode());

            // The body is read line by line and joined without separators, so line breaks in the
            // response are dropped.
            if (resp_code == 200) {
                StringBuilder sb = new StringBuilder();
                InputStream is = ent.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                response_string = sb.toString();
                ent.consumeContent();
                Log.i(getClass().toString(), "Web service call result: " + response_string);
            }else if (resp_code == 403) {
                // A 403 without an O365 cookie triggers mode detection; a 403 despite one is
                // returned as "403".
                if (!isO365 || cookie.equals("")) {
                    Header[] listHeaders = response.getHeaders("MicrosoftSharePointTeamServices");
                    // The version header is split on dots and used only when it has exactly four
                    // parts.
                    String[] strVersion = listHeaders[0].getValue().split("\\.");
                    if (strVersion.length == 4) {
                        String majorPart = strVersion[0]; // "14"
                        String minorPart = strVersion[3]; // "5xxx"
                        // Comparisons are on strings, lexicographically. Example: "14.0.0.4762"
                        // gives major "14" and minor "4762"; "4762" sorts before "5138" and "14"
                        // is not above "14", so isFBA is true. "14.0.0.6029" fails the first
                        // clause and "15.0.0.4420" fails the second, so both give false.
                        isFBA = (majorPart.compareTo("14") != 0 || minorPart.compareTo("5138") < 0) && majorPart.compareTo("14") <= 0;
                        if (isFBA) {
                            // The suffix is returned only when creds is null; otherwise the
                            // retry's result replaces this status.
                            status = status + "-FBA";
                        }
                    }
                    // Any server not detected as forms-based is treated as O365 for the retry.
                    isO365 = !isFBA;
                    if (creds != null) {
                        // Repeats the whole request in the newly chosen mode, and the retry's
                        // result becomes this call's result.
                        resultCall = syncronizedCall(creds, soapAction, postedXml, isSoapFormatted);
                        return resultCall;
                    }
                }
                else {
                    resultCall = new String[] {"", "403"};
                    return resultCall;
                }
            }else {
                // Any other code still returns the body text together with the numeric status.
                StringBuilder sb = new StringBuilder();
                InputStream is = ent.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                response_string = sb.toString();
                ent.consumeContent();
            }

            resultCall = new String[] { response_string, status };

        } catch (Exception e) {
            // SSL Exception
            if (e instanceof SSLException) {
                // SSL failures return an empty body with the errSSLException name as status.
                resultCall = new String[] {"", Instance.SubmitErrCode.errSSLException.toString() };
                return resultCall;
            }

            // Remote name could not be resolved
            if (e instanceof HttpHostConnectException) {
                // Connection failures keep the exception text as body and use the
                // errSubmitRemoteName name as status.
                resultCall = new String[] {String.valueOf(e.getClass()) +  " " + e.getMessage(), Instance.SubmitErrCode.errSubmitRemoteName.toString() };
                return resultCall;
            }

            Log.i(getClass().toString(), "Web service error: " + String.valueOf(e.getClass()) +  " " + e.getMessage());
            // Any other exception gives its class and message as body with status "0".
            resultCall = new String[] { String.valueOf(e.getClass()) +  " " + e.getMessage(), "0", };
        } finally {

            //closing the connection automatically, unless the client has indicated that she/he will call more then once.
            if (!multipleUse)
                shutdownConnection();

        }
        return resultCall;
    }


    /**
     * Shuts the connection manager down on its own thread so the calling thread does not wait for
     * it.
     */
    public void shutdownConnection () {

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                httpclient.getConnectionManager().shutdown();
            }
        });
        t.start();
    }

    /**
     * Interrupts the worker, sets status "-1" in the current result array and wakes the caller at
     * once; the worker may still notify later and replace resultCall with a new array.
     */
    public void abortCall() {
        if (thread != null) {
            thread.interrupt();
            resultCall[1] = "-1";
            synchronized (caller) {
                caller.notify();
            }
        }
    }

    /**
     * Returns the live array, which should be read after the caller has been notified.
     */
    public String[] getResultCall() {
        return resultCall;
    }

    /**
     * Sends the request to the proxy's SharepointWSCall method with the session ID, target URL,
     * action, envelope and credentials, and maps the reply to {body, status}.
     */
    public String[] callWebServiceProxy(Context context, String soapAction, String postedXml, NTCredentials netCreds, boolean isSoapFormatted) {
        try {
                GlobalVariables globalVariables = (GlobalVariables) context
                        .getApplicationContext();
                CurrentUser user = globalVariables.getCurrentUser();
                EllefenWebService ellefenWS = new EllefenWebService(context.getString(R.string.webservice_url));

                Hashtable<String, Object> params = new Hashtable<String, Object>();
                params.put("sessionId", user.getSessionId());
                params.put("url", this.urlString);
                params.put("soapAction", soapAction);
                String soapMessage = postedXml;
                if (!isSoapFormatted) {
                    soapMessage = String.format(WebService.SOAP_MSG, soapMessage);
                }
                params.put("postedXml", soapMessage);
                params.put("userName", netCreds.getDomain() + "\\" + netCreds.getUserName());
                params.put("password", netCreds.getPassword());
                Object result = ellefenWS.callMethod("SharepointWSCall", params);

                // Session ID expired, then login and recall
                if (result.toString().equals(EllefenWebService.SESSION_EXPIRED) && user.onlineLogin(context)) {
                    // Recall
                    callWebServiceProxy(context, soapAction, postedXml, netCreds, isSoapFormatted);
                    // The recursive call has stored its outcome in resultCall; the recall happens
                    // only after onlineLogin succeeds, otherwise the reply goes through the
                    // mapping below.
                    return resultCall;
                }

                // A leading "~" marks an error reported by the proxy
                if (result.toString().startsWith("~")) {
                    // Status "0" marks an error reported by the proxy, the same code
                    // syncronizedCall uses for generic failures; any other reply is reported as
                    // "200".
                    resultCall = new String[] {result.toString(), "0"};
                }
                else {
                    resultCall = new String[] {result.toString(), "200"};
                }
                // Return as result call
                return resultCall;
            } catch (Exception e) {
                // On an exception resultCall is not changed, so the previous outcome is returned.
                e.printStackTrace();
            }
            return resultCall;
    }
}
