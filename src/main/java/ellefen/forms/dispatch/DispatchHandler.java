/*
 * Loads form items from a SharePoint list through the lists.asmx SOAP service and downloads their
 * XML, optionally checking each file out before and after the download. Every call first resolves
 * credentials through getCredentials: stored credentials, then a stored Office 365 cookie, then a
 * browser or credentials activity, while the calling thread waits on this object for the answer.
 * The activity callbacks fill shpCredentials, saveCredentials and cookie, which getCredentials and
 * the calls that follow read. A download tries copy.asmx GetItem, then on HTTP 500 a plain NTLM
 * GET, retries once with Office 365 cookies on 403, and falls back to the application's own web
 * service on an SSL error. setDispatchSettings must be called before any network method, because
 * each one reads dispatchSettings without a null check.
 */
package ellefen.forms.dispatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.util.Base64;

import ellefen.forms.Credentials;
import ellefen.forms.GlobalVariables;
import ellefen.forms.O365Browser;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.authentication.NTLMSchemeFactory;
import ellefen.forms.authentication.Office365Authentication;
import ellefen.forms.authentication.SharePointAuthentication;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.instances.ActivityResultListener;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.ActivityResult;
import ellefen.forms.jsInterface.LBSStructure;
import ellefen.forms.jsInterface.WebService;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Of the ActivityResult callbacks, only onSaveCredentials and OnAfterO365CredentialsPopup do
 * anything; the others are empty.
 */
public class DispatchHandler implements ActivityResult {
	private DispatchSettings dispatchSettings;
	private String formId;
	/**
	 * Office 365 cookie; the empty string means none. downloadInstance1 sends it as a Cookie
	 * header, and getCredentials uses it as cookie-only credentials before prompting.
	 */
	private String cookie = "";
	/**
	 * Last credentials resolved by getCredentials, overwritten on every call; updateCredentials
	 * reads its user name to choose between storing a cookie and storing a user name and password.
	 */
	private Instance.Credentials credentials;
	/**
	 * Filled by the activity callbacks; getCredentials returns whatever this holds once its wait
	 * ends.
	 */
	private Instance.Credentials shpCredentials;
	private boolean saveCredentials;
	/**
	 * Shared SOAP client for the lists.asmx calls and the one that shutdownConnection closes;
	 * downloadInstance1 also reads its cookie.
	 */
	private WebService ws;
	/**
	 * Set only while downloadInstance1 retries after a 403, so that retry cannot itself retry.
	 */
	private boolean forbiddenRetry;

	/**
	 * Placeholders: page URL, checkoutToLocal flag, and lastmodified, which checkoutInstance fills
	 * with the file name.
	 */
	private String CHECKOUTFILE_XML_WSQUERY = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
			+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
			+ "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
			+ "<soap:Body><CheckOutFile xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
			+ "<pageUrl>%s</pageUrl>"
			+ "<checkoutToLocal>%s</checkoutToLocal>"
			+ "<lastmodified>%s</lastmodified>"
			+ "</CheckOutFile></soap:Body></soap:Envelope>";

	private String UNDOCHECKOUT_XML_WSQUERY = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
			+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
			+ "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
			+ "<UndoCheckOut xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
			+ "<pageUrl>%s</pageUrl>"
			+ "</UndoCheckOut></soap:Body></soap:Envelope>";

	/**
	 * Placeholders: list ID, an optional viewName element (or empty), and the CAML query; rowLimit
	 * asks for up to 4294967295 rows (2^32 − 1).
	 */
	private static String GETLISTITEMS_XML_WSQUERY = "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body><GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>%s</listName>%s<query>%s</query><queryOptions><QueryOptions><IncludeAttachmentUrls>TRUE</IncludeAttachmentUrls><ExpandUserField>true</ExpandUserField><ViewAttributes Scope='RecursiveAll'/></QueryOptions></queryOptions><rowLimit>4294967295</rowLimit></GetListItems></soap:Body></soap:Envelope>";

	private ActivityResultListener activityResultListener;
	private Activity activity;

	public DispatchHandler(ActivityResultListener activityResultListener,
			Activity activity, String formId) {
		this.activityResultListener = activityResultListener;
		this.activity = activity;
		ws = new WebService(true);
		this.formId = formId;
	}

