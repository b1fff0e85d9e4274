/*
 * Represents one saved form entry and runs its whole lifecycle: creating, opening, saving,
 * deleting, duplicating, filling default values and submitting it. Most persistence goes through
 * the shared managerInstances object, and file work goes through ManagerFiles under pathInstances.
 * submit() picks a private per-destination method from submitType. Those methods read the prepared
 * files under pathInstances/drafts, whose names are built from physicalName. On failure most of
 * them mark the record FAILED_INSTANCE, store an error text and connection info, and set
 * hasSubmitFile; on success most remove the instance. The Google and OAuth2 e-mail paths finish
 * asynchronously through doPostSubmitToGoogle and doPostSubmitToEmail. The static
 * ManagerInstances.setSubmitInProgress flag brackets every submit path.
 */
package ellefen.forms.instances;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import ellefen.forms.Form;
import ellefen.forms.GlobalVariables;
import ellefen.forms.OneDrive.OneDriveManager;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.authentication.SharePointSubmit;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.email.GMailOauth2Sender;
import ellefen.forms.email.GMailOauthSender;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.formsManager.UsageEllefenNow;
import ellefen.forms.jsInterface.GoogleSubmitHandler;
import ellefen.forms.jsInterface.GoogleSubmitPhotosHandler;
import ellefen.forms.jsInterface.HttpWebServer;
import ellefen.forms.jsInterface.SalesForce;
import ellefen.forms.jsInterface.WebService;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.user.CurrentUser;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("serial")
public class Instance  implements Cloneable{
    private static final long serialVersionUID = 1L;
    /**
     * Prefix for generated draft names; generatedName appends whatever number getMaxDraftForForm
     * returns, so a result of 3 gives "draft_3".
     */
    public static final String DRAFT_NAME="draft_";

    /**
     * Database key of this entry; every managerInstances call that marks the record, stores an
     * error message or saves connection info is keyed by it.
     */
    private String id;
    /**
     * Base of every per-instance file name: the submit XML, print HTML and PDF all live at
     * pathInstances/drafts/<physicalName>_<suffix>.
     */
    private String physicalName;
    private String oldPhysicalName;
    /**
     * Not null-checked anywhere in this class, so the two-argument constructor or
     * setManagerInstances must run before create, save, delete or submit calls.
     */
    private ManagerInstances managerInstances;
    private boolean isNew;
    private String creationDate;
    private String lastEditedDate;
    private String name;
    /**
     * Starts as an empty array so getConnexFilesString yields "" instead of failing when no
     * connected files were set.
     */
    private String connexFiles[]={};
    private String connexFilesToSubmit[]={};
    /**
     * Chooses the branch taken in submit(); because it is used in a switch, a null value there
     * raises NullPointerException.
     */
    private Form.SubmitTypes submitType;
	private String submitUrl;
    private boolean submitInstance;
    private String errorMessage;
    private EllefenApplication ellefenApp;
    private boolean isLeftOpened;
    private Credentials credentials;
    /**
     * Combined with the dispatch flag in submitToSharePoint: either one lets the SharePoint
     * request overwrite an existing file.
     */
    private boolean isOverwriteAllowed = false;
    /**
     * For dispatch apps, decides whether a SharePoint or web service submit goes back to the
     * item's own location and is checked in (true), or is treated as a submit through a different
     * connection whose failure deletes the local copy (false).
     */
    private boolean fromDefaultSubmitConnection=false;
    /**
     * Filled only after a successful web service submit, from the cookie the WebService object
     * holds after its call.
     */
    private String cookie;
    /**
     * Kept URL-encoded by setFileRef; submitToSharePoint uses the part before its last '/' as the
     * folder to submit to, and checkinInstance sends it as the page URL.
     */
    private String fileRef;
    private String dispatchCheckOutBy;
    private String dispatchInfos;
    /**
     * Compared against the database adapter's InstanceTypes constants by isDispatchItemLocal;
     * never assigned by the submit paths, which change the stored type through markInstance
     * instead.
     */
    private String instanceType;
    /**
     * Set true by the failure branches that leave the record as FAILED_INSTANCE with a submit file
     * kept; nothing in this class sets it back to false.
     */
    private boolean hasSubmitFile;
    /**
     * Google target settings: submitToGoogle reloads these five fields from the database when
     * isGoogleInstanceLoaded is false, and failure or offline paths write them back with
     * insertInfoGoogleSubmit.
     */
    private String submitToGoogleFolderId;
    private String submitToGoogleSpreadsheetId;
    private boolean isGoogleInstanceLoaded;
    private String submitToGoogleSheetName;
    private String submitToGoogleNodes;
    private String submitToGoogleValues;
    /**
     * Collects the src attribute values of file fields that setDefaultValues copied into the
     * instance folder; created empty by the constructor, so adds never hit null.
     */
    private ArrayList<String> copiedBase64Fields;
    /**
     * When true, submitToWebService treats the response like a SharePoint list update and checks
     * it with verifySubmitMainShpList.
     */
    private boolean dataConnectionFromDesigner;
    /**
     * These three flags choose which attachments the e-mail paths build; they are also stored with
     * insertInfoEmail so a later retry rebuilds the same set.
     */
    private boolean hasXmlAttachment;
    private boolean hasHtmlAttachment;
    private boolean hasPdfAttachment;
    /**
     * Cleared by openInstance each time the instance is opened; the remaining uses are the getter,
     * the setter and clone.
     */
    private boolean isSubmittedFromMenu;
    /**
     * Set by submitToEmailUsingIntent to the copies placed on external storage, so the chooser
     * gets file URIs outside the app folder.
     */
    private String xmlFilePathOnSdCard;
    private String htmlFilePathOnSdCard;

    /**
     * Package-private; when non-null after a SharePoint submit succeeds, a PDF of the entry is
     * uploaded next to it. Filled by the setter, by clone or from info.xml by getUrlSharePointPDF.
     */
    String urlSharePointPDF;

    private static String INTENT_SMS = "SMS_SENT";

	/**
	 * One object reused by every SMS submit: submitToSMS overwrites its code and message and
	 * returns this same object rather than a new one.
	 */
	SubmitErr submitSmsErr = new SubmitErr(SubmitErrCode.unprocessed, "");
    
    public String getSubmitToGoogleFolderId() {
		return submitToGoogleFolderId;
	}

	public void setSubmitToGoogleFolderId(String submitToGoogleFolderId) {
		this.submitToGoogleFolderId = submitToGoogleFolderId;
	}

	public String getSubmitToGoogleSpreadsheetId() {
		return submitToGoogleSpreadsheetId;
	}

	public void setSubmitToGoogleSpreadsheetId(String submitToGoogleSpreadsheetId) {
		this.submitToGoogleSpreadsheetId = submitToGoogleSpreadsheetId;
	}

	public boolean isGoogleInstanceLoaded() {
		return isGoogleInstanceLoaded;
	}

	public void setGoogleInstanceLoaded(boolean isGoogleInstanceLoaded) {
		this.isGoogleInstanceLoaded = isGoogleInstanceLoaded;
	}

	public String getSubmitToGoogleSheetName() {
		return submitToGoogleSheetName;
	}

	public void setSubmitToGoogleSheetName(String submitToGoogleSheet) {
		this.submitToGoogleSheetName = submitToGoogleSheet;
	}

	public String getSubmitToGoogleNodes() {
		return submitToGoogleNodes;
	}

	public void setSubmitToGoogleNodes(String submitToGoogleNodes) {
		this.submitToGoogleNodes = submitToGoogleNodes;
	}

	public String getSubmitToGoogleValues() {
		return submitToGoogleValues;
	}

	public void setSubmitToGoogleValues(String submitToGoogleValues) {
		this.submitToGoogleValues = submitToGoogleValues;
	}

	public String getCookie() {
		return cookie;
	}

    public ArrayList<String> getCopiedBase64Fields() {
        return copiedBase64Fields;
    }

    public void setCopiedBase64Fields(ArrayList<String> copiedBase64Fields) {
        this.copiedBase64Fields = copiedBase64Fields;
    }

    public void setOverwriteAllowed(boolean isOverwriteAllowed) {
        this.isOverwriteAllowed = isOverwriteAllowed;
    }

    public boolean isOverwriteAllowed() {
        return this.isOverwriteAllowed;
    }

    public boolean isFromDefaultSubmitConnection() {
		return fromDefaultSubmitConnection;
	}

	public void setFromDefaultSubmitConnection(boolean fromDefaultSubmitConnection) {
		this.fromDefaultSubmitConnection = fromDefaultSubmitConnection;
	}

	public Form.SubmitTypes getSubmitType() {
		return submitType;
	}

