/*
 * Connects the form page in the WebView to native Android features. Its @JavascriptInterface
 * methods are called from page script on a non-UI thread: they save files under the form folder,
 * save and submit the current Instance, run web service and REST queries, and open activities for
 * photos, ink, location, dates, credentials and barcodes. UI work goes through handler. A method
 * that needs another activity's answer starts it, calls wait() on this object, and then reads the
 * fields that the ActivityResult callbacks filled in. Answers go back to the page as return values
 * or as "javascript:" URLs loaded into webView. A query interrupted by browser sign-in is stored
 * in methodQuery and its parameters so it can be replayed.
 */
package ellefen.forms.jsInterface;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ellefen.forms.Credentials;
import ellefen.forms.Form;
import ellefen.forms.GlobalVariables;
import ellefen.forms.Ink;
import ellefen.forms.O365Browser;
import ellefen.forms.OneDrive.OneDriveManager;
import ellefen.forms.R;
import ellefen.forms.StartCamera;
import ellefen.forms.Utils;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.formsManager.ManagerForms;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.uiHelpers.Calendar;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.HyperlinkBox;
import ellefen.forms.uiHelpers.LocationService;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.uiHelpers.ModalDialogBox;
import ellefen.forms.uiHelpers.ModalDialogBoxSaveDraft;
import ellefen.forms.uiHelpers.ModalMessageBox;
import ellefen.forms.uiHelpers.SharepointUsers;
import ellefen.forms.uiHelpers.Time;
import ellefen.forms.uiHelpers.TransparentSplashScreen;
import ellefen.forms.user.CurrentUser;
import ellefen.forms.user.UserCoordinates;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.auth.NTCredentials;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Implements ActivityResult and BrowserCrashReceiver so the form and the crash notifier can call
 * back into it. The result callbacks (onSavePicture, onStartCamera, onSaveInk, onGetLBSStructure,
 * onSaveCredentials, OnAfterOpenBarcodeScanner) set fields, and the blocked bridge methods read
 * those fields once they resume.
 */
public final class JsInterface implements ActivityResult, BrowserCrashReceiver {

    private static final int BUFFER = 1024;
    /**
     * File names inside the form folder. template.html is the page that refreshForm reloads,
     * template.xml is the form data written by the saveTemplateXml methods, and the other two hold
     * the print view and the XML of the instance being submitted.
     */
    private static final String HTML_FILE = "template.html";
    private static final String INSTANCE_TO_PRINT = "instanceToPrint.html";
    private static final String INSTANCE_TO_SUBMIT = "instanceToSubmit.xml";
    private static final String TEMPLATE = "template.xml";

    /**
     * The owning form activity. This class also flips its flags: saveOnStop around each activity
     * it launches, plus newAfterSave, performSave and cancelSave.
     */
    private Form context;
    /**
     * The instance being edited. saveInstance can replace it with a duplicate, and every later
     * call then works on that copy.
     */
    private Instance instance;
    private WebView webView;
    /**
     * Folder holding the form's files. Names from script are joined to it as pathForm + "/" +
     * name.
     */
    private String pathForm;
    /**
     * Image file name kept by saveMediaFile and loadImageFromDisk so that onSavePicture knows
     * which file in the form folder to write.
     */
    private String srcImageFile;
    /**
     * Location result filled by onGetLBSStructure. getLBSCoordinates clears it before launching
     * LocationService, so a null value afterwards means no result was delivered.
     */
    private LBSStructure lbsStructure;
    /**
     * Credentials returned by the Credentials activity through onSaveCredentials. getCredentials
     * uses them to prefill the dialog, clears them, and returns whatever the callback stores
     * during that dialog.
     */
    private Instance.Credentials shpCredentials;
    /**
     * Created on the thread that constructs this object. The posts in this class use it to run
     * dialogs, toasts and WebView calls on that thread's looper rather than on the bridge thread.
     */
    private Handler handler = new Handler();
    /**
     * Session cookies keyed by URL. asyncCallWebService keeps one per submit URL when credentials
     * are to be saved, and callExcelRest keeps one per site URL taken from the Excel REST address.
     */
    private Hashtable<String, String> cookies;
    private ProgressDialog progressDialog;
    /**
     * Splash overlay that stays up while the showProgressDialog counter is above zero. The query
     * methods dismiss it before they open their own progress dialog.
     */
    private TransparentSplashScreen transparentSpSc;
    /**
     * Set by onSaveCredentials. When true, a successful query stores its credentials with
     * insertNewCredentials, and asyncCallWebService keeps the session cookie for that URL.
     */
    private boolean saveQueryCredentials;
    /**
     * Its receiver is set to this object in the constructor, so the crash reports started by
     * notifyCrash arrive in onReceive.
     */
    private BrowserCrashNotifier browserCrashNotifier = new BrowserCrashNotifier();
    private boolean savingInstance = false;
    private boolean submittingInstance = false;
    /**
     * True while the browser sign-in activity is open. Query methods then return
     * "o365Authentication", and submitInstance returns -1, instead of a result.
     */
    private boolean o365Authentication = false;
    /**
     * Stops a second browser sign-in from opening while one is pending.
     * OnAfterO365CredentialsPopup clears it.
     */
    private boolean getCredentialsO365Browser = false;
    /**
     * Script function name and up to five arguments. The page stores them through the setters
     * below, and submitPhotosToSharePoint stores them too, so that OnAfterO365CredentialsPopup can
     * call the function again after sign-in.
     */
    private String methodQuery;
    private String methodParam1;
    private String methodParam2;
    private String methodParam3;
    private String methodParam4;
    private String methodParam5;
    /**
     * Static outcome of the last picture operation, written by onSavePicture and onStartCamera.
     * saveMediaType is "0" when nothing was saved, "1" for an image, and "2;" followed by the file
     * extension for a video, for example "2;mp4".
     */
    static boolean saveImage;
    static String saveMediaType = "0";
    /**
     * File whose EXIF data supplies the photo coordinates. The EXIF callbacks clear it after
     * reading it, so each picture is reported once.
     */
    private String pictureFilePath;
    /**
     * Returned by showInk; onSaveInk sets it to true.
     */
    private boolean saveInk;
    /**
     * The next run of setInfoRepeatingPhoto or of the one-argument getExifCoordinates uses up this
     * flag by resetting it instead of reading EXIF data.
     */
    private boolean editInk; // set when an ink drawing has been saved
    /**
     * Written with the pattern "MMM dd, yyyy hh:mm:ss a", which is a 12-hour clock with an AM/PM
     * marker.
     */
    private String repeatingPhotoTimestamp;
    private String ctrlIdSubmitButtonForAssignment;
    private String ctrlIdQueryButtonForAssignment;
    private String ctrlIdQueryButtonForQuery;
    /**
     * Set from the page through setDefaultSubmit. It changes how saveInstance names a dispatch
     * instance, and it chooses the toast and the dispatch duplicate handling in submitInstance.
     */
    private boolean isDefaultSubmit = false;
    private String ctrlIdSubmitButtonForChangeView;
    /**
     * The page reads this flag through canQuery and sets it through setCanQuery.
     * createNewInstanceAfterSave turns it on again so queries run for the new form.
     */
    private boolean canQuery;
    /**
     * Nesting count for showProgressDialog. It is only changed inside runnables posted to handler,
     * so every change happens on one thread.
     */
    private int dialogCount = 0;
    /**
     * Name of the data connection used by a multiple-submit. The BodyOnUnloadMultipleSubmit replay
     * sets it to "" for the default connection.
     */
    private String dataConnectionName = "";
    /**
     * The connection URL and type are set by the page before submitInstance. submitType holds a
     * connection name string, which getSubmitTypeForConnection maps to a Form.SubmitTypes value.
     */
    private String submitUrl;
    private String submitType;
    /**
     * Only the exact value "yes" turns overwrite on in submitInstance.
     */
    private String overwriteAllowed = "";
    /**
     * Id of the original dispatch instance, saved before saveInstance duplicates it. A later
     * default-connection save restores it onto the instance.
     */
    private String instanceId;
    /**
     * Filled by OnAfterOpenBarcodeScanner: index 0 holds the format and index 1 the content.
     * getBarcodeInfo reads it after the scanner returns.
     */
    private String[] barcodeInfo;

    /**
     * Creates the bridge for one form. The field initialisers build handler and the crash notifier
     * on the calling thread before the constructor body runs.
     */
    public JsInterface(final Form context, WebView webView, String folderName, Instance instance) {
        this.context = context;
        this.webView = webView;
        this.pathForm = folderName;
        this.instance = instance;
        cookies = new Hashtable<>();
        // Routes the crash notifier's reports to onReceive.
        browserCrashNotifier.receiver = this;
    }

    @JavascriptInterface
    public boolean isDefaultSubmit() {
        return isDefaultSubmit;
    }

    @JavascriptInterface
    public boolean isSubmittingInstance() {
        return submittingInstance;
    }

    @JavascriptInterface
    public void setSubmittingInstance(boolean submittingInstance) {
        this.submittingInstance = submittingInstance;
    }

    @JavascriptInterface
    public boolean isO365Authentication() {
        return o365Authentication;
    }

    /**
     * Writes content to a file in the form folder, copying it in chunks of 8192 characters and
     * overwriting any existing file. resolveFormPath throws before the FileWriter opens when the
     * name points outside the folder, so no file is created in that case.
     */
    private void saveFile(String fileName, String content) throws IOException {
        StringReader strReader = new StringReader(content);
        FileWriter fileWriter = new FileWriter(resolveFormPath(fileName));
        BufferedWriter writer = new BufferedWriter(fileWriter, 8192);
        char[] buffer = new char[8192];
        int charsRead = 0;
        try {
            while (true) {
                // StringReader.read returns -1 once all characters have been handed out, which
                // ends the copy loop.
                if ((charsRead = strReader.read(buffer, 0, 8192)) == -1) {
                    break;
                }
                writer.write(buffer, 0, charsRead);
            }
        } finally {
            // flush and close run even when a write throws, so the file handle is released and the
            // exception still reaches the caller.
            writer.flush();
            writer.close();
        }
    }