	public DispatchSettings getDispatchSettings() {
		return dispatchSettings;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public void setDispatchSettings(DispatchSettings dispatchSettings) {
		this.dispatchSettings = dispatchSettings;
	}

	/**
	 * Returns an empty collection when the SOAP call fails. Only rows whose ows_DocIcon is "xml"
	 * become items, and each such row must carry ows_ID, ows_Created_x0020_Date, ows_Modified and
	 * ows_UniqueId, because their values are read without a null check.
	 */
	public SharepointListItemCollection generateDispatchCollection(String filter)
			throws ParserConfigurationException, SAXException, IOException,
			XPathExpressionException {
		SharepointListItemCollection result = new SharepointListItemCollection();
		String retrieveXmlResult = retrieveSHPDispatchItems(filter);
		if (retrieveXmlResult != null) {
			// The replacement turns the rowset namespace into a URI that the "z" prefix below is
			// bound to, so "//z:row" can match.
			Document xml = XPathParser.loadXmlDoc(retrieveXmlResult
					.replaceAll("#RowsetSchema", "urn:RowsetSchema"));

			XPathParser xpath = new XPathParser();
			xpath.addNamespace("soap",
					"http://schemas.xmlsoap.org/soap/envelope/");
			xpath.addNamespace("ns",
					"http://schemas.microsoft.com/sharepoint/soap/");
			xpath.addNamespace("rs", "urn:schemas-microsoft-com:rowset");
			xpath.addNamespace("z", "urn:RowsetSchema");
			NodeList nodes = xpath.selectNodes(xml, "//z:row");
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				Node nodeIcon = node.getAttributes()
						.getNamedItem("ows_DocIcon");
				if (nodeIcon != null && nodeIcon.getNodeValue().equals("xml")) {
					Node nodeCheckoutUser = node.getAttributes()
							.getNamedItem("ows_CheckoutUser");
					String checkoutUser = "";
					if (nodeCheckoutUser != null) {
						String checkoutUserId = nodeCheckoutUser.getNodeValue();
						// The pattern is a character class: it removes runs of digits, '|' and the
						// letters s, t, r, i, n, g that end in ";#". For example, "12;#Name,#..."
						// is cut at the first comma to "12;#Name" and then becomes "Name". The
						// attribute value must contain a comma, or substring throws.
						Pattern pattern = Pattern.compile("[0-9|string]*;#");
						checkoutUser = checkoutUserId.substring(0,
								checkoutUserId.indexOf(','));
						checkoutUser = pattern.matcher(checkoutUser)
								.replaceAll("");
					}
					SharepointListItem item = new SharepointListItem();
					item.setId(node.getAttributes().getNamedItem("ows_ID")
							.getNodeValue());
					item.setLinkFileName("");
					if (node.getAttributes().getNamedItem("ows_FileRef") != null) {
						// Example: "5;#sites/list/Form 1.xml" loses its "5;#" prefix to become the
						// fileRef, its last path segment is "Form 1.xml", and dropping the last
						// four characters gives "Form 1". This assumes a four-character extension
						// such as ".xml".
						Pattern pattern = Pattern.compile("[0-9]*;#");
						String str = node.getAttributes()
								.getNamedItem("ows_FileRef").getNodeValue();
						str = pattern.matcher(str).replaceFirst("");
						item.setFileRef(str);
						String[] arr = str.split("/");
						if (arr.length > 1) {
							str = arr[arr.length - 1];
						}
						item.setLinkFileName(str.substring(0, str.length() - 4));
					}
					item.setCreatedDate(node.getAttributes()
							.getNamedItem("ows_Created_x0020_Date")
							.getNodeValue());
					item.setModified(node.getAttributes()
							.getNamedItem("ows_Modified").getNodeValue());
					item.setUniqueId(node.getAttributes()
							.getNamedItem("ows_UniqueId").getNodeValue());
					item.setCheckoutBy(checkoutUser);
					item.setSortBy(GetSortByField(node));
					item.setInfos(CreateInfos(node));
					result.add(item);
				}
			}
		}
		return result;
	}

