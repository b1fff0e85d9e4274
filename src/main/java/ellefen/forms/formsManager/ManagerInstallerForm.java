/*
 * Installs and uninstalls one downloaded form for the current user, with the slow steps on
 * background threads and progress shown in a dialog through a Handler tied to the constructing
 * thread's Looper. install() runs createDir, downloadForm and extractZipFile. It then reads the
 * version and submit settings from the extracted clickInfoOriginal.xml and info.xml into the
 * shared EllefenApplication, processes ellefen.xml and google_workflow.xml, patches
 * proxyOriginal.html and stores the result through EllefenDBAdapter. uninstallForm() calls
 * undoCheckout for dispatch items marked local when online, removes the database row and files,
 * and reports a status. Finish events go to the registered InstallForm and UninstallForm
 * listeners.
 */
package ellefen.forms.formsManager;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ellefen.forms.Form.OnAfterSubmitEvent;
import ellefen.forms.Form.SubmitTypes;
import ellefen.forms.GlobalVariables;
import ellefen.forms.MyFormsLibrary;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.dispatch.DispatchHandler;
import ellefen.forms.dispatch.DispatchSettings;
import ellefen.forms.dispatch.SharepointListItemCollection;
import ellefen.forms.googleWorkflow.GoogleWorkflowHandler;
import ellefen.forms.googleWorkflow.GoogleWorkflowItemCollection;
import ellefen.forms.googleWorkflow.GoogleWorkflowSettings;
import ellefen.forms.instances.Instance;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One instance serves one form: the paths, dialog, handler and listeners are per instance, so
 * install and uninstall calls on the same object share progressDialog and the listeners.
 */
public class ManagerInstallerForm {
	
	private static final int BUFFER = 1024;
	
	/*format of zip that user can download*/
	private static final String EXTENSION_FILE = ".android.zip";
	/**
	 * Read from the extracted form folder by obtainSubmitInfo, setEmailInfo, setInstancePI,
	 * parseGoogleWorkflowXml and the two static shortcut helpers.
	 */
	private static final String INFO_FILE = "info.xml";
	/**
	 * Source of the form version; only the root's direct version children are looked at.
	 */
	private static final String CLICKINFOORIGINAL_FILE = "clickInfoOriginal.xml";
	
	/**
	 * All three paths are set only by the two-argument constructor; with the single-argument one
	 * they stay null, and a concatenation such as formPath+"/info.xml" then yields
	 * "null/info.xml".
	 */
	private String formZipPath;
	private String formPath;
	private String draftsDir;
	
	/**
	 * Codes for the one handler switch: install posts 1, 2 and 3, uninstallForm posts 4 and 5, and
	 * triggerUninstallFinished posts 5 alone.
	 */
	private final static int DOWNLOAD_ZIPFILE = 1;
	private final static int EXTRACT_ZIPFILE = 2;
	private final static int DISMISS_PB_INSTALL_FORM = 3;
	private final static int UNINSTALL_FORM = 4;
	private final static int DISMISS_PB_UNINSTALL_FORM = 5;
	
	/**
	 * Bundle key carrying the form name from the uninstall thread to the handler, which formats it
	 * into the dialog text.
	 */
	private static final String FORM_NAME = "form_name";
	public static final String FORM_SUBMITURL = "form_submiturl";
	public static final String FORM_SUBMITCAPTION = "form_submitcaption";
	public static final String FORM_SUBMITTYPE = "form_submittype";
	public static final String FORM_SUBMITFAILURE = "form_submitfailure";
	public static final String FORM_SUBMITSUCCESS = "form_submitsuccess";
	public static final String FORM_VERSION = "form_version";
	
	public static final String STATUS_UPDATE = "status_update";
	/**
	 * Bundle key for the uninstall result: 1 when the deletion steps succeeded, 0 otherwise.
	 */
	public static final String STATUS_UNINSTALL = "status_uninstall";
	
	/**
	 * this class used in method obtainSubmitInfo of ManagerInstallerForm
	 */
	class SubmitInfo {
		String submitUrl;
		String submitCaption;
		String submitFailure;
		String submitSuccess;
		String emailSubmitTo;
		String emailSubmitCc;
		String emailSubmitBcc;
		String emailSubmitSubject;
		String emailSubmitIntro;
		String submitAllowed;
		String hasXmlAttachment;
		String hasHtmlAttachment;
		String instancePI;
		String hasPdfAttachment;
		
		OnAfterSubmitEvent onAfterSubmitEvent;
		SubmitTypes submitType;
		boolean overwriteAllowed;
		boolean isMainShpList;
		
		/**
		 * Every field starts as "", NONE or false, so a value that no submit branch sets, or that
		 * stays unset when obtainSubmitInfo stops on an exception, is stored in this default
		 * state.
		 */
		public SubmitInfo() {
			submitUrl = "";
			submitCaption = "";
			submitFailure = "";
			submitSuccess = "";
			emailSubmitTo = "";
			emailSubmitCc = "";
			emailSubmitBcc = "";
			emailSubmitSubject = "";
			emailSubmitIntro = "";
			submitAllowed = "";
			hasXmlAttachment = "";
			hasHtmlAttachment = "";
			instancePI = "";
			hasPdfAttachment = "";
			onAfterSubmitEvent = OnAfterSubmitEvent.NONE;
			submitType = SubmitTypes.NONE;
			overwriteAllowed = false;
			isMainShpList = false;
		}
	}
	
	private MyFormsLibrary context;
	/**
	 * Shared by both flows: install() creates it on the calling thread, while for uninstall the
	 * handler creates it on UNINSTALL_FORM; both dismiss cases use whatever dialog is current.
	 */
	private ProgressDialog progressDialog;
	private EllefenApplication ellefenApp;
	/**
	 * Read by broadcastOnInstall. It turns true as soon as the archive is extracted and deleted,
	 * before the metadata steps, and nothing sets it back to false.
	 */
	private boolean formIsInstalled = false;
	
	/**
	 * Optional listeners; when null, the finish messages only dismiss the dialog.
	 */
	private InstallForm afterInstallApplication;
	private UninstallForm afterUninstallForm;
	
