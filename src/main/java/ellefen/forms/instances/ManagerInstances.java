/*
 * Keeps form instances (drafts) in step between the database adapter and the draft files on disk,
 * uploads draft files to the web service, builds the submit-ready XML from a template and its
 * clickInfo, and records submit statistics. getInstance must be called before any instance method,
 * and each call rebinds the shared object to the given context and a new adapter. Saving writes a
 * database row first and touches files only when that write succeeds. The submit flag and the
 * listener list are static, so every caller shares them whatever context it passed.
 */
package ellefen.forms.instances;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import ellefen.forms.Form;
import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.Utils;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.formsManager.Link;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.formsManager.UsageEllefenNow;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This is a singleton front for EllefenDBAdapter and the per-instance draft files. Draft files
 * live at "<logPath>/drafts/<physicalName>_<suffix>", using the file-name constants below as
 * suffixes.
 */
public class ManagerInstances {

	/**
	 * Singleton implementation
	 */
	protected ManagerInstances() {}
	/**
	 * The one shared object, created lazily by getInstance and never cleared in this class.
	 */
	private static ManagerInstances managerInstances;

	/**
	 * 
	 * @param context
	 * @return ManagerInstances instance
	 */
    public static ManagerInstances getInstance(Context context) {
    	// The object is created once, but the adapter and context are replaced on every call, so
    	// code holding an earlier reference also uses the newest context.
    	if (managerInstances == null){
    		managerInstances = new ManagerInstances();
    	}

    	managerInstances.db = new EllefenDBAdapter ( context );
    	managerInstances.context = context;
    	
    	return managerInstances;
    }

    /**
     * Adapter that nearly every public method delegates to; a fresh one is assigned on each
     * getInstance call.
     */
    private EllefenDBAdapter db;
    /**
     * clickInfo file suffix; generateInstanceOnDisk clears its isNew node in the draft copy, and
     * initializeFiles restores the working copy from CLICKINFO_ORIGINAL.
     */
    public static final String CLICKINFO = "clickInfo.xml";
    public static final String CLICKINFO_ORIGINAL = "clickInfoOriginal.xml";
    /**
     * Working template in logPath, reset from TEMPLATE_ORIGINAL by initializeFiles and copied into
     * drafts by saveTemplateXmlInDrafts.
     */
    public static final String TEMPLATE = "template.xml";
    public static final String TEMPLATE_ORIGINAL = "templateOriginal.xml";
    public static final String PROXY = "proxy.html";
    public static final String PROXY_ORIGINAL = "proxyOriginal.html";
    /**
     * getPathXmlToSubmit points at INSTANCE_TO_SUBMIT, while uploadInstance sends the
     * INSTANCE_TO_SUBMIT_THROUGH_PROXY file.
     */
    public static final String INSTANCE_TO_SUBMIT = "instanceToSubmit.xml";
    public static final String INSTANCE_TO_SUBMIT_THROUGH_PROXY = "instanceToSubmitThroughProxy.xml";
    public static final String PDF_TO_PRINT = "instanceToPrint.pdf";
    /**
     * Draft suffix returned by getPathHtmlToSubmit.
     */
    public static final String HTML_TO_PRINT = "instanceToPrint.html";
    /**
     * Deleted by initializeFiles, so each fresh start has no list-items file.
     */
    public static final String SHPLISTITEMS = "shpListItems.xml";

    /**
     * Source of string resources, the current user and the app-flavour check used by uploads, PDFs
     * and statistics.
     */
    private Context context;
    /**
     * Static, so listeners registered through any instance are notified together by
     * notifySubmitItem.
     */
    final private static ArrayList<ProcessInstanceListener> processList = new ArrayList<ProcessInstanceListener>();

    /**
     * Only written and read through the static accessors below; no method in this class consults
     * it.
     */
    private static boolean submitInProgress;

    public static boolean isSubmitInProgress() {
		return submitInProgress;
	}

	public static void setSubmitInProgress(boolean processing) {
		ManagerInstances.submitInProgress = processing;
	}

	/**
	 * Duplicates are kept, so a listener added twice is notified twice; remove drops one
	 * occurrence per call.
	 */
	public static void addProcessInstance (ProcessInstanceListener listener) {
        processList.add(listener);
    }

    public static void removeProcessInstance (ProcessInstanceListener listener) {
        processList.remove(listener);
    }

