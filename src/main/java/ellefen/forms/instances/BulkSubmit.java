/*
 * Submits a batch of saved form instances on a background thread while a progress dialog shows on
 * the handler's thread. A single shared object from getInstance holds the most recent caller's
 * context and a list of ProcessInstanceListener objects. execute starts a thread that, under a
 * static lock, sends each Instance by email, to Google Sheets or by the default submit path, and
 * posts listener callbacks back through the handler. getAccount and OnTokenAcquired look up the
 * Google account and its token through AccountManager.
 */
package ellefen.forms.instances;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import ellefen.forms.Form;
import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.user.CurrentUser;

import java.util.ArrayList;
import java.util.Arrays;

public class BulkSubmit{
	private Context context;
	/**
	 * Written by OnTokenAcquired once a token is granted; left unchanged when the account manager
	 * asks for user interaction.
	 */
	private String accountName,token;
	ProgressDialog progressDialog;
	private static BulkSubmit bulkSubmit;
	/**
	 * Static monitor that makes execute threads run one at a time; a second batch waits until the
	 * first has queued its dismiss message.
	 */
	private static Object locker = new Object();
	private ArrayList<ProcessInstanceListener> processList;

	/**
	 * Creates the shared object and its listener list on the first call only; every call replaces
	 * the context, so dialogs and submissions use the context of the latest caller.
	 */
	public static BulkSubmit getInstance(Context context){
		if(bulkSubmit == null){
			bulkSubmit = new BulkSubmit();
			bulkSubmit.processList = new ArrayList<ProcessInstanceListener>();
		}
		bulkSubmit.context = context;
		return bulkSubmit;
	}
	
	protected BulkSubmit(){
		
	}
	
	public void addProcessInstance(ProcessInstanceListener processInstanceListener){
		processList.add(processInstanceListener);
	}
	
	public void removeProcessInstance(ProcessInstanceListener processInstanceListener){
		processList.remove(processInstanceListener);
	}
	