	/**
	 * Leaves ellefenApp and the paths unset, so install() and uninstallForm() need the
	 * two-argument constructor.
	 */
	public ManagerInstallerForm(MyFormsLibrary context) {
		this.context = context;
	}
	
	/**
	 * With user folder "/u" and name "Survey" the paths become "/u/Survey", "/u/Survey/drafts" and
	 * "/u/Survey/Survey.android.zip", so the downloaded zip lies inside the folder it is extracted
	 * into.
	 */
	public ManagerInstallerForm(MyFormsLibrary context, EllefenApplication ellefenApp) {
		GlobalVariables globalVariables = (GlobalVariables)context.getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		
		this.ellefenApp = ellefenApp;
		Log.i(this.getClass().toString(), "server version: " + ellefenApp.getServerVersion());
		this.context = context;
		this.formPath = currentUser.getPath(context)+"/"+ellefenApp.getName();
		this.draftsDir = currentUser.getPath(context)+"/"+ellefenApp.getName()+"/"+"drafts";
		this.formZipPath = currentUser.getPath(context)+"/"+ellefenApp.getName()+"/"+ellefenApp.getName()+EXTENSION_FILE;
	}

	/**
	 * this method needed to start installing process in backgrtound and use a handler forupadting GUI
	 */
	public void install()
	{
		// Created on the calling thread before the worker starts, so the DISMISS_PB_INSTALL_FORM
		// case, which dismisses without a null check, always finds it; install() therefore has to
		// be called on a thread that can show dialogs.
		progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name), "", true, false);
		progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
		new Thread(new Runnable()
		{
			public void run() {
				
				// Gives the worker thread its own Looper. Looper.loop() in the finally block
				// returns at once after a success, and otherwise blocks this thread from then on.
				Looper.prepare();
				// Posted before any work, so the dialog shows the download text while createDir
				// and downloadForm run.
				handler.sendEmptyMessage(DOWNLOAD_ZIPFILE);
				try{
					// mkdirs on draftsDir also creates formPath, the folder downloadForm writes
					// the zip into.
					createDir();
					downloadForm();
					handler.sendEmptyMessage(EXTRACT_ZIPFILE);
					extractZipFile();
					// Deleted only after a successful extraction; if extractZipFile throws, the
					// zip stays and the next downloadForm replaces it.
					File zipFile = new File(formZipPath);
					zipFile.delete();
					formIsInstalled = true;
					
					String formVersion = getFormVersion();
					Log.i(this.getClass().toString(), "form version: "+formVersion);
					SubmitInfo submitInfo = new SubmitInfo();
					// obtainSubmitInfo and the helpers it calls catch their own exceptions, so a
					// malformed info.xml leaves constructor defaults in submitInfo instead of
					// aborting the install.
					obtainSubmitInfo(submitInfo);
					ellefenApp.setIsInstalled("1");
					ellefenApp.setVersion(formVersion);
					ellefenApp.setSubmitUrl(submitInfo.submitUrl);
					ellefenApp.setSubmitCaption(submitInfo.submitCaption);
					ellefenApp.setSubmitType(submitInfo.submitType);
					ellefenApp.setSubmitFailure(submitInfo.submitFailure);
					ellefenApp.setSubmitSuccess(submitInfo.submitSuccess);
					ellefenApp.setOverwriteAllowed(submitInfo.overwriteAllowed);
					ellefenApp.setOnAfterSubmitEvent(submitInfo.onAfterSubmitEvent);
					
					ellefenApp.setEmailSubmitTo(submitInfo.emailSubmitTo);
					ellefenApp.setEmailSubmitCc(submitInfo.emailSubmitCc);
					ellefenApp.setEmailSubmitBcc(submitInfo.emailSubmitBcc);
					ellefenApp.setEmailSubmitIntro(submitInfo.emailSubmitIntro);
					ellefenApp.setEmailSubmitSubject(submitInfo.emailSubmitSubject);
					ellefenApp.setSubmitAllowed(submitInfo.submitAllowed);
					
					// Created here but only used at the end, after the XML steps have added
					// dispatch and workflow data to ellefenApp.
					EllefenDBAdapter adapter = new EllefenDBAdapter(context);
					ellefenApp.setMainShpList(submitInfo.isMainShpList);
					
					ellefenApp.setInstancePI(submitInfo.instancePI);
					
					GlobalVariables globalVariables = (GlobalVariables)context.getApplicationContext();
					CurrentUser currentUser = globalVariables.getCurrentUser();
					
					// Must run after obtainSubmitInfo. It rewrites ellefen.xml and sets the
					// dispatch flags that setInstalledForm then stores.
					parseEllefenXml();
					parseGoogleWorkflowXml();
					addLoadingScreen();
					
					adapter.setInstalledForm(currentUser.getId(), ellefenApp);
					Looper.myLooper().quit();
				}catch(ManagerInstallerFormException e){
					// Download and extraction failures land here before formIsInstalled is set, so
					// on a fresh object the listener later receives false.
					MessageBox.show(context, e.getMessage());
				}catch(FileNotFoundException e){
					MessageBox.show(context, e.getMessage());
				}catch(IOException e){
					MessageBox.show(context, e.getMessage());
				}catch(OutOfMemoryError e){
					// Caught on its own because OutOfMemoryError is an Error, not an Exception;
					// downloadForm holds the whole base64 reply in memory.
					MessageBox.show(context, context.getString(R.string.formsManager_outOfMemory));
				}finally{
					handler.sendEmptyMessage(DISMISS_PB_INSTALL_FORM);
					Looper.loop();
				}
			}
		}).start();
	}
	
	/**
	 * Reads the whole file into one buffer sized from its length with a single read call, then
	 * decodes and re-encodes it with the platform default charset. If neither target string is
	 * present the file is rewritten unchanged; any failure is only logged and does not stop the
	 * install.
	 */
	private void addLoadingScreen()
	{
		try{
			File proxyOriginalPage = new File(formPath+"/proxyOriginal.html");
			FileInputStream fs = new FileInputStream(formPath+"/proxyOriginal.html");
			
			byte[] buffer = new byte[(int) proxyOriginalPage.length()];
		    fs.read(buffer, 0, buffer.length);
		    fs.close();
			
		    String content = new String(buffer);
		    // The pattern contains a non-breaking space (U+00A0) inside the div, so only that
		    // exact markup is replaced by an empty info div plus a centred spinner image.
		    content = content.replace("<div id=\"info\">\u00a0</div>", "<div style=\"padding-top:20px\" id=\"info\"></div>" +
		    		"<div style=\"width:100%; text-align:center; padding-top:100px\">" +
		    		"<img src=\"../../res/waiting_wheel_colored.gif\" width=\"200\" height=\"200\" />" +
		    		"</div>");
		    // Drops the statement that fills the info div, so the div stays empty above the
		    // spinner.
		    content = content.replace("document.getElementById('info').innerHTML = window.ellefenForms.getProxyPageInfoMessage();", "");
		    
		    FileOutputStream fout = new FileOutputStream(formPath+"/proxyOriginal.html");
		    fout.write(content.getBytes());
		    fout.close();
			
		}catch(Exception e){
			Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Stores any credentials from ellefen.xml in the database and removes them from the file. It
	 * then decides whether this form uses dispatch.
	 */
	private void parseEllefenXml()
	{
		// Everything below runs only if the file exists; otherwise the dispatch flag on ellefenApp
		// keeps the value it already had.
		File ellefenXml = new File(formPath+"/ellefen.xml");
		
		try{
			if(ellefenXml.exists())
			{
				EllefenDBAdapter adapter = new EllefenDBAdapter(context);
				XPathParser xpathParser = new XPathParser();
				Document ellefenXmlDom = XPathParser.loadXmlDoc(ellefenXml);
				/* PERSIST ANY CREDENTIALS THAT WERE GIVEN IN THIS FORM */
				String xpath = "//Credentials/Credential";
				NodeList credentialNodeList = xpathParser.selectNodes(ellefenXmlDom, xpath);
				
				for (int i = 0; i < credentialNodeList.getLength(); i++) {
					Node credentialNode = credentialNodeList.item(i);
					
					// getNamedItem returns null for a missing attribute, so a Credential lacking
					// Url, UserName or Password throws; the outer catch then ends the loop,
					// leaving earlier credentials inserted and the file not rewritten.
					String url = credentialNode.getAttributes().getNamedItem("Url").getNodeValue();
					String username = credentialNode.getAttributes().getNamedItem("UserName").getNodeValue();
					String password = credentialNode.getAttributes().getNamedItem("Password").getNodeValue();
					
					adapter.insertNewCredentials(ellefenApp.getFormId(), url, username, password);
					//delete node from file
					credentialNode.getParentNode().removeChild(credentialNode);
				}
				
				// Written back only when at least one credential was removed, so a file without
				// credentials stays as extracted.
				if(credentialNodeList.getLength()>0)
				{
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					DOMSource domSource = new DOMSource();
										
					domSource.setNode(ellefenXmlDom);
					StreamResult result = new StreamResult(ellefenXml.toURI().getPath());
					//save changes to file
					transformer.transform(domSource, result);
				}
				
				//DISPATCH INSTANCES
				xpath = "//Dispatch[@enabled='true']";
				NodeList nodes = xpathParser.selectNodes(ellefenXmlDom, xpath);
				// Exactly one enabled Dispatch node turns dispatch on; none, or two or more, turn
				// it off.
				ellefenApp.setDispatch(nodes.getLength() == 1);
				
				if(ellefenApp.isDispatch()) {
					Node dispatchNode = nodes.item(0);
					DispatchSettings dispatchSettings = new DispatchSettings(xpathParser);
					dispatchSettings.load(dispatchNode);
					
					DispatchHandler dispatchHandler = new DispatchHandler(context, context, ellefenApp.getFormId());
					dispatchHandler.setDispatchSettings(dispatchSettings);
					
					GlobalVariables globalVariables = (GlobalVariables)context.getApplicationContext();
					CurrentUser currentUser = globalVariables.getCurrentUser();
					
					// The collection is built for the current user name; its count and the
					// task-completed field and value go onto ellefenApp and the items are saved
					// through the adapter, all before install() calls setInstalledForm.
					SharepointListItemCollection dispatchItems = dispatchHandler.generateDispatchCollection(currentUser.getUserName());
					
					ellefenApp.setDispatchItems(dispatchItems.count());
					ellefenApp.setDispatchTaskCompletedField(dispatchHandler.getDispatchSettings().getTaskCompleted().getFieldName());
					ellefenApp.setDispatchTaskCompletedValue(dispatchHandler.getDispatchSettings().getTaskCompleted().getValue());
					adapter.updateDispatchInfo(ellefenApp, dispatchItems);
				}
			}
			
		}catch(Exception e)
		{
			Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Same rule as for ellefen.xml: exactly one enabled Dispatch node in google_workflow.xml
	 * turns the Google workflow on.
	 */
	private void parseGoogleWorkflowXml()
	{
		// As with ellefen.xml, a missing file leaves the Google workflow flag at its previous
		// value.
		File workflowXml = new File(formPath+"/google_workflow.xml");
		
		try{
			if(workflowXml.exists())
			{
				EllefenDBAdapter adapter = new EllefenDBAdapter(context);
				XPathParser xpathParser = new XPathParser();
				Document ellefenXmlDom = XPathParser.loadXmlDoc(workflowXml);
				
				//DISPATCH INSTANCES
				String xpath = "//Dispatch[@enabled='true']";
				NodeList nodes = xpathParser.selectNodes(ellefenXmlDom, xpath);
				ellefenApp.setGoogleWorkflow(nodes.getLength() == 1);
				
				// The spreadsheet id and sheet name come from the default GoogleSubmit in
				// info.xml; if it is absent, item(0) is null and getNodeValue throws after the
				// flag has already been set to true, and the catch only logs.
				if(ellefenApp.isGoogleWorkflow()) {
					File infoXml = new File(formPath+"/info.xml");
					new XPathParser();
					Document infoXmlDom = XPathParser.loadXmlDoc(infoXml);
					
					String xpathSpreadsheetId = "//Submit/GoogleSubmit[@default='yes']/SpreadsheetId/text()";
					String spreadsheetId = xpathParser.selectNodes(infoXmlDom, xpathSpreadsheetId).item(0).getNodeValue();
					
					String xpathSheetName = "//Submit/GoogleSubmit[@default='yes']/SheetName/text()";
					String sheetName = xpathParser.selectNodes(infoXmlDom, xpathSheetName).item(0).getNodeValue();
					
					Node nodeDispatch = nodes.item(0);
					GoogleWorkflowSettings dispatchSettings = new GoogleWorkflowSettings(xpathParser, spreadsheetId, sheetName);
					dispatchSettings.load(nodeDispatch);
					
					GoogleWorkflowHandler googleHandler = new GoogleWorkflowHandler(context, ellefenApp.getFormId());
					googleHandler.setDispatchSettings(dispatchSettings);
					
					GlobalVariables globalVariables = (GlobalVariables)context.getApplicationContext();
					CurrentUser currentUser = globalVariables.getCurrentUser();
					
					GoogleWorkflowItemCollection dispatchItems = googleHandler.generateDispatchCollection(currentUser.getUserName());
					
					// If both XML files enable dispatch, this count overwrites the one set by
					// parseEllefenXml.
					ellefenApp.setDispatchItems(dispatchItems.count());
					adapter.updateGoogleWorkflowInfo(ellefenApp, dispatchItems);
				}
			}
			
		}catch(Exception e)
		{
			Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Get values from info.xml file
	 */
	protected void obtainSubmitInfo(SubmitInfo submitInfo)
	{
		try{
			// Only the root's first child element named Submit that has a recognised first element
			// child is used; its name picks the branch and each branch returns once filled. Shared
			// attributes (caption, failureMessage, successMessage, disableMenuItem, onAfterSubmit)
			// come from Submit, type-specific values from the child. A missing attribute or child
			// throws, and the catch keeps whatever was already set.
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			FileInputStream fis = new FileInputStream(formPath+"/"+INFO_FILE);
			Document document;
			try {
				document = documentBuilder.parse(fis);
			} finally {
				fis.close();
			}
			Element documentElement = document.getDocumentElement();
			NodeList nodeList = documentElement.getChildNodes();
			
			// Both helpers parse info.xml again by themselves and fill fields that do not depend
			// on the chosen branch, so they run before the loop, whose branches return early.
			setInstancePI(submitInfo);
			setEmailInfo(submitInfo);
			for(int i = 0, len = nodeList.getLength(); i < len; i++) {
				Node node = nodeList.item(i);
				// If Submit has no element child, or its first one matches none of the names
				// below, the loop goes on to later root children, and submitType stays NONE when
				// nothing matches.
				if( node.getNodeName().equals("Submit") ) {
					// Text nodes before the first element are skipped to reach it. Inside that
					// element the parser keeps whitespace text nodes, so its element children are
					// assumed at odd indices (1, 3, 5, ...) throughout this method.
					Node childNode = node.getFirstChild();
					while(childNode != null && childNode.getNodeType() != Node.ELEMENT_NODE)
						childNode = childNode.getNextSibling();
					if(childNode != null) {
						String nodeValue = childNode.getNodeName();
						if(nodeValue.equals("DAVAdapterSubmit")) {
							submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_SHAREPOINT;
							
							// An empty successMessage is replaced with the localised default just
							// below; captions and failure messages are stored as given.
							submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
							submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
							submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
							if(submitInfo.submitSuccess.equals("")) {
								submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							// submitAllowed becomes "yes" only for the exact value "no"; "No",
							// "yes" or anything else gives "no".
							String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							if(disableMenuItem.equals("no")) {
								submitInfo.submitAllowed = "yes";
							}
							else {
								submitInfo.submitAllowed = "no";
							}
							
							// Item 1 is the first element child when whitespace text precedes it,
							// so this is the text of the first element inside DAVAdapterSubmit.
							submitInfo.submitUrl = childNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
							
							String overwriteAllowed = childNode.getAttributes().getNamedItem("overwriteAllowed").getNodeValue();
							// Case-insensitive, so "Yes" and "YES" both allow overwriting; every
							// other value gives false.
							submitInfo.overwriteAllowed = overwriteAllowed.toLowerCase().equals("yes");
							
							String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							// Compared in lower case: "OpenNew" gives OPEN_NEW, "Close" gives
							// CLOSE, and any other value, empty included, gives LEAVE_OPEN.
							if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
							} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
							}
							else{
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
							}
							
							return;
						}
						else if(nodeValue.equals("EMailSubmit")) {
							
							submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
							submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
							submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
							if(submitInfo.submitSuccess.equals("")) {
								submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}	
							String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							String emailTo = "";
							// An empty first element leaves submitType at NONE from the
							// constructor; otherwise a value starting with "smsto:", or with the
							// concat expression that builds one, selects SMS and anything else
							// email.
							if (childNode.getChildNodes().item(1).getChildNodes().getLength() > 0) {
								emailTo = childNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
								if (emailTo.startsWith("smsto:") || emailTo.startsWith("concat(\"smsto:")) {
									submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_SMS;
								} else {
									submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_EMAIL;
								}
							}
								
							
							if(disableMenuItem.equals("no")) {
								submitInfo.submitAllowed = "yes";
							}
							else {
								submitInfo.submitAllowed = "no";
							}
								
							// Not an address: the id and the name joined, so id "12" and name
							// "Survey" give "12Survey".
							submitInfo.submitUrl = ellefenApp.getId()+ellefenApp.getName();
									
							
							String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
							} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
							}
							else{
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
							}
							
							// Cc, Bcc, Subject and intro sit at items 3, 5, 7 and 9, the second to
							// fifth elements under the whitespace assumption; an element with no
							// text yields "".
							Node ccNode = childNode.getChildNodes().item(3);
							String ccValue = "";
							if(ccNode.getChildNodes().getLength() > 0)
								ccValue = ccNode.getChildNodes().item(0).getNodeValue();
							
							Node bccNode = childNode.getChildNodes().item(5);
							String bccValue = "";
							if(bccNode.getChildNodes().getLength() > 0)
								bccValue = bccNode.getChildNodes().item(0).getNodeValue();
							
							Node subjectNode = childNode.getChildNodes().item(7);
							String subjectValue = "";
							if(subjectNode.getChildNodes().getLength() > 0)
								subjectValue = subjectNode.getChildNodes().item(0).getNodeValue();
							
							Node introIdNode = childNode.getChildNodes().item(9);
							String introIdValue = "";
							if(introIdNode.getChildNodes().getLength() > 0)
								introIdValue = introIdNode.getChildNodes().item(0).getNodeValue();
							
							submitInfo.emailSubmitTo = emailTo;
							submitInfo.emailSubmitCc = ccValue;
							submitInfo.emailSubmitBcc = bccValue;
							submitInfo.emailSubmitSubject = subjectValue;
							submitInfo.emailSubmitIntro = introIdValue;
							
							return;
						}
						else if(nodeValue.equals("WebServiceSubmit")) {
                            submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_WEBSERVICE;
                            
                            submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
                            submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
                            submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
                            if(submitInfo.submitSuccess.equals("")) {
                                submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
                            }
                            
                            String disableMenuItem = node.getAttributes().getNamedItem(
                                    "disableMenuItem").getNodeValue();
                            if(disableMenuItem.equals("no")) {
                                submitInfo.submitAllowed = "yes";
                            }
                            else {
                                submitInfo.submitAllowed = "no";
                            }
                            // True only for the exact attribute value "yes"; a missing attribute
                            // throws and ends parsing.
                            submitInfo.isMainShpList = childNode.getAttributes().getNamedItem("isMainShpList").getNodeValue().equals("yes");
                            
                            submitInfo.submitUrl = childNode.getChildNodes().item(1).getChildNodes()
                                    .item(0).getNodeValue();
                            
                            // Set explicitly because this submit type carries no overwrite
                            // attribute.
                            submitInfo.overwriteAllowed = false;
                            
                            String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
                            if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
                                submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
                            } else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
                                submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
                            }
                            else{
                                submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
                            }
                            
                            return;
                        }
						else if(nodeValue.equals("UseHttpHandler")) {
							
							submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;
							
							submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
							submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
							submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
									
							// This type takes its URL from the href attribute of the child, not
							// from an element's text.
							submitInfo.submitUrl = childNode.getAttributes().getNamedItem("href").getNodeValue();
									
							String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							if(disableMenuItem.equals("no")) {
								submitInfo.submitAllowed = "yes";
							}
							else {
								submitInfo.submitAllowed = "no";
							}
							
							submitInfo.overwriteAllowed = false;
							
							String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
							} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
							}
							else{
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
							}
							
							return;
						}
						else if(nodeValue.equals("GoogleSubmit")) {
							submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_GOOGLE;
							
							submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
							submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
							submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
							if(submitInfo.submitSuccess.equals("")) {
								submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							if(disableMenuItem.equals("no")) {
								submitInfo.submitAllowed = "yes";
							}
							else {
								submitInfo.submitAllowed = "no";
							}
							
							// Item 3 is the second element child, unlike most other branches,
							// which read item 1.
							submitInfo.submitUrl = childNode.getChildNodes().item(3).getChildNodes().item(0).getNodeValue();
									
							String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
							} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
							}
							else{
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
							}
							
							return;
						}
						else if (nodeValue.equals("ZapierSubmit")) {
							submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_ZAPIER;
							
							submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
							submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
							submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
							if(submitInfo.submitSuccess.equals("")) {
								submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							if(disableMenuItem.equals("no")) {
								submitInfo.submitAllowed = "yes";
							}
							else {
								submitInfo.submitAllowed = "no";
							}
							
							// Zapier, OneDrive and Salesforce all read the URL from item 1, the
							// same slot DAVAdapterSubmit uses.
							submitInfo.submitUrl = childNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
							
							String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
							} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
							}
							else{
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
							}
							
							return;
						}
						else if(nodeValue.equals("OneDriveSubmit")) {
							
								submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_ONEDRIVE;
								
								submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
								submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
								submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
								if(submitInfo.submitSuccess.equals("")) {
									submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
								}
								
								String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
								if(disableMenuItem.equals("no")) {
									submitInfo.submitAllowed = "yes";
								}
								else {
									submitInfo.submitAllowed = "no";
								}
								
								submitInfo.submitUrl = childNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
								
								String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
								if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
									submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
								} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
									submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
								}
								else{
									submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
								}
								
								return;
							}
						else if (nodeValue.equals("SalesforceSubmit")) {
							submitInfo.submitType = SubmitTypes.SUBMIT_TYPE_SALESFORCE;

							submitInfo.submitCaption = node.getAttributes().getNamedItem("caption").getNodeValue();
							submitInfo.submitFailure = node.getAttributes().getNamedItem("failureMessage").getNodeValue();
							submitInfo.submitSuccess = node.getAttributes().getNamedItem("successMessage").getNodeValue();
							if(submitInfo.submitSuccess.equals("")) {
								submitInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}

							String disableMenuItem = node.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							if(disableMenuItem.equals("no")) {
								submitInfo.submitAllowed = "yes";
							}
							else {
								submitInfo.submitAllowed = "no";
							}

							submitInfo.submitUrl = childNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();

							String onAfterSubmitEvent = node.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							if (onAfterSubmitEvent.toLowerCase().equals("opennew")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.OPEN_NEW;
							} else if (onAfterSubmitEvent.toLowerCase().equals("close")) {
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
							}
							else{
								submitInfo.onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
							}

							return;
						}
					}
				}
			}
		}catch(Exception e){
			// Only logged; if info.xml is missing or malformed, the helpers are never reached and
			// submitInfo keeps its constructor defaults.
			Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
		}
	}
	
	/**
	 * Copies hasXml, hasHtml and hasPdf from the first EMailSubmit under any Submit, whether or
	 * not email is the active submit type; with none found the "" defaults remain, and a missing
	 * attribute stops the copy partway.
	 */
	private void setEmailInfo(SubmitInfo submitInfo) {
		try{
            File infoXmlFile = new File (formPath+"/"+INFO_FILE);
            Document infoXml = XPathParser.loadXmlDoc(infoXmlFile);
            XPathParser xPathParser = new XPathParser();
            
            String nodeUrl = "//Submit/EMailSubmit";
            
            NodeList emailSubmitNodes = xPathParser.selectNodes(infoXml, nodeUrl);
            if(emailSubmitNodes.getLength() > 0) {
            	submitInfo.hasXmlAttachment = emailSubmitNodes.item(0).getAttributes().getNamedItem("hasXml").getNodeValue();
                submitInfo.hasHtmlAttachment = emailSubmitNodes.item(0).getAttributes().getNamedItem("hasHtml").getNodeValue();
                submitInfo.hasPdfAttachment = emailSubmitNodes.item(0).getAttributes().getNamedItem("hasPdf").getNodeValue();
            }
        }catch(Exception e){
        	e.printStackTrace();
        }
		
	}
	
	/**
	 * Every TemplateProcessingInstruction whose text starts with either prefix overwrites
	 * instancePI, so the last match wins; others are ignored and none leaves "".
	 */
	private void setInstancePI(SubmitInfo submitInfo) {
		try{
            File infoXmlFile = new File (formPath+"/"+INFO_FILE);
            Document infoXml = XPathParser.loadXmlDoc(infoXmlFile);
            XPathParser xPathParser = new XPathParser();
            
            String nodeUrl = "//TemplateProcessingInstructions/TemplateProcessingInstruction";
            
            NodeList instanceProcessingInstructions = xPathParser.selectNodes(infoXml, nodeUrl);
            for (int i = 0; i < instanceProcessingInstructions.getLength(); i++) {
            	if (instanceProcessingInstructions.item(i).getTextContent().startsWith("mso-infoPathSolution")) {
            		// legacy InfoPath instances
                    submitInfo.instancePI = instanceProcessingInstructions.item(i).getTextContent();
            	} else if (instanceProcessingInstructions.item(i).getTextContent().startsWith("ellefen-creator")) {
            		// Ellefen Creator instances
            		submitInfo.instancePI = instanceProcessingInstructions.item(i).getTextContent();
            	}
            }
            
        }catch(Exception e){
        	e.printStackTrace();
        }
		
	}

	/**
	 * Extract formVersion from clickInfoOriginal.xml
	 * 
	 * @return formVersion
	 */
	private String getFormVersion()
	{
		// Returns the text before the first dot of the first version child that has a text node:
		// "4.2.7" gives "4" and "5" stays "5". It returns "" when the file, element or text is
		// missing or parsing fails.
		String formVersion = "";
		
		try{
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			FileInputStream fis = new FileInputStream(formPath+"/"+CLICKINFOORIGINAL_FILE);
			Document document;
			try {
				document = documentBuilder.parse(fis);
			} finally {
				fis.close();
			}
			Element documentElement = document.getDocumentElement();
			NodeList nodeList = documentElement.getChildNodes();
			for(int i = 0; i < nodeList.getLength(); i++)
			{
				Node node = nodeList.item(i);
				if(node.getNodeName().equals("version"))
				{
					if(node.getChildNodes().item(0) != null)
					{
						formVersion = node.getChildNodes().item(0).getNodeValue();
						int dotPoint = formVersion.indexOf('.');
						if(dotPoint >= 0)
							formVersion = formVersion.substring(0, dotPoint);
						return formVersion;
					}
				}
			}			
		}catch(Exception e){
			Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
		}
		 
		return formVersion;
	}
	
	
	/**
	 * Writes each entry below formPath, creating folders as needed, and closes the archive even
	 * when an entry fails; IO errors go up to install(), which shows them.
	 */
	private void extractZipFile() throws IOException, FileNotFoundException
	{
		ZipFile zipFile;
		BufferedInputStream bis;
		ZipEntry zipEntry;
		BufferedOutputStream bos;
		
		
		zipFile = new ZipFile(formZipPath);
		try {
		Enumeration<? extends ZipEntry> files = zipFile.entries();
		// The trailing separator makes the prefix test match whole folder names: with formPath
		// "/u/Form", entry "../FormX/a" resolves to "/u/FormX/a", which starts with "/u/Form" but
		// not "/u/Form/", so it is skipped.
		String canonicalFormPath = new File(formPath).getCanonicalPath() + File.separator;

		while (files.hasMoreElements()) {
			zipEntry = (ZipEntry) files.nextElement();
			// skip entries that would be written outside the form folder
			if (!new File(formPath, zipEntry.getName()).getCanonicalPath().startsWith(canonicalFormPath)) {
				continue;
			}
			File entryFile = new File(formPath, zipEntry.getName());
			// A directory entry only creates folders; for file entries the parents are made first,
			// since an archive need not list a file's folders before it or at all.
			if (zipEntry.isDirectory()) {
				entryFile.mkdirs();
				continue;
			}
			entryFile.getParentFile().mkdirs();
			// A local 8192-byte size for both buffered streams and the copy array, separate from
			// the class-level constant.
			int BUFFER = 8192;
			bis = new BufferedInputStream(zipFile.getInputStream(zipEntry), BUFFER);
			int count;
			byte data[] = new byte[BUFFER];
			FileOutputStream fos = null;
			// The entry's parent folders were created above, so its folder exists here.
			fos = new FileOutputStream(formPath+"/"+zipEntry.getName());
			bos = new BufferedOutputStream(fos, BUFFER);
			
			try{
				while ((count = bis.read(data, 0, BUFFER)) != -1) {
					bos.write(data, 0, count);
				}
			} finally {
				// Runs even when a read or write fails, so the entry's streams are closed before
				// the exception leaves the method.
				bos.flush();
				bos.close();
				bis.close();
			}
		}
		} finally {
			zipFile.close();
		}
	}	
	
	
	/**
	 * An existing folder is accepted; only a failed mkdirs on a missing one throws, which
	 * install() shows as a message.
	 */
	private void createDir() throws ManagerInstallerFormException
	{
		File file = new File(draftsDir);
		if(!file.exists()) {
			if(!file.mkdirs()) {
				throw new ManagerInstallerFormException("Could not create directory!");
			}
		}
	}
	
	/**
	 * Asks the web service for the archive's location with the session and form id, then downloads
	 * the archive as one base64 string and decodes it into formZipPath; a null reply to either
	 * call throws the form-not-available message.
	 */
	private void downloadForm() throws IOException, FileNotFoundException, ManagerInstallerFormException
	{
		StringBuffer b64zip;
		FileOutputStream fos;
		
		GlobalVariables globalVariables = (GlobalVariables)context.getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		
		EllefenWebService service = new EllefenWebService(context.getString(R.string.webservice_url));
		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		
		String sessionId = currentUser.getSessionId();
		parameters.put("sessionId", sessionId);
		parameters.put("formId", ellefenApp.getFormId());
		
		Object cabPathResult = service.callMethod("GetCABPath", parameters);
		// On SESSION_EXPIRED it logs in again and recurses, reading the fresh session id; if the
		// login fails the method returns without writing a zip.
		if (cabPathResult == null) {
			throw new ManagerInstallerFormException(context.getString(R.string.formsManager_formNotAvailable));
		} else if (cabPathResult.toString().equals(EllefenWebService.SESSION_EXPIRED)) {
			//call form download again so session will be available
			if(currentUser.onlineLogin(context))
				downloadForm();
		} else {
			parameters.clear();
			parameters.put("sessionId", sessionId);
			// Plain concatenation: location "forms/" and name "Survey" give
			// "forms/Survey.android.zip".
			parameters.put("apkPath", cabPathResult + ellefenApp.getName() + ".android.zip");
			Object result = service.callMethod("DownloadAndroidZip", parameters);
			if ( result == null) {
				throw new ManagerInstallerFormException(context.getString(R.string.formsManager_formNotAvailable));
			}
			File file = new File(formZipPath);
			// createNewFile returns false when the file already exists, for example a zip left by
			// a failed extraction; it is then deleted and created again.
			if(!file.createNewFile())
			{
				file.delete();
				file.createNewFile();
			}
			
			fos = new FileOutputStream(file);
			try {
				b64zip = new StringBuffer(result.toString());
				
				byte[] dataBytes;
				int chunkSize = 8192;
				
				// Decodes in 8192-character slices; 8192 is a multiple of 4, so each full slice
				// holds whole base64 groups and decodes on its own to 6144 bytes. A
				// 20000-character reply goes as 8192, 8192 and 3616, and only the last slice can
				// be shorter.
				while(b64zip.length() > 0)
				{
					if(b64zip.length() < 8192)
					{
						chunkSize = b64zip.length();
					}
					dataBytes = Utils.base64ToBytes(b64zip.substring(0, chunkSize));
					fos.write(dataBytes, 0, dataBytes.length);
					b64zip = b64zip.delete(0, chunkSize);
				}
				
				
			} finally {
				fos.close();
			}
		}
	}
	
	
	/**
	 * Created without a Looper argument, so handleMessage runs on the thread that constructed this
	 * object; showing and dismissing dialogs here needs that to be the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
		
			case DOWNLOAD_ZIPFILE:
				progressDialog.setMessage(context.getText(R.string.managerInstallerForm_downloadZIPFile));
				break;
			case EXTRACT_ZIPFILE:
				progressDialog.setMessage(context.getText(R.string.managerInstallerForm_extractZIPFile));
				break;
			case UNINSTALL_FORM:
				Bundle data1 = msg.getData();
				String what = String.format(context.getText(R.string.formsManager_uninstallForm).toString(), data1.getString(FORM_NAME));
				progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name), what, true, false);
				progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
				break;
			case DISMISS_PB_UNINSTALL_FORM:
				// Null-checked because triggerUninstallFinished can post this when no dialog has
				// been shown.
				if(progressDialog != null)
					progressDialog.dismiss();
				broadcastOnFinishUninstall(msg.getData().getInt(STATUS_UNINSTALL));
				break;
			case DISMISS_PB_INSTALL_FORM:
				// Not null-checked: only install() posts this, after creating the dialog.
				progressDialog.dismiss();
				broadcastOnInstall();
				break;
			}
		}
	};
	
	/**
	 * Passes formIsInstalled to the install listener, if one is set.
	 */
	private void broadcastOnInstall()
	{
		if(afterInstallApplication != null)
			afterInstallApplication.onFinishInstallApplication(formIsInstalled);
	}
	
	private void broadcastOnFinishUninstall(int status)
	{
		if(afterUninstallForm != null)
			afterUninstallForm.onFinished(status);
	}
	
	public void setInstallApplication(InstallForm newInstallApp)
	{
		afterInstallApplication = newInstallApp;
	}
	
	public void setUninstallForm(UninstallForm newUninstallForm)
	{
		afterUninstallForm = newUninstallForm;
	}
	
	/**
	 * The worker posts the dialog message first, then releases dispatch items, deletes data, and
	 * finally posts the status, so the listener always hears 1 or 0.
	 */
	public void uninstallForm(final boolean preserveDrafts)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				Message msg = new Message();
				Bundle data = new Bundle();
				data.putString(FORM_NAME, ellefenApp.getName());
				msg.setData(data);
				msg.what = UNINSTALL_FORM;
				handler.sendMessage(msg);
				
				Bundle msg_data = new Bundle();
				Message msg_handler = new Message();
				EllefenDBAdapter adapter = new EllefenDBAdapter(context);
				// Needs a connection and runs at most one branch: if both flags are set, only the
				// ellefen.xml dispatch branch runs.
				if(ConnectionMonitor.isConnected(context) && ellefenApp.isDispatch()){
					try{
						((GlobalVariables)context.getApplicationContext()).getCurrentUser();
						File ellefenXml = new File(formPath+"/ellefen.xml");
						XPathParser xpathParser = new XPathParser();
						Document ellefenXmlDom = XPathParser.loadXmlDoc(ellefenXml);
						
						String xpath = "//Dispatch[@enabled='true']";
						NodeList nodes = xpathParser.selectNodes(ellefenXmlDom, xpath);
						Node dispatchNode = nodes.item(0);
						DispatchSettings dispatchSettings = new DispatchSettings(xpathParser);
						dispatchSettings.load(dispatchNode);
						
						DispatchHandler dispatchHandler = new DispatchHandler(context, context, ellefenApp.getFormId());
						dispatchHandler.setDispatchSettings(dispatchSettings);
						
						// Only instances flagged local are released; any exception here is
						// swallowed and deletion continues.
						for(Instance instanceFile : adapter.getDispatchInstances(ellefenApp)){
							if(instanceFile.isDispatchItemLocal())
								dispatchHandler.undoCheckout(instanceFile.getFileRef());
						}
					}
					catch(Exception e){
						
					}
				} else if(ConnectionMonitor.isConnected(context) && ellefenApp.isGoogleWorkflow()){
					try {
						((GlobalVariables)context.getApplicationContext()).getCurrentUser();
						
						File ellefenXml = new File(formPath+"/google_workflow.xml");
						XPathParser xpathParser = new XPathParser();
						Document ellefenXmlDom = XPathParser.loadXmlDoc(ellefenXml);
						
						String xpath = "//Dispatch[@enabled='true']";
						NodeList nodes = xpathParser.selectNodes(ellefenXmlDom, xpath);
						Node dispatchNode = nodes.item(0);
						
						// Reads the spreadsheet id and sheet name as parseGoogleWorkflowXml does;
						// if either is missing the lookup throws and no item is released.
						File infoXml = new File(formPath+"/info.xml");
						new XPathParser();
						Document infoXmlDom = XPathParser.loadXmlDoc(infoXml);
						
						String xpathSpreadsheetId = "//Submit/GoogleSubmit[@default='yes']/SpreadsheetId/text()";
						String spreadsheetId = xpathParser.selectNodes(infoXmlDom, xpathSpreadsheetId).item(0).getNodeValue();
						
						String xpathSheetName = "//Submit/GoogleSubmit[@default='yes']/SheetName/text()";
						String sheetName = xpathParser.selectNodes(infoXmlDom, xpathSheetName).item(0).getNodeValue();
						
						GoogleWorkflowSettings dispatchSettings = new GoogleWorkflowSettings(xpathParser, spreadsheetId, sheetName);
						dispatchSettings.load(dispatchNode);
						
						GoogleWorkflowHandler googleHandler = new GoogleWorkflowHandler(context, ellefenApp.getFormId());
						googleHandler.setDispatchSettings(dispatchSettings);
						
						for(Instance instanceFile : adapter.getDispatchInstances(ellefenApp)){
							if(instanceFile.isDispatchItemLocal())
								googleHandler.undoCheckout(instanceFile.getFileRef());
						}
					} catch (Exception e) {
						Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
					}
				}
				
				boolean isDeleted = true;
				
				// With preserveDrafts the database row stays and deleteContentDir runs; without it
				// the row is deleted first and deleteDir runs only if that succeeded. isDeleted
				// starts true so the preserve path goes straight to file deletion.
				if(!preserveDrafts){
					isDeleted = adapter.deleteForm(ellefenApp.getId());
				}
				
				if(isDeleted){
					if(preserveDrafts)
						isDeleted = Utils.deleteContentDir(context, ellefenApp.getName());
					else
						isDeleted = Utils.deleteDir(context, ellefenApp.getName());
				}
				
				if(isDeleted){
					// The shared ellefenApp is marked uninstalled only on success.
					ellefenApp.setIsInstalled("0");
					msg_data.putInt(ManagerInstallerForm.STATUS_UNINSTALL, 1);
				}
				else{
					msg_data.putInt(ManagerInstallerForm.STATUS_UNINSTALL, 0);
				}
				
				msg_handler.what = DISMISS_PB_UNINSTALL_FORM;
				msg_handler.setData(msg_data);
				
				handler.sendMessage(msg_handler);
			}
		}).start();
	}
	
	/**
	 * Reports success (status 1) to the uninstall listener without deleting anything; the thread
	 * only posts the message, which the handler processes on its own thread.
	 */
	public void triggerUninstallFinished()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				Message msg_handler = new Message();
				Bundle msg_data = new Bundle();
				msg_data.putInt(STATUS_UNINSTALL, 1);
				msg_handler.what = DISMISS_PB_UNINSTALL_FORM;
				msg_handler.setData(msg_data);
				handler.sendMessage(msg_handler);
			}
		}).start();
	}
	
	/**
	 * Returns the shortcut text only when exactly one EllefenNowShortcut has a text attribute. It
	 * returns null otherwise, and also when info.xml cannot be read or parsed.
	 */
	public static String getEllefenNowShortcutText(String formPath) {
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			FileInputStream fis = new FileInputStream(formPath+"/"+INFO_FILE);
			Document document;
			try {
				document = documentBuilder.parse(fis);
			} finally {
				fis.close();
			}
			
			XPathParser xPathParser = new XPathParser();
			String xpath = "//EllefenNowShortcut/@text";
			NodeList nodes = xPathParser.selectNodes(document, xpath);
			
			if (nodes.getLength() == 1) {
				return nodes.item(0).getNodeValue();
			} else {
				return null;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * True only for exactly one EllefenNowShortcut element. None, two or more, or a read error
	 * give false.
	 */
	public static boolean isShortcutEnabled(String formPath) {
		try {
			DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			FileInputStream fis = new FileInputStream(formPath+"/"+INFO_FILE);
			Document document;
			try {
				document = documentBuilder.parse(fis);
			} finally {
				fis.close();
			}
			
			XPathParser xPathParser = new XPathParser();
			// Counts elements, not text attributes, so a single shortcut without text makes this
			// true while getEllefenNowShortcutText returns null.
			String xpath = "//EllefenNowShortcut";
			NodeList nodes = xPathParser.selectNodes(document, xpath);
			
			if (nodes.getLength() == 1) {
				return true;
			} else {
				return false;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