    public ArrayList<Instance> getInstances (EllefenApplication form, String orderBy, String orderType){
    	return this.db.getInstances(form, orderBy, orderType);
    }
    public ArrayList<Instance> getInstancesEllefenNow (String formId){
    	return this.db.getInstancesEllefenNow(formId);
    }

    /**
     * Synchronized on the shared object, so these two reads cannot overlap each other.
     */
    public synchronized ArrayList<Instance> getDispatchInstances(EllefenApplication form) {
        return this.db.getDispatchInstances(form);
    }

    public synchronized ArrayList<Instance> getGoogleWorkflowInstances (EllefenApplication form) {
        return this.db.getGoogleWorkflowInstances(form);
    }

    /**
     * A new instance is inserted, and only a result other than -1 leads to files being written and
     * the id assigned. Files are pushed while isNew is still true, so generateInstanceOnDisk takes
     * the new-instance path; setting setNew(false) earlier would send it to pushInstance instead.
     * An existing instance is updated, and its files are rewritten only if the update reports
     * success. On any failure nothing is written and the instance keeps its state.
     */
    public void saveInstance(String logPath, Instance instance){
    	long id;    	
    	if (instance.isNew()) {    		
    		id= this.db.insertNewInstance(instance);
    		if (id != -1){
    			this.generateInstanceOnDisk(logPath, instance);
    			instance.setId(String.valueOf(id));
    			instance.setNew(false);
    		} 
    	} else {
    		boolean res = this.db.updateInstance(instance);
    		if (res){
    			this.generateInstanceOnDisk(logPath, instance);    		
    		}    		
    	}    	
    }

    /**
     * Inserts a row whatever isNew says, then writes the files through the duplicate path; unlike
     * saveInstance, the clickInfo isNew node is not cleared.
     */
    public void saveDuplicate(String logPath, Instance instance, String formName) {
        long id = this.db.insertNewInstance(instance);
        if (id != -1) {
            ManagerFiles manager = new ManagerFiles(logPath, instance);
            manager.pushNewInstanceDuplicate(formName);
            instance.setId(String.valueOf(id));
            instance.setNew(false);
        }
    }

    public boolean deleteInstance(String instanceId) {
        return this.db.deleteInstance(instanceId);
    }
    