	/**
	 * Builds the CAML query from the configured filter and ordering, and includes a viewName
	 * element only when a view name is set.
	 */
	private String retrieveSHPDispatchItems(String filter) {
		String wsURL = dispatchSettings.getUrl()
				+ "/_vti_bin/lists.asmx";
		String caml = String.format("<Query>%s%s</Query>",
				dispatchSettings.getDispatchFilters().generateFilterCAML(filter),
				dispatchSettings.generateOrderBy());
		String viewName = (dispatchSettings.getViewName().equals("") == false) ? "<viewName>"
				+ dispatchSettings.getViewName() + "</viewName>" : "";
		String dataSoap = String.format(GETLISTITEMS_XML_WSQUERY,
				dispatchSettings.getListId(), viewName, caml);
		return callSharepointWSCall(wsURL,
				"http://schemas.microsoft.com/sharepoint/soap/GetListItems",
				dataSoap);
	}

	/**
	 * arrResult[0] holds the response body and arrResult[1] the status as a string. Returns the
	 * body on "200", retries through the proxy when the status string is the SSL error code, and
	 * otherwise returns null; it also returns null when no credentials can be obtained.
	 */
	private String callSharepointWSCall(String wsURL, String soapAction,
			String dataSoap) {
		String _credentialsUrl;
		try {
			_credentialsUrl = Utils.getEncodedUrl(dispatchSettings.getUrl()
					+ "/" + dispatchSettings.getFolder());
		} catch (Exception e) {
			Log.e(this.getClass().toString(), String.format(
					"callSharepointWSCall getEncodedUrl error: %s", Arrays.toString(e
							.getStackTrace())));
			// Fallback when encoding fails: only spaces are escaped, so "Shared Docs" becomes
			// "Shared%20Docs".
			_credentialsUrl = dispatchSettings.getUrl()
					+ "/"
					+ dispatchSettings.getFolder().replace(" ", "%20");
		}
		credentials = getCredentials(_credentialsUrl);
		String result = null;
		if (credentials != null) {
			String userName = credentials.getUserName();
			String password = credentials.getPassword();
			// user names of the form DOMAIN\\user carry the NTLM domain
			String[] values = userName.split("\\\\");
			String domain = "";
			if (values.length > 1) {
				domain = values[0];
				userName = values[1];
			}
			NTCredentials ntCredentials = new NTCredentials(userName, password,
					"", domain);
			ws.setUrlString(wsURL);
			String[] arrResult = ws.syncronizedCall(ntCredentials, soapAction,
					dataSoap, true);
			Log.i(this.getClass().toString(), String.format(
					"callSharepointWSCall result: %s", arrResult[1]));
			// On success the credentials are stored under the site/folder URL with only its spaces
			// escaped, which is not the encoded URL used for the lookup above.
			if (arrResult[1].equals("200")) {
				String url = dispatchSettings.getUrl()
						+ "/"
						+ dispatchSettings.getFolder().replace(" ", "%20");
				updateCredentials(url);
				result = arrResult[0];
			} else {
				if (arrResult[1]
						.equals(Instance.SubmitErrCode.errSSLException
								.toString())) {
					// After an SSL failure the same SOAP request is sent again through
					// callWebServiceProxy with the same credentials.
					String[] arrResultWS = ws.callWebServiceProxy(this.activity,
							soapAction, dataSoap, ntCredentials, true);
					if (arrResultWS[1].equals("200")) {
						Log.i(this.getClass().toString(), String.format(
								"callSharepointWSCall http code: %s; soap action %s; postedXml: %s ",
								arrResultWS[1], soapAction, dataSoap));
						result = arrResultWS[0];
					} else {
						Log.i(this.getClass().toString(), String.format(
								"callSharepointWSCall http code: %s; soap action %s; postedXml: %s ",
								arrResultWS[1], soapAction, dataSoap));
					}
				} else {
					Log.i(this.getClass().toString(), String.format(
							"callSharepointWSCall http code: %s; soap action %s; postedXml: %s ",
							arrResult[1], soapAction, dataSoap));
				}
			}
		} else {
			Log.i(this.getClass().toString(), String.format(
					"callSharepointWSCall credentials null"));
		}
		return result;
	}