	public void setSubmitType(Form.SubmitTypes submitType) {
		this.submitType = submitType;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public void setSubmitUrl(String submitUrl) {
		this.submitUrl = submitUrl;
	}

	public String getDispatchCheckOutBy() {
		return dispatchCheckOutBy;
	}

	public void setDispatchCheckOutBy(String dispatchCheckOutBy) {
		this.dispatchCheckOutBy = dispatchCheckOutBy;
	}
	
	public String getFileRef() {
		return fileRef;
	}

	/**
	 * Stores the URL-encoded form from Utils.getEncodedUrl; if encoding throws, the value is
	 * stored unchanged, so the field may hold either form.
	 */
	public void setFileRef(String fileRef) {
        try {
            this.fileRef=Utils.getEncodedUrl(fileRef);
        }catch (Exception e) {
            this.fileRef= fileRef;
        }

	}

	/**
	 * True when instanceType is INSTANCE or SUBMIT_IN_PROGRESS; equals is called on the field
	 * itself, so a null instanceType throws NullPointerException.
	 */
	public boolean isDispatchItemLocal(){
		return (instanceType.equals(EllefenDBAdapter.InstanceTypes.INSTANCE) || instanceType.equals(EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS));
	}

	public String getDispatchInfos() {
		return dispatchInfos;
	}

	public void setDispatchInfos(String dispatchInfos) {
		this.dispatchInfos = dispatchInfos;
	}

	public String getInstanceType() {
		return instanceType;
	}

	public void setInstanceType(String instanceType) {
		this.instanceType = instanceType;
	}

	public boolean hasSubmitFile(){
		return hasSubmitFile;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public boolean isLeftOpened() {
		return isLeftOpened;
	}

	public void setLeftOpened(boolean isLeftOpened) {
		this.isLeftOpened = isLeftOpened;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

    public boolean isSubmitInstance() {
        return submitInstance;
    }

    public void setSubmitInstance(boolean submitInstance) {
        this.submitInstance = submitInstance;
    }

    /**
     * Leaves managerInstances null; only the two-argument constructor sets it. copiedBase64Fields
     * is created here so setDefaultValues can append to it.
     */
    public Instance(EllefenApplication ellefenApp){
        this.ellefenApp = ellefenApp;
        this.copiedBase64Fields = new ArrayList<String>();
    }

    public EllefenApplication getEllefenApp() {
		return ellefenApp;
	}

	public void setEllefenApp(EllefenApplication ellefenApp) {
		this.ellefenApp = ellefenApp;
	}

	public String getOldPhysicalName() {
		return oldPhysicalName;
	}

	public void setOldPhysicalName(String oldPhysicalName) {
		this.oldPhysicalName = oldPhysicalName;
	}

    public void setPhysicalName(String physicalName) {
        this.physicalName = physicalName;
    }

    public String getPhysicalName() {
        return this.physicalName;
    }

	public String[] getConnexFiles() {
		return connexFiles;
	}

	public void setConnexFiles(String[] connexFiles) {
		this.connexFiles = connexFiles;
	}

	public String[] getConnexFilesToSubmit() {
		return connexFilesToSubmit;
	}

	public void setConnexFilesToSubmit(String[] connexFilesToSubmit) {
		this.connexFilesToSubmit = connexFilesToSubmit;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public String getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public String getLastEditedDate() {
		return lastEditedDate;
	}

	public void setLastEditedDate(String lastEditedDate) {
		this.lastEditedDate = lastEditedDate;
	}

	public String getName() {
        return name;
	}

	public void setName(String name) {
        this.name = name;
	}
	
	public void setDataConnectionFromDesignerValue(boolean value){
		dataConnectionFromDesigner = value;
	}

    public boolean getHasXmlAttachment() {
        return this.hasXmlAttachment;
    }

    public void setHasXmlAttachment(boolean hasXmlAttachment) {
        this.hasXmlAttachment = hasXmlAttachment;
    }

    public boolean getHasHtmlAttachment() {
        return this.hasHtmlAttachment;
    }

    public void setHasHtmlAttachment(boolean hasHtmlAttachment) {
        this.hasHtmlAttachment = hasHtmlAttachment;
    }

    public boolean getHasPdfAttachment() {
        return this.hasPdfAttachment;
    }

    public void setHasPdfAttachment(boolean hasPdfAttachment) {
        this.hasPdfAttachment = hasPdfAttachment;
    }
	public void setUrlSharePointPDF(String value){
		urlSharePointPDF = value;
	}
	
	/**
	 * Returns nothing despite its name: it reads pathInstance/info.xml and copies the text of the
	 * first //Submit/PDFURL node into urlSharePointPDF. A missing file, a parse error or an absent
	 * node leaves the field unchanged, because every exception is swallowed.
	 */
	public void getUrlSharePointPDF(String pathInstance) {
		try{
		File file = new File(pathInstance + "/info.xml");
        Document doc = XPathParser.loadXmlDoc(file);
        XPathParser xpath = new XPathParser();
        NodeList urlPdfNode =  xpath.selectNodes(doc, "//Submit/PDFURL");  
        if(urlPdfNode.getLength() > 0){
			urlSharePointPDF = urlPdfNode.item(0).getTextContent();
		}
		}catch(Exception e){
			
		}
	}

    public boolean isSubmittedFromMenu() {
        return isSubmittedFromMenu;
    }

    public void setSubmittedFromMenu(boolean isSubmittedFromMenu) {
        this.isSubmittedFromMenu = isSubmittedFromMenu;
    }

    /**
     * Marks the entry new, lets the manager prepare the files under the user's path plus the app
     * name, then records a CREATED usage event, either remotely through UsageEllefenNow or as a
     * local statistics row.
     */
    public void createNewInstance(Context context){
        isNew=true;
        GlobalVariables applicationContext = (GlobalVariables) context.getApplicationContext();
        CurrentUser currentUser = applicationContext.getCurrentUser();
        String pathInstances = currentUser.getPath(context) + "/" + this.ellefenApp.getName();
        managerInstances.initializeFiles(pathInstances);
        if(Utils.isEllefenNowApp(context)){
            UsageEllefenNow usage = new UsageEllefenNow();
            usage.setFormId(this.ellefenApp.getFormId());
            // Action ids are sent one-based: the id is the enum constant's position plus one, so
            // the first constant would be sent as 1.
            usage.setActionId(UsageEllefenNow.UsageAction.CREATED.ordinal() + 1);
            usage.setComment("");
            usage.setInstanceName("");
            usage.setSubmitType("");
            usage.execute(context);
        }else{
            EllefenDBAdapter dbAdapter = new EllefenDBAdapter(context);
            dbAdapter.insertStatistics("", this.ellefenApp.getId(), "", "", Usage.UsageAction.CREATED);
        }
    }

    /**
     * In the Utils.isEllefenNowApp branch only the EDITED usage event is sent; in the other branch
     * ManagerFiles.pullInstance loads the files first and a local statistics row is written.
     */
    public void openInstance (Context context, String pathInstances){
        ManagerFiles manager;
        this.isSubmittedFromMenu = false;

        if(Utils.isEllefenNowApp(context)){
            UsageEllefenNow usage = new UsageEllefenNow();
            usage.setFormId(this.ellefenApp.getFormId());
            usage.setActionId(UsageEllefenNow.UsageAction.EDITED.ordinal() + 1);
            usage.setComment("");
            usage.setInstanceName(this.name);
            usage.setSubmitType("");
            usage.execute(context);
        } else {
            manager = new ManagerFiles(pathInstances,this);
            manager.pullInstance();
            EllefenDBAdapter dbAdapter = new EllefenDBAdapter(context);
            dbAdapter.insertStatistics(this.name, this.ellefenApp.getId(), "", "", Usage.UsageAction.EDITED);
        }
    }

    /**
     * Files are removed and the deletion recorded only after the database delete succeeds; if it
     * fails, the method returns false and the files stay. recordStatistics only controls the local
     * statistics row, while the remote usage event is always sent.
     */
    public boolean deleteInstance(Context context, String pathInstances, boolean recordStatistics) {
        if (managerInstances.deleteInstance(this.id)){
            ManagerFiles manager = new ManagerFiles(pathInstances,this);
            manager.deleteInstance();

            if(Utils.isEllefenNowApp(context)){
                UsageEllefenNow usage = new UsageEllefenNow();
                usage.setFormId(this.ellefenApp.getFormId());
                usage.setActionId(UsageEllefenNow.UsageAction.DELETED.ordinal() + 1);
                usage.setComment("");
                usage.setInstanceName(this.name);
                usage.setSubmitType("");
                usage.execute(context);
            } else if(recordStatistics) {
                EllefenDBAdapter dbAdapter = new EllefenDBAdapter(context);
                dbAdapter.insertStatistics(this.name, this.ellefenApp.getId(), "", "", Usage.UsageAction.DELETED);
            }

            return true;
        }else{
            return false;
        }
    }

    /**
     * Variant used by successful submits: besides the normal instance files it also deletes the
     * failed-instance copy, and it records no usage statistics.
     */
    public boolean deleteInstanceAfterSubmit(String pathInstances){
        if (managerInstances.deleteInstance(this.id)){
            ManagerFiles manager = new ManagerFiles(pathInstances,this);
            manager.deleteInstance();
            manager.deleteFailedInstance();
            return true;
        }else{
            return false;
        }
    }

    public void save(String pathInstances){
        managerInstances.saveInstance(pathInstances,this);
    }

    public void saveTemplateXmlInDrafts(String pathInstances){
        managerInstances.saveTemplateXmlInDrafts(pathInstances, this);
    }

    /**
     * Builds the name from DRAFT_NAME and the draft count the manager reports for this form's id.
     */
    public void generatedName(){
        this.name=DRAFT_NAME+managerInstances.getMaxDraftForForm(this.ellefenApp.getId());
    }

	public ManagerInstances getManagerInstances() {
		return managerInstances;
	}

	public void setManagerInstances(ManagerInstances managerInstances) {
		this.managerInstances = managerInstances;
	}

    public Instance(EllefenApplication ellefenApp, ManagerInstances managerInstances){
    	this(ellefenApp);
    	this.managerInstances = managerInstances;
    }

    /**
     * Saved credentials are looked up by the form id plus the URL; without an app there is no key,
     * so null is returned.
     */
    public Credentials retrieveCredentials(String formUrl) {
        if( this.ellefenApp==null){
            return null;
        }
        return this.managerInstances.retrieveCredentials(this.ellefenApp.getFormId(), formUrl);
    }

    /**
     * Same key as retrieveCredentials, but returns the stored cookie for that form id and URL.
     */
    public String retrieveCookie(String formUrl){
        if( this.ellefenApp==null){
            return null;
        }
        return this.managerInstances.retrieveCookie(this.ellefenApp.getFormId(), formUrl);
    }

    /**
     * Has no null checks, so ellefenApp and credentials must both be set; submit calls it only
     * when credentials is non-null.
     */
    public void insertNewCredentials(String formUrl) {
        managerInstances.insertNewCredentials(this.getEllefenApp().getFormId(),
                formUrl, 
                this.credentials.getUserName(),  
                this.credentials.getPassword());
    }

    public void insertNewCredentialsUrlCookie(String formUrl, String cookie){
        if( this.ellefenApp==null){
            return ;
        }
        managerInstances.insertNewCredentialsUrlCookie(this.ellefenApp.getFormId(), formUrl, cookie);
    }

    public void removeCredentials(String formUrl){
        if( this.ellefenApp==null){
            return ;
        }
        managerInstances.removeCredentials(this.ellefenApp.getFormId(), formUrl);
    }

    /**
     * Submits the instance according to its submit type, then records the last submit date and the statistics.
     */
	@SuppressWarnings("resource")
	public synchronized SubmitErr submit(Context context, String pathInstances, boolean autoSubmit) throws IOException{

		// The method is synchronized, so two threads cannot submit the same Instance object at
		// once; other Instance objects are not blocked.
		String errorMessage="";
		SubmitErr submitErr = new Instance.SubmitErr(SubmitErrCode.none, "");

        // The static in-progress flag is raised before the try and lowered in the finally, so it
        // is cleared even when a branch throws.
        ManagerInstances.setSubmitInProgress(true);

		try{
			// The "unprocessed" text is stored first so that, if the process dies mid-submit, the
			// record shows that text rather than an older message.
			errorMessage = context.getString(R.string.errsubmit_unprocessed);
			managerInstances.updateErrorMessage(id, errorMessage);

			// Types without a case here, such as SUBMIT_TYPE_GOOGLE, end in errSubmit; Google
			// submits go through submitToGoogle instead.
			switch (submitType) {
			case SUBMIT_TYPE_SHAREPOINT:
				submitErr=submitToSharePoint(context, pathInstances);
				// An SSL failure is not final: submitToSharePoint returns it without marking the
				// record, and the same entry is then sent through the proxy web service.
				if(submitErr.getSubmitErrCode().equals(SubmitErrCode.errSSLException)){
					submitErr=submitThroughProxy(context, pathInstances);
				}
				break;			
			case SUBMIT_TYPE_WEBSERVICE:
				submitErr=submitToWebService(context, pathInstances);
				break;
            case SUBMIT_TYPE_SMS:
                submitErr = submitToSMS(context, pathInstances);
                break;
            case SUBMIT_TYPE_USEHTTPHANDLER:
                submitErr = submitToHttpServer(context, pathInstances);
                break;
            case SUBMIT_TYPE_ZAPIER:
                submitErr = submitToZapier(context, pathInstances);
                break;
            case SUBMIT_TYPE_SALESFORCE:
            	submitErr = submitToSalesforce(context, pathInstances);
				break;
            case SUBMIT_TYPE_ONEDRIVE:
                submitErr = submitToOneDrive(context, pathInstances);
                break;
            case SUBMIT_TYPE_EMAIL:
                submitErr = submitToEmailFromWebService(context, pathInstances);
                break;
			default:
				submitErr = new SubmitErr(SubmitErrCode.errSubmit, "");
				break;
				
			}

            // After an automatic submit succeeds with credentials, they are saved under the site
            // URL; a submitUrl ending in /_vti_bin/Lists.asmx is stored with that suffix removed,
            // so .../sites/a/_vti_bin/Lists.asmx becomes .../sites/a.
            if (submitErr.getSubmitErrCode().equals(SubmitErrCode.none) && autoSubmit && credentials != null) {
                String currentSubmitUrl = this.submitUrl;
                if (currentSubmitUrl.endsWith("/_vti_bin/Lists.asmx")) {
                    currentSubmitUrl = currentSubmitUrl.replaceAll("/_vti_bin/Lists.asmx", "");
                }
                insertNewCredentials(currentSubmitUrl);
            }
            // A 403 deletes the credentials saved for the same stripped URL, so they are not
            // retrieved again for the next attempt.
            if (submitErr.getSubmitErrCode().equals(SubmitErrCode.errSubmit403)) {
                String currentSubmitUrl = this.submitUrl.replaceAll("/_vti_bin/Lists.asmx", "");
                removeCredentials(currentSubmitUrl);
            }
        } finally {
            // Runs whether the branch returned or threw, so the last submit date and the
            // in-progress flag are always updated.
            managerInstances.updateLastSubmitDate(this.ellefenApp.getId());
            ManagerInstances.setSubmitInProgress(false);
            boolean result = submitErr.submitErrCode.equals(SubmitErrCode.none);
            // a service e-mail that went out is already recorded by submitToEmailFromWebService
            if (!(result && submitType == Form.SubmitTypes.SUBMIT_TYPE_EMAIL))
                managerInstances.insertStatistics(this, getErrorMessage(submitErr.getSubmitErrCode(), context), result);

            // In this variant a failed entry goes back to being an ordinary INSTANCE draft, and
            // the form is uninstalled once no drafts of it remain.
            if(Utils.isEllefenNowApp(context)){
                if (result == false) {
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
                }
                int drafts = getDraftsOfForm();
                if(drafts == 0){
                    uninstallForm();
                }
            }
        }

		return submitErr;
	}

    /**
     * Posts the submit XML with no credentials. postContent returning "" means success; any other
     * string is parsed as an HTTP status number, mapped by Utils.getErrorMessage to a code, and
     * stored as the error text, while the raw status is returned as the detail.
     */
    private SubmitErr submitToZapier(Context context, String pathInstances) {
        String errorMessage;
        try {
            HttpWebServer httpWS = new HttpWebServer(this.submitUrl);
            String errSubmit = httpWS.postContent(managerInstances.getPathXmlToSubmit(pathInstances, this), null);
            if(errSubmit.equals("")){
                deleteInstanceAfterSubmit(pathInstances);
                return new SubmitErr(SubmitErrCode.none, "");
            } else {
                managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                hasSubmitFile = true;
                SubmitErrCode err =   Utils.getErrorMessage(Integer.parseInt(errSubmit));
                errorMessage = getErrorMessage(err, context);
                managerInstances.updateErrorMessage(this.id, errorMessage);
                return new SubmitErr(SubmitErrCode.errSubmit, errSubmit);
            }

        } catch (IOException e) {
            managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            hasSubmitFile = true;
            return new SubmitErr(SubmitErrCode.errSubmit, "");
        }
    }

    /**
     * Renders the print HTML to a PDF through GetPdf and writes it beside the draft. If rendering
     * returns "" or the write fails, pdfPathWrite stays null and null is passed as the PDF path.
     * The XML is always uploaded to the share given by submitUrl; getError returning null counts
     * as success.
     */
    private SubmitErr submitToOneDrive(Context context, String pathInstances) {
        String errorMessage;
        try {
            String pdfPathWrite = null;
            OneDriveManager oneDriver;
            byte[] arrayPdf;
            String pathHtml = getHtmlToPrintPath(pathInstances);
            String pathPdf = getPdfToPrintPath(pathInstances);
            String url = "";
            // The millisecond clock makes each render request name unique; an instance named
            // "Order" at getTime() 123 sends "Order123.html".
            String fileName = this.name + new Date().getTime() + ".html";

            // The remote variant identifies the form by its form id, the other by its local id;
            // the same choice is made in submitToGoogle and submitToEmailFromWebService.
            String appId = "";
            if(Utils.isEllefenNowApp(context)){
                appId = getEllefenApp().getFormId();
            }else{
                appId = getEllefenApp().getId();
            }
            String base64 = ManagerInstances.getInstance(context).GetPdf(fileName, pathHtml, appId, name);
            if (!base64.equals("")) {
                arrayPdf = Utils.base64ToBytes(base64);


                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(pathPdf);
                    fos.write(arrayPdf);
                    fos.close();
                    pdfPathWrite = pathPdf;
                } catch (Exception ee) {
                    pdfPathWrite = null;
                    closeQuietly(fos);
                }

            }
            // The context is cast to Activity, so callers must pass an Activity or a
            // ClassCastException is thrown.
            oneDriver = new OneDriveManager((Activity) context);
            String pathInstanceXML = managerInstances.getPathXmlToSubmit(pathInstances, this);
            url=this.submitUrl;
            oneDriver.uploadOneDriveInstanceByShareId(url, pathInstanceXML, pdfPathWrite, this.name);

            if (oneDriver.getError() == null) {
                deleteInstanceAfterSubmit(pathInstances);
                return new SubmitErr(SubmitErrCode.none, "");
            } else {
                managerInstances.insertInstanceInfo(this, "", "");
                managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                hasSubmitFile = true;
                errorMessage =context.getString(R.string.errsubmit_OneDrive);
                managerInstances.updateErrorMessage(this.id, errorMessage);
                return new SubmitErr(SubmitErrCode.errSubmit, context.getString(R.string.errsubmit_OneDrive));
            }
        } catch (IOException e) {
            managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            hasSubmitFile = true;
            return new SubmitErr(SubmitErrCode.errSubmit, "");
        }
    }

    /**
     * Always reports errSubmitSMS with the "SMS disallowed" text; nothing is sent and the record
     * is not changed.
     */
    private SubmitErr submitToSMS(Context context, String pathInstances) {
        submitSmsErr.setSubmitErrCode(SubmitErrCode.errSubmitSMS);
        submitSmsErr.setDetailedMsg(context.getString(R.string.form_SMSDisallowed));
        return submitSmsErr;
    }

    private SubmitErr submitToHttpServer(Context context, String pathInstances) {
        String errorMessage;

        try {
            NTCredentials credentials = null;
            String domain = "";
            String userName= "";
            String pass = "";
            if(this.credentials != null){
                userName = this.credentials.getUserName();
                pass = this.credentials.getPassword();
                String[] split = userName.split("\\\\");
                if (split.length > 1) {
                    domain = split[0];
                    userName = split[1];
                }
                credentials = new NTCredentials(userName, pass, "", domain);
            }

            HttpWebServer httpWS = new HttpWebServer(this.submitUrl);
            String errSubmit = httpWS.postContent(managerInstances.getPathXmlToSubmit(pathInstances, this), credentials);
            // On success a dispatch item is kept as an ordinary INSTANCE and only its failed copy
            // is removed; a normal entry is deleted entirely.
            if(errSubmit.equals("")){
                if(ellefenApp.isDispatch()){
            		managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
            		ManagerFiles manager = new ManagerFiles(pathInstances, this);
        			manager.deleteFailedInstance();
            	}else{
                    deleteInstanceAfterSubmit(pathInstances);
            	}
                return new SubmitErr(SubmitErrCode.none, "");
            } else {
            	if(!ellefenApp.isDispatch()){
                    String credName = userName;
                    if (!domain.equals("")) {
                        credName = domain + "\\" + userName;
                    }
                    managerInstances.insertInstanceInfo(this, credName, pass);
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                    hasSubmitFile = true;
                    SubmitErrCode err =   Utils.getErrorMessage(Integer.parseInt(errSubmit));
                    errorMessage = getErrorMessage(err, context);
                    managerInstances.updateErrorMessage(this.id, errorMessage);
                    return new SubmitErr(SubmitErrCode.errSubmit, errSubmit);
            	}else{
                    deleteInstanceAfterSubmit(pathInstances);
                    return new SubmitErr(SubmitErrCode.errSubmitFromDispatchDifferentConnection, errSubmit);
            	}

            }

        } catch (IOException e) {
        	managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            hasSubmitFile = true;
            return new SubmitErr(SubmitErrCode.errSubmit, "");
        }

    }

    /**
     * Sends synchronously through GMailOauthSender and is not routed through submit(), so it
     * raises and lowers the in-progress flag, records statistics and notifies the manager itself.
     */
    public SubmitErr submitToEmail(Context context, String pathInstances, String idMail, String email) {
        ManagerInstances.setSubmitInProgress(true);
        String to = ellefenApp.getEmailSubmitTo();
        String cc = ellefenApp.getEmailSubmitCc();
        String bcc = ellefenApp.getEmailSubmitBcc();
        String subject = ellefenApp.getEmailSubmitSubject();
        String body = ellefenApp.getEmailSubmitIntro();

        String xmlAttach ="";
        String htmlAttach ="";
        String pdfAttach ="";

        if(hasXmlAttachment){
            xmlAttach =getXmlToSubmitPath(pathInstances);
        }
        if(hasHtmlAttachment){
            htmlAttach =getHtmlToPrintPath(pathInstances);
        }
        if(hasPdfAttachment){
            pdfAttach =getHtmlToPrintPath(pathInstances);
        }

        // When the app's e-mail settings are not loaded, stored values replace them; the array is
        // read as subject, to, cc, bcc, body in that order.
        if (!ellefenApp.isEmailInstanceLoaded()) {
            String[] info = managerInstances.getInfoEmail(this.id);

            if (info != null) {

                subject = info[0];
                to = info[1];
                cc = info[2];
                bcc = info[3];
                body = info[4];
            }
        }

        GMailOauthSender sender = new GMailOauthSender(context);

        // Attachment names come from the instance name, so an entry named "Order" sends Order.xml
        // and Order.html; an empty path means that attachment is left out.
        boolean sendStatus = sender.sendMail(email, subject, body, idMail, name + ".xml", xmlAttach, name + ".html", htmlAttach,name,pdfAttach, to, cc, bcc, getEllefenApp().getFormId());
        // On success the drafts count is checked after deletion, so deleting the last draft of a
        // form in the remote variant also uninstalls the form.
        if (sendStatus) {
            deleteInstanceAfterSubmit(pathInstances);
            SubmitErr  err = new SubmitErr(SubmitErrCode.none, "");
            managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), true);
            ManagerInstances.setSubmitInProgress(false);
            this.getManagerInstances().notifySubmitItem();

            if(Utils.isEllefenNowApp(context)){
                int drafts = getDraftsOfForm();
                if(drafts == 0){
                    uninstallForm();
                }
            }

            return err;

        } else {
            // mark instance failed
            if (!ellefenApp.isDispatch()) {
                // The remote variant returns the entry to draft state; the local variant keeps the
                // e-mail settings and connection info so the failed entry can be sent again with
                // the same recipients.
                if(Utils.isEllefenNowApp(context)){
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
                }else{
                    managerInstances.updateErrorMessage(this.id, sender.getErrorMessage());
                    managerInstances.insertInfoEmail(this.id, subject, to, cc, bcc, body, hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
                    managerInstances.insertInstanceInfo(this, "", "");
                    managerInstances.updateErrorMessage(this.id, sender.getErrorMessage());
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                    hasSubmitFile = true;
                }
            } else {
                // A dispatch entry that fails by e-mail is not kept as failed: it is reset to
                // INSTANCE and its local files are deleted.
                managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
                deleteInstanceAfterSubmit(pathInstances);
            }
            SubmitErr err = new SubmitErr(SubmitErrCode.errSubmit, sender.getErrorMessage());
            managerInstances.insertStatistics(this, sender.getErrorMessage(), false);
            ManagerInstances.setSubmitInProgress(false);
            this.getManagerInstances().notifySubmitItem();
            return err;
        }

    }

    /**
     * Copies the chosen attachments to external storage and opens a chooser for
     * ACTION_SEND_MULTIPLE. Success is reported and recorded as soon as the chooser starts;
     * whether a message is actually sent is not observed here.
     */
    public SubmitErr submitToEmailUsingIntent(Activity context, String pathInstances) {

        try {
            String xmlAttach ="";
            String htmlAttach ="";
            String pdfAttach ="";

            if(hasXmlAttachment){
                xmlAttach =getXmlToSubmitPath(pathInstances);
            }
            if(hasHtmlAttachment){
                htmlAttach =getHtmlToPrintPath(pathInstances);
            }
            if(hasPdfAttachment){
                pdfAttach =getHtmlToPrintPath(pathInstances);
            }

        	String extStorageState = Environment.getExternalStorageState();
            // Without mounted external storage no file URIs can be built, so the method returns
            // errSDCardError and records a failed statistic.
            if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                if (!xmlAttach.equals("")){
                    xmlFilePathOnSdCard = managerInstances.copyFilesToSDCard(xmlAttach, this.ellefenApp.getName(), this.physicalName, String.format("%s.xml", name));
                    uris.add(Uri.fromFile(new File(xmlFilePathOnSdCard)));
                }

                if (!htmlAttach.equals("")){							
    	    		htmlFilePathOnSdCard = managerInstances.copyFilesToSDCard(htmlAttach, this.ellefenApp.getName(), this.physicalName, String.format("%s.html", name));
    	    		uris.add(Uri.fromFile(new File(htmlFilePathOnSdCard)));
    			}

                // A PDF is added only when the form allows it and the device is online; the
                // decoded bytes are written straight to external storage from a byte stream.
                if (getEllefenApp().getHasPdfAttachment() && !pdfAttach.equals("")) {

                    if(ConnectionMonitor.isDeviceConnected(context)){
                        String fileName = this.name + new Date().getTime() + ".html";
                        String appId = getEllefenApp().getFormId();

                        String base64 = ManagerInstances.getInstance(context).GetPdf(fileName, pdfAttach, appId, name);

                        if (!base64.equals("")) {

                            byte[] arrayPdf = Utils.base64ToBytes(base64);

                            ByteArrayInputStream pdfIn = new ByteArrayInputStream(arrayPdf);
                            String pdfFilePath = managerInstances.copyFilesToSDCard(pdfIn, this.ellefenApp.getName(), this.physicalName, String.format("%s.pdf", name));
                            uris.add(Uri.fromFile(new File(pdfFilePath)));
                        }
                    }
                }


                String subject = ellefenApp.getEmailSubmitSubject();
                String to = ellefenApp.getEmailSubmitTo();
                String cc = ellefenApp.getEmailSubmitCc();
                String bcc = ellefenApp.getEmailSubmitBcc();

                Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("plain/text");
                // Recipients may be separated by ';' or ',', so "a;b,c" gives three addresses; an
                // empty setting splits to a single empty string.
                String[] tos = to.split(";|,");
                String[] ccs = cc.split(";|,");
                String[] bccs = bcc.split(";|,");

                emailIntent.putExtra(Intent.EXTRA_EMAIL, tos);
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_CC, ccs);
                emailIntent.putExtra(Intent.EXTRA_BCC, bccs);
                emailIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.form_emailBody));
                emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);


