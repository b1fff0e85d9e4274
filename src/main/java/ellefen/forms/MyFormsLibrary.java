package ellefen.forms;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.InstallForm;
import ellefen.forms.formsManager.ManagerForms;
import ellefen.forms.formsManager.ManagerInstallerForm;
import ellefen.forms.formsManager.RefreshForms;
import ellefen.forms.formsManager.RequestSnapshotActivity;
import ellefen.forms.formsManager.UninstallForm;
import ellefen.forms.instances.ActivityResultListener;
import ellefen.forms.instances.Instance;
import ellefen.forms.jsInterface.ActivityResult;
import ellefen.forms.uiHelpers.MyFormsListViewAdapter;
import ellefen.forms.user.CurrentUser;

import java.util.ArrayList;

/**
 * The launcher: with nobody signed in it starts Login; then it lists the user's forms, refreshes
 * them from the app's web service and installs, updates, opens or uninstalls them.
 */
public class MyFormsLibrary extends AppCompatActivity implements ChangeStatusListener, RefreshForms,
		InstallForm, UninstallForm, ActivityResultListener {

	/** Set by OpenInstance for a form a link names but the device has not installed. */
	public static EllefenApplication formToInstall;

	public static final int LOGIN = 1;
	/** Request codes DispatchHandler starts Credentials and O365Browser with on this activity. */
	public static final int CREDENTIALS = 3;
	public static final int CREDENTIALS_O365 = 8;

	private static final int MENU_ITEM_REFRESH = Menu.FIRST;
	private static final int MENU_ITEM_OUTBOX = Menu.FIRST + 1;
	private static final int MENU_ITEM_LINKSHISTORY = Menu.FIRST + 2;
	private static final int MENU_ITEM_SETTINGS = Menu.FIRST + 3;
	private static final int MENU_ITEM_ABOUT = Menu.FIRST + 4;
	private static final int MENU_ITEM_HELP = Menu.FIRST + 5;
	private static final int MENU_ITEM_UNINSTALL = Menu.FIRST + 6;
	private static final int MENU_ITEM_UNINSTALL_KEEP_DRAFTS = Menu.FIRST + 7;

	/** How often the server is asked whether it wants a snapshot of this device's drafts. */
	private static final int SNAPSHOT_PERIOD = 5 * 60 * 1000;

	private final Handler handler = new Handler();
	private final ArrayList<ActivityResult> listActivities = new ArrayList<ActivityResult>();
	private ManagerForms managerForms;
	private MyFormsListViewAdapter adapter;
	private ListView listView;
	private int currentPosition;
	/** Set by a sign-in; the user is stored with it once the server's refresh has named them. */
	private Boolean savePassword;
	/** The form being uninstalled: keeping its drafts, the installer marks it not installed only in memory. */
	private EllefenApplication uninstalling;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_forms_library);

		Utils.copySrcFiles(this);

		managerForms = new ManagerForms(this);
		managerForms.setUpdateForms(this);

		listView = (ListView) findViewById(R.id.forms_list);
		listView.setEmptyView(findViewById(R.id.forms_empty));
		listView.setSelector(R.drawable.list_view_item_selector);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openForm((EllefenApplication) adapter.getItem(position));
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				currentPosition = position;
				return false;
			}
		});
		registerForContextMenu(listView);

		SearchView search = (SearchView) findViewById(R.id.search);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String s) {
				if (adapter != null)
					adapter.getFilter().filter(s);
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String s) {
				return false;
			}
		});

		ConnectionMonitor.addConnectivityListener(this);

		if (getCurrentUser() == null)
			startActivityForResult(new Intent(this, Login.class), LOGIN);
		else
			refresh();
	}

	private CurrentUser getCurrentUser() {
		return ((GlobalVariables) getApplicationContext()).getCurrentUser();
	}

	/** From the server when it can be reached, else the forms stored for the user. */
	private void refresh() {
		CurrentUser user = getCurrentUser();
		if (ConnectionMonitor.isConnected(this)) {
			managerForms.callAsyncWebService(getString(R.string.webservice_url), user);
		} else {
			managerForms.createFormsFromDB(user.getId(), this);
			showForms();
		}
	}

	private void showForms() {
		if (managerForms.getEllefenApplication() == null)
			managerForms.createFormsFromDB(getCurrentUser().getId(), this);
		adapter = new MyFormsListViewAdapter(this, managerForms.getEllefenApplication());
		listView.setAdapter(adapter);

		if (formToInstall != null) {
			EllefenApplication app = formToInstall;
			formToInstall = null;
			install(app);
		}
	}

	private void openForm(EllefenApplication app) {
		if (!app.getIsInstalled().equalsIgnoreCase("1")
				|| (ConnectionMonitor.isConnected(this) && app.isUpdateable())) {
			install(app);
			return;
		}
		Class<?> screen = app.isDispatch() ? Dispatch.class
				: app.isGoogleWorkflow() ? GoogleWorkflow.class : Instances.class;
		Intent intent = new Intent(this, screen);
		intent.putExtra(Instances.ELLEFEN_APPLICATION, app);
		startActivity(intent);
	}

	private void install(EllefenApplication app) {
		ManagerInstallerForm installer = new ManagerInstallerForm(this, app);
		installer.setInstallApplication(this);
		installer.install();
	}

	@Override
	public void onFinished() {
		CurrentUser user = getCurrentUser();
		if (savePassword != null && user.getId() != null) {
			user.updateInfo(this, savePassword);
			savePassword = null;
			// started once the refresh has named the user: its first run reports by user id
			new RequestSnapshotActivity(SNAPSHOT_PERIOD, this).Run();
		}
		showForms();
	}

	@Override
	public void onInstallApplication() {
	}

	@Override
	public void onFinishInstallApplication(boolean successful) {
		managerForms.createFormsFromDB(getCurrentUser().getId(), this);
		showForms();
	}

	@Override
	public void onFinished(int status) {
		if (status == 1)
			new EllefenDBAdapter(this).setInstalledForm(getCurrentUser().getId(), uninstalling);
		managerForms.createFormsFromDB(getCurrentUser().getId(), this);
		showForms();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		EllefenApplication app = (EllefenApplication) adapter.getItem(currentPosition);
		if (!app.getIsInstalled().equalsIgnoreCase("1"))
			return;
		menu.setHeaderTitle(app.getName());
		menu.setHeaderIcon(R.drawable.ellefen_icon);
		menu.add(0, MENU_ITEM_UNINSTALL_KEEP_DRAFTS, 1, R.string.formsManager_uninstallKeepDrafts);
		menu.add(0, MENU_ITEM_UNINSTALL, 2, R.string.formsManager_uninstallDropDrafts);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		EllefenApplication app = (EllefenApplication) adapter.getItem(currentPosition);
		ManagerInstallerForm installer = new ManagerInstallerForm(this, app);
		uninstalling = app;
		installer.setUninstallForm(this);
		installer.uninstallForm(item.getItemId() == MENU_ITEM_UNINSTALL_KEEP_DRAFTS);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ITEM_REFRESH, 0, R.string.formsManager_RefreshMenuItem);
		menu.add(0, MENU_ITEM_OUTBOX, 1, R.string.formsManager_outboxMenuItem);
		menu.add(0, MENU_ITEM_LINKSHISTORY, 2, R.string.linksHistory_header);
		menu.add(0, MENU_ITEM_SETTINGS, 3, R.string.formsManager_settingsMenuItem);
		menu.add(0, MENU_ITEM_ABOUT, 4, R.string.formsManager_AboutMenuItem);
		menu.add(0, MENU_ITEM_HELP, 5, R.string.formsManager_helpMenuItem);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_ITEM_REFRESH:
				refresh();
				return true;
			case MENU_ITEM_OUTBOX:
				Intent outbox = new Intent(this, Outbox.class);
				outbox.putExtra(Outbox.INSTANCES,
						new EllefenDBAdapter(this).getCountInstancesToSubmit(getCurrentUser().getId()));
				startActivity(outbox);
				return true;
			case MENU_ITEM_LINKSHISTORY:
				startActivity(new Intent(this, LinksHistory.class));
				return true;
			case MENU_ITEM_SETTINGS:
				startActivity(new Intent(this, Settings.class));
				return true;
			case MENU_ITEM_ABOUT:
				startActivity(new Intent(this, About.class));
				return true;
			case MENU_ITEM_HELP:
				startActivity(new Intent(this, Help.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case LOGIN:
				CurrentUser user = getCurrentUser();
				if (resultCode != Login.LOGIN_SUCCESS || user == null) {
					finish();
					return;
				}
				savePassword = "1".equals(data.getStringExtra(Utils.SAVEPASSWORD));
				refresh();
				break;
			case CREDENTIALS:
				for (ActivityResult listener : new ArrayList<ActivityResult>(listActivities)) {
					if (data != null)
						listener.onSaveCredentials(new Instance.Credentials(data.getStringExtra("username"),
								data.getStringExtra("password")), data.getBooleanExtra("savecredentials", false));
					synchronized (listener) {
						listener.notify();
					}
				}
				break;
			case CREDENTIALS_O365:
				for (ActivityResult listener : new ArrayList<ActivityResult>(listActivities)) {
					if (data != null)
						listener.OnAfterO365CredentialsPopup("", data.getStringExtra("cookie"));
					synchronized (listener) {
						listener.notify();
					}
				}
				break;
		}
	}

	@Override
	public void addActivityResult(ActivityResult activityResult) {
		listActivities.add(activityResult);
	}

	@Override
	public void removeActivityResult(ActivityResult activityResult) {
		listActivities.remove(activityResult);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setConnectivityStatus(ConnectionMonitor.isConnected(this));
	}

	@Override
	protected void onDestroy() {
		ConnectionMonitor.removeConnectivityListener(this);
		super.onDestroy();
	}

	@Override
	public void onChangeStatus(final boolean isConnected) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setConnectivityStatus(isConnected);
			}
		});
	}

	private void setConnectivityStatus(boolean isConnected) {
		TextView footerText = (TextView) findViewById(R.id.footer_tv);
		ImageView footerIcon = (ImageView) findViewById(R.id.footer_iv);
		footerText.setText(isConnected ? R.string.footer_connected : R.string.footer_disconnected);
		footerIcon.setImageResource(isConnected ? R.drawable.ellefen_icon : R.drawable.ellefen_icon_disconnected);
	}
}