    /**
     * Checks that fileName resolves strictly below pathForm after canonicalisation, which removes
     * ".." steps and follows symbolic links. With pathForm "/f": "img/a.png" becomes
     * "/f/img/a.png" and passes; "../x" becomes "/x" and fails; "" becomes "/f" itself and fails,
     * because a trailing separator is required. A null name or an I/O error while resolving also
     * gives false.
     */
    private boolean isInFormFolder(String fileName) {
        if (fileName == null) {
            return false;
        }
        try {
            File base = new File(pathForm).getCanonicalFile();
            File file = new File(base, fileName).getCanonicalFile();
            // The separator is appended so that a sibling folder such as "/f2" does not count as
            // being inside the base "/f".
            return file.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Joins fileName to pathForm once the isInFormFolder check has passed. The returned path keeps
     * the name as given, not its canonical form. Callers in this class turn the IOException into a
     * log entry, an empty result or false.
     */
    private String resolveFormPath(String fileName) throws IOException {
        if (!isInFormFolder(fileName)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return pathForm + "/" + fileName;
    }

    /**
     * Copies one form-folder file onto another. Both names are checked, and a rejected name is
     * only logged, leaving both files untouched.
     */
    @JavascriptInterface
    public void copyLocalFiles(String srcFileName, String dstFileName) {
        try {
            Utils.copyFile(resolveFormPath(srcFileName), resolveFormPath(dstFileName));
        } catch (IOException ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Writes page text to the Android log at info level, tagged with this class's name.
     */
    @JavascriptInterface
    public void log(String str) {
        Log.i(getClass().toString(), str);
    }

    /**
     * Saves page text to a named file in the form folder. Any failure, including a rejected name,
     * is logged and not reported to the page.
     */
    @JavascriptInterface
    public void saveContent(String fileName, String content) {
        try {
            saveFile(fileName, content);
            if (fileName.equals(HTML_FILE)) {

            }
        } catch (Exception ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Runs on the UI thread: it reloads template.html from the form folder and scrolls back to the
     * top.
     */
    @JavascriptInterface
    public void refreshForm() {
        handler.post(new Runnable() {
            public void run() {
                String url = String.format("file://%s/%s", pathForm, HTML_FILE);
                webView.loadUrl(url);
                webView.scrollTo(0, 0);
            }
        });
    }

    /**
     * Runs on the UI thread: it clears the form's canGoBack flag and loads proxy.html from the
     * form folder. Several failure and cancel paths below call it to reset the page.
     */
    @JavascriptInterface
    public void restartForm() {
        handler.post(new Runnable() {
            public void run() {
                String url = String.format("file://%s/%s", pathForm, "proxy.html");
                context.canGoBack = false;
                webView.loadUrl(url);
                Log.i(getClass().toString(), "restart form: " + url);
            }
        });
    }

    /**
     * Overwrites template.xml in the form folder with the data sent by the page.
     */
    @JavascriptInterface
    public void saveTemplateXml(String content) {
        try {
            saveFile(TEMPLATE, content);
        } catch (Exception ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Writes template.xml and then has the instance copy it into its draft storage. Both steps
     * share one try, so the draft copy is skipped when the write throws.
     */
    @JavascriptInterface
    public void saveTemplateXmlInDrafts(String content) {
        try {
            saveFile(TEMPLATE, content);
            instance.saveTemplateXmlInDrafts(pathForm);
        } catch (Exception ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Writes the XML to submit as instanceToSubmit.xml, then logs the instance's current submit
     * URL.
     */
    @JavascriptInterface
    public void saveInstanceToSubmit(String content) {
        try {
            saveFile(INSTANCE_TO_SUBMIT, content);
            Log.i(getClass().toString(), "URL of instance to submit: " + instance.getSubmitUrl());
        } catch (Exception ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Names and saves the current instance. With an empty name, a new instance gets a generated
     * name and an existing one keeps its name. A given name is used except on dispatch and Google
     * workflow forms: those keep their name, unless this is a default-connection save of a
     * dispatch form, which takes the name from the file reference. The physical name then gets a
     * millisecond suffix, the connected file lists are stored, and the instance is saved under
     * pathForm.
     */
    @JavascriptInterface
    public void saveInstance(String name, String connexFiles, String connexFilesToSubmit, boolean isSubmit) {
        // Keeps the previous physical name before a new one is built further down.
        instance.setOldPhysicalName(instance.getPhysicalName());
        if (name.equals("")) {
            if (instance.isNew()) {
                instance.generatedName(); // auto-generated
            } else {
                // keep the current name
            }
        } else {
            // On dispatch or Google workflow forms the name typed on the page is not used.
            if (instance.getEllefenApp().isDispatch() || instance.getEllefenApp().isGoogleWorkflow())
                if (!instance.getEllefenApp().isGoogleWorkflow() && isDefaultSubmit) { // in case default submit secondary
                    String path = instance.getFileRef();
                    try {
                        // Takes the last path segment of the file reference, drops its last four
                        // characters and URL-decodes the rest: ".../My%20Task.xml" gives "My
                        // Task". A segment shorter than four characters makes substring throw.
                        path = URLDecoder.decode(path.substring(path.lastIndexOf("/") + 1, path.length() - 4), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    instance.setName(path);
                    // Restores the id saved by an earlier non-default submit that duplicated this
                    // instance.
                    if (instanceId != null) {
                        instance.setId(instanceId);
                    }
                } else {
                    // keep the current name
                }
            else
                instance.setName(name);
        }
        // Example: the name "Order" becomes "Order_" followed by the current time in milliseconds,
        // so two saves of the same name get different physical names.
        String physicalName = String.format("%s_%s", instance.getName(), new Date().getTime());
        instance.setPhysicalName(physicalName);

        // These are comma lists. An empty string yields a one-element array holding "", because
        // String.split keeps a single empty element when there is no match.
        String[] arItems = connexFiles.split(",");
        instance.setConnexFiles(arItems);
        arItems = connexFilesToSubmit.split(",");
        instance.setConnexFilesToSubmit(arItems);
        instance.setSubmitInstance(isSubmit);

        // The save happens before the dispatch duplication below, so the original instance is
        // stored with the submit flag first.
        instance.save(pathForm);

        // For dispatch forms submitted through a non-default connection duplicate the instance,
        // this way only the original is submitted and the copy keeps the submit files
        if (isSubmit && instance.getEllefenApp().isDispatch() && !isDefaultSubmit) {
            try {
                // The submit-file paths are read before duplicate() replaces instance, because the
                // same calls made afterwards would return the copy's paths.
                String pathXmlToSubmit = instance.getManagerInstances().getPathXmlToSubmit(pathForm, instance);
                String pathHtmlToSubmit = instance.getManagerInstances().getPathHtmlToSubmit(pathForm, instance);
                // Keeps the original id so that a later default-connection save can put it back.
                instanceId = instance.getId();
                instance = instance.duplicate(pathForm, name);
                instance.setNew(false);

                // The XML to submit is copied without condition and the HTML only when it exists.
                // A failure after duplicate() is only printed, and instance still points at the
                // copy.
                Utils.copyFile(pathXmlToSubmit, instance.getManagerInstances().getPathXmlToSubmit(pathForm, instance));

                File file = new File(pathHtmlToSubmit);
                if (file.exists()) {
                    Utils.copyFile(pathHtmlToSubmit, instance.getManagerInstances().getPathHtmlToSubmit(pathForm, instance));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Overload with no argument: reports whether the instance already has a submit file.
     */
    @JavascriptInterface
    public boolean saveInstanceToSubmit() {
        return instance.hasSubmitFile();
    }

    /**
     * Answers with the strings "true" or "false", not a boolean, for the page.
     */
    @JavascriptInterface
    public String instanceOverwriteAllowed() {
        return instance.getEllefenApp().isOverwriteAllowed() ? "true" : "false";
    }

    @JavascriptInterface
    public void confirmSubmitForm(boolean isConfirmed) {
        context.confirmSubmitForm(isConfirmed);
    }

    @JavascriptInterface
    public void dismissProgressDialog() {
        context.dismissProgressDialog(false);
    }

    @JavascriptInterface
    public boolean canQuery() {
        return canQuery;
    }

    @JavascriptInterface
    public void setCanQuery(boolean canQuery) {
        this.canQuery = canQuery;
    }

    /**
     * Submits the current instance by one of three paths. An email submit through the device's
     * mail app blocks until that app returns. When a connected submit has no network, or auto-send
     * is off, the instance goes to the outbox through submitOffline. Otherwise it is marked in
     * progress and submitted on a background thread. Service submits (SharePoint, web service,
     * HTTP handler, Salesforce) fetch credentials first, which may open a dialog or the browser
     * sign-in.
     */
    @JavascriptInterface
    public int submitInstance() {
        // RETURN VALUES: -1 error or cancel, 0 submit error, 1 submit success
        GlobalVariables globalVars = (GlobalVariables) context.getApplicationContext();
        final CurrentUser currentUser = globalVars.getCurrentUser();
        // Copies the connection URL, type and overwrite setting stored by the page onto the
        // instance. getSubmitTypeForConnection lowercases the stored type, so setSubmitType must
        // have been called first.
        instance.setSubmitUrl(submitUrl);
        final Form.SubmitTypes submitType = getSubmitTypeForConnection();
        instance.setSubmitType(submitType);

        // Only the exact string "yes" from setOverwriteAllowed enables overwriting.
        instance.setOverwriteAllowed(overwriteAllowed.equals("yes") ? true : false);
        final Instance.Credentials[] submitCredentials = new Instance.Credentials[1];

        // Service submits need credentials before anything is sent.
        boolean isServiceSubmit = false;
        if (submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE)
                || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER)
                || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE))
            isServiceSubmit = true;

        // Connected submits need a network. SMS is not in this list, so an SMS submit only goes to
        // the outbox when auto-send is off.
        boolean isConnectedSubmit = false;
        if (submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE)
                || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE)
                || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_ZAPIER)
                || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE))
            isConnectedSubmit = true;

        if (submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL) && !currentUser.isSendThroughGMail()) { // email through built-in client
            // Registers this object for the mail app's result, warns when the device is offline
            // and a PDF attachment is needed, and then hands the instance to the mail app.
            context.setActivityResult(this);
            dismissProgressDialog();
            if (ConnectionMonitor.isDeviceConnected(context) == false && instance.getEllefenApp().getHasPdfAttachment()) {
                handler.post(new Runnable() {
                    public void run() {
                        CustomToast.create(context, context.getString(R.string.form_errorPdfAttached), CustomToast.ToastType.Error, true);
                    }
                });
            }
            // Returns at once with a SubmitErr; the error message joins the generic text for the
            // code with any detail on a new line.
            Instance.SubmitErr submitErr = instance.submitToEmailUsingIntent(context, pathForm);
            Instance.SubmitErrCode errCode = submitErr.getSubmitErrCode();
            String msg = instance.getErrorMessage(errCode, context);
            if (!submitErr.getDetailedMsg().equals("")) {
                msg += "\n" + submitErr.getDetailedMsg();
            }

            // If the hand-off fails, the error is toasted, the registration is dropped, the page
            // restarts and 0 is returned without waiting.
            if (!(errCode.equals(Instance.SubmitErrCode.none))) {
                final String message = msg;
                handler.post(new Runnable() {
                    public void run() {
                        CustomToast.create(context, message, CustomToast.ToastType.Error, true);
                    }
                });
                context.removeActivityResult(this);
                restartForm();
                return 0;
            }

            // Blocks the bridge thread until this object is notified after the mail app returns.
            // OnAfterSendEmail is the callback that deletes the sent instance. The method then
            // returns 1.
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            context.removeActivityResult(this);
            return 1;
        }

        if (isServiceSubmit) {
            // Web service and HTTP handler submits count as service connections, which tells the
            // credentials dialog that authentication is not required.
            boolean fromServiceConnection = submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE)
                    || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER);
            String urlReference = instance.getSubmitUrl();
            // A Lists.asmx endpoint is cut back to its site so credentials are looked up per site:
            // "site/_vti_bin/Lists.asmx" becomes "site".
            if (urlReference.endsWith("/_vti_bin/Lists.asmx")) {
                urlReference = urlReference.replaceAll("/_vti_bin/Lists.asmx", "");
            }
            if (submitType == Form.SubmitTypes.SUBMIT_TYPE_EMAIL) {
                urlReference = "email_" + instance.getEllefenApp().getFormId();
                instance.setSubmitUrl(urlReference);
            } else if (submitType == Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE) {
                urlReference = "urn:salesforce";
                instance.setSubmitUrl(urlReference);
            }

            final String url = urlReference;
            // This can block on the credentials dialog, or it can return after opening the browser
            // sign-in with o365Authentication set.
            submitCredentials[0] = getCredentials(url, false, fromServiceConnection, true);
        }

        instance.setFromDefaultSubmitConnection(isDefaultSubmit);
        // Outbox path: a connected submit while the device is offline, or any submit while
        // auto-send is off.
        if ((isConnectedSubmit && !ConnectionMonitor.isDeviceConnected(context)) || !currentUser.isAutoSend()) {
            // A type that needs credentials but got none cannot be queued, so the page restarts
            // and the call returns 0 with auto-send on or -1 with it off. SMS, email, Google and
            // OneDrive submits are queued even without credentials.
            if ((submitCredentials[0] == null) && !(submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_SMS) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL)
                    || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE) || submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE))) {
                restartForm();
                if (currentUser.isAutoSend()) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                instance.setCredentials(submitCredentials[0]);
            }

            // instance will be saved into the database as a draft (outbox)
            instance.submitOffline(context);
            dismissProgressDialog();

            CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
            // An empty user name and password are what getCredentials returns for browser sign-in
            // while offline. That case, like auto-send on, gets the outbox toast; auto-send off
            // gets its own message.
            if (submitCredentials[0] != null && (submitCredentials[0].getUserName().equals(""))
                    && submitCredentials[0].getPassword().equals("")) {
                if (Utils.isEllefenNowApp(context)) {
                    CustomToast.create(context, R.string.form_instanceSubmittedOutboxNow, CustomToast.ToastType.Info, false);
                } else {
                    CustomToast.create(context, R.string.form_instanceSubmittedOutbox, CustomToast.ToastType.Info, false);
                }
            } else if (user.isAutoSend()) {
                if (Utils.isEllefenNowApp(context)) {
                    CustomToast.create(context, R.string.form_instanceSubmittedOutboxNow, CustomToast.ToastType.Info, false);
                } else {
                    CustomToast.create(context, R.string.form_instanceSubmittedOutbox, CustomToast.ToastType.Info, false);
                }
            } else {
                CustomToast.create(context, R.string.form_instanceAutoSendOff, CustomToast.ToastType.Info, false);
            }
        } else { // instance will be submitted now
            // Immediate path with a service submit but no credentials: either the dialog was
            // cancelled or the browser sign-in was opened.
            if (isServiceSubmit && submitCredentials[0] == null) {
                // A dispatch instance that saveInstance duplicated for a non-default connection is
                // deleted from the user's folder for this form before the page restarts.
                if (instance.getEllefenApp().isDispatch() && !isDefaultSubmit) {
                    String path = String.format("%s/%s", currentUser.getPath(context), instance.getEllefenApp().getName());
                    instance.deleteInstanceAfterSubmit(path);
                }
                restartForm();
                // Returns -1 while the browser sign-in is open and 0 otherwise.
                if (o365Authentication)
                    return -1;
                else
                    return 0;
            } else {
                instance.setCredentials(submitCredentials[0]);
            }

            // saveOnStop is cleared here and is not restored when this method returns, unlike the
            // activity launches elsewhere in this class.
            context.saveOnStop = false;
            dismissProgressDialog();
            // The default connection shows the form's own success text. A secondary connection
            // shows a generic message.
            if (isDefaultSubmit) {
                CustomToast.create(context, instance.getEllefenApp().getSubmitSuccess(), CustomToast.ToastType.Info, false);
            } else {
                CustomToast.create(context, context.getText(R.string.form_SubmitSecondary), CustomToast.ToastType.Info, true);
            }
            // The database mark is set before the background thread starts. That thread calls
            // notifySubmitItem once its submit attempt ends.
            instance.getManagerInstances().markInstance(instance.getId(), EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS);

            submitInBackground(submitType);
        }
        // Returns 1 both for a queued instance and for a started background submit. A background
        // failure is reported later by toast.
        return 1;
    }

    /**
     * Runs the submit on a new thread so that submitInstance can return at once. The email and
     * Google types go through the form's own submit methods. Every other type uses Instance.submit
     * and reports its SubmitErr by a toast posted to the UI thread.
     */
    @JavascriptInterface
    private void submitInBackground(final Form.SubmitTypes submitType) {
        // start submit thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a looper on this worker thread, which Android requires before a Handler
                // or a toast can be created on it.
                Looper.prepare();
                try {
                    final CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
                    // submit a copy of the current instance to avoid overwriting it
                    final Instance newInstance = (Instance) instance.clone();

                    // The form's mail path is chosen when the service email setting is off or when
                    // Utils.isEllefenNowApp is true.
                    if (submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL) && (!currentUser.isSubmitServiceEmail()
                            || Utils.isEllefenNowApp(context))) { // email through device`s Gmail account
                        context.submitToEmail(newInstance);
                    } else if (submitType.equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE)) {
                        context.submitToGoogle(newInstance);
                    } else {
                        // get the result of submit operation
                        Instance.SubmitErr submitErr = newInstance.submit(context, pathForm, saveQueryCredentials);
                        // The code is none on success. The message joins the generic text for the
                        // code with any detail on a new line.
                        Instance.SubmitErrCode errCode = submitErr.getSubmitErrCode();
                        final String msg;
                        String strDetailedMsg = newInstance.getErrorMessage(errCode, context);
                        if (!submitErr.getDetailedMsg().equals("")) {
                            strDetailedMsg += "\n" + submitErr.getDetailedMsg();
                        }
                        msg = strDetailedMsg;

                        if (!(errCode.equals(Instance.SubmitErrCode.none))) {
                            handler.post(new Runnable() {
                                public void run() {
                                    String msgError = "";
                                    // A dispatch instance sent through a different connection gets
                                    // its own message. Other errors use the draft-sent error text,
                                    // whose wording depends on Utils.isEllefenNowApp.
                                    if (!errCode.equals(Instance.SubmitErrCode.errSubmitFromDispatchDifferentConnection)) {
                                        if (Utils.isEllefenNowApp(context)) {
                                            msgError = String.format(context.getString(R.string.form_draftSentErrorNow),
                                                    newInstance.getName()) + "\n" + msg;
                                        } else {
                                            msgError = String.format(context.getString(R.string.form_draftSentError),
                                                    newInstance.getName()) + "\n" + msg;
                                        }
                                    } else {
                                        msgError = String
                                                .format(context.getString(R.string.form_draftSentFromDispatchDifferentConnectionError),
                                                        newInstance.getName()) + "\n" + msg;
                                    }
                                    CustomToast.create(context, msgError, CustomToast.ToastType.Error, true);
                                }
                            });
                        }

                        ManagerInstances managerInstances = newInstance.getManagerInstances();
                        // The instance manager is notified after every attempt on this branch,
                        // whether it succeeded or failed.
                        managerInstances.notifySubmitItem();

                        // refresh images submitted to the SharePoint imaging service
                        handler.post(new Runnable() {
                            public void run() {
                                // Only for web-service submits to the imaging endpoint: the
                                // submit's session cookie is copied into the WebView cookie store
                                // before the page's refreshImagesFromSharePoint runs.
                                if (newInstance.getSubmitUrl().toLowerCase().endsWith("/_vti_bin/imaging.asmx")
                                        && newInstance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE)) {
                                    String cookie = newInstance.getCookie();
                                    CookieSyncManager.createInstance(context);
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.setAcceptCookie(true);
                                    try {
                                        URL url = new URL(newInstance.getSubmitUrl());
                                        cookieManager.removeAllCookie();
                                        String[] cookies = cookie.split(";");
                                        for (int i = 0; i < cookies.length; ++i) {
                                            cookieManager.setCookie(String.format("%s://%s", url.getProtocol(), url.getHost()), cookies[i]);
                                        }
                                        CookieSyncManager.getInstance().sync();

                                        webView.loadUrl("javascript:refreshImagesFromSharePoint()");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException ex) {
                    if (ex.getMessage() != null) {
                        Log.e(getClass().toString(), "error submitting an instance " + ex.getMessage());
                    }
                }
            }
        }).start();
    }

    @JavascriptInterface
    public void postSubmitOperation() {
        this.context.doPostSubmitOperation();
    }

    @JavascriptInterface
    public boolean isNewInstance() {
        Log.i("JSInterface", "instance.isNew = " + instance.isNew());
        return instance.isNew();
    }

    @JavascriptInterface
    public boolean isFormLeftOpen() {
        return instance.isLeftOpened();
    }

    @JavascriptInterface
    public void setSavingInstance(boolean isSavingInstance) {
        savingInstance = isSavingInstance;
    }

    @JavascriptInterface
    public boolean isSavingInstance() {
        return savingInstance;
    }

    @JavascriptInterface
    public boolean isCreateNewAfterSave() {
        return context.newAfterSave;
    }

    /**
     * Prepares the form for a fresh instance after a save: the new-after-save request is used up,
     * queries may run again, and the instance is no longer marked as left open.
     */
    @JavascriptInterface
    public void createNewInstanceAfterSave() {
        context.newAfterSave = false;
        setCanQuery(true); // can run the queries for the new form
        instance.setLeftOpened(false);
        instance.createNewInstance(context);
    }

    /**
     * Opens a link in an outside app, on the UI thread. An empty string does nothing, and a launch
     * failure is shown in a message box.
     */
    @JavascriptInterface
    public void launchIE(final String uriString) {
        handler.post(new Runnable() {
            public void run() {
                Log.i("JSInterface", "Launch browser, link: " + uriString);
                if (!uriString.equals("")) {
                    try {
                        String link = uriString;
                        if (!(link.contains("://"))) {
                            link = "http://" + link;
                        }
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.saveOnStop = false;
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        MessageBox.show(context, ex.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Starts a camera app when the device reports the camera feature. The activity class depends
     * on the SDK level, and a failed launch shows an error toast. The camera is not registered for
     * a result, so nothing comes back to this object.
     */
    @JavascriptInterface
    public void launchCamera() {
        if (checkForAvailableFeatures(PackageManager.FEATURE_CAMERA)) {
            handler.post(new Runnable() {
                public void run() {
                    Intent intent = new Intent();
                    int version = 3;
                    // If reading SDK_INT fails, version stays 3, which selects the second class
                    // name.
                    try {
                        version = Build.VERSION.SDK_INT;
                    } catch (Exception e) {
                    }
                    // SDK levels above 7 select the first class name.
                    if (version > 7)
                        intent.setClassName("com.google.android.camera", "com.android.camera.Camera");
                    else
                        intent.setClassName("com.android.camera", "com.android.camera.VideoCamera");

                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.saveOnStop = false;
                    try {
                        context.startActivity(intent);
                    } catch (Exception ex) {
                        CustomToast.create(context, context.getString(R.string.form_error_camera_cannot_be_started),
                                CustomToast.ToastType.Error, true);
                    }
                }
            });
        } else {
            MessageBox.show(context, context.getString(R.string.form_cameraNotAvailable));
        }
    }

    /**
     * Opens the dialer with the number filled in; ACTION_DIAL does not place the call itself.
     * Nothing happens beyond a message when telephony is unavailable.
     */
    @JavascriptInterface
    public void phoneCall(final String phoneNumber) {
        if (checkForAvailableFeatures(PackageManager.FEATURE_TELEPHONY)) {
            handler.post(new Runnable() {
                public void run() {
                    Uri uri = Uri.parse("tel:" + phoneNumber);
                    Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                    context.saveOnStop = false;
                    context.startActivity(intent);
                }
            });
        } else {
            MessageBox.show(context, context.getString(R.string.form_telephonyNotAvailable));
        }
    }

    /**
     * Lets the user pick an image or a video and blocks until notified, then returns saveMediaType
     * as set by onSavePicture. For example, a picked video can return "2;mp4".
     */
    @JavascriptInterface
    public String saveMediaFile(String srcImageFile) {
        // saveImage is cleared before the picker starts; only the result callbacks set it again.
        saveImage = false;
        this.srcImageFile = srcImageFile;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        context.saveOnStop = false;
        // This object is registered as the picker's activity-result receiver and removed after the
        // wait. saveOnStop is off while the picker is in front and back on afterwards.
        context.setActivityResult(this);
        context.startActivityForResult(intent, Form.AFTER_OPEN_PICTURE_DIALOG);
        try {
            // Blocks the bridge thread until this object is notified. The result fields are read
            // after that.
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        context.saveOnStop = true;
        context.removeActivityResult(this);
        return saveMediaType;
    }

    /**
     * Chooses by action: "load" picks from the gallery, "snap" takes a photo, "clear" restores the
     * field's original image. Any other action returns false.
     */
    @JavascriptInterface
    public boolean saveImageFile(String srcImageFile, String action) {
        if (action.equals("load")) {
            return loadImageFromDisk(srcImageFile);
        } else if (action.equals("snap")) {
            return startCapture(srcImageFile);
        } else if (action.equals("clear")) {
            return clearPicture(srcImageFile);
        } else {
            return false;
        }
    }

    /**
     * Takes a photo with the StartCamera activity, which receives the target path as the
     * "pathtosave" extra. Returns saveImage, which onStartCamera sets to true.
     */
    private boolean startCapture(String srcImageFile) {
        saveImage = false;
        String pathToSave;
        try {
            // The name is resolved before the feature check, so a name outside the form folder
            // returns false without opening the camera.
            pathToSave = resolveFormPath(srcImageFile);
        } catch (IOException ex) {
            return false;
        }
        if (checkForAvailableFeatures(PackageManager.FEATURE_CAMERA)) {
            Intent intent = new Intent(context, StartCamera.class);
            Bundle extras = new Bundle();
            extras.putString("pathtosave", pathToSave);
            intent.putExtras(extras);
            context.saveOnStop = false;
            context.setActivityResult(this);
            context.startActivityForResult(intent, Form.AFTER_OPEN_START_CAMERA);
            try {
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
            context.saveOnStop = true;
            context.removeActivityResult(this);
        } else {
            MessageBox.show(context, context.getString(R.string.form_cameraNotAvailable));
        }
        // Returns false when the camera is unavailable, because saveImage was cleared at the
        // start.
        return saveImage;
    }

    /**
     * Restores a picture by copying "<field>.original" over the current image file, and returns
     * whether the copy succeeded.
     */
    private boolean clearPicture(String srcImageFile) {
        boolean success = true;
        // The default no-image path counts as already clear, and true is returned without copying.
        if (!srcImageFile.equals("../../res/no_image.png")) {
            // the field name follows the ';' in srcImageFile
            String fieldName = srcImageFile.substring(srcImageFile.indexOf(";") + 1);
            String fileName1;
            String fileName2;
            try {
                fileName1 = resolveFormPath(fieldName + ".original");
                fileName2 = resolveFormPath(srcImageFile);
            } catch (IOException ex) {
                return false;
            }
            // The field name is the text after the first ';', so "x;photo1" copies
            // "photo1.original". Without a ';', indexOf gives -1 and the whole string is used.
            success = Utils.copyFile(fileName1, fileName2);
        }
        return success;
    }

    /**
     * The same restore for an image whose name contains a timestamp. Either name falling outside
     * the form folder returns false.
     */
    @JavascriptInterface
    public boolean saveImageFileTimestamp(String srcImageFile, String timestamp) {
        // Removes every occurrence of timestamp: "photo1_T" with timestamp "_T" gives "photo1", so
        // "photo1.original" is copied over "photo1_T".
        String fieldName = srcImageFile.replace(timestamp, "");
        String fileName1;
        String fileName2;
        try {
            fileName1 = resolveFormPath(fieldName + ".original");
            fileName2 = resolveFormPath(srcImageFile);
        } catch (IOException ex) {
            return false;
        }
        boolean success = Utils.copyFile(fileName1, fileName2);
        return success;
    }

    /**
     * Image-only version of the saveMediaFile flow. It returns saveImage instead of the media
     * type.
     */
    private boolean loadImageFromDisk(String srcImageFile) {
        saveImage = false;
        this.srcImageFile = srcImageFile;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        context.saveOnStop = false;
        context.setActivityResult(this);
        context.startActivityForResult(intent, Form.AFTER_OPEN_PICTURE_DIALOG);
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        context.saveOnStop = true;
        context.removeActivityResult(this);
        return saveImage;
    }

    @JavascriptInterface
    public void showMessage(final String message) {
        handler.post(new Runnable() {
            public void run() {
                MessageBox.show(context, message);
            }
        });
    }

    /**
     * Shows one splash overlay for nested show and hide calls. The counter changes on the UI
     * thread; the overlay appears when the counter first reaches 1 and goes when it returns to 0.
     * For example, show, show, hide leaves 1 and keeps the overlay up, and a second hide reaches 0
     * and dismisses it.
     */
    @JavascriptInterface
    public void showProgressDialog(final boolean isShow) {
        // Calls are dropped once the activity is finishing, and the counter stays unchanged.
        if (context.isFinishing()) {
            return;
        }

        handler.post(new Runnable() {
            public void run() {
                if (isShow)
                    dialogCount += 1;
                else
                    dialogCount -= 1;

                // Creating the overlay can fail once the activity has been destroyed. That failure
                // is logged, and the counter still counts the call.
                if (isShow && dialogCount == 1) {
                    try {
                        transparentSpSc = new TransparentSplashScreen(context);
                        transparentSpSc.show();
                    } catch (Exception ex) { // probably the activity has been destroyed
                        Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
                    }
                } else if (!isShow && dialogCount == 0) {
                    transparentSpSc.dismiss();
                    transparentSpSc = null;
                }
            }
        });
    }

    /**
     * Restores the files behind Base64 fields, given as comma-separated names, unless the save was
     * cancelled. With restartForm the source is "<name>.original" in the form folder; otherwise it
     * is the instance's draft copy "drafts/<physical name>_<name>". When the source exists, it
     * replaces the working file. Empty names, names outside the form folder and names already
     * copied by an earlier submit are skipped, and the copied list is cleared at the end.
     */
    @JavascriptInterface
    public void generateFilesFromBase64Fields(String nodesXPath, boolean restartForm) {
        // cancelSave is set by showSaveDialog when the user cancels.
        if (!context.cancelSave) {
            String[] arNodesXPath = nodesXPath.split(",");

            for (int i = 0; i < arNodesXPath.length; ++i) {
                // if instance was previously submitted the file is already copied. Edge case when the users submits more than once
                // the same instance
                boolean isCopied = false;
                if (instance.getCopiedBase64Fields() != null) {
                    if (instance.getCopiedBase64Fields().contains(arNodesXPath[i]))
                        isCopied = true;
                }

                if (!arNodesXPath[i].equals("") && !isCopied && isInFormFolder(arNodesXPath[i])) {
                    String path;
                    String originalPath;
                    if (restartForm) {
                        path = String.format("%s/%s.original", pathForm, arNodesXPath[i]);
                        originalPath = String.format("%s/%s", pathForm, arNodesXPath[i]);
                    } else {
                        path = String.format("%s/drafts/%s", pathForm, instance.getPhysicalName() + "_" + arNodesXPath[i]);
                        originalPath = String.format("%s/%s", pathForm, arNodesXPath[i]);
                    }
                    try {
                        File originalFile = new File(originalPath);
                        File file = new File(path);

                        // The working file is deleted only when a source exists, so a missing
                        // source leaves the current file in place.
                        if (file.exists() && originalFile.exists()) {
                            originalFile.delete();
                        }
                        if (file.exists()) {
                            Utils.copyFile(path, originalPath);
                        }
                    } catch (Exception ex) {
                        Log.e("JSInterface", "Failed to generate Base64 files " + ex.getMessage());
                    }
                }
            }
            if (instance.getCopiedBase64Fields() != null)
                instance.getCopiedBase64Fields().clear();
        }
    }

    /**
     * Joins the name to the form folder exactly as given.
     */
    @JavascriptInterface
    public String getFullPath(String fileName) {
        return pathForm + "/" + fileName;
    }

    /**
     * Reads the file in a single read sized by available() and returns it as Base64. A rejected
     * name or any read error returns "".
     */
    @JavascriptInterface
    public String encodeFileToBase64(String fileName) {
        try {
            FileInputStream fis = new FileInputStream(resolveFormPath(fileName));
            int bytesAvailable = fis.available();
            byte[] buffer = new byte[bytesAvailable];
            fis.read(buffer, 0, bytesAvailable);
            fis.close();
            return Utils.bytesToBase64(buffer, 0, bytesAvailable);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Maps a schema type code to its validation message: 1 integer, 2 double, 3 date, 4 boolean, 5
     * time, 6 dateTime. Any other code leaves msgId at 0 and shows nothing.
     */
    @JavascriptInterface
    public void createToastMessageOnValidateSchema(int xmlSchemaType) {
        int msgId = 0;
        switch (xmlSchemaType) {
            case 1:
                msgId = R.string.form_validateSchema_integer;
                break;
            case 2:
                msgId = R.string.form_validateSchema_double;
                break;
            case 3:
                msgId = R.string.form_validateSchema_date;
                break;
            case 4:
                msgId = R.string.form_validateSchema_boolean;
                break;
            case 5:
                msgId = R.string.form_validateSchema_time;
                break;
            case 6:
                msgId = R.string.form_validateSchema_dateTime;
                break;
        }
        if (msgId > 0) {
            final int resId = msgId;
            handler.post(new Runnable() {
                public void run() {
                    CustomToast.create(context, resId, CustomToast.ToastType.Error, true);
                }
            });
        }
    }

    @JavascriptInterface
    public void createToastMessageSectionReadonly() {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, R.string.form_sectionIsReadonly, CustomToast.ToastType.Error, true);
            }
        });
    }

    @JavascriptInterface
    public void createToastMessageTaskNotCompleted() {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, R.string.form_taskNotCompleted, CustomToast.ToastType.Error, true);
            }
        });
    }

    /**
     * reqFields is inserted exactly as given after the "Required fields:" label, below the
     * validation heading.
     */
    @JavascriptInterface
    public void createToastMessageFromReqFields(final String reqFields) {
        handler.post(new Runnable() {
            public void run() {
                String str = String.format("%s\n\nRequired fields: %s", context.getString(R.string.form_validationErrors), reqFields);
                CustomToast.create(context, str, CustomToast.ToastType.Error, true);
            }
        });
    }

    @JavascriptInterface
    public void createToastMessageOnValidateControl(final String customErrorMessage) {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, customErrorMessage, CustomToast.ToastType.Error, true);
            }
        });
    }

    @JavascriptInterface
    public void createToastMessageInstanceNameChanged() {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, R.string.form_instanceNameChanged, CustomToast.ToastType.Error, true);
            }
        });
    }