                // Request code 6 is what the activity receives in onActivityResult when the
                // chooser closes.
                context.startActivityForResult(Intent.createChooser(emailIntent, "Sending Email Using"), 6);

                SubmitErr  err = new SubmitErr(SubmitErrCode.none, "");
                managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), true);
                return err;
            } else {
            	SubmitErr err = new SubmitErr(SubmitErrCode.errSDCardError, "");
            	managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), false);
            	return err;
            }

        } catch (Exception e) {
            e.printStackTrace();
            SubmitErr err = new SubmitErr(SubmitErrCode.errSubmit, e.getMessage());
        	managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), false);
            return err;
        }
    }

    /**
     * Asynchronous OAuth2 variant: the sender is built with everything needed and executed. The
     * in-progress flag raised here is not lowered in this method; doPostSubmitToEmail lowers it.
     */
    public void submitToEmail(Context context, GoogleAccountCredential credential, String pathInstances) {
        ManagerInstances.setSubmitInProgress(true);
        String to = ellefenApp.getEmailSubmitTo();
        String cc = ellefenApp.getEmailSubmitCc();
        String bcc = ellefenApp.getEmailSubmitBcc();
        String subject = ellefenApp.getEmailSubmitSubject();
        String body = ellefenApp.getEmailSubmitIntro();

        String xmlAttach ="";
        String htmlAttach ="";
        String pdfAttach ="";

        if(hasXmlAttachment){
            xmlAttach =getXmlToSubmitPath(pathInstances);
        }
        if(hasHtmlAttachment){
            htmlAttach =getHtmlToPrintPath(pathInstances);
        }
        if(hasPdfAttachment){
            pdfAttach =getHtmlToPrintPath(pathInstances);
        }

        if (!ellefenApp.isEmailInstanceLoaded()) {
            String[] info = managerInstances.getInfoEmail(this.id);

            if (info != null) {

                subject = info[0];
                to = info[1];
                cc = info[2];
                bcc = info[3];
                body = info[4];
            }
        }

        GMailOauth2Sender sender = new GMailOauth2Sender(context);
        sender.buildService(credential, this, pathInstances, subject, body, name + ".xml", xmlAttach, name + ".html", htmlAttach,name,pdfAttach, to, cc, bcc, getEllefenApp().getFormId());
        sender.execute();

    }

    /**
     * Completion step for the OAuth2 e-mail path: msg null means the mail went out, any other
     * value is the error text. The handling matches the synchronous submitToEmail, including the
     * uninstall check and dispatch cleanup.
     */
    public void doPostSubmitToEmail(Context context, String msg, String pathInstances, String subject, String to, String cc, String bcc, String body)
    {
        if(msg == null)
        {
            deleteInstanceAfterSubmit(pathInstances);
            SubmitErr  err = new SubmitErr(SubmitErrCode.none, "");
            managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), true);
            ManagerInstances.setSubmitInProgress(false);
            this.getManagerInstances().notifySubmitItem();


            if(Utils.isEllefenNowApp(context)){
                int drafts = getDraftsOfForm();
                if(drafts == 0){
                    uninstallForm();
                }
            }
        } else {
            if (!ellefenApp.isDispatch()) {
                if(Utils.isEllefenNowApp(context)){
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
                }else{
                    managerInstances.updateErrorMessage(this.id, msg);
                    managerInstances.insertInfoEmail(this.id, subject, to, cc, bcc, body, hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
                    managerInstances.insertInstanceInfo(this, "", "");
                    managerInstances.updateErrorMessage(this.id, msg);
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                    hasSubmitFile = true;
                }
            } else {
                managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
                deleteInstanceAfterSubmit(pathInstances);
            }
            SubmitErr err = new SubmitErr(SubmitErrCode.errSubmit, msg);
            managerInstances.insertStatistics(this, msg, false);
            ManagerInstances.setSubmitInProgress(false);
            this.getManagerInstances().notifySubmitItem();
        }
    }

	/**
	 * Uploads the submit XML with NTLM credentials through SharePointSubmit, optionally uploads a
	 * PDF, and for dispatch items checks the file back in. An SSL failure is returned untouched so
	 * submit can retry through the proxy.
	 */
	private SubmitErr submitToSharePoint(Context context, String pathInstances) {
	
    	try{

    		SubmitErr err;
    		String domain =  "";
            String pass = "";
            String userName = "";
    		
    		if(this.credentials != null){
    	    	userName = this.credentials.getUserName();
        		pass = this.credentials.getPassword();
    		}
    		SharePointSubmit request = new SharePointSubmit();
        	
        	String currentSubmitUrl = this.submitUrl;
        	
        	// A trailing slash is removed so that .../Lib/ and .../Lib give the same URL for the
        	// request and for checkinInstance.
        	if(currentSubmitUrl.endsWith("/")){
        		currentSubmitUrl = currentSubmitUrl.substring(0 ,currentSubmitUrl.length() - 1);
        	}
        	
        	String dispatchSumbmitUrl = currentSubmitUrl;
        	
        	 // A dispatch item from its default connection goes back to the folder of its own
        	 // file: a fileRef of .../Lib/item.xml submits to .../Lib.
        	 if(getEllefenApp().isDispatch() && fromDefaultSubmitConnection && fileRef != null){ 
             	dispatchSumbmitUrl = fileRef.substring(0, fileRef.lastIndexOf("/"));
             }
        	 
        	// A malformed URL makes the URI constructor throw URISyntaxException, which the outer
        	// catch turns into errSubmit.
        	request.setURI(new URI(dispatchSumbmitUrl)); 
        	
        	String[] split = userName.split("\\\\");
        	if (split.length > 1) {
        		domain = split[0];
        		userName = split[1];
    		}
        	
        	NTCredentials credentials = new NTCredentials(userName, pass, "", domain);
        	String pathXML = getXmlToSubmitPath(pathInstances);
    		
        	request.setCredentials(credentials);
	        request.setAuthScope(AuthScope.ANY);
	        request.setInstanceName(name);
	        request.setFilePath(pathXML);
	        // Dispatch items always overwrite, since they replace their own file; other entries
	        // overwrite only when isOverwriteAllowed is set.
	        request.setOverWriteAllowed(ellefenApp.isDispatch()|| isOverwriteAllowed );
	        // execute receives false for dispatch apps and true for all others.
	        SubmitErrCode response = request.execute(ellefenApp.isDispatch() ? false : true);

            String customErrorMsg = request.getCustomErrorMessage();

            //dispatch checkin
            if(response == SubmitErrCode.none) {

                // Uses the known PDF URL, otherwise tries to read one from info.xml first; the
                // upload result is ignored, so a failed PDF does not fail the submit.
                if(urlSharePointPDF != null){
                    uploadPdfToSharePoint(pathInstances, credentials);
                }else{
                    getUrlSharePointPDF(pathInstances);
                    if(urlSharePointPDF != null){
                        uploadPdfToSharePoint(pathInstances, credentials);
                    }
                }

                if (this.getEllefenApp().isDispatch()) {
                    if (fromDefaultSubmitConnection) {
                        // Check-in failure keeps the local copy as FAILED_INSTANCE with
                        // errDispatchCheckIn even though the file itself was uploaded.
                        boolean checkinResult = checkinInstance(currentSubmitUrl, credentials);
                        if (checkinResult) {
                            deleteInstanceAfterSubmit(pathInstances);
                        } else {
                            String credName = userName;
                            if (!domain.equals("")) {
                                credName = domain + "\\" + userName;
                            }
                            managerInstances.insertInstanceInfo(this, credName, pass);
                            response = SubmitErrCode.errDispatchCheckIn;
                            String errorMessage = getErrorMessage(response, context);
                            managerInstances.updateErrorMessage(this.id, errorMessage);
                            managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                            hasSubmitFile = true;
                        }
                    } else {
                        deleteInstanceAfterSubmit(pathInstances);
                    }
                } else {
                    deleteInstanceAfterSubmit(pathInstances);
                }
            } else {
                // Returned before any marking or storing so the record stays as it was while
                // submit retries through the proxy.
                if (response ==SubmitErrCode.errSSLException){
                    err = new SubmitErr(response, customErrorMsg);
                    return err;
                }else
                {
                    // A dispatch item submitted through a different connection is not kept on
                    // failure: its local files are deleted and the caller is told why.
                    if (this.getEllefenApp().isDispatch() && !fromDefaultSubmitConnection) {
                        deleteInstanceAfterSubmit(pathInstances);
                        err = new SubmitErr(SubmitErrCode.errSubmitFromDispatchDifferentConnection, customErrorMsg);
                        return err;
                    } else {
                        String credName = userName;
                        if (!domain.equals("")) {
                            credName = domain + "\\" + userName;
                        }
                        managerInstances.insertInstanceInfo(this, credName, pass);

                        // "Invalid credentials" without stored credentials means the user never
                        // entered any, so it is reported as needing attention rather than as wrong
                        // credentials.
                        if (response.equals(SubmitErrCode.errInvalidCredentials) && this.credentials == null) {
                            response = SubmitErrCode.errCredentialsAttentionNeeded;
                        }
                        String errorMessage = getErrorMessage(response, context);
                        managerInstances.updateErrorMessage(this.id, errorMessage);
                        managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                        hasSubmitFile = true;
                    }
                }
            }
            err = new SubmitErr(response, customErrorMsg);
	        return err;


        }catch (Exception e){
            // Any exception, such as a bad URI or a file error, marks the record failed and
            // returns errSubmit with the exception message when there is one.
            SubmitErrCode submitError = SubmitErrCode.none;
            SubmitErr err = new SubmitErr(submitError, "");
            managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            submitError = SubmitErrCode.errSubmit;
            err.setSubmitErrCode(submitError);
            if(e.getMessage() != null){
                err.setDetailedMsg(e.getMessage());
            }
            e.printStackTrace();
            return err;
        }
        
		
	}
	
	/**
	 * Derives the lists web service from the checkout URL: from .../site/My%20Docs it calls
	 * .../site/_vti_bin/lists.asmx, and the list name "My Docs" (with %20 decoded) is used to look
	 * up the check-in type. The page URL sent is the fileRef field. Success is an HTTP status of
	 * exactly "200".
	 */
	private boolean checkinInstance(String checkoutUrl, NTCredentials credential){
		String fileRef = checkoutUrl.substring(checkoutUrl.lastIndexOf("/") + 1);
	    fileRef = fileRef.replaceAll("%20", " ");
		WebService webService = new WebService(true);
		String urlWebService = checkoutUrl.substring(0, checkoutUrl.lastIndexOf("/")+1);
		urlWebService = urlWebService + "_vti_bin/lists.asmx"; 
		webService.setUrlString(urlWebService);
	
		String checkInType = getVersionInfo(webService, credential, fileRef);
		
		String soapCheckIn = String.format(
                "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                "<soap:Body>" +
                "<CheckInFile xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">" +
                "<pageUrl>%s</pageUrl>" +
                "<comment>%s</comment>" +
                "<CheckinType>%s</CheckinType>" +
                "</CheckInFile>" +
                "</soap:Body>" +
                "</soap:Envelope>",
                this.fileRef, "", checkInType);
        // syncronizedCall returns the body in element 0 and the HTTP status as a string in element
        // 1; the connection is shut down right after.
        String[] response = webService.syncronizedCall(credential, "http://schemas.microsoft.com/sharepoint/soap/CheckInFile", soapCheckIn,true);	
        webService.shutdownConnection();
        return response[1].equals(String.valueOf(200));
		
	}
	
	/**
	 * Asks GetList for the list's settings and picks the check-in type from them: "0" when
	 * versioning and minor versions are both enabled, "1" when only versioning is, "2" when
	 * versioning is off. A non-200 reply, a missing List node or a missing attribute keeps the
	 * default "1".
	 */
	private String getVersionInfo(WebService webService, NTCredentials credential, String fileRef){
		String result = "1";
		try{
			String soapInfo = String.format(
	                "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
	                "<soap:Body>" +
	                "<GetList xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">" +
	                "<listName>%s</listName>" +
	                "</GetList>" +
	                "</soap:Body>" +
	                "</soap:Envelope>",
	                fileRef);
	        String[] response = webService.syncronizedCall(credential, "http://schemas.microsoft.com/sharepoint/soap/GetList", soapInfo, true);

	        if (response[1].equals(String.valueOf(200))) {
	            Document doc = XPathParser.loadXmlDoc(response[0]);
	            XPathParser xpath = new XPathParser();
	            xpath.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
	            xpath.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/");
	            NodeList nodeList = xpath.selectNodes(doc, "//ns:List");
	            if (nodeList.getLength() > 0) { 
	            	
    				if(nodeList.item(0).getAttributes().getNamedItem("EnableVersioning").getNodeValue().toLowerCase().equals("true")){
    					if(nodeList.item(0).getAttributes().getNamedItem("EnableMinorVersion").getNodeValue().toLowerCase().equals("true")){
    						
    						result = "0";
    					}else{
    						
    						result = "1";
    					}
    					
    				}else{
    					result = "2";
    				}

	            }
	        }
		}catch(Exception e){
			
		}
		return result;
	}

	/**
	 * Sends the prepared SOAP envelope to submitUrl with NTLM credentials. The envelope file
	 * starts with a <!action!> marker that carries the SOAPAction; the marker is removed before
	 * sending. On an SSL error a proxy copy is saved and the proxy path is used; other failures
	 * are classified and stored.
	 */
	private SubmitErr submitToWebService(Context context, String pathInstances) {
		String errorMessage;
        SubmitErr err = new SubmitErr(SubmitErrCode.none, "");
        String currentDomain = "";
        String userName = "";
        String pass = "";

    	try{
    		if(this.credentials != null){
    	    	userName = this.credentials.getUserName();
        		pass = this.credentials.getPassword();
    		}

    		String currentSubmitUrl = this.submitUrl;
    		String[] split = userName.split("\\\\");
        	if (split.length > 1) {
            	currentDomain = split[0];
            	userName = split[1];
    		}

    		NTCredentials credentials = new NTCredentials(userName, pass, "", currentDomain);

            WebService webService = new WebService(null, currentSubmitUrl, null);
       
            String envelopSoap = getContentInstanceToSubmit(pathInstances);
            // The action is the text between the first "<!" and "!>": "<!urn:Save!>..." gives
            // "urn:Save"; because of [^!]+ an action containing '!' does not match.
            Matcher matcher = Pattern.compile("<!([^!]+)!>").matcher(envelopSoap);

            String soapAction;
            String envelopClean;
            if (matcher.find()) {
                soapAction = matcher.group(1);

                //Set the Proxy file before cleanning it from SOAPAtion
                envelopClean = envelopSoap.replace("<!" + soapAction + "!><?xml version=\"1.0\" encoding=\"UTF-8\"?>", String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?><?ellefen-common-submit SOAPAction=\"%s\"?>", soapAction));
            } else {
                // Without a marker nothing is sent and err is returned as created, with code none.
                return err;
            }

        	// The call's return value is not used; the body and the status string are read back
        	// with getResultCall, element 0 and element 1.
        	webService.syncronizedCall(credentials, soapAction, envelopSoap.replaceFirst("<!" + soapAction + "!>", ""),true);
            String[] content =  webService.getResultCall(); 

            // For list-backed submits a 200 is not enough: verifySubmitMainShpList can rewrite
            // content so that a list-level error turns the result into a failure.
            if((ellefenApp.isMainShpList() || this.dataConnectionFromDesigner) && ( !content[0].equals("") && content[1].equals("200"))){
                verifySubmitMainShpList(content,context);
            }

            if(content[1].equals("200")){
            	//instance submitted
                this.cookie = webService.getCookie();
            	// A dispatch item from another connection is deleted locally after success; every
            	// other entry is kept as INSTANCE and only its failed copy is dropped.
            	if(ellefenApp.isDispatch() && !fromDefaultSubmitConnection){
            		deleteInstanceAfterSubmit(pathInstances);
            	}else{
            		managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.INSTANCE);
            		ManagerFiles manager = new ManagerFiles(pathInstances, this);
        			manager.deleteFailedInstance();
            	}
                return err;
            } else {

                // The transport reports an SSL failure with the enum name as its status string, so
                // the match is on "errSSLException", not on a number.
                if(content[1].equals(SubmitErrCode.errSSLException.toString())){
                    ManagerFiles manager = new ManagerFiles(pathInstances, this);
                    manager.saveSubmitProxyInstance(envelopClean);
                    err = submitThroughProxy(context,  pathInstances);
                    return err;
                }

        		String credName = userName;
                if (!currentDomain.equals("")) {
                    credName = currentDomain + "\\" + userName;
                }

            	managerInstances.insertInstanceInfo(this, credName, pass);

                // Plain web service: the numeric status maps to a code. Status "0" means
                // content[0] already holds the error text; otherwise a 500 detail is extracted if
                // present, giving e.g. "Web service method failed with code: 500. Details: ...",
                // and the mapped message is used when none is found.
                if (!ellefenApp.isMainShpList() && !this.dataConnectionFromDesigner) {
                    SubmitErrCode errCode = Utils.getErrorMessage(Integer.parseInt(content[1]));
                    if (errCode.equals(SubmitErrCode.errInvalidCredentials) || errCode.equals(SubmitErrCode.errSubmit403)) {
                        if (this.credentials == null) {
                            errCode = SubmitErrCode.errCredentialsAttentionNeeded;

                        }
                    }


                    if (!content[1].equals("0")) {
                        errorMessage = Utils.getErrorHttp500(content[0]);
                        if (!errorMessage.equals("")) {
                            errorMessage = String.format("Web service method failed with code: %s. Details: %s", content[1], errorMessage);
                        } else {

                            errorMessage = getErrorMessage(errCode, context);
                        }
                    } else {
                        errorMessage = content[0];
                    }
                    err.setSubmitErrCode(errCode);
                }else {

                    // List-backed submits: a numeric status maps to a code as above; after
                    // verifySubmitMainShpList the status is the name "errMainShpListError", which
                    // is not numeric and so takes the NumberFormatException branch.
                    try {
                        if(!content[1].equals("0")){
                            SubmitErrCode errCode = Utils.getErrorMessage(Integer.parseInt(content[1]));
                            if (errCode.equals(SubmitErrCode.errInvalidCredentials) || errCode.equals(SubmitErrCode.errSubmit403)){
                                if(this.credentials == null) {
                                    errCode = SubmitErrCode.errCredentialsAttentionNeeded;

                                }
                            }
                            err.setSubmitErrCode(errCode);
                            errorMessage = getErrorMessage(errCode, context);
                        }else {
                            if(content[1].equals(SubmitErrCode.errSubmitRemoteName.toString())){
                                errorMessage =  content[0];
                                err.setSubmitErrCode(SubmitErrCode.errSubmitRemoteName);
                            }else{
                                errorMessage = content[0];
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        // the response code is not numeric: the list reported its own error
                        err.setSubmitErrCode(SubmitErrCode.errMainShpListError);
                        errorMessage = content[0];
                        // Flags the stored record as a designer connection, so the list-style
                        // response check can also be applied when it is submitted again.
                        managerInstances.setTrueDataConnectionFromDesigner(this.id);
                    }
                }

                // Shared tail of every non-SSL failure: store the message, mark the record failed
                // and keep the submit file.
                managerInstances.updateErrorMessage(this.id, errorMessage);
                managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                hasSubmitFile = true;
                return err;
            }
    	}catch (Exception e){
        	// An unexpected exception marks the record failed and returns errSubmit, with the
        	// exception message as detail when it has one.
        	SubmitErrCode submitError = SubmitErrCode.none;
    		managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
    		submitError = SubmitErrCode.errSubmit;
            err.setSubmitErrCode(submitError);
            if(e.getMessage() != null){
            	err.setDetailedMsg(e.getMessage());
            }

    	}
    	
    	return err;
	}

    /**
     * Rewrites the response array in place. The first UpdateListItems ErrorCode of 0x00000000
     * leaves it untouched, so the 200 stands; any other code, a missing ErrorCode or a parse
     * failure puts an error text in content[0] and the name "errMainShpListError" in content[1].
     */
    private void verifySubmitMainShpList(String[] content, Context context) {
    	Document doc;
		try {
			doc = XPathParser.loadXmlDoc(content[0]);
			 XPathParser xpath = new XPathParser();
	            xpath.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
	            xpath.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/");
	            NodeList nodeList = xpath.selectNodes(doc, "//ns:UpdateListItemsResponse/ns:UpdateListItemsResult/ns:Results/ns:Result/ns:ErrorCode"); 
	            
	            if(nodeList.getLength() > 0){
	            	 String errorCode = nodeList.item(0).getTextContent();
	            	 if(!errorCode.equals("0x00000000")){
	            		 
	            		 nodeList = xpath.selectNodes(doc, "//ns:UpdateListItemsResponse/ns:UpdateListItemsResult/ns:Results/ns:Result/ns:ErrorText"); 
	            		 if(nodeList.getLength() > 0){ 
	            			 content[0] = nodeList.item(0).getTextContent();
	            			 content[1] = SubmitErrCode.errMainShpListError.toString();
	            		 } else {	            			
	            			 content[0] = context.getString(R.string.errsubmit);
	            			 content[1] = SubmitErrCode.errMainShpListError.toString();
	            		 }
	            	 }
	            }else{
	            	content[0] = context.getString(R.string.errsubmit);
		            content[1] = SubmitErrCode.errMainShpListError.toString();
	            }
			
		} catch (Exception e) {
			content[0] = e.getMessage();
			content[1] = SubmitErrCode.errMainShpListError.toString();
			e.printStackTrace();
		}
		
	}
    
    /**
     * Same check as verifySubmitMainShpList but returns only a message: "" when the first
     * ErrorCode is 0x00000000, otherwise the ErrorText, a generic error text or the exception
     * message.
     */
    public String verifySubmitShpList(String soapResponse, Context context){
    	String msg = "";
    	Document doc;
		try {
			doc = XPathParser.loadXmlDoc(soapResponse);
			 XPathParser xpath = new XPathParser();
	            xpath.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
	            xpath.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/");
	            NodeList nodeList = xpath.selectNodes(doc, "//ns:UpdateListItemsResponse/ns:UpdateListItemsResult/ns:Results/ns:Result/ns:ErrorCode");
	            
	            if(nodeList.getLength() > 0){
	            	 String errorCode = nodeList.item(0).getTextContent();
	            	 if(!errorCode.equals("0x00000000")){
	            		 
	            		 nodeList = xpath.selectNodes(doc, "//ns:UpdateListItemsResponse/ns:UpdateListItemsResult/ns:Results/ns:Result/ns:ErrorText"); 
	            		 if(nodeList.getLength() > 0){ 
	            			 msg = nodeList.item(0).getTextContent();
	            			
	            		 } else {	            			
	            			 msg = context.getString(R.string.errsubmit);
	            		 }
	            	 }
	            }else{
	            	msg = context.getString(R.string.errsubmit);
	            }
			
		} catch (Exception e) {
			msg = e.getMessage();
			e.printStackTrace();
		}
		return msg;
		
    }
    
    /**
     * Fallback used after an SSL failure: the instance is first uploaded by the manager, then the
     * app's own web service method SubmitInstance is asked to submit it. The reply is a code name
     * optionally followed by "~" and a detail.
     */
    private SubmitErr submitThroughProxy(Context context, String pathInstances) throws IOException{

    	SubmitErr err = new SubmitErr(SubmitErrCode.none, "");
    	String userName ="";
    	String password="";
    	if(credentials != null){
    		userName = credentials.getUserName();
        	password = credentials.getPassword();
    	}
    	
        try {
        	boolean result = managerInstances.uploadInstance(pathInstances, this);
        	if(result){
        		
        		GlobalVariables applicationContext = (GlobalVariables) context.getApplicationContext();
    	        CurrentUser currentUser = applicationContext.getCurrentUser();
    			EllefenWebService providerWS = new EllefenWebService(context.getString(R.string.webservice_url));
    			
    			Hashtable<String, Object> paramsValue = new Hashtable<String, Object>();
    			
    			paramsValue.put("sessionId", currentUser.getSessionId());
    			paramsValue.put("itemName", name);
    			paramsValue.put("itemPhysicalName", getPhysicalName());
    			// The server receives the enum position, not its name, so reordering
    			// Form.SubmitTypes changes the value sent.
    			paramsValue.put("submitType", submitType.ordinal());
    			paramsValue.put("url", submitUrl);
    			paramsValue.put("userName", userName);
    			paramsValue.put("password", password);
    			paramsValue.put("isDispatch", ellefenApp.isDispatch());
    			
		          

    	        Log.i(getClass().toString(), String.format("Item name: %s", name));
    	        Log.i(getClass().toString(), String.format("Submit type: %s", submitType.ordinal()));
    	        Log.i(getClass().toString(), String.format("URL: %s", submitUrl));

    	        Object response = providerWS.callMethod("SubmitInstance", paramsValue);
    	        if (response != null) {

                    String detail="";
                    // "errSubmit403~Forbidden" gives code errSubmit403 and detail "Forbidden"; a
                    // reply without "~" sets only the code, and more than one "~" drops the
                    // detail.
                    String[] res =  response.toString().split("~");
                    response = res[0];
                    if(res.length == 2){
                        detail=res[1];
                        err.setDetailedMsg(detail);
                    }
    	            Log.i(getClass().toString(), String.format("Submit with response: %s - %s", response, detail));
    	            // valueOf throws IllegalArgumentException for a name not in SubmitErrCode; the
    	            // catch below turns that into errSubmit.
    	            SubmitErrCode submitError = SubmitErrCode.valueOf(response.toString());
                    err.setSubmitErrCode(submitError);
                    managerInstances.updateLastSubmitDate(this.ellefenApp.getId());
                    if (submitError.equals(SubmitErrCode.none)) {
                        deleteInstanceAfterSubmit(pathInstances);
                    } else {
                    	managerInstances.insertInstanceInfo(this, userName, password);
                        String errorMessage = getErrorMessage(submitError, context);
                        managerInstances.updateErrorMessage(this.id, errorMessage);
        				managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
        				hasSubmitFile = true;
                    }
    	        } else {
    	        	
    	            Log.i(getClass().toString(), "unknown submit error");
                    err.setSubmitErrCode(SubmitErrCode.errSubmit);
                    managerInstances.insertInstanceInfo(this, userName, password);
                    managerInstances.updateErrorMessage(this.id, getErrorMessage(err.getSubmitErrCode(), context));
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                    hasSubmitFile = true;
    	        }
    			
    			
        	}else{
        		// A failed upload stops before the service call and is reported as
        		// errUploadFailed.
        		managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
        		err.setSubmitErrCode(SubmitErrCode.errUploadFailed);
        		String errorMessage = getErrorMessage(err.getSubmitErrCode(), context);
        		managerInstances.updateErrorMessage(this.id, errorMessage);
        	}
        	
		} catch (Exception e) {
			managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
			err.setSubmitErrCode(SubmitErrCode.errSubmit);
			if(e.getMessage() != null){
				err.setDetailedMsg(e.getMessage());
			}
 
		}
       

        return err;
    }

	/**
	 * Maps a code to a localized message. For none, the app's custom success text wins unless it
	 * is empty. Codes without a case, such as errDeleted, errSSLException, errSubmitMainShpList,
	 * errSubmitFromDispatchDifferentConnection and errMainShpListError, yield "". A null code
	 * throws in the switch.
	 */
	public String getErrorMessage(SubmitErrCode submitError, Context context) {
        String errorMessage = "";
		switch(submitError){
        case none:
        	 	String msgSuccess = ellefenApp.getSubmitSuccess();
     		if(msgSuccess.equals(""))
    		{	msgSuccess = context.getString(R.string.errsubmit_success);	}
     		errorMessage =msgSuccess;
     		break;
        case unprocessed:
        	errorMessage = context.getString(R.string.errsubmit_unprocessed);
            break;
        case errInvalidCredentials:
        	errorMessage = context.getString(R.string.errsubmit_invalidCredentials);
            break;
        case errDAVFileExists:
        	errorMessage = context.getString(R.string.errsubmit_DAVFileExists);
            break;
        case errDAVLibMovedRemoved:
        	errorMessage = context.getString(R.string.errsubmit_DAVLibMovedRemoved);
            break;
        case errSubmit400:
        	errorMessage = context.getString(R.string.errsubmit_400);
            break;
        case errSubmit403:
        	errorMessage = context.getString(R.string.errsubmit_403);
            break;
        case errSubmit500:
        	errorMessage = context.getString(R.string.errsubmit_500);
            break;
        case errSubmitEmailAccountNotFound:
        	errorMessage = context.getString(R.string.errsubmit_EmailAccountNotFound);
            break;
        case errSubmitProtocol:
        	errorMessage = context.getString(R.string.errsubmit_protocol);
            break;
        case errSubmitRemoteName:
        	errorMessage = context.getString(R.string.errsubmit_remoteName);
            break;
        case errSubmitSMS:
        	errorMessage = context.getString(R.string.errsubmit_SMS);
            break;
        case errSubmitWebDAVNoLogin:
        	errorMessage = context.getString(R.string.errsubmit_WebDAVNoLogin);
            break;
        case errSubmitWebDAVParam:
        	errorMessage = context.getString(R.string.errsubmit_WebDAVParam);
            break;
        case errSubmitWSNoLogin:
        	errorMessage = context.getString(R.string.errsubmit_WSNoLogin);
            break;
        case errSubmitWSParam:
        	errorMessage = context.getString(R.string.errsubmit_WSParam);
            break;
        case errUploadFailed:
        	errorMessage = context.getString(R.string.errupload_Failed);
            break;
        case errSubmit:
        	errorMessage = context.getString(R.string.errsubmit);
            break;
        case errSubmitEmail:
        	errorMessage = context.getString(R.string.errsubmit_Email);
            break;
        case errBadRequest:
        	errorMessage = context.getString(R.string.errsubmit_BadRequest);
            break;
        case errDispatchCheckIn:
        	errorMessage = context.getString(R.string.errsubmit_DispatchCheckIn);
            break;
        case errSDCardError:
        	errorMessage = context.getString(R.string.errssubmit_SDCardError);
            break;
        case errCredentialsAttentionNeeded:
        	errorMessage = context.getString(R.string.errssubmit_CredentialsAttentionNeeded);
            break;
        case errPermissionDenied:
        case errGoogleForbidden:
            errorMessage = context.getString(R.string.errssubmit_PermissionDenied);
            break;
        case errNoGoogleAccount:
        	errorMessage = context.getString(R.string.errssubmit_NoGoogleAccount);
            break;
        case errWorksheetNotFound:
        	errorMessage = context.getString(R.string.errssubmit_GoogleWorksheetNotFound);
        	break;
        case errSheetNotFound:
            errorMessage = context.getString(R.string.errssubmit_GoogleSheetNotFound);
            break;
        case errFolderNotFound:
            errorMessage = context.getString(R.string.errssubmit_GoogleFolderNotFound);
            break;
        case errSalesforceSubmit:
        	errorMessage = context.getString(R.string.errssubmit_Salesforce);
            break;
        default:
            break;
        }
		return errorMessage;
	}

    /**
     * Queues the entry for a later attempt without contacting any server: it stores the connection
     * info, plus the e-mail or Google settings for those types, sets the "unprocessed" message and
     * marks the record failed so it is kept with the failed entries.
     */
    public void submitOffline(Context context){
        if(this.credentials != null){
            managerInstances.insertInstanceInfo(this, this.credentials.getUserName(), this.credentials.getPassword());
        }else{
            managerInstances.insertInstanceInfo(this, "", "");
        }

        if(this.submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL)){
            managerInstances.insertInfoEmail(this.id, ellefenApp.getEmailSubmitSubject(), ellefenApp.getEmailSubmitTo(), ellefenApp.getEmailSubmitCc(), ellefenApp.getEmailSubmitBcc(), ellefenApp.getEmailSubmitIntro(), hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
        }else if(this.submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE)){
            managerInstances.insertInfoGoogleSubmit(this.id, this.submitType, this.submitToGoogleFolderId, this.submitToGoogleSpreadsheetId, this.submitToGoogleSheetName, this.submitToGoogleNodes, this.submitToGoogleValues);
        }
        String errorMessage = context.getString(R.string.errsubmit_unprocessed);
        managerInstances.updateErrorMessage(this.id, errorMessage);
        managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
        hasSubmitFile = true;
    }

    /**
     * Joins with commas and drops the final comma: {"a","b"} gives "a,b" and an empty array gives
     * "".
     */
    public String getConnexFilesString() {
        String connexFilesString = "";
        for (String file : this.getConnexFiles()) {
            connexFilesString += file + ",";
        }
        if(connexFilesString.length() > 0){
            connexFilesString = connexFilesString.substring(0, connexFilesString.length() - 1);
        }
        return connexFilesString;
    }

    public void setConnexFilesString(String value) {
        // Splitting "" gives one empty element, so an empty list saved as "" comes back as {""},
        // not as an empty array.
        this.connexFiles = value.split(",");
    }

    public String getConnexFilesToSubmitString() {
        String connexFilesToSubmitString = "";
        for (String file : this.getConnexFilesToSubmit()) {
            connexFilesToSubmitString += file + ",";
        }
        if(connexFilesToSubmitString.length() > 0){
            connexFilesToSubmitString = connexFilesToSubmitString.substring(0, connexFilesToSubmitString.length() - 1);
        }
        return connexFilesToSubmitString;
    }

    public void setConnexFilesToSubmitString(String value) {
        this.connexFilesToSubmit = value.split(",");
    }

    /**
     * Reads the whole <physicalName>_instanceToSubmit.xml file into one string in 8192-byte
     * chunks; a missing file throws FileNotFoundException to the caller.
     */
    private String getContentInstanceToSubmit(String pathInstances) throws IOException {
    	int length;

        String fileNameBase = String.format("%s/drafts/%s", pathInstances, physicalName);

        String envelopSoap = "";
        File file = new File(String.format("%s_%s", fileNameBase,"instanceToSubmit.xml"));
        FileInputStream fis = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        while ((length = fis.read(buffer, 0, 8192)) != -1) {
            String string = new String(buffer, 0, length);
            envelopSoap += string;
        }
        fis.close();
        return envelopSoap;
	}

    /**
     * With pathInstances "/u/app" and physicalName "p1" this gives
     * "/u/app/drafts/p1_instanceToSubmit.xml"; the two helpers below differ only in the suffix.
     */
    private String getXmlToSubmitPath(String pathInstances){
        return String.format("%s_%s", String.format("%s/drafts/%s", pathInstances, physicalName), "instanceToSubmit.xml");
	}

    private String getHtmlToPrintPath(String pathInstances){
        return String.format("%s_%s", String.format("%s/drafts/%s", pathInstances, physicalName), "instanceToPrint.html");
	}

    private String getPdfToPrintPath(String pathInstances){
        return String.format("%s_%s", String.format("%s/drafts/%s", pathInstances, physicalName), "instanceToPrint.pdf");
    }

    /**
     * Closes the stream while ignoring close errors; used when a write has already failed, so the
     * original failure is what counts.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked for; it stops when the buffer
     * is full or the stream ends and closes the stream in all cases.
     */
    private static void readFully(FileInputStream fis, byte[] buffer) throws IOException {
        try {
            int offset = 0;
            int count;
            while (offset < buffer.length && (count = fis.read(buffer, offset, buffer.length - offset)) != -1) {
                offset += count;
            }
        } finally {
            fis.close();
        }
    }

    /**
     * True when the device's system feature list contains a feature with exactly this name.
     */
    private boolean checkForAvailableFeatures(Context context, String featureName) {
        FeatureInfo[] availableFeatures = context.getPackageManager().getSystemAvailableFeatures();
        for(FeatureInfo feature: availableFeatures){
            if (feature.name.equals(featureName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes preset values into template.xml. Each argument is a list like
     * "xpath1=value1&xpath2=value2": text values set node text, file values copy a file into the
     * instance folder, and base64 values replace a node's children with an XML fragment. When all
     * three are empty the template is not touched.
     */
    public void setDefaultValues(String path, String targetSrc, String textFieldsValue, String fileFieldsValue, String base64FieldsValue) throws Exception {

        if ((textFieldsValue == null || textFieldsValue.equals("")) &&
            (fileFieldsValue == null || fileFieldsValue.equals("")) &&
            (base64FieldsValue == null || base64FieldsValue.equals(""))){
            return;
        }

        File file = new File(path+"/template.xml");
        Document doc = XPathParser.loadXmlDoc(file);
        XPathParser xpath = new XPathParser();

        NodeList nodelist;
        String nsValues = "";

        // Every xmlns declaration on the root is registered with the XPath parser and also
        // collected as text, so field paths with prefixes resolve and the fragments below can be
        // parsed with the same prefixes.
        Node namesapces = doc.getDocumentElement();
        NamedNodeMap attrs=namesapces.getAttributes();
        for (int i=0; i<attrs.getLength(); i++) {
            Node nsnode=attrs.item(i);
            if(nsnode.getNodeName().startsWith("xmlns")) {
                xpath.addNamespace(nsnode.getLocalName(), nsnode.getNodeValue());
                nsValues += String.format("%s='%s' ", nsnode.getNodeName(), nsnode.getNodeValue());
            }
        }

        if(textFieldsValue != null && !textFieldsValue.equals("")) {

            String[] textParts = textFieldsValue.split("&");

            for (String part : textParts) {
                // Only the first '=' splits, so "a=b=c" sets field "a" to "b=c"; parts with no '='
                // or starting with '=' are skipped, and values cannot contain '&'.
                int splitIndex = part.indexOf("=");

                if (splitIndex > 0) {
                    String name = part.substring(0, splitIndex);
                    String value = part.substring(splitIndex + 1);

                    nodelist = xpath.selectNodes(doc.getDocumentElement(), name);

                    // Only the first matching node is set; a path that matches nothing is ignored.
                    if (nodelist.getLength() > 0) {
                        nodelist.item(0).setTextContent(value);

                        // A non-empty value resets an existing error attribute to "NoErr", so a
                        // preset field no longer shows as invalid.
                        if (!value.equals("")) {
                            Node node = nodelist.item(0).getAttributes().getNamedItem("error");
                            if (node != null) {
                                node.setNodeValue("NoErr");
                            }
                        }
                    }
                }
            }
        }

        if (fileFieldsValue!=null) {
            String[] fileParts = fileFieldsValue.split("&");

            if(!fileFieldsValue.equals("")) {

                for (String part : fileParts) {
                    int splitIndex = part.indexOf("=");

                    if (splitIndex > 0) {
                        String name = part.substring(0, splitIndex);
                        String value = part.substring(splitIndex + 1);

                        nodelist = xpath.selectNodes(doc.getDocumentElement(), name);

                        // The value is a file name under targetSrc, copied to path/<src attribute
                        // of the node>; nodes without src are skipped.
                        if (nodelist.getLength() > 0) {
                            NamedNodeMap attrsMap = nodelist.item(0).getAttributes();
                            if (attrsMap.getNamedItem("src")!=null){
                                Utils.copyFile(String.format("%s/%s", targetSrc, value), String.format("%s/%s", path, attrsMap.getNamedItem("src").getNodeValue()));
                                copiedBase64Fields.add(attrsMap.getNamedItem("src").getNodeValue());
                            }
                        }
                    }
                }
            }
        }

        if (base64FieldsValue!=null) {
            String[] base64Parts = base64FieldsValue.split("&");
            Document docXmlBase64;
            String xmlBase64;

            if(!base64FieldsValue.equals("")) {

                for (String part : base64Parts) {
                    int splitIndex = part.indexOf("=");

                    if (splitIndex > 0) {
                        String name = part.substring(0, splitIndex);
                        String value = part.substring(splitIndex + 1);

                        nodelist = xpath.selectNodes(doc.getDocumentElement(), name);

                        if (nodelist.getLength() > 0) {
                            Node node = nodelist.item(0);
                            // The value is wrapped in a root carrying the template's namespaces so
                            // it parses: "<a>1</a><b>2</b>" makes nodes a and b the new children
                            // of the target.
                            xmlBase64 = String.format("<root %s>%s</root>", nsValues, value);
                            docXmlBase64 = XPathParser.loadXmlDoc(xmlBase64);

                            while (node.getChildNodes().getLength() > 0) {
                                node.removeChild(node.getChildNodes().item(0));
                            }
                            // adoptNode moves the parsed root into this document; appendChild then
                            // moves each child out of it, so the loop ends once the root is empty.
                            Node importNode = doc.adoptNode(docXmlBase64.getDocumentElement());

                            while (importNode.getChildNodes().getLength() > 0) {
                                node.appendChild(importNode.getChildNodes().item(0));
                            }
                        }
                    }
                }
            }
        }
        // The template is saved back over the same file only after all three lists are applied.
        XPathParser.saveXmlDoc(path+"/template.xml", doc);
    }

    /**
     * Copies the entry as a new one: both dates become now, the name becomes the given value, and
     * the physical name gets a millisecond suffix, so "copy" at getTime() 123 becomes "copy_123".
     * The manager then saves it from the source's physical name.
     */
    public Instance duplicate(String path, String physicalName){
        Instance clon = (Instance) this.clone();
        clon.setNew(true);
        long datetime = new Date().getTime();
        Timestamp timeStamp = new Timestamp(datetime);
        clon.setCreationDate(timeStamp.toString());
        clon.setLastEditedDate(timeStamp.toString());
        clon.setName(physicalName);
        clon.setPhysicalName(String.format("%s_%s", clon.getName(), datetime));
        managerInstances.saveDuplicate(path, clon, this.getPhysicalName());
        return clon;
    }

    private void uninstallForm() {
        managerInstances.uninstallForm(this.ellefenApp);
    }

    /**
     * Counts this form's records of type INSTANCE; the remote-variant paths uninstall the form
     * when this reaches 0.
     */
    private int getDraftsOfForm() {
        return managerInstances.getInstances(this.ellefenApp, EllefenDBAdapter.InstanceTypes.INSTANCE, "creationDate").size();
    }

    /**
     * Records a Google permission failure in the same way as other failures (statistics, error
     * message, failed mark, connection info), keeps the e-mail settings when they were loaded, and
     * lowers the in-progress flag.
     */
    public void processDeniedPermission(Context context, SubmitErrCode googleErrCode){
        SubmitErr err = new SubmitErr(googleErrCode, "");
        String errorMessage = getErrorMessage(err.getSubmitErrCode(), context);

        managerInstances.updateLastSubmitDate(this.ellefenApp.getId());

        if (this.ellefenApp.isEmailInstanceLoaded()) {
            managerInstances.insertInfoEmail(this.getId(), this.ellefenApp.getEmailSubmitSubject(), this.ellefenApp.getEmailSubmitTo(), this.ellefenApp.getEmailSubmitCc(), this.ellefenApp.getEmailSubmitBcc(), this.ellefenApp.getEmailSubmitIntro(), this.hasXmlAttachment, this.hasHtmlAttachment, this.hasPdfAttachment);
        }

        ManagerInstances.setSubmitInProgress(false);
        managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), false);
        managerInstances.updateErrorMessage(this.id, errorMessage);
        managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
        managerInstances.insertInstanceInfo(this, "", "");
    }

    /**
     * Loads stored Google targets when none are in memory, renders a PDF (a null path means none),
     * then starts GoogleSubmitHandler in the background. The in-progress flag stays raised until
     * doPostSubmitToGoogle lowers it.
     */
    public void submitToGoogle(Context context, GoogleAccountCredential credential, String pathInstances) {
        ManagerInstances.setSubmitInProgress(true);

        if (!isGoogleInstanceLoaded) {
            String[] info = managerInstances.getInfoGoogleSubmit(this.id);
            if (info != null) {
                this.submitToGoogleFolderId = info[0];
                this.submitToGoogleSpreadsheetId = info[1];
                this.submitToGoogleSheetName = info[2];
                this.submitToGoogleNodes = info[3];
                this.submitToGoogleValues = info[4];
            }
        }

        String pathXmlAttach = getXmlToSubmitPath(pathInstances);
        String pathPdfAttach = getPdfToPrintPath(pathInstances);
        String pathHtml = getHtmlToPrintPath(pathInstances);

        String fileName = this.name + new Date().getTime() + ".html";

        byte[] arrayPdf;

        String appId = "";
        if(Utils.isEllefenNowApp(context)){
            appId = getEllefenApp().getFormId();
        }else{
            appId = getEllefenApp().getId();
        }

        String base64 = ManagerInstances.getInstance(context).GetPdf(fileName, pathHtml, appId, name);

        if(!base64.equals("")) {
            arrayPdf = Utils.base64ToBytes(base64);

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(pathPdfAttach);
                fos.write(arrayPdf);
                fos.close();

            } catch (Exception e) {
                pathPdfAttach = null;
                closeQuietly(fos);
            }
        } else {
            pathPdfAttach = null;
        }

        GoogleSubmitHandler googleSubmitHandler = new GoogleSubmitHandler(this, context, credential, pathInstances, pathXmlAttach, pathPdfAttach);
        googleSubmitHandler.execute();
    }

    /**
     * msg null means success. Otherwise the Google targets are stored for a retry, and msg is
     * compared by identity with the handler's constants, so only those same String objects select
     * the specific codes; any other text stays errSubmit.
     */
    public void doPostSubmitToGoogle(Context context, String pathInstances, String msg)
    {
        if(msg == null) {
            deleteInstanceAfterSubmit(pathInstances);
            SubmitErr err = new SubmitErr(SubmitErrCode.none, "");
            managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), true);
        } else {
            managerInstances.updateLastSubmitDate(this.ellefenApp.getId());
            managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            managerInstances.insertInfoGoogleSubmit(this.id, submitType, this.submitToGoogleFolderId, this.submitToGoogleSpreadsheetId, this.submitToGoogleSheetName, this.submitToGoogleNodes, this.submitToGoogleValues);
            SubmitErr err = new SubmitErr(SubmitErrCode.errSubmit, msg);
            if (msg == GoogleSubmitHandler.ERROR_SHEET_NOT_FOUND) {
                err = new SubmitErr(SubmitErrCode.errSheetNotFound, context.getString(R.string.errssubmit_GoogleSheetNotFound));
                managerInstances.updateErrorMessage(id, context.getString(R.string.errssubmit_GoogleSheetNotFound));
            } else if (msg == GoogleSubmitHandler.ERROR_WORKSHEET_NOT_FOUND) {
                err = new SubmitErr(SubmitErrCode.errWorksheetNotFound, context.getString(R.string.errssubmit_GoogleWorksheetNotFound));
                managerInstances.updateErrorMessage(id, context.getString(R.string.errssubmit_GoogleWorksheetNotFound));
            } else if (msg == GoogleSubmitHandler.ERROR_FORBIDDEN) {
                err = new SubmitErr(SubmitErrCode.errGoogleForbidden, context.getString(R.string.errssubmit_PermissionDenied));
                managerInstances.updateErrorMessage(id, context.getString(R.string.errssubmit_PermissionDenied));
            } else if (msg == GoogleSubmitHandler.ERROR_FOLDER_NOT_FOUND) {
                err = new SubmitErr(SubmitErrCode.errFolderNotFound, context.getString(R.string.errssubmit_GoogleFolderNotFound));
                managerInstances.updateErrorMessage(id, context.getString(R.string.errssubmit_GoogleFolderNotFound));
            }
            managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), false);
            CustomToast.create(context, getErrorMessage(err.getSubmitErrCode(), context), CustomToast.ToastType.Error, true);
        }
        // Runs on both outcomes, so the flag raised by submitToGoogle is always lowered here.
        ManagerInstances.setSubmitInProgress(false);
        this.getManagerInstances().notifySubmitItem();
    }

    /**
     * Runs GoogleSubmitPhotosHandler in the background; its result comes back through
     * doPostSubmitPhotosToGoogle.
     */
    public void submitPhotosToGoogle(Context context, GoogleAccountCredential credential, GoogleSubmitPhotosHandler.SubmitPhotosInfo submitPhotosInfo, String pathInstances) {
        GoogleSubmitPhotosHandler googleSubmitPhotosHandler = new GoogleSubmitPhotosHandler(this, context, credential, submitPhotosInfo, pathInstances);
        googleSubmitPhotosHandler.execute();
    }

    public void doPostSubmitPhotosToGoogle(Context context, String submitPhotosResponse, String photoUrlField, String photoNameField, String photoUrlAndNameValues) {
        // The context must be the Form activity, since the response is passed straight to it.
        Form form = (Form) context;
        form.doPostSubmitPhotos(submitPhotosResponse, photoUrlField, photoNameField, photoUrlAndNameValues);
    }

    /**
     * The envelope's <!name!> marker holds the Salesforce object name, so "<!Account!>..." inserts
     * into Account with the marker removed. Stored credentials are required, as getCredentials()
     * is not null-checked. A result of exactly "<root></root>" means no errors and the entry is
     * deleted.
     */
    private SubmitErr submitToSalesforce(Context context, String pathInstances) {
    SubmitErr err =   new SubmitErr(SubmitErrCode.none, "");
    try {
    	String envelopSoap = getContentInstanceToSubmit(pathInstances);
        Matcher matcher = Pattern.compile("<!([^!]+)!>").matcher(envelopSoap);

        String envelopClean;
        String object;
        
        if (matcher.find()) {
            object = matcher.group(1);
            envelopClean = envelopSoap.replaceFirst("<!"+object+"!>", "");
        } else {
            // With no marker nothing is sent and the initial none result is returned.
            return err;
        }
        SalesForce salesForce = new SalesForce(context);

        String result = salesForce.insertSalesforceItems(getCredentials().getUserName(), getCredentials().getPassword(), envelopClean, object);

        if(salesForce.getErrorMessage() == null ){ 
        	if(result.equals("<root></root>")){
        		deleteInstanceAfterSubmit(pathInstances);
        	}else{
        		
        		managerInstances.updateErrorMessage(this.id, salesForce.parseErrorMessage(result));
				managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
				hasSubmitFile = true;
    			managerInstances.insertInstanceInfo(this, getCredentials().getUserName(), getCredentials().getPassword());
    			err.setSubmitErrCode(SubmitErrCode.errSalesforceSubmit);
    			
        	}
        }else{
        
        	 // A connection or login error reported by SalesForce is stored as the message, with
        	 // the same failed marking as a rejected insert.
        	 managerInstances.updateErrorMessage(this.id, salesForce.getErrorMessage());
    		 managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
    		 hasSubmitFile = true;
    		 managerInstances.insertInstanceInfo(this, getCredentials().getUserName(), getCredentials().getPassword());
    		 err.setSubmitErrCode(SubmitErrCode.errSalesforceSubmit);
        }
       
        
        return err;
    }catch (Exception e){
    	SubmitErrCode submitError = SubmitErrCode.none;
		managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
		submitError = SubmitErrCode.errSubmit;
        err.setSubmitErrCode(submitError);
        if(e.getMessage() != null){
        	err.setDetailedMsg(e.getMessage());
        }
        return err;
    }
}
    
    /**
     * Renders the print HTML to base64 PDF and sends it with CopyIntoItems to
     * <urlSharePointPDF>/<name>.pdf. The copy service is found under the parent of the URL:
     * .../site/Lib gives .../site/_vti_bin/copy.asmx. Returns true only for status "200".
     */
    public boolean uploadPdfToSharePoint(String pathInstances, NTCredentials credentials){

    	String pathHtml = getHtmlToPrintPath(pathInstances);
        String fileName = this.name + new Date().getTime() + ".html";
        String base64 = managerInstances.GetPdf(fileName, pathHtml, getEllefenApp().getFormId(), name);

        String soapPDF= String.format(
                "<?xml version='1.0' encoding='utf-8'?>" +
                "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:xsd='http://www.w3.org/2001/XMLSchema' xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>" +
                "<soap:Body>" +
                "<CopyIntoItems xmlns='http://schemas.microsoft.com/sharepoint/soap/'>" +
                "<SourceUrl>%s</SourceUrl>"+
                "<DestinationUrls>" +
                "<string>%s</string>" +
                "</DestinationUrls>" +
                "<Fields>" +
    			"<FieldInformation />" +
                "</Fields>"+
                "<Stream>%s</Stream>" + 
                "</CopyIntoItems>" +
                "</soap:Body>" +
                "</soap:Envelope>",
                urlSharePointPDF, String.format("%s/%s",urlSharePointPDF,name + ".pdf") , base64);
    	
        WebService webServicePDF = new WebService(false);
        webServicePDF.setUrlString(urlSharePointPDF.substring(0, urlSharePointPDF.lastIndexOf("/")) + "/_vti_bin/copy.asmx");	
        webServicePDF.syncronizedCall(credentials, "http://schemas.microsoft.com/sharepoint/soap/CopyIntoItems", soapPDF,true);
        
        String[] response = webServicePDF.getResultCall();
        
        if(response[1].equals("200")){
        	return true;
        }else{
        	return false;
        }
	}
    
    /**
     * Sends the e-mail through the app's own web service with attachments as two parallel arrays
     * of names and bytes. The PDF is kept only when its decoded bytes start with "%PDF". An
     * expired session triggers a fresh login and a full retry. On success statistics are recorded
     * here, which is why submit skips them.
     */
    public SubmitErr submitToEmailFromWebService(Context context, String pathInstances){

        ManagerInstances.setSubmitInProgress(true);

        SubmitErr err = new SubmitErr(SubmitErrCode.none, "");

        String to = ellefenApp.getEmailSubmitTo();
        String cc = ellefenApp.getEmailSubmitCc();
        String bcc = ellefenApp.getEmailSubmitBcc();
        String subject = ellefenApp.getEmailSubmitSubject();
        String body = ellefenApp.getEmailSubmitIntro();

        if (!ellefenApp.isEmailInstanceLoaded()) {
            String[] info = managerInstances.getInfoEmail(this.id);

            if (info != null) {
                subject = info[0];
                to = info[1];
                cc = info[2];
                bcc = info[3];
                body = info[4];
            }
        }

        try{

            ArrayList<String> listFileName = new ArrayList<String>();
            ArrayList<byte[]> listFileContent = new ArrayList<byte[]>();

            EllefenWebService providerWS = new EllefenWebService(context.getString(R.string.webservice_url));
            Hashtable<String, Object> paramsValue = new Hashtable<String, Object>();

            String pathHtml = "";
            if (hasPdfAttachment)
                pathHtml = getHtmlToPrintPath(pathInstances);

            String fileName = this.name + new Date().getTime() + ".html";

            // An empty render result fails the whole submit before anything is sent, keeping the
            // e-mail settings for a retry.
            if (hasPdfAttachment && !pathHtml.equals("")) {
                String base64 = ManagerInstances.getInstance(context).GetPdf(fileName, pathHtml, Utils.isEllefenNowApp(context) ? getEllefenApp().getFormId() : getEllefenApp().getId(), name);
                if (!base64.equals("")) {
                    byte[] arrayPdf = Utils.base64ToBytes(base64);
                    String start = new String(Utils.base64ToBytes(base64));
                    if(start.substring(0,4).equals("%PDF")) {
                    listFileName.add(name + ".pdf");
                    listFileContent.add(arrayPdf);
                    }
                } else {
                    err.setSubmitErrCode(SubmitErrCode.errSubmit);
                    err.setDetailedMsg("");
                    managerInstances.updateErrorMessage(this.id, "");
                    managerInstances.insertInfoEmail(this.id, subject, to, cc, bcc, body, hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
                    managerInstances.insertInstanceInfo(this, "", "");
                    hasSubmitFile = true;
                    managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                    return err;
                }
            }
            if(hasXmlAttachment){
                listFileName.add(this.name + ".xml");

                    String XMLfile = managerInstances.getPathXmlToSubmit(pathInstances, this);
                    File file = new File(XMLfile);
                    FileInputStream fis = new FileInputStream(file);
                    // The buffer is sized from the file length, so readFully fills it with the
                    // whole file.
                    byte[] fileBuffer = new byte[(int) file.length()];
                    readFully(fis, fileBuffer);
                    listFileContent.add(fileBuffer);
            }
            if(hasHtmlAttachment){
                listFileName.add(this.name + ".html");

                    String HTMLFile = managerInstances.getPathHtmlToSubmit(pathInstances, this);
                    File file = new File(HTMLFile);
                    FileInputStream fis = new FileInputStream(file);
                    byte[] fileBuffer = new byte[(int) file.length()];
                    readFully(fis, fileBuffer);
                    listFileContent.add(fileBuffer);
            }
            paramsValue.put("sessionId", ((GlobalVariables) context.getApplicationContext()).getCurrentUser().getSessionId());
            paramsValue.put("from", "submit@ellefen.com");
            paramsValue.put("to", to);
            paramsValue.put("cc", cc);
            paramsValue.put("bcc", bcc);
            paramsValue.put("subject", subject);
            paramsValue.put("bodyMessage", body);
            paramsValue.put("attachmentFileNames", listFileName.toArray());
            paramsValue.put("attachmentContents",listFileContent.toArray());

            Object resultCall = providerWS.sendMail(paramsValue);

            if (resultCall != null) {
                if (resultCall.toString().equals(EllefenWebService.SESSION_EXPIRED)
                        && ((GlobalVariables) context.getApplicationContext()).getCurrentUser().onlineLogin(context)) {
                    // The retry calls this method again from the start, reloading settings and
                    // attachments; it repeats only while the session keeps expiring and each login
                    // succeeds.
                    return submitToEmailFromWebService(context, pathInstances);
                } else if (resultCall.toString().equals("success")) {
                    deleteInstanceAfterSubmit(pathInstances);
                    managerInstances.insertStatistics(this, getErrorMessage(err.getSubmitErrCode(), context), true);
                    this.getManagerInstances().notifySubmitItem();
                } else {
	                err.setSubmitErrCode(SubmitErrCode.errSubmit);
	                err.setDetailedMsg(resultCall.toString());
                	managerInstances.updateErrorMessage(this.id, resultCall.toString());
        			managerInstances.insertInfoEmail(this.id, subject, to, cc, bcc, body, hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
        			managerInstances.insertInstanceInfo(this, "", "");
        			hasSubmitFile = true;
        			managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
                }

            } else {
                err.setSubmitErrCode(SubmitErrCode.errSubmit);
                err.setDetailedMsg("");
            	managerInstances.updateErrorMessage(this.id, "");
    			managerInstances.insertInfoEmail(this.id, subject, to, cc, bcc, body, hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
    			managerInstances.insertInstanceInfo(this, "", "");
    			hasSubmitFile = true;
    			managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            }
        }catch (Exception e){
        	managerInstances.markInstance(this.id, EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
            err.setSubmitErrCode(SubmitErrCode.errSubmit);
            if (e.getMessage() != null) {
                err.setDetailedMsg(e.getMessage());
            }
            managerInstances.updateErrorMessage(this.id, e.getMessage());
			managerInstances.insertInfoEmail(this.id, subject, to, cc, bcc, body, hasXmlAttachment, hasHtmlAttachment, hasPdfAttachment);
			managerInstances.insertInstanceInfo(this, "", "");
			hasSubmitFile = true;
        } finally {
            // Lowers the flag after every outcome; a nested retry lowers it as well before
            // returning here.
            ManagerInstances.setSubmitInProgress(false);
        }
        return err;
}

    /**
     * Builds the copy through the constructor and setters, so references are shared: the
     * credentials object and both file arrays are the same objects. copiedBase64Fields starts
     * empty, instanceType, cookie and hasSubmitFile are not copied, and fileRef passes through
     * setFileRef again.
     */
    @Override
    public Object clone()
    {
        Instance copy = new Instance(this.ellefenApp);
        copy.setConnexFiles(this.connexFiles);
        copy.setConnexFilesToSubmit(this.connexFilesToSubmit);
        copy.setCreationDate(this.creationDate);
        copy.setCredentials(this.credentials);
        copy.setErrorMessage(this.errorMessage);
        copy.setId(this.id);
        copy.setLastEditedDate(this.lastEditedDate);
        copy.setLeftOpened(this.isLeftOpened);
        copy.setManagerInstances(this.managerInstances);
        copy.setName(this.name);
        copy.setNew(this.isNew);
        copy.setOldPhysicalName(this.oldPhysicalName);
        copy.setPhysicalName(this.physicalName);
        copy.setSubmitInstance(this.submitInstance);
        copy.setSubmitUrl(this.submitUrl);
        copy.setSubmitType(this.submitType);
        copy.setOverwriteAllowed(this.isOverwriteAllowed);
        copy.setFromDefaultSubmitConnection(this.fromDefaultSubmitConnection);
        copy.setFileRef(this.fileRef);
        copy.setSubmitToGoogleNodes(this.submitToGoogleNodes);
        copy.setSubmitToGoogleValues(this.submitToGoogleValues);
        copy.setSubmitToGoogleSheetName(this.submitToGoogleSheetName);
        copy.setSubmitToGoogleFolderId(this.submitToGoogleFolderId);
        copy.setSubmitToGoogleSpreadsheetId(this.submitToGoogleSpreadsheetId);
        copy.setGoogleInstanceLoaded(this.isGoogleInstanceLoaded());
        copy.setDataConnectionFromDesignerValue(this.dataConnectionFromDesigner);
        copy.setUrlSharePointPDF(this.urlSharePointPDF);
        copy.setHasXmlAttachment(this.hasXmlAttachment);
        copy.setHasHtmlAttachment(this.hasHtmlAttachment);
        copy.setHasPdfAttachment(this.hasPdfAttachment);
        copy.setSubmittedFromMenu(this.isSubmittedFromMenu);
        return copy;
    }

    public static class Credentials{

		private String userName;
		private String password;

		public String getUserName() {
			return userName;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
		public String getPassword() {
			return password;
		}
		public void setPassword(String password) {
			this.password = password;
		}
		public Credentials(String userName, String password){
			this.userName = userName;
			this.password = password;
		}
	}   
	/**
	 * Result of a submit: a code plus a detail text. It is mutable, and some paths change and
	 * return the same object.
	 */
	public static class SubmitErr{

		private SubmitErrCode submitErrCode;
		private String detailedMsg;

		public SubmitErrCode getSubmitErrCode() {
			return submitErrCode;
		}
		public void setSubmitErrCode(SubmitErrCode submitErrCode) {
			this.submitErrCode = submitErrCode;
		}
		public String getDetailedMsg() {
			return detailedMsg;
		}
		public void setDetailedMsg(String detailedMsg) {
			this.detailedMsg = detailedMsg;
		}
		public SubmitErr(SubmitErrCode errCode, String detailedMsg){
			this.submitErrCode = errCode;
			this.detailedMsg = detailedMsg;
		}

	}

	/**
	 * Some names act as wire values: the proxy reply is parsed with valueOf, and transport status
	 * strings are compared with toString(), so renaming a constant changes what is matched.
	 * getErrorMessage maps most of them to texts.
	 */
	public enum SubmitErrCode{
        none,
        unprocessed,
        errSubmit400,
        errInvalidCredentials,
        errSubmit403,
        errSubmit500,
        errSubmitProtocol,
        errSubmitRemoteName,
        errSubmitWSParam,
        errSubmitWSNoLogin,
        errSubmitEmailAccountNotFound,
        errSubmitSMS,
        errSubmitWebDAVNoLogin,
        errSubmitWebDAVParam,
        errDAVLibMovedRemoved,
        errDAVFileExists,
        errSubmit,
        errSubmitEmail,
        errDeleted,
        errUploadFailed,
        errBadRequest,
        errDispatchCheckIn,
        errSSLException,
        errSDCardError,
        errSubmitMainShpList,
        errSubmitFromDispatchDifferentConnection,
        errMainShpListError,
        errCredentialsAttentionNeeded,
        errPermissionDenied,
        errWorksheetNotFound,
        errSheetNotFound,
        errFolderNotFound,
        errGoogleForbidden,
        errNoGoogleAccount,
        errSalesforceSubmit
    }

}
