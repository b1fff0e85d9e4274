/*
 * Shows the Google workflow (dispatch) items of one application and lets the user open, grab
 * (download into a local instance) or discard them. Loading, grabbing and discarding each run on a
 * new worker thread that sends REFRESH and DISMISS_PB_REFRESH to the handler, which shows and
 * closes a progress dialog, and posts renderListView back to the UI thread. retrieveDispatchItems
 * builds googleWorkflowHandler from google_workflow.xml and info.xml and writes the fetched
 * collection to the database, where renderListView later reads it through managerInstances, so a
 * load must finish before a download or discard can use the handler. Click and long-click
 * listeners store currentPosition, which the context menu code reads. Connectivity and submit
 * callbacks registered in onCreate trigger reloads and are removed in onDestroy.
 */
package ellefen.forms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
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
import ellefen.forms.dispatch.ProcessDispatchItem;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.googleWorkflow.GoogleWorkflowHandler;
import ellefen.forms.googleWorkflow.GoogleWorkflowItemCollection;
import ellefen.forms.googleWorkflow.GoogleWorkflowSettings;
import ellefen.forms.instances.ActivityResultListener;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.jsInterface.ActivityResult;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.DispatchListViewAdapter;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Acts as listener for three sources: ConnectionMonitor and ManagerInstances (registered in
 * onCreate) and BulkSubmit. onDestroy unregisters all three; the ActivityResultListener methods
 * only maintain listActivities.
 */
