/*
 * Hosts a form as a local HTML page in a WebView and connects the page to native features through
 * a JavaScript bridge object registered as "ellefenForms". Saving and submitting both work by
 * navigating the WebView (to about:blank, proxy.html or proxyOriginal.html) while a progress
 * dialog is up. The handler message PROGRESS_0 shows that dialog, and PROGRESS_100, sent when the
 * new page reaches progress 100, dismisses it and finishes the activity if closeForm is set and
 * cancelSave is not. Results of started activities go to the registered ActivityResult listeners,
 * and most cases then notify the bridge's monitor. Google account flows keep their pending request
 * in fields so an authorization result can retry it.
 */
package ellefen.forms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.sheets.v4.SheetsScopes;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.formsManager.ManagerInstallerForm;
import ellefen.forms.instances.Instance;
import ellefen.forms.jsInterface.ActivityResult;
import ellefen.forms.jsInterface.GoogleSheetsQuery;
import ellefen.forms.jsInterface.GoogleSubmitPhotosHandler;
import ellefen.forms.jsInterface.JsInterface;
import ellefen.forms.jsInterface.LBSStructure;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Form extends AppCompatActivity implements ChangeStatusListener {

    /**
     * Request codes that onActivityResult switches on. Each must stay distinct, because a
     * duplicate would send one activity's result into another case's handling.
     */
    public static final int AFTER_OPEN_PICTURE_DIALOG = 1;
    public static final int AFTER_OPEN_START_CAMERA = 2;
    public static final int AFTER_OPEN_CREDENTIALS_DIALOG = 3;
    public static final int AFTER_OPEN_INK_DIALOG = 4;
    public static final int AFTER_OPEN_LOCATION_DIALOG = 5;
    public static final int AFTER_SENDING_EMAIL = 6;
    public static final int AFTER_OPEN_BARCODE_SCANNER = 7;
    public static final int AFTER_OPEN_CREDENTIALS_O365 = 8;
    public static final int AFTER_USER_PERMISSION = 9;
    public static final int REQUEST_GOOGLE_DRIVE_AUTHORIZATION = 10;
    public static final int REQUEST_GOOGLE_DRIVE_AUTHORIZATION_SUBMIT_PHOTOS = 11;
    public static final int REQUEST_GOOGLESHEETS_QUERY_AUTHORIZATION = 12;

    /**
     * Message codes for the handler: PROGRESS_0 creates the progress dialog and PROGRESS_100
     * dismisses it and may finish the activity.
     */
    public static final int PROGRESS_0 = 0;
    public static final int PROGRESS_100 = 1;

    /**
     * Menu ids start at Menu.FIRST and each next id is one higher. MAIN_MENU is also used as the
     * group id, so it equals MENU_ITEM_SUBMIT.
     */
    public static final int MAIN_MENU = Menu.FIRST;
    public static final int MENU_ITEM_SUBMIT = MAIN_MENU;
    public static final int MENU_ITEM_NEW = MENU_ITEM_SUBMIT + 1;
    public static final int MENU_ITEM_SAVE = MENU_ITEM_NEW + 1;
    public static final int MENU_ITEM_DELETE = MENU_ITEM_SAVE + 1;
    public static final int MENU_ITEM_PRINT = MENU_ITEM_DELETE + 1;
    public static final int MENU_ITEM_CREATEFNOW_SHORTCUT = MENU_ITEM_PRINT + 1;

    public static final int SHOW_CALENDAR_DIALOG = 1;
    private String url;
    public static boolean isOpenExisting;
    /**
     * When true, dismissing the progress dialog finishes the activity unless cancelSave is set,
     * and onStop and onPause skip their automatic save.
     */
    private boolean closeForm = false;
    private JsInterface jsInterface;
    /**
     * Set when a save or submit starts. onProgressChanged clears it when it sends PROGRESS_100, so
     * a navigation dismisses the dialog once and not on every later progress event.
     */
    private boolean isVisibleProgressDialog = false;
    /**
     * Text the next PROGRESS_0 message puts in the dialog. Callers set it before sending the
     * message, so the text shown is whatever was set last.
     */
    private CharSequence messageProgressDialog = "";
    /**
     * Folder of the form's files, built in onCreate from the user's path and the app name. The
     * proxy page URLs, the shortcut icon and the Google submissions all use it.
     */
    private String pathForm;
    /**
     * Listeners added through setActivityResult. Each broadcast method calls every entry, in the
     * order they were added.
     */
    private ArrayList<ActivityResult> listActivities;
    public static final String SUBMIT_SHAREPOINT = "DAVAdapterSubmit";
    public static final String SUBMIT_WEBSERVICE = "WebServiceSubmit";
    public static final String SUBMIT_EMAIL= "EMailSubmit";
    public static final String SUBMIT_HTTPHANDLER = "UseHttpHandler";
    public static final String SUBMIT_GOOGLE = "GoogleSubmit";
    public static final String SUBMIT_ZAPIER = "ZapierSubmit";
    public static final String SUBMIT_SALESFORCE = "SalesforceSubmit";
    public static final String SUBMIT_ONEDRIVE = "OneDriveSubmit";
    /**
     * Starts true. onCreateOptionsMenu clears it when submitting is not configured, and the submit
     * item then saves and closes the form.
     */
    private boolean submitInstance = true;
    /**
     * Static form instance that must be set before this activity starts. Without it, onCreate
     * finishes at once and no menu is built.
     */
    public static Instance instance;
    /**
     * Limits the automatic save to one per pause and stop cycle. onResume and onRestart set it
     * again.
     */
    public boolean saveOnStop=true;
    private WebView webView;
    public boolean performSave = false;
    /**
     * When true, PROGRESS_100 does not finish the activity, and saveForm loads proxyOriginal.html
     * instead of the current URL.
     */
    public boolean cancelSave = false;
    public boolean newAfterSave;  //True when New item was clicked on action bar in the middle of editing (and new form is desired after saving existing form)
    /**
     * Pending Google requests kept so that the matching authorization result in onActivityResult
     * can retry them with the same arguments.
     */
    private Instance submitToGoogleInstance;
    private GoogleSubmitPhotosHandler.SubmitPhotosInfo submitPhotosInfo;
    private String[] queryDataFromGoogleSheetsInfo;

    public enum OnAfterSubmitEvent {
        NONE, LEAVE_OPEN, CLOSE, OPEN_NEW
    }

    /**
     * getDescription maps each constant by its ordinal, so reordering or inserting constants
     * shifts the labels. For example, SUBMIT_TYPE_EMAIL has ordinal 3 and gets "Email".
     */
    public enum SubmitTypes {
        NONE, SUBMIT_TYPE_SHAREPOINT, SUBMIT_TYPE_WEBSERVICE, SUBMIT_TYPE_EMAIL, SUBMIT_TYPE_SMS, SUBMIT_TYPE_USEHTTPHANDLER, SUBMIT_TYPE_GOOGLE,SUBMIT_TYPE_ZAPIER, SUBMIT_TYPE_SALESFORCE, SUBMIT_TYPE_ONEDRIVE;
        public String getDescription() {
            switch (this.ordinal()) {
                case 0:
                    return "";
                case 1:
                    return "SharePoint";
                case 2:
                    return "Web Service";
                case 3:
                    return "Email";
                case 4:
                    return "SMS";
                case 5:
                    return "HTTP";
                case 6:
                    return "Google";
                case 7:
                    return "Zapier";
                case 8:
                    return "Salesforce";
                case 9:
                    return "One Drive";
                default:
                    return "";
            }
        }
    }

    private ProgressDialog progressDialog;

    /**
     * The handler is created while the activity is built, so it is bound to the main thread's
     * looper. Other threads can show or dismiss the dialog by sending it messages.
     */
    private Handler handler = new Handler()  {
        @Override
        public void handleMessage(Message msg) {
            // No dialog is created or dismissed for an activity that is already finishing.
            if (Form.this.isFinishing())
                return;
            switch (msg.what) {
                case Form.PROGRESS_0:
                    // The dialog is indeterminate and not cancelable, so the user cannot close it
                    // while a save or submit is running.
                    progressDialog = ProgressDialog.show(Form.this, getText(R.string.app_name), messageProgressDialog, true, false);
                    progressDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
                    break;
                case Form.PROGRESS_100:
                    if (progressDialog != null) {
                        // The dismiss call is wrapped so that a failure, such as a window that is
                        // already gone, is only logged and the finish check below still runs.
                        try {
                            progressDialog.dismiss();
                        }
                        catch (Exception e) {
                            Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
                        }
                    }
                    // closeForm was set by saveForm(true), by the back key or by
                    // dismissProgressDialog(true). cancelSave keeps the form open even then.
                    if (closeForm && !cancelSave) {
                        finish();
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.form);
        // Without an instance there is nothing to load, so the activity closes at once.
        if (instance == null) {
            finish();
        } else {
            // The activity is registered for connectivity changes, which arrive in onChangeStatus.
            // onDestroy removes the registration.
            ConnectionMonitor.addConnectivityListener(this);
            GlobalVariables application = (GlobalVariables)getApplicationContext();
            CurrentUser user = application.getCurrentUser();

            String formName = instance.getEllefenApp().getName();
            setTitle(formName);

            pathForm = user.getPath(this) + "/" + formName;

            listActivities = new ArrayList<ActivityResult>();
            webView = findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            // JavaScript must be on, because the page reaches every native feature through the
            // bridge object added below.
            webSettings.setJavaScriptEnabled(true);
            // With no cache, each navigation reads the form files from disk again.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setBuiltInZoomControls(true);
            // This lets the page's script load other files from the form folder.
            webSettings.setAllowFileAccessFromFileURLs(true);
            // The page reads the files of its own folder; other origins are reached through the
            // bridge (callRestQuery, callWebService), not from the page's script.
            webSettings.setAllowUniversalAccessFromFileURLs(false);
            webView.setWebChromeClient(new CustomWebChromeClient());
            jsInterface = new JsInterface(this, webView, pathForm, instance);
            // In the Now app variant, the bridge starts in saving mode.
            if (Utils.isEllefenNowApp(this))
                jsInterface.setSavingInstance(true);
            jsInterface.setCanQuery(true);
            // The page's script reaches the bridge through this global name, so the name must
            // match what the page uses.
            webView.addJavascriptInterface(jsInterface, "ellefenForms");
            // proxy.html opens the current instance. proxyOriginal.html is loaded when a blank new
            // form is wanted.
            url = String.format("file://%s/%s", pathForm, "proxy.html");
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before super.onDestroy so that no further status callbacks reach
        // a destroyed activity.
        ConnectionMonitor.removeConnectivityListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (instance == null)
            return false;
        CharSequence submitCaption = getText(R.string.form_Done);
        // A value of "no" keeps the Done caption and turns off submission. "yes" always uses the
        // configured caption. Any other value allows submission only when the submit type is not
        // NONE and the caption is not empty. For example, an empty value with type EMAIL and
        // caption "Send" shows "Send" and keeps submitInstance true.
        if (!instance.getEllefenApp().getSubmitAllowed().equals("no")) {
            if (instance.getEllefenApp().getSubmitAllowed() != null && instance.getEllefenApp().getSubmitAllowed().equals("yes")) {
                submitCaption = instance.getEllefenApp().getSubmitCaption();
            }
            else {
                if ((instance.getEllefenApp().getSubmitType().equals(SubmitTypes.NONE)) || (instance.getEllefenApp().getSubmitCaption().equals("")))
                    submitInstance = false;
                else
                    submitCaption = instance.getEllefenApp().getSubmitCaption();
            }
        }
        else
            submitInstance = false;

        menu.add(MAIN_MENU, MENU_ITEM_SUBMIT, 0, submitCaption);
        // Dispatch forms get no New item.
        if (!instance.getEllefenApp().isDispatch())
            menu.add(MAIN_MENU, MENU_ITEM_NEW, 1, R.string.form_New);
        menu.add(MAIN_MENU, MENU_ITEM_SAVE, 3, R.string.form_Save);

        // The Print item is added only on API 21 and above. It asks the bridge for the page's HTML
        // view.
        if (Build.VERSION.SDK_INT >= 21) {
            menu.add(MAIN_MENU, MENU_ITEM_PRINT, 4, R.string.form_Print);
        }
        // The shortcut item appears only when the manager reports shortcuts as enabled for this
        // form folder.
        if (ManagerInstallerForm.isShortcutEnabled(pathForm))  {
            menu.add(MAIN_MENU, MENU_ITEM_CREATEFNOW_SHORTCUT, 5, R.string.form_CreateFNowShortcut);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch breaks, so the method returns false for every item.
        switch (item.getItemId())
        {
            case MENU_ITEM_SUBMIT:
                if (submitInstance)
                {
                    // In the Now app, submitting while offline only shows an info toast, and
                    // nothing is submitted.
                    if ((!ConnectionMonitor.isConnected(this)) && (Utils.isEllefenNowApp(this)))
                        CustomToast.create(this, R.string.form_instanceSubmittedOfflineNow, CustomToast.ToastType.Info, false);
                    else {
                        // The instance is marked as submitted from the menu before the
                        // confirmation dialog appears, so this flag is set even if the user then
                        // cancels.
                        instance.setSubmittedFromMenu(true);
                        confirmSubmitForm(true);
                    }
                }
                else
                {
                    // When submission is off, the submit item acts as Done: the form is saved and
                    // the activity closes when the save's navigation finishes.
                    closeForm = true;
                    saveForm(closeForm);
                }
                break;
            case MENU_ITEM_NEW: {
                AlertDialog question = new AlertDialog.Builder(this).create();
                question.setMessage(getText(R.string.form_New_Dialog));
                question.setTitle(getText(R.string.app_name));
                question.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
                question.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.form_New_DialogPB), (dialog, which) -> {
                    try {
                        // newAfterSave makes saveForm load proxyOriginal.html, so the existing
                        // form is saved and a blank one opens in its place.
                        newAfterSave = true;
                        saveForm(false);
                    } catch (Exception e) {
                    } finally {
                        dialog.dismiss();
                    }
                });
                question.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.form_New_DialogNB), (dialog, which) -> dialog.dismiss());
                question.show();
            }
            break;
            case MENU_ITEM_SAVE: {
                // An explicit save is marked on both the activity and the bridge before saveForm
                // starts the navigation. The form stays open because closeForm is passed as false.
                performSave = true;
                jsInterface.setSavingInstance(true);
                saveForm(false);
                break;
            }
            case MENU_ITEM_CREATEFNOW_SHORTCUT:
            try {
                String ellefenNowShortcutText = ManagerInstallerForm.getEllefenNowShortcutText(pathForm);
                // The shortcut label falls back to the app name when the manager returns null or
                // an empty string.
                if (ellefenNowShortcutText == null || ellefenNowShortcutText.equals(""))
                    ellefenNowShortcutText = instance.getEllefenApp().getName();
                // Only the app name is URL-encoded, so "My Form" becomes "My%20Form", while the id
                // is inserted as it is.
                Uri uri = Uri.parse(String.format("formotusnow://new/?id=%s&app=%s", instance.getEllefenApp().getEllefenNowId(), Uri.encode(instance.getEllefenApp().getName())));
                Intent intent1 = new Intent(Intent.ACTION_VIEW, uri);

                Intent intent = new Intent();
                intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent1);
                intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, ellefenNowShortcutText);
                // For a form named "Survey", the icon is looked up at pathForm +
                // "/survey_shortcuticon.png". If that file is missing, the bundled ellefen_app
                // drawable is used.
                String shortcutIconFName = pathForm + '/' + instance.getEllefenApp().getName().toLowerCase() + "_shortcuticon.png";
                File iconFile = new File(shortcutIconFName);
                if (iconFile.exists()) {
                    Bitmap icon = BitmapFactory.decodeFile(shortcutIconFName);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                } else {
                    Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ellefen_app);
                    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                }
                // The shortcut is requested through the launcher's INSTALL_SHORTCUT broadcast. Any
                // exception while building it is shown in a message box.
                intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                getApplicationContext().sendBroadcast(intent);
            } catch (Exception e) {
                MessageBox.show(this, e.getMessage());
            }
            break;
            case MENU_ITEM_PRINT:
                jsInterface.getHTMLView();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * The saving dialog is shown first and the WebView is then navigated. The dialog closes when
     * CustomWebChromeClient sees progress 100 on the new page. The target is about:blank when
     * closing, proxyOriginal.html when newAfterSave or cancelSave is set, and otherwise the url
     * field as last assigned.
     */
    public void saveForm(boolean closeForm) {
        // The argument is stored in the field so that the later PROGRESS_100 message knows whether
        // to finish the activity.
        this.closeForm = closeForm;
        isVisibleProgressDialog = true;
        messageProgressDialog = getText(R.string.form_Saving);
        handler.sendEmptyMessage(Form.PROGRESS_0);
        if (closeForm) {
            // The url field keeps about:blank afterwards, so a later saveForm(false) with neither
            // flag set would navigate there again.
            url = "about:blank";
        }
        else if (newAfterSave || cancelSave)
            url = String.format("file://%s/%s", pathForm, "proxyOriginal.html");
        webView.loadUrl(url);
    }

    public void confirmSubmitForm(boolean showConfirmation) {
        // If the user confirms, the submit runs. If the user declines, the bridge's data
        // connection name is cleared. Exceptions from the submit are shown in a message box, with
        // or without confirmation.
        if (showConfirmation) {
            AlertDialog question = new AlertDialog.Builder(Form.this)
                    .create();
            question.setMessage(getText(R.string.form_messageSubmit));
            question.setTitle(getText(R.string.app_name));
            question.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
            question.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.form_messageSubmitPB), (dialog, which) -> {
                try {
                    submitInstance();
                } catch (Exception e) {
                    MessageBox.show(Form.this, e.getMessage());
                } finally {
                    dialog.dismiss();
                }
            });
            question.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.form_messageSubmitNB), (dialog, which) -> {
                dialog.dismiss();
                jsInterface.setDataConnectionName("");
            });
            question.show();
        }
        else
            try {
                submitInstance();
            } catch (Exception e) {
                MessageBox.show(Form.this, e.getMessage());
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Most cases pass the result to the listeners and then call notify on the bridge, whether
        // or not data arrived. This wakes a thread waiting on that monitor even when the user
        // cancelled the dialog.
        switch (requestCode) {
            case AFTER_OPEN_PICTURE_DIALOG:
                if (data != null) {
                    Uri uri = data.getData();
                    // The content URI is turned into a file path through the MediaStore DATA
                    // column. If there is no cursor, no row or a null value, filePath stays "".
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                    String filePath = "";
                    if (cursor != null && cursor.moveToNext()) {
                        String columnValue = cursor.getString(0);
                        if (columnValue != null)
                            filePath = columnValue;
                    }
                    if (cursor != null)
                        cursor.close();
                    broadcastOnSaveFile(filePath);
                }
                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case AFTER_OPEN_START_CAMERA:
                // Camera listeners hear about the result only when result data came back.
                if (data != null)
                    broadcastOnStartCamera();
                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case AFTER_OPEN_CREDENTIALS_DIALOG:
                if (data != null) {
                    Bundle b = data.getExtras();
                    // The credentials dialog returns its result in the extras "username",
                    // "password" and "savecredentials".
                    String username = b.getString("username");
                    String password = b.getString("password");
                    boolean saveCredentials = b.getBoolean("savecredentials");
                    Instance.Credentials credentials = new Instance.Credentials(username, password);
                    broadcastOnSavedCredentials(credentials, saveCredentials);
                }
                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case AFTER_OPEN_INK_DIALOG:
                if (data != null) {
                    Bundle b = data.getExtras();
                    boolean w = b.getBoolean("shownotification");
                    // A toast confirms the saved ink only when the dialog asks for it through
                    // "shownotification".
                    if (w)
                        CustomToast.create(this, R.string.form_inkSaved, CustomToast.ToastType.Info, false);
                    String inkFileName = "";
                    broadcastOnSaveInk(inkFileName);
                }
                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case AFTER_OPEN_LOCATION_DIALOG:
                if (data != null) {
                    Bundle b = data.getExtras();
                    // The location result arrives as the serializable extra "lbsresult".
                    LBSStructure lbsStructure = (LBSStructure) b.getSerializable("lbsresult");
                    broadcastOnGetLBS(lbsStructure);
                }
                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case AFTER_SENDING_EMAIL:
                // The email result is passed on regardless of resultCode or data.
                broadcastOnSendEmail();
                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case Form.AFTER_OPEN_BARCODE_SCANNER:
                String[] str = null;
                // On RESULT_OK, listeners get a two-element array of scan text and format. In
                // every other case they get null.
                if (resultCode == RESULT_OK) {
                    str = new String[2];
                    str[0] = data.getStringExtra("SCAN_RESULT");
                    str[1] = data.getStringExtra("SCAN_RESULT_FORMAT");
                }
                broadcastOnBarcodeInfo(str);

                synchronized (jsInterface) {
                    jsInterface.notify();
                }
                break;
            case AFTER_OPEN_CREDENTIALS_O365:
                // This case always notifies the listeners, with empty url and cookie strings when
                // no extras came back. Unlike the cases above, it does not call notify on the
                // bridge.
                if (data != null) {
                    Bundle b = data.getExtras();
                    if (b != null) {
                        String url = b.getString("url");
                        String cookies =  b.getString("cookie");
                        broadcastAfterCredentialsPopup(url, cookies);
                    }
                    else
                        broadcastAfterCredentialsPopup("", "");
                }
                else
                    broadcastAfterCredentialsPopup("", "");
                break;
            case AFTER_USER_PERMISSION:
                // Once the user has granted access, the token request is repeated.
                // notifyAuthFailure is false, so any further interaction the account needs comes
                // back as another KEY_INTENT to OnTokenAcquired.
                if (resultCode == RESULT_OK) {
                    AccountManager accountManager = AccountManager.get(this);
                    accountManager.getAuthToken(
                            getAccount(accountManager),
                            "oauth2:https://mail.google.com/", null, false,
                            new OnTokenAcquired(), null);
                } else if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(getBaseContext(),
                            "Permission denied by User!",
                            Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_GOOGLE_DRIVE_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    // The retry uses the instance that submitToGoogle stored before authorization
                    // was needed. A denial is reported through that same instance.
                    submitToGoogle(submitToGoogleInstance);
                } else {
                    submitToGoogleInstance.processDeniedPermission(Form.this, Instance.SubmitErrCode.errPermissionDenied);
                }
                break;
            case REQUEST_GOOGLE_DRIVE_AUTHORIZATION_SUBMIT_PHOTOS:
                //at this point, the Google instance to use is the main instance for the form
                Instance instance = Form.instance;
                if (resultCode == RESULT_OK) {
                    // The retry reuses the submitPhotosInfo stored by the first
                    // submitPhotosToGoogle call.
                    submitPhotosToGoogle(instance, submitPhotosInfo);
                } else {
                    Toast.makeText(getBaseContext(), "Permission denied by User!", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_GOOGLESHEETS_QUERY_AUTHORIZATION:
                if (resultCode == RESULT_OK) {
                    // The query is repeated with its saved parameters. A denial is passed to the
                    // same error path that a query failure uses.
                    queryFromGoogleSheets(queryDataFromGoogleSheetsInfo);
                }
                else {
                    doPostQueryFromGoogleSheets("Permission denied by User!", null, null, null, null);
                }
        }
    }

    private void broadcastOnSaveFile(String filePath) {
        File file = new File(filePath);
        // The limit is 1024 * 10000 = 10,240,000 bytes. A 12,000,000-byte photo gets an error
        // toast and reaches no listener, while a 5,000,000-byte photo is passed on. A missing
        // file, including the path "", has length 0 and is passed on.
        if (file.length() > 1024 * 10000)
            CustomToast.create(this, "Maximum size allowed: 10 MB", CustomToast.ToastType.Error, true);
        else
            for (ActivityResult ac : listActivities)
                ac.onSavePicture(filePath);
    }

    private void broadcastOnSendEmail() {
        for (ActivityResult ac : listActivities)
            ac.OnAfterSendEmail();
    }

    private void broadcastOnBarcodeInfo(String[] barcodeInfo) {
        for (ActivityResult ac : listActivities)
            ac.OnAfterOpenBarcodeScanner(barcodeInfo);
    }

    private void broadcastOnStartCamera() {
        for (ActivityResult ac : listActivities)
            ac.onStartCamera();
    }

    private void broadcastOnSavedCredentials(Instance.Credentials credentials, boolean saveCredentials) {
        for (ActivityResult ac : listActivities)
            ac.onSaveCredentials(credentials, saveCredentials);
    }

    private void broadcastAfterCredentialsPopup(String url, String cookies) {
        // The loop runs over a copy, so a listener can remove itself from listActivities during
        // the callback without a ConcurrentModificationException.
        for (ActivityResult ac : new ArrayList<ActivityResult>(listActivities)) // the listener removes itself
            ac.OnAfterO365CredentialsPopup(url, cookies);
    }

    private void broadcastOnSaveInk(String inkFileName) {
        for (ActivityResult ac : listActivities)
            ac.onSaveInk(null);
    }

    private void broadcastOnGetLBS(LBSStructure lbsStructure) {
        for (ActivityResult ac : listActivities) {
            ac.onGetLBSStructure(lbsStructure);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled only after the current page has fully loaded. It then saves and
            // closes the form without marking an explicit save. Before that, the method returns
            // false and does nothing.
            case KeyEvent.KEYCODE_BACK:
                if (canGoBack) {
                    closeForm = true;
                    performSave = false;
                    saveForm(true);
                }
                else
                    return false;
                return true;
        }
        return false;
    }

    final class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // canGoBack is recalculated on every progress event, so it becomes false again while
            // each new navigation loads.
            Form.this.canGoBack = progress == 100;
            // Clearing the flag first makes PROGRESS_100 go out only once per save or submit, even
            // if progress 100 is reported more than once.
            if (isVisibleProgressDialog && progress == 100) {
                isVisibleProgressDialog = false;
                handler.sendEmptyMessage(Form.PROGRESS_100);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            Log.i(this.getClass().toString(), message);
            return false;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return false;
        }
    }

    /**
     * Read by onKeyDown. It stays false until a page first reaches progress 100.
     */
    public boolean canGoBack;

    @Override
    public void onStop()  {
        super.onStop();
        // onPause and onStop both try to save, but whichever runs first clears saveOnStop. For
        // example, pause then stop gives one save: onPause saves and onStop sees false and skips.
        if (! closeForm && saveOnStop) {
            saveOnStop = false;
            performSave = true;
            saveForm(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!closeForm && saveOnStop) {
            saveOnStop = false;
            performSave = true;
            saveForm(false);
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Setting the flag again here and in onResume lets the next pause or stop save once more.
        saveOnStop = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        saveOnStop = true;
    }

    public void setActivityResult(ActivityResult activityResult) {
        // Duplicates are kept and would be called twice. removeActivityResult removes only the
        // first matching entry.
        listActivities.add(activityResult);
    }

    public void removeActivityResult(ActivityResult activityResult) {
        listActivities.remove(activityResult);
    }

    private void submitInstance() {
        // The dialog message is sent before about:blank is posted. Both go through the same
        // handler queue in order, so the dialog appears before the page is unloaded.
        isVisibleProgressDialog = true;
        messageProgressDialog = getText(R.string.form_Submitting);
        handler.sendEmptyMessage(Form.PROGRESS_0);
        // The bridge is told a submit is under way before the page is navigated away.
        jsInterface.setSubmittingInstance(true);
        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl("about:blank");
            }
        });
    }

    public void dismissProgressDialog(boolean closeForm) {
        // Passing true here makes the PROGRESS_100 message finish the activity unless cancelSave
        // is set.
        this.closeForm = closeForm;
        handler.sendEmptyMessage(Form.PROGRESS_100);
    }

    public void showProgressDialog() {
        // The dialog shows whatever messageProgressDialog currently holds.
        handler.sendEmptyMessage(Form.PROGRESS_0);
    }

    public void doPostSubmitOperation() {
        Log.i(this.getClass().toString(), "do post submit operations " + instance.getEllefenApp().getOnAfterSubmitEvent());
        String url = "";
        // The configured event is overridden in order: LEAVE_OPEN when the submit was not the
        // default one, then CLOSE in the Now app, and the later rule wins. For example, OPEN_NEW
        // in the Now app becomes CLOSE.
        OnAfterSubmitEvent onAfterSubmitEvent = instance.getEllefenApp().getOnAfterSubmitEvent();
        if (! jsInterface.isDefaultSubmit())
            onAfterSubmitEvent = OnAfterSubmitEvent.LEAVE_OPEN;
        if (Utils.isEllefenNowApp(this))
            onAfterSubmitEvent = OnAfterSubmitEvent.CLOSE;
        switch (onAfterSubmitEvent) {
            case CLOSE:
                // The dialog is dismissed directly before finishing, because the method returns
                // before any page load could trigger PROGRESS_100.
                if (progressDialog != null)
                    progressDialog.dismiss();
                this.finish();
                return;
            case OPEN_NEW:
                // A new instance replaces the current one, querying is turned on again, and the
                // blank page proxyOriginal.html is loaded.
                instance.createNewInstance(this);
                instance.setNew(true);
                jsInterface.setCanQuery(true);
                url = String.format("file://%s/%s", pathForm, "proxyOriginal.html");
                break;
            case LEAVE_OPEN:
                instance.setLeftOpened(true);
                // A left-open form is reloaded from proxy.html. Dispatch forms are not marked as
                // new.
                instance.setNew(!instance.getEllefenApp().isDispatch());
                url = String.format("file://%s/%s", pathForm, "proxy.html");
                break;
        }
        // The copy is needed because the anonymous Runnable can only capture an effectively final
        // variable. Posting routes the WebView call onto the handler's thread.
        String tmpUrl = url;
        handler.post(new Runnable() {
            public void run() {
                webView.loadUrl(tmpUrl);
            }
        });
    }

    public void getAccountToken(Instance instance) {
        // The instance is stored for OnTokenAcquired, which reads it when the token arrives.
        emailInstance = instance;
        AccountManager accountManager = AccountManager.get(this);
        Account account = getAccount(accountManager);

        // When no matching Google account exists, the toast is posted to the handler's thread and
        // the bridge is told permission was denied.
        if (account == null)
        {
            handler.post(new Runnable() {
                public void run() {
                    CustomToast.create(Form.this, "Permission denied by User!", CustomToast.ToastType.Error, true);
                }
            });
            jsInterface.processDeniedPermission(Instance.SubmitErrCode.errPermissionDenied);
            return;
        }

        // Passing the activity lets AccountManager prompt the user itself when the Gmail scope
        // still needs consent.
        accountManager.getAuthToken(account, "oauth2:https://mail.google.com/", null, this, new OnTokenAcquired(), null);
    }

    private Account getAccount(AccountManager accountManager) {
        GlobalVariables application = (GlobalVariables) getApplicationContext();
        CurrentUser user = application.getCurrentUser();
        String accountName = user.getGoogleAccountName();
        // In the Now app, an empty or null stored account name falls back to the account name
        // returned by Utils.
        if (Utils.isEllefenNowApp(this) && (accountName == null || accountName.equals("") )) //this is a EllefenNow-only user, need to ensure that they get Google credentials
            accountName = Utils.getGoogleAccountName(AccountManager.get(this));
        // Only accounts of type "com.google" are searched. With no match, including a null
        // accountName, the method returns null.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account a : accounts)
            if (a.name.equals(accountName))
                return a;
        return null;
    }

    Instance emailInstance = null;

    private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            // Get the result of the operation from the AccountManagerFuture.
            try {
                Bundle bundle = result.getResult();
                // A KEY_INTENT in the result means the user must still grant access. The intent is
                // started with AFTER_USER_PERMISSION, and onActivityResult then requests the token
                // again.
                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                    int flags = intent.getFlags();
                    // clear FLAG_ACTIVITY_NEW_TASK
                    flags &= 0xEFFFFFFF;
                    intent.setFlags(flags);
                    startActivityForResult(intent, AFTER_USER_PERMISSION);
                } else {
                    GlobalVariables application = (GlobalVariables)getApplicationContext();
                    CurrentUser user = application.getCurrentUser();
                    final String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    // Sending runs on a new thread, off the callback's thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (emailInstance != null)
                                jsInterface.sendEmail(user.getGoogleAccountName(), token, emailInstance);
                        }
                    }).start();
                }
            } catch (Exception e) {
                CustomToast.create(Form.this, "Permission denied by User!", CustomToast.ToastType.Error, true);
                jsInterface.processDeniedPermission(Instance.SubmitErrCode.errPermissionDenied);
            }
        }
    }

    public void submitToGoogle(Instance instance) {
        // The instance is stored so that a REQUEST_GOOGLE_DRIVE_AUTHORIZATION result can retry
        // with it. The credential asks for Sheets and Drive scopes and retries with exponential
        // backoff.
        submitToGoogleInstance = instance;
        String[] SCOPES = { SheetsScopes.SPREADSHEETS, DriveScopes.DRIVE};
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        GlobalVariables application = (GlobalVariables) getApplicationContext();
        CurrentUser user = application.getCurrentUser();
        // An empty account name stops the submit and reports errNoGoogleAccount through the
        // bridge.
        if (user.getGoogleAccountName().equals("")) {
            jsInterface.processDeniedPermission(Instance.SubmitErrCode.errNoGoogleAccount);
        } else {
            credential.setSelectedAccountName(user.getGoogleAccountName());
            instance.submitToGoogle(this, credential, pathForm);
        }
    }

    public void submitPhotosToGoogle(Instance instance, GoogleSubmitPhotosHandler.SubmitPhotosInfo submitPhotosInfo) {
        // The photo dialog is shown before the account check. doPostSubmitPhotos later dismisses
        // it.
        messageProgressDialog = getText(R.string.form_Submitting_Photos);
        showProgressDialog();
        this.submitPhotosInfo = submitPhotosInfo;
        String[] SCOPES = {SheetsScopes.SPREADSHEETS, DriveScopes.DRIVE};
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        GlobalVariables application = (GlobalVariables) getApplicationContext();
        CurrentUser user = application.getCurrentUser();
        if (user.getGoogleAccountName().equals("")) {
            jsInterface.submitPhotosProcessDeniedPermission(Instance.SubmitErrCode.errNoGoogleAccount);
        } else {
            credential.setSelectedAccountName(user.getGoogleAccountName());
            instance.submitPhotosToGoogle(this, credential, this.submitPhotosInfo, pathForm);
        }
    }

    public void doPostSubmitPhotos(String fileId, String fileName, String fileUrl, String errMessage) {
        // Passing false keeps the form open after the photo upload. A null errMessage means
        // success, and the bridge then gets the uploaded file's id, name and URL.
        dismissProgressDialog(false);
        if (errMessage == null)
            jsInterface.postSubmitPhotosOperation(fileId, fileName, fileUrl);
        else {
            CustomToast.create(this, errMessage, CustomToast.ToastType.Error, false);
        }

    }

    public void queryFromGoogleSheets(String[] queryDataFromGoogleSheetsInfo) {
        messageProgressDialog = getText(R.string.form_Query);
        // The parameters are saved so that a REQUEST_GOOGLESHEETS_QUERY_AUTHORIZATION result can
        // run the same query again. Only the Sheets scope is requested.
        this.queryDataFromGoogleSheetsInfo = queryDataFromGoogleSheetsInfo;
        String[] SCOPES = {SheetsScopes.SPREADSHEETS};
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        GlobalVariables application = (GlobalVariables) getApplicationContext();
        CurrentUser user = application.getCurrentUser();
        if (user.getGoogleAccountName().equals("")) {
            // With no account configured, the query goes straight to the error path.
            doPostQueryFromGoogleSheets("No Google account configured", null, null, null, null);
        } else {
            credential.setSelectedAccountName(user.getGoogleAccountName());
            new GoogleSheetsQuery(this, credential, queryDataFromGoogleSheetsInfo).execute();
        }
    }

    public void doPostQueryFromGoogleSheets(String errMessage, String value1, String value2, String value3, String value4) {
        // A null errMessage means success, and the four values go to the page. Otherwise the
        // bridge's query dialog is closed and the error is shown.
        if (errMessage == null) {
            jsInterface.postSubmitGoogleSheetsQuery(value1, value2, value3, value4);
        }
        else {
            jsInterface.dismissProgressDialogQuery();
            CustomToast.create(this, errMessage, CustomToast.ToastType.Error, false);
        }
    }

    public void submitToEmail(Instance instance) {
        // The credential is limited to the Gmail send scope, and the send is handed to the
        // instance with the form folder.
        String[] SCOPES = { GmailScopes.GMAIL_SEND };
        GlobalVariables application = (GlobalVariables) getApplicationContext();
        CurrentUser user = application.getCurrentUser();
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff());
        credential.setSelectedAccountName(user.getGoogleAccountName());
        instance.submitToEmail(this, credential, pathForm);
    }

    @Override
    public void onChangeStatus(final boolean isConnected) {
        // The update is posted to the handler's thread, so the bridge is touched there whichever
        // thread reports the change. Exceptions are only printed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    jsInterface.setControlConnectivityStatus();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