    @JavascriptInterface
    public void createToastMessageCacheData() {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, R.string.form_QueryOfflineFromCache, CustomToast.ToastType.Info, true);
            }
        });
    }

    @JavascriptInterface
    public void createToastMessageErrorDeleteInstance() {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, R.string.form_ErrorDeleteInstance, CustomToast.ToastType.Error, true);
            }
        });
    }

    @JavascriptInterface
    public String getUserName() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return currentUser.getUserName();
    }

    @JavascriptInterface
    public String getUserEmail() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return currentUser.getUserName();
    }

    @JavascriptInterface
    public String getUserFullName() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return currentUser.getName();
    }

    @JavascriptInterface
    public String getOrgName() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return currentUser.getOrgName();
    }

    @JavascriptInterface
    public String getOrgId() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return currentUser.getOrgId();
    }

    /**
     * Opens the Ink activity over the background image and blocks until notified, then returns
     * saveInk. onSaveInk sets both saveInk and editInk.
     */
    @JavascriptInterface
    public boolean showInk(String drawingPath, boolean imageExists, boolean isAnnotation) {
        Intent intent = new Intent(context, Ink.class);
        Bundle extras = new Bundle();
        // The background path is the drawing path joined to the form folder.
        extras.putString("pathToBackground", pathForm + "/" + drawingPath);
        extras.putBoolean("imageExists", imageExists);
        extras.putBoolean("isAnnotation", isAnnotation);
        intent.putExtras(extras);
        context.saveOnStop = false;
        context.setActivityResult(this);
        context.startActivityForResult(intent, Form.AFTER_OPEN_INK_DIALOG);
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        context.saveOnStop = true;
        context.removeActivityResult(this);
        return saveInk;
    }

    /**
     * Handles the file chosen in saveMediaFile or loadImageFromDisk. A video is copied beside the
     * image, and a frame from it is saved as the image. A picture is copied over the image name.
     * Both record the source file's modification time for the photo-repeat timestamp. A null path,
     * or an image name outside the form folder, saves nothing and sets the media type to "0".
     */
    @Override
    @JavascriptInterface
    public void onSavePicture(String path) {
        if (path != null && isInFormFolder(srcImageFile) && isInFormFolder("video_" + srcImageFile)) {
            // The MIME type is guessed from the file name alone. An unknown name gives null and is
            // handled as an image.
            String mimetype = URLConnection.guessContentTypeFromName(path);
            if (mimetype != null && mimetype.startsWith("video")) { // video files
                // The extension is the MIME subtype: "video/mp4" gives "mp4". With srcImageFile
                // "photo.png" the video is saved as "video_photo.mp4".
                String extension = mimetype.substring(mimetype.indexOf("/") + 1);
                String videoFileName = pathForm + "/video_" + srcImageFile.replace("png", extension);
                // saveImage from this copy is replaced below by the result of the frame
                // extraction.
                saveImage = Utils.copyFile(path, videoFileName);

                // get the creation date, it will be used by photo-repeat functionality
                File file = new File(path);
                // Uses the source file's last-modified time; a missing file gives 0, the start of
                // the epoch.
                Date lastModified = new Date(file.lastModified());
                DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
                repeatingPhotoTimestamp = df.format(lastModified);

                // save video frame
                saveImage = Utils.saveVideoFrame(videoFileName, pathForm + "/" + srcImageFile);

                if (saveImage)
                    saveMediaType = "2;" + extension;
                else
                    saveMediaType = "0";
                pictureFilePath = pathForm + "/" + srcImageFile; // extract coordinates by using the picture
            } else {
                saveImage = Utils.copyFile(path, pathForm + "/" + srcImageFile);
                Utils.copyFile(path, Environment.getExternalStorageDirectory().getPath() + "/" + srcImageFile);

                // get the creation date, it will be used by photo-repeat functionality
                File file = new File(path);
                Date lastModified = new Date(file.lastModified());
                DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
                repeatingPhotoTimestamp = df.format(lastModified);
                pictureFilePath = path; // extract coordinates by using the picture
                saveMediaType = "1";
            }
        } else {
            saveImage = false;
            saveMediaType = "0";
        }
    }

    /**
     * Called when the camera activity reports a capture: it stamps the current time for the
     * photo-repeat callback and marks the picture as saved.
     */
    @Override
    @JavascriptInterface
    public void onStartCamera() {
        Date date = new Date();
        DateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");
        repeatingPhotoTimestamp = df.format(date);
        saveImage = true;
    }

    /**
     * The drawing data passed in is not stored; only the two flags change.
     */
    @Override
    @JavascriptInterface
    public void onSaveInk(String base64Data) {
        saveInk = true;
        editInk = true;
    }

    @Override
    @JavascriptInterface
    public void onGetLBSStructure(LBSStructure lbsStructure) {
        this.lbsStructure = lbsStructure;
    }

    /**
     * Calls a SOAP method and returns the response body, or "" on failure, cancel or offline. The
     * status string decides the path. "200" returns the body. "401", "403", "403-FBA" or an SSL
     * error asks for credentials and calls again. "-1" means the user cancelled. Other codes show
     * details, and HTTP 500 bodies are parsed by Utils.getErrorHttp500. Returns
     * "o365Authentication" when the browser sign-in was opened instead of the dialog.
     */
    @JavascriptInterface
    public String callWebService(String submitUrl, String methodName, String soapEnvelope, boolean doForce) {
        String result = "";

        if (ConnectionMonitor.isDeviceConnected(context)) {
            String details = null;
            try {
                String[] resultWS = asyncCallWebService(submitUrl, methodName, soapEnvelope, null, false, false);
                // Computed from the first response. In the SSL case the retry goes through
                // callThroughProxy.
                boolean isSSLException = resultWS[1].equals(Instance.SubmitErrCode.errSSLException.toString());
                if (resultWS[1].equals("200")) {
                    result = resultWS[0];
                } else if (resultWS[1].equals("401") || resultWS[1].equals("403") || resultWS[1].equals("403-FBA") || isSSLException) {
                    dismissProgressDialogQuery();

                    // NTLM and FBA
                    String authUrl = submitUrl;
                    if (submitUrl.endsWith("/_vti_bin/Lists.asmx")) {
                        authUrl = submitUrl.replaceAll("/_vti_bin/Lists.asmx", "");
                    }
                    // Passing false for isSharepointSubmit makes the dialog's "issharepointsubmit"
                    // extra true.
                    Instance.Credentials credentials = getCredentials(authUrl, doForce, true, false);

                    if (credentials != null) {
                        instance.setCredentials(credentials);
                        // The retry passes, as doForce to WebService.call, whether the first
                        // status was exactly "403".
                        resultWS = asyncCallWebService(submitUrl, methodName, soapEnvelope, credentials, resultWS[1].equals("403"), isSSLException);
                        // Any status other than 200 or a cancel means the supplied credentials did
                        // not work, so they are removed for the site.
                        if (!resultWS[1].equals(String.valueOf(200)) && !resultWS[1].equals("-1")) {
                            instance.removeCredentials(authUrl);
                            dismissProgressDialogQuery();
                            Instance.SubmitErrCode errCode;
                            String msgError;
                            if (isSSLException) {
                                // remove the leading marker character, the rest is the error code
                                errCode = Instance.SubmitErrCode.valueOf((resultWS[0].substring(1)));
                                msgError = instance.getErrorMessage(errCode, context);
                            } else {
                                errCode = Utils.getErrorMessage(Integer.parseInt(resultWS[1]));
                                msgError = instance.getErrorMessage(errCode, context);
                            }
                            // ModalMessageBox receives this object as its caller. The wait below
                            // holds the bridge thread until this object is notified.
                            ModalMessageBox.setCaller(this);
                            ModalMessageBox.setMessage(msgError);
                            Intent intent = new Intent(context, ModalMessageBox.class);
                            context.saveOnStop = false;
                            context.startActivityForResult(intent, 0);
                            synchronized (this) {
                                try {
                                    wait();
                                } catch (InterruptedException e) {
                                }
                            }
                            context.saveOnStop = true;

                            // Only invalid credentials cause a retry, through a fresh call with
                            // doForce true, so the dialog appears even if credentials are stored.
                            // Cancelling that dialog returns null credentials and ends the retries
                            // with "".
                            if (errCode.equals(Instance.SubmitErrCode.errInvalidCredentials)) {
                                result = callWebService(submitUrl, methodName, soapEnvelope, true);
                            }
                        } else {
                            if (resultWS[1].equals("-1")) {
                                MessageBox.show(context, context.getString(R.string.form_queryCancelled));
                            } else if (saveQueryCredentials) {
                                // Credentials are kept for later queries only when the user chose
                                // to save them.
                                instance.insertNewCredentials(authUrl);
                            }
                            result = resultWS[0];
                        }
                    } else if (o365Authentication) {
                        result = "o365Authentication";
                    }
                } else if (resultWS[1].equals("-1")) {
                    MessageBox.show(context, context.getString(R.string.form_queryCancelled));
                } else {
                    String strWebServerError = resultWS[1];
                    String errorDetails;

                    // For a 500 status the error text is taken from the response body. Any other
                    // code shows the body as it is.
                    if (strWebServerError.equals(String.valueOf(HttpURLConnection.HTTP_INTERNAL_ERROR))) { // HTTP status code 500: The server cannot process the request due to an internal error
                        errorDetails = Utils.getErrorHttp500(resultWS[0]);
                    } else
                        errorDetails = resultWS[0]; // build details
                    // An empty detail shows no box, but the failure is logged in every case.
                    if (!errorDetails.equals("")) {
                        MessageBox.show(context, String.format("Web service method failed with code: %s. Details: %s", strWebServerError, errorDetails));
                    }
                    Log.e(getClass().toString(), "Web service call failed with details: " + errorDetails);
                }
            } catch (Exception ex) {
                details = null;
                Log.e(getClass().toString(), "Web service call failed");
                ex.printStackTrace();
                details = ex.toString();

                // A reset connection gets its own message, in addition to the exception text that
                // the finally block shows.
                if (ex instanceof SocketException && details.contains("connection was reset")) {
                    dismissProgressDialogQuery();
                    MessageBox.show(context, context.getString(R.string.form_messageError_callWebService));
                }
            } finally {
                // The query dialog is closed on every exit path, and an exception's text is shown
                // in a message box.
                dismissProgressDialogQuery();
                if (details != null)
                    MessageBox.show(context, details);
            }
        } else { // offline
            CustomToast.create(context, R.string.form_QueryOffline, CustomToast.ToastType.Info, true);
        }
        return result;
    }

    /**
     * Opens the non-cancelable query dialog used by getSharepointUsers, after dismissing the
     * splash overlay.
     */
    private void showProgressDialogQuery() {
        handler.post(new Runnable() {
            public void run() {
                if (transparentSpSc != null) {
                    transparentSpSc.dismiss();
                }
                progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                        context.getText(R.string.form_Query), true, false);
                progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
            }
        });
    }

    /**
     * Closes the query dialog that was shown last. Because the dismiss is posted, it runs after
     * any show posted earlier on the same handler.
     */
    public void dismissProgressDialogQuery() {
        handler.post(new Runnable() {
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        });
    }

    private String[] asyncCallWebService(final String submitUrl, final String methodName, final String soapEnvelope,
                                         Instance.Credentials credentials, boolean doForce, boolean isSSLException) {
        // The WebService is given the cookie saved for this URL, or null if there is none.
        final WebService webService = new WebService(this, submitUrl, cookies.get(submitUrl));
        handler.post(new Runnable() {
            public void run() {
                if (transparentSpSc != null) {
                    transparentSpSc.dismiss();
                }
                // it is cancelable
                DialogInterface.OnCancelListener dialogInterface = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        webService.abortCall();
                    }
                };

                progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                        context.getText(R.string.form_Query), true, true, dialogInterface);
                progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
            }
        });

        String[] arResult = new String[]{"", ""};
        // The call is started while this object's monitor is held, so a completion that
        // synchronizes on this object cannot notify before wait() releases the monitor.
        synchronized (this) {
            try {
                if (credentials == null) {
                    webService.call(null, methodName, soapEnvelope, doForce);
                } else {
                    String userName = credentials.getUserName();
                    String password = credentials.getPassword();
                    String domain = "";
                    // The regex "\\\\" matches a single backslash.
                    String[] parts = userName.split("\\\\");
                    if (parts.length > 1) {
                        userName = parts[1];
                        domain = parts[0];
                    }
                    // NTCredentials takes the user, the password, a workstation (left empty) and
                    // the domain.
                    NTCredentials ntCredentials = new NTCredentials(userName, password, "", domain);
                    if (!isSSLException)
                        webService.call(ntCredentials, methodName, soapEnvelope, doForce);
                    else
                        webService.callThroughProxy(context, ntCredentials, methodName, soapEnvelope, false);
                }
            } catch (Exception ex) {
                // A failure to start the call is rethrown unchecked, and callWebService's catch
                // reports it.
                throw new RuntimeException(ex);
            }

            try {
                wait();
            } catch (InterruptedException e) {
            }
        }

        arResult = webService.getResultCall();

        // store the cookie when the credentials are to be remembered
        if (webService.getCookie() != null && (saveQueryCredentials))
            cookies.put(submitUrl, webService.getCookie());
        return arResult;
    }

    /**
     * REST version of the same pattern: it posts a cancelable dialog, starts the call under this
     * object's monitor, waits, and returns {body, status}. skipCache is passed through to
     * RestQuery.call.
     */
    private String[] asyncCallRestQuery(final String submitUrl, Instance.Credentials credentials, boolean skipCache) {
        final RestQuery restQuery = new RestQuery(this, submitUrl);

        handler.post(new Runnable() {
            public void run() {
                if (transparentSpSc != null) {
                    transparentSpSc.dismiss();
                }
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        restQuery.abortCall();
                    }
                };

                progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                        context.getText(R.string.form_Query), true, true, onCancelListener);
                progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
            }
        });

        String[] arResult = new String[]{"", ""};
        synchronized (this) {
            try {
                if (credentials == null) {
                    restQuery.call(null, skipCache);
                } else {
                    String userName = credentials.getUserName();
                    String password = credentials.getPassword();
                    String domain = "";
                    String[] parts = userName.split("\\\\");
                    if (parts.length > 1) {
                        userName = parts[1];
                        domain = parts[0];
                    }
                    NTCredentials ntCredentials = new NTCredentials(userName, password, "", domain);
                    restQuery.call(ntCredentials, skipCache);
                }
            } catch (Exception ex) {
                // A failure to start returns {"", ""} at once without waiting, and callRestQuery
                // then reports a failed code.
                return arResult;
            }

            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        arResult = restQuery.getResultCall();
        return arResult;
    }

    /**
     * Used by the deprecated callSharepointQuery. It posts a cancelable dialog, starts the query
     * with the user name and password, waits on this object, and returns the query's result
     * string. credentials must not be null.
     */
    private String asyncCallSharepointQuery(final String submitUrl, final String uriString, final String query, Instance.Credentials credentials) {
        final SharepointQuery shpQuery = new SharepointQuery(this, submitUrl, uriString);

        handler.post(new Runnable() {
            public void run() {
                if (transparentSpSc != null) {
                    transparentSpSc.dismiss();
                }
                DialogInterface.OnCancelListener dialogInterface = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        shpQuery.abortCall();
                    }
                };

                progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                        context.getText(R.string.form_Query), true, true, dialogInterface);
                progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
            }
        });

        // Unlike the other query helpers, the call starts before the synchronized block.
        shpQuery.call(context, query, credentials.getUserName(), credentials.getPassword());

        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return shpQuery.getResultCall();
    }

    /**
     * Opens LocationService and blocks until notified, then returns
     * "latitude~longitude~altitude~speed~time~accuracy". No location result, or an exception,
     * gives "". When the location feature is missing, a message is shown and "" is returned.
     */
    @JavascriptInterface
    public String getLBSCoordinates(String mapFileName) {
        String result = "";
        if (checkForAvailableFeatures(PackageManager.FEATURE_LOCATION)) {
            try {
                // Cleared first so that a result from an earlier call is not reported again.
                lbsStructure = null;
                context.setActivityResult(this);
                Intent intent = new Intent(context, LocationService.class);
                context.saveOnStop = false;
                context.startActivityForResult(intent, Form.AFTER_OPEN_LOCATION_DIALOG);

                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e) {
                }

                context.saveOnStop = true;
                context.removeActivityResult(this);
                if (lbsStructure != null) {
                    // A latitude of -1 is treated as no fix and returns six empty fields, "~~~~~".
                    if (lbsStructure.getLatitude() == -1) {
                        result = String.format("%s~%s~%s~%s~%s~%s", "", "", "", "", "", "");
                    } else {
                        // A static map centred on the fix is downloaded first, but only when
                        // mapFileName names a file in the form folder and the device is online.
                        if (!mapFileName.equals("") && isInFormFolder(mapFileName) && hasConnectivity()) { // download map image
                            String latitude = String.valueOf(lbsStructure.getLatitude());
                            String longitude = String.valueOf(lbsStructure.getLongitude());
                            // The map is zoom level 16 at 500x160 pixels, with a marker at the
                            // same point as the centre.
                            String url = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=16" +
                                    "&size=500x160&sensor=true&markers=" + latitude + "," + longitude + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                            HttpWebServer httpWebServer = new HttpWebServer(url);
                            byte[] data = httpWebServer.getContent(null);
                            if (data != null) {
                                InputStream inputStream = new ByteArrayInputStream(data);
                                Utils.copyFile(inputStream, pathForm + "/" + mapFileName);
                            }
                        }
                        result = String.format("%s~%s~%s~%s~%s~%s", lbsStructure.getLatitude(),
                                lbsStructure.getLongitude(), lbsStructure.getAltitude(), lbsStructure.getSpeed(),
                                lbsStructure.getTime(), lbsStructure.getAccuracy());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = "";
            }
        } else {
            MessageBox.show(context, context.getString(R.string.form_gpsNotAvailable));
        }
        return result;
    }

    /**
     * Returns "deviceId~model~OS~carrier~number". Fields that could not be read stay empty, and
     * the string is still built.
     */
    @JavascriptInterface
    public String getDeviceInfos() {
        String phoneIdentity = "";
        String modelName = "";
        String networkCarrier = "";
        String giveNumber = "";
        String OSVersion = "";
        try {

            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The device id and the phone number are read only when READ_PHONE_STATE and
            // READ_PHONE_NUMBERS are granted, so a missing permission leaves that field empty.
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                phoneIdentity = manager.getDeviceId();
            }
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED) {
                if (manager.getLine1Number() != null)
                    giveNumber = manager.getLine1Number();
            }
            // An exception here leaves this field and the ones after it empty; the catch only logs
            // it.
            networkCarrier = manager.getNetworkOperatorName();
            modelName = Build.MODEL;
            OSVersion = Utils.getOS();
        } catch (Exception ex) {
            String message = ex.getMessage() != null ? ex.getMessage() : "";
            Log.e(getClass().toString(), "cannot retrieve settings from TelephonyManager " + message);
        }
        return String.format("%s~%s~%s~%s~%s", phoneIdentity, modelName, OSVersion, networkCarrier, giveNumber);
    }

    /**
     * Asks for credentials first and then runs the query. A "-1" result means cancelled.
     */
    @Deprecated
    public String callSharepointQuery(final String submitUrl, String uriString, String query, boolean doForce) {
        if (ConnectionMonitor.isConnected(context)) {
            String details = null;
            boolean showProgressDialog = false;
            boolean dialogDismissed = false;
            try {
                Instance.Credentials credentials = getCredentials(submitUrl, doForce, true, false);

                if (credentials != null) {
                    instance.setCredentials(credentials);
                    String result = asyncCallSharepointQuery(submitUrl, uriString, query, credentials);
                    // A result starting with "~" is an error whose enum name follows it. The error
                    // message is shown modally, and invalid credentials repeat the query with a
                    // forced prompt.
                    if (result.startsWith("~")) { // error
                        dismissProgressDialogQuery();
                        dialogDismissed = true;
                        Instance.SubmitErrCode errCode = Instance.SubmitErrCode.valueOf((result.substring(1)));
                        String msgError = instance.getErrorMessage(errCode, context);
                        ModalMessageBox.setCaller(this);
                        ModalMessageBox.setMessage(msgError);
                        Intent intent = new Intent(context, ModalMessageBox.class);
                        context.saveOnStop = false;
                        context.startActivityForResult(intent, 0);
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        if (errCode.equals(Instance.SubmitErrCode.errInvalidCredentials))
                            result = callSharepointQuery(submitUrl, uriString, query, true);
                        else
                            result = "";
                    } else {
                        if (result.equals("-1")) {
                            MessageBox.show(context, context.getString(R.string.form_queryCancelled));
                        } else if (saveQueryCredentials) {
                            instance.insertNewCredentials(submitUrl);
                        }
                        dismissProgressDialogQuery();
                    }

                    return result;
                } else {
                    return "";
                }
            } catch (Exception ex) {
                Log.e(getClass().toString(), "Sharepoint call failed");
                ex.printStackTrace();
                // showProgressDialog means the dialog still needs closing. It stays false when the
                // error path above already closed it.
                showProgressDialog = !dialogDismissed;
                details = ex.toString();
            } finally {
                if (showProgressDialog)
                    dismissProgressDialogQuery();
                if (details != null)
                    MessageBox.show(context, details);
            }
            return "";
        } else {
            CustomToast.create(context, R.string.form_QueryOffline, CustomToast.ToastType.Info, true);
            return "";
        }
    }

    /**
     * Returns credentials for a URL. Stored credentials are returned unless doForce is set. When a
     * prompt is needed and browser sign-in is configured, the URL is probed: a 403 opens
     * O365Browser without waiting, and the answer later arrives through
     * OnAfterO365CredentialsPopup. Otherwise the Credentials dialog is shown and the method blocks
     * until notified. In those cases the method returns shpCredentials as it then stands.
     */
    private Instance.Credentials getCredentials(String submitUrl, boolean doForce, boolean fromServiceConnection, boolean isSharepointSubmit) {
        GlobalVariables globalVars = (GlobalVariables) context.getApplicationContext();
        CurrentUser currentUser = globalVars.getCurrentUser();
        boolean o365BrowserAuthentication = currentUser.isO365BrowserAuthentication();
        Instance.Credentials credentials = instance.retrieveCredentials(submitUrl);

        // With browser sign-in and no stored credentials, a stored cookie is wrapped as
        // credentials with an empty user name and the cookie as the password. With no cookie, a
        // prompt is forced.
        if (credentials == null && o365BrowserAuthentication) {
            String cookie = instance.retrieveCookie(submitUrl);
            if (cookie == null) {
                doForce = true;
            } else { // use cookie
                credentials = new Instance.Credentials("", cookie);
            }
        }

        if (credentials != null && !doForce) {
            return credentials;
        } else { // credentials are missing or a new prompt is forced

            if (o365BrowserAuthentication) {
                // When offline, a user name and password of "" are returned. submitInstance
                // reports that pair with the outbox toast.
                if (!ConnectionMonitor.isDeviceConnected(context))
                    return new Instance.Credentials("", "");
                HttpWebServer wrRequest = new HttpWebServer(submitUrl); // call current url
                try {
                    wrRequest.getContent(null);
                    // Only a 403 from the probe keeps the browser sign-in. Any other status, or a
                    // failed probe, falls back to the Credentials dialog.
                    o365BrowserAuthentication = wrRequest.getStatusCode() == 403 ? true : false;
                } catch (Exception ex) {
                    o365BrowserAuthentication = false;
                }
            }

            if (o365BrowserAuthentication) {
                // Only one browser sign-in runs at a time. A second query while it is open gets a
                // toast instead.
                if (!getCredentialsO365Browser) {
                    o365Authentication = true;
                    context.setActivityResult(this);
                    Intent intent = new Intent(context, O365Browser.class);
                    Bundle extras = new Bundle();
                    extras.putString("url", submitUrl);
                    intent.putExtras(extras);
                    context.saveOnStop = false;
                    context.startActivityForResult(intent, Form.AFTER_OPEN_CREDENTIALS_O365);
                    getCredentialsO365Browser = true;
                } else {
                    CustomToast.create(context, context.getString(R.string.form_MultipleQueriesFC), CustomToast.ToastType.Info, true);
                }
            } else {
                context.setActivityResult(this);
                Intent intent = new Intent(context, Credentials.class);
                Bundle extras = new Bundle();
                extras.putString("url", submitUrl);

                // Service connections tell the dialog that authentication is not required.
                if (fromServiceConnection) {
                    extras.putBoolean("authnotrequired", true);
                }

                // With isSharepointSubmit, the flag is true only for the SharePoint, web service,
                // HTTP handler and Salesforce submit types. Other callers always pass true.
                if (isSharepointSubmit) {
                    extras.putBoolean("issharepointsubmit", (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT)
                            || instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE) || instance.getSubmitType()
                            .equals(Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER) || instance.getSubmitType().equals(
                                    Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE)));
                } else {
                    extras.putBoolean("issharepointsubmit", true);
                }
                // The value 3 is handed to the Credentials activity as the "resultcode" extra.
                extras.putInt("resultcode", 3);
                // Earlier credentials prefill the dialog. The field is then cleared, so only what
                // onSaveCredentials stores during this dialog is returned.
                if (shpCredentials != null) {
                    extras.putString("username", shpCredentials.getUserName());
                    extras.putString("password", shpCredentials.getPassword());
                }
                shpCredentials = null;
                intent.putExtras(extras);
                context.saveOnStop = false;
                context.startActivityForResult(intent, Form.AFTER_OPEN_CREDENTIALS_DIALOG);
                try {
                    synchronized (this) {
                        wait();
                    }
                } catch (InterruptedException e) {

                }
                context.saveOnStop = true;
                context.removeActivityResult(this);
            }
        }
        return shpCredentials;
    }

    @Override
    @JavascriptInterface
    public void onSaveCredentials(Instance.Credentials shpCredentials, boolean saveQueryCredentials) {
        this.shpCredentials = shpCredentials;
        this.saveQueryCredentials = saveQueryCredentials;
    }

    /**
     * Opens the Calendar activity with the current value and blocks until notified. If the date
     * was changed, it returns "yyyy-MM-dd" built from the picked parts; otherwise it returns the
     * input unchanged.
     */
    @JavascriptInterface
    public String getDate(String strDate) {
        Calendar.setCalendar(strDate);
        Calendar.setCaller(this);

        Intent intent = new Intent(this.context, Calendar.class);
        context.saveOnStop = false;
        this.context.startActivity(intent);
        // notify() wakes any thread already waiting on this object before this call starts waiting
        // itself.
        synchronized (this) {
            notify();
        }
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        context.saveOnStop = true;

        String res = strDate;
        // The month is written as getMonth() + 1, so a month of 0 becomes "01". Each part is
        // zero-padded to its width.
        if (Calendar.isUpdateDate()) {
            res = String.format("%04d-%02d-%02d", Calendar.getYear(), Calendar.getMonth() + 1, Calendar.getDay());
        }
        return res;
    }

    /**
     * Opens the Time activity and blocks until notified. A timeFormat of -1 selects the 24-hour
     * picker, and any other value the 12-hour one.
     */
    @JavascriptInterface
    public String getTime(String strTime, int timeFormat) {
        Time.setTime(strTime);
        Time.setIs24HFormat((timeFormat == -1) ? true : false);
        Time.setCaller(this);

        Intent intent = new Intent(this.context, Time.class);
        context.saveOnStop = false;
        this.context.startActivity(intent);
        synchronized (this) {
            notify();
        }
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        context.saveOnStop = true;

        String res = strTime;
        if (Time.isUpdateTime()) {
            // Each part is padded to two digits, so 9, 5 and 0 give "09:05:00". When the time was
            // not updated, the input is returned unchanged.
            res = String.format("%02d:%02d:%02d", Time.getHour(), Time.getMinute(), Time.getSecond());
        }
        return res;
    }

    /**
     * Passes the method code and user action to the crash notifier while this object's monitor is
     * held; notifyCrashAbort stops it the same way.
     */
    @JavascriptInterface
    public void notifyCrash(int methodCall, int usrAction) {
        synchronized (this) {
            browserCrashNotifier.startNotification(methodCall, usrAction);
        }
    }

    @JavascriptInterface
    public void notifyCrashAbort() {
        synchronized (this) {
            browserCrashNotifier.abort();
        }
    }

    /**
     * Reports a page crash on the UI thread: it lowers the splash counter and shows a message for
     * the method code (0 load, 1 repeating insert, 2 view switch, 3 default values). Any other
     * code leaves the message empty.
     */
    @Override
    @JavascriptInterface
    public void onReceive(final int methodCall) {
        handler.post(new Runnable() {
            public void run() {
                showProgressDialog(false);

                String methodMessage = "";
                switch (methodCall) {
                    case 0:
                        methodMessage = context.getString(R.string.form_browserCrashed_onLoad);
                        break;

                    case 1:
                        methodMessage = context.getString(R.string.form_browserCrashed_onInsertRepeating);
                        break;

                    case 2:
                        methodMessage = context.getString(R.string.form_browserCrashed_onSwitchView);
                        break;

                    case 3:
                        methodMessage = context.getString(R.string.form_browserCrashed_onSettingDefaultValues);
                        break;
                }
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setMessage(methodMessage);
                alertDialog.setTitle(context.getText(R.string.app_name));
                alertDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));

                alertDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(R.string.btnValue_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.post(new Runnable() {
                            public void run() {
                                // Pressing OK calls the form's dismissProgressDialog(true) for
                                // every code except 3.
                                if (methodCall != 3) {
                                    context.dismissProgressDialog(true);
                                }
                            }
                        });
                    }
                });
                alertDialog.show();
            }
        });
    }

    /**
     * Stores the page's email submit settings on the form application and marks them loaded.
     */
    @JavascriptInterface
    public void setValuesToEmailSubmit(String to, String cc, String bcc, String subject, String message,
                                       boolean hasXml, String xmlSubmit, boolean hasHtml, String htmlSubmit, boolean hasPdf, String pdfSubmit) {
        EllefenApplication ellefenApp = instance.getEllefenApp();
        ellefenApp.setEmailSubmitTo(to);
        ellefenApp.setEmailSubmitCc(cc);
        ellefenApp.setEmailSubmitBcc(bcc);
        ellefenApp.setEmailSubmitSubject(subject);
        ellefenApp.setEmailSubmitIntro(message);
        ellefenApp.setEmailInstanceLoaded(true);
        // An attachment flag changes only when its matching has... argument is true. It then
        // becomes true only for the value "yes".
        if (hasXml)
            instance.setHasXmlAttachment(xmlSubmit.equals("yes") ? true : false);
        if (hasHtml)
            instance.setHasHtmlAttachment(htmlSubmit.equals("yes") ? true : false);
        if (hasPdf)
            instance.setHasPdfAttachment(pdfSubmit.equals("yes") ? true : false);
    }

    /**
     * Runs a REST query and returns its body, "" on failure, or "o365Authentication" when the
     * browser sign-in was opened. A first 401, 403 or 403-FBA asks for credentials and tries once
     * more. If the second try still gets 401 or 403, the credentials are removed, the error is
     * shown modally, and invalid credentials repeat the call with doForce true.
     */
    @JavascriptInterface
    public String callRestQuery(String submitUrl, boolean doForce, boolean skipCache) {
        if (ConnectionMonitor.isDeviceConnected(context)) {
            String details = null;
            boolean showProgressDialog = false;
            boolean dialogDismissed = false;
            try {
                String[] resultRest = asyncCallRestQuery(submitUrl, null, skipCache);
                if (resultRest[1].equals("200")) {
                    dismissProgressDialogQuery();
                    return resultRest[0];
                } else if (resultRest[1].equals("401") || resultRest[1].equals("403") || resultRest[1].equals("403-FBA")) {
                    dismissProgressDialogQuery();
                    String authUrl = submitUrl;
                    // Credentials are looked up by the URL without its query string: "a/b?c=1"
                    // uses "a/b".
                    if (submitUrl.contains("?")) {
                        authUrl = submitUrl.substring(0, submitUrl.indexOf("?"));
                    }
                    Instance.Credentials credentials = getCredentials(authUrl, doForce, false, false);

                    if (credentials != null) {
                        instance.setCredentials(credentials);
                    } else {
                        if (o365Authentication) {
                            dismissProgressDialogQuery();
                            return "o365Authentication";
                        } else
                            return "";
                    }

                    resultRest = asyncCallRestQuery(submitUrl, credentials, skipCache);
                    // Any status other than 401 or 403 on the second try, including other error
                    // codes, returns that response's body.
                    if (!resultRest[1].equals("401") && !resultRest[1].equals("403")) {
                        if (resultRest[1].equals("-1")) {
                            MessageBox.show(context, context.getString(R.string.form_queryCancelled));
                        } else if (saveQueryCredentials) {
                            instance.insertNewCredentials(authUrl);
                        }
                        dismissProgressDialogQuery();
                        return resultRest[0];
                    } else {
                        instance.removeCredentials(authUrl);
                        dismissProgressDialogQuery();
                        dialogDismissed = true;
                        Instance.SubmitErrCode errCode = Utils.getErrorMessage(Integer.parseInt(resultRest[1]));
                        String msgError = instance.getErrorMessage(errCode, context);
                        ModalMessageBox.setCaller(this);
                        ModalMessageBox.setMessage(msgError);
                        Intent intent = new Intent(context, ModalMessageBox.class);
                        context.saveOnStop = false;
                        context.startActivityForResult(intent, 0);
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        context.saveOnStop = true;
                        if (errCode.equals(Instance.SubmitErrCode.errInvalidCredentials)) {
                            return callRestQuery(submitUrl, true, skipCache);
                        }
                        return "";
                    }
                } else if (resultRest[1].equals("-1")) {
                    MessageBox.show(context, context.getString(R.string.form_queryCancelled));
                } else {
                    // Any other first status, such as 500, shows the code and logs the body.
                    MessageBox.show(context, "Rest query method failed with code: " + resultRest[1]);
                    Log.e(getClass().toString(), "callRestQuery call failed with details: " + resultRest[0]);
                }
                dismissProgressDialogQuery();
                return "";
            } catch (Exception ex) {
                Log.e(getClass().toString(), "callRestQuery call failed");
                ex.printStackTrace();
                showProgressDialog = !dialogDismissed;
                details = ex.toString();
            } finally {
                if (showProgressDialog)
                    dismissProgressDialogQuery();
                if (details != null)
                    MessageBox.show(context, details);
            }
            return "";
        } else {
            CustomToast.create(context, R.string.form_QueryOffline, CustomToast.ToastType.Info, true);
            return "";
        }
    }

    /**
     * Runs a Salesforce query or method with the credentials stored under "urn:salesforce" and
     * returns its result. The path "<fileName>_query.xml" in the form folder is passed to
     * getSalesforceItems; a name outside the folder throws and is reported by the catch.
     */
    @JavascriptInterface
    public String callSalesforceWebService(String accountOrClassName, String queryOrMethodName, String fileName, boolean doForce) {
        final String authUrl = "urn:salesforce";
        // The dialog is cancelable but has no listener, so cancelling only closes it and the work
        // carries on.
        handler.post(new Runnable() {
            public void run() {
                if (transparentSpSc != null) {
                    transparentSpSc.dismiss();
                }
                progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                        context.getText(R.string.form_Query), true, true, null);
                progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
            }
        });

        boolean showProgressDialog = false;
        boolean dialogDismissed = false;
        String details = null;
        try {
            Instance.Credentials credentials = getCredentials(authUrl, doForce, false, false);

            if (credentials != null) {
                instance.setCredentials(credentials);

                SalesForce salesforce = new SalesForce(context);
                String result = salesforce.getSalesforceItems(credentials.getUserName(), credentials.getPassword(),
                        queryOrMethodName, accountOrClassName,  resolveFormPath(fileName + "_query.xml"));

                // A null error message from SalesForce means success.
                if (salesforce.getErrorMessage() == null) {
                    if (saveQueryCredentials)
                        instance.insertNewCredentials(authUrl);
                    dismissProgressDialogQuery();
                    return result;
                } else {
                    instance.removeCredentials(authUrl);
                    dismissProgressDialogQuery();
                    dialogDismissed = true;
                    ModalMessageBox.setCaller(this);
                    ModalMessageBox.setMessage(salesforce.getErrorMessage());
                    Intent intent = new Intent(context, ModalMessageBox.class);
                    context.saveOnStop = false;
                    context.startActivityForResult(intent, 0);
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    context.saveOnStop = true;
                    // Only an "ERROR: INVALID_LOGIN" message repeats the call with a forced
                    // prompt. Other errors return "" after the message box.
                    if (salesforce.getErrorMessage().startsWith("ERROR: INVALID_LOGIN")) {
                        return callSalesforceWebService(accountOrClassName, queryOrMethodName, fileName, true);
                    }
                    return "";
                }
            } else {
                dismissProgressDialogQuery();
                return "";
            }
        } catch (Exception ex) {
            Log.e(getClass().toString(), "callSalesforceWebService call failed");
            ex.printStackTrace();
            showProgressDialog = !dialogDismissed;
            details = ex.toString();
        } finally {
            if (showProgressDialog)
                dismissProgressDialogQuery();
            if (details != null)
                MessageBox.show(context, details);
        }
        return "";
    }

    /**
     * Asks whether to save the draft and returns 0 to save, 1 not to save, or 2 to cancel. Cancel
     * also restarts the page and sets the form's cancelSave, which generateFilesFromBase64Fields
     * checks and setSaveTemplate reports.
     */
    @JavascriptInterface
    public int showSaveDialog() {
        // When the form already requested a save through performSave, the flag is used up and 0 is
        // returned without a dialog.
        if (!context.performSave) {
            ModalDialogBoxSaveDraft.setCaller(this);
            ModalDialogBoxSaveDraft.setMessage(context.getString(R.string.form_draftSaved));
            Intent intent = new Intent(context, ModalDialogBoxSaveDraft.class);
            context.saveOnStop = false;
            // the "Don't close" button is disabled when a new instance follows the save
            ModalDialogBoxSaveDraft.setDisableDontCloseButton(context.newAfterSave);
            // The "Don't close" button state is set above before the dialog starts; the bridge
            // thread waits below until notified.
            context.startActivityForResult(intent, 0);
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            switch (ModalDialogBoxSaveDraft.getDialogResult()) {
                case SAVE:
                    context.cancelSave = false;
                    return 0; // we notify the caller that we want the instances to be saved

                case DONT_SAVE:
                    context.cancelSave = false;
                    return 1;

                case CANCEL:
                    restartForm();
                    context.cancelSave = true;
                    return 2;
            }
        } else {
            context.performSave = false;
            return 0;
        }
        // Any other dialog result falls through to 1.
        return 1;
    }

    @JavascriptInterface
    public String getProxyPageInfoMessage() {
        return context.getString(R.string.form_proxyPageInfoMessage);
    }

    /**
     * Fetches the users for a SharePoint URL, lets the user pick in the SharepointUsers activity,
     * and returns the selection string. Returns "" on failure or when offline, and
     * "o365Authentication" when the browser sign-in was opened.
     */
    @JavascriptInterface
    public String getSharepointUsers(String submitURL, boolean automatic, boolean isWebService, boolean doForce) {
        if (ConnectionMonitor.isDeviceConnected(context)) {
            String details = null;
            boolean showProgressDialog = false;
            boolean dialogDismissed = false;
            try {
                Instance.Credentials credentials = getCredentials(submitURL, doForce, true, false);

                if (credentials != null) {
                    instance.setCredentials(credentials);
                } else {
                    if (o365Authentication) {
                        dismissProgressDialogQuery();
                        return "o365Authentication";
                    }
                    return "";
                }

                showProgressDialogQuery();
                SharepointUsersQuery shpQuery = new SharepointUsersQuery(submitURL);
                String[] result = shpQuery.call(context, credentials.getUserName(), credentials.getPassword(), isWebService);
                // The status is compared with "200", the string form of HTTP_OK.
                if (!result[1].equals(String.valueOf(HttpURLConnection.HTTP_OK))) {
                    instance.removeCredentials(submitURL);
                    dismissProgressDialogQuery();
                    dialogDismissed = true;
                    Instance.SubmitErrCode errCode = Utils.getErrorMessage(Integer.parseInt(result[1]));
                    String msgError = instance.getErrorMessage(errCode, context);
                    ModalMessageBox.setCaller(this);
                    ModalMessageBox.setMessage(msgError);
                    Intent intent = new Intent(context, ModalMessageBox.class);
                    context.saveOnStop = false;
                    context.startActivityForResult(intent, 0);
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    context.saveOnStop = true;
                    if (errCode.equals(Instance.SubmitErrCode.errInvalidCredentials)) {
                        return getSharepointUsers(submitURL, automatic, isWebService, true);

                    }
                    return "";
                } else {
                    if (saveQueryCredentials)
                        instance.insertNewCredentials(submitURL);

                    // Parses the response body into users. A null list means the body could not be
                    // read, and a message is shown.
                    ArrayList<SharepointUsers.SharepointUser> sharepointUsersList = SharepointUsers.SharepointUser.getSharepointUsers(result[0]);

                    dismissProgressDialogQuery();
                    if (sharepointUsersList != null) {
                        SharepointUsers.setCaller(this);
                        SharepointUsers.setUsersList(sharepointUsersList);
                        SharepointUsers.setHeaderText(submitURL);
                        // automatic allows more than one user to be picked.
                        SharepointUsers.setAllowMultiple(automatic);

                        Intent intent = new Intent(context, SharepointUsers.class);
                        context.saveOnStop = false;
                        context.startActivityForResult(intent, 0);
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        context.saveOnStop = true;

                        // The selection is read from SharepointUsers after this thread is woken.
                        String users = SharepointUsers.getSelectedUsers();
                        Log.i("GetSharePointUsers", users);
                        dismissProgressDialogQuery();
                        return users;
                    } else {
                        MessageBox.show(context, context.getString(R.string.form_sharepointUsersBadStringResult));
                        dismissProgressDialogQuery();
                        return "";
                    }
                }
            } catch (Exception ex) {
                Log.e(getClass().toString(), "Sharepoint users call failed");
                ex.printStackTrace();
                showProgressDialog = !dialogDismissed;
                details = ex.toString();
            } finally {
                if (showProgressDialog) {
                    dismissProgressDialogQuery();
                }
                if (details != null)
                    MessageBox.show(context, details);
            }
            return "";
        } else {
            CustomToast.create(context, R.string.form_QueryOffline, CustomToast.ToastType.Info, true);
            return "";
        }
    }

    /**
     * Returns the form's cancelSave flag as showSaveDialog last set it.
     */
    @JavascriptInterface
    public boolean setSaveTemplate() {
        return context.cancelSave;
    }

    @JavascriptInterface
    public String getDataConnectionName() {
        return dataConnectionName;
    }

    @JavascriptInterface
    public void setDataConnectionName(String dataConnectionName) {
        this.dataConnectionName = dataConnectionName;
    }

    /**
     * Only the exact string "true" counts as true.
     */
    @JavascriptInterface
    public void setDataConnectionFromDesignerValue(String dataConnectionFromDesignerValue) {
        this.instance.setDataConnectionFromDesignerValue(dataConnectionFromDesignerValue.equals("true"));
    }

    @JavascriptInterface
    public String getCtrlIdSubmitButtonForChangeView() {
        return ctrlIdSubmitButtonForChangeView;
    }

    @JavascriptInterface
    public void setCtrlIdSubmitButtonForChangeView(String ctrlIdSubmitButtonForChangeView) {
        this.ctrlIdSubmitButtonForChangeView = ctrlIdSubmitButtonForChangeView;
    }

    @JavascriptInterface
    public String getCtrlIdSubmitButtonForAssignment() {
        return ctrlIdSubmitButtonForAssignment;
    }

    @JavascriptInterface
    public void setCtrlIdSubmitButtonForAssignment(String ctrlIdSubmitButtonForAssignment) {
        this.ctrlIdSubmitButtonForAssignment = ctrlIdSubmitButtonForAssignment;
    }

    @JavascriptInterface
    public String getCtrlIdQueryButtonForAssignment() {
        return ctrlIdQueryButtonForAssignment;
    }

    @JavascriptInterface
    public void setCtrlIdQueryButtonForAssignment(String ctrlIdQueryButtonForAssignment) {
        this.ctrlIdQueryButtonForAssignment = ctrlIdQueryButtonForAssignment;
    }

    @JavascriptInterface
    public String getCtrlIdQueryButtonForQuery() {
        return ctrlIdQueryButtonForQuery;
    }

    @JavascriptInterface
    public void setCtrlIdQueryButtonForQuery(String ctrlIdQueryButtonForQuery) {
        this.ctrlIdQueryButtonForQuery = ctrlIdQueryButtonForQuery;
    }

    @JavascriptInterface
    public String getSubmitUrl() {
        return submitUrl;
    }

    @JavascriptInterface
    public void setSubmitUrl(String submitUrl) {
        this.submitUrl = submitUrl;
    }

    @JavascriptInterface
    public String getSubmitType() {
        return submitType;
    }

    @JavascriptInterface
    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    @JavascriptInterface
    public String isOwerwriteAllowed() {
        return overwriteAllowed;
    }

    @JavascriptInterface
    public void setOverwriteAllowed(String overwriteAllowed) {
        this.overwriteAllowed = overwriteAllowed;
    }

    /**
     * Maps the connection name from setSubmitType to a submit type, ignoring case.
     * "WebServiceSubmit" gives SUBMIT_TYPE_WEBSERVICE; "DavAdapterSubmit" and any unknown name
     * give SUBMIT_TYPE_SHAREPOINT.
     */
    private Form.SubmitTypes getSubmitTypeForConnection() {
        Form.SubmitTypes submitType = Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT;
        String stSubmitType = this.submitType.toLowerCase();

        if (stSubmitType.equals("davadaptersubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT;
        } else if (stSubmitType.equals("webservicesubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE;
        } else if (stSubmitType.equals("emailsubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_EMAIL;
        } else if (stSubmitType.equals("sms")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_SMS;
        } else if (stSubmitType.equals("usehttphandler")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;
        } else if (stSubmitType.equals("googlesubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_GOOGLE;
        } else if (stSubmitType.equals("zapiersubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_ZAPIER;
        } else if (stSubmitType.equals("salesforcesubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE;
        } else if (stSubmitType.equals("onedrivesubmit")) {
            submitType = Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE;
        }
        return submitType;
    }

    @JavascriptInterface
    public boolean formIsDispatch() {
        return instance.getEllefenApp().isDispatch();
    }

    @JavascriptInterface
    public String getTaskCompletedField() {
        return instance.getEllefenApp().getDispatchTaskCompletedField();
    }

    @JavascriptInterface
    public String getTaskCompletedValue() {
        return instance.getEllefenApp().getDispatchTaskCompletedValue();
    }

    /**
     * Only dispatch forms compare names. Every other form returns false.
     */
    @JavascriptInterface
    public boolean instanceNameChanged(String instanceName) {
        if (instance.getEllefenApp().isDispatch()) {
            return !instance.getName().equals(instanceName);
        }
        return false;
    }

    @JavascriptInterface
    public boolean hasConnectivity() {
        return ConnectionMonitor.isDeviceConnected(context);
    }

    @JavascriptInterface
    public void setMethodQuery(String methodQuery) {
        this.methodQuery = methodQuery;
    }

    @JavascriptInterface
    public void setMethodParam1(String methodParam1) {
        this.methodParam1 = methodParam1;
    }

    @JavascriptInterface
    public void setMethodParam2(String methodParam2) {
        this.methodParam2 = methodParam2;
    }

    @JavascriptInterface
    public void setMethodParam3(String methodParam3) {
        this.methodParam3 = methodParam3;
    }

    @JavascriptInterface
    public void setMethodParam4(String methodParam4) {
        this.methodParam4 = methodParam4;
    }

    @JavascriptInterface
    public void setMethodParam5(String methodParam5) {
        this.methodParam5 = methodParam5;
    }

    /**
     * On the UI thread, either starts a save through the form with a new instance requested
     * afterwards, or finishes the activity without saving.
     */
    @JavascriptInterface
    public void closeDocument(final boolean showPrompt) {
        handler.post(new Runnable() { // main UI thread
            @Override
            public void run() {
                if (showPrompt) {
                    savingInstance = true;
                    context.newAfterSave = true;
                    context.performSave = false;
                    context.saveForm(true);
                } else {
                    savingInstance = false;
                    context.finish();
                }
            }
        });
    }

    @JavascriptInterface
    public void savePrintViewContent(String content) {
        try {
            saveFile(INSTANCE_TO_PRINT, content);
        } catch (Exception ex) {
            Log.e(this.getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    /**
     * Scans the system features reported by the package manager for an exact name match, skipping
     * entries without a name. Returns false when none matches.
     */
    private boolean checkForAvailableFeatures(String featureName) {
        PackageManager pm = context.getPackageManager();
        FeatureInfo[] featureInfos = pm.getSystemAvailableFeatures();
        for (FeatureInfo info : featureInfos) {
            if (info != null && info.name != null && info.name.equals(featureName))
                return true;
        }
        return false;
    }

    @JavascriptInterface
    public boolean isWideScreen() {
        return Utils.isWideScreen(context);
    }

    @JavascriptInterface
    public String getOrgAdmin() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        return currentUser.getAdminEmail();
    }

    @JavascriptInterface
    public String getFormName() {
        return instance.getEllefenApp().getName();
    }

    /**
     * Opens HyperlinkBox with the address and text and blocks until notified.
     */
    @JavascriptInterface
    public String setHyperlinkValues(String address, String text) {
        HyperlinkBox.setCaller(this);
        HyperlinkBox.setAddress(address);
        HyperlinkBox.setText(text);
        Intent intent = new Intent(this.context, HyperlinkBox.class);
        context.saveOnStop = false;
        this.context.startActivity(intent);
        synchronized (this) {
            notify();
        }
        try {
            synchronized (this) {
                wait();
            }
        } catch (InterruptedException e) {
        }
        context.saveOnStop = true;

        // Returns "address,text" from the box, or null when either value is null.
        return (HyperlinkBox.getAddress() != null && HyperlinkBox.getText() != null) ?
                (HyperlinkBox.getAddress() + "," + HyperlinkBox.getText()) : null;
    }

    /**
     * Called after the mail app returns. The instance is deleted from the user's folder for this
     * form, and saveOnStop is turned off.
     */
    @Override
    public void OnAfterSendEmail() {
        CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        String path = String.format("%s/%s", currentUser.getPath(context), instance.getEllefenApp().getName());
        // Dispatch instances are removed with deleteInstanceAfterSubmit, and all others with
        // deleteInstance.
        if (instance.getEllefenApp().isDispatch()) {
            instance.deleteInstanceAfterSubmit(path);
        } else {
            instance.deleteInstance(context, path, false);
        }
        context.saveOnStop = false;
    }

    /**
     * Formats a "year-month-day" string for the default locale. "short date" uses the locale's
     * short pattern with one field widened, "long date" uses the full style, and "year month"
     * gives the year, a space and the full month name.
     */
    @JavascriptInterface
    public String getLocaleFormattedDate(String sourceDate, String format) {
        String finalDate = sourceDate;
        String[] arDate = sourceDate.split("-");
        // Any other format, a string without exactly three '-' parts, or a number that fails to
        // parse returns the input unchanged.
        if (arDate.length == 3) {
            try {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                // The month part is 1-based and is turned into Calendar's 0-based month, so a
                // month part of 1 becomes Calendar month 0.
                cal.set(Integer.parseInt(arDate[0].toString()), Integer.parseInt(arDate[1].toString()) - 1, Integer.parseInt(arDate[2].toString()));

                if (format.equals("short date")) {
                    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
                    // Builds a regex for a standalone pair of the locale's pattern character at
                    // index 1 and replaces it with four of that character, which widens that field
                    // of the short pattern.
                    final String oldPattern = "\\b" + sdf.getDateFormatSymbols().getLocalPatternChars().charAt(1) + sdf.getDateFormatSymbols().getLocalPatternChars().charAt(1) + "\\b"; // \bMM\b

                    String newPattern = sdf.getDateFormatSymbols().getLocalPatternChars().charAt(1)
                            + "" + sdf.getDateFormatSymbols().getLocalPatternChars().charAt(1) + ""
                            + sdf.getDateFormatSymbols().getLocalPatternChars().charAt(1) + ""
                            + sdf.getDateFormatSymbols().getLocalPatternChars().charAt(1);
                    // replace "MM" with "MMMM"
                    sdf.applyLocalizedPattern(sdf.toLocalizedPattern().replaceAll(oldPattern, newPattern));
                    finalDate = sdf.format(cal.getTime());
                } else if (format.equals("long date")) {
                    // FULL style includes the weekday name in most locales.
                    DateFormat sdf = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
                    finalDate = sdf.format(cal.getTime());
                } else if (format.equals("year month")) {
                    // The month name comes from Calendar.getDisplayName in the long style for the
                    // default locale.
                    finalDate = String.valueOf(String.valueOf(cal.get(java.util.Calendar.YEAR)) + " " + cal.getDisplayName(java.util.Calendar.MONTH, java.util.Calendar.LONG, Locale.getDefault()));
                }
            } catch (Exception ex) {}
        }
        return finalDate;
    }

    /**
     * monthIndex is a 0-based index into the DateFormatSymbols month names, so 0 gives the first
     * month's full name. An index outside the array throws.
     */
    @JavascriptInterface
    public String getLocaleMonth(int monthIndex) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return sdf.getDateFormatSymbols().getMonths()[monthIndex];
    }

    /**
     * getWeekdays is indexed by the Calendar day constants, 1 for Sunday through 7 for Saturday.
     * Index 0 holds an empty string.
     */
    @JavascriptInterface
    public String getLocaleWeekday(int dayIndex) {
        SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        return sdf.getDateFormatSymbols().getWeekdays()[dayIndex];
    }

    /**
     * Decodes Base64 text and writes the bytes to a form-folder file. A rejected name is logged,
     * and nothing is written.
     */
    @JavascriptInterface
    public void saveBase64ToFile(String fileName, String base64Content) {
        try {
            byte[] photo = Utils.base64ToBytes(base64Content);
            ByteArrayInputStream imageStream = new ByteArrayInputStream(photo);
            Utils.copyFile(imageStream, resolveFormPath(fileName));
        } catch (IOException e) {
            Log.e(getClass().toString(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * Asks whether to clear the picture and blocks until the modal dialog returns.
     */
    @JavascriptInterface
    public int confirmClearPicture() {
        ModalDialogBox.setCaller(this);
        ModalDialogBox.setMessage(context.getString(R.string.form_confirmationClearPicture));
        Intent intent = new Intent(context, ModalDialogBox.class);
        context.saveOnStop = false;
        context.startActivityForResult(intent, 0);
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        context.saveOnStop = true;

        int dialogResult = 1; // 0 = the user clicks Yes to delete the picture, 1 = the user clicks No, do not delete the picture
        // The dialog's SAVE result maps to 1 and DONT_SAVE to 0. Any other result keeps 1, so the
        // picture stays unless the user confirms.
        switch (ModalDialogBox.getDialogResult()) {
            case SAVE:
                dialogResult = 1;
                break;
            case DONT_SAVE:
                dialogResult = 0;
                break;
        }
        return dialogResult;
    }

    @JavascriptInterface
    public boolean isOpenExisting() {
        return Form.isOpenExisting;
    }

    @JavascriptInterface
    public void deleteInstance() {
        GlobalVariables globalVars = (GlobalVariables) context.getApplicationContext();
        final CurrentUser currentUser = globalVars.getCurrentUser();
        String path = String.format("%s/%s", currentUser.getPath(context), instance.getEllefenApp().getName());
        instance.deleteInstance(context, path, false);
    }

    /**
     * The check ignores case, so "Yes" and "yes" mark the default connection. Anything else clears
     * the flag.
     */
    @JavascriptInterface
    public void setDefaultSubmit(String isDefaultSubmit) {
        this.isDefaultSubmit = isDefaultSubmit.toLowerCase().equals("yes") ? true : false;
    }

    @JavascriptInterface
    public void setIsNewInstance(boolean isNewInstance) {
        this.instance.setNew(isNewInstance);
    }

    /**
     * Reads a connection file through callRestQuery without forcing a prompt and with the cache
     * skipped.
     */
    @JavascriptInterface
    public String getUdcx(String submitUrl) {
        return callRestQuery(submitUrl, false, true);
    }

    /**
     * Fetches a chart through callExcelRest. On success, the session cookie is copied into the
     * WebView cookie store for the chart's host, and then the page is asked to refresh its images.
     */
    @JavascriptInterface
    public String getChartImage(String sUrl) {
        String result = callExcelRest(sUrl);
        // Nothing is copied on an empty result or while the browser sign-in is pending.
        if (!result.equals("") && !result.equals("o365Authentication")) {
            handler.post(new Runnable() {
                public void run() {
                    final String cookie = instance.getCredentials().getPassword(); // password contains the session cookieId
                    CookieSyncManager.createInstance(context);
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    try {
                        URL url = new URL(sUrl);
                        cookieManager.removeAllCookie();

                        String[] cookies = cookie.split(";");
                        for (int i = 0; i < cookies.length; ++i) {
                            cookieManager.setCookie(String.format("%s://%s", url.getProtocol(), url.getHost()), cookies[i]);
                        }
                        CookieSyncManager.getInstance().sync();
                        webView.loadUrl("javascript:refreshImagesFromSharePoint()");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
        return result;
    }

    /**
     * Runs an Excel REST request and returns its body, "" on failure, or "o365Authentication" when
     * the browser sign-in was opened. A 401 or 403 clears every cached cookie, removes the
     * credentials and shows the error; invalid credentials retry.
     */
    private String callExcelRest(final String sUrl) {
        if (ConnectionMonitor.isDeviceConnected(context)) {
            String details = null;
            boolean showProgressDialog = false;
            boolean dialogDismissed = false;
            try {
                final ExcelRest excelRest = new ExcelRest(this, sUrl);

                handler.post(new Runnable() {
                    public void run() {
                        if (transparentSpSc != null) {
                            transparentSpSc.dismiss();
                        }
                        DialogInterface.OnCancelListener dialogInterface = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                excelRest.abortCall();
                            }
                        };

                        progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                                context.getText(R.string.form_Query), true, true, dialogInterface);
                        progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
                    }
                });

                // The site URL is the text before "/_vti_bin/ExcelRest.aspx":
                // "site/_vti_bin/ExcelRest.aspx/x" gives "site". If the marker is missing,
                // substring throws and the catch reports it.
                String authUrl = sUrl.substring(0, sUrl.indexOf("/_vti_bin/ExcelRest.aspx"));
                // A cookie cached for the site skips the credential lookup. The call is then made
                // with a null NTCredentials and the cookie.
                String cookie = cookies.get(authUrl);
                Instance.Credentials credentials = null;
                if (cookie == null)
                    credentials = getCredentials(authUrl, false, false, false);

                if (cookie != null || credentials != null) {
                    NTCredentials ntCredentials = null;
                    if (credentials != null) {
                        instance.setCredentials(credentials);
                        String userName = credentials.getUserName();
                        String password = credentials.getPassword();
                        String domain = "";
                        String[] parts = userName.split("\\\\");
                        if (parts.length > 1) {
                            userName = parts[1];
                            domain = parts[0];
                        }
                        ntCredentials = new NTCredentials(userName, password, "", domain);
                    }
                    // The call blocks until done. On success it returns a third entry holding the
                    // new cookie.
                    String[] resultExcelRest = excelRest.synchronizedCall(ntCredentials, cookie);
                    if (!resultExcelRest[1].equals("401") && !resultExcelRest[1].equals("403")) {
                        if (resultExcelRest[1].equals("-1")) {
                            MessageBox.show(context, context.getString(R.string.form_queryCancelled));
                        } else {
                            if (saveQueryCredentials)
                                instance.insertNewCredentials(authUrl);
                            // the cookie is at index 2; a failed call returns only two entries
                            if (resultExcelRest.length > 2)
                                cookies.put(authUrl, resultExcelRest[2]);
                        }
                        dismissProgressDialogQuery();
                        return resultExcelRest[0];
                    } else {
                        // Clearing the whole cookie table means the next call for any site asks
                        // for credentials again.
                        cookies.clear();
                        instance.removeCredentials(authUrl);
                        dismissProgressDialogQuery();
                        dialogDismissed = true;
                        Instance.SubmitErrCode errCode = Utils.getErrorMessage(Integer.parseInt(resultExcelRest[1]));
                        String msgError = instance.getErrorMessage(errCode, context);
                        ModalMessageBox.setCaller(this);
                        ModalMessageBox.setMessage(msgError);
                        Intent intent = new Intent(context, ModalMessageBox.class);
                        context.saveOnStop = false;
                        context.startActivityForResult(intent, 0);
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        context.saveOnStop = true;
                        if (errCode.equals(Instance.SubmitErrCode.errInvalidCredentials)) {
                            return callExcelRest(sUrl);
                        }
                        return "";
                    }
                } else {
                    if (o365Authentication) {
                        dismissProgressDialogQuery();
                        return "o365Authentication";
                    } else
                        return "";
                }
            } catch (Exception ex) {
                Log.e(getClass().toString(), "callExcelRest call failed");
                ex.printStackTrace();
                showProgressDialog = !dialogDismissed;
                details = ex.toString();
            } finally {
                if (showProgressDialog)
                    dismissProgressDialogQuery();
                if (details != null)
                    MessageBox.show(context, details);
            }
            return "";
        } else { // offline
            CustomToast.create(context, R.string.form_ExcelRest, CustomToast.ToastType.Info, true);
            return "";
        }
    }

    /**
     * Sends a delete through callWebService and reads the SharePoint result. ErrorCode 0x00000000
     * calls the form's dismissProgressDialog(true); any other code shows ErrorText in a toast. An
     * empty result restarts the page at once.
     */
    @JavascriptInterface
    public void deleteMDSInstance(String url, String methodName, String soapEnvelope) {
        String result = callWebService(url, methodName, soapEnvelope, false);
        if (result.equals(""))
            restartForm();
        else {
            try {
                Document doc = XPathParser.loadXmlDoc(result);
                XPathParser xpath = new XPathParser();
                xpath.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
                xpath.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/");
                NodeList nodes = xpath.selectNodes(doc, "//ns:Result/ns:ErrorCode");
                // Only a single ErrorCode node is acted on. Any other count skips straight to the
                // restart.
                if (nodes.getLength() == 1) {
                    String xmlNodeValue = nodes.item(0).getTextContent();
                    if (xmlNodeValue.equals("0x00000000")) { // redraw content
                        context.dismissProgressDialog(true);
                    } else {
                        nodes = xpath.selectNodes(doc, "//ns:Result/ns:ErrorText");
                        if (nodes.getLength() == 1) { // error message
                            xmlNodeValue = nodes.item(0).getTextContent();
                            CustomToast.create(context, xmlNodeValue, CustomToast.ToastType.Error, true);
                        }
                    }
                }
                restartForm();
            } catch (Exception ex) {
            }
        }
    }

    @JavascriptInterface
    public String getEllefenAppPrintFileName() {
        return instance.getEllefenApp().getPrintView();
    }

    @JavascriptInterface
    public String getEllefenAppTabletView() {
        return instance.getEllefenApp().getTabletView();
    }

    @JavascriptInterface
    public String getEllefenAppSmartphoneView() {
        return instance.getEllefenApp().getSmartphoneView();
    }

    /**
     * Registers the sensor service, waits on a private lock object handed to SensorService, then
     * unregisters and returns the azimuth. If registration fails, a toast is shown and "" is
     * returned.
     */
    @JavascriptInterface
    public String getAzimuthDegree() {
        SensorService sensorService = new SensorService(context);
        // A separate lock keeps this wait apart from the many waits on this object.
        final Object objSync = new Object();
        SensorService.setCaller(objSync);

        if (sensorService.registerService()) {
            synchronized (objSync) {
                try {
                    objSync.wait();
                } catch (InterruptedException ex) {
                }
            }
            sensorService.unregisterService();
        } else {
            CustomToast.create(context, R.string.form_directionNotAvailable, CustomToast.ToastType.Error, true);
            return "";
        }
        return sensorService.getAzimuth();
    }

    /**
     * Deletes a form-folder file if it exists and logs whether it was removed. A rejected name is
     * logged, and nothing is deleted.
     */
    @JavascriptInterface
    public void deleteFile(String fileName) {
        String path;
        try {
            path = resolveFormPath(fileName);
        } catch (IOException ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
            return;
        }
        Log.i(getClass().toString(), String.format("File to be deleted is: %s", fileName));
        File file = new File(path);
        if (file.exists()) {
            boolean deleted = file.delete();
            Log.i(getClass().toString(), String.format("File %s deleted: %s", fileName, deleted));
        }
    }

    /**
     * Sends an envelope to the site's Lists.asmx through callWebService. ErrorCode 0x00000000
     * gives a success toast; otherwise ErrorText is shown.
     */
    @JavascriptInterface
    public void submitToSharePointList(String url, String methodName, String soapEnvelope) {
        if (!ConnectionMonitor.isDeviceConnected(context)) {
            CustomToast.create(context, R.string.form_SubmitToSharePointList, CustomToast.ToastType.Error, true);
        } else {
            try {
                // "/_vti_bin/Lists.asmx" is appended here, and callWebService strips it again when
                // it looks up credentials for the site.
                String submitUrl = url + "/_vti_bin/Lists.asmx";
                String result = callWebService(submitUrl, methodName, soapEnvelope, false);
                // An empty result means callWebService has already reported the problem or the
                // user cancelled, so nothing more is shown.
                if (!result.equals("")) {
                    Document doc = XPathParser.loadXmlDoc(result);
                    XPathParser xpath = new XPathParser();
                    xpath.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
                    xpath.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/");
                    NodeList nodes = xpath.selectNodes(doc, "//ns:Result/ns:ErrorCode");
                    if (nodes.getLength() == 1) {
                        String xmlNodeValue = nodes.item(0).getTextContent();
                        if (xmlNodeValue.equals("0x00000000")) { // redraw content
                            CustomToast.create(context, R.string.form_CustomShpListItemsSuccess, CustomToast.ToastType.Info, false);
                        } else {
                            nodes = xpath.selectNodes(doc, "//ns:Result/ns:ErrorText");
                            if (nodes.getLength() == 1) { // error message
                                xmlNodeValue = nodes.item(0).getTextContent();
                                MessageBox.show(context, xmlNodeValue);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                if (ex.getMessage() != null) {
                    MessageBox.show(context, ex.getMessage());
                }
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opens another form as a child. The form list is loaded from the database for the current
     * user and searched for formName. An updatable form shows a dialog whose button launches the
     * installed version. An installed form launches directly. An uninstalled or unknown form gets
     * an error toast.
     */
    @JavascriptInterface
    public void openForm(String formName, String fieldsMask, String repeatingSectionNodes, String collectionFieldNodes) {
        GlobalVariables globalVars = (GlobalVariables) context.getApplicationContext();
        final CurrentUser currentUser = globalVars.getCurrentUser();

        // createFormsFromDB fills the table of form applications that the lookups below read.
        ManagerForms mForms = new ManagerForms();
        mForms.createFormsFromDB(currentUser.getId(), context);
        EllefenApplication myFormApp = mForms.getEllefenApplication().get(formName);

        Hashtable<String, EllefenApplication> ellefenApplications = mForms.getEllefenApplication();
        // The name match ignores case and, once found, replaces the exact-key match.
        for (String key : ellefenApplications.keySet()) {
            EllefenApplication app = ellefenApplications.get(key);
            if (app.getName().toLowerCase().equals(formName.toLowerCase())) {
                myFormApp = app;
                break;
            }
        }

        if (myFormApp != null) {
            if (myFormApp.isUpdateable()) {
                AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                alertDialog.setMessage(String.format(this.context.getText(R.string.form_updateChildForm).toString(), myFormApp.getName()));
                alertDialog.setTitle(this.context.getText(R.string.app_name));
                alertDialog.setIcon(this.context.getResources().getDrawable(R.drawable.ellefen_icon));
                final EllefenApplication formApp = myFormApp;
                alertDialog.setButton(Dialog.BUTTON_POSITIVE, this.context.getString(R.string.modalDialogBox_msgButtonUseInstalledVersion),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                launchChildForm(currentUser, formApp, fieldsMask, repeatingSectionNodes, collectionFieldNodes);
                                dialog.dismiss();
                            }
                });
                alertDialog.show();
            } else if (myFormApp.getIsInstalled().equals("1")) {
                launchChildForm(currentUser, myFormApp, fieldsMask, repeatingSectionNodes, collectionFieldNodes);
            } else {
                CustomToast.create(context, String.format(context.getString(R.string.form_cannotOpenUninstalledForm), formName),
                        CustomToast.ToastType.Error, false);
            }
        } else {
            CustomToast.create(context, String.format(context.getString(R.string.form_cannotOpenForm), formName), CustomToast.ToastType.Error, false);
        }
    }

    /**
     * Creates a new instance of the child form, copies default values from the parent's folder as
     * selected by mask and the node lists, and opens a new Form activity.
     */
    private void launchChildForm(CurrentUser currentUser, EllefenApplication myFormApp, String mask, String secNodes, String collFldNodes) {
        Intent intent = new Intent(this.context, Form.class);
        ManagerInstances mInstances = ManagerInstances.getInstance(context);
        final Instance instance = new Instance(myFormApp, mInstances);
        instance.createNewInstance(context);
        String childPath = currentUser.getPath(context) + "/" + myFormApp.getName();
        String parentPath = currentUser.getPath(context) + "/" + this.instance.getEllefenApp().getName();

        try {
            // A failure while copying defaults is printed, and the child form still opens with
            // whatever was set.
            instance.setDefaultValues(childPath, parentPath, mask, secNodes, collFldNodes);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The new Form reads these static fields, so they must be set before
        // startActivityForResult.
        Form.instance = instance;
        Form.isOpenExisting = false;
        this.context.startActivityForResult(intent, 0);
    }

    /**
     * Starts a barcode scanner through the SCAN intent and blocks until notified. Returns
     * "format~content" from OnAfterOpenBarcodeScanner, or "" when no result arrived.
     */
    @JavascriptInterface
    public String getBarcodeInfo(String scanMode) {
        context.saveOnStop = false;
        context.setActivityResult(this);
        Intent scanIntent = new Intent("com.google.zxing.client.android.SCAN");
        PackageManager packageManager = context.getPackageManager();
        // Checks that some app handles the SCAN intent before starting it.
        List<ResolveInfo> listGen = packageManager.queryIntentActivities(scanIntent, PackageManager.MATCH_DEFAULT_ONLY);
        int size = listGen.size();
        if (size > 0) {
            // An empty scanMode sends no SCAN_MODE extra.
            if (!scanMode.equals("")) {
                scanIntent.putExtra("SCAN_MODE", scanMode);
            }

            //start the Scanner
            context.startActivityForResult(scanIntent, Form.AFTER_OPEN_BARCODE_SCANNER);
            //wait for the result

            try {
                synchronized (this) {
                    wait();
                }
            } catch (InterruptedException e) {
            }
            context.removeActivityResult(this);

            //null-> ActivityResult has been canceled
            //barcodeInfo[0] is the Format, barcodeInfo[1] is the Content
            if (barcodeInfo != null) {
                return barcodeInfo[0] + "~" + barcodeInfo[1];
            }
        } else {
            // With no scanner installed, a toast is shown and the store page for a scanner app is
            // opened.
            CustomToast.create(context, R.string.form_barcodeNotInstalled, CustomToast.ToastType.Error, false);
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
        return "";
    }

    @Override
    public void OnAfterOpenBarcodeScanner(String[] barcodeInfo) {
        this.barcodeInfo = barcodeInfo;
    }

    /**
     * Called when the browser sign-in closes. A non-empty url stores its cookie and replays the
     * script call saved in methodQuery with its parameters. An empty url means the sign-in was
     * abandoned.
     */
    @Override
    public void OnAfterO365CredentialsPopup(String url, String cookieId) {
        this.getCredentialsO365Browser = false;
        context.saveOnStop = true;
        context.removeActivityResult(this);
        this.o365Authentication = false;
        // The flags and the activity-result registration are reset first, so a new sign-in can
        // start during the replay.
        if (!url.equals("")) {
            instance.insertNewCredentialsUrlCookie(url, cookieId);
            if (methodQuery.equals("callRESTQuery")) {
                // String parameters are put in quotes and the others inserted raw: "callRESTQuery"
                // with p1, p2 and true runs callRESTQuery("p1", "p2", true).
                webView.loadUrl(String.format("javascript:%s(\"%s\", \"%s\", %s)", methodQuery, methodParam1, methodParam2, methodParam3));
            } else if (methodQuery.equals("generateChartImage")) {
                webView.loadUrl(String.format("javascript:%s(\"%s\", document.getElementById(\"%s\"), \"%s\")", methodQuery, methodParam1, methodParam2, methodParam3));
            } else if (methodQuery.equals("sharepointUsersQuery")) {
                webView.loadUrl(String.format("javascript:%s(\"%s\", \"%s\", \"%s\", %s, %s)", methodQuery, methodParam1, methodParam2, methodParam3, methodParam4, methodParam5));
            } else if (methodQuery.equals("shpQuery")) {
                webView.loadUrl(String.format("javascript:%s(\"%s\", %s, %s)", methodQuery, methodParam1, methodParam2, methodParam3));
            } else if (methodQuery.equals("BodyOnUnload")) {
                webView.loadUrl(String.format("javascript:%s()", methodQuery));
                // After the unload call the page restarts, and forms set to open a new instance
                // after submit load a fresh template.
                restartForm();
                if (instance.getEllefenApp().getOnAfterSubmitEvent().equals(Form.OnAfterSubmitEvent.OPEN_NEW)) {
                    webView.loadUrl("javascript:loadNewTemplateXml()"); // load a new form after submit
                }
            } else if (methodQuery.equals("BodyOnUnloadMultipleSubmit")) {
                this.submittingInstance = true;
                if (methodParam1.equals("@default='yes'")) {
                    this.dataConnectionName = "";
                } else {
                    // Takes the connection name between the first quote and the last character:
                    // "@name='Conn1'" gives "Conn1". "@default='yes'" means the default connection
                    // and is stored as "".
                    this.dataConnectionName = methodParam1.substring(methodParam1.indexOf("'") + 1, methodParam1.length() - 1);
                }
                webView.loadUrl("javascript:BodyOnUnload()");
                if (instance.getEllefenApp().getOnAfterSubmitEvent().equals(Form.OnAfterSubmitEvent.OPEN_NEW)) {
                    webView.loadUrl("javascript:loadNewTemplateXml()"); // load a new form after submit
                }
            } else if (methodQuery.equals("submitPhotosToSharePoint")) {
                submitPhotosToSharePoint(methodParam1, methodParam2, methodParam3, methodParam4, methodParam5);
            }
        } else {
            // An abandoned sign-in clears submittingInstance only when the pending call was
            // BodyOnUnload.
            if (methodQuery.equals("BodyOnUnload")) {
                this.submittingInstance = false;
            }
        }
    }

    @android.webkit.JavascriptInterface
    public int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Sends ZPL text to the printer set in the user's settings, either over Bluetooth or by IP
     * address and port.
     */
    @android.webkit.JavascriptInterface
    public void printToZebraPrinter(String zplString) {
        CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
        ZebraPrinterManager printerManager = new ZebraPrinterManager(
                user.isPrinterSettingsBluetooth(), user.getPrinterSettingsIPAddress(),
                user.getPrinterSettingsPort(), user.getPrinterSettingsMACAddress());

        // Prints only after a successful connect. A failed connect shows an error toast, and
        // nothing is sent.
        if (printerManager.connect()) {
            printerManager.print(zplString);
            printerManager.disconnect();
        } else {
            CustomToast.create(context, context.getString(R.string.form_printerError), CustomToast.ToastType.Error, true);
        }
    }

    /**
     * Submits the given instance by email with the PDF and subject. Only a failure is reported, by
     * a toast posted to the UI thread.
     */
    public void sendEmail(final String pdfPath, final String subject, final Instance instance) {
        final Instance.SubmitErr submitErr = instance.submitToEmail(context, pathForm, pdfPath, subject);
        final Instance.SubmitErrCode errCode = submitErr.getSubmitErrCode();

        if (!(errCode.equals(Instance.SubmitErrCode.none))) {
            handler.post(new Runnable() {
                public void run() {
                    CustomToast.create(context, submitErr.getDetailedMsg(), CustomToast.ToastType.Error, true);
                }
            });
        }
    }

    public void processDeniedPermission(Instance.SubmitErrCode errCode) {
        instance.processDeniedPermission(context, errCode);
    }

    /**
     * errCode is ignored; the no-Google-account message is shown in every case.
     */
    public void submitPhotosProcessDeniedPermission(Instance.SubmitErrCode errCode) {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, context.getString(R.string.errssubmit_NoGoogleAccount), CustomToast.ToastType.Error, true);
            }
        });
    }

    /**
     * Stores the Google submit targets on the instance and marks them loaded.
     */
    @JavascriptInterface
    public void setFieldsGoogleSubmit(String folderId, String spreadsheetId, String sheetname, String nodes, String values) {
        instance.setSubmitToGoogleFolderId(folderId);
        instance.setSubmitToGoogleSpreadsheetId(spreadsheetId);
        instance.setSubmitToGoogleSheetName(sheetname);
        // Trailing slashes are stripped from nodes and values: "a/b//" becomes "a/b".
        instance.setSubmitToGoogleNodes(nodes.replaceAll("/+$", ""));
        instance.setSubmitToGoogleValues(values.replaceAll("/+$", ""));
        instance.setGoogleInstanceLoaded(true);
    }

    @JavascriptInterface
    public void getUrlSharePointPDF(String urlPDF) {
        instance.setUrlSharePointPDF(urlPDF);
    }

    @JavascriptInterface
    public void submitPhotosToGoogleDrive(String controlGroupXPath, String srcPhotos, String captionPhotos, String destinationFolder) {
        if (!ConnectionMonitor.isDeviceConnected(context)) {
            CustomToast.create(context, context.getText(R.string.form_OfflineSubmitMedia), CustomToast.ToastType.Info, true);
        } else {
            GoogleSubmitPhotosHandler.SubmitPhotosInfo submitPhotosInfo = new GoogleSubmitPhotosHandler.SubmitPhotosInfo(controlGroupXPath, srcPhotos, captionPhotos, destinationFolder);
            this.context.submitPhotosToGoogle(instance, submitPhotosInfo);
        }
    }

    /**
     * Uploads repeating-section photos to SharePoint. When the photos are uploaded, the result
     * goes to the page through postSubmitPhotosOperation. An empty result shows the
     * incorrect-folder toast.
     */
    @JavascriptInterface
    public void submitPhotosToSharePoint(String controlGroupXPath, String authUrl, String sharepointUrl, String srcPhotos, String captionPhotos) {
        if (!ConnectionMonitor.isDeviceConnected(context)) {
            CustomToast.create(context, context.getText(R.string.form_OfflineSubmitMedia), CustomToast.ToastType.Info, true);
        } else {
            // check the session and the stored credentials
            String result = callRestQuery(authUrl, false, false);
            // callRestQuery on authUrl checks the session first. "o365Authentication" stores this
            // call for replay after sign-in, and "" stops here.
            if (result.equals("o365Authentication")) {
                this.methodQuery = "submitPhotosToSharePoint";
                this.methodParam1 = controlGroupXPath;
                this.methodParam2 = authUrl;
                this.methodParam3 = sharepointUrl;
                this.methodParam4 = srcPhotos;
                this.methodParam5 = captionPhotos;
            } else if (!result.equals("")){
                handler.post(new Runnable() {
                    public void run() {
                        if (transparentSpSc != null) {
                            transparentSpSc.dismiss();
                        }
                        DialogInterface.OnCancelListener dialogInterface = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                            }
                        };

                        progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                                context.getText(R.string.form_Submitting_Photos), true, true, dialogInterface);
                        progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
                    }
                });

                // Credentials come from shpCredentials when a dialog has just supplied them, and
                // otherwise from getCredentials.
                Instance.Credentials submitPhotosCredentials = shpCredentials;
                if (shpCredentials == null) {
                    submitPhotosCredentials = getCredentials(authUrl, false, false, false);
                } else {
                    // setCredentials followed by insertNewCredentials stores the pair for authUrl;
                    // the instance's credentials are then cleared again.
                    instance.setCredentials(shpCredentials);
                    instance.insertNewCredentials(authUrl);
                    instance.setCredentials(null);
                }
                SharePointSubmitPhotosHandler.SubmitPhotosInfo submitPhotosInfo = new SharePointSubmitPhotosHandler.SubmitPhotosInfo(controlGroupXPath, srcPhotos, captionPhotos);
                SharePointSubmitPhotosHandler sharePointSubmitPhotosHandler = new SharePointSubmitPhotosHandler(authUrl, sharepointUrl, submitPhotosCredentials, submitPhotosInfo, pathForm);
                String callResult = sharePointSubmitPhotosHandler.doJob();
                postSubmitPhotosOperation(controlGroupXPath, srcPhotos, callResult);
                dismissProgressDialogQuery();

                // An empty upload result means the authentication or SharePoint URL did not lead
                // to a folder.
                if (callResult.equals("")) { // show a message in case of incorrect authentication URL and/or sharepoint URL
                    CustomToast.create(context, context.getString(R.string.errsubmit_repeatingPhoto_incorrectFolder),
                            CustomToast.ToastType.Error, true);
                }
            }
        }
    }

    /**
     * Uploads photos to a OneDrive folder on a new thread and passes the uploaded ids to the page
     * through postSubmitOneDrivePhotosOperation.
     */
    @JavascriptInterface
    public void submitPhotosToOneDrive(final String controlGroupXPath, final String destinationFolder, final String srcPhotos, final String captionPhotos) {
        if (!ConnectionMonitor.isDeviceConnected(context)) {
            CustomToast.create(context, context.getText(R.string.form_OfflineSubmitMedia), CustomToast.ToastType.Info, true);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The looper is prepared so that code creating toasts or handlers can run on
                    // this thread.
                    Looper.prepare();
                    final OneDriveManager oneDriveManager = new OneDriveManager(context);
                    OneDriveManager.SubmitPhotosInfo submitPhotosInfo = new OneDriveManager.SubmitPhotosInfo(srcPhotos, captionPhotos);
                    try {
                        oneDriveManager.uploadPhotos(destinationFolder, submitPhotosInfo, pathForm);
                        // Leading ';' characters are removed from the id list: ";;a;b" becomes
                        // "a;b".
                        final String srcPhotosIds = oneDriveManager.getSrcPhoto().replaceAll("^;+", "");
                        postSubmitOneDrivePhotosOperation(controlGroupXPath, srcPhotos, srcPhotosIds);
                    } catch (Exception ex) {
                        CustomToast.create(context, ex.getMessage(), CustomToast.ToastType.Error, true);
                    }
                }
            }).start();
        }
    }

    /**
     * When ids came back, calls the page's doPostSubmitPhotos on the UI thread with the control
     * group, the source photos and the ids, then shows a success toast. Empty ids do nothing.
     */
    @JavascriptInterface
    public void postSubmitPhotosOperation(String controlGroupXPath, final String srcPhotos, final String srcPhotosIds) {
        if (!srcPhotosIds.equals("")) {
            handler.post(new Runnable() { // main UI thread
                @Override
                public void run() {
                    webView.loadUrl(String.format("javascript:doPostSubmitPhotos(\"%s\", \"%s\", \"%s\")", controlGroupXPath, srcPhotos, srcPhotosIds));
                    // submit done
                    CustomToast.create(context, context.getString(R.string.errsubmit_repeatingPhoto_Success),
                            CustomToast.ToastType.Info, true);
                }
            });
        }
    }

    /**
     * The same hand-off for OneDrive uploads, except that empty ids show the incorrect-folder
     * toast.
     */
    public void postSubmitOneDrivePhotosOperation(final String controlGroupXPath, final String srcPhotos, final String srcPhotoIds) {
        if (!srcPhotoIds.equals("")) {
            handler.post(new Runnable() {
                public void run() {
                    webView.loadUrl(String.format("javascript:doPostSubmitPhotos(\"%s\", \"%s\", \"%s\")", controlGroupXPath, srcPhotos, srcPhotoIds));
                    CustomToast.create(context, context.getString(R.string.errsubmit_repeatingPhoto_Success),
                            CustomToast.ToastType.Info, true);
                }
            });
        } else {
            handler.post(new Runnable() {
                public void run() {
                    CustomToast.create(context, context.getString(R.string.errsubmit_repeatingPhoto_incorrectFolder),
                            CustomToast.ToastType.Error, true);
                }
            });
        }
    }

    @JavascriptInterface
    public void createToastMessageSubmitPhotos() {
        handler.post(new Runnable() {
            public void run() {
                CustomToast.create(context, context.getString(R.string.errsubmit_repeatingPhoto_noDataConnection), CustomToast.ToastType.Error, true);
            }
        });
    }

    /**
     * Sends the last picture's timestamp and EXIF coordinates to the page function
     * "<callbackMethodName>_photoCallback", then clears both values.
     */
    @JavascriptInterface
    public void setInfoRepeatingPhoto(final String callbackMethodName, final String photoDissociatedFromTableId) {
        handler.post(new Runnable() { // main UI thread
            @Override
            public void run() {
                // Right after an ink save the call only resets editInk, so the drawing is not
                // reported as a new photo.
                if (!editInk) {
                    // With no picture path, nothing is sent. This is also the case for a second
                    // call after the first one cleared the path.
                    if (pictureFilePath != null) {
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                PhotoExif photoExif = new PhotoExif();
                                photoExif.readExifProperties(pictureFilePath);
                                String latitude = photoExif.getPhotoProcessedLatitude() != null ? photoExif.getPhotoProcessedLatitude() : "";
                                String longitude = photoExif.getPhotoProcessedLongitude() != null ? photoExif.getPhotoProcessedLongitude() : "";
                                webView.loadUrl(String.format("javascript:%s_photoCallback(\"%s\", \"%s\", \"%s\", \"%s\")",
                                        callbackMethodName, repeatingPhotoTimestamp, latitude, longitude, photoDissociatedFromTableId));

                                // reset the timestamp
                                repeatingPhotoTimestamp = "";
                                pictureFilePath = null;
                            }
                        });
                    }
                } else {
                    editInk = false;
                }
            }
        });
    }

    /**
     * Reads the user's position on a new thread and passes the two parts of the result, trimmed,
     * to the page's setImageCoordinatesCallback on the UI thread.
     */
    @JavascriptInterface
    public void getCoordinates(final String callbackMethodName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserCoordinates userCoordinates = new UserCoordinates(context, false);
                final String coordinates = userCoordinates.get(false);
                // The result is split on commas. Fewer than two parts sends nothing.
                final String[] arCoordinates = coordinates.split(",");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (arCoordinates.length > 1) {
                            webView.loadUrl(String.format("javascript:setImageCoordinatesCallback(\"%s\", \"%s\", \"%s\")",
                                    callbackMethodName, arCoordinates[0].trim(), arCoordinates[1].trim()));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the EXIF coordinates of the last picture to setImageCoordinatesCallback, then clears
     * the timestamp and the path. Right after an ink save it only resets editInk.
     */
    @JavascriptInterface
    public void getExifCoordinates(final String callbackMethodName) {
        handler.post(new Runnable() { // main UI thread
            @Override
            public void run() {
                if (!editInk) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            String latitude = "";
                            String longitude = "";
                            // With no picture path, the callback still runs, with empty latitude
                            // and longitude.
                            if (pictureFilePath != null) {
                                PhotoExif photoExif = new PhotoExif();
                                photoExif.readExifProperties(pictureFilePath);
                                latitude = photoExif.getPhotoProcessedLatitude() != null ? photoExif.getPhotoProcessedLatitude() : "";
                                longitude = photoExif.getPhotoProcessedLongitude() != null ? photoExif.getPhotoProcessedLongitude() : "";
                            }

                            webView.loadUrl(String.format("javascript:setImageCoordinatesCallback(\"%s\", \"%s\", \"%s\")",
                                    callbackMethodName, latitude, longitude));

                            // reset the timestamp and the current filepath
                            repeatingPhotoTimestamp = "";
                            pictureFilePath = null;
                        }
                    });
                } else {
                    editInk = false;
                }
            }
        });
    }

    /**
     * Reads the EXIF coordinates of a photo in the form folder and writes them to the given
     * latitude and longitude XPaths through setCameraAnnotationCoordinates. Unlike the
     * one-argument version, it leaves editInk unchanged after an ink save.
     */
    @JavascriptInterface
    public void getExifCoordinates(final String ctrlId, final String xPath, final String srcPhoto, final String xPathLatitude,
                                   final String xPathLongitude) {
        handler.post(new Runnable() { // main UI thread
            @Override
            public void run() {
                if (!editInk) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            PhotoExif photoExif = new PhotoExif();
                            photoExif.readExifProperties(pathForm + "/" + srcPhoto);
                            String latitude = photoExif.getPhotoProcessedLatitude() != null ? photoExif.getPhotoProcessedLatitude() : "";
                            String longitude = photoExif.getPhotoProcessedLongitude() != null ? photoExif.getPhotoProcessedLongitude() : "";

                            webView.loadUrl(String.format("javascript:setCameraAnnotationCoordinates(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")",
                                    ctrlId, xPath, xPathLatitude, latitude, xPathLongitude, longitude));
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the user's position on a new thread and writes it to the given XPaths through
     * setCameraAnnotationCoordinates. A result without a comma sends nothing.
     */
    @JavascriptInterface
    public void getUserCoordinates(final String ctrlId, final String xPath, final String srcPhoto,
                                   final String xPathLatitude, final String xPathLongitude) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserCoordinates userCoordinates = new UserCoordinates(context, false);
                final String coordinates = userCoordinates.get(false);
                final String[] arCoordinates = coordinates.split(",");
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (arCoordinates.length > 1) {
                            webView.loadUrl(String.format("javascript:setCameraAnnotationCoordinates(\"%s\", \"%s\", \"%s\", \"%s\", \"%s\", \"%s\")",
                                    ctrlId, xPath, xPathLatitude, arCoordinates[0].trim(), xPathLongitude,
                                    arCoordinates[1].trim()));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the position on a new thread and passes the control-group and field XPaths, together
     * with the raw coordinate string, to setUserCoordinatesOnLoadCallback. An empty result sends
     * nothing.
     */
    @JavascriptInterface
    public void getUserCoordinatesOnLoad(final String ctrlGroupXPathLatitude, final String fieldXPathLatitude, final String ctrlGroupXPathLongitude,
                                         final String fieldXPathLongitude, final String ctrlGroupXPathAltitude, final String fieldXPathAltitude,
                                         final String ctrlGroupXPathSpeed, final String fieldXPathSpeed,
                                         final String ctrlGroupXPathTime, final String fieldXPathTime,
                                         final String ctrlGroupXPathAccuracy, final String fieldXPathAccuracy) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserCoordinates userCoordinates = new UserCoordinates(context, false);
                // get(true) is the same call used by the other on-load overload, whose result is
                // split on ';'.
                final String coordinates = userCoordinates.get(true);
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!coordinates.equals("")) {
                            webView.loadUrl(String.format("javascript:setUserCoordinatesOnLoadCallback(\"%s\", \"%s\", \"%s\", \"%s\", " +
                                            "\"%s\", \"%s\",\"%s\", \"%s\", \"%s\", \"%s\", \"%s\")",
                                    ctrlGroupXPathLatitude, fieldXPathLatitude, ctrlGroupXPathLongitude,
                                    fieldXPathLongitude, ctrlGroupXPathAltitude, fieldXPathAltitude,
                                    ctrlGroupXPathTime, fieldXPathTime, ctrlGroupXPathAccuracy, fieldXPathAccuracy, coordinates));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs only for a new instance or during validation. Reads the position on a new thread and
     * passes the callback name, the control group, the map file and the coordinates to
     * updateLocationCoordinatesOnLoadCallback.
     */
    @JavascriptInterface
    public void getUserCoordinatesOnLoad(final String callbackMethodName, final String idControlGroup, final String srcMapPic, boolean isInValidation) {
        // An existing instance outside validation keeps its stored coordinates.
        boolean canUpdateCoordinates = instance.isNew() || isInValidation ? true : false;
        if (!canUpdateCoordinates)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserCoordinates userCoordinates = new UserCoordinates(context, false);
                final String coordinates = userCoordinates.get(true);
                if (!coordinates.equals("")) {
                    try {
                        // download static map in case of online. coordinates has ; delimiter
                        if (!srcMapPic.equals("") && isInFormFolder(srcMapPic) && hasConnectivity()) {
                            // The map download needs a non-empty srcMapPic inside the form folder
                            // and a network. Any failure is swallowed, and the callback still gets
                            // the coordinates.
                            String latitude = coordinates.split(";")[0];
                            String longitude = coordinates.split(";")[1];
                            String url = "http://maps.google.com/maps/api/staticmap?center=" + latitude + "," + longitude + "&zoom=16" +
                                    "&size=500x160&sensor=true&markers=" + latitude + "," + longitude + "&key=YOUR_GOOGLE_MAPS_API_KEY";
                            HttpWebServer httpWebServer = new HttpWebServer(url);
                            byte[] data = httpWebServer.getContent(null);
                            if (data != null) {
                                InputStream inputStream = new ByteArrayInputStream(data);
                                Utils.copyFile(inputStream, pathForm + "/" + srcMapPic);
                            }
                        }
                    } catch (Exception ex) {
                    }
                }
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!coordinates.equals("")) {
                            webView.loadUrl(String.format("javascript:updateLocationCoordinatesOnLoadCallback(\"%s\", \"%s\", \"%s\", \"%s\")",
                                    callbackMethodName, idControlGroup, srcMapPic, coordinates));
                        }
                    }
                });
            }
        }).start();
    }

    @JavascriptInterface
    public void createToastMessageZendeskTicket() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CustomToast.create(context, context.getString(R.string.errsubmit_zendeskTicket_noDataConnection), CustomToast.ToastType.Error, true);
            }
        });
    }

    @JavascriptInterface
    public void createToastMessageZendeskTicketValidation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                CustomToast.create(context, context.getString(R.string.errsubmit_zendeskTicket_dataValidation), CustomToast.ToastType.Error, true);
            }
        });
    }

    /**
     * When online, shows a dialog and starts a Zendesk task that creates the tickets. The task
     * reports through postSubmitTicketsOperation. When offline, nothing happens.
     */
    @JavascriptInterface
    public void submitTickets(String isSmartZendeskSubmit, String zendeskURL, String zendeskCredentialsToken,
                              String ticketRequester, String ticketSubject, String ticketDescription,
                              String ticketPriority, String ticketTypeAndGroupId, String ticketTags, String ellefenImage,
                              String ellefenValueMS, String ellefenCallbackMethod) {
        if (ConnectionMonitor.isDeviceConnected(context)) {
            handler.post(new Runnable() {
                public void run() {
                    progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                            context.getText(R.string.form_SubmitZendeskTicket), true, true);
                    progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
                }
            });
            CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
            // the image is passed with its ".original" suffix
            String imageName = ellefenImage + ".original";
            // The image is passed as its ".original" file, and pathForm is passed so the task can
            // find it.
            Zendesk task = new Zendesk(this, currentUser, zendeskURL, zendeskCredentialsToken, ticketRequester, ticketSubject,
                    ticketDescription, ticketPriority, ticketTypeAndGroupId, ticketTags, imageName, ellefenValueMS, ellefenCallbackMethod, isSmartZendeskSubmit, pathForm);
            task.execute();
        }
    }

    /**
     * On success, passes the ticket and id lists to submitTicketsCallback joined with "■", so
     * ["a","b"] becomes "a■b". When errorMessage is set, the message is shown in a toast instead.
     */
    public void postSubmitTicketsOperation(final String ellefenCallbackMethod, final String errorMessage, final ArrayList<String> ticketsList, final ArrayList<String> ticketsIdList) {
        handler.post(new Runnable() { // main UI thread
            @Override
            public void run() {
                if (errorMessage == null)
                    // the lists are passed to JavaScript as joined strings
                    webView.loadUrl(String.format("javascript:submitTicketsCallback(\"%s\", \"%s\", \"%s\")",
                            ellefenCallbackMethod, TextUtils.join("■", ticketsList), TextUtils.join("■", ticketsIdList)));
                else // show error message
                    CustomToast.create(context, errorMessage, CustomToast.ToastType.Error, true);
            }
        });

        // dismiss progress dialog
        progressDialog.dismiss();
    }

    /**
     * Hands the query to the form and shows a query dialog when none is already showing.
     * postSubmitGoogleSheetsQuery closes it.
     */
    @JavascriptInterface
    public void callGoogleSheetsQuery(String callbackMethodName, String spreadsheetID, String folderId, String patternTables,
                                      String patternFields, String predicate, String fileName) {
        // The result file is passed as a full path inside the form folder.
        String[] dataToSubmit = new String[] {callbackMethodName, spreadsheetID, folderId, patternTables, patternFields, predicate, pathForm + "/" + fileName};
        this.context.queryFromGoogleSheets(dataToSubmit);
        DialogInterface.OnCancelListener dialogInterface = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
            }
        };
        // Only one dialog is shown, even when several sheet queries overlap.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                    context.getText(R.string.form_Query), true, true, dialogInterface);
            progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
        }
    }

    /**
     * Passes the sheet data to the page's loadGoogleSheetsData on the UI thread. The flags "yes"
     * become "true", and any other value becomes "false".
     */
    public void postSubmitGoogleSheetsQuery(String callbackMethodName, String strJSON, String forceSetValue, String cache) {
        final String callbackFunctionName = callbackMethodName;
        // Backslashes are escaped before single quotes so the JSON fits inside a single-quoted
        // script string: a\b becomes a\\b, and it's becomes it\'s. Escaping the quotes first would
        // double the backslashes just added.
        final String responseText = strJSON.replace("\\", "\\\\").replace("'", "\\'");
        final String writeInTemplateJS = forceSetValue;
        final String useCache = cache;
        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl(String.format("javascript:loadGoogleSheetsData('%s', '%s', '%s', '%s', true)", callbackFunctionName, responseText, String.valueOf(writeInTemplateJS.equals("yes")).toLowerCase(), String.valueOf(useCache.equals("yes")).toLowerCase()));
            }
        });
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @JavascriptInterface
    public void deleteDraft() {
        instance.deleteInstance(context,pathForm, true);
    }

    /**
     * Fetches the organisation's registered users on a new thread and stores the reply in
     * resultEllefenUsers.
     */
    private void getEllefenUsersAsync(final String orgId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CurrentUser currentUser = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
                    EllefenWebService ellefenWebService = new EllefenWebService(context.getString(R.string.webservice_url));
                    Hashtable arg = new Hashtable();
                    String sessionId = currentUser.getSessionId();
                    if (Utils.isEllefenNowApp(context)) {
                        // When Utils.isEllefenNowApp is true, a fixed prefix followed by a random
                        // UUID without dashes is sent as the session id.
                        sessionId = "EllefenNowUser" + UUID.randomUUID().toString().replace("-", "");
                    }
                    arg.put("sessionId", sessionId);
                    arg.put("orgId", orgId);

                    Object result = ellefenWebService.callMethod("GetRegisteredUsersByOrgId", arg);
                    // An expired session triggers one online login and one retry. A failed login
                    // stores "".
                    if (result.toString().equals(EllefenWebService.SESSION_EXPIRED)) {
                        if (currentUser.onlineLogin(context)) {
                            arg.put("sessionId", Utils.isEllefenNowApp(context)
                                    ? "EllefenNowUser" + UUID.randomUUID().toString().replace("-", "") : currentUser.getSessionId());
                            resultEllefenUsers = ellefenWebService.callMethod("GetRegisteredUsersByOrgId", arg).toString();
                        } else
                            resultEllefenUsers = "";
                    } else {
                        resultEllefenUsers = result.toString();
                    }
                } finally {
                    // The notify runs in finally, so the waiting caller resumes even when the call
                    // throws; resultEllefenUsers then keeps its earlier value.
                    synchronized (ellefenUsersObj) {
                        ellefenUsersObj.notify();
                    }
                }
            }
        }).start();
    }

    private String resultEllefenUsers = "";
    Object ellefenUsersObj = new Object();
    ProgressDialog progressDialogEllefenUsers;

    /**
     * Shows a dialog, runs the fetch and returns the stored reply.
     */
    @JavascriptInterface
    public String getEllefenUsers(final String orgId) {
        handler.post(new Runnable() {
            public void run() {
                if (transparentSpSc != null) {
                    transparentSpSc.dismiss();
                }
                progressDialogEllefenUsers = ProgressDialog.show(context, context.getText(R.string.app_name),
                        context.getText(R.string.form_Query), true, true, null);
                progressDialogEllefenUsers.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
            }
        });
        // The fetch starts while ellefenUsersObj is held, and this thread then waits on it. The
        // worker notifies under the same lock, so its notify cannot arrive before this wait
        // begins.
        synchronized (ellefenUsersObj) {
            getEllefenUsersAsync(orgId);
            try {
                ellefenUsersObj.wait();
            } catch (InterruptedException e) {
            }
        }
        // The dismiss is called directly here, not posted.
        if (progressDialogEllefenUsers != null)
            progressDialogEllefenUsers.dismiss();
        return resultEllefenUsers;
    }

    /**
     * Updates list items through callWebService. When verifySubmitShpList finds no error, the page
     * hides the update notification for spName and groupNode; otherwise the error is shown.
     */
    @JavascriptInterface
    public void updateSharePointItems(String url, String methodName, String soapEnvelope, boolean doForce, final String spName, final String groupNode) {
        String result = callWebService(url, methodName, soapEnvelope, doForce);

        if (!result.equals("")) {
            // An empty error string from verifySubmitShpList means success.
            String errorMessage = instance.verifySubmitShpList(result, context);
            if (errorMessage.equals("")) { // no errors
                final Handler pHandler = handler;
                pHandler.post(new Runnable() {
                    public void run() {
                        webView.loadUrl(String.format("javascript:displayHideNotificationDCUpdate(\"%s\", \"%s\", true)", spName, groupNode));
                    }
                });
            } else {
                MessageBox.show(context, errorMessage);
            }
        }
    }

    /**
     * Updates Salesforce items with the credentials stored under "urn:salesforce". If credentials
     * cannot be obtained, the dialog is closed and nothing is sent.
     */
    @JavascriptInterface
    public void updateSalesforceItems(final String spName, String query, String methodName, final String groupNode, boolean doForce) {
        if (!hasConnectivity()) {
            CustomToast.create(context, context.getText(R.string.form_OfflineUpdateItemsSalesforce), CustomToast.ToastType.Info, true);
        } else {
            handler.post(new Runnable() {
                public void run() {
                    if (transparentSpSc != null) {
                        transparentSpSc.dismiss();
                    }
                    progressDialog = ProgressDialog.show(context, context.getText(R.string.app_name),
                            context.getText(R.string.form_Query), true, true, null);
                    progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
                }
            });

            final String authUrl = "urn:salesforce";

            boolean showProgressDialog = false;
            boolean dialogDismissed = false;
            try {
                Instance.Credentials credentials = getCredentials(authUrl, doForce, false, false);

                if (credentials != null) {
                    instance.setCredentials(credentials);
                } else {
                    dismissProgressDialogQuery();
                    return;
                }

                SalesForce salesforce = new SalesForce(context);
                String result = salesforce.updateSalesforceItems(credentials.getUserName(), credentials.getPassword(), query, methodName);

                if (salesforce.getErrorMessage() == null) {
                    // Only a reply of exactly "<root></root>" counts as success. Any other reply
                    // is parsed into an error and shown modally.
                    if (result.equals("<root></root>")) {
                        final Handler pHandler = handler;
                        pHandler.post(new Runnable() {
                            public void run() {
                                webView.loadUrl(String.format("javascript:displayHideNotificationDCUpdate(\"%s\", \"%s\", true)", spName, groupNode));
                            }
                        });
                        CustomToast.create(context, context.getText(R.string.form_SubmitSecondary), CustomToast.ToastType.Info, true);
                    } else {
                        dismissProgressDialogQuery();
                        dialogDismissed = true;
                        ModalMessageBox.setCaller(this);
                        ModalMessageBox.setMessage(salesforce.parseErrorMessage(result));
                        Intent intent = new Intent(context, ModalMessageBox.class);
                        context.saveOnStop = false;
                        context.startActivityForResult(intent, 0);
                        synchronized (this) {
                            try {
                                wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        context.saveOnStop = true;
                    }
                    // Credentials are saved when requested, even after an error reply, because the
                    // login itself succeeded.
                    if (saveQueryCredentials)
                        instance.insertNewCredentials(authUrl);
                    if (!dialogDismissed)
                        dismissProgressDialogQuery();
                } else {
                    instance.removeCredentials(authUrl);
                    dismissProgressDialogQuery();
                    dialogDismissed = true;
                    ModalMessageBox.setCaller(this);
                    ModalMessageBox.setMessage(salesforce.getErrorMessage());
                    Intent intent = new Intent(context, ModalMessageBox.class);
                    context.saveOnStop = false;
                    context.startActivityForResult(intent, 0);
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    context.saveOnStop = true;
                    // A SalesForce error message removes the credentials. Only "ERROR:
                    // INVALID_LOGIN" retries, with a forced prompt.
                    if (salesforce.getErrorMessage().startsWith("ERROR: INVALID_LOGIN")) {
                        updateSalesforceItems(spName, query, methodName, groupNode, true);
                    }
                }
            } catch (Exception ex) {
                Log.e(getClass().toString(), "updateSalesforceItems failed");
                ex.printStackTrace();
                showProgressDialog = !dialogDismissed;
            } finally {
                if (showProgressDialog)
                    dismissProgressDialogQuery();
            }
        }
    }

    /**
     * Shows a dialog and asks the page to build the print view. generatePrintViewLocallyCallback
     * then closes the dialog and prints instanceToPrint.html, which savePrintViewContent writes.
     */
    public void getHTMLView() {
        progressDialog = ProgressDialog.show(this.context, this.context.getText(R.string.app_name),
                context.getText(R.string.form_GeneratingPrintView), true, true, null);
        progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));

        String url = String.format("javascript:generatePrintViewLocally()");
        webView.loadUrl(url);
    }

    /**
     * Reads instanceToPrint.html into memory, loads it into a new off-screen WebView on the UI
     * thread, and starts a print job named after the instance once the page has finished loading.
     * Errors show the stack trace in a message box.
     */
    @android.webkit.JavascriptInterface
    public void generatePrintViewLocallyCallback() {
        try {
            progressDialog.dismiss();
            InputStream is = null;
            String fileName = String.format("%s/%s", pathForm, INSTANCE_TO_PRINT);
            is = new FileInputStream(fileName);
            ByteArrayOutputStream textToPrint = new ByteArrayOutputStream();
            byte[] readBytes = new byte[8 * 1024];
            int numRead = 0;
            while ((numRead = is.read(readBytes, 0, readBytes.length)) != -1) {
                textToPrint.write(readBytes, 0, numRead);
            }
            // The bytes are turned into text with the platform's default charset.
            final String finalTextToPrint = textToPrint.toString();
            is.close();

            // print the saved print view through an off-screen WebView
            context.runOnUiThread(new Runnable() {
                public void run() {
                    // The off-screen WebView stays separate from the form's own view, which keeps
                    // showing the form.
                    final WebView webView = new WebView(context);
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            handler.post(new Runnable() {
                                public void run() {
                                    try {
                                        PrintManager printManager = (PrintManager) context.getSystemService(Context.PRINT_SERVICE);
                                        // The adapter is taken after onPageFinished, so the whole
                                        // page is loaded before printing.
                                        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(instance.getName() + " Document");
                                        PrintJob job = printManager.print(instance.getName() + " Document", printAdapter,
                                                new PrintAttributes.Builder().build());
                                        printManager.getPrintJobs().add(job);
                                    } catch (Exception e) {
                                        MessageBox.show(context, Arrays.toString(e.getStackTrace()));
                                    }
                                }
                            });

                        }

                    });

                    webView.loadDataWithBaseURL(null, finalTextToPrint, "text/HTML", "UTF-8", null);
                }
            });
        } catch (Exception ex) {
            MessageBox.show(context, Arrays.toString(ex.getStackTrace()));
        }
    }

    /**
     * Runs the page's refreshSectionsConnectivityStatus through loadUrl, directly on the calling
     * thread.
     */
    public void setControlConnectivityStatus() {
        String url = String.format("javascript:refreshSectionsConnectivityStatus()");
        webView.loadUrl(url);
    }

    /**
     * Returns a form-folder file's content through Utils.getContentFile. A name outside the folder
     * is logged and returns "".
     */
    @JavascriptInterface
    public String getContentFile(String pathToFile) {
        try {
            return Utils.getContentFile(resolveFormPath(pathToFile));
        } catch (IOException ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
            return "";
        }
    }
}
