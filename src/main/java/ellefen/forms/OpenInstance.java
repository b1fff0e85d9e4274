/*
 * Turns a link or a file opened from outside the app into a form instance and starts the Form
 * activity on it. openAsyncInstance, called only from onRequestPermissionsResult and after the
 * account picker returns, runs processInstance on a worker thread. That worker posts every dialog,
 * toast and finish back through the main-thread handler. processInstance either handles a
 * custom-scheme link (new, open or grab) whose query is parsed by Parameters, or reads a local
 * file. For open links and files it matches the XML to a deployed app by its processing
 * instruction, runs processTemplateXml, which fills base64Fields, and then createLocalInstance,
 * which reads them. The chosen instance reaches Form through the static Form.instance and
 * Form.isOpenExisting. Listeners in listActivities wait on their own monitors for credential
 * results, and onActivityResult wakes them.
 */
package ellefen.forms;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import ellefen.forms.OneDrive.OneDriveManager;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.dispatch.DispatchHandler;
import ellefen.forms.dispatch.DispatchSettings;
import ellefen.forms.dispatch.ProcessDispatchItem;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.formsManager.ManagerForms;
import ellefen.forms.formsManager.ManagerInstallerFormNow;
import ellefen.forms.instances.ActivityResultListener;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.ActivityResult;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenInstance extends AppCompatActivity implements ActivityResultListener
{	
    	/**
    	 * Message codes for the handler. INSTALL_INSTANCE and GET_ACCOUNTS are also request codes
    	 * in onActivityResult's switch, which needs its case values to differ from each other and
    	 * from Dispatch.CREDENTIALS_O365.
    	 */
    	private static final int OPEN_INSTANCE = 1;
    	private static final int DISMISS = 2; 
    	private static final int INSTALL_INSTANCE = 3;
    	private static final int GET_ACCOUNTS = 4;

    	/**
    	 * Filled by processTemplateXml and read by createLocalInstance, so processTemplateXml must
    	 * run first for the same template.
    	 */
    	String[] base64Fields;
	/**
	 * Created by the OPEN_INSTANCE message and dismissed by DISMISS. INSTALL_INSTANCE only changes
	 * its text, so it relies on OPEN_INSTANCE having been handled first. That holds because the
	 * worker sends OPEN_INSTANCE before any install can start, and one handler processes its
	 * messages in order.
	 */
	private ProgressDialog progressDialog;
	  
    	/**
    	 * Credential listeners registered through addActivityResult. Each blocks on its own
    	 * monitor until onActivityResult broadcasts a result.
    	 */
    	private ArrayList<ActivityResult> listActivities;
    	/**
    	 * Built in a field initializer while the activity is constructed on the main thread, so it
    	 * is bound to the main looper. All UI work from the worker thread goes through it.
    	 */
    	private Handler handler = new Handler()
	{
	    	@Override
	    	public void handleMessage(Message msg)
	    	{
	    		switch(msg.what)
	    		{
	    		case OPEN_INSTANCE:
	    			// Indeterminate and not cancelable, so the user cannot dismiss it while the
	    			// worker runs.
	    			progressDialog = ProgressDialog.show(OpenInstance.this, getText(R.string.app_name), getText(R.string.openInstance_pleaseWait), true, false);
	    			progressDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
	    			break;
	    			
	    		case DISMISS:
	    			// DISMISS is sent from the worker's finally block, so the dialog closes
	    			// whether processInstance returns, returns early or throws.
	    			progressDialog.dismiss();
	    			break;
	    		case INSTALL_INSTANCE:
	    			// msg.obj carries the app name from installEllefenNowApp, which is put into
	    			// the localized wait message.
	    			progressDialog.setMessage(String.format(getText(R.string.openInstance_pleaseWait_ellefenNow).toString(), msg.obj.toString()));
	    			break;
	    		}
	    	}
	};

    @Override
    public void onCreate(Bundle icicle)
    {
		// No content view is set. The activity shows only the progress dialog, confirm dialogs and
		// toasts, then finishes or hands off to another activity.
		super.onCreate(icicle);

        // Must exist before any listener calls addActivityResult, which can happen once processing
        // starts.
        listActivities = new ArrayList<ActivityResult>();

        Utils.copySrcFiles(this);
        Utils.setPermissions(this);
    }

    /**
     * Moves processInstance off the main thread, because it does database reads, web service calls
     * and downloads that would block the UI.
     */
    private void openAsyncInstance() {
        new Thread(new Runnable()
	    {
		    public void run()
		    {
		        // Gives the worker thread its own Looper so objects created on it that need one
		        // can be built. Looper.loop is not called here, so no messages are processed on
		        // this thread.
		        Looper.prepare();
		        
			    try
			    {
		            // Shows the progress dialog before any work starts, so the later DISMISS and
		            // INSTALL_INSTANCE messages find it in place.
		            handler.sendEmptyMessage(OPEN_INSTANCE);
				    processInstance();
			    }
			    catch (Exception e)
			    {
					// Catches only what escapes processInstance, which already turns most failures
					// into an error toast and finish.
					e.printStackTrace();
			    }
			    finally
			    {
					handler.sendEmptyMessage(DISMISS);
			    }
		    }
	    }).start();
    }
    
    private void processInstance()
    {
		// The full link or file URI the activity was opened with. It is used for scheme checks and
		// query parsing, and is stored as the form's link after a successful new.
		final String urlInst = getIntent().getDataString();
	    Parameters params = new Parameters();
	    String instName = "";
	    EllefenApplication form;
	    String templateContent = null;
	    // Picks between the two app variants. This flag chooses between installing an unknown app
	    // on the fly and sending the user to the library, and it decides which scheme is accepted.
	    boolean ellefenNowApp = Utils.isEllefenNowApp(this);

	    Log.i("OpenInstance", "processInstance: " + urlInst);
	    
	    // Each variant silently closes on the other variant's scheme. The comparison is
	    // case-insensitive because the URL is lowercased first.
	    if (ellefenNowApp && urlInst.toLowerCase().startsWith("ellefen://")) {
	        finish();
	        return;
	    }
	    if (!ellefenNowApp && urlInst.toLowerCase().startsWith("formotusnow://")) {
	        finish();
	        return;
	    }
	    
        try
        {   
            DispatchHandler dispatchHandler = null;
            // The application object is cast to GlobalVariables, which holds the signed-in user
            // for the whole app.
            GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
            CurrentUser currentUser = globalVariables.getCurrentUser();

            // With no signed-in user, the Now variant generates one. The other variant tries to
            // restore the last user who logged in from the database and posts an error toast and
            // finish if none exists.
            if (currentUser == null) {
                if (ellefenNowApp) {
                    currentUser = Utils.generateEllefenNowUser(this);
                }
                else {
                    setCurrentUser(globalVariables);
                    if (globalVariables.getCurrentUser() == null)
                    {
                        handler.post(new Runnable() {
                           public void run() {
                                CustomToast.create(OpenInstance.this, R.string.openInstance_noUserCreated, CustomToast.ToastType.Error, true);
                                finish();
                           } 
                        });
                    }
                    else {
                        currentUser = globalVariables.getCurrentUser();
                    }
                }
            }

            if (getIntent().getData().getPath().equals("") || getIntent().getData().getPath().equals("/"))
            {
                // procedure for creating an instance from URL
                if (urlInst.toLowerCase().startsWith("ellefen://new") || urlInst.toLowerCase().startsWith("formotusnow://new"))
                {
                    // parse parameters
                    params.parseParams(urlInst);

                	// find corresponding app
                	form = isFormNameDeployed(params.getApp(), currentUser.getId());
                    // Unknown apps are handled per variant. The Now variant builds an app record
                    // from the link's app, id and version and installs it from the link's server.
                    // The other variant, for an app whose installed flag is "0", hands the app to
                    // the library screen.
                    if (form == null && ellefenNowApp) {
                        form = new EllefenApplication();
                        form.setName(params.getApp());
                        form.setFormId(params.getId());
                        form.setVersion(params.getVersion());
                        if (!installEllefenNowApp(form, params.getServer())) {
                            finish();
                            return;
                        }
                    }
                	else if (form != null && form.getIsInstalled().equals("0"))
                	{
                        // update the O365 browser authentication setting
                        setO365BrowserAuthentication(currentUser, form.getFormId());
                        // form exist but is not installed
    					launchAndInstallApp(form);
                        // launchAndInstallApp has already finished this activity, so nothing more
                        // runs here.
                        return;
                	}
                	
                	// The web service call that sets the O365 browser flag runs here on the worker
                	// thread, before any instance is opened.
                	if(form != null) {
                        // update the O365 browser authentication setting
                        setO365BrowserAuthentication(currentUser, form.getFormId());

                        ManagerInstances managerInstances;
                        List<Instance> instances;

                        managerInstances = ManagerInstances.getInstance(OpenInstance.this);
                        // Only drafts of type INSTANCE for this app are returned, in the order
                        // given by the user's draft-order setting.
                        instances = managerInstances.getInstances(form, InstanceTypes.INSTANCE, currentUser.getOrderDrafts());

                        // In the Now variant an existing draft is offered for reopening instead of
                        // creating a second instance of the same app.
                        if (ellefenNowApp && instances.size() > 0) {
                            final List<Instance> draftsList = instances;
                            final ManagerInstances draftsManagerInstances = managerInstances;
                            final String message = String.format(getText(R.string.openInstance_alreadyOpen).toString(), form.getName());
                            // Dialogs must be built on the main thread, so the confirm dialog is
                            // posted to the handler while the worker goes on to return.
                            handler.post(new Runnable() {
                               public void run() {
                                    final AlertDialog confirmDialog = new AlertDialog.Builder(OpenInstance.this).create();
                                    confirmDialog.setMessage(message);
                                    confirmDialog.setTitle(getText(R.string.app_name));
                                    confirmDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
                                    // Backing out of the dialog just closes the activity without
                                    // opening anything.
                                    confirmDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialogInter) {
                                            finish();
                                        }
                                    });
                                    
                                    // OK reopens the first draft in the list, which depends on the
                                    // user's draft-order setting, and hands it to Form through the
                                    // static fields.
                                    confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.btnValue_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            finish();
                                            Instance inst = draftsList.get(0);
                                            inst.setManagerInstances(draftsManagerInstances);
                                            // Form reads the instance from this static field
                                            // instead of from the intent. isOpenExisting false
                                            // marks it as opened from a link.
                                            Form.instance = inst;
                                            Form.isOpenExisting = false;
                                            
                                            Intent intent = new Intent(OpenInstance.this, Form.class);
                                            startActivityForResult(intent, 0);
                                        }
                                      });
                                    
                                    confirmDialog.show();
                               } 
                            });
                        }
                        else {
                            // A new instance is created for the app, and createNewInstance sets it
                            // up before defaults are applied.
                            Instance newInstance = new Instance(form, managerInstances);
                            newInstance.setManagerInstances(managerInstances);
                            newInstance.createNewInstance(OpenInstance.this);
                            
                            // set default values in xml
                            if (params.getFormParams() != null)
                            {
                                // formParams starts as "" rather than null, so this runs for every
                                // new link. It passes the unrecognised query pairs, so
                                // ?app=Sales&city=Rome gives "city=Rome&", to be written as
                                // defaults into the XML under <userPath>/<formName>.
                                newInstance.setDefaultValues(currentUser.getPath(OpenInstance.this) + "/" + form.getName(), null, params.getFormParams(), null, null);
                            }

                            final ManagerInstallerFormNow installerFormNow = new ManagerInstallerFormNow(this, params.getServer(), form);
                            // Asks the app's server for the click balance of this Now app. The
                            // reply text decides whether the form may open.
                            String clicksOk = installerFormNow.checkEllefenNowAppClicks();

                            // Any reply containing "success", in any case, counts as allowed. The
                            // link is then stored under the form name and Form starts.
                            if (clicksOk.toLowerCase().contains("success")) {
                                // add url to DB
                                EllefenDBAdapter dbAdapter = new EllefenDBAdapter(this);
                                dbAdapter.insertLink(form.getName(), urlInst);

                                Form.instance = newInstance;
                                Form.isOpenExisting = false;
                                
                                Intent intent = new Intent(OpenInstance.this, Form.class);
                                startActivityForResult(intent, 0);
                            }
                            else {

                                // A depleted-licence reply is replaced by a localized no-clicks
                                // message. Any other reply text is shown to the user as it came.
                                if (clicksOk.toLowerCase().contains("licensenow is: depleted")) {
                                    clicksOk = getString(R.string.form_error_noClicks);
                                }

                                final String strError = clicksOk;

                                handler.post(new Runnable() {
                                    public void run() {
                                        CustomToast.create(OpenInstance.this, strError, CustomToast.ToastType.Error, true);
                                        finish();
                                    }
                                });
                            }
                        }

                    }
                    else {
                        // the form is not deployed
	            		handler.post(new Runnable() {
		            	   public void run() {
		            			CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotAssociated, CustomToast.ToastType.Error, true);
	            				finish();
		            	   } 
		            	});
                    }
                    // Every outcome of a new link ends here, so the shared XML processing below is
                    // only reached by open links and local files.
                    return;
                }
                else if (urlInst.toLowerCase().startsWith("ellefen://open") || urlInst.toLowerCase().startsWith("formotusnow://open")) {
                    // An open link either names an existing draft through job, or points at XML to
                    // download through url, googleId, oneDrivePath or oneDriveId. These are
                    // checked in that order.
                    params.parseParams(urlInst);

                    if (params.getJob() != null) {
                        String appName = params.getApp();
                        // Drops the first four characters of the job value. For example,
                        // job=abcdReport1 looks for a draft named Report1.
                        String jobReference = params.getJob().substring(4);

                        form = isFormNameDeployed(appName, currentUser.getId());
                        if(form != null) {
                            // As with new links, a non-installed app either goes to the library
                            // or, in the Now variant, is installed from the link's server before
                            // the draft search.
                            if (form.getIsInstalled().equals("0")) {
                                if (!ellefenNowApp) {
                                    launchAndInstallApp(form);
                                    return;
                                }
                                else {
                                    if (!installEllefenNowApp(form, params.getServer())) {
                                        finish();
                                        return;
                                    }
                                }
                            }

                            // retrieve instances
                            ManagerInstances managerInstances = ManagerInstances.getInstance(OpenInstance.this);
                            List<Instance> instances = managerInstances.getInstances(form, InstanceTypes.INSTANCE, currentUser.getOrderDrafts());

                            boolean bFound = false;
                            // The first draft whose name equals the job reference exactly
                            // (case-sensitive) is loaded from the app folder and opened. The break
                            // stops the search there.
                            for (Instance inst : instances) {
                                if (inst.getName().equals(jobReference)) {
                                    bFound = true;
                                    
                                    String path = String.format("%s/%s", currentUser.getPath(OpenInstance.this), form.getName());

                                    inst.setManagerInstances(managerInstances);
                                    inst.openInstance(OpenInstance.this, path);
                                    
                                    if (params.getFormParams() != null)
                                    {
                                        inst.setDefaultValues(currentUser.getPath(OpenInstance.this) + "/" + form.getName(), null, params.getFormParams(), null, null);
                                    }
                                    
                                    Form.instance = inst;
                                    Form.isOpenExisting = false;

                                    Intent intent = new Intent(OpenInstance.this, Form.class);
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                            }

                            // No draft with that name exists, so an error is shown and the
                            // activity closes.
                            if(!bFound)
                            {
                                handler.post(new Runnable() {
                                   public void run() {
                                        CustomToast.create(OpenInstance.this, R.string.openInstance_instanceNotFound, CustomToast.ToastType.Error, true);
                                        finish();
                                   } 
                                });
                            }
                        }
                        else {
                            handler.post(new Runnable() {
                               public void run() {
                                    CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotAssociated, CustomToast.ToastType.Error, true);
                                    finish();
                               } 
                            });
                        }
                        // Job links end here and never reach the XML processing below.
                        return;
                    }
                    else {
                        // The url value is kept percent-encoded by parseParams. Its folder part
                        // serves as the dispatch site URL and as the key for looking up the form
                        // id.
                        if(params.getUrl() != null) {
                            String webServiceUrl = params.getUrl();
                            // Cuts at the last slash. For example, a/b/Job%201.xml gives the
                            // folder a/b.
                            String url = webServiceUrl.substring(0, webServiceUrl.lastIndexOf("/"));
                            String formId;

                            // In the Now variant the form id comes straight from the link's id
                            // after installing the app. Otherwise it is looked up in the database
                            // by folder URL, and getFormId yields null if that fails.
                            if (ellefenNowApp) {
                                isFormNameDeployed(URLDecoder.decode(params.getApp(), "UTF-8"), currentUser.getId());

                                form = new EllefenApplication();
                                form.setName(params.getApp());
                                form.setFormId(params.getId());
                                form.setVersion(params.getVersion());
                                if (!installEllefenNowApp(form, params.getServer())) {
                                    finish();
                                    return;
                                }

                                formId = params.getId();
                            }
                            else {
                                formId = getFormId(url);
                            }

                            dispatchHandler = new DispatchHandler(this, this, formId);
                            // the file's folder stands for the dispatch site: its web services and stored credentials
                            dispatchHandler.setDispatchSettings(new DispatchSettings(new XPathParser()));
                            dispatchHandler.getDispatchSettings().setUrl(url);
                            // The current time, rendered as a timestamp string, is passed to
                            // downloadItem along with the item URL.
                            Date aujourdhui = new Date();
                            Timestamp timestamp = new Timestamp(aujourdhui.getTime());
                            templateContent = dispatchHandler.downloadItem(params.getUrl(), timestamp.toString(), false);
                            // Takes the last segment and drops its last four characters, then
                            // decodes it. For example, a/b/Job%201.xml gives Job%201 and then Job
                            // 1.
                            instName = params.getUrl().substring(params.getUrl().lastIndexOf("/") + 1, params.getUrl().length() - 4);
                            instName = URLDecoder.decode(instName, "UTF-8");
                        }
                        else if (params.getGoogleId() != null) {
                            // downloadGoogleInstance returns the Drive file title and its contents
                            // as a two-element array, in that order.
                            String[] xmlInfo = downloadGoogleInstance(currentUser, params.getGoogleId());
                            instName = xmlInfo[0];
                            templateContent = xmlInfo[1];
                        }
                        else if (params.getOneDrivePath() != null) {
                            OneDriveManager oneDriveMgr = new OneDriveManager(this);
                            templateContent = oneDriveMgr.downloadOneDriveInstanceWithFilePath(params.getOneDrivePath());
                            // For path links the instance name is the decoded last path segment
                            // with its extension kept, unlike the url case.
                            instName = params.getOneDrivePath().substring(params.getOneDrivePath().lastIndexOf("/") + 1);
                            instName = URLDecoder.decode(instName, "UTF-8");
                            // The manager records failures in getError. On error the downloaded
                            // content is dropped and the activity closes with that message.
                            if (oneDriveMgr.getError() != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        CustomToast.create(OpenInstance.this, oneDriveMgr.getError(), CustomToast.ToastType.Error, true);
                                        finish();
                                    }
                                });
                                return;
                            }
                        }
                        else if (params.getOneDriveId() != null) {
                            Log.i("OpenInstance", "getOneDriveId: " + params.getOneDriveId());
                            OneDriveManager oneDriveMgr = new OneDriveManager(this);
                            templateContent = oneDriveMgr.downloadOneDriveInstanceWithId(params.getOneDriveId());
                            // For id links the instance name comes from the manager, which set it
                            // during the download.
                            instName = oneDriveMgr.getInstanceName();
                            if (oneDriveMgr.getError() != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        CustomToast.create(OpenInstance.this, oneDriveMgr.getError(), CustomToast.ToastType.Error, true);
                                        finish();
                                    }
                                });
                                return;
                            }
                        }
                    }
                }
                else if (urlInst.toLowerCase().startsWith("ellefen://grab")) {
                    params.parseParams(urlInst);

                    // Both app and job are required. A link missing either gets the
                    // schema-not-valid error.
                    if (params.getApp() != null && params.getJob() != null) {
                        String appName = params.getApp();
                        String jobName = params.getJob();
                        form = null;

                        // The same case-insensitive name match as isFormNameDeployed, written out
                        // inline against the user's stored forms.
                        ManagerForms managerForms = new ManagerForms();
                        managerForms.createFormsFromDB(currentUser.getId(), this);
                        Enumeration<EllefenApplication> apps = managerForms.getEllefenApplication().elements();
                        while(apps.hasMoreElements()) {
                            EllefenApplication app = apps.nextElement();
                            if (app.getName().equalsIgnoreCase(appName)) {
                                form = app;
                                break;
                            }
                        }

                        if (form != null) {
                            if (form.getIsInstalled().equals("0")) {
                                if (!ellefenNowApp) {
                                    launchAndInstallApp(form);
                                    return;
                                }
                                else {
                                    if (!installEllefenNowApp(form, params.getServer())) {
                                        finish();
                                        return;
                                    }
                                }
                            }

                            Intent intent = new Intent(this, Dispatch.class);
                            // Dispatch reads the job name from this static field, so it must be
                            // set before the activity starts.
                            Dispatch.jobToDownload = jobName;

                            Bundle bundle = new Bundle();
                            // The matched app travels to Dispatch as a serialized extra under the
                            // key ellefenApplication.
                            bundle.putSerializable("ellefenApplication", form);
                            intent.putExtras(bundle);

                            startActivityForResult(intent, 0);

                            // This activity closes at once. Dispatch carries on with the download
                            // by itself.
                            finish();
                            return;

                        }
                        else {
                            handler.post(new Runnable()
                            {
                               public void run()
                               {
                                    CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotAssociated, CustomToast.ToastType.Error, true);
                                    finish();
                               }
                            });
                        }
                    }
                    else {
                        handler.post(new Runnable()
                        {
                           public void run()
                           {
                                CustomToast.create(OpenInstance.this, R.string.openInstance_schemaNotValid, CustomToast.ToastType.Error, true);
                                finish();
                           }
                        });
                    }
                return;
                }
                else {
                    // Any other custom-scheme command is rejected as an invalid link.
                    handler.post(new Runnable()
                    {
                       public void run()
                       {
                            CustomToast.create(OpenInstance.this, R.string.openInstance_schemaNotValid, CustomToast.ToastType.Error, true);
                            finish();
                       }
                    });
                	return;
                }
            }
            else
            {
            	// get instance name from the file path
	            final String url = getIntent().getData().getPath();
	            
	            // The instance name is the file name without its last four characters. For
	            // example, /x/Order.xml gives Order.
	            instName = url.substring(url.lastIndexOf("/") + 1, url.length() - 4);

	            // Canonicalising resolves .. segments and symlinks, so the check below compares
	            // the file's real location.
	            java.io.File sourceFile = new java.io.File(url).getCanonicalFile();
	            // Files that resolve into the app's own private data directory are refused with
	            // the invalid-XML error.
	            if (isInsideAppDataDir(sourceFile))
	            {
	                handler.post(new Runnable() {
	                   public void run() {
	                        CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotValid, CustomToast.ToastType.Error, true);
	                        finish();
	                   }
	                });
	                return;
	            }

	            // Reads the file as text with a 1024-character buffer, using the platform default
	            // charset.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(
	                    new FileInputStream(sourceFile)), 1024);

	            String line;
	            StringBuilder stringBuilder = new StringBuilder();

	            while ((line = reader.readLine()) != null) {
	                // readLine strips \n, \r\n or \r, and each line gets a plain \n back. Line
	                // endings end up as LF, and a last line without a newline gains one.
	                stringBuilder.append(line).append('\n');
	            }

	            templateContent = stringBuilder.toString();
	            reader.close();
            }

           // Reached with null when an open link carried none of url, googleId, oneDrivePath or
           // oneDriveId. The activity then closes without a message.
           if (templateContent == null)
            {
		            finish();
		            return;
            }
            	
            // remove the BOM from .xml files
            if (templateContent.startsWith("\ufeff"))
            {
			// Drops the single U+FEFF byte-order mark so the XML parser sees the declaration as
			// the first character.
			templateContent = templateContent.substring(1);
            }
            	
            // A parse failure throws into the outer catch, which shows the exception message or
            // the invalid-XML text.
            Document doc = XPathParser.loadXmlDoc(templateContent);
                
            // The InfoPath-style instruction is tried first. The creator instruction is used only
            // when it is absent.
            String infoPath = getProcessingInstructionInfoPath(doc);
            if (infoPath != null)
            {
		        // create new instance if corresponding app exists
                    form = isFormDeployedByProcessingInstruction(infoPath, currentUser.getId());
                    // Same handling as for new links: the Now variant installs from the parsed
                    // link values, and the other variant sends a non-installed app to the library.
                    if (form == null && ellefenNowApp) {
                        form = new EllefenApplication();
                        form.setName(params.getApp());
                        form.setFormId(params.getId());
                        form.setVersion(params.getVersion());
                        if (!installEllefenNowApp(form, params.getServer())) {
                            finish();
                            return;
                        }
                    }
                    else if (form != null && form.getIsInstalled().equals("0")) {
					// form exist but is not installed
					launchAndInstallApp(form);
					return;
				}
	
	            if(form != null)
	            {
                    // Apps flagged as dispatch apps cannot take an instance this way and get the
                    // not-associated error.
                    if (form.isDispatch()) {
                        handler.post(new Runnable() {
                           public void run() {
                                CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotAssociated, CustomToast.ToastType.Error, true);
                                finish();
                           } 
                        });
                    }
                    else {
                        // dispatchHandler is non-null only on the open?url= route. It switches to
                        // the matched form's id and refreshes credentials for the same folder URL
                        // derived from the url parameter.
                        if (dispatchHandler != null) {
                            dispatchHandler.setFormId(form.getFormId());
                            String webServiceUrl = params.getUrl();
                            dispatchHandler.updateCredentials(webServiceUrl.substring(0, webServiceUrl.lastIndexOf("/")));
                        }
                        
                        // Each app's files live under <userPath>/<appName>. The template is
                        // processed there and the instance is saved there.
                        final String dirPath = currentUser.getPath(this) + "/" + form.getName();
                        // On false nothing further happens here, and the worker's finally block
                        // still dismisses the progress dialog.
                        if (processTemplateXml(templateContent, dirPath)) {
                            // Runs after processTemplateXml, so the base64Fields it sets are
                            // already in place.
                            Instance inst = createLocalInstance(form, dirPath, instName);

                            inst.openInstance(OpenInstance.this, dirPath);

                            if (params.getFormParams() != null)
                            {
                                inst.setDefaultValues(currentUser.getPath(OpenInstance.this) + "/" + form.getName(), null, params.getFormParams(), null, null);
                            }

                            // start form activity
                            Form.instance = inst;
                            // The new instance is handed to Form through its static fields before
                            // Form is started.
                            Form.isOpenExisting = false;

                            Intent intent = new Intent(OpenInstance.this, Form.class);
                            startActivityForResult(intent, 0);
                        }
                    }	                
	            }
	            else
	            {
	            	// No deployed app has an instance processing instruction that contains this
	            	// one.
	            	handler.post(new Runnable() {
	            	   public void run() {
	            			CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotAssociated, CustomToast.ToastType.Error, true);
	            			finish();
	            	   } 
	            	});
	            }
            }
            else
            {
				// Fallback for XML that carries an ellefen-creator instruction instead of the
				// InfoPath one.
				String infoCreator = getProcessingInstructionCreator(doc);
				if (infoCreator != null)
				{
					// create new instance if corresponding app exists
					String formName = "";
					
					// Takes the first name="..." value in the instruction. For example,
					// version="2" name="Orders" gives Orders. If nothing matches, formName stays
					// "".
					Pattern pattern = Pattern.compile("name=\"([^\"]+)\"");
					Matcher matcher = pattern.matcher( infoCreator );
					if (matcher.find())
					{
					   formName = matcher.group(1);
					}
							
					// The name is matched case-insensitively against the user's deployed apps,
					// with the same install handling as above.
					form = isFormNameDeployed(formName, currentUser.getId());
					    if (form == null && ellefenNowApp) {
                            form = new EllefenApplication();
                            form.setName(params.getApp());
                            form.setFormId(params.getId());
                            form.setVersion(params.getVersion());
                            if (!installEllefenNowApp(form, params.getServer())) {
                                finish();
                                return;
                            }
                        }
                        else if (form != null && form.getIsInstalled().equals("0")) {
						// form exist but is not installed
						launchAndInstallApp(form);
						return;
					}
					
					if(form != null)
			        {
						// Same steps as the InfoPath path, but with no dispatch-app check and no
						// credential update.
						final String dirPath = currentUser.getPath(this) + "/" + form.getName();
                        if (processTemplateXml(templateContent, dirPath)) {
                            Instance inst = createLocalInstance(form, dirPath, instName);

                            inst.openInstance(OpenInstance.this, dirPath);

                            if (params.getFormParams() != null)
                            {
                                inst.setDefaultValues(currentUser.getPath(OpenInstance.this) + "/" + form.getName(), null, params.getFormParams(), null, null);
                            }

                            // start form activity
                            Form.instance = inst;
                            Form.isOpenExisting = false;

                            Intent intent = new Intent(OpenInstance.this, Form.class);
                            startActivityForResult(intent, 0);
                        }
			        }
				}
				else
				{
	            	// XML with neither recognised instruction is rejected as not valid.
	            	handler.post(new Runnable() {
		            	   public void run() {
		            			CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotValid, CustomToast.ToastType.Error, true);
	            				finish();
		            	   } 
		            	});
				}
            }
        }
        catch (Exception e)
        {
	            // Every failure in processInstance ends here. The exception's own message is shown
	            // when it has one, then the activity closes.
	            e.printStackTrace();
	            final String errorMessage = e.getMessage() != null ? e.getMessage() : getString(R.string.openInstance_xmlNotValid);
	            handler.post(new Runnable() {
	               public void run() {
	                    CustomToast.create(OpenInstance.this, errorMessage, CustomToast.ToastType.Error, true);
	                    finish();
	               }
	            });
        }
    }

    /**
     * Calls the GetFederatedOnValue web method with the form id under the key formsNowPath. A
     * reply of 1 turns O365 browser authentication on, and any other integer turns it off. The
     * setting is then saved. A null reply leaves it untouched. A non-numeric reply throws
     * NumberFormatException to the caller.
     */
    private void setO365BrowserAuthentication(CurrentUser currentUser, String formId) {
        EllefenWebService ws = new EllefenWebService(getString(R.string.webservice_url));
        Hashtable<String, Object> params = new Hashtable<String, Object>();
        params.put("formsNowPath", formId);
        Object val = ws.callMethod("GetFederatedOnValue", params);
        if (val != null) {
            if (Integer.valueOf(val.toString()) == 1) {
                currentUser.setO365BrowserAuthentication(true);
            }
            else {
                currentUser.setO365BrowserAuthentication(false);
            }
            // Saves the updated flag on the user so later screens use it.
            currentUser.updateInfo(this, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cases that end in return handle their own result. Every other request code, such as the
        // 0 used to launch Form, Dispatch and the library, falls through to relaunching the main
        // activity.
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // A result carrying extras means the credentials screen returned a username, password
            // and save flag for the waiting listeners. A null intent, as on cancel, wakes them
            // without credentials.
            case INSTALL_INSTANCE:
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    String username = bundle.getString("username");
                    String password = bundle.getString("password");
                    boolean savecreds = bundle.getBoolean("savecredentials");

                    // The listeners both receive the credentials and are notified, so the worker
                    // that is waiting on credentials can resume.
                    broadcastOnSavedCredentials(new Instance.Credentials(username, password), savecreds);
                }
                else
                {
                    broadcastOnCancelCredentials();
                }
                return;
            // Result of the account picker started from onRequestPermissionsResult. The chosen
            // account becomes the user's Google account for Drive downloads.
            case GET_ACCOUNTS:
                try {
                    GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
                    CurrentUser currentUser = globalVariables.getCurrentUser();

                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    currentUser.setGoogleAccountName(accountName);

                    currentUser.updateSettings(this);
                }
                catch (Exception e)
                {
                    // A failure, for example a null intent when the picker was backed out of, is
                    // only logged. Opening still goes ahead below.
                    Log.e(getClass().toString(), String.format("GET_ACCOUNTS: %s %s", e.getMessage(), Arrays.toString(e.getStackTrace())));
                }

                // Opening was deferred until the account choice, so it starts now whether or not
                // an account was saved.
                openAsyncInstance();

                return;
            case Dispatch.CREDENTIALS_O365:
                // The O365 popup DispatchHandler opened for an open?url= link: its cookie, if any, goes
                // to the waiting worker, which is woken either way.
                for (ActivityResult ar : new ArrayList<ActivityResult>(this.listActivities))
                    if (data != null)
                        ar.OnAfterO365CredentialsPopup("", data.getStringExtra("cookie"));
                broadcastOnCancelCredentials();
                return;
        }

        // relaunch the application's main activity
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        // CLEAR_TOP removes any activities above an existing copy of the main activity, and
        // NEW_TASK allows starting it from this context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Builds a fresh, unsubmitted local instance record for XML that came from a file or a
     * download, and saves it into the app folder.
     */
    private Instance createLocalInstance(EllefenApplication form, final String dirPath, String instName) {
        Instance inst = new Instance(form, ManagerInstances.getInstance(OpenInstance.this));
        inst.setNew(true);
        inst.setName(instName);
        inst.setInstanceType(InstanceTypes.INSTANCE);

        // Uses the base64 field list produced by the last processTemplateXml call.
        inst.setConnexFiles(base64Fields);

        Date aujourdhui = new Date();
        Timestamp timestamp = new Timestamp(aujourdhui.getTime());

        // Creation and last-edit dates get the same timestamp string, since the instance has not
        // been edited yet.
        inst.setCreationDate(timestamp.toString());
        inst.setLastEditedDate(timestamp.toString());

        inst.setEllefenApp(form);
        inst.setLeftOpened(false);

        Date date = new Date();
        // The stored name adds the current epoch milliseconds. For example, Order becomes
        // Order_123456789, so repeated opens of the same file get distinct physical names.
        String physicalName = String.format("%s_%s", instName, date.getTime());
        inst.setPhysicalName(physicalName);

        inst.setSubmitInstance(false);
        
        
        // Resets proxy.html from proxyOriginal.html in the app folder before the new instance is
        // saved.
        Utils.copyFile(dirPath + "/proxyOriginal.html", dirPath + "/proxy.html");
        inst.save(dirPath);

        return inst;
    }

    /**
     * Compares canonical paths. A match is either the data directory itself or something below it
     * followed by a separator, so /base2/f is not counted as inside /base.
     */
    private boolean isInsideAppDataDir(java.io.File file) throws IOException {
        String base = new java.io.File(getApplicationInfo().dataDir).getCanonicalPath();
        String target = file.getCanonicalPath();
        return target.equals(base) || target.startsWith(base + java.io.File.separator);
    }

    /**
     * Processes the template into dirPath and records its base64 fields. base64Fields changes only
     * when execute completes. On any exception it posts the invalid-XML toast and finish, and
     * returns false instead of throwing.
     */
    private boolean processTemplateXml(String templateContent, final String dirPath) throws Exception {
        try {
            ProcessDispatchItem dispatchItem = new ProcessDispatchItem(dirPath);
            dispatchItem.loadTemplateContent(templateContent);

            boolean bResult = dispatchItem.execute();
            base64Fields = dispatchItem.getBase64Fields();
            return bResult;
        }
        catch (Exception e) {
            e.printStackTrace();
            handler.post(new Runnable() {
               public void run() {
                    CustomToast.create(OpenInstance.this, R.string.openInstance_xmlNotValid, CustomToast.ToastType.Error, true);
                    finish();
               }
            });
        }
        return false;
    }

    /**
     * Looks only at the document's top-level children, where instructions before the root element
     * appear. It returns the first name= token of the first mso-infoPathSolution instruction,
     * prefixed with the instruction name. For example, href="a" name="X1" gives
     * mso-infoPathSolution name="X1". It returns null if none is found or on error.
     */
    private String getProcessingInstructionInfoPath(Document doc)
	{
		try
		{
	    		NodeList nodeList = doc.getChildNodes();
	    		for (int cont = 0; cont < doc.getChildNodes().getLength(); cont++)
			{
				if(nodeList.item(cont).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
				{
					if (nodeList.item(cont).getNodeName().equals("mso-infoPathSolution"))
					{
						String infoPath = nodeList.item(cont).getNodeValue();

						// Tokens are split on single spaces, so a name= token is found only when
						// spaces separate it from its neighbours.
						for (String token : infoPath.split(" "))
						{
							if (token.startsWith("name="))
							{
								return "mso-infoPathSolution " + token;
							}
						}
					}
				}
			}
	
			return null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
    }
    
    /**
     * Returns the whole value of the first top-level ellefen-creator instruction, or null if there
     * is none or on error.
     */
    private String getProcessingInstructionCreator(Document doc)
	{
		try
		{
	    		NodeList nodeList = doc.getChildNodes();
	    		for (int cont = 0; cont < doc.getChildNodes().getLength(); cont++)
			{
				if(nodeList.item(cont).getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
				{
					if (nodeList.item(cont).getNodeName().equals("ellefen-creator"))
					{
						String creator = nodeList.item(cont).getNodeValue();

						return creator;
					}
				}
			}
	
			return null;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return null;
    }

    /**
     * Reloads the user's apps from the database on each call and returns the first one whose
     * stored instance instruction contains the given text. Apps with no stored instruction are
     * skipped. Any exception gives null.
     */
    private EllefenApplication isFormDeployedByProcessingInstruction(String processingInstruction, String userId)
	{
		try
		{
			ManagerForms managerForms = new ManagerForms();
			managerForms.createFormsFromDB(userId, this);
			
			Enumeration<EllefenApplication> apps = managerForms.getEllefenApplication().elements();
			while(apps.hasMoreElements())
			{
				EllefenApplication app = apps.nextElement();
				if (app.getInstancePI() == null)
				{
					continue;
				}
	
				if (app.getInstancePI().contains(processingInstruction))
				{
					return app;
				} 
			}
		} catch (Exception e) {}
	
		return null;
    }
    
    /**
     * Reloads the user's apps and returns the first one whose id equals formId exactly. Any
     * exception gives null.
     */
    private EllefenApplication isFormDeployedByFormId(String formId, String userId) {
        try
        {
            ManagerForms managerForms = new ManagerForms();
            managerForms.createFormsFromDB(userId, this);
            
            Enumeration<EllefenApplication> apps = managerForms.getEllefenApplication().elements();
            while(apps.hasMoreElements())
            {
                EllefenApplication app = apps.nextElement();
                if (app.getId().equals(formId)) {
                    return app;
                }
            }
        } catch (Exception e) {}

        return null;
    }

    /**
     * Looks up the form id stored for a folder URL. Any database error gives null.
     */
    private String getFormId(String url) {
        try {
            EllefenDBAdapter dbAdapter = new EllefenDBAdapter(this);
            return dbAdapter.getFormIdByUrl(url);
        } catch (Exception ex) {}
        return null;
    }

    /**
     * Reloads the user's apps and returns the first one whose name equals formName ignoring case.
     * A null name matches nothing, and any exception gives null.
     */
    private EllefenApplication isFormNameDeployed(String formName, String userId)
	{
		try
		{
			ManagerForms managerForms = new ManagerForms();
			managerForms.createFormsFromDB(userId, this);
			
			Enumeration<EllefenApplication> apps = managerForms.getEllefenApplication().elements();
			while(apps.hasMoreElements())
			{
				EllefenApplication app = apps.nextElement();
				if (app.getName().equalsIgnoreCase(formName))
				{
					return app;
				}
			}
		}
		catch (Exception e) { }
	
		return null;
    }
    
    /**
     * The library screen reads the app from the static formToInstall field. This activity then
     * closes, so the user continues the install there.
     */
    private void launchAndInstallApp(EllefenApplication app) {
        Intent intent = new Intent(OpenInstance.this, MyFormsLibrary.class);
        MyFormsLibrary.formToInstall = app;
        startActivityForResult(intent, 0);
        finish();
    }

    /**
     * Updates the progress text, then installs the app synchronously on the calling worker thread.
     * On failure it posts the error message and returns false. It does not finish the activity
     * itself; every caller does that on false.
     */
    private boolean installEllefenNowApp(final EllefenApplication form, String server) {
        final String appName = form.getName();

        final ManagerInstallerFormNow formInstaller = new ManagerInstallerFormNow(this, server, form);
            
        Message msg = new Message();
        msg.what = INSTALL_INSTANCE;
        msg.obj = appName;
        handler.sendMessage(msg);
        
        try {
            formInstaller.installForm();
        }
        catch(final Exception ex) {
            handler.post(new Runnable() {
               public void run() {
                    CustomToast.create(OpenInstance.this, ex.getMessage(), CustomToast.ToastType.Error, true);
               } 
            });
            return false;
        }
        return true;
    }

	/**
	 * Restores the last user who logged in: the stored password is decrypted, the user logs in
	 * offline and settings are loaded before the user becomes the app-wide current user. An empty
	 * stored username leaves the current user unset.
	 */
	private void setCurrentUser(GlobalVariables globalVariables)
	{
		final EllefenDBAdapter ellefenDBAdapter = new EllefenDBAdapter(this);
		String[] userInfo = ellefenDBAdapter.getLastUserLogged();
		if (!userInfo[0].equals(""))
		{
			CurrentUser user = new CurrentUser(userInfo[0], Utils.decryptPassword(this, userInfo[1]));
			user.offlineLogin(this);
			user.retrieveSettings(this);

			globalVariables.setCurrentUser(user);
		}
	}
	
    /**
     * Registered listeners stay in the list until removeActivityResult is called.
     */
    @Override
	public void addActivityResult(ActivityResult ar)
	{
		this.listActivities.add(ar);
	}

    @Override
	public void removeActivityResult(ActivityResult ar)
	{
		this.listActivities.remove(ar);
	}
    
    /**
     * Hands the credentials to each listener and then wakes it. notify must be called while
     * holding the listener's monitor, or it throws IllegalMonitorStateException.
     */
    private void broadcastOnSavedCredentials(Instance.Credentials credentials, boolean bSavecreds)
	{
		for (ActivityResult ar : new ArrayList<ActivityResult>(this.listActivities)) // a woken listener removes itself
		{
			ar.onSaveCredentials(credentials, bSavecreds);
			synchronized(ar)
			{
				ar.notify();
			}
		}
	}
    /**
     * Wakes every waiting listener without passing any credentials.
     */
    private void broadcastOnCancelCredentials()
	{
		for (ActivityResult ar : new ArrayList<ActivityResult>(this.listActivities)) // a woken listener removes itself
		{
			synchronized(ar)
			{
				ar.notify();
			}
		}
	}

    /**
     * Builds an OAuth2 Drive client for the user's chosen Google account with spreadsheet and
     * drive scopes and exponential back-off. It makes two calls: one downloads the file's content
     * and the other fetches its metadata for the title. It returns {title, content}.
     */
    private String[] downloadGoogleInstance(CurrentUser currentUser, String fileName)
            throws IOException
    {
        final String[] SCOPES = { "https://www.googleapis.com/auth/spreadsheets", "https://www.googleapis.com/auth/drive" };

        GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2( getApplicationContext(),
                Arrays.asList(SCOPES) )
                .setBackOff(new ExponentialBackOff());

        // The account comes from the user's saved settings, which the account picker result may
        // have just set.
        mCredential.setSelectedAccountName(currentUser.getGoogleAccountName());

        String appName = "EllefenService";

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        Drive mService = new com.google.api.services.drive.Drive.Builder(
                transport, jsonFactory, mCredential)
                .setApplicationName(appName)
                .build();

        String endLink = fileName;
        String instanceName = null;
        String templateContent = null;

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Downloads the file body into memory. Network or auth failures throw IOException to
        // processInstance's catch.
        mService.files().get(endLink).executeMediaAndDownloadTo(outputStream);

        File file = mService.files().get(endLink).execute();
        instanceName = file.getTitle();

        // Decodes the bytes with the platform default charset, which is UTF-8 on Android.
        templateContent = new String(outputStream.toByteArray());

        return new String[]{instanceName, templateContent};
    }

    /**
     * Resumes work after a permission prompt. It reloads the current user's settings and then
     * starts opening, first showing the Google account picker when that is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
        CurrentUser currentUser = globalVariables.getCurrentUser();
        if (currentUser != null) {
            currentUser.retrieveSettings(this);
        }

        // On API 23 and above, with GET_ACCOUNTS granted but no Google account on the device, the
        // picker is shown and opening waits for its result. Otherwise opening starts at once. A
        // denial shows an error toast but still proceeds.
        if (Build.VERSION.SDK_INT >= 23) {
            AccountManager am = AccountManager.get(this);
            Account[] accounts = am.getAccountsByType("com.google");
            int permissionCheck = checkSelfPermission(Manifest.permission.GET_ACCOUNTS);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                if (accounts.length == 0) {

                    String[] accountTypes = new String[] { "com.google" };
                    Intent intent = AccountManager.newChooseAccountIntent(null, null,
                            accountTypes, null,
                            null, null, null);

                    // Opening resumes in onActivityResult under the GET_ACCOUNTS case.
                    startActivityForResult(intent, GET_ACCOUNTS);
                }
                else {
                    openAsyncInstance();
                }
            }
            else {
                CustomToast.create(this, R.string.errsubmit_EmailAccountNotFound, CustomToast.ToastType.Error, true);
                openAsyncInstance();
            }
        }
        else {
            openAsyncInstance();
        }
    }

    /**
     * Holds the query fields of a custom-scheme link. Fields stay null when the link omits them,
     * except formParams and server.
     */
    private class Parameters {

        private String app;
        private String url;
        /**
         * Starts as "" so getFormParams never returns null. Unrecognised pairs are appended here.
         */
        private String formParams = "";
        private String server;
        private String id;
        private String version;
        private String job;
        private String googleId;
        private String oneDrivePath;
        private String oneDriveId;

        public String getUrl() {
            return url;
        }
        public String getApp() {
            return app;
        }
        public String getServer() {
            return server;
        }
        public String getVersion() {
            return version;
        }
        public String getId() { return id; }
        public String getFormParams() {
            return formParams;
        }
        public String getJob() {
            return job;
        }
        public String getGoogleId() {
            return googleId;
        }
        public String getOneDrivePath() { return oneDrivePath; }
        public String getOneDriveId() { return oneDriveId; }

        /**
         * Parses the text after the first ?. With no ? present, indexOf gives -1, so the whole
         * string is parsed. Pairs are split on &, pieces without = are skipped, and the value is
         * everything after the first =, so it may itself contain =. Field names are
         * case-insensitive, and a repeated known field keeps its last value.
         */
        public void parseParams(String urlInst) throws UnsupportedEncodingException, URISyntaxException {
            String params = urlInst.substring(urlInst.indexOf("?") + 1);
            for (String param : params.split("&"))
            {
                if (param.indexOf("=") < 0) continue;
                String field = param.substring(0, param.indexOf("="));
                String value = param.substring(param.indexOf("=") + 1);
                if(field.toLowerCase().equals("app") || field.toLowerCase().equals("form"))
                {
                    // app and form are two names for the same field, and the value is decoded.
                    app = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("server"))
                {
                    server = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("id"))
                {
                    id = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("version"))
                {
                    version = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("url"))
                {
                    // Kept percent-encoded. Callers cut folder and file name from it and decode
                    // only the instance name.
                    url = value;
                }
                else if(field.toLowerCase().equals("job"))
                {
                    job = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("googleid"))
                {
                    googleId = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("onedrivepath"))
                {
                    oneDrivePath = URLDecoder.decode(value, "UTF-8");
                }
                else if(field.toLowerCase().equals("onedriveid"))
                {
                    oneDriveId = URLDecoder.decode(value, "UTF-8");
                }
                else
                {
                    // add params to instance
                    formParams += URLDecoder.decode(field + "=" + value, "UTF-8") + "&";
                }
            }

            // Without a server field, the first label of the web service host is used. For
            // example, host alpha.beta.gamma gives alpha.
            if(server == null)
            {
                // default to the first label of the web service host
        		URI uri = new URI(getString(R.string.webservice_url));
                server = uri.getHost().split("\\.")[0];
            }
        }
    }
}