	/**
	 * Writes to the database only when formId is set and the user chose to save. An empty user
	 * name marks cookie credentials, so the cookie is stored; otherwise the user name and password
	 * of shpCredentials are stored. Any exception is logged and swallowed.
	 */
	public void updateCredentials(String credentialsUrl) {
		try {
			if (formId != null) {
				if (saveCredentials == true) {
					EllefenDBAdapter adapter = new EllefenDBAdapter(activity);
					if (credentials.getUserName().equals("")) {
						adapter.insertNewCredentialsUrlCookie(formId,
								credentialsUrl, cookie);
					} else {
						adapter.insertNewCredentials(formId, credentialsUrl,
								shpCredentials.getUserName(),
								shpCredentials.getPassword());
					}
				}
			}
		} catch (Exception e) {
			Log.e(this.getClass().toString(), String.format(
					" updateCredentials error %s ", Arrays.toString(e.getStackTrace())));
		}
	}

	/**
	 * Returns true only when the response contains an UndoCheckOutResult whose text is exactly
	 * "true"; a failed call, a parse error or a missing node all give false.
	 */
	public boolean undoCheckout(String pageUrl) {
		String _credentialsUrl;
		try {
			_credentialsUrl = Utils.getEncodedUrl(dispatchSettings.getUrl()
					+ "/" + dispatchSettings.getFolder());
		} catch (Exception e) {
			Log.e(this.getClass().toString(), String.format(
					"undoCheckout getEncodedUrl error: %s", Arrays.toString(e
							.getStackTrace())));
			_credentialsUrl = dispatchSettings.getUrl()
					+ "/"
					+ dispatchSettings.getFolder().replace(" ", "%20");
		}
		credentials = getCredentials(_credentialsUrl);
		boolean resultUndoCheckout = false;
		String wsURL = dispatchSettings.getUrl()
				+ "/_vti_bin/lists.asmx";
		String body = String.format(UNDOCHECKOUT_XML_WSQUERY, pageUrl);
		String resultCallSharepointWSCall = callSharepointWSCall(wsURL,
				"http://schemas.microsoft.com/sharepoint/soap/UndoCheckOut",
				body);
		if (resultCallSharepointWSCall != null) {
			try {
				Document xml = XPathParser.loadXmlDoc(resultCallSharepointWSCall);
				XPathParser xpath = new XPathParser();
				xpath.addNamespace("soap",
						"http://schemas.xmlsoap.org/soap/envelope/");
				xpath.addNamespace("ns",
						"http://schemas.microsoft.com/sharepoint/soap/");
				xpath.addNamespace("soap",
						"http://schemas.xmlsoap.org/soap/envelope/");
				xpath.addNamespace("ns",
						"http://schemas.microsoft.com/sharepoint/soap/");
				NodeList nodes = xpath.selectNodes(xml,
						"//ns:UndoCheckOutResult");
				if (nodes.getLength() > 0) {
					resultUndoCheckout = nodes.item(0).getTextContent()
							.equals("true");
				}
			} catch (Exception e) {
				Log.e(this.getClass().toString(), String.format(
						"undoCheckout error: %s", Arrays.toString(e.getStackTrace())));
			}
		}
		
		return resultUndoCheckout;
	}

