/*
 * Settings screen that loads the user's stored preferences into its controls and saves each change
 * through CurrentUser.updateSettings. Slower jobs, such as downloading updates and sending the
 * device log, run on worker threads. Those threads report progress by sending message codes to the
 * handler field, which shows, retitles and dismisses the shared progress dialog on the main
 * thread. A script update runs downloadJS, then installJS, then setNewVersion; an APK update runs
 * downloadAPK, then installAPK, whose result comes back in onActivityResult under request code 1.
 * The activity registers with ConnectionMonitor, ManagerInstances and BulkSubmit in onCreate and
 * removes itself in onDestroy, and their callbacks redraw the connection footer.
 */
package ellefen.forms;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenWebService;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Settings extends AppCompatActivity implements ChangeStatusListener,ProcessInstanceListener {

	/**
	 * Message codes read by the handler, plus the request code for the account picker. DISMISS_PB
	 * has the same value as INSTALLING_PACKAGE, so a message sent with it runs the
	 * INSTALLING_PACKAGE branch.
	 */
	private final static int DOWNLOAD_APK = 0;
	private final static int INSTALLING_PACKAGE = 1;
	private final static int DISMISS_PB = 1;
	private final static int INSTALLING_JS = 2;
	private final static int APP_UPTODATE = 3;
	private final static int REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER = 4;
	private final static int SEND_LOG = 5;
	private final static int AFTER_SENDING_LOG = 6;
	
	/**
	 * One dialog shared by the update and log flows. It is created by a DOWNLOAD_APK or SEND_LOG
	 * message, and the other cases dismiss or retitle it, so those messages must come after one of
	 * the two.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Temporary APK written by downloadAPK, handed to the installer by installAPK, and deleted in
	 * onActivityResult when the install is cancelled.
	 */
	private File apkFile;
	private BulkSubmit bulkSubmit;
	/**
	 * Written by sendLog on the worker thread before AFTER_SENDING_LOG is sent; the handler then
	 * shows it in a message box.
	 */
	String submitLogMessage = "";
	/**
	 * Created during construction on the main thread, so this no-argument Handler binds to the
	 * main looper and every case runs there, even for messages sent from worker threads.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message message){
			switch(message.what){
				case DOWNLOAD_APK:
					progressDialog = ProgressDialog.show(Settings.this, getText(R.string.app_name), 
							getText(R.string.managerInstallerForm_downloadZIPFile)
									, true, false);
					progressDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));					
				break;
				case INSTALLING_PACKAGE:
					progressDialog.dismiss();					
				break;			
				case INSTALLING_JS:
					progressDialog.setMessage(getText(R.string.managerInstallerForm_extractZIPFile));
				break;
				case AFTER_SENDING_LOG:
					progressDialog.dismiss();
					MessageBox.show(Settings.this, submitLogMessage);
				break;
				case APP_UPTODATE:
					progressDialog.dismiss();
					MessageBox.show(Settings.this, getString(R.string.settings_noUpdates));
				break;
				case SEND_LOG:
					progressDialog = ProgressDialog.show(Settings.this, getText(R.string.app_name), 
							getText(R.string.settings_sendingLog)
							, true, false);
					progressDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));					
				break;
			}
		}
	};
	/**
	 * Picks the layout by app variant, then wires each control to the shared CurrentUser. Controls
	 * that only the full variant uses are looked up inside the !isNowApp blocks.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean isNowApp = Utils.isEllefenNowApp(Settings.this);
		if (isNowApp){
			setContentView(R.layout.settings_now);
		}
		else{
			setContentView(R.layout.settings);
		}
		final GlobalVariables globalVariables = ((GlobalVariables) getApplicationContext());
		final CurrentUser currentUser = globalVariables.getCurrentUser();							
		
		// Each of these registrations is paired with a removal in onDestroy.
		ConnectionMonitor.addConnectivityListener(this);
		ManagerInstances.addProcessInstance(this);
        bulkSubmit = BulkSubmit.getInstance(this);
        bulkSubmit.addProcessInstance(this);
		
		if (!isNowApp){
			// setChecked runs before the listener is attached, so restoring the saved value does
			// not trigger a save.
			CheckBox cbSettings_autoSubmit = (CheckBox)findViewById(R.id.cbSettings_autoSubmit);
			cbSettings_autoSubmit.setChecked(currentUser.isAutoSend());
			cbSettings_autoSubmit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {	
					currentUser.setAutoSend(isChecked);	
					currentUser.updateSettings(Settings.this);
				}			
			});
		}
		
		RadioGroup rgEmailAccountType = (RadioGroup)findViewById(R.id.rgEmailAccount);
		// The listener is attached before the check call below, so the initial check runs it once.
		// The warning text then matches the saved choice, and the same value is written back.
		rgEmailAccountType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			public void onCheckedChanged(RadioGroup group, int id) {
				TextView tvWarningUsingDifferentEmailAccount= (TextView)findViewById(R.id.tvWarningUsingDifferentEmailAccount);
				// Any choice other than GMail shows the HTML warning; choosing GMail clears it.
				if (id != R.id.radioSendThroughGMail){					
					tvWarningUsingDifferentEmailAccount.setText(Html.fromHtml(getString(R.string.settings_rbSendThroughDifferentAccount_warning)));
				}
				else{
					tvWarningUsingDifferentEmailAccount.setText("");
				}				
				currentUser.setSendThroughGMail(id == R.id.radioSendThroughGMail);	
				currentUser.updateSettings(Settings.this);
			}			
		});
		final int id = currentUser.isSendThroughGMail() ? R.id.radioSendThroughGMail : R.id.radioSendUsingIntents;		
		rgEmailAccountType.check(id);

		
		if (!isNowApp){
			Button btnSettings_checkForUpdates = (Button)findViewById(R.id.btnSettings_checkForUpdates);
			btnSettings_checkForUpdates.setOnClickListener(new View.OnClickListener() {	
				public	void onClick(View v) {
					// A newer APK takes priority and opens the Play Store page for this package.
					// Only when there is no newer APK is a newer script bundle installed in place
					// through installNewUpdates(false).
					if (ConnectionMonitor.isConnected(Settings.this)){
						if(currentUser.isNewAPKVersion(Settings.this)){
							Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW,uri);	
							startActivity(intent);
						}
						else if (currentUser.isNewJSVersion(Settings.this)){
							installNewUpdates(false);
						}
						else{
							MessageBox.show(Settings.this, getString(R.string.settings_noUpdates));
						}
					}
					else{
						CustomToast.create(Settings.this, R.string.device_noconnection, CustomToast.ToastType.Info, false);
					}
				}
			});
		}
		
		if (!isNowApp){
			RadioGroup rgOrderDrafts = (RadioGroup)findViewById(R.id.rgOrderDrafts);
			// Same order as the email group: listener first, then check, so the saved order is
			// written once when the screen opens. Any id other than creation date is stored as
			// name.
			rgOrderDrafts.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				public void onCheckedChanged(RadioGroup group, int id) {
					currentUser.setOrderDrafts(id == R.id.radioOrderByCreationDate ? CurrentUser.OrderDrafts.creationDate.toString() : 
						CurrentUser.OrderDrafts.name.toString());
		   			currentUser.updateSettings(Settings.this);				
				}			
			});
			// The stored string is compared to the enum's name, so any value other than
			// creationDate selects the by-name button.
			final int id_drafts = currentUser.getOrderDrafts().equals(CurrentUser.OrderDrafts.creationDate.toString())
													? R.id.radioOrderByCreationDate : R.id.radioOrderByName;
			rgOrderDrafts.check(id_drafts);	
		}
		
		if (!isNowApp){
			Button btnSettings_clearCredentialsCache = (Button)findViewById(R.id.btnSettings_clearCredentialsCache);
			btnSettings_clearCredentialsCache.setOnClickListener(new View.OnClickListener() {
				public	void onClick(View v) {
					// Asks for confirmation first. Only Yes calls Utils.clearCredentialsCache, and
					// the dialog is dismissed in finally even if clearing throws.
					AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
 					builder.setMessage(getText(R.string.settings_confirm_clearCredentialsCache));
					builder.setTitle(getText(R.string.app_name));
					builder.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try{
								clearCredentialsCache();
							}
							finally{
								dialog.dismiss();
							}
						}
						private void clearCredentialsCache(){
							if (currentUser!=null){
								Utils.clearCredentialsCache(Settings.this, currentUser, true);
							}		
						}
					});
					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();									
				}
			});
		}
		
		if (!isNowApp){
			Button btnSettings_printer = (Button)findViewById(R.id.btnSettings_printer);
			btnSettings_printer.setOnClickListener(new View.OnClickListener() {	
				public void onClick(View v) {
					Intent i = new Intent(Settings.this, ZebraPrinterSettings.class);
					startActivity(i);
				}
			});
		}
		// The label shows the current account name in parentheses; onActivityResult rebuilds it
		// with a space before the parenthesis.
		final Button btnSettings_googleAccountName = (Button)findViewById(R.id.btnSettings_googleAccountName);
		btnSettings_googleAccountName.setText(getString(R.string.settings_googleAccountName) + "(" + currentUser.getGoogleAccountName()  + ")");
		
		
		btnSettings_googleAccountName.setOnClickListener(new View.OnClickListener() {	
			public	void onClick(View v) {				
				// The credential requests Sheets and Drive scopes, but only its account chooser
				// intent is used here, preselected with the stored account. The chosen name
				// returns in onActivityResult under REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER.
				String[] mScopes = {"https://www.googleapis.com/auth/spreadsheets","https://www.googleapis.com/auth/drive"};
				GoogleAccountCredential mCredential = GoogleAccountCredential.usingOAuth2(
						getApplicationContext(), Arrays.asList(mScopes))
						.setBackOff(new ExponentialBackOff());
				mCredential.setSelectedAccountName(currentUser.getGoogleAccountName());
				Intent intent = mCredential.newChooseAccountIntent();
				startActivityForResult(intent, REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER);
			}
		});
		
		Button btnSettings_sendLog = (Button)findViewById(R.id.btnSettings_sendLog);
		btnSettings_sendLog.setOnClickListener(new View.OnClickListener() {	
			public	void onClick(View v) {
				// sendLog does disk and network work, so it runs on a new thread. SEND_LOG opens
				// the progress dialog, and AFTER_SENDING_LOG closes it and shows submitLogMessage.
				new Thread(new Runnable(){
					public void run(){				        
						// Looper.prepare gives this thread its own message queue; the handler
						// still delivers to the main looper.
						Looper.prepare();
						handler.sendEmptyMessage(SEND_LOG);
				    	sendLog();
						handler.sendEmptyMessage(AFTER_SENDING_LOG);
					}
			    }).start();			    			    
			}
		});
		
		if (!isNowApp){
			Button btnSettings_contactAdmin = (Button)findViewById(R.id.btnSettings_contactAdmin);
			btnSettings_contactAdmin.setOnClickListener(new View.OnClickListener() {	
				public	void onClick(View v) {
					// Reads the current user again at click time instead of using the captured
					// one.
					CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();		
					// Builds a send intent addressed to the admin with an empty subject and body,
					// and shows it through a chooser so the user picks the mail app.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					intent.setType("plain/text");
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { currentUser.getAdminEmail() });
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
					intent.putExtra(android.content.Intent.EXTRA_TEXT,"");
			        startActivity(Intent.createChooser(intent,getString(R.string.settings_contactAdmin)));				   				     
				}
			});
		}

	}

	/**
	 * Request code 1 is the one installAPK passes to startActivityForResult.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){	    	
		switch(requestCode){
			case 1:
				Log.i( getClass().toString(), "result of installing: " + resultCode);
				if ( resultCode == 0){//the user cancels installing the package
					// Removes the temporary APK so a cancelled install leaves no file on external
					// storage.
					apkFile.delete();
				}
				break;
			case REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER:
				// Only a successful pick that carries extras changes anything; cancelling keeps
				// the old account and label.
				if ((resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null)){
		            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);   
					CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
					currentUser.setGoogleAccountName(accountName);
					currentUser.updateSettings(this);
					String googleAccountNameBtnName = getString(R.string.settings_googleAccountName) + " (" + currentUser.getGoogleAccountName() + ")";
					Button btnSettings_googleAccountName = (Button)findViewById(R.id.btnSettings_googleAccountName);
					btnSettings_googleAccountName.setText(googleAccountNameBtnName);
		        }
			break;
			default:
			break;
		}
	}
		
	/**
	 * Redraws the footer from the current connection state each time the screen returns to the
	 * foreground.
	 */
	protected void onResume() {
		super.onResume();
		setConnectivityStatus(ConnectionMonitor.isConnected(this));
	}
	
	/**
	 * Removes the three registrations made in onCreate before the activity is destroyed.
	 */
	@Override
	protected void onDestroy(){
		Log.i(getClass().toString(),"unsubscribe connectivity monitor");
		ConnectionMonitor.removeConnectivityListener(this);
		ManagerInstances.removeProcessInstance(this);
		bulkSubmit.removeProcessInstance(this);
		super.onDestroy();
	}	
	/**
	 * Requires mounted external storage; otherwise it shows the storage error formatted with
	 * Utils.getInstallerURL and asks nothing. On Yes, isAPK picks the APK path or the script path.
	 * Both start a thread and return at once, so the catch only sees errors raised while starting
	 * it.
	 */
	protected void installNewUpdates(final boolean isAPK) {		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			AlertDialog alertDialog = new AlertDialog.Builder(Settings.this).create();						
			alertDialog.setMessage(getText(R.string.settings_updateAvailable));
			alertDialog.setTitle(getText(R.string.app_name));
			alertDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.settings_updateAvailablePB), 
		    		new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface di, int which) {	
		            	try{
		            		if (isAPK){
		            			downloadAndInstallAPK();
		            		}
		            		else{
		    		    		downloadAndInstallJS();
		            		}			            	    		                
		            	}
		        		catch (Exception e){
		        			MessageBox.show(Settings.this, "error " + e.getMessage());
		        		}		        		
		            	finally{
		            		di.dismiss();	            		
		            	}
		              }
		    });	
		    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.settings_updateAvailableNB), 
		    		new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface di, int which) {	            	    		
		            	di.dismiss();
		              }
		    });
		    alertDialog.show();
		}
		else{
			String adminEmail = Utils.getInstallerURL(Settings.this);
			MessageBox.show(Settings.this,String.format(getString(R.string.settings_sdcard_error),adminEmail));			
		}		
	}
	
	/**
	 * Worker flow: DOWNLOAD_APK opens the dialog, and INSTALLING_PACKAGE dismisses it whether or
	 * not the download succeeded. On failure it shows the storage error from this thread and then
	 * runs the thread's message loop.
	 */
	protected void downloadAndInstallAPK() {
        new Thread(new Runnable(){
			public void run(){				        
				Looper.prepare();
				handler.sendEmptyMessage(DOWNLOAD_APK);
				boolean downloaded = downloadAPK();
				handler.sendEmptyMessage(INSTALLING_PACKAGE);				
				if (downloaded){
					installAPK();					
				}
				else{
					String adminEmail = Utils.getInstallerURL(Settings.this);
					String strMsg = String.format(getString(R.string.settings_sdcard_error),adminEmail);
					MessageBox.show(Settings.this, strMsg);					
					// Looper.loop does not return until this thread's looper is quit.
					Looper.loop();
				}
			}
        }).start();
	}
	
	/**
	 * Opens the package installer on apkFile; the outcome arrives in onActivityResult as request
	 * code 1.
	 */
	protected void installAPK() {		   
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		startActivityForResult(intent,1);
	}
	
	/**
	 * Creates a uniquely named EllefenForms…apk temp file in the external storage root and copies
	 * the HTTP response from getPathAPK into it in 8192-byte reads. Any exception is printed and
	 * returns false, and the caller then shows the storage error.
	 */
	protected boolean downloadAPK() {
		final int MEGABYTE = 8192;
		byte[] buffer = new byte[MEGABYTE];
		int len;
		try {
			GlobalVariables globalVariables = ((GlobalVariables) getApplicationContext());
			CurrentUser currentUser = globalVariables.getCurrentUser();			
			apkFile = File.createTempFile("EllefenForms", ".apk", Environment.getExternalStorageDirectory());
			Log.i( getClass().toString(), "temp file: " + apkFile);
			URL url = new URL(currentUser.getPathAPK());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			InputStream input = connection.getInputStream();
			FileOutputStream output = new FileOutputStream(apkFile);
			BufferedOutputStream bufferedOut = new BufferedOutputStream(output,MEGABYTE);
	        // read returns -1 at end of stream. Only len bytes are written each time, so short
	        // reads are copied correctly.
	        while ((len = input.read(buffer,0,MEGABYTE)) != -1) {
	        	bufferedOut.write(buffer,0,len);
	        }
	        input.close();
	        bufferedOut.flush();
	        bufferedOut.close();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	return false;
	    }
	    return true;
	}	
	/**
	 * Worker for the script update. The file name comes from the JS version; for example, version
	 * 12 gives android12.zip. The same name is used for the download request and the local file.
	 */
	protected void downloadAndInstallJS() {
        new Thread(new Runnable(){
			public void run(){							        
				Looper.prepare();
				handler.sendEmptyMessage(DOWNLOAD_APK);
		    	GlobalVariables globalVariables = ((GlobalVariables) getApplicationContext());
				CurrentUser currentUser = globalVariables.getCurrentUser();
		    	String fileName = "android" + currentUser.getJSVersion() + ".zip";
		    	boolean downloaded = downloadJS(currentUser, fileName);
		    	if (downloaded){
		    		handler.sendEmptyMessage(INSTALLING_JS);		    		
		    		installJS(currentUser,fileName);	    		
		    		// The new version is recorded only after installJS returns. APP_UPTODATE then
		    		// dismisses the dialog and shows the no-updates message.
		    		setNewVersion(currentUser.getJSVersion());
		    		handler.sendEmptyMessage(APP_UPTODATE);
		    	}
		    	else{
					// Here INSTALLING_PACKAGE only dismisses the progress dialog before the error
					// is shown.
					handler.sendEmptyMessage(INSTALLING_PACKAGE);
					String adminEmail = Utils.getInstallerURL(Settings.this);
					String strMsg = String.format(getString(R.string.settings_sdcard_error),adminEmail);
					MessageBox.show(Settings.this, strMsg);
					Looper.loop();
		    	}	    		    	
			}
        }).start();
	}
	/**
	 * Saves the installed script version through the database adapter.
	 */
	protected void setNewVersion(String jsVersion){
		EllefenDBAdapter ellefenDBAdapter = new EllefenDBAdapter(this);
		ellefenDBAdapter.setJSVersion(jsVersion);
	}
    /**
     * Calls the DownloadJSArchive web method with the session id and file name. The reply's string
     * form is base64 text written to the user's folder. A null reply or any exception gives false.
     */
    protected boolean downloadJS(CurrentUser currentUser, String fileName) {
		try{
			EllefenWebService ellefenWebService = new EllefenWebService(getString(R.string.webservice_url));
			Hashtable<String,Object> params = new Hashtable<String,Object>();
			params.put("sessionId", currentUser.getSessionId());
			params.put("fileName",fileName);
			Object result = ellefenWebService.callMethod("DownloadJSArchive", params);
			if (result != null){
				// On SESSION_EXPIRED it logs in online and, if that succeeds, repeats the whole
				// call with the same arguments.
				if (result.toString().equals(EllefenWebService.SESSION_EXPIRED)){
					if(currentUser.onlineLogin(this)){
						downloadJS(currentUser,fileName);
					}
				}
			    else{
					// Creates the user's folder if it is missing. createNewFile returns false when
					// the file already exists, so the file is deleted and made again.
					File dirSignatures = new File( currentUser.getPath(this));	
					if (!dirSignatures.exists()) {		    	
						dirSignatures.mkdirs();		    	
					}
		    		File file = new File( currentUser.getPath(this) + "/" + fileName);			            
			        if(!file.createNewFile()){
			        	file.delete();
			        	file.createNewFile();
			        }			      		        
					FileOutputStream fos = new FileOutputStream(file);
					try{
						StringBuffer strBuffer = new StringBuffer(result.toString());
						// Decodes in slices of 8192 characters. Because 8192 is a multiple of 4,
						// each full slice holds whole base64 groups and decodes on its own to 6144
						// bytes. For example, 20000 characters go as 8192, 8192 and 3616, and only
						// the last slice can hold padding.
						while(strBuffer.length()>0){ 
							int size = 8192;
							if (strBuffer.length() < 8192){
								size = strBuffer.length();
							}    
							String subStr = strBuffer.substring(0,size);  			
							byte[] decodedString = Utils.base64ToBytes(subStr); 			        
							fos.write(decodedString,0,decodedString.length);
							strBuffer = strBuffer.delete(0,size);
						}    				        
					}
					finally{
						fos.close();
					}
			    }
				return true;
			}
			return false;		
		}
		catch(Exception e ){
			 e.printStackTrace();
			 return false;
		}
    }
    /**
     * Opens the downloaded zip in the user's folder and copies each entry into the app's "res"
     * file directory, keeping the entry's relative path. Any exception is printed and not
     * rethrown.
     */
    protected void installJS(CurrentUser currentUser,String fileName) {
		try{						
			ZipFile zipFile = new ZipFile(currentUser.getPath(this) + "/" + fileName);
			try{
				Enumeration<? extends ZipEntry> files = zipFile.entries();

				while (files.hasMoreElements()) {
					ZipEntry entry = files.nextElement();
					final int MEGABYTE = 8192;
					File file = getFileStreamPath("res");
					File target = new File(file + "/" + entry.getName());
					// Entries whose name resolves outside res, such as "../x.js", are logged and
					// skipped.
					if (!isInsideFolder(file, target)){
						Log.e(getClass().toString(), "installJS: skipping entry " + entry.getName());
						continue;
					}
					BufferedInputStream bufferedInput = new BufferedInputStream(zipFile.getInputStream(entry),MEGABYTE);
					FileOutputStream output = new FileOutputStream(target);
					BufferedOutputStream bufferedOut = new BufferedOutputStream(output,MEGABYTE);
					byte[] buffer = new byte[MEGABYTE];
					int len;
					// finally flushes and closes both streams even when copying throws.
					try{
						while ((len = bufferedInput.read(buffer,0,MEGABYTE)) != -1) {
							bufferedOut.write(buffer,0,len);
						}
					}
					finally{
						bufferedOut.flush();
						bufferedOut.close();
						bufferedInput.close();
					}		
				}
			}
			finally{
				zipFile.close();
			}
		}
		catch(Exception e ){
			 e.printStackTrace();			
		}				
	}	
    /**
     * Compares canonical paths, which resolve ".." and symbolic links. A separator is appended so
     * that a sibling such as ".../res2/a" does not count as inside ".../res". For example, base
     * "/data/files/res/" accepts "/data/files/res/js/a.js".
     */
    private static boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)){
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}
    /**
     * Runs on the worker thread started by the send-log button. It dumps logcat into
     * EllefenForms/ellefenLog.txt on external storage, reads the file back, and sends it as the
     * text attachment Info.log through SendToSupportLog. The outcome's text goes to
     * submitLogMessage for the handler to show.
     */
    public void sendLog(){
		File dirFilesFolder = null;
		try{
			if (ConnectionMonitor.isDeviceConnected(this)){
			    dirFilesFolder = new File(Environment.getExternalStorageDirectory(), "EllefenForms");
				if (!dirFilesFolder.exists()) {		    	
					dirFilesFolder.mkdir();		    	
				}
				String cmd = String.format("logcat -d -f %s/ellefenLog.txt *:D | find \"ellefen.forms\"", dirFilesFolder + File.separator);
				Runtime.getRuntime().exec(cmd).waitFor();
				final GlobalVariables globalVariables = ((GlobalVariables) getApplicationContext());
				CurrentUser currentUser = globalVariables.getCurrentUser();
				EllefenWebService ellefenWebService = new EllefenWebService(getString(R.string.webservice_url));
				Hashtable<String,Object> params = new Hashtable<String,Object>();
				String sessionId = currentUser.getSessionId();
				// The Now variant sends a generated id, a fixed prefix plus a UUID without dashes
				// (32 hex digits), instead of the user's session id.
				params.put("sessionId",(Utils.isEllefenNowApp(this) ? "EllefenNowUser" + UUID.randomUUID().toString().replace("-", ""):sessionId));
				params.put("from","submit@sender.example");
				params.put("to","support@helpdesk.example");
				params.put("cc","");
				params.put("bcc","");
				// Sender and recipient are fixed; the subject names the admin email of the current
				// user.
				params.put("subject","Android Log - " + currentUser.getAdminEmail());
				params.put("bodyMessage","");
				params.put("attachmentFileName","Info.log");
				File logEllefenFile = new File(dirFilesFolder + File.separator + "/ellefenLog.txt");
			    FileInputStream is = new FileInputStream(logEllefenFile);
			    StringBuilder sb=new StringBuilder();
			    BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));
			    String str;
			    // readLine strips line ends, so a '\n' is appended after each line.
			    while((str=br.readLine())!= null){
			     sb.append(str);
			     sb.append('\n');
			    }
				params.put("attachmentContent",sb.toString());
				Object result = ellefenWebService.callMethod("SendToSupportLog", params);
				// "success" gives the sent message; SESSION_EXPIRED logs in again and repeats the
				// whole send; any other text is shown as returned; a null reply gives the log
				// error message.
				if (result != null){
					String strResult = result.toString();
					if (strResult.equals("success")){
						submitLogMessage = getString(R.string.settings_logSent);
					}
					else if(strResult.equals(EllefenWebService.SESSION_EXPIRED)){
						if (currentUser.onlineLogin(this)){
							sendLog();
						}
					}
					else{
						submitLogMessage = strResult;
					}
				} 
				else{
					submitLogMessage = getString(R.string.settings_logError);
				}
			}
			else{
				submitLogMessage = getString(R.string.device_noconnection);
			}
		}
		catch (Exception e){
			Log.e(this.getClass().toString(),String.format("sendLog: %s",Arrays.toString(e.getStackTrace())));
			// The stack trace text becomes the message the user sees.
			submitLogMessage = Arrays.toString(e.getStackTrace());
		}
		finally{
			if (dirFilesFolder != null){
				dirFilesFolder.delete();
			}
		}
	}
	/**
	 * Posted to the handler so the footer views are changed on the main thread.
	 */
	@Override
	public void onChangeStatus(final boolean isConnected) {
		handler.post(new Runnable(){
			public void run(){					
				setConnectivityStatus(isConnected);
			}
		});
	}
	/**
	 * A submit in progress takes priority: the footer says sending, and the icon still shows the
	 * connection state. Otherwise it shows connected or disconnected, and a certificate issue is
	 * appended as "text - issue".
	 */
	private void setConnectivityStatus(boolean isConnected){
		TextView footer_tv = (TextView)findViewById(R.id.footer_tv);
		ImageView footer_iv = (ImageView)findViewById(R.id.footer_iv);
		if (ManagerInstances.isSubmitInProgress()){
			footer_tv.setText(R.string.footer_sending);
			if (isConnected){
				footer_iv.setImageResource(R.drawable.ellefen_icon);
			}
			else{
				footer_iv.setImageResource(R.drawable.ellefen_icon_disconnected);
			}
		}
		else if (isConnected){//connected
			footer_tv.setText(R.string.footer_connected);
			footer_iv.setImageResource(R.drawable.ellefen_icon);
		}
		else{
			footer_tv.setText(R.string.footer_disconnected);
			if (ConnectionMonitor.isCertificateIssue()){
				footer_tv.setText(String.format("%s - %s",footer_tv.getText(), getString(R.string.certificate_issue)));
			}
			footer_iv.setImageResource(R.drawable.ellefen_icon_disconnected);
		}		
	}
	@Override
	public void onSubmitInstace() {
	}
	/**
	 * After a submit finishes, resets the footer to connected or disconnected on the main thread;
	 * unlike setConnectivityStatus, it adds no certificate note.
	 */
	@Override
	public void onFinishSubmit() {
		handler.post(new Runnable(){
			public void run(){
				TextView footer_tv = (TextView)findViewById(R.id.footer_tv);
				ImageView footer_iv = (ImageView)findViewById(R.id.footer_iv);
				if (ConnectionMonitor.isConnected(Settings.this)){//connected
					footer_tv.setText(R.string.footer_connected);
					footer_iv.setImageResource(R.drawable.ellefen_icon);
				}
				else{
					footer_tv.setText(R.string.footer_disconnected);
					footer_iv.setImageResource(R.drawable.ellefen_icon_disconnected);
				}				
			}
		});		
	}
}
