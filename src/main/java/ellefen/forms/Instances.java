/*
 * Shows the saved drafts (instances) of forms in a ListView and lets the user open, duplicate,
 * delete or export them through a long-press context menu. It runs in one of two modes chosen by
 * Utils.isEllefenNowApp: EllefenNow lists all drafts of a user (a generated user when nobody is
 * signed in) with a tutorial web view for the empty case, while the other mode lists the drafts of
 * the EllefenApplication passed in the intent. A long press stores the row in currentPosition, and
 * every context menu handler reads the draft from that position. Opening or creating a draft hands
 * the Instance to Form through static fields and startActivityForResult, and onActivityResult
 * reloads the list. The activity registers with ConnectionMonitor, ManagerInstances and BulkSubmit
 * in onCreate and removes itself in onDestroy, and their callbacks post to the handler to update
 * the footer.
 */
package ellefen.forms;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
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
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.InstancesListViewAdapter;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists the drafts of one form application or, in EllefenNow, all drafts with a tutorial page
 * when there are none. It also keeps the footer in step with connectivity and submit progress.
 */
public class Instances extends AppCompatActivity implements ChangeStatusListener, ProcessInstanceListener {

	public static final String INSTANCE = "instance";

	public static final String FORMOTUSNOW_TUTORIAL_IMG = "visualForTablet.png";
	/**
	 * File name of the tutorial page, loaded from the "res" folder under the app's file stream
	 * path when the EllefenNow list is empty.
	 */
	public static final String FORMOTUSNOW_TUTORIAL_PAGE = "ellefenNowTutorial.html";
	public static final String NEW_INSTANCE = "formName";
	/**
	 * Request code for the Google account chooser. Form is started with request code 0, so
	 * onActivityResult uses this value to tell the two results apart.
	 */
	private static final int GET_ACCOUNTS = 101;

	/**
	 * Context menu ids start at Menu.FIRST, which is 1, so MENU_ITEM_OPEN has the same value as
	 * MENU_ITEM_NEW. They stay apart because context items use group 0 and onOptionsItemSelected
	 * only acts on group 1.
	 */
	public static final int MENU_ITEM_OPEN = Menu.FIRST;
	public static final int MENU_ITEM_DUPLICATE = Menu.FIRST+1;
	public static final int MENU_ITEM_DELETE = Menu.FIRST+2;
	public static final int MENU_ITEM_EXPORTTOSDCARD = Menu.FIRST+3;
	/**
	 * Options menu ids, all added in group 1.
	 */
	public static final int MENU_ITEM_NEW = 1;
	public static final int MENU_ITEM_SETTINGS = 2;
	public static final int MENU_ITEM_LINKSHISTORY = 3;
	public static final String ELLEFEN_APPLICATION = "ellefenApplication";

	public static final int LEFT_MENU = Menu.FIRST;
	public static final int MAIN_MENU = 1;
	public static final int SETTINGS_MENU = 2;
	public static final int LINKSHISTORY_MENU = 3;
	/**
	 * Created with the activity on the main thread, so runnables posted from listener callbacks
	 * run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Set only from the intent extra outside EllefenNow, and null in EllefenNow mode.
	 */
	private EllefenApplication ellefenApp;
	/**
	 * Row picked by the last long press or click. The context menu header and every context item
	 * handler read the draft at this position.
	 */
	private int currentPosition;
	/**
	 * List scroll state saved in onPause and restored in onResume.
	 */
	private Parcelable state;
	private ListView listView;