    /**
     * Pushes the draft files, then reopens the draft clickInfo and empties the text of its first
     * isNew element. If no such element exists, item(0) is null, and the exception is caught and
     * printed, leaving the pushed files as they are.
     */
    private void generateInstanceOnDisk(String logPath, Instance instance){
    	ManagerFiles manager = new ManagerFiles(logPath, instance);
    	if(instance.isNew()) {
    		manager.pushNewInstance(instance.isSubmitInstance());
    	}else{
    		manager.pushInstance(instance.isSubmitInstance());    		
    	}

        try {
            // For logPath "/data/f" and physical name "abc", the two formats give
            // "/data/f/drafts/abc_clickInfo.xml".
            String clickInfo = String.format("%s/drafts/%s", logPath, instance.getPhysicalName());
            clickInfo = String.format("%s_%s", clickInfo, CLICKINFO);
            Document objXmlDoc2 = XPathParser.loadXmlDoc(new File(clickInfo));
            XPathParser xpManager2 = new XPathParser();

            Node isNew = xpManager2.selectNodes(objXmlDoc2, "//isNew").item(0);
            isNew.setTextContent("");

            String outputMy = clickInfo;
            // Writes back to the same path it was loaded from.
            XPathParser.saveXmlDoc(outputMy, objXmlDoc2);

        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the current working template into the instance's draft slot; nothing happens while
     * the physical name is null.
     */
    public void saveTemplateXmlInDrafts(String logPath, Instance instance) {
        if(instance.getPhysicalName() != null) {
            String outputBase = String.format("%s/drafts/%s", logPath, instance.getPhysicalName());
            Utils.copyFile(String.format("%s/%s", logPath, TEMPLATE), String.format("%s_%s", outputBase, TEMPLATE));
        }
    }

    /**
     * Resets the working template, clickInfo and proxy from their originals before a new fill. The
     * delete result is ignored, so a missing list-items file is not an error.
     */
    public void initializeFiles(String logPath) {
        Utils.copyFile(String.format("%s/%s", logPath, TEMPLATE_ORIGINAL), String.format("%s/%s", logPath, TEMPLATE));
        Utils.copyFile(String.format("%s/%s", logPath, CLICKINFO_ORIGINAL), String.format("%s/%s", logPath, CLICKINFO));
        Utils.copyFile(String.format("%s/%s", logPath, PROXY_ORIGINAL), String.format("%s/%s", logPath, PROXY));

        String out = String.format("%s/%s", logPath, SHPLISTITEMS);
        File fileDelete = new File(out);
        fileDelete.delete();
    }
    
    public String getMaxDraftForForm(String formId){
    	return this.db.getMaxDraftForForm(formId);
    }

    public Instance.Credentials retrieveCredentials(String formName, String entityType) {
    	return this.db.retrieveCredentials(formName, entityType);
    }

    public String retrieveCookie(String formId, String urlSite) {
        return this.db.retrieveCookie(formId, urlSite);
    }

    public boolean insertNewCredentials(String formName, String domain, String username, String password) {
    	return this.db.insertNewCredentials(formName, domain, username, password);
    }

    public boolean insertNewCredentialsUrlCookie(String formId, String urlSite, String cookie) {
        return this.db.insertNewCredentialsUrlCookie(formId, urlSite, cookie);
    }

    public void removeCredentials(String formName, String type) {
        this.db.removeCredentials(formName, type);
    }

    public void markInstance(String id, String instanceName){
        this.db.markInstance(id, instanceName);
    }

    /**
     * Returns an empty list when no user is logged in; otherwise the adapter builds the list and
     * receives this manager for its own use.
     */
    public ArrayList<Object> getFormsWithSubmittedInstances() {
    	CurrentUser user= ((GlobalVariables)context.getApplicationContext()).getCurrentUser();
    	ArrayList<Object> forms = new ArrayList<Object>();
    	if(user != null) {
    		forms = db.getFormsWithSubmittedInstances(user.getId(),this);
    	}
        return forms;
    }

    public ArrayList<Object> getFormsWithSubmittedInstancesOffline() {
    	CurrentUser user= ((GlobalVariables)context.getApplicationContext()).getCurrentUser();
    	ArrayList<Object> forms = new ArrayList<Object>();
    	if(user != null) {
    		forms = db.getFormsWithSubmittedInstancesOffline(user.getId(),this);
    	}   	 
        return forms;
    }

    /**
     * Uploads the draft's through-proxy XML under the URL-encoded physical name, then the connex
     * files named by the instance. For physical name "my form" the remote name is "my+form", since
     * URLEncoder turns spaces into plus signs.
     */
    public boolean uploadInstance(String logPath, Instance instance) throws UnsupportedEncodingException {
    	boolean ret = true;
        String urlBase = logPath + "/drafts/" + instance.getPhysicalName();

        String pathUrlBase = String.format("%s_%s", urlBase, INSTANCE_TO_SUBMIT_THROUGH_PROXY);
        String url64Encode = URLEncoder.encode(instance.getPhysicalName(), "UTF-8");
        ret = uploadFile(url64Encode, pathUrlBase);

        // Connex files are uploaded only for SharePoint submits, and only if the main file went
        // up. A failed connex upload makes the result false, but it does not stop later ones.
        // Empty names are skipped.
        if (ret && instance.getEllefenApp().getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT)) {
            for (String connexFile : instance.getConnexFilesToSubmit()) {
                if (!"".equals(connexFile)) {
                    url64Encode = URLEncoder.encode(String.format("%s_%s", instance.getPhysicalName(), connexFile), "UTF-8");

                    // uploadFile runs before the && so a prior false does not skip this upload,
                    // while a single failure still leaves ret false.
                    ret = uploadFile(url64Encode, String.format("%s_%s", urlBase, connexFile)) && ret;
                }
            }
        }

    	return ret;
    }

    /**
     * Only builds the path; the file's existence is not checked.
     */
    public String getPathXmlToSubmit(String logPath, Instance instance) throws UnsupportedEncodingException {
        String pathUrlBase = String.format("%s/drafts/%s", logPath, instance.getPhysicalName());
        return String.format("%s_%s", pathUrlBase, INSTANCE_TO_SUBMIT);
    }

    public String getPathHtmlToSubmit(String logPath, Instance instance) throws UnsupportedEncodingException {
        String pathUrlBase = String.format("%s/drafts/%s", logPath, instance.getPhysicalName());
        return String.format("%s_%s", pathUrlBase, HTML_TO_PRINT);
    }

    /**
     * Posts the file at path as the raw request body to an endpoint next to the configured web
     * service. The server's reply is read and its lines are concatenated without separators.
     * Exactly "Done" means success; "SessionId invalid" triggers a new login and a recursive
     * retry; any other text, a missing body or an exception gives false.
     */
    public boolean uploadFile(String file64Encode, String path) {
        DefaultHttpClient httpClient = getHttpClient();
        try {
        	// In the non-Now branch a null user makes getSessionId throw, which the catch below
        	// turns into false.
        	CurrentUser user= ((GlobalVariables)context.getApplicationContext()).getCurrentUser();
            File file = new File(path);

            boolean useEllefenNow = Utils.isEllefenNowApp(context);

            String webServiceUrl = context.getString(R.string.webservice_url);
            String uploadUrl = "";
            if(useEllefenNow){
                uploadUrl = webServiceUrl.substring(0, webServiceUrl.lastIndexOf("/"));
                uploadUrl = String.format("%s/postdataformsnow.aspx?fileName=%s", uploadUrl, file64Encode);
            }else{
                uploadUrl = webServiceUrl.substring(0, webServiceUrl.lastIndexOf("/"));
                // The classic endpoint also carries the user's session id, which is why an expired
                // session is reported in the body.
                uploadUrl = String.format("%s/postdata.aspx?fileName=%s&sessionId=%s", uploadUrl, file64Encode, user.getSessionId());
            }

            uploadUrl = Utils.getEncodedUrl(uploadUrl);
            HttpPost post  = new HttpPost(uploadUrl);
        	// The whole file is streamed as the body with a generic binary content type.
        	FileEntity entity = new FileEntity(file, "binary/octet-stream");
        	entity.setContentType("binary/octet-stream");

        	post.setEntity(entity);
        	HttpResponse res = httpClient.execute(post);

        	HttpEntity resEntity = res.getEntity();

			if (resEntity != null) {

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(resEntity.getContent()), 8192);

				StringBuilder builder = new StringBuilder();

				String line = null;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}

				// Releases the response stream so the connection can be freed before shutdown.
				resEntity.consumeContent();
				Log.i(getClass().toString(), "uploadFile returns " + builder.toString());
				if (builder.toString().equals("SessionId invalid")) {
					// Log in again and retry the upload with the new session
					boolean bResult = user.onlineLogin(context);

					if (bResult) {
						// The retry builds its own client; this call's client is still shut down
						// by the finally block.
						return uploadFile(file64Encode, path);
					}
					return false;
				} else {
					
					// Case-sensitive exact match; text with extra characters counts as failure.
					return builder.toString().equals("Done");					
				}
			}
			else{
				Log.i(getClass().toString(), "uploadFile returns responseEntity null");
				return false;
			}

		} catch (Exception e) {

			e.printStackTrace();
			return false;
		} finally {
			// Runs on every exit path, including the early returns and the recursive retry.
			httpClient.getConnectionManager().shutdown();
		}
    }

    public void insertInstanceInfo(Instance instance, String formId, String formVersion){
    	this.db.insertInstanceInfo(instance, formId, formVersion);
    }

    public void updateErrorMessage(String id, String error){
    	this.db.updateErrorMessage(id, error);
    }

    public void updateCredentials(String domain, String usename, String password, String formId) {
    	this.db.updateCredentials(domain, usename, password, formId);
    }

    public void updateCredentialsCookie(String cookie, String domain, String formId) {
        this.db.updateCredentialsCookie(cookie, domain, formId);
    }

    public boolean hasFormInstances(boolean submitted, String formId){
    	return this.db.hasFormInstances(submitted, formId);
    }
    public void updateLastSubmitDate(String formId) {
    	this.db.updateLastSubmitDate(formId);
	}
    
    public void setTrueDataConnectionFromDesigner(String formId){
    	this.db.setTrueDataConnectionFromDesigner(formId);
    }

    /**
     * Builds the statistics comment from a resource string chosen by where the submit started,
     * appended straight after message with no separator. The Now flavour sends a usage record
     * through UsageEllefenNow; otherwise the row goes to the local database with history.
     */
    public void insertStatistics(Instance instance, String message, boolean success) {
    	String comment;

        if(instance.isSubmittedFromMenu()) {
            comment = context.getString(R.string.form_SubmittedFromMenu);
        }
        else {
            comment = context.getString(R.string.form_SubmittedFromButton);
        }

        if(Utils.isEllefenNowApp(context)) {

        	UsageEllefenNow usageNow = new UsageEllefenNow();
        	usageNow.setFormId(instance.getEllefenApp().getFormId());
            UsageEllefenNow.UsageAction nowAction = UsageEllefenNow.UsageAction.SUBMIT_SUCCESSFULLY;

            if( !success) {
                 nowAction = UsageEllefenNow.UsageAction.SUBMIT_ERROR;
            }

            // Action ids are the enum position plus one, so the first constant of UsageAction maps
            // to 1.
            usageNow.setActionId(nowAction.ordinal() + 1);
        	usageNow.setComment(message + comment);
        	usageNow.setInstanceName(instance.getName());
        	usageNow.setSubmitType(instance.getSubmitType().getDescription());
            usageNow.execute(context);
        } else {
            Usage.UsageAction action = Usage.UsageAction.SUBMIT_SUCCESSFULLY;
            if( !success) {
                action = Usage.UsageAction.SUBMIT_ERROR;
            }
            db.insertStatisticsWithHistory(instance.getName(), instance.getEllefenApp().getId(), instance.getSubmitType().getDescription(), message + comment, action);
        }
    }
    
    /**
     * Walks the static list with its iterator, so a listener must not add or remove listeners
     * inside onFinishSubmit or iteration fails.
     */
    public void notifySubmitItem(){
    	for (Iterator<ProcessInstanceListener> iterator = processList.iterator(); iterator.hasNext();) {    		
            // Get the next listener
    		ProcessInstanceListener process = iterator.next();
    		process.onFinishSubmit();
    	}
    }

    public void insertInfoEmail(String formname, String hostname, String usename, String password, String to, String subject, boolean pdf, boolean xml, boolean html){
    	this.db.insertInfoEmail(formname, hostname, usename, password, to, subject, pdf, xml, html);
    }

    public String[] getInfoEmail (String formId){
    	return this.db.getInfoEmail(formId);
    }

    /**
     * This creates EllefenForms/<folderName>/<formId> under external storage one level at a time.
     * mkdir creates a single level only, so each parent must exist before its child. mkdir results
     * are not checked.
     */
    public String copyFilesToSDCard(String sourcePath, final String folderName, final String formId,
    								final String fileName) throws IOException {

    	// Check if exists directory EllefenForms
        final String path = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(), "EllefenForms");
        File fileHome = new File(path);
        if(!fileHome.exists()) {
        	fileHome.mkdir();
		}

		// Check if exists directory of folder
		String folderPath = String.format("%s/%s", path, folderName);
		File newFileHome = new File(folderPath);
		if (!newFileHome.exists()) {
			newFileHome.mkdir();
		}

        // Check if exists directory of form
        String pathForm = String.format("%s/%s", folderPath, formId);
		File newFileForm = new File(pathForm);
        if(!newFileForm.exists()) {
            newFileForm.mkdir();
        }

        // Copy file in path
        String outputFile = String.format("%s/%s", pathForm, fileName);
        // Returns the full destination path so callers can open the copy.
        Utils.copyFile(sourcePath, outputFile);

        return outputFile;
    }

    /**
     * Same folder-by-folder creation as the path overload, but copies from the given stream;
     * folderName1 and folderName2 play the roles of folderName and formId.
     */
    public String copyFilesToSDCard(InputStream inputStream, final String folderName1, final String folderName2,
									final String fileName) throws IOException {

    	// Check if exists directory EllefenForms
		final String folderName = String.format("%s/%s", Environment.getExternalStorageDirectory().getPath(),
				"EllefenForms");
		File fileHome = new File(folderName);
		if(!fileHome.exists()) {
			fileHome.mkdir();
		}

		// Check if exists directory of folder
		String newForlderName = String.format("%s/%s", folderName, folderName1);
		File newFileHome = new File(newForlderName);
		if (!newFileHome.exists()) {
			newFileHome.mkdir();
		}

		// Check if exists directory of form
		String folderName3 = String.format("%s/%s", newForlderName, folderName2);
		File fileForm = new File(folderName3);
		if(!fileForm.exists()) {
			fileForm.mkdir();
		}

		// Copy file in path
		final String outputFile = String.format("%s/%s", folderName3, fileName);
		Utils.copyFile(inputStream, outputFile);
		return outputFile;
    }

	/**
	 * Uploads outputPath under fileName as given (no URL encoding here), and only after a
	 * successful upload asks the web service to build the PDF. The Now flavour sends the Now form
	 * id with an empty device id; otherwise the user's session id goes with the form id. An empty
	 * string is returned when the upload fails, the call returns null, or the reply is
	 * SESSION_EXPIRED.
	 */
	public String GetPdf(final String fileName, final String outputPath, final String formId,
								final String documentName) {
		String pdfPath = "";

		if (uploadFile(fileName, outputPath)) {
			CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
			EllefenWebService fwsApp = new EllefenWebService(context.getString(R.string.webservice_url));
			Object pdfRet = null;

			 // Create request
			 Hashtable<String, Object> objArgsPdf = new Hashtable<String, Object>();
            if (Utils.isEllefenNowApp(context)) {
                objArgsPdf.put("formsNowFormId", formId);
                objArgsPdf.put("documentName", documentName);
                objArgsPdf.put("fileName", fileName);
                objArgsPdf.put("deviceId", "");
                pdfRet = fwsApp.callMethod("GeneratePdfFormsNow", objArgsPdf);
            } else {
                objArgsPdf.put("sessionId", user.getSessionId());
                objArgsPdf.put("formId", formId);
                objArgsPdf.put("documentName", documentName);
                objArgsPdf.put("fileName", fileName);
                pdfRet = fwsApp.callMethod("GeneratePdf", objArgsPdf);
            }

			if (pdfRet != null) {
				if (!pdfRet.toString().equals(EllefenWebService.SESSION_EXPIRED)) {
					// Any other reply text is taken as the PDF path.
					pdfPath = pdfRet.toString();
				}
			}
		}
		
		return pdfPath;
	}

    //Esto se usa para crear el httpclient para postdata
    public static DefaultHttpClient getHttpClient() {
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

            return new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            return new DefaultHttpClient();
        }
    }

    public ArrayList<Object> getHistory(String type,int order) {                
        return db.getHistory(type, order);
    }

    public void clearHistory(String type) {
        db.clearHistory(type);
    }

	public ArrayList<Link> getLinksHistory(int orderMode) {
		return db.getLinksHistory(orderMode);
	}

	public ArrayList<Link> getPinnedLinksHistory(int orderMode) {
		return db.getPinnedLinks(orderMode);
	}

	public void clearLinksHistory() {
		db.clearLinksHistory();
	}

    /**
     * Delete the folder of userApp and remove the form from the database.
     * @param userApp form
     */
    public void uninstallForm(EllefenApplication userApp) {
        // Deletes the form's folder before removing its database record.
        Utils.deleteDir(context, userApp.getName());
        db.removeForm(userApp);
    }

	public void insertInfoGoogleSubmit(String ellefenFormId, Form.SubmitTypes submitType, String fileName,
			String sheetId, String sheetname, String folderName, String accessToken) {
		db.insertInfoGoogleSubmit(ellefenFormId, submitType, fileName, sheetId, sheetname, folderName, accessToken);
	}

	public String[] getInfoGoogleSubmit(String formId){
		return db.getInfoGoogleSubmit(formId);
	}

	/**
	 * Reads the template and clickInfo files whole, strips a leading byte-order mark, and parses
	 * both. The template is then cleaned in order: nil flags fixed, optional sections named in
	 * clickInfo removed, flagged nodes dropped, helper attributes stripped, and image sources
	 * turned into element text. The finally block writes the template document to outputMy even
	 * when a step threw midway, so the output can hold a partly cleaned document; nothing is
	 * written if parsing failed.
	 */
	public void procesTemplateXml(String templatePath, String clickInfoPath, String logPath, String outputMy) {
		Document objXmlDoc = null;

		try {
			byte[] buffer = new byte[8192];
			String str = "";
			int len = 0;
			InputStream in1 = new FileInputStream(templatePath);
			ByteArrayOutputStream bytes1 = new ByteArrayOutputStream();
			while(true) {
				len = in1.read(buffer,0,8192);
				if(len!=-1) {
					bytes1.write(buffer, 0, len);
				} else {
					break;
				}
			}
			in1.close();
			// Decoded with the platform default charset.
			str = new String(bytes1.toByteArray());
			// A UTF-8 byte-order mark decodes to U+FEFF, which would break parsing if left at the
			// start.
			if(str.startsWith("\uFEFF")) {
				str = str.substring(1);
			}
			buffer = new byte[8192];
			String str2 = "";
			int len2 = 0;
			InputStream in = new FileInputStream(clickInfoPath);
			ByteArrayOutputStream bytes2 = new ByteArrayOutputStream();
			while(true) {
				len2 = in.read(buffer, 0, 8192);
				if(len2 != -1 ) {
					bytes2.write(buffer, 0, len2);
				} else {
					break;
				}
			}
			in.close();
			str2 = new String(bytes2.toByteArray());
			if(str2.startsWith("\uFEFF")) {
				str2 = str2.substring(1);
			}
			objXmlDoc = XPathParser.loadXmlDoc(str);
			XPathParser xpManager = new XPathParser();
			xpManager.addNamespacesForDocument(objXmlDoc);

			Document objXmlDocClickInfo = XPathParser.loadXmlDoc(str2);
			XPathParser xpManagerClickinfo = new XPathParser();
			xpManagerClickinfo.addNamespacesForDocument(objXmlDocClickInfo);

			// Fix the attribute nil
			NodeList lstNil = xpManager.selectNodes(objXmlDoc, "//*[@xsi:nil]");
			
			// Elements with text get xsi:nil set to false. An empty element also gets false when
			// its src is a real image rather than the no-image placeholder; other empty elements
			// keep their nil value.
			for (int i = 0; i < lstNil.getLength(); i ++) {
				Node dSection = lstNil.item(i);
				if(!dSection.getTextContent().equals("")) {
					dSection.getAttributes()
							.getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "nil").setNodeValue("false");
				} else {
					if(dSection.getAttributes().getNamedItem("src") != null
							&& !dSection.getAttributes().getNamedItem("src").getNodeValue()
							.equals("../../res/no_image.png")) {
						dSection.getAttributes()
								.getNamedItemNS("http://www.w3.org/2001/XMLSchema-instance", "nil").setNodeValue("false");
					}
				}
			}

			// Delete the Optional Section.
			NodeList lstDivOp = xpManagerClickinfo.selectNodes(objXmlDocClickInfo, 
					"//ViewsSections/ViewSections/Section[@type = 'OptionalSection']/@caption");
			
			// For each optional section caption C in clickInfo, removes the template element named
			// C_Optional, but only when exactly one match exists; a caption "Address" queries
			// "//Address_Optional".
			for (int i=0; i < lstDivOp.getLength(); i ++)
			{	
				Node dSection = lstDivOp.item(i);
				NodeList dSection2 = xpManager.selectNodes(objXmlDoc, "//" + dSection.getNodeValue() + "_Optional");
				if(dSection2.getLength() == 1){
					dSection2.item(0).getParentNode().removeChild(dSection2.item(0));
				}				
			}

			//Remove the fromSDS nodes
			NodeList lstFromSDS = xpManager.selectNodes(objXmlDoc, ".//*[@fromSDS='yes']");			
			// Elements marked fromSDS="yes", and below tag="true", are removed together with their
			// subtrees.
			for (int i = 0; i < lstFromSDS.getLength(); i ++) {
				Node dSection = lstFromSDS.item(i);
				dSection.getParentNode().removeChild(dSection);
			}

			//Remove tag nodes
			NodeList lstTagNode = xpManager.selectNodes(objXmlDoc, ".//*[@tag='true']");
			for (int i = 0; i < lstTagNode.getLength(); i ++) {
				Node dSection = lstTagNode.item(i);
				dSection.getParentNode().removeChild(dSection);
			}
			
			// Delete ftId
			NodeList lstFtId = xpManager.selectNodes(objXmlDoc, ".//*[@ftId]");
			for (int i = 0; i < lstFtId.getLength(); i ++) {
				Node dSection = lstFtId.item(i);
				// This and the following loops strip attributes used only while editing: ftId, cf,
				// error, disable, alt and fromVAR.
				dSection.getAttributes().removeNamedItem("ftId");
			}

			//Delete cf
			NodeList lstCFId = xpManager.selectNodes(objXmlDoc, ".//*[@cf]");
			for (int i = 0; i < lstCFId.getLength(); i ++) {
				Node dSection = lstCFId.item(i);
				dSection.getAttributes().removeNamedItem("cf");
			}

			// Delete error
			NodeList lstErrors = xpManager.selectNodes(objXmlDoc, ".//*[@error]");
			for (int i = 0; i < lstErrors.getLength(); i ++) {
				Node dSection = lstErrors.item(i);
				dSection.getAttributes().removeNamedItem("error");
			}

			// Delete disable
			NodeList lstDisable = xpManager.selectNodes(objXmlDoc, ".//*[@disable]");
			for (int i = 0; i < lstDisable.getLength(); i ++) {
				Node dSection = lstDisable.item(i);
				dSection.getAttributes().removeNamedItem("disable");
			}

			// Delete alt
			NodeList lstAlt = xpManager.selectNodes(objXmlDoc, ".//*[@alt]");
			for (int i = 0; i < lstAlt.getLength(); i ++) {
				Node dSection = lstAlt.item(i);
				dSection.getAttributes().removeNamedItem("alt");
			}

			//Delete src no image
			NodeList lstSrcNoImage = xpManager.selectNodes(objXmlDoc, ".//*[@src='../../res/no_image.png' or @src='']");	
			// Placeholder and empty src attributes are removed here, so the image query below
			// never sees them.
			for (int i = 0; i < lstSrcNoImage.getLength(); i ++) {
				Node dSection = lstSrcNoImage.item(i);
				dSection.getAttributes().removeNamedItem("src");
			}

			// Delete fromVar
			NodeList lstfromVar = xpManager.selectNodes(objXmlDoc, ".//*[@fromVAR]");
			for (int i = 0; i < lstfromVar.getLength(); i ++) {
				Node dSection = lstfromVar.item(i);
				dSection.getAttributes().removeNamedItem("fromVAR");
			}

			NodeList lstImgs = xpManager.selectNodes(objXmlDoc, 
						"//*[@src and not(@src='../../res/no_image.png' or @src='')]");
			
			// Encode images and Signatures
			for (int i = 0; i < lstImgs.getLength(); i ++) {
				Node dSection = lstImgs.item(i);
				String src = dSection.getAttributes().getNamedItem("src").getNodeValue();

				// If src starts with "data:image/png;base64"
				if(src.startsWith("data:image/png;base64,")){
					if(!lstImgs.item(i).getTextContent().startsWith("http")) {
						lstImgs.item(i).setTextContent(src.substring(22));
					}
				} else {
					// A relative src is read from under logPath and stored as base64 text; an http
					// source is copied into the text as is.
					if(!src.startsWith("http")) {
						String strBase64 = encodeFileToBase64(src, logPath);
						lstImgs.item(i).setTextContent(strBase64);
					} else {
						lstImgs.item(i).setTextContent(src);
					}
				}

				// The src attribute is removed after its content has moved into the element text.
				lstImgs.item(i).getAttributes().removeNamedItem("src");
			}

		} catch(Exception ex) {
			Log.e(this.getClass().toString(), String.format("procesTemplateXml error: %s %s", ex.getMessage(),
					Arrays.toString(ex.getStackTrace())));
		} finally {
			try {
				if(objXmlDoc != null) {
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();
					DOMSource source = new DOMSource();
					source.setNode(objXmlDoc);
					// toURI().getPath() turns outputMy into an absolute, decoded file path for the
					// stream result.
					transformer.transform(source, new StreamResult(new File(outputMy).toURI().getPath()));
				}
			} catch (Exception ex) {
				Log.e(this.getClass().toString(), String.format("procesTemplateXml transform error: %s %s", ex.getMessage(),
						Arrays.toString(ex.getStackTrace())));
			}
		}
	}

	/**
	 * Resolves filePath under logPath and returns the file's bytes as base64. On any failure it
	 * logs and returns "", so the element ends up with empty text.
	 */
	private String encodeFileToBase64(String filePath,  String logPath) {
		try {
			filePath = String.format("%s/%s", logPath, filePath);
			FileInputStream imageInFile = new FileInputStream(filePath);
			// The buffer is sized by available() and filled with a single read call.
			byte imageData[] = new byte[imageInFile.available()];
			imageInFile.read(imageData, 0, imageData.length);
			imageInFile.close();

			return Utils.bytesToBase64(imageData, 0, imageData.length);

		} catch (Exception ex){
			Log.e(this.getClass().toString(), String.format("encodeFileToBase64 error: %s %s", ex.getMessage(),
					Arrays.toString(ex.getStackTrace())));
			return "";
		}
	}
}
