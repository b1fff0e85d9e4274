/*
 * Fetches the user's form list and account settings from a web service, sending pending usage
 * statistics along with the request, and applies the XML reply to an in-memory form map, stored
 * credentials, the current user and the local database. callAsyncWebService runs the whole
 * sequence on a background thread. obtainWebServiceStructure must run first, because it fills
 * webServiceStructNodeList, which syncForms, updateUser, insertCredentials and sendDataToGA read.
 * Progress messages go to handler, which shows, updates and dismisses a progress dialog and then
 * notifies the RefreshForms listener. refreshCredentials is a shorter synchronous pass that only
 * rewrites credentials, and createFormsFromDB fills the map from the database with no network
 * call.
 */
package ellefen.forms.formsManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;

import ellefen.forms.MyFormsLibrary;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.dispatch.DispatchHandler;
import ellefen.forms.dispatch.DispatchSettings;
import ellefen.forms.dispatch.SharepointListItemCollection;
import ellefen.forms.googleWorkflow.GoogleWorkflowHandler;
import ellefen.forms.googleWorkflow.GoogleWorkflowItemCollection;
import ellefen.forms.googleWorkflow.GoogleWorkflowSettings;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ManagerForms {
	/**
	 * Static, so the background refreshes of every ManagerForms instance in the process run one at
	 * a time.
	 */
	private static Object locker = new Object();
	private MyFormsLibrary contextMyFormsLibrary;  	
    private RefreshForms afterUpdateForms;	
	/** The progress dialog. */
	private ProgressDialog progressDialog;	
	private String url;
	/**
	 * Child nodes of the reply's root element, where the Forms, User, Manager and JSArchive
	 * elements are looked up. It keeps its previous value, or stays null, when the call returns
	 * null or parsing fails.
	 */
	private NodeList webServiceStructNodeList;
	/**
	 * Keyed by form id. syncForms and createFormsFromDB each replace it with a new table rather
	 * than merging into the old one.
	 */
	private Hashtable<String, EllefenApplication> ellefenApplication;
	
	/**
	 * Values of Message.what that the background thread sends to handler.
	 */
	private static final int CALLING_WS=1;
	private static final int UPDATE_DB=2;
	private static final int DISMISS_PB_REFRESH=3;
	private static final int REFRESH_DB=4;
    private static final int REFRESH_DISPATCH_FORMS=5;
    
	public void setUpdateForms(RefreshForms afterUpdateForms) { this.afterUpdateForms=afterUpdateForms; } 	
	public Hashtable<String, EllefenApplication> getEllefenApplication() {	return ellefenApplication;	}
	
	/**
	 * Each child of a Forms element becomes one form, and its attributes are read by position
	 * rather than by name. Positions 9 and 12 are not read. The form's first child holds one
	 * element per credential, with user name, password and destination at positions 0, 1 and 2,
	 * and each credential is written to the database under the form id. If two forms share an id,
	 * the later one replaces the earlier one in the map.
	 */
	public void syncForms(){
		ellefenApplication = new Hashtable<String, EllefenApplication>();

		for (int i=0;i<webServiceStructNodeList.getLength();i++){
			Node node = webServiceStructNodeList.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE){
				if (node.getNodeName().equals("Forms")){
					NodeList childForms = node.getChildNodes();
					for (int j=0;j<childForms.getLength();j++){
						Node currentForm = childForms.item(j);
						NamedNodeMap currentAtts = currentForm.getAttributes();
						EllefenApplication form = new EllefenApplication();
						form.setFormId(currentAtts.item(0).getNodeValue());
						form.setName(currentAtts.item(1).getNodeValue());
						form.setServerVersion(currentAtts.item(2).getNodeValue());
						form.setTabletView(currentAtts.item(3).getNodeValue());
						form.setSmartphoneView(currentAtts.item(4).getNodeValue());
						form.setPrintView(currentAtts.item(5).getNodeValue());
						// Only the exact string "yes" gives true; "Yes" or any other value gives
						// false.
						form.setHasXmlAttachment(currentAtts.item(6).getNodeValue().equals("yes"));
						form.setHasHtmlAttachment(currentAtts.item(7).getNodeValue().equals("yes"));
						form.setHasPdfAttachment(currentAtts.item(8).getNodeValue().equals("yes"));
						form.setDeleteDraftsOnUpdate(currentAtts.item(10).getNodeValue().equals("yes"));
						form.setMobileDescription(currentAtts.item(11).getNodeValue());
						// With 13 attributes (positions 0 to 12), no ellefenNowId is set; with 14
						// or more, it is taken from position 13.
						if (currentAtts.getLength() > 13)
						form.setEllefenNowId(currentAtts.item(13).getNodeValue());
						
						ellefenApplication.put(form.getFormId(), form);
						Node credentialsNode = currentForm.getChildNodes().item(0);
						NodeList credentialsList = credentialsNode.getChildNodes();
						for (int k=0;k<credentialsList.getLength();k++){
							NamedNodeMap credential = credentialsList.item(k).getAttributes();
							String userName = credential.item(0).getNodeValue();
							String password = credential.item(1).getNodeValue();
							String destination = credential.item(2).getNodeValue();
							EllefenDBAdapter dbAdapter = new EllefenDBAdapter(contextMyFormsLibrary);
							dbAdapter.insertNewCredentials(form.getFormId(), destination, userName, password);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Sends the user's pending usage statistics, the session id and the device id to
	 * UpdateAction_v129. If the reply is the session-expired marker and a fresh online login
	 * succeeds, the method calls itself again with the same arguments. Any other reply clears the
	 * stored statistics and is then parsed as XML.
	 */
	protected void obtainWebServiceStructure(String url, CurrentUser user){

		EllefenWebService ws = new EllefenWebService(url);
		Object rawResult = null;
		Hashtable<String, Object> parameters=  new Hashtable<String, Object>();
		
		EllefenDBAdapter dbAdapter = new EllefenDBAdapter(contextMyFormsLibrary);
		
		Usage usage = dbAdapter.getStatistics(user.getId());
		parameters.put("sessionId",user.getSessionId());
		parameters.put("Action",usage.getAction());
		parameters.put("ActionDateTime",usage.getDate());
		parameters.put("DeviceEmiId", Utils.getDeviceId(contextMyFormsLibrary));
		parameters.put("efomids",usage.getFormId());
		parameters.put("Versions",usage.getVersion());
		parameters.put("submitType",usage.getSubmitType());
		parameters.put("comment",usage.getComment());
		parameters.put("platformId","2");
		parameters.put("DraftNames",usage.getInstanceName());
		parameters.put("clientVersion", contextMyFormsLibrary.getString(R.string.apk_version));
		
		rawResult = ws.callMethod("UpdateAction_v129", parameters);
		
		// A null reply returns without clearing the statistics or touching the node list, so later
		// steps read whatever list was there before.
		if (rawResult == null) return;
		String  rawString = rawResult.toString();
		
		if (rawString.equals(EllefenWebService.SESSION_EXPIRED)){
			boolean goodLogin = user.onlineLogin(contextMyFormsLibrary);
			if (goodLogin)
			   obtainWebServiceStructure(url, user);
		}
		else {
			// The statistics are cleared before parsing, so they are gone even when the reply
			// turns out not to be valid XML.
			dbAdapter.clearStatisticsForUser(user.getId());
			InputSource inputSource = new InputSource(new StringReader(rawResult.toString()));
			
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			try {
				docBuilder = docFactory.newDocumentBuilder();
				Document webServiceStructDoc = docBuilder.parse(inputSource);
				webServiceStructNodeList = webServiceStructDoc.getDocumentElement().getChildNodes();
			} catch (Exception e) {
				if (e.getMessage() != null) {
					Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
				}
			} 
		}
	}


	/**
	 * Starts a thread that sends CALLING_WS, which shows the dialog, and then runs the steps in
	 * order. The finally block sends DISMISS_PB_REFRESH, so the dialog is closed and the listener
	 * is notified even when a step throws. An exception skips all remaining steps and is only
	 * printed.
	 */
	public void callAsyncWebService(final String url, final CurrentUser currentUser){
		this.url = url;
		new Thread(new Runnable() {
			
			public void run() {
				synchronized (locker) {
					try{
						handler.sendEmptyMessage(CALLING_WS);
						EllefenDBAdapter dbAdapter = new EllefenDBAdapter(contextMyFormsLibrary);
						dbAdapter.updateOfflineInfo(currentUser);
						// This must come before syncForms, updateUser and sendDataToGA, because
						// they read the node list it sets.
						obtainWebServiceStructure(ManagerForms.this.url, currentUser);
						handler.sendEmptyMessage(UPDATE_DB);
						syncForms();
						updateUser(currentUser);
						sendDataToGA();
						// This runs after syncForms, so the database receives the freshly rebuilt
						// form map.
						dbAdapter.updateForms(currentUser.getId(),ellefenApplication);
						dbAdapter.updateFailedInstances(currentUser.getId());
					    // The dialog text changes before the dispatch and Google workflow
					    // refreshes, which can take a while.
					    handler.sendEmptyMessage(REFRESH_DISPATCH_FORMS);
					    refreshDispatchForms(currentUser);
					    refreshGoogleWorkflowForms(currentUser);
					}catch (Exception e) {
						e.printStackTrace();
					}finally{
						handler.sendEmptyMessage(DISMISS_PB_REFRESH);
					}
				}
			}
		}).start();
	}

    /**
     * For each dispatch form, reads the first enabled Dispatch node from ellefen.xml in the
     * form's folder. It then stores the generated item collection and its count.
     */
    protected void refreshDispatchForms(CurrentUser currentUser) 
                                  throws ParserConfigurationException, 
                                         SAXException, 
                                         IOException, 
                                         XPathExpressionException {
        Enumeration<EllefenApplication> allForms = ellefenApplication.elements();
        while (allForms.hasMoreElements()) {
            EllefenApplication currentForm = allForms.nextElement();
            if (currentForm.isDispatch())  {                
                // Example: if getPath returns "/data/u1" and the form name is "Audit", the file
                // read is "/data/u1/Audit/ellefen.xml".
                String formPath = currentUser.getPath(contextMyFormsLibrary) + "/" +  currentForm.getName(); 
                File formInfoFile = new File(formPath + "/ellefen.xml");
                XPathParser xParser = new XPathParser();
                Document dispatchDoc = XPathParser.loadXmlDoc(formInfoFile);
                String dispatchXPath =  "//Dispatch[@enabled='true']";
                // item(0) takes the first enabled Dispatch in document order; any later ones are
                // ignored.
                Node dispatchNode = xParser.selectNodes(dispatchDoc,dispatchXPath).item(0);    
                DispatchSettings dispatches = new DispatchSettings(xParser);
                dispatches.load(dispatchNode);
                DispatchHandler dispatcher = new DispatchHandler(contextMyFormsLibrary, contextMyFormsLibrary, currentForm.getFormId());
                dispatcher.setDispatchSettings(dispatches);
                SharepointListItemCollection dispatchItems;
                // The finally block shuts the connection down even when generation throws. The
                // exception still propagates and stops the loop for the forms that remain.
                try {
                    dispatchItems = dispatcher.generateDispatchCollection(currentUser.getUserName());
                } finally {
                    dispatcher.shutdownConnection();
                }
                // The item count is stored on the form before the database update, so both hold
                // the same number.
                currentForm.setDispatchItems(dispatchItems.count());
                EllefenDBAdapter dbAdapter = new EllefenDBAdapter(contextMyFormsLibrary);
                dbAdapter.updateDispatchInfo(currentForm, dispatchItems );
            }
        }                
    }   
    
    /**
     * For each Google workflow form, it takes the spreadsheet id and sheet name from the default
     * GoogleSubmit in info.xml, and the first enabled Dispatch from google_workflow.xml, both in
     * the form's folder. It then builds the item collection and stores it, with its count, through
     * the database adapter. Any exception ends the loop and is passed to the caller.
     */
    protected void refreshGoogleWorkflowForms(CurrentUser currentUser) throws Exception {
        Enumeration<EllefenApplication> allForms = ellefenApplication.elements();
        while (allForms.hasMoreElements()) {
            EllefenApplication currentForm = allForms.nextElement();
            if (currentForm.isGoogleWorkflow())  {                
                String formPath = currentUser.getPath(contextMyFormsLibrary) + "/" +  currentForm.getName(); 
                XPathParser xParser = new XPathParser();
                Document workflowDoc = XPathParser.loadXmlDoc(new File(formPath + "/google_workflow.xml"));
                File infoDoc = new File(formPath + "/info.xml");
                new XPathParser();
                Document ellefenDoc = XPathParser.loadXmlDoc(infoDoc);
                // The text() step makes item(0) the text node itself, so getNodeValue returns the
                // element's text content.
                String googleSheetId = xParser.selectNodes(ellefenDoc, "//Submit/GoogleSubmit[@default='yes']/SpreadsheetId/text()").item(0).getNodeValue();
                String workSheetName = xParser.selectNodes(ellefenDoc, "//Submit/GoogleSubmit[@default='yes']/SheetName/text()").item(0).getNodeValue();
                String dispatchXPath =  "//Dispatch[@enabled='true']";
                Node dispatchNode = xParser.selectNodes(workflowDoc,dispatchXPath).item(0);    
                GoogleWorkflowSettings dispatches = new GoogleWorkflowSettings(xParser,googleSheetId,workSheetName);
                dispatches.load(dispatchNode);
                GoogleWorkflowHandler workflowHandler = new GoogleWorkflowHandler(contextMyFormsLibrary,currentForm.getFormId());
                workflowHandler.setDispatchSettings(dispatches);
                GoogleWorkflowItemCollection dispatchItems = workflowHandler.generateDispatchCollection(currentUser.getUserName());
                currentForm.setDispatchItems(dispatchItems.count());
                EllefenDBAdapter dbAdapter = new EllefenDBAdapter(contextMyFormsLibrary);
                dbAdapter.updateGoogleWorkflowInfo(currentForm, dispatchItems );
            }
        }   
    }
	
	/**
	 * This leaves contextMyFormsLibrary null. createFormsFromDB and refreshCredentials take their
	 * own Context, but the other methods use that field.
	 */
	public ManagerForms(){} 

    /**
     * Copies attributes by position from the User, Manager and JSArchive elements onto the user. A
     * null user leaves everything unchanged.
     */
    private void updateUser(CurrentUser user){
		if (user == null) return;
		for (int i=0;i<webServiceStructNodeList.getLength();i++){
			Node node = webServiceStructNodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE){
				if (node.getNodeName().equals("User")){
					NamedNodeMap currentAtts = node.getAttributes();
					user.setId(currentAtts.item(0).getNodeValue());
					user.setName(currentAtts.item(1).getNodeValue());
					user.setOrgName(currentAtts.item(2).getNodeValue());
					user.setOrgId(currentAtts.item(3).getNodeValue());
					user.setAdminEmail(currentAtts.item(4).getNodeValue());
					// Positions 6, 7 and 8 are read only when there are more than 7 attributes;
					// with 7 or fewer, those three settings keep their current values.
					if (currentAtts.getLength()>7){
						// Only the exact string "true" gives true.
						user.setUpdateNotification(currentAtts.item(6).getNodeValue().equals("true"));
						user.setO365BrowserAuthentication(currentAtts.item(7).getNodeValue().equals("true"));
						user.setDuplicateDrafts(currentAtts.item(8).getNodeValue().equals("true"));
					}
					
					// Positions 10 and 13 are read whatever the attribute count is.
					user.setSubmitServiceEmail(currentAtts.item(10).getNodeValue().equals("true"));
					user.setAllowInstallFormUpdates(currentAtts.item(13).getNodeValue().equals("true"));
				
				}
				else if (node.getNodeName().equals("Manager")){
					NamedNodeMap currentAtts = node.getAttributes();
					user.setAPKVersion(currentAtts.item(0).getNodeValue());
					user.setPathAPK(currentAtts.item(1).getNodeValue());
				}
				else if (node.getNodeName().equals("JSArchive")){
					NamedNodeMap currentAtts = node.getAttributes();
					user.setJSVersion(currentAtts.item(0).getNodeValue());
				}
			}
		}
	}
	
    /**
     * Created in a field initializer, so it is bound to the Looper of the thread that constructs
     * ManagerForms. Messages sent from the background thread are therefore handled on that thread,
     * where the dialog is touched. UPDATE_DB and REFRESH_DISPATCH_FORMS only change the text of a
     * dialog that an earlier CALLING_WS or REFRESH_DB has shown.
     */
    private Handler handler = new Handler() { 
        public void handleMessage(Message msg) { 
            switch (msg.what) { 
                case CALLING_WS: 
                	progressDialog  = ProgressDialog.show(contextMyFormsLibrary, contextMyFormsLibrary.getText(R.string.app_name),contextMyFormsLibrary.getText(R.string.formsManager_retrieveData),true, false);
                	progressDialog.setIcon(contextMyFormsLibrary.getResources().getDrawable(R.drawable.ellefen_icon));
                    break;
                case UPDATE_DB: 
                	progressDialog.setMessage(contextMyFormsLibrary.getText(R.string.formsManager_updateDB));
                	break;                	
                case REFRESH_DB:
                	progressDialog = ProgressDialog.show(contextMyFormsLibrary, contextMyFormsLibrary.getText(R.string.app_name),contextMyFormsLibrary.getText(R.string.formsManager_pleaseWait),true, false);
                	progressDialog.setIcon(contextMyFormsLibrary.getResources().getDrawable(R.drawable.ellefen_icon));
                	break;
                case REFRESH_DISPATCH_FORMS:
                    progressDialog.setMessage(contextMyFormsLibrary.getText(R.string.formsManager_refreshDispatchForms));
                    break;
                // The dialog is dismissed before the listener is called.
                case DISMISS_PB_REFRESH: 
                	progressDialog.dismiss();
                	broadcastOnFinishRefresh();
                	break;
                default: 
                    break;
            }
        } 
	};	
	
	/**
	 * The listener is optional; when none is set, the end of the refresh is not reported.
	 */
	private void broadcastOnFinishRefresh() 
	{
		if (afterUpdateForms != null) afterUpdateForms.onFinished();
	}
	
	public ManagerForms(MyFormsLibrary context){
		this.contextMyFormsLibrary = context;
	} 

	/**
	 * Replaces the form map with the user's forms from the database, without any network call.
	 */
	public void createFormsFromDB(String userId, Context context) {
		EllefenDBAdapter dbAdapter = new EllefenDBAdapter(context);
		ellefenApplication = dbAdapter.getFormsForUser(userId);
	}
	
	
	/**
	 * Variant that uses the given Context and calls UpdateAction_v73, which is sent no DraftNames.
	 * It handles session expiry, statistics clearing and parse errors the same way as the public
	 * overload.
	 */
	private void obtainWebServiceStructure(Context context, String url,	CurrentUser user) {
		EllefenWebService ws = new EllefenWebService(url);
		Object rawResult = null;		
		Hashtable<String, Object> parameters=  new Hashtable<String, Object>();
		EllefenDBAdapter dbAdapter = new EllefenDBAdapter(context);

		Usage usage = dbAdapter.getStatistics(user.getId());
		parameters.put("sessionId", user.getSessionId());
		parameters.put("Action", usage.getAction());
		parameters.put("ActionDateTime", usage.getDate());
		parameters.put("DeviceEmiId",Utils.getDeviceId(context));
		parameters.put("efomids", usage.getFormId());
		parameters.put("Versions", usage.getVersion());
		parameters.put("submitType", usage.getSubmitType());
		parameters.put("comment", usage.getComment());
		parameters.put("platformId", "2");
		parameters.put("clientVersion", context.getString(R.string.apk_version));
		
		rawResult = ws.callMethod("UpdateAction_v73", parameters);		
		if (rawResult == null) return;
		String rawString = rawResult.toString();

		if (rawString.equals(EllefenWebService.SESSION_EXPIRED)) {
			boolean goodLogin = user.onlineLogin(context);
			if (goodLogin)
				obtainWebServiceStructure(context, url, user);
		} else {
			dbAdapter.clearStatisticsForUser(user.getId());
			InputSource inputSource = new InputSource(new StringReader(rawResult.toString()));

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder;
			try {
				docBuilder = docFactory.newDocumentBuilder();
				Document webServiceStructDoc = docBuilder.parse(inputSource);
				webServiceStructNodeList = webServiceStructDoc.getDocumentElement().getChildNodes();
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
			}
		}
	}
	
	/**
	 * Walks the same Forms structure as syncForms but only stores credentials, taking the form id
	 * from attribute position 0. It leaves the form map unchanged.
	 */
	private void insertCredentials(Context context){
		for (int i = 0; i < webServiceStructNodeList.getLength(); i++) {
			Node node = webServiceStructNodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				if (node.getNodeName().equals("Forms")) {
					NodeList childForms = node.getChildNodes();
					for (int j = 0; j < childForms.getLength(); j++) {
						Node currentForm = childForms.item(j);
						NamedNodeMap currentAtts = currentForm.getAttributes();
						Node credentialsNode = currentForm.getChildNodes()
								.item(0);
						NodeList credentialsList = credentialsNode
								.getChildNodes();
						for (int k = 0; k < credentialsList.getLength(); k++) {
							NamedNodeMap credential = credentialsList.item(k)
									.getAttributes();
							String userName = credential.item(0).getNodeValue();
							String password = credential.item(1).getNodeValue();
							String destination = credential.item(2)
									.getNodeValue();
							EllefenDBAdapter dbAdapter = new EllefenDBAdapter(
									context);
							dbAdapter.insertNewCredentials(currentAtts.item(0)
									.getNodeValue(), destination, userName,
									password);
						}
					}
				}
			}
		}		
	}
	
	/**
	 * Runs synchronously on the caller's thread, using the URL from the webservice_url resource.
	 */
	public void refreshCredentials(Context context, CurrentUser user){
		obtainWebServiceStructure(context, context.getString(R.string.webservice_url), user);
		insertCredentials(context);
	}
	
	/**
	 * Reads the org id (position 12), instance id (position 11) and email (position 3) from the
	 * first User element. These are sent with the first label of the service host as four custom
	 * dimensions of an app view. Every exception is logged and not rethrown, so a failure here
	 * does not stop the refresh.
	 */
	private void sendDataToGA() {
		try {
			// Empty strings are sent when the reply has no User element.
			String orgId= "", instanceId="", email="";
			for (int i=0;i<webServiceStructNodeList.getLength();i++){
				Node node = webServiceStructNodeList.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE){
					if (node.getNodeName().equals("User")){
						NamedNodeMap currentAtts = node.getAttributes();
						orgId = currentAtts.item(12).getNodeValue();
						instanceId = currentAtts.item(11).getNodeValue();
						email=currentAtts.item(3).getNodeValue();
						break;
					}
				}		
			}
			URL url = new URL(contextMyFormsLibrary.getString(R.string.webservice_url));
			String hostName = url.getHost();

			// Host "a.b.c" becomes "a". A host with no dot, or one that starts with a dot, is kept
			// whole.
			if (hostName.indexOf(".") > 0)
				hostName = hostName.substring(0, hostName.indexOf("."));

			 GoogleAnalytics.getInstance(contextMyFormsLibrary).getTracker(contextMyFormsLibrary.getString(R.string.googleAnalyticsTrackerId))
                     .send(MapBuilder
                     .createAppView()
                     .set(Fields.customDimension(1), orgId)
                     .set(Fields.customDimension(2), instanceId)
                     .set(Fields.customDimension(3), email)
                     .set(Fields.customDimension(4), hostName).build());
			
		} catch (Exception e) {
			Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
		}
	}
}