	private BulkSubmit bulkSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.instances);

		listView = (ListView)findViewById(R.id.listDrafts);

		GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
		final CurrentUser currentUser = globalVariables.getCurrentUser();
		// With no signed-in user, EllefenNow copies its source files and shows drafts. Otherwise
		// the launcher activity is restarted with CLEAR_TOP to go back to login.
		if (currentUser == null){
			if (Utils.isEllefenNowApp(this)) {
				Utils.copySrcFiles(this);

				// populate drafts and tutorial in visual
				loadInstancesEllefenNow();

				// set file permission
				Utils.setPermissions(this);

			} else {
				// start from login page
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		} else {
			if (Utils.isEllefenNowApp(this)) {
				this.setTitle(getString(R.string.drafts_header_ellefenNow));

				// populate drafts and tutorial in visual
				loadInstancesEllefenNow();

			} else {
				// The ELLEFEN_APPLICATION extra is required outside EllefenNow. This is the only
				// place ellefenApp is set, and create and duplicate depend on it.
				ellefenApp = (EllefenApplication) getIntent().getExtras().get(ELLEFEN_APPLICATION);
				this.setTitle(String.format("%s %s", getString(R.string.drafts_header), ellefenApp.getName()));

				// Passing true means an empty list opens a new form right away instead of showing
				// the empty-list text.
				loadInstances(true, currentUser.getOrderDrafts());
			}
		}

		// The three listeners are registered in every branch, including the one that restarts
		// toward login. onDestroy removes each of them.
		ConnectionMonitor.addConnectivityListener(this);

		// Add listener to track instance completion
		ManagerInstances.addProcessInstance(this);

		// Add listener for bulk submit of instances
		bulkSubmit = BulkSubmit.getInstance(this);
		bulkSubmit.addProcessInstance(this);

		// This runs after the long-click listener below has stored currentPosition, so the header
		// and handlers refer to the row that was pressed.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// Order values 1 to 4 fix the item order. Slot 2 is simply left out when Duplicate
				// is not offered.
				menu.add(0, MENU_ITEM_OPEN, 1, R.string.drafts_Open);
				
				// Duplicate is offered only outside EllefenNow and only when the user's settings
				// allow it.
				if (! Utils.isEllefenNowApp(Instances.this)
						&&
					currentUser.isDuplicateDrafts()) {
					menu.add(0, MENU_ITEM_DUPLICATE, 2, R.string.drafts_Duplicate);
				}
				menu.add(0, MENU_ITEM_DELETE, 3, R.string.drafts_Delete);
				menu.add(0, MENU_ITEM_EXPORTTOSDCARD, 4, R.string.drafts_Export);
				// The header shows the name of the form the pressed draft belongs to.
				menu.setHeaderTitle(((Instance)listView.getItemAtPosition(currentPosition)).getEllefenApp().getName());
				menu.setHeaderIcon(R.drawable.ellefen_icon);
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() { 
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) { 
				currentPosition = position;

				// Returning false leaves the long press unhandled, so the ListView goes on to show
				// the context menu.
				return false;
			} 
		});

	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// In EllefenNow the MENU_ITEM_NEW id carries the About label, and onOptionsItemSelected
		// opens About for it.
		if(Utils.isEllefenNowApp(this)) {
			menu.add(1, MENU_ITEM_NEW, 0, R.string.formsManager_AboutMenuItem);
			menu.add(1, MENU_ITEM_SETTINGS, 1, R.string.formsManager_settingsMenuItem);
			menu.add(1, MENU_ITEM_LINKSHISTORY, 1, R.string.linksHistory_header);
		}
		else {
			menu.add(1, MENU_ITEM_NEW, 0, R.string.drafts_New);
		}
		
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Only group 1 holds options items. Anything else falls through and returns false.
    	if (item.getGroupId() == 1) {
	        switch (item.getItemId()) {
	            case MENU_ITEM_NEW:
	            	// in EllefenNow this item opens the About page
	            	if (Utils.isEllefenNowApp(this)) {
						Intent i = new Intent(this, About.class);
						startActivity(i);
					}
	            	else
	            		createNewInstance();
	                return true;
	            case MENU_ITEM_SETTINGS:
	            	Intent i = new Intent(this, Settings.class);
        			startActivity(i);
        			
	                return true;
	            case MENU_ITEM_LINKSHISTORY:
	            	Intent intent = new Intent(this, LinksHistory.class);
	    			startActivity(intent);
	            	
	                return true;
	        }
    	}
        return false;
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case MENU_ITEM_OPEN:
			{
				ManagerInstances managerInstances = ManagerInstances.getInstance(this);
				final Instance item1 = (Instance)listView.getItemAtPosition(currentPosition);
				// The draft must be given the ManagerInstances singleton before it is opened.
				item1.setManagerInstances(managerInstances);

				openExistingInstance(item1);
			}
			return true;
		case MENU_ITEM_DUPLICATE:
			{
				ManagerInstances managerInstances = ManagerInstances.getInstance(this);
				final Instance item1 = (Instance)listView.getItemAtPosition(currentPosition);
				item1.setManagerInstances(managerInstances);

				GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
				final CurrentUser currentUser = globalVariables.getCurrentUser();
				if (currentUser == null){
					Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);						
					return true;
				}
				
				// The copy is placed under the user's path plus the form name, and " (copy)" is
				// appended to its name. For example, a draft named "Visit" becomes "Visit (copy)".
				// ellefenApp is set here because Duplicate is offered only outside EllefenNow.
				item1.duplicate(String.format("%s/%s", currentUser.getPath(this), ellefenApp.getName()), item1.getName() + " (copy)");

				// Reloads with false, so the refreshed list never starts a new form.
				loadInstances(false, currentUser.getOrderDrafts());

				EllefenDBAdapter ellefenDBAdapter = new EllefenDBAdapter(this);
				// Records a DUPLICATED usage entry for the source draft with empty extra fields.
				ellefenDBAdapter.insertStatistics(item1.getName(), item1.getEllefenApp().getId(), "", "", Usage.UsageAction.DUPLICATED);
			}
			return true;
		case MENU_ITEM_DELETE:
			{
				// The draft is looked up from currentPosition only when the positive button is
				// clicked, not when the dialog is built.
				AlertDialog alertDialog = new AlertDialog.Builder(this).create();
				alertDialog.setMessage(getText(R.string.drafts_deleteInstanceQuestion));
				alertDialog.setTitle(getText(R.string.app_name));
				alertDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));  
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.drafts_deleteInstanceQuestionPB), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						try{
							ManagerInstances managerInstances = ManagerInstances.getInstance(Instances.this);
							final Instance item = (Instance)listView.getItemAtPosition(currentPosition);
							item.setManagerInstances(managerInstances);

							deleteInstance(item);
						}
						finally{
							// The dialog is dismissed even if the delete throws.
							dialog.dismiss();
						}
					 }        
				});  
				alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.drafts_deleteInstanceQuestionNB), new DialogInterface.OnClickListener() 
				{  
					public void onClick(DialogInterface dialog, int which)
					{  
					 dialog.dismiss();
					 }        
				});
				alertDialog.show(); 
			}
			return true;
		case MENU_ITEM_EXPORTTOSDCARD:
			Instance instance = (Instance)listView.getItemAtPosition(currentPosition);

			GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
			CurrentUser currentUser = globalVariables.getCurrentUser();

			// EllefenNow with nobody signed in exports with a generated user. In the other mode
			// currentUser is passed as it is.
			if (currentUser == null && Utils.isEllefenNowApp(this))
				currentUser = Utils.generateEllefenNowUser(this);
			exportToSDCard(currentUser, instance);
			
			return true;
		}
		return false;
	}
	
	private void exportToSDCard(CurrentUser currentUser, Instance item){
		try{
			// Path of the device's shared external storage root.
			String sdCardRoot = Environment.getExternalStorageDirectory().getPath(); 
			// Output lands in <external storage>/EllefenForms/<app name>/<physical
			// name>/draft.xml. Directories are created on demand.
			File folder = new File(sdCardRoot + "/EllefenForms/" + item.getEllefenApp().getName() + "/" + item.getPhysicalName());
			if (!folder.exists()) {
				folder.mkdirs();
			}

			String rootPath = String.format("%s/%s", currentUser.getPath(this), item.getEllefenApp().getName());
			// Source draft file. For example, rootPath "/u/Visit" and physical name "abc" give
			// "/u/Visit/drafts/abc_template.xml".
			String instancePath = String.format("%s/drafts/%s_%s", rootPath, item.getPhysicalName(), "template.xml");
			String infoPath = String.format("%s/%s", rootPath, "info.xml");
			String outputFilePath = folder.getPath() + "/draft.xml";
			ManagerInstances managerInstances = ManagerInstances.getInstance(this);
			// Reads the draft template and the form's info.xml from the user's folder and is given
			// draft.xml in the export folder as the output path.
			managerInstances.procesTemplateXml(instancePath, infoPath, rootPath, outputFilePath);

			CustomToast.create(this, R.string.drafts_Exported, CustomToast.ToastType.Info, false);
		}
		catch(Exception e){
			// Any failure shows the exception message as a toast, and the success toast is
			// skipped.
			CustomToast.create(this, e.getMessage(), CustomToast.ToastType.Info, false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent) ;
		
		GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		
		if (requestCode == GET_ACCOUNTS){
			try{
		        // "authAccount" is the AccountManager.KEY_ACCOUNT_NAME extra holding the chosen
		        // account. Any exception here, such as one from a null intent, is logged instead
		        // of being thrown.
		        currentUser.setGoogleAccountName(intent.getStringExtra("authAccount"));
				
				currentUser.updateSettings(this);
			}
			catch(Exception ex){
				Log.e(this.getClass().toString(), String.format("GET_ACCOUNTS: %s %s", ex.getMessage(), Arrays.toString(ex.getStackTrace())));
			}
		}
		else {
			// populate drafts after login
			if (currentUser == null) {
				// Any result other than GET_ACCOUNTS, in practice a return from Form, reloads the
				// list so new, saved or submitted drafts show up.
				if (Utils.isEllefenNowApp(this))
					loadInstancesEllefenNow();

				else {
					Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
			}
			else {
				if (Utils.isEllefenNowApp(this))
					loadInstancesEllefenNow();

				else
					loadInstances(false, currentUser.getOrderDrafts());
			}
		}
	}

	@Override
	protected void onPause(){
		// listView is checked because it is only assigned once setContentView has run in onCreate.
		if (listView != null)
			state = listView.onSaveInstanceState();

		super.onPause();
	}
	
	@Override
	protected void onResume(){
		super.onResume();

		// Connectivity may have changed while paused, so the footer is refreshed from the current
		// state.
		setConnectivityStatus(ConnectionMonitor.isConnected(this));

		// onActivityResult runs before onResume, so the scroll position is restored onto any
		// adapter it just set.
		if (state != null)
			 listView.onRestoreInstanceState(state);
	}

	@Override
	protected void onDestroy() {
		Log.i(this.getClass().toString(), "unsubscribe connectivity monitor");
		ConnectionMonitor.removeConnectivityListener(this);
		// Unregistering stops the listeners from calling into a destroyed activity.
		ManagerInstances.removeProcessInstance(this);

		if (bulkSubmit != null)
			bulkSubmit.removeProcessInstance(this);

		super.onDestroy();
	}

	/**
	 * Falls back to a generated EllefenNow user when nobody is signed in. No drafts shows the
	 * tutorial full height; otherwise the web view is collapsed to height 0.
	 */
	private void loadInstancesEllefenNow() {

		GlobalVariables globalVariables = (GlobalVariables) getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		if (currentUser == null)
			currentUser = Utils.generateEllefenNowUser(this);

		final ManagerInstances managerInstances = ManagerInstances.getInstance(this);

		// EllefenNow lists the drafts of every form belonging to the user id, not those of one
		// application.
		ArrayList<Instance> instances = managerInstances.getInstancesEllefenNow(currentUser.getId());
		listView.setAdapter(new InstancesListViewAdapter(this, instances));

		final TextView emptyList = (TextView) findViewById(R.id.emptyListInstances);
		// The empty-list text is always hidden here because the tutorial covers the empty case.
		emptyList.setHeight(0);
		emptyList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

		final WebView browser = (WebView) findViewById(R.id.ellefenNowTutorialWebView);

		// if no drafts in visual, popup tutorial
		if(instances.size() == 0){
			// The tutorial fills the screen only when there are no drafts.
			browser.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;

			WebSettings settings = browser.getSettings();
			settings.setJavaScriptEnabled(true);

			// pinch to zoom in website
			settings.setSupportZoom(true);

			// The cache is bypassed so the page is read from the file each time it is shown.
			settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

			browser.loadUrl(String.format("file://%s/%s", getFileStreamPath("res"), FORMOTUSNOW_TUTORIAL_PAGE));

			this.setTitle(getString(R.string.app_name));
		}
		else {
			// A height of 0 hides the web view but keeps it in the layout, so a later reload can
			// show it again.
			browser.getLayoutParams().height = 0;
			listView.setSelector(R.drawable.list_view_item_selector);
			// The click listener is attached only when there are rows to click.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					currentPosition = position;
					final Instance item = (Instance) listView.getItemAtPosition(position);
					item.setManagerInstances(managerInstances);

					openExistingInstance(item);
				}
			});

			this.setTitle(getString(R.string.drafts_header_ellefenNow));
		}
	}

    private void loadInstances(boolean newInstanceIfEmptyList, String orderBy) {
		final ManagerInstances managerInstances = ManagerInstances.getInstance(this);

		// Fetches only INSTANCE-type entries of ellefenApp, sorted by the user's draft order
		// setting.
		ArrayList<Instance> instances = managerInstances.getInstances(ellefenApp, EllefenDBAdapter.InstanceTypes.INSTANCE, orderBy);
		listView.setAdapter(new InstancesListViewAdapter(this, instances));

		final TextView emptyList = (TextView)findViewById(R.id.emptyListInstances);
		
		// remove webview
		WebView browser = (WebView)findViewById(R.id.ellefenNowTutorialWebView);
		LinearLayout content = (LinearLayout) findViewById(R.id.linear_layout);
		// The tutorial web view is used only in EllefenNow, so here it is taken out of the layout.
		content.removeView(browser);
			
		if (instances.size() == 0){
			if (newInstanceIfEmptyList)
				createNewInstance();
			else {
				// With a weight of 0.18 and full size, the empty-list text takes space next to the
				// list.
				emptyList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.18f));
				emptyList.setHeight(ViewGroup.LayoutParams.FILL_PARENT);
			}
		}else {
			// A non-empty list collapses the empty-list text to zero height and weight.
			emptyList.setHeight(0);
			emptyList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));

			listView.setSelector(R.drawable.list_view_item_selector);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					currentPosition = position;
					final Instance item = (Instance) listView.getItemAtPosition(position);
					item.setManagerInstances(managerInstances);

					openExistingInstance(item);
				}
			});
		}
    }
    
    private void createNewInstance(){
		GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		if (currentUser == null){
			Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);						
		}

		final Intent intent = new Intent(this, Form.class);
		ManagerInstances managerInstances = ManagerInstances.getInstance(this);
		// A new draft is bound to the form application passed to this activity.
		Instance instance = new Instance(ellefenApp, managerInstances);
		
		instance.createNewInstance(this);
		// Form reads these static fields, so they must be set before the activity starts.
		Form.instance = instance;
		Form.isOpenExisting = false;
		// Request code 0 sends the result to the list-reload branch of onActivityResult.
		startActivityForResult(intent, 0);
    }
    
    private void openExistingInstance(Instance instance){

		GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		if (currentUser == null){
			if (Utils.isEllefenNowApp(this))
				currentUser = Utils.generateEllefenNowUser(this);
			else {
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				return;
			}
		}
		
		// The draft is opened from the folder made of the user's path and the form name, the same
		// root used for export and delete.
		instance.openInstance(this, String.format("%s/%s", currentUser.getPath(this), instance.getEllefenApp().getName()));
		Form.instance = instance;
		Form.isOpenExisting = false;
		final Intent intent = new Intent(this, Form.class);
		
		startActivityForResult(intent, 0);
    }
    
	private void deleteInstance(Instance item){
		GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		if (currentUser == null){
			if (Utils.isEllefenNowApp(this))
				currentUser = Utils.generateEllefenNowUser(this);
			else {
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				return;
			}
		}

		// A false return shows an error box and the list is not reloaded.
		if (!item.deleteInstance(this, String.format("%s/%s", currentUser.getPath(this),
				item.getEllefenApp().getName()), true)){
			MessageBox.show(this, getText(R.string.drafts_errorDeleteInstance));
		}
		else {
			// In EllefenNow, deleting the last draft of a form also uninstalls that form before
			// the list is reloaded.
			if (Utils.isEllefenNowApp(this)) {

				// if no drafts, form is ready to remove
				ManagerInstances managerInstances = ManagerInstances.getInstance(this);
				// After the delete, this counts the remaining drafts of the same form.
				ArrayList<Instance> instances = managerInstances.getInstances(item.getEllefenApp(), EllefenDBAdapter.InstanceTypes.INSTANCE, currentUser.getOrderDrafts());
				if (instances.size() == 0)
					managerInstances.uninstallForm(item.getEllefenApp());

				loadInstancesEllefenNow();
			}

			else
				loadInstances(false, currentUser.getOrderDrafts());
		}
	}

	@Override
	public void onChangeStatus(final boolean isConnected) {
		// Connectivity callbacks are posted to the handler, so the views are updated on the UI
		// thread.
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

		// While a submit is running the text always says sending, and only the icon follows
		// connectivity.
		if (ManagerInstances.isSubmitInProgress()) {
			footerText.setText(R.string.footer_sending);
			if (isConnected)
				footerIcon.setImageResource(R.drawable.ellefen_icon);
			else
				footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
		}
		else {
			if (isConnected) {
				footerText.setText(R.string.footer_connected);
				footerIcon.setImageResource(R.drawable.ellefen_icon);
			}
			else {
				footerText.setText(R.string.footer_disconnected);
				// A certificate problem is added to the disconnected text as "<disconnected> -
				// <certificate issue>".
				if (ConnectionMonitor.isCertificateIssue())
					footerText.setText(String.format("%s - %s", footerText.getText(), getString(R.string.certificate_issue)));

				footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
			}
		}
	}

	@Override
	public void onSubmitInstace() {
	}

	@Override
	public void onFinishSubmit(){
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView footerText = (TextView) findViewById(R.id.footer_tv);
				ImageView footerIcon = (ImageView) findViewById(R.id.footer_iv);

				// Once the submit ends, the sending text is replaced by the current connectivity
				// state.
				if (ConnectionMonitor.isConnected(Instances.this)) {
					footerText.setText(R.string.footer_connected);
					footerIcon.setImageResource(R.drawable.ellefen_icon);
				} else {
					footerText.setText(R.string.footer_disconnected);
					footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
				}

				// After a submit a draft may have left the draft list, so EllefenNow reloads it.
				if (Utils.isEllefenNowApp(Instances.this))
					//Need to refresh the drafts because an instance may no longer be listed as a draft
					loadInstancesEllefenNow();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		GlobalVariables globalVariables = (GlobalVariables)getApplicationContext();
		CurrentUser currentUser = globalVariables.getCurrentUser();
		
		// Settings are read again before the account check.
		currentUser.retrieveSettings(this);

		// runtime permission checks exist from API 23
		if (Build.VERSION.SDK_INT >= 23) {
			// Runtime permission checks only apply from API 23, so older devices skip the account
			// check.
			Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");

			if (checkSelfPermission(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
				// The account chooser is opened only when the permission is granted and no Google
				// account is found. Its result comes back under GET_ACCOUNTS.
				if (accounts.length == 0) {
					// All filters are null apart from the "com.google" account type, so any Google
					// account can be chosen or added.
					final Intent googleAccountIntent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null, null, null, null);
					startActivityForResult(googleAccountIntent, GET_ACCOUNTS);
				}
			}
			else
			// App is not authorized to read device's accounts
				CustomToast.create(this, R.string.errsubmit_EmailAccountNotFound, CustomToast.ToastType.Error, true);
		}
	}

}
