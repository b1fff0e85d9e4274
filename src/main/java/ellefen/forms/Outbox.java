/*
 * Shows the outbox: a list of saved instances waiting to be submitted, loaded from
 * ManagerInstances and rebuilt after every change. A long press stores the row index in
 * currPosition. The context menu, the item handlers and onActivityResult all read that index to
 * find the instance they act on. Context actions edit per-instance or account credentials, reopen
 * an instance in Form, delete it or export its files; the options menu starts a bulk send or opens
 * History. The activity subscribes to connectivity and submit-progress events in onCreate and
 * unsubscribes in onDestroy; those events update a footer status line and the title.
 */
package ellefen.forms;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;

import ellefen.forms.OneDrive.OneDriveManager;
import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerFiles;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.uiHelpers.OutboxListViewAdapter;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Outbox extends AppCompatActivity implements ChangeStatusListener,
		ProcessInstanceListener {
	/**
	 * Intent extra key; onCreate uses its string value only as the argument of the outbox title
	 * format.
	 */
	public static final String INSTANCES = "instances";
	/**
	 * Menu item ids. SEND and HISTORY go in the options menu; EXPORTTOSDCARD goes in the context
	 * menu, where the Menu.FIRST-based ids take 1 to 3, so 4 keeps it distinct there.
	 */
	public static final int MENU_ITEM_SEND = 0x01;
	public static final int MENU_ITEM_HISTORY = 0x02;
	public static final int MENU_ITEM_EXPORTTOSDCARD = 0x04;
	/**
	 * Request code for the Google account chooser; onActivityResult compares it against
	 * requestCode, not resultCode.
	 */
	private static final int REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER = 0x04;
	public static final int MAIN_MENU = 0x01;
	/**
	 * Used both as the request code sent to Credentials and as the resultCode that
	 * onActivityResult checks for a returned user name and password.
	 */
	public static final int EDIT_CREDENTIALS_RESULT = 0x03;
	private ManagerInstances managerInstances;
	private ListView listView;
	/**
	 * Rows currently shown. Each loadInstances call rebuilds it, and sendInstances hands it as-is
	 * to BulkSubmit.
	 */
	private ArrayList<Object> faList;
	/**
	 * List scroll and selection state, saved in onPause and reapplied in onResume.
	 */
	private Parcelable state;
	/**
	 * Adapter index of the last long-pressed row. It is never cleared, so later result callbacks
	 * assume the list has not changed order since the press.
	 */
	private int currPosition;
	private BulkSubmit bulkSubmit;
	/**
	 * Created with the activity, so it posts to the main thread; connectivity and submit callbacks
	 * use it to touch views.
	 */
	Handler handler = new Handler();
	/**
	 * Context menu ids 1 to 3, since Menu.FIRST is 1.
	 */
	private static final int MENUITEM_EDIT_CREDENTIALS = Menu.FIRST;
	private static final int MENUITEM_OPEN_INSTANCE = Menu.FIRST + 1;
	private static final int MENUITEM_DELETE_INSTANCE = Menu.FIRST + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outbox);
		listView = (ListView) findViewById(R.id.listSubmittedDrafts);
		Bundle extras = getIntent().getExtras();
		// getExtras() is used without a null check, so the starting intent must carry extras.
		String username = extras.getString(INSTANCES);
		setTitle(String.format(getString(R.string.outbox_header), username));
		managerInstances = ManagerInstances.getInstance(this);
		// Registers with the connectivity monitor, ManagerInstances and the BulkSubmit singleton;
		// onDestroy removes all three, so these calls must stay paired.
		ConnectionMonitor.addConnectivityListener(this);
		// The first load passes true so an empty outbox shows a toast once; later reloads stay
		// silent.
		loadInstances(true);
		ManagerInstances.addProcessInstance(this);
		bulkSubmit = BulkSubmit.getInstance(this);
		bulkSubmit.addProcessInstance(this);
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(
					ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

				// currPosition was set by the long-click listener, which the list runs before it
				// builds this menu.
				Object item = listView.getItemAtPosition(currPosition);

				// Only instances not currently being submitted get items; any other row leaves the
				// menu empty, so nothing opens.
				if (item instanceof Instance) {
					Instance itemIns = (Instance) item;
					if (!itemIns.getInstanceType().equals(EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS)) {
						GlobalVariables globalVariables = ((GlobalVariables) getApplicationContext());
						CurrentUser currentUser = globalVariables
								.getCurrentUser();
						MenuItem miEditCreds = menu.add(0, MENUITEM_EDIT_CREDENTIALS, 1, R.string.outbox_editCredentials);
						// Enabled unless the instance uses browser sign-in (SUBMIT_TYPE_SHAREPOINT
						// or a main list, with browser authentication) while the device is
						// offline; email submits stay enabled through the "|". For example, a
						// SUBMIT_TYPE_SHAREPOINT instance with browser authentication while
						// offline gives !(true && true && true) | false = false.
						miEditCreds.setEnabled(!((
										itemIns.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT)
												|| itemIns.getEllefenApp().isMainShpList())
										&& currentUser.isO365BrowserAuthentication()
										&& !ConnectionMonitor.isDeviceConnected(Outbox.this)
								)
								| itemIns.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL)
						);

						// Types that pick an account online override the result above: they are
						// enabled exactly when the device is connected.
						if (itemIns.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE)
								|| itemIns.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE)) {
							miEditCreds.setEnabled(ConnectionMonitor.isDeviceConnected(Outbox.this));
						}

						menu.add(0, MENUITEM_OPEN_INSTANCE, 2, R.string.drafts_Open);
						menu.add(0, MENUITEM_DELETE_INSTANCE, 3, R.string.drafts_Delete);
						menu.add(0, MENU_ITEM_EXPORTTOSDCARD, 4, R.string.drafts_Export);
						menu.setHeaderTitle(itemIns.getEllefenApp().getName());
						menu.setHeaderIcon(R.drawable.ellefen_icon);
					}
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Remembers the row for the context menu. Returning false leaves the event
				// unhandled, so the list still opens the context menu.
				currPosition = position;
				return false;
			}
		});
	}

	protected void onPause() {
		if (listView != null) {
			// onActivityResult, which reloads the list, runs before onResume, so restoring there
			// keeps the position after the adapter is replaced.
			state = listView.onSaveInstanceState();
		}
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
		setConnectivityStatus(ConnectionMonitor.isConnected(this));
		if (state != null) {
			listView.onRestoreInstanceState(state);
		}
	}

	@Override
	protected void onDestroy() {
		Log.i(getClass().toString(), "unsubscribe connectivity monitor");
		// Undoes each registration made in onCreate so the destroyed activity no longer receives
		// callbacks.
		ConnectionMonitor.removeConnectivityListener(this);
		bulkSubmit.removeProcessInstance(this);
		ManagerInstances.removeProcessInstance(this);
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(MAIN_MENU, MENU_ITEM_SEND, 0, R.string.outbox_sendInstances);
		menu.add(MAIN_MENU, MENU_ITEM_HISTORY, 1, R.string.outbox_History);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_ITEM_HISTORY:
				startActivity(new Intent(Outbox.this, History.class));
				break;
			// Sending needs a device connection; when offline, only an info toast is shown.
			case MENU_ITEM_SEND:
				boolean isDeviceConnected = ConnectionMonitor
						.isDeviceConnected(Outbox.this);
				if (isDeviceConnected) {
					sendInstances();
				} else {
					CustomToast.create(this, R.string.device_noconnection, CustomToast.ToastType.Info, false);
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the context menu only gets items for Instance rows.
		final Instance instance = (Instance) listView.getItemAtPosition(currPosition);
		GlobalVariables globalVariables;
		globalVariables = ((GlobalVariables) getApplicationContext());
		final CurrentUser currentUser = globalVariables
				.getCurrentUser();

		switch (item.getItemId()) {
			case MENUITEM_EDIT_CREDENTIALS:
				// Google submits use an account rather than per-instance credentials. The chooser
				// requests spreadsheet and drive scopes, and its result is handled in
				// onActivityResult under REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER.
				if (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE)) {

					String[] scopes = {"https://www.googleapis.com/auth/spreadsheets", "https://www.googleapis.com/auth/drive"};
					startActivityForResult(GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(scopes))
							.setBackOff(new ExponentialBackOff())
							.newChooseAccountIntent(), REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER);

				} else if (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE)) {
					final Instance instanceOneDrive = (Instance) listView.getItemAtPosition(currPosition);
					// After the account switch succeeds, the instance's error text is reset to the
					// unprocessed message and the list reloads.
					new OneDriveManager(this).switchCredentials(new AfterSwitchCredentials() {
						@Override
						public void onSuccess() {
							managerInstances.updateErrorMessage(instanceOneDrive.getId(), getBaseContext().getString(R.string.errsubmit_unprocessed));
							loadInstances(false);
						}
					});

				} else {
					// Browser sign-in path: opens O365Browser at the instance's submit URL with
					// request code 8; its cookie comes back through the resultCode 8 branch of
					// onActivityResult.
					if ((instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT)
							|| instance.getEllefenApp().isMainShpList()) && currentUser.isO365BrowserAuthentication()) {
						Intent i = new Intent(Outbox.this, O365Browser.class);
						Bundle extras = new Bundle();
						extras.putString("url", instance.getSubmitUrl());
						i.putExtras(extras);
						// O365 sign-in request code
						startActivityForResult(i, 8);

					} else {
						// Otherwise Credentials opens prefilled with any stored user name and
						// password, plus the submit URL.
						Bundle extras = new Bundle();
						if (instance.getCredentials() != null) {
							extras.putString("username", instance.getCredentials().getUserName());
							extras.putString("password", instance.getCredentials().getPassword());
						}
						extras.putString("url", instance.getSubmitUrl());
						extras.putInt("resultcode", EDIT_CREDENTIALS_RESULT);
						boolean isSharePointSubmit = false;
						// issharepointsubmit is true for these four submit types and false for
						// every other type, such as email.
						if ((instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT))
								|| (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE))
								|| (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER))
								|| (instance.getSubmitType().equals(Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE))) {
							isSharePointSubmit = true;
						}

						extras.putBoolean("issharepointsubmit", isSharePointSubmit);
						Intent intent = new Intent(Outbox.this, Credentials.class);
						intent.putExtras(extras);
						startActivityForResult(intent, EDIT_CREDENTIALS_RESULT);
					}
				}
				break;
			case MENUITEM_OPEN_INSTANCE:
				// The base path "<user path>/<app name>" is the same one that delete and export
				// build.
				String outboxInstancePath = String.format("%s/%s",
						currentUser.getPath(this), instance
								.getEllefenApp().getName());
				instance.openInstance(Outbox.this, outboxInstancePath);
				// Form reads the instance from this static field, so it is set before
				// startActivityForResult. That call returns at once, so marking the instance as
				// INSTANCE, deleting its failed-submit files and reloading all happen before Form
				// appears.
				Form.instance = instance;
				Form.isOpenExisting = false;
				startActivityForResult(new Intent(Outbox.this, Form.class), 0);
				instance.getManagerInstances().markInstance(instance.getId(), EllefenDBAdapter.InstanceTypes.INSTANCE);
				new ManagerFiles(outboxInstancePath, instance).deleteFailedInstance();
				loadInstances(false);
				break;
			case MENUITEM_DELETE_INSTANCE:
				final AlertDialog notifyDialog = new AlertDialog.Builder(Outbox.this)
						.create();
				notifyDialog.setMessage(getText(R.string.outbox_deleteInstanceQuestion));
				notifyDialog.setTitle(getText(R.string.app_name));
				notifyDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							String drafts = String.format("%s/%s",
									currentUser.getPath(Outbox.this),
									instance.getEllefenApp().getName());
							// Only on a successful delete does the code reload, retitle with the
							// new row count and record a DELETED usage statistic; a failure shows
							// an error box. The finally block closes the dialog either way.
							if (instance.deleteInstanceAfterSubmit(drafts)) {
								loadInstances(false);
								setTitle(String.format(getString(R.string.outbox_header), faList.toArray().length));
								EllefenDBAdapter adapter = new EllefenDBAdapter(Outbox.this);
								adapter.insertStatistics(instance.getName(), instance.getEllefenApp().getId(), "", "", Usage.UsageAction.DELETED);
							} else
								MessageBox.show(Outbox.this, getString(R.string.outbox_instanceDeleteError));
						} finally {
							dialog.dismiss();
						}
					}
				};
				notifyDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						getString(R.string.outbox_deleteInstanceQuestionPB), listener);
				notifyDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						getString(R.string.outbox_deleteInstanceQuestionNB),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				notifyDialog.show();
				break;
			case MENU_ITEM_EXPORTTOSDCARD:
				exportToSDCard(((GlobalVariables) getApplicationContext()).getCurrentUser(), instance);
				return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results without data change nothing, but the list is still reloaded at the end.
		if (data != null) {
			if ((requestCode == REQUEST_ACCOUNT_SUBMITTOGOOGLE_PICKER) && (resultCode == Activity.RESULT_OK)) {
				if (data != null && data.getExtras() != null) {
					String accountNameSubmitToGoogle = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
					// The account name is stored on the current user and persisted through
					// updateSettings, not on the instance; only this instance's error text is
					// reset.
					currentUser.setGoogleAccountName(accountNameSubmitToGoogle);
					currentUser.updateSettings(Outbox.this);
					Instance instance = (Instance) listView.getItemAtPosition(currPosition);
					managerInstances.updateErrorMessage(instance.getId(), getBaseContext().getString(R.string.errsubmit_unprocessed));
					EllefenDBAdapter adapter = new EllefenDBAdapter(Outbox.this);
					adapter.insertStatistics(instance.getName(), instance.getEllefenApp().getId(), "", "", Usage.UsageAction.EDIT_CREDENTIALS);
				}
			} else if (resultCode == EDIT_CREDENTIALS_RESULT) {
				Instance instance = (Instance) listView.getItemAtPosition(currPosition);

				Bundle extras = data.getExtras();
				String username = extras.getString("username");
				String password = extras.getString("password");
				instance.getManagerInstances().updateCredentials(
						instance.getEllefenApp().getFormId(), instance
								.getSubmitUrl(), username, password);
				EllefenDBAdapter adapter = new EllefenDBAdapter(
						Outbox.this);
				adapter.insertStatistics(instance.getName(), instance
						.getEllefenApp().getId(), "", "",
						Usage.UsageAction.EDIT_CREDENTIALS);
			} else if (resultCode == 8) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					Instance instance = (Instance) listView.getItemAtPosition(currPosition);
					String token = bundle.getString("cookie");
					instance.getManagerInstances().updateCredentialsCookie(instance.getEllefenApp().getFormId(), instance.getSubmitUrl(), token);
				}
			}
		}

		loadInstances(false);
	}

	/**
	 * Rebuilds the list from ManagerInstances with a new adapter on each call. With showBox true,
	 * an empty result shows a toast; the selector drawable is set only when rows exist.
	 */
	private void loadInstances(boolean showBox) {
		OutboxListViewAdapter adaptar;
		faList = managerInstances.getFormsWithSubmittedInstances();
		adaptar = new OutboxListViewAdapter(this, faList);
		listView.setAdapter(adaptar);

		if (faList.size() == 0) {
			if (showBox)
				CustomToast.create(this, R.string.outbox_noInstances, CustomToast.ToastType.Info, true);
		} else {
			listView.setSelector(R.drawable.list_view_item_selector);
		}
	}

	private void sendInstances() {
		// Fetches the BulkSubmit singleton again and submits every row of faList; progress comes
		// back through onSubmitInstace and onFinishSubmit.
		bulkSubmit = BulkSubmit.getInstance(this);
		bulkSubmit.execute(faList);
	}

	/**
	 * Posts to handler so the footer views change on the main thread.
	 */
	public void onChangeStatus(final boolean isConnected) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setConnectivityStatus(isConnected);
			}
		});

	}

	/**
	 * While a submit runs, the text stays on "sending" and only the icon follows connectivity.
	 * Otherwise offline text gets the certificate message appended, e.g. "<disconnected> -
	 * <certificate issue>".
	 */
	private void setConnectivityStatus(boolean isConnected) {
		TextView connectivityTV = (TextView) findViewById(R.id.footer_tv);
		ImageView connectivityIV = (ImageView) findViewById(R.id.footer_iv);
		if (ManagerInstances.isSubmitInProgress()) {
			connectivityTV.setText(R.string.footer_sending);
			if (isConnected)
				connectivityIV.setImageResource(R.drawable.ellefen_icon);
			else
				connectivityIV.setImageResource(R.drawable.ellefen_icon_disconnected);

		} else {
			if (isConnected) {
				connectivityTV.setText(R.string.footer_connected);
				connectivityIV.setImageResource(R.drawable.ellefen_icon);
			} else {
				connectivityTV.setText(R.string.footer_disconnected);

				if (ConnectionMonitor.isCertificateIssue()) {
					String footerText = String.format("%s - %s", connectivityTV.getText(), getString(R.string.certificate_issue));
					connectivityTV.setText(footerText);
				}

				connectivityIV.setImageResource(R.drawable.ellefen_icon_disconnected);
			}
		}
	}

	@Override
	public void onSubmitInstace() {
		// Redraws the current adapter without reloading, so changes to objects already in faList
		// become visible.
		OutboxListViewAdapter adaptar = (OutboxListViewAdapter) listView.getAdapter();
		adaptar.notifyDataSetChanged();
	}

	@Override
	public void onFinishSubmit() {
		// When connected, the title is reset to the database count of instances still to submit;
		// the list reloads in both cases.
		handler.post(new Runnable() {
			public void run() {
				TextView connectivityTV = (TextView) findViewById(R.id.footer_tv);
				ImageView connectivityIV = (ImageView) findViewById(R.id.footer_iv);
				if (ConnectionMonitor.isConnected(Outbox.this)) {
					connectivityTV.setText(R.string.footer_connected);
					setTitle(String.format(getString(R.string.outbox_header),
							getItemsFromOutbox()));
					connectivityIV.setImageResource(R.drawable.ellefen_icon);
				} else {
					connectivityTV.setText(R.string.footer_disconnected);
					connectivityIV.setImageResource(R.drawable.ellefen_icon_disconnected);
				}
				loadInstances(false);
			}
		});
	}

	private String getItemsFromOutbox() {
		GlobalVariables globalvars = (GlobalVariables) getApplicationContext();
		CurrentUser currentUser = globalvars.getCurrentUser();
		EllefenDBAdapter adapter = new EllefenDBAdapter(this);
		// The count comes back as a String and is passed straight into the title format.
		String count = adapter.getCountInstancesToSubmit(currentUser.getId());
		return count;
	}

	/**
	 * Copies the three draft files into a per-instance folder on external storage under fixed
	 * names. For physical name "a1", "<drafts>/drafts/a1_instanceToPrint.pdf" becomes
	 * ".../EllefenForms/<name>/a1/draftToSubmit.pdf". Any failure shows its exception message as
	 * a toast.
	 */
	private void exportToSDCard(CurrentUser currentUser, Instance instance) {
		try {
			File file = new java.io.File(Environment.getExternalStorageDirectory().getPath() + "/EllefenForms/" + instance.getName() + "/" + instance.getPhysicalName());
			if (!file.exists()) {
				file.mkdirs();
			}
			String drafts = String.format("%s/%s", currentUser.getPath(this), instance.getEllefenApp().getName());
			// Each copy reads "<drafts>/drafts/<physicalName>_<suffix>". The copies run in order,
			// so if one throws, the later ones are skipped and the toast shows that exception's
			// message.
			Utils.copyFile(String.format("%s/drafts/%s_%s", drafts, instance.getPhysicalName(), "instanceToSubmit.xml"), file.getPath() + "/draftToSubmit.xml");
			Utils.copyFile(String.format("%s/drafts/%s_%s", drafts, instance.getPhysicalName(), "instanceToPrint.html"), file.getPath() + "/draftToSubmit.html");
			Utils.copyFile(String.format("%s/drafts/%s_%s", drafts, instance.getPhysicalName(), "instanceToPrint.pdf"), file.getPath() + "/draftToSubmit.pdf");
			CustomToast.create(Outbox.this, R.string.drafts_Exported, CustomToast.ToastType.Info, false);
		} catch (Exception e) {
			CustomToast.create(Outbox.this, e.getMessage(), CustomToast.ToastType.Info, false);
		}
	}

	/**
	 * Callback passed to OneDriveManager.switchCredentials; Outbox's onSuccess resets the
	 * instance's error message and reloads the list.
	 */
	public interface AfterSwitchCredentials {
		void onSuccess();
	}
}
