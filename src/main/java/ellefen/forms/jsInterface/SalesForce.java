/*
 * Wraps three remote web-service methods, one reading items and two sending XML item contents,
 * plus a parser for the XML error replies they can return. Each call builds a fresh
 * EllefenWebService from the configured URL and fills a Hashtable of named parameters with a
 * session id and the caller's credentials. It then maps the reply to a string. A session-expired
 * reply triggers a new online login and a repeat of the call. A reply starting with "ERROR:" is
 * stored in errorMessage and returned as an empty string, and a null reply also returns an empty
 * string.
 */
package ellefen.forms.jsInterface;

import android.content.Context;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Hashtable;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SalesForce {
	private Context context;
	/**
	 * Holds the full text of the last reply that began with "ERROR:"; a later successful call does
	 * not clear it, so it may describe an earlier call.
	 */
	private String errorMessage;
	
    public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public SalesForce(Context context) {
        this.context = context;
    }
	
	/**
	 * Sends the field list, the object name and the filter XML read from filtersXmlFullPath, and
	 * returns the service's reply text, or "" on a null or error reply.
	 */
	public String getSalesforceItems(String userName, String password, 
									String fields, String obj, String filtersXmlFullPath) { 
		
        GlobalVariables globalVariables = (GlobalVariables) context.getApplicationContext();
        CurrentUser currentUser = globalVariables.getCurrentUser();
                
		EllefenWebService service = new EllefenWebService(
				context.getString(R.string.webservice_url));
		
		Hashtable parameters = new Hashtable();
		
		String sessionId = currentUser.getSessionId();
 
		// In the app variant detected here, the user's session id is replaced by a one-off id: the
		// prefix followed by the 32 hex digits of a random UUID with its four hyphens removed.
		if (Utils.isEllefenNowApp(context)) {
			sessionId = "EllefenNowUser" + UUID.randomUUID().toString().replace("-", "");
		}
		
		parameters.put("sessionId",sessionId);
		parameters.put("userName", userName);
		parameters.put("password", password);
		parameters.put("fields", fields);
		parameters.put("obj", obj);
		
		// A missing file sends an empty filtersXml. A file that exists but fails to read leaves
		// the filtersXml key out of the parameters entirely, because the catch below adds nothing.
		File outFile = new File(filtersXmlFullPath);
		
		if (outFile.exists()) {
			BufferedReader reader = null;
			
			try {
				reader = new BufferedReader(new FileReader(outFile));
				String line; 
		        StringBuilder stringBuilder = new StringBuilder();
		        // Lines are joined with an empty separator, so the file's line breaks are dropped
		        // before sending.
		        String newLine = "";
		        
		        while((line = reader.readLine()) != null) {
		            stringBuilder.append(line).append(newLine);
		        }
		        
		        String filterXml = stringBuilder.toString();
		        
		        if (filterXml.startsWith("\ufeff")) { // BOM 
	        		filterXml = filterXml.substring(1);
	        	}
		        
		        parameters.put("filtersXml", filterXml);	
		        
			} catch (Exception e) {
				
			} finally {
				try {
					reader.close();
				} catch (Exception e) {}
			}
		}
		else {
			parameters.put("filtersXml", "");
		}
		
		Object result = service.callMethod("GetSalesforceItems", parameters);
		
		if (result != null)  {
			// A session-expired reply signs in again and repeats the whole call with the same
			// arguments and the new session id.
			if (result.toString().equals(EllefenWebService.SESSION_EXPIRED) && currentUser.onlineLogin(context)) {
				return getSalesforceItems(userName, password, 
						fields, obj, filtersXmlFullPath);
			}
			else if (result.toString().startsWith("ERROR:")) {
				// The whole reply, prefix included, becomes errorMessage, while the caller gets
				// only "".
				errorMessage = result.toString();
				return "";
			}
			else {
				return result.toString();
			}	
		}
		else {
			return "";
		}
	}
	
	/**
	 * Follows the same call pattern as getSalesforceItems, sending xmlContents instead of fields
	 * and filters. A session-expired reply after a successful login recurses with the same
	 * arguments.
	 */
	public String insertSalesforceItems(String userName, String password, 
			String xmlContents, String obj) {

		GlobalVariables globalVariables = (GlobalVariables) context.getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();

		EllefenWebService service = new EllefenWebService(
				context.getString(R.string.webservice_url));

		Hashtable parameters = new Hashtable();

		String sessionId = currentUser.getSessionId();
		
		if (Utils.isEllefenNowApp(context)) {
			sessionId = "EllefenNowUser" + UUID.randomUUID().toString().replace("-", "");
		}
		
		parameters.put("sessionId", sessionId);
		parameters.put("userName", userName);
		parameters.put("password", password);
		parameters.put("xmlContents", xmlContents);
		parameters.put("obj", obj);

		Object result = service.callMethod("InsertSalesforceItems", parameters);

		if (result != null) {
			if (result.toString().equals(EllefenWebService.SESSION_EXPIRED) && currentUser.onlineLogin(context)) {
				return insertSalesforceItems(userName, password, xmlContents, obj);
			}
			else if (result.toString().startsWith("ERROR:")) {
				errorMessage = result.toString();
				return "";
			}
			else {
				return result.toString();
			}
		}
		else {
			return "";
		}
	}
	
	/**
	 * Has the same shape as insertSalesforceItems; only the remote method name differs.
	 */
	public String updateSalesforceItems(String userName, String password, 
			String xmlContents, String obj) {
		
		GlobalVariables globalVariables = (GlobalVariables) context.getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();

		EllefenWebService service = new EllefenWebService(
				context.getString(R.string.webservice_url));

		Hashtable parameters = new Hashtable();

		String sessionId = currentUser.getSessionId();
		 
		if (Utils.isEllefenNowApp(context)) {
			sessionId = "EllefenNowUser" + UUID.randomUUID().toString().replace("-", "");
		}
		
		parameters.put("sessionId", sessionId);
		parameters.put("userName", userName);
		parameters.put("password", password);
		parameters.put("xmlContents", xmlContents);
		parameters.put("obj", obj);

		Object result = service.callMethod("UpdateSalesforceItems", parameters);

		if (result != null) {
			if (result.toString().equals(EllefenWebService.SESSION_EXPIRED) && currentUser.onlineLogin(context)) {
				return updateSalesforceItems(userName, password, xmlContents, obj);
			}
			else if (result.toString().startsWith("ERROR:")) {
				errorMessage = result.toString();
				return "";
			}
			else {
				return result.toString();
			}
		}
		else {
			return "";
		}
	}

	/**
	 * Collects the text of every /root/error element, each followed by a newline, skipping any
	 * text already contained in the string built so far. Example: errors "Bad id", "Bad id",
	 * "Missing name" give "Bad id\nMissing name\n". Because the check is a substring test, a text
	 * that appears inside an earlier message is also skipped. Unparseable input, or any other
	 * exception, yields "".
	 */
	public String parseErrorMessage(String errorResponse) {
		try {
			Document doc = XPathParser.loadXmlDoc(errorResponse);
			XPathParser xmlParser = new XPathParser();
			NodeList errorNodes = xmlParser.selectNodes(doc, "/root/error");
			
			String errorString = "";
			
			for (int i = 0; i < errorNodes.getLength(); i++) {
				if (!errorString.contains(errorNodes.item(i).getTextContent())) {
					errorString += errorNodes.item(i).getTextContent() + "\n";
				}
			}
			
			return errorString;
		} catch (Exception e) {
			return "";
		}
	}
}