	/**
	 * Calls copy.asmx GetItem at the site root, base64-decodes the Stream element, and removes a
	 * leading byte order mark. An HTTP 500 hands the work to downloadInstance1 with the original
	 * URL; encoding failure, missing credentials, other status codes or a missing Stream node give
	 * null.
	 */
	private String downloadInstance(String url) {
		String xmlNodeName = "//ns:Stream";
		String retVal = null;
		String dataSoap = String
				.format("<?xml version='1.0' encoding='utf-8'?>" +
						"<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
								+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
								+ "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>"
								+ "<GetItem xmlns='http://schemas.microsoft.com/sharepoint/soap/'><Url>"
								+ "%s"
								+ "</Url></GetItem></soap:Body></soap:Envelope>",
						url);
		// This local client shadows the field, so the cookie of the field ws that
		// downloadInstance1 reads is not changed by this call.
		WebService ws = new WebService(false);
		String _credentialsUrl = url;
		Log.i(this.getClass().toString(), String.format(
				"downloadInstance result: %s", dataSoap));
		try {
			_credentialsUrl = Utils.getEncodedUrl(dispatchSettings.getUrl());
		} catch (Exception e) {
			Log.e(this.getClass().toString(), String.format(
					"downloadInstance getEncodedUrl error: %s", Arrays.toString(e
							.getStackTrace())));
			return null;
		}
		ws.setUrlString(_credentialsUrl + "/_vti_bin/copy.asmx");
		credentials = getCredentials(_credentialsUrl);
		if (credentials == null) {
			return null;
		}
		String userName = credentials.getUserName();
		String password = credentials.getPassword();
		String[] values = userName.split("\\\\");
		String domain = "";
		if (values.length > 1) {
			domain = values[0];
			userName = values[1];
		}
		NTCredentials ntCredentials = new NTCredentials(userName, password, "",
				domain);
		ws.syncronizedCall(ntCredentials, "http://schemas.microsoft.com/sharepoint/soap/GetItem", dataSoap,
				true);
		String[] arrResult = ws.getResultCall();
		Log.i(this.getClass().toString(), String.format(
				"downloadInstance result: %s", arrResult[1]));
		if (arrResult[1].equals("200")) {
			try {
				Document xml = XPathParser.loadXmlDoc(arrResult[0]);
				XPathParser xpath = new XPathParser();
				xpath.addNamespace("soap",
						"http://schemas.xmlsoap.org/soap/envelope/");
				xpath.addNamespace("ns",
						"http://schemas.microsoft.com/sharepoint/soap/");
				NodeList nodes = xpath.selectNodes(xml, xmlNodeName);
				if (nodes.getLength() > 0) {
					String result = nodes.item(0).getTextContent();
					byte[] temp = Base64.decodeBase64(result);
					// Decodes with the platform default charset, which is UTF-8 on Android.
					result = new String(temp);
					// strip the byte order mark
					if (result.startsWith("\ufeff")) {
						result = result.substring(1);
					}
					updateCredentials(_credentialsUrl);
					retVal = result;
				} else {
					Log.i(this.getClass().toString(), String.format("downloadInstance parser return null"));
				}
			} catch (Exception ex) {
				Log.e(this.getClass().toString(), String.format(
						"downloadInstance error code: %s", Arrays.toString(ex.getStackTrace())));
			}
		} else if (arrResult[1].equals("500")) {
			retVal = downloadInstance1(url);
		} else {
			Log.i(this.getClass().toString(), String.format(
					"downloadInstance error code: %s", arrResult[1]));
		}
		return retVal;
	}