	public static final int SHOW_PB = 1;
	public static final int DISMISS_PD = 2;
	/**
	 * Created along with the object, so it is bound to the looper of the thread that made the
	 * first getInstance call. Messages from one batch are handled in the order sent, so SHOW_PB
	 * creates the dialog before the matching DISMISS_PD dismisses it.
	 */
	private final Handler handler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case SHOW_PB: initializeProgressDialog();
				break;
			case DISMISS_PD: progressDialog.dismiss();
				break;
			}
		}
	};
	
	
	protected void initializeProgressDialog(){
		progressDialog = ProgressDialog.show(
				 context,
				 context.getText(R.string.app_name),
				 context.getString(R.string.outbox_Submitting),
				 true,
				 false);
		progressDialog.setIcon(context.getResources().getDrawable(R.drawable.ellefen_icon));
	}

	public void execute(final ArrayList<Object> listToSubmit) {	
		Thread background = new Thread(new Runnable() {
			public void run() {
				synchronized(locker){
					handler.sendEmptyMessage(SHOW_PB);
					try {
						sendInstances(listToSubmit);
						// Reached only when sendInstances returns normally. The outer runnable
						// posts one more runnable per listener, so each onFinishSubmit runs on the
						// handler thread after the per-instance callbacks already queued.
						handler.post(new Runnable() {
							@Override
							public void run() {
								for(final ProcessInstanceListener process:processList){
									handler.post(new Runnable() {
										
										@Override
										public void run() {
											process.onFinishSubmit();
										}
									});
								}
								
							}
						});
						
					} catch (Exception e) {
						// Any exception escaping sendInstances skips the finish callbacks, but the
						// finally block still queues the dialog dismissal.
						MessageBox.show(context, e.getMessage());
					} finally{
						handler.sendEmptyMessage(DISMISS_PD);
					}
				}
			}
		});
		 
		 background.start();
	 
	}
	
	
	
	/**
	 * Entries that are not Instance are skipped. A failure on one instance is printed, the instance
	 * is marked failed with the submit error message, and the loop moves on to the next.
	 */
	private void sendInstances(ArrayList<Object> list) {	
		CurrentUser user = ((GlobalVariables)context.getApplicationContext()).getCurrentUser();
		for (Object object : list) {
			if (object instanceof Instance) {
				try {
					Instance instance = (Instance) object;
					// The in-progress state is set before listeners are told; their callbacks are
					// only queued, so the loop does not wait for them.
					instance.setInstanceType(EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS);

					for(final ProcessInstanceListener process:processList){
						handler.post(new Runnable() {		
							@Override
							public void run() {
								process.onSubmitInstace();
							}
						});
					}

					
					// For example, user path /data/u and app name Survey give /data/u/Survey.
					String instancePath = user.getPath(context) + "/"
							+ instance.getEllefenApp().getName();

					if (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL)) {
						// The web-service and default branches turn the returned submit error code
						// into the stored error message; the Gmail and Google Sheets branches
						// leave that to the Instance methods they call.
						if(user.isSubmitServiceEmail()){
							instance.setErrorMessage(
									instance.getErrorMessage(instance.submitToEmailFromWebService(
											context, instancePath).getSubmitErrCode(), context));
						}else{
							String scopeEmail = "https://www.googleapis.com/auth/gmail.send";
							GoogleAccountCredential googleCredentialEmail = 
									GoogleAccountCredential.usingOAuth2(context,
											Arrays.asList(scopeEmail)).setBackOff(
													new ExponentialBackOff());
							googleCredentialEmail.setSelectedAccountName(user.getGoogleAccountName());

							instance.submitToEmail(context, googleCredentialEmail, instancePath);
						}
					} else if (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE)){
				        String scopeSpreadsheet = "https://www.googleapis.com/auth/spreadsheets";
				        String scopeDrive = "https://www.googleapis.com/auth/drive";
				        GoogleAccountCredential googleCredentialGoogleSheet = GoogleAccountCredential.usingOAuth2(context,
			        		Arrays.asList(scopeSpreadsheet, scopeDrive)
			        	    ).setBackOff(new ExponentialBackOff());
				        // When getAccount finds no matching account, the credential is used with
				        // no account name selected.
				        Account googleAccount = getAccount(AccountManager.get(context));
				        if(googleAccount != null)
				        	googleCredentialGoogleSheet. setSelectedAccountName(googleAccount.name);
						instance.submitToGoogle(context, googleCredentialGoogleSheet, instancePath);
					}else {
						instance.setErrorMessage(
								instance.getErrorMessage(instance.submit(
										context, instancePath, false).getSubmitErrCode(), context));

					} 

					
				} catch (Exception e) {
					e.printStackTrace();
					// Cast again because the try-block variable is out of scope; the failure is
					// recorded through the instance's manager by id.
					Instance instance = (Instance) object;
					instance.getManagerInstances().markInstance(instance.getId(), EllefenDBAdapter.InstanceTypes.FAILED_INSTANCE);
					instance.getManagerInstances().updateErrorMessage(instance.getId(),
							instance.getErrorMessage(Instance.SubmitErrCode.errSubmit, context));
				}
			}
		}
	}
	
	/**
	 * Starts an asynchronous token request for the mail scope and returns at once. It returns true
	 * when the context is an Activity and the request was made, and false otherwise; the token
	 * arrives in OnTokenAcquired.
	 */
	private boolean getEmailAccountInfo(){
		if(context instanceof Activity){
			AccountManager accountManager = AccountManager.get(context);
			accountManager.getAuthToken(
					getAccount(accountManager),
		            "oauth2:https://mail.google.com/",
		            null, 
		            (Activity)context,
		            new OnTokenAcquired(), 
		            null);
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Falls back to the device's Google account name only for the EllefenNow app when no name is
	 * stored. Matching is exact, and the result is null when no "com.google" account has that
	 * name.
	 */
	private Account getAccount(AccountManager accountManager) {
		String username = ((GlobalVariables)
    			context.getApplicationContext()).getCurrentUser().getGoogleAccountName();
    	if(Utils.isEllefenNowApp(context)&& (username==null||username .equals("")))
    		username = Utils.getGoogleAccountName(AccountManager.get(context));
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (account.name.equals(username)) {
                return account;
            }
        } 
        return null;
    }

	/**
	 * Stores the token and account name only when the result bundle has no intent key. In every
	 * case it notifies one thread waiting on this BulkSubmit's monitor.
	 */
	private class OnTokenAcquired implements AccountManagerCallback<Bundle>
    {
        @Override
        public void run(AccountManagerFuture<Bundle> result) {
            try
            {
                Bundle bundle = result.getResult();
                if (!bundle.containsKey(AccountManager.KEY_INTENT)) {
                    AccountManager accountManager = AccountManager.get(context);
                    Account account = getAccount(accountManager);
                    token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    accountName = account.name;
                }
            } catch (Exception e) {
                
            } finally{
            	// notify needs the monitor held, so it runs inside a block synchronized on the
            	// same object waiters use.
            	synchronized (BulkSubmit.this) {
                	BulkSubmit.this.notify();
				}
            }
        }
    }
}