public class GoogleWorkflow extends AppCompatActivity implements ChangeStatusListener,
        ProcessInstanceListener, ActivityResultListener {
    /**
     * Extra key under which the launching intent carries the EllefenApplication; onCreate reads it
     * without a check, so a signed-in user arriving without this extra fails there.
     */
    public static final String ELLEFEN_APPLICATION = "ellefenApplication";
    /**
     * Handler message codes. REFRESH also serves as the refresh option's id in
     * onOptionsItemSelected, which matches because both it and MENU_ITEM_REFRESH equal 1.
     */
    public static final int REFRESH = 1;
    public static final int DISMISS_PB_REFRESH = 2;
    /**
     * Context menu ids; onContextItemSelected switches on the literals 1, 2 and 3, so these values
     * must stay in step with it.
     */
    public static final int MENU_ITEM_OPEN = 1;
    public static final int MENU_ITEM_GRAB = 2;
    public static final int MENU_ITEM_DISCARD = 3;
    public static final int MENU_ITEM_REFRESH = 1;
    public static final int MENU_ITEM_GRAB_ALL = 2;
    /**
     * Group id shared by the two options menu entries.
     */
    public static final int MAIN_MENU = 1;
    // Flag to know if we should refresh items when resuming from paused;
    private boolean refreshDispatchItems = true;
    private ListView listView;
    private EllefenApplication ellefenApp;
    private ProgressDialog progressDialog;
    ManagerInstances managerInstances;
    /**
     * List scroll/selection state, saved in onPause and restored after the list is rebuilt in
     * onResume.
     */
    private Parcelable state;
    /**
     * Application folder for the current user, set in onCreate; it holds google_workflow.xml,
     * info.xml, proxyOriginal.html and proxy.html, and saved instances go under it.
     */
    private String formPath;
    /**
     * Row last clicked or long-pressed; the context menu and onContextItemSelected read the row at
     * this position, so the long-click listener must set it before the menu is built.
     */
    private int currentPosition;
    private DispatchListViewAdapter adapter;
    /**
     * Static, so load threads from every GoogleWorkflow instance run one at a time while each
     * calls retrieveDispatchItems.
     */
    private static Object locker = new Object();
    /**
     * Name of a job to open automatically: the next renderListView with a non-empty list matches
     * it case-insensitively, opens or downloads it, then resets it to "". An empty list leaves it
     * pending.
     */
    public static String jobToDownload = "";
    /**
     * Rebuilt on every retrieveDispatchItems call; downloads and discards use whichever handler
     * the last load created.
     */
    private GoogleWorkflowHandler googleWorkflowHandler;
    /**
     * Held for a whole download, so downloads from this screen run one after another; downloadAll
     * relies on this when it starts one thread per item.
     */
    Object syncObj = new Object();
    private ArrayList<ActivityResult> listActivities;
    private BulkSubmit bulkSubmit;

    /**
     * Built in a field initializer on the UI thread, so its messages and posted runnables run
     * there; worker threads use it to touch the dialog and views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DISMISS_PB_REFRESH:
                    progressDialog.dismiss();
                    break;
                case REFRESH:
                    // Workers can overlap (grab all, a discard's reload): the earlier dialog is
                    // closed before the field takes the new one.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Indeterminate and not cancelable, so the dialog stays until a
                    // DISMISS_PB_REFRESH message closes it.
                    progressDialog = ProgressDialog.show(GoogleWorkflow.this, getText(R.string.app_name), GoogleWorkflow.this.getText(
                            R.string.formsManager_refreshDispatchForms), true, false
                    );
                    progressDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listActivities = new ArrayList<>();
        setContentView(R.layout.dispatch);

        listView = findViewById(R.id.listJobs);
        SearchView search = findViewById(R.id.search);
        // Filters the current adapter on each text change; returning false on submit keeps the
        // widget's default submit handling.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No adapter exists until the first renderListView, so typing before then does
                // nothing.
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }
                return false;
            }
        });

        GlobalVariables globals = (GlobalVariables) getApplicationContext();
        CurrentUser currentUser = globals.getCurrentUser();
        // With no current user the launcher activity is restarted above the task and this screen
        // closes; the setup below is skipped, leaving ellefenApp, managerInstances and bulkSubmit
        // null.
        if (currentUser == null) {
            // invalid user
            Intent sIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            sIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(sIntent);
            finish();
        } else {
            Bundle bundle = getIntent().getExtras();
            // The application object both names the storage folder and supplies the title, form id
            // and id used for statistics.
            ellefenApp = (EllefenApplication) bundle.get(ELLEFEN_APPLICATION);
            formPath = currentUser.getPath(this) + "/" + ellefenApp.getName();
            managerInstances = ManagerInstances.getInstance(this);
            bulkSubmit = BulkSubmit.getInstance(this);
            // Registers for submit progress callbacks (onSubmitInstace, onFinishSubmit).
            bulkSubmit.addProcessInstance(this);
            setTitle(String.format(getString(R.string.dispatch_header), ellefenApp.getName()));
            ConnectionMonitor.addConnectivityListener(this);
            ManagerInstances.addProcessInstance(this);

            // add context menu
            listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    // Connection state is read each time the menu opens, so entries reflect the
                    // current network.
                    boolean isConnected = ConnectionMonitor.isConnected(GoogleWorkflow.this);
                    Instance item = (Instance) listView.getItemAtPosition(currentPosition);
                    // Rows with a submit in progress get an empty menu, so no action can run on
                    // them.
                    if (!item.getInstanceType().equals(EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS)) {
                        // Open and grab are enabled only for rows not yet stored locally and only
                        // when connected; discard only for local rows, also only when connected.
                        menu.add(0, MENU_ITEM_OPEN, MENU_ITEM_OPEN,
                                R.string.dispatch_open)
                                .setEnabled(!item.isDispatchItemLocal() && isConnected);
                        menu.add(0, MENU_ITEM_GRAB, MENU_ITEM_GRAB,
                                R.string.dispatch_grab)
                                .setEnabled(!item.isDispatchItemLocal() && isConnected);
                        menu.add(0, MENU_ITEM_DISCARD, MENU_ITEM_GRAB,
                                R.string.dispatch_discard)
                                .setEnabled(item.isDispatchItemLocal() && isConnected);
                        menu.setHeaderTitle(ellefenApp.getName());
                        menu.setHeaderIcon(R.drawable.ellefen_icon);
                    }
                }
            });

            // for the list view, adding Search
            listView.setTextFilterEnabled(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses currentPosition rather than the menu info, relying on the long-click listener
        // having set it.
        final Instance instance = (Instance) listView.getItemAtPosition(currentPosition);
        switch (item.getItemId()) {
            case 1:
                // A local row opens straight from storage; a remote row is downloaded and then
                // opened.
                if (instance.isDispatchItemLocal()) {
                    openLocalItem(instance);
                } else {
                    downloadDispatchItem(instance, true);
                }
                return true;
            case 2:
                downloadDispatchItem(instance, false);
                return true;
            case 3:
                // discard the item
                AlertDialog questionDialog = new AlertDialog.Builder(this).create();
                questionDialog.setMessage(getText(R.string.dispatch_discard_confirmation));
                questionDialog.setTitle(getText(R.string.app_name));
                questionDialog.setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
                questionDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dispatch_discard_confirmationPB), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // The dialog closes even if starting the discard throws.
                        try {
                            discardDispatchItem(instance);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                });
                questionDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dispatch_discard_confirmationNB), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dialog.dismiss();
                    }
                });
                questionDialog.show();
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(MAIN_MENU, MENU_ITEM_REFRESH, 0, R.string.formsManager_RefreshMenuItem);
        menu.add(MAIN_MENU, MENU_ITEM_GRAB_ALL, 1, R.string.dispatch_grabAll);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case REFRESH:
                // Clearing the query triggers onQueryTextChange with "", so the refreshed list is
                // shown unfiltered.
                SearchView search = findViewById(R.id.search);
                search.setQuery("", false);
                if (ConnectionMonitor.isConnected(this)) {
                    // false here suppresses the "no items" toast on a manual refresh.
                    loadDispatchItems(false);
                } else {
                    CustomToast.create(GoogleWorkflow.this, R.string.device_noconnection, CustomToast.ToastType.Info, false);
                }
                break;
            case MENU_ITEM_GRAB_ALL:
                if (ConnectionMonitor.isConnected(this)) {
                    // With no connection, grab all does nothing and shows no message.
                    downloadAll();
                }
                break;
        }
        return false;
    }

    /**
     * Starts one download thread for each row not yet local; the threads queue on syncObj, so
     * downloads run one at a time, each without opening its item.
     */
    private void downloadAll() {
        for (int i = 0; i < listView.getAdapter().getCount(); i += 1) {
            Instance instance = (Instance) listView.getAdapter().getItem(i);
            if (!instance.isDispatchItemLocal()) {
                downloadDispatchItem(instance, false);
            }
        }

        // Sent as soon as the threads are started, not when they finish; each download thread
        // shows and closes its own dialog.
        handler.sendEmptyMessage(DISMISS_PB_REFRESH);
    }

    /**
     * Undoes the checkout on the remote side, deletes the local instance, records a DISCARDED
     * usage row, then reloads the list.
     */
    private void discardDispatchItem(final Instance instance) {
        // The user is read on the UI thread, before the worker starts, and captured for the
        // instance path.
        final CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    handler.sendEmptyMessage(REFRESH);
                    // googleWorkflowHandler is only assigned in retrieveDispatchItems: before a
                    // load the discard stops here, is logged and the row stays.
                    googleWorkflowHandler.undoCheckout(instance.getFileRef());

                    String instancePath = String.format("%s/%s", currentUser.getPath(GoogleWorkflow.this),
                            ellefenApp.getName());

                    // The instance is given the shared manager before deleteInstance so the delete
                    // goes through it.
                    instance.setManagerInstances(managerInstances);
                    instance.deleteInstance(GoogleWorkflow.this, instancePath, false);

                    EllefenDBAdapter ellefenDBAdapter = new EllefenDBAdapter(GoogleWorkflow.this);

                    ellefenDBAdapter.insertStatistics(instance.getName(), ellefenApp.getId(), "", "", Usage.UsageAction.DISCARDED);

                    // Starts a separate load thread; its dialog replaces this one as described for
                    // REFRESH.
                    loadDispatchItems(false);
                } catch (Exception ex) {
                    Log.e(getClass().toString(), String.format("discardDispatchItem: %s", Arrays.toString(ex.getStackTrace())));
                } finally {
                    handler.sendEmptyMessage(DISMISS_PB_REFRESH);
                }
            }
        });
        thread.start();
    }

    /**
     * Rebuilds the adapter from the stored instances on every call, which drops any active filter;
     * callers that need the search text re-apply it afterwards. Runs on the UI thread via the
     * handler.
     */
    private synchronized void renderListView(boolean displayNoItems) {
        // Reads what updateGoogleWorkflowInfo last stored, so without a connection this shows the
        // previous results.
        ArrayList<Instance> instances = managerInstances.getGoogleWorkflowInstances(ellefenApp);
        adapter = new DispatchListViewAdapter(this, instances);
        listView.setAdapter(adapter);

        // With no items the old click listeners stay on the list view; the toast appears only when
        // the caller asks for it.
        if (instances.size() == 0) {
            if (displayNoItems) {
                CustomToast.create(this, R.string.dispatch_noItems, CustomToast.ToastType.Info, true);
            }
        } else {
            if (!jobToDownload.equals("")) {
                for (Instance item : instances) {
                    if (item.getName().equalsIgnoreCase(jobToDownload)) {
                        // A GOOGLE_WORKFLOW row is still remote, so it is downloaded and opened;
                        // any other type is already local and opens directly. For example,
                        // jobToDownload "Job7" matches a row named "job7".
                        if (item.getInstanceType().equals(EllefenDBAdapter.InstanceTypes.GOOGLE_WORKFLOW)) {
                            downloadDispatchItem(item, true);
                        } else {
                            item.setManagerInstances(managerInstances);
                            openDispatchItem(item);
                        }
                        break;
                    }
                }
                jobToDownload = "";
            }

            // Selector and click listeners are set again on each non-empty render.
            listView.setSelector(R.drawable.list_view_item_selector);
            listView.setOnItemClickListener(new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView parent, View view, int
                        position, long id) {
                    currentPosition = position;
                    Instance item = (Instance) listView.getItemAtPosition(position);
                    // Submit-in-progress rows ignore taps; INSTANCE rows are local copies and open
                    // directly.
                    if (!item.getInstanceType().equals(EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS)) {
                        if (item.getInstanceType().equals(EllefenDBAdapter.InstanceTypes.INSTANCE)) {
                            openLocalItem(item);
                        } else {
                            // An empty checkout name means the item is free to take; otherwise a
                            // toast names who holds it and nothing is downloaded.
                            if (item.getDispatchCheckOutBy().equals("")) {
                                downloadDispatchItem(item, true);
                            } else {
                                CustomToast.create(GoogleWorkflow.this, String.format(
                                        GoogleWorkflow.this.getString(R.string.dispatch_checkoutBy_info), item.getDispatchCheckOutBy()),
                                        CustomToast.ToastType.Info, true);
                            }
                        }
                    }
                }
            });

            listView.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View arg1,
                                               int position, long id) {
                    // Returning false lets the long press go on to build the context menu after
                    // the position is stored.
                    currentPosition = position;
                    return false;
                }
            });
        }
    }

    private void openLocalItem(Instance instance) {
        // Attaches the shared manager before opening, as Instance.openInstance works through it.
        instance.setManagerInstances(ManagerInstances.getInstance(this));
        openDispatchItem(instance);
    }

    @Override
    protected void onPause() {
        if (listView != null) {
            // listView is null only if setContentView never ran, so this guards a partly built
            // screen.
            state = listView.onSaveInstanceState();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // manage connectivity status
        super.onResume();
        boolean connected = ConnectionMonitor.isConnected(this);
        setConnectivityStatus(connected);
        // Online and flagged: reload from the server, which renders later on its own. Otherwise
        // the list is rebuilt at once from stored data and the flag is reset to true so the next
        // resume reloads.
        if (connected && refreshDispatchItems) {
            loadDispatchItems(true);
            if (state != null) {
                listView.onRestoreInstanceState(state);
            }
        } else {
            refreshDispatchItems = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // need to render the list view
                    renderListView(true);

                    SearchView search = findViewById(R.id.search);
                    if (adapter != null) {
                        // Re-applies the text still in the search box, since renderListView made a
                        // fresh unfiltered adapter.
                        adapter.getFilter().filter(search.getQuery());
                    }

                    if (state != null) {
                        listView.onRestoreInstanceState(state);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(getClass().toString(), "unsubscribe connectivity monitor");
        ConnectionMonitor.removeConnectivityListener(this);
        ManagerInstances.removeProcessInstance(this);
        // bulkSubmit stays null when onCreate finished early for a missing user.
        if (bulkSubmit != null) {
            bulkSubmit.removeProcessInstance(this);
        }
        super.onDestroy();
    }

    /**
     * Fetches items from the server and renders them. displayNoItems is passed to renderListView
     * to decide whether an empty list shows a toast.
     */
    private void loadDispatchItems(final boolean displayNoItems) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock is held for the whole fetch, so a second load waits until the first has
                // rendered its request.
                synchronized (locker) {
                    Looper.prepare();
                    try {
                        handler.sendEmptyMessage(REFRESH);

                        // will call retrieveDispatchItems to get results.
                        retrieveDispatchItems();

                        // display the list
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                renderListView(displayNoItems);
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        handler.sendEmptyMessage(DISMISS_PB_REFRESH);
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Checks out and downloads one remote item, turns it into a local INSTANCE and optionally
     * opens it. A null download result reloads the list; a failed ProcessDispatchItem.execute
     * leaves everything unchanged.
     */
    private void downloadDispatchItem(final Instance instance, final boolean openItem) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                try {
                    synchronized (syncObj) {
                        handler.sendEmptyMessage(REFRESH);

                        // Throws if no load has run yet, since googleWorkflowHandler is null until
                        // then; the exception is only logged.
                        String templateContent = googleWorkflowHandler.downloadItem(instance.getFileRef());
                        if (templateContent != null) {
                            ProcessDispatchItem processDispatchItem = new ProcessDispatchItem(formPath);
                            processDispatchItem.loadTemplateContent(templateContent);
                            boolean res = processDispatchItem.execute();

                            if (res) {
                                EllefenDBAdapter ellefenDBAdapter = new EllefenDBAdapter(GoogleWorkflow.this);
                                // The remote row is removed by id before the local copy is saved,
                                // so the list shows one row for the item.
                                ellefenDBAdapter.deleteInstance(instance.getId());

                                // create item locally
                                final Instance item = new Instance(ellefenApp, ManagerInstances.getInstance(GoogleWorkflow.this));
                                item.setNew(true);
                                item.setName(instance.getName());
                                item.setInstanceType(EllefenDBAdapter.InstanceTypes.INSTANCE);
                                item.setDispatchInfos(instance.getDispatchInfos());
                                item.setConnexFiles(processDispatchItem.getBase64Fields());
                                Date tempDate = new Date();
                                Timestamp creationDate = new Timestamp(tempDate.getTime());
                                item.setCreationDate(creationDate.toString());
                                item.setLastEditedDate(creationDate.toString());
                                item.setEllefenApp(ellefenApp);
                                item.setLeftOpened(false);
                                item.setFileRef(instance.getFileRef());
                                // Physical name is the item name, an underscore and the current
                                // epoch milliseconds, so grabbing the same name twice yields
                                // distinct names.
                                item.setPhysicalName(String.format("%s_%s", instance.getName(), new Date().getTime()));
                                item.setSubmitInstance(false);

                                // copy original html (proxyOriginal.html) as proxy.html
                                Utils.copyFile(formPath + "/proxyOriginal.html", formPath + "/proxy.html");

                                item.save(formPath);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        renderListView(false);

                                        SearchView search = findViewById(R.id.search);
                                        // adapter is the one renderListView just created in this
                                        // same runnable.
                                        adapter.getFilter().filter(search.getQuery());
                                    }
                                });

                                new EllefenDBAdapter(GoogleWorkflow.this).insertStatistics(instance.getName(), ellefenApp.getId(), "", "",
                                        Usage.UsageAction.GRABBED);

                                if (openItem) {
                                    // Runs on the worker thread, after the list refresh was
                                    // posted.
                                    openDispatchItem(item);
                                }
                            }
                        } else {
                            loadDispatchItems(true);
                        }
                    }
                } catch (Exception ex) {
                    Log.e(getClass().toString(), String.format("downloadDispatchItem: %s", Arrays.toString(ex.getStackTrace())));
                } finally {
                    handler.sendEmptyMessage(DISMISS_PB_REFRESH);
                }
            }
        });
        thread.start();
    }

    /**
     * Hands the instance to Form through its static fields before starting it; request code 0.
     */
    private void openDispatchItem(Instance instance) {
        instance.openInstance(this, formPath);
        Form.instance = instance;
        Form.isOpenExisting = false;
        startActivityForResult(new Intent(this, Form.class), 0);
    }

    /**
     * Reads the first enabled Dispatch node from google_workflow.xml and the default GoogleSubmit
     * spreadsheet id and sheet name from info.xml, fetches the items for the current user, stores
     * their count on the application and writes them to the database.
     */
    private void retrieveDispatchItems() {
        try {
            GlobalVariables globals = (GlobalVariables) getApplicationContext();
            CurrentUser currentUser = globals.getCurrentUser();

            XPathParser xPathParser;
            xPathParser = new XPathParser();
            File googleWorkflowFile = new File(formPath + "/google_workflow.xml");
            Document doc = XPathParser.loadXmlDoc(googleWorkflowFile);
            NodeList settingNode = xPathParser.selectNodes(doc, "//Dispatch[@enabled='true']");
            // item(0) is null when no Dispatch node is enabled; settings.load then receives null.
            Node dispatchNode = settingNode.item(0);

            // get spreadsheet id
            File infoFile = new File(formPath + "/info.xml");
            new XPathParser();
            doc = XPathParser.loadXmlDoc(infoFile);
            String goingNodeXPath = "//Submit/GoogleSubmit[@default='yes']/SpreadsheetId/text()";
            NodeList nodeListNodeList = xPathParser.selectNodes(doc, goingNodeXPath);
            // With no default GoogleSubmit entry item(0) is null and this throws; the catch below
            // logs it and the caller still renders stored data.
            String spreadsheetId = nodeListNodeList.item(0).getNodeValue();
            goingNodeXPath = "//Submit/GoogleSubmit[@default='yes']/SheetName/text()";
            nodeListNodeList = xPathParser.selectNodes(doc, goingNodeXPath);
            String sheetName = nodeListNodeList.item(0).getNodeValue();

            GoogleWorkflowSettings settings = new GoogleWorkflowSettings(xPathParser, spreadsheetId, sheetName);
            settings.load(dispatchNode);

            // Replaced on each load, so downloads and discards after this point use the new
            // settings.
            googleWorkflowHandler = new GoogleWorkflowHandler(this, ellefenApp.getFormId());
            googleWorkflowHandler.setDispatchSettings(settings);

            GoogleWorkflowItemCollection collection = googleWorkflowHandler.generateDispatchCollection(currentUser.getUserName());
            ellefenApp.setDispatchItems(collection.count());

            EllefenDBAdapter ellefenDBAdapter = new EllefenDBAdapter(this);
            ellefenDBAdapter.updateGoogleWorkflowInfo(ellefenApp, collection);
        } catch (Exception e) {
            // String.valueOf keeps a null message from failing the log call.
            Log.e(getClass().toString(), String.valueOf(e.getMessage()));
        }
    }

    /**
     * Posted to the handler so views are touched on the UI thread whatever thread reports the
     * change. Online reloads from the server; offline re-renders stored items.
     */
    public void onChangeStatus(final boolean isConnected) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // refresh items
                if (isConnected) {
                    loadDispatchItems(false);
                } else {
                    renderListView(false);
                }

                setConnectivityStatus(isConnected);
            }
        });
    }

    /**
     * While a submit is running the footer shows the sending text, with only the icon tracking the
     * connection. Otherwise it shows connected or disconnected, the latter followed by " - " and
     * the certificate text when ConnectionMonitor reports a certificate issue.
     */
    private void setConnectivityStatus(boolean isConnected) {
        TextView footer_tv = findViewById(R.id.footer_tv);
        ImageView footer_iv = findViewById(R.id.footer_iv);

        if (ManagerInstances.isSubmitInProgress()) {
            footer_tv.setText(R.string.footer_sending);
            if (isConnected) {
                footer_iv.setImageResource(R.drawable.ellefen_icon);
            } else {
                footer_iv.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        } else {
            if (isConnected) {
                footer_tv.setText(R.string.footer_connected);
                footer_iv.setImageResource(R.drawable.ellefen_icon);
            } else {
                footer_tv.setText(R.string.footer_disconnected);
                if (ConnectionMonitor.isCertificateIssue()) {
                    footer_tv.setText(String.format("%s - %s", footer_tv.getText(), getString(R.string.certificate_issue)));
                }
                footer_iv.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        }
    }

    @Override
    public void onSubmitInstace() {

    }

    @Override
    public void onFinishSubmit() {
        // Footer update is posted to the UI thread; the reload below starts its own thread at
        // once.
        handler.post(new Runnable() {
            @Override
            public void run() {
                //Change the status of the Connectivity TextView
                TextView footer_tv = findViewById(R.id.footer_tv);
                ImageView footer_iv = findViewById(R.id.footer_iv);

                if (ConnectionMonitor.isConnected(GoogleWorkflow.this)) {
                    footer_tv.setText(R.string.footer_connected);
                    footer_iv.setImageResource(R.drawable.ellefen_icon);
                } else {
                    footer_tv.setText(R.string.footer_disconnected);
                    footer_iv.setImageResource(R.drawable.ellefen_icon_disconnected);
                }
            }
        });

        // true means an empty list after the submit shows the "no items" toast.
        loadDispatchItems(true);
    }

    @Override
    public void removeActivityResult(ActivityResult activityResult) {
        // Removes by equals from the list that addActivityResult fills.
        listActivities.remove(activityResult);
    }

    @Override
    public void addActivityResult(ActivityResult activityResult) {
        listActivities.add(activityResult);
    }
}