	/**
	 * Fetches the file itself with an NTLM-authenticated GET, resolving credentials for the file's
	 * parent folder. It returns the body on 200, retries once with Office 365 cookies on 403,
	 * switches to callDispatchDownloadInstance on an SSLException, and returns null otherwise.
	 */
	private String downloadInstance1(String url) {
		DefaultHttpClient httpClient = null;
		String result = null;
		String credentialsUrl;
		try {
			credentialsUrl = Utils.getEncodedUrl(url);
		} catch (Exception e) {
			Log.e(this.getClass().toString(),
					String.format("downloadInstance error: %s",
							Arrays.toString(e
							.getStackTrace())));
			return null;
		}
		try {
			HttpGet httpGet = new HttpGet(credentialsUrl);
			credentials = getCredentials(credentialsUrl.substring(0,
					credentialsUrl.lastIndexOf("/")));
			String userName = credentials.getUserName();
			String password = credentials.getPassword();
			String[] values = userName.split("\\\\");
			String domain = "";
			if (values.length > 1) {
				domain = values[0];
				userName = values[1];
			}
			NTCredentials ntCredentials = new NTCredentials(userName, password,
					"", domain);
			// The field cookie is always sent; a second Cookie header from the shared ws is added
			// only when that cookie is non-empty.
			httpGet.addHeader("Cookie", cookie);
			httpClient = new DefaultHttpClient();

			ClientConnectionManager connectionManager = httpClient.getConnectionManager();
			HttpParams clientParams = httpClient.getParams();
			// The client is rebuilt around a thread-safe connection manager that reuses the first
			// client's scheme registry and parameters.
			ThreadSafeClientConnManager mgr = new ThreadSafeClientConnManager(
					clientParams, connectionManager.getSchemeRegistry());
			httpClient = new DefaultHttpClient(mgr, clientParams);

			httpClient.getAuthSchemes().register("ntlm",
					new NTLMSchemeFactory());
			// The HttpGet was already built from the unescaped string, so this replacement only
			// affects the 403 retry URI, the credentials key stored on success and the SSL
			// fallback.
			credentialsUrl = credentialsUrl.replaceAll(" ", "%20");
			httpGet.addHeader("Content-Type", "text/xml; charset=utf-8");
			if (ws.getCookie().equals("") == false) {
				httpGet.addHeader("Cookie", ws.getCookie());
			}
			httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY,
					ntCredentials);
			httpGet.setHeader("User-Agent", Utils.getUserAgent(activity));
			httpGet.setHeader("Translate", "F");
			HttpParams params = new BasicHttpParams();
			params.setParameter("http.protocol.handle-redirects", true);
			httpGet.setParams(params);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();

			int resultStatusCode = response.getStatusLine().getStatusCode();
			if (resultStatusCode == 200) {
				StringBuilder finalResponse = new StringBuilder();
				BufferedReader rd = new BufferedReader(new InputStreamReader(
						entity.getContent()), 1024);
				String line;
				// readLine drops line terminators, so the returned XML is all the lines joined
				// with no line breaks.
				while ((line = rd.readLine()) != null) {
					finalResponse.append(line);
				}
				result = finalResponse.toString();
				if (result.startsWith("\ufeff")) {
					result = result.substring(1);
				}
				updateCredentials(credentialsUrl.substring(0,
						credentialsUrl.lastIndexOf("/")));
			} else if (resultStatusCode == 403 && !forbiddenRetry) {
				// forbidden: obtain Office 365 cookies and retry
				Office365Authentication o365auth = new Office365Authentication(
						httpClient, ntCredentials);
				URI uri = new URI(credentialsUrl);
				String _url = String.format("%s://%s", uri.getScheme(),
						uri.getAuthority());
				cookie = o365auth.getFBAO365Cookies(_url);
				// While the flag is set, a second 403 in the recursive call falls to the null
				// branch; the finally block clears it so later downloads can retry again.
				forbiddenRetry = true;
				try {
					result = downloadInstance1(url);
				} finally {
					forbiddenRetry = false;
				}
			} else {
				result = null;
			}
		} catch (Exception e) {
			if (e instanceof SSLException) {
				result = callDispatchDownloadInstance(credentialsUrl);
			} else {
				Log.e(this.getClass().toString(), String.format("download instance error: %s", Arrays.toString(e.getStackTrace())));
				e.printStackTrace();
				result = null;
			}
		} finally {
			if (httpClient != null) {
				// Each recursion level creates its own client, and each level shuts its own client
				// down here.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Asks the application's web service (the webservice_url resource) to fetch the file, passing
	 * the session ID, the URL and the SharePoint credentials. An expired session triggers a login
	 * and a recursive retry. Results starting with "~" are errors and give null, except invalid
	 * credentials that came from a fresh prompt, which retry and so prompt again.
	 */
	private String callDispatchDownloadInstance(String url) {
		GlobalVariables appState = (GlobalVariables) activity
				.getApplicationContext();
		CurrentUser currentUser = appState.getCurrentUser();
		String _credentialsUrl;
		try {
			_credentialsUrl = Utils.getEncodedUrl(dispatchSettings.getUrl()
					+ "/" + dispatchSettings.getFolder());
		} catch (Exception e) {
			Log.e(this.getClass().toString(), String.format(
					"callDispatchDownloadInstance getEncodedUrl: %s", Arrays.toString(e
							.getStackTrace())));
			_credentialsUrl = dispatchSettings.getUrl()
					+ "/"
					+ dispatchSettings.getFolder().replace(" ", "%20");
		}
		credentials = getCredentials(_credentialsUrl);
		if (credentials == null) {
			return null;
		}
		EllefenWebService wSuService = new EllefenWebService(
				activity.getString(R.string.webservice_url));
		Hashtable<String, Object> nameValuePairs = new Hashtable<String, Object>();
		nameValuePairs.put("sessionId", currentUser.getSessionId());
		nameValuePairs.put("url", url);
		nameValuePairs.put("userName", credentials.getUserName());
		nameValuePairs.put("password", credentials.getPassword());
		Object result = wSuService.callMethod("DispatchDownloadInstance",
				nameValuePairs);
		// callMethod's result is used without a null check.
		if (result.toString().equals(EllefenWebService.SESSION_EXPIRED)) {
			if (currentUser.onlineLogin(activity)) {
				result = callDispatchDownloadInstance(url);
			} else {
				result = null;
			}
		} else if (result.toString().startsWith("~")) {
			if (result.toString().equals("~errInvalidCredentials")
					&& credentials == shpCredentials) {
				result = callDispatchDownloadInstance(url);
			} else {
				result = null;
			}
		} else {
			// On success the credentials are stored under the plain site URL, not under the
			// site/folder URL used to look them up.
			if (saveCredentials) {
				EllefenDBAdapter adapter = new EllefenDBAdapter(activity);
				adapter.insertNewCredentials(formId,
						dispatchSettings.getUrl(),
						shpCredentials.getUserName(),
						shpCredentials.getPassword());
			}
		}
		return result != null ? result.toString() : null;
	}
	
	/**
	 * Tries, in order: stored credentials for the URL; a stored cookie when the URL is not Windows
	 * authentication and the user signs in through the Office 365 browser; and then a prompt. The
	 * prompt is the O365 browser (request 8), the cookie field if it is non-empty, or the
	 * credentials dialog (request 3). A prompt blocks the calling thread on this object until
	 * another thread notifies it, and the result is whatever shpCredentials holds afterwards.
	 */
	private Instance.Credentials getCredentials(String url) {
		GlobalVariables appState = (GlobalVariables) activity
				.getApplicationContext();
		CurrentUser currentUser = appState.getCurrentUser();
		EllefenApplication app = null;
		if (formId != null) {
			app = new EllefenApplication();
			app.setFormId(formId);
		}
		Instance instance = new Instance(app);
		instance.setManagerInstances(ManagerInstances.getInstance(activity));
		Instance.Credentials authCredentials = instance.retrieveCredentials(url);
		boolean isO365 = currentUser.isO365BrowserAuthentication();
		
		if (authCredentials == null && SharePointAuthentication.isWindowsAuthentication(url) == false && isO365) {
			instance = new Instance(app);
			instance.setManagerInstances(ManagerInstances.getInstance(activity));
			// This local variable shadows the field cookie; only the stored cookie for this URL is
			// checked here.
			String cookie = instance.retrieveCookie(url);
			if (cookie != null) {
				authCredentials = new Instance.Credentials("", cookie);
			}
		}
		
		if (authCredentials == null) {
			if (SharePointAuthentication.isWindowsAuthentication(url) == false
					&& isO365) {
				activityResultListener.addActivityResult(this);
				Intent intent = new Intent(activity, O365Browser.class);
				Bundle b = new Bundle();
				b.putString("url", url);
				intent.putExtras(b);
				activity.startActivityForResult(intent, 8);
				// block until the browser activity reports back
				try {
					synchronized (this) {
						// An interrupt also ends the wait; shpCredentials is read either way.
						this.wait();
					}
				} catch (InterruptedException e) {
				}
				activityResultListener.removeActivityResult(this);
				authCredentials = shpCredentials;
			} else if (cookie != null && cookie.equals("") == false) {
				authCredentials = new Instance.Credentials("", cookie);
			} else {
				activityResultListener.addActivityResult(this);
				Intent intent = new Intent(activity, Credentials.class);
				Bundle b = new Bundle();
				b.putString("url", url);
				b.putBoolean("issharepointsubmit", true);
				b.putInt("resultcode", 3);
				if (shpCredentials != null) {
					b.putString("username",
							shpCredentials.getUserName());
					b.putString("password",
							shpCredentials.getPassword());
				}
				// The previous values pre-fill the dialog and are then cleared, so a cancelled
				// dialog leaves null instead of the old credentials.
				shpCredentials = null;
				intent.putExtras(b);
				activity.startActivityForResult(intent, 3);
				// block until the credentials activity reports back
				try {
					synchronized (this) {
						this.wait();
					}
				} catch (InterruptedException e) {
				}
				activityResultListener.removeActivityResult(this);
				authCredentials = shpCredentials;
			} 
		}
		return authCredentials;
	}

	/**
	 * Internal field names escape spaces, so a sort field "Due Date" is read from the attribute
	 * ows_Due_x0020_Date. Returns "" when no sort field is configured or the row lacks the
	 * attribute.
	 */
	private String GetSortByField(Node node) {
		String sortVal = "";
		if (!dispatchSettings.getSortBy().equals("")) {
			Node nodeSort = node.getAttributes().getNamedItem(
					"ows_"
							+ dispatchSettings.getSortBy().replace(" ",
									"_x0020_"));
			if (nodeSort != null)
				sortVal = nodeSort.getNodeValue();
		}
		return sortVal;
	}

	/**
	 * Returns one value per configured info field, in configuration order. Typed prefixes are
	 * stripped, so "float;#3.5" becomes "3.5", and a missing attribute takes that field's default
	 * value.
	 */
	private String[] CreateInfos(Node node) {
		String[] result = new String[dispatchSettings.getDispatchInfos().length];
		for (int i = 0; i < result.length; i++) {
			Node nodeInfo = node.getAttributes().getNamedItem(
					"ows_"
							+ dispatchSettings.getDispatchInfos()[i]
									.getFieldName().replace(" ", "_x0020_"));
			if (nodeInfo != null) {
				result[i] = nodeInfo.getNodeValue();
				if (result[i].startsWith("string;#"))
					result[i] = result[i].substring(8);
				else if (result[i].startsWith("float;#"))
					result[i] = result[i].substring(7);
				else if (result[i].startsWith("datetime;#"))
					result[i] = result[i].substring(10);
			} else
				result[i] = dispatchSettings.getDispatchInfos()[i]
						.getDefaultValue();
		}
		return result;
	}

	/**
	 * With checkout requested, nothing is downloaded unless the checkout succeeds. After a
	 * successful download the file is checked out again, and the result of that second checkout is
	 * ignored.
	 */
	public String downloadItem(String fileRef, String fileName,
			boolean checkout) {
		String url = fileRef;
		String result = null;
		boolean resultCheckout = true;
		if (checkout) {
			resultCheckout = checkoutInstance(url, fileName);
			Log.i(this.getClass().toString(), String.format(
					"downloadItem resultCheckout: %s", resultCheckout));
		}
		if (resultCheckout) {
			Log.i(this.getClass().toString(), String.format(
					"before downloadInstance"));
			result = downloadInstance(url);
			Log.i(this.getClass().toString(),
					"after downloadInstance: " + result);
			if (result != null) {
				if (checkout) {
					Log.i(this.getClass().toString(), String.format(
							"downloadInstance checkoutItem again"));
					checkoutInstance(url, fileName);
					Log.i(this.getClass().toString(), String.format(
							"downloadInstance again checkoutItem"));
				}
			}
		} else {
			Log.e(this.getClass().toString(), String.format(
					" downloadItem resultCheckout false"));
		}
		return result;
	}

	public String downloadItem(String fileRef, String fileName) {
		return downloadItem(fileRef, fileName, true);
	}

	/**
	 * The checkout counts as successful whenever the SOAP call returns a body with status 200; the
	 * CheckOutFileResult value inside the body is not read. The boolean is formatted as "true".
	 */
	private boolean checkoutInstance(String url, String fileName) {
		boolean checkoutToLocal = true;
		String dataSoap = String.format(CHECKOUTFILE_XML_WSQUERY, url,
				checkoutToLocal, fileName);
		return callSharepointWSCall(
				dispatchSettings.getUrl() + "/_vti_bin/lists.asmx",
				"http://schemas.microsoft.com/sharepoint/soap/CheckOutFile", dataSoap) != null;
	}

	@Override
	public void onGetLBSStructure(LBSStructure lsbStructure) {
	}

	@Override
	public void onSaveInk(String result) {
	}

	@Override
	public void onStartCamera() {
	}

	@Override
	public void onSavePicture(String picturePath) {
	}

	/**
	 * Only stores the values; the credentials flow continues when getCredentials' wait is
	 * released.
	 */
	@Override
	public void onSaveCredentials(Instance.Credentials credential,
			boolean isSaveCredential) {
		shpCredentials = credential;
		saveCredentials = isSaveCredential;
	}

	/**
	 * Returns at once; the shared client is closed on a new thread.
	 */
	public void shutdownConnection() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				ws.shutdownConnection();
			}
		}).start();
	}

	@Override
	public void OnAfterSendEmail() {
	}

	@Override
	public void OnAfterOpenBarcodeScanner(String[] results) {
	}

	/**
	 * Stores cookie-only credentials with an empty user name, so updateCredentials saves the
	 * cookie; saving is forced on.
	 */
	@Override
	public void OnAfterO365CredentialsPopup(String url, String _cookie) {
		cookie = _cookie;
		saveCredentials = true;
		shpCredentials = new Instance.Credentials("", cookie);
	}
	
}
