/*
 * Shows the dispatch items of one form app, passed in the launching intent, and lets the user
 * open, grab, discard or export them. Loads run on worker threads: retrieveDispatchItems reads the
 * enabled Dispatch settings from the form folder, fetches the remote list and writes it to the
 * database. The main thread then rebuilds the list from ManagerInstances in renderListView.
 * Workers reach the UI only through handler, which shows and hides a shared progress dialog and
 * runs posted renders. Grabbing downloads an item, turns it into a local instance and can open it
 * in Form. Credential popups answer through onActivityResult, which wakes worker threads waiting
 * on registered ActivityResult listeners.
 */
package ellefen.forms;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.dispatch.DispatchHandler;
import ellefen.forms.dispatch.DispatchSettings;
import ellefen.forms.dispatch.ProcessDispatchItem;
import ellefen.forms.dispatch.SharepointListItemCollection;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.ActivityResultListener;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.Instance.Credentials;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.jsInterface.ActivityResult;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.DispatchListViewAdapter;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers itself with ConnectionMonitor, ManagerInstances and BulkSubmit in onCreate and
 * unregisters in onDestroy, so connectivity and submit callbacks arrive here, sometimes off the
 * main thread.
 */
public class Dispatch extends AppCompatActivity implements ChangeStatusListener, ProcessInstanceListener, ActivityResultListener {


  /**
   * Options-menu ids. Menu.FIRST is 1, so these share the values 1 and 2 with the context-menu ids
   * below; that works only because the two menus are handled in separate callbacks.
   */
  public final static int MENU_ITEM_REFRESH = Menu.FIRST;
  public final static int MENU_ITEM_GRAB_ALL = Menu.FIRST + 1;
  /**
   * Context-menu ids, matched in onContextItemSelected.
   */
  public final static int MENU_ITEM_OPEN = 1;
  public final static int MENU_ITEM_GRAB = 2;
  public final static int MENU_ITEM_DISCARD = 3;
  public final static int MENU_ITEM_EXPORTTOSDCARD = 4;

  private EllefenApplication ellefenApp;
  private ProgressDialog progressDialog;
  private ListView listView;
  /**
   * Cleared by onActivityResult so the next onResume renders local data instead of reloading from
   * the server; onResume sets it back to true.
   */
  private boolean refreshDispatchItems = true;
  public final static int DISMISS_PB_REFRESH = 2;
  /**
   * List position of the last clicked or long-pressed row. The context menu and its handlers read
   * the item from here, not from the menu info.
   */
  private int currentPosition;
  private String formPath;
  public final static int WS_CALL = 1;
  /**
   * Created anew by each retrieveDispatchItems call and null until a load has run; discard and
   * download use whatever handler the last load left.
   */
  private DispatchHandler dispatchHandler;
  /**
   * Lock that makes download workers run one at a time, so the threads started by grab all
   * download in sequence.
   */
  Object syncObj = new Object();
  public static final int MAIN_MENU = Menu.FIRST;
  public static final String ELLEFEN_APPLICATION = "ellefenApplication";
  ManagerInstances managerInstances;
  private BulkSubmit bulkSubmit;
  private DispatchListViewAdapter adapter;
  private Parcelable state;
  /**
   * Static, so list loads are serialized across every Dispatch activity, not only this one.
   */
  private static Object locker = new Object();
  /**
   * Name of a job to open once the list is rendered with items; it is compared ignoring case and
   * reset to empty afterwards.
   */
  public static String jobToDownload = "";
  /**
   * Request codes for the credential popups, handled in onActivityResult.
   */
  public final static int CREDENTIALS = 3;
  public final static int CREDENTIALS_O365 = 8;
  /**
   * Listeners of worker threads waiting for a credentials answer; each is woken with notify on its
   * own monitor.
   */
  private ArrayList<ActivityResult> listActivities;

  /**
   * Created while the activity is constructed on the main thread, so it is bound to the main
   * looper, and posted runnables and messages run on the UI thread in the order they were sent.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

        case WS_CALL:
          // Workers can overlap (grab all, a discard's reload): the dialog of the earlier one is
          // closed before the field takes the new one, so none is left on screen.
          if (progressDialog != null) {
            progressDialog.dismiss();
          }
          progressDialog =
              ProgressDialog.show(Dispatch.this, getText(R.string.app_name),
                  getText(R.string.formsManager_refreshDispatchForms), true,
                  false);
          progressDialog
              .setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
          break;
        // Workers send this from a finally block, so the dialog closes whether their work
        // succeeded or threw.
        case DISMISS_PB_REFRESH:
          progressDialog.dismiss();
          break;
      }
    }
  };


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    listActivities = new ArrayList<ActivityResult>();
    this.setContentView(R.layout.dispatch);
    this.listView = (ListView) this.findViewById(R.id.listJobs);
    SearchView search = (SearchView) this.findViewById(R.id.search);
    // Filtering only narrows the current adapter. Because renderListView replaces the adapter,
    // callers reapply the query after a render.
    search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

      @Override
      public boolean onQueryTextChange(String s) {
        if (adapter != null) {
          adapter.getFilter().filter(s);
        }
        return false;
      }

      @Override
      public boolean onQueryTextSubmit(String s) {
        return false;
      }
    });
    GlobalVariables vars = (GlobalVariables) getApplicationContext();
    CurrentUser currentUser = vars.getCurrentUser();
    // Without a signed-in user, the app restarts from its launcher entry, this screen closes and the
    // rest of setup is skipped.
    if (currentUser == null) {
      Context ctx = getBaseContext();
      PackageManager pm = ctx.getPackageManager();
      Intent i = pm.getLaunchIntentForPackage(ctx.getPackageName());
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(i);
      finish();
      return;
    }
    // The app object comes as an extra in the launching intent. formPath, the user's folder plus
    // the app name, is where ellefen.xml, templates and drafts are read.
    this.ellefenApp = (EllefenApplication) this.getIntent().getExtras()
        .get(ELLEFEN_APPLICATION);
    this.formPath =
        currentUser.getPath(this) + "/" + ellefenApp.getName();
    this.managerInstances = ManagerInstances.getInstance(this);
    this.bulkSubmit = BulkSubmit.getInstance(this);
    // Submit, connectivity and instance-processing callbacks are registered here; onDestroy undoes
    // each.
    this.bulkSubmit.addProcessInstance(this);
    this.setTitle(String.format(getString(R.string.dispatch_header),
        ellefenApp.getName()));
    ConnectionMonitor.addConnectivityListener(this);
    ManagerInstances.addProcessInstance(this);
    listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

      @Override
      public void onCreateContextMenu(ContextMenu menu, View v,
                                      ContextMenuInfo menuInfo) {
        // Built fresh on every long press. Open and grab show only for remote items, discard and
        // export only for local ones, and all of them need a connection. An item being submitted
        // gets no entries at all.
        boolean isConnected = ConnectionMonitor.isConnected(Dispatch.this);
        Instance instance = (Instance) Dispatch.this.listView.getItemAtPosition(currentPosition);
        if (!instance.getInstanceType().equals(InstanceTypes.SUBMIT_IN_PROGRESS)) {
          menu.add(0, MENU_ITEM_OPEN, 1, R.string.dispatch_open).setVisible(!instance.isDispatchItemLocal() && isConnected);
          menu.add(0, MENU_ITEM_GRAB, 2, R.string.dispatch_grab).setVisible(!instance.isDispatchItemLocal() && isConnected);
          menu.add(0, MENU_ITEM_DISCARD, 2, R.string.dispatch_discard).setVisible(instance.isDispatchItemLocal() && isConnected);
          menu.add(0, MENU_ITEM_EXPORTTOSDCARD, 3, R.string.drafts_Export).setVisible(instance.isDispatchItemLocal() && isConnected);
          menu.setHeaderTitle(ellefenApp.getName());
          menu.setHeaderIcon(R.drawable.ellefen_icon);
        }
      }

    });
    listView.setTextFilterEnabled(true);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item comes from currentPosition, which the long-click listener set before the menu
    // opened.
    final Instance selectedInstance = (Instance) listView.getItemAtPosition(currentPosition);
    switch (item.getItemId()) {
      // A local item opens in place; a remote one is downloaded with openItem true and opened once
      // the download finishes.
      case MENU_ITEM_OPEN:
        if (selectedInstance.isDispatchItemLocal()) {
          openLocalItem(selectedInstance);
        } else {
          downloadDispatchItem(selectedInstance, true);
        }
        return true;
      case MENU_ITEM_GRAB:
        downloadDispatchItem(selectedInstance, false);
        return true;
      case MENU_ITEM_DISCARD:
        // Discarding needs confirmation. The positive button starts the worker, and the dialog
        // closes even if starting it throws.
        AlertDialog alertDialog = new Builder(Dispatch.this).create();
        alertDialog.setMessage(getText(R.string.dispatch_discard_confirmation));
        alertDialog.setTitle(getText(R.string.app_name));
        alertDialog
            .setIcon(getResources().getDrawable(R.drawable.ellefen_icon));
        alertDialog.setButton(AlertDialog.BUTTON1,
            getString(R.string.dispatch_discard_confirmationPB),
            new OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                try {
                  discardDispatchItem(selectedInstance);
                } finally {
                  dialog.dismiss();
                }
              }

            });

        alertDialog.setButton(AlertDialog.BUTTON2,
            getString(R.string.dispatch_discard_confirmationNB),
            new OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }

            });
        alertDialog.show();
        return true;
      case MENU_ITEM_EXPORTTOSDCARD:
        Instance exportInstance = (Instance) listView.getItemAtPosition(currentPosition);
        GlobalVariables vars = (GlobalVariables) getApplicationContext();
        exportToSDCard(vars.getCurrentUser(), exportInstance);
        return true;
      default:
        return false;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(MAIN_MENU, MENU_ITEM_REFRESH, 0,
        R.string.formsManager_RefreshMenuItem);
    menu.add(MAIN_MENU, MENU_ITEM_GRAB_ALL, 1, R.string.dispatch_grabAll);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_ITEM_REFRESH:
        // Clears the search box so the reloaded list is shown unfiltered.
        SearchView search = (SearchView) this.findViewById(R.id.search);
        search.setQuery("", false);
        if (ConnectionMonitor.isConnected(this)) {
          loadDispatchItems(false);
        } else {
          CustomToast.create(this, R.string.device_noconnection, CustomToast.ToastType.Info, false);
        }
        break;

      // Without a connection, grab all does nothing and shows no message, unlike refresh.
      case MENU_ITEM_GRAB_ALL:
        if (ConnectionMonitor.isConnected(this)) {
          downloadAll();
        }
        break;

    }
    return false;
  }

  /**
   * Starts one download thread per remote row, none of which opens its result. The threads then
   * wait on syncObj and run one after another.
   */
  private void downloadAll() {
    for (int i = 0; i < listView.getAdapter().getCount(); i++) {
      Instance listItem = (Instance) listView.getAdapter().getItem(i);
      if (!listItem.isDispatchItemLocal()) {
        downloadDispatchItem(listItem, false);
      }
    }
  }

  /**
   * Worker that undoes the server checkout, deletes the local instance files, records a DISCARDED
   * statistic and reloads the list. Any exception is logged and skips the later steps; the
   * progress dialog is still dismissed.
   */
  private void discardDispatchItem(final Instance instance) {
    final GlobalVariables vars = (GlobalVariables) getApplicationContext();
    final CurrentUser currentUser = vars.getCurrentUser();
    new Thread(new Runnable() {
      public void run() {

        Looper.prepare();
        try {
          handler.sendEmptyMessage(WS_CALL);
          dispatchHandler.undoCheckout(instance.getFileRef());
          String userDir = currentUser.getPath(Dispatch.this);
          String formPath =
              String.format("%s/%s", userDir, ellefenApp.getName());
          instance.setManagerInstances(managerInstances);
          instance.deleteInstance(Dispatch.this, formPath, false);
          EllefenDBAdapter db = new EllefenDBAdapter(Dispatch.this);
          db.insertStatistics(instance.getName(), ellefenApp.getId(), "", "", Usage.UsageAction.DISCARDED);
          // Starts its own load thread with its own dialog; that load waits on locker if another
          // load is running.
          loadDispatchItems(false);
        } catch (Exception e) {
          Log.e(this.getClass().toString(), String.format("discardDispatchItem: %s", Arrays.toString(e.getStackTrace())));
        } finally {
          handler.sendEmptyMessage(DISMISS_PB_REFRESH);
        }
      }
    }).start();
  }

  /**
   * Rebuilds the adapter from the database each time, so any search filter must be reapplied by
   * the caller. Every caller reaches it through a runnable posted to handler, so it runs on the
   * main thread.
   */
  private synchronized void renderListView(boolean showInfo) {
    ArrayList<Instance> itemsToDisplay = managerInstances.getDispatchInstances(ellefenApp);
    adapter = new DispatchListViewAdapter(Dispatch.this, itemsToDisplay);
    listView.setAdapter(adapter);
    // With no items, no click listeners are set and jobToDownload is kept for a later render.
    if (itemsToDisplay.size() == 0) {
      if (showInfo) {
        CustomToast.create(this, R.string.dispatch_noItems, CustomToast.ToastType.Info, true);
      }
    } else {
      // Example: jobToDownload 'JOB1' matches a row named 'job1'. A DISPATCH row is downloaded and
      // opened, and any other type is opened directly. Only the first match is used, and the name
      // is cleared even when nothing matched.
      if (!jobToDownload.equals("")) {
        for (Instance instance : itemsToDisplay) {
          if (instance.getName().equalsIgnoreCase(jobToDownload)) {
            if (instance.getInstanceType().equals(InstanceTypes.DISPATCH)) {
              downloadDispatchItem(instance, true);
            } else {
              instance.setManagerInstances(managerInstances);
              openDispatchItem(instance);
            }
            break;
          }
        }
        jobToDownload = "";
      }
      listView.setSelector(R.drawable.list_view_item_selector);
      // Clicks act by item type. A local INSTANCE opens, a remote item not checked out is
      // downloaded and opened, and one checked out by someone shows who holds it.
      listView.setOnItemClickListener((parent, itemView, position, id) -> {
        currentPosition = position;
        Instance instance = (Instance) listView.getItemAtPosition(position);
        //disable behaviour if instance is currently in submit process
        if (!instance.getInstanceType().equals(InstanceTypes.SUBMIT_IN_PROGRESS)) {
          if (instance.getInstanceType().equals(InstanceTypes.INSTANCE)) {
            openLocalItem(instance);
          } else if (instance.getDispatchCheckOutBy().equals("")) {
            downloadDispatchItem(instance, true);
          } else {
            CustomToast.create(Dispatch.this, String.format(getString(R.string.dispatch_checkoutBy_info),
                instance.getDispatchCheckOutBy()), CustomToast.ToastType.Info, true);
          }
        }
      });

      // Returning false lets the list go on to show the context menu, which reads the row saved
      // here.
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
          currentPosition = position;
          return false;
        }
      });
    }
  }

  /**
   * Attaches the shared ManagerInstances to the instance before opening it in Form.
   */
  private void openLocalItem(Instance instance) {
    instance.setManagerInstances(ManagerInstances.getInstance(this));
    openDispatchItem(instance);
  }

  /**
   * Runs before onResume when a started activity returns.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // Credentials come back in the extras 'username', 'password' and 'savecredentials'; no data
      // counts as a cancel. Either way, the next onResume skips the reload.
      case CREDENTIALS:
        if (data != null) {
          Bundle extras = data.getExtras();
          String username = extras.getString("username");
          String password = extras.getString("password");
          boolean saveCredentials = extras.getBoolean("savecredentials");
          broadcastOnSavedCredentials(new Credentials(username, password), saveCredentials);
        } else {
          broadcastOnCancelCredentials();
        }
        refreshDispatchItems = false;
        break;
      // This case leaves refreshDispatchItems set, so the next onResume reloads from the server if
      // connected.
      case CREDENTIALS_O365:
        if (data != null) {
          Bundle extras = data.getExtras();
          if (extras != null) {
            String cookies = extras.getString("cookie");
            for (ActivityResult listener : new ArrayList<ActivityResult>(listActivities)) { // a woken listener removes itself
              // The O365 popup returns only a cookie, so the first argument is empty.
              listener.OnAfterO365CredentialsPopup("", cookies);
              synchronized (listener) {
                listener.notify();
              }
            }
          } else {
            broadcastOnCancelCredentials();
          }
        } else {
          // The popup was closed without an answer: the waiting worker goes on as on a cancel.
          broadcastOnCancelCredentials();
        }
        break;
      // Also reached when Form, started with request code 0, returns. The list is then re-rendered
      // from local data instead of reloaded.
      default:
        refreshDispatchItems = false;
        break;
    }

  }

  @Override
  protected void onPause() {
    if (listView != null) {
      // The saved scroll position is restored in onResume after the list is reloaded or
      // re-rendered.
      state = listView.onSaveInstanceState();
    }
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    boolean isConnected = ConnectionMonitor.isConnected(this);
    setConnectivityStatus(isConnected);
    // Example: returning from Form sets refreshDispatchItems false, so this takes the else branch.
    // It re-renders local data and re-arms the flag for the next resume.
    if (isConnected && refreshDispatchItems) {
      loadDispatchItems(true);
      if (this.state != null) {
        this.listView.onRestoreInstanceState(this.state);
      }
    } else {
      refreshDispatchItems = true;
      // Posted so the render runs after onResume returns; the current query is then reapplied to
      // the new adapter.
      handler.post(new Runnable() {
        public void run() {
          renderListView(true);
          SearchView search = (SearchView) Dispatch.this.findViewById(R.id.search);
          if (adapter != null) {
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
    Log.i(this.getClass().toString(), "unsubscribe connectivity monitor");
    ConnectionMonitor.removeConnectivityListener(this);
    ManagerInstances.removeProcessInstance(this);
    // dispatchHandler exists only after a load has run.
    if (dispatchHandler != null) {
      dispatchHandler.shutdownConnection();
    }
    // bulkSubmit exists only when a user was signed in at onCreate.
    if (bulkSubmit != null) {
      bulkSubmit.removeProcessInstance(this);
    }
    super.onDestroy();
  }

  /**
   * Each call starts a thread that waits on the static locker, so loads never overlap. The fetch
   * runs on the worker and the render is posted to the main thread. The dismiss message is sent to
   * the same handler after that post, so it runs after the render.
   */
  private void loadDispatchItems(final boolean showInfo) {

    new Thread(new Runnable() {
      public void run() {
        synchronized (locker) {
          Looper.prepare();
          try {
            handler.sendEmptyMessage(WS_CALL);
            // retrieveDispatchItems catches its own exceptions, so the render still runs after a
            // failed fetch and shows what the database holds.
            retrieveDispatchItems();
            handler.post(new Runnable() {

              public void run() {
                renderListView(showInfo);
              }
            });

          } catch (Exception e) {
            e.printStackTrace();
          } finally {
            handler.sendEmptyMessage(DISMISS_PB_REFRESH);
          }
        }
      }
    }).start();
  }


  /**
   * Worker that downloads one remote item, turns it into a new local INSTANCE and, when openItem
   * is true, opens it in Form. Download workers take syncObj, so concurrent grabs run one at a
   * time.
   */
  private void downloadDispatchItem(final Instance remoteInstance, final boolean openItem) {
    new Thread(new Runnable() {
      public void run() {

        Looper.prepare();
        try {
          synchronized (syncObj) {
            handler.sendEmptyMessage(WS_CALL);
            URL url = new URL(dispatchHandler.getDispatchSettings().getUrl());
            String fileUrl;
            if (remoteInstance.getFileRef() == null) {
              fileUrl = String.format("%s/%s/%s", dispatchHandler.getDispatchSettings().getUrl(), dispatchHandler.getDispatchSettings().getFolder(), (remoteInstance.getName() + ".xml"));
            } else {
              fileUrl = String.format("%s://%s/%s", url.getProtocol(), url.getAuthority(), remoteInstance.getFileRef());
            }
            String pathToTemplate = dispatchHandler.downloadItem(fileUrl, remoteInstance.getCreationDate());

            // A null path means the download failed, and the list is reloaded with messages shown.
            if (pathToTemplate != null) {
              ProcessDispatchItem proccessDispatchItem = new ProcessDispatchItem(formPath);
              proccessDispatchItem.loadTemplateContent(pathToTemplate);
              boolean result = proccessDispatchItem.execute();
              // When processing fails, nothing is saved or reloaded and the remote row stays.
              if (result) {
                EllefenDBAdapter db = new EllefenDBAdapter(Dispatch.this);
                // Deletes the database row of the remote item by its id before the local copy is
                // saved.
                db.deleteInstance(remoteInstance.getId());

                final Instance newInstance = new Instance(ellefenApp, ManagerInstances.getInstance(Dispatch.this));
                newInstance.setNew(true);
                newInstance.setName(remoteInstance.getName());
                newInstance.setInstanceType(InstanceTypes.INSTANCE);
                newInstance.setDispatchInfos(remoteInstance.getDispatchInfos());
                newInstance.setConnexFiles(proccessDispatchItem.getBase64Fields());
                Date date = new Date();
                Timestamp currentTimestamp = new Timestamp(date.getTime());
                // Creation and last-edit dates are both the current time in Timestamp's string
                // form. The physical name is the item name plus '_' and the current epoch
                // milliseconds, which keeps repeated grabs of one item apart.
                newInstance.setCreationDate(currentTimestamp.toString());
                newInstance.setLastEditedDate(currentTimestamp.toString());
                newInstance.setEllefenApp(ellefenApp);
                newInstance.setLeftOpened(false);
                newInstance.setFileRef(fileUrl);
                newInstance.setPhysicalName(String.format("%s_%s", remoteInstance.getName(), new Date().getTime()));
                newInstance.setSubmitInstance(false);
                //copy original proxy file
                Utils.copyFile(formPath + "/proxyOriginal.html", formPath + "/proxy.html");
                newInstance.save(formPath);
                //render screen
                handler.post(new Runnable() {

                  public void run() {
                    renderListView(false);
                    SearchView search = (SearchView) Dispatch.this.findViewById(R.id.search);
                    adapter.getFilter().filter(search.getQuery());
                  }

                });
                EllefenDBAdapter dbAdapter = new EllefenDBAdapter(Dispatch.this);
                dbAdapter.insertStatistics(remoteInstance.getName(), ellefenApp.getId(), "", "", Usage.UsageAction.GRABBED);
                //open the new instance if requested
                if (openItem) {
                  // Runs on this worker thread, after the render was posted.
                  openDispatchItem(newInstance);
                }
              }
            } else {
              loadDispatchItems(true);
            }
          }
        } catch (Exception e) {
          Log.e(this.getClass().toString(), String.format("downloadDispatchItem: %s", Arrays.toString(e.getStackTrace())));
        } finally {
          handler.sendEmptyMessage(DISMISS_PB_REFRESH);
        }
      }
    }).start();
  }

  /**
   * Hands the instance to Form through its static fields. Request code 0 falls to the default case
   * of onActivityResult when Form returns.
   */
  private void openDispatchItem(Instance instance) {
    instance.openInstance(this, formPath);
    Form.instance = instance;
    Form.isOpenExisting = false;
    Intent intent = new Intent(Dispatch.this, Form.class);
    startActivityForResult(intent, 0);
  }

  /**
   * Reads dispatch settings from ellefen.xml in formPath and builds a new DispatchHandler. It then
   * fetches the items listed for the current user, stores their count on the app and writes them
   * to the database. Any exception is only logged with its message.
   */
  private void retrieveDispatchItems() {
    try {
      GlobalVariables vars = (GlobalVariables) getApplicationContext();
      CurrentUser currentUser = vars.getCurrentUser();
      File f = new File(formPath + "/ellefen.xml");
      XPathParser parserTemplate = new XPathParser();
      // Only the first Dispatch element with enabled='true' in ellefen.xml is used.
      NodeList nodesDispatch =
          parserTemplate.selectNodes(XPathParser.loadXmlDoc(f),
              "//Dispatch[@enabled='true']");
      Node xmlDispatchEnabled = nodesDispatch.item(0);
      DispatchSettings dispatchSettings = new DispatchSettings(parserTemplate);
      dispatchSettings.load(xmlDispatchEnabled);
      dispatchHandler = new DispatchHandler(this, this, ellefenApp.getFormId());
      dispatchHandler.setDispatchSettings(dispatchSettings);
      SharepointListItemCollection sharepointListItems = dispatchHandler.generateDispatchCollection(currentUser.getUserName());
      ellefenApp.setDispatchItems(sharepointListItems.count());
      EllefenDBAdapter dbAdapter = new EllefenDBAdapter(this);
      dbAdapter.updateDispatchInfo(ellefenApp, sharepointListItems);
    } catch (Exception e) {
      Log.e(getClass().toString(), String.valueOf(e.getMessage()));
    }
  }

  /**
   * May be called off the main thread, so the work is posted. Online, it reloads from the server;
   * offline, it renders what the database holds.
   */
  @Override
  public void onChangeStatus(final boolean value) {
    handler.post(new Runnable() {
      public void run() {
        if (value) {
          loadDispatchItems(false);
        } else {
          renderListView(false);
        }
        setConnectivityStatus(value);
      }
    });
  }

  /**
   * A submit in progress keeps the sending text whatever the connection. Otherwise the text gives
   * the connection state, with the certificate text appended as '<disconnected> - <certificate
   * issue>' when ConnectionMonitor reports one. The icon follows the connection in every case.
   */
  private void setConnectivityStatus(boolean isConnected) {
    TextView txtView = findViewById(R.id.footer_tv);
    ImageView imageView = findViewById(R.id.footer_iv);
    if (ManagerInstances.isSubmitInProgress()) {
      txtView.setText(R.string.footer_sending);
      if (isConnected) {
        imageView.setImageResource(R.drawable.ellefen_icon);
      } else {
        imageView.setImageResource(R.drawable.ellefen_icon_disconnected);
      }
    } else {
      if (isConnected) {
        txtView.setText(R.string.footer_connected);
        imageView.setImageResource(R.drawable.ellefen_icon);
      } else {
        txtView.setText(R.string.footer_disconnected);
        if (ConnectionMonitor.isCertificateIssue()) {
          txtView.setText(String.format("%s - %s", txtView.getText(), getString(R.string.certificate_issue)));
        }
        imageView.setImageResource(R.drawable.ellefen_icon_disconnected);
      }
    }
  }

  @Override
  public void onSubmitInstace() {

  }

  /**
   * Resets the footer without the certificate note, then reloads the list with messages shown.
   */
  @Override
  public void onFinishSubmit() {
    handler.post(new Runnable() {
      public void run() {
        TextView txtView = findViewById(R.id.footer_tv);
        ImageView imageView = findViewById(R.id.footer_iv);
        if (ConnectionMonitor.isConnected(Dispatch.this)) {
          txtView.setText(R.string.footer_connected);
          imageView.setImageResource(R.drawable.ellefen_icon);
        } else {
          txtView.setText(R.string.footer_disconnected);
          imageView.setImageResource(R.drawable.ellefen_icon_disconnected);
        }
      }
    });
    loadDispatchItems(true);
  }


  /**
   * Called by worker code that waits for credentials; the list is read by the broadcasts below.
   */
  @Override
  public void removeActivityResult(ActivityResult listener) {
    listActivities.remove(listener);
  }


  @Override
  public void addActivityResult(ActivityResult listener) {
    listActivities.add(listener);
  }


  /**
   * Passes the credentials to each waiting listener, then wakes it.
   */
  private void broadcastOnSavedCredentials(Credentials credentials, boolean saveCredentials) {
    for (ActivityResult listener : new ArrayList<ActivityResult>(listActivities)) { // a woken listener removes itself
      listener.onSaveCredentials(credentials, saveCredentials);
      synchronized (listener) {
        listener.notify();
      }
    }
  }


  /**
   * Only wakes each listener, without passing any credentials.
   */
  private void broadcastOnCancelCredentials() {
    for (ActivityResult listener : new ArrayList<ActivityResult>(listActivities)) { // a woken listener removes itself
      synchronized (listener) {
        listener.notify();
      }
    }
  }

  /**
   * Writes a draft.xml built from the instance's saved template and the app's info.xml. Example:
   * physical name 'job1_5' reads '<formPath>/drafts/job1_5_template.xml'. Any failure shows the
   * exception message in a toast.
   */
  private void exportToSDCard(final CurrentUser user, final Instance instance) {
    try {
      // The export goes to <external storage>/EllefenForms/<instance app name>/<physical
      // name>/draft.xml. Source files are read from this activity's form folder.
      String folderPath = "/EllefenForms/" + instance.getEllefenApp().getName() + "/" + instance.getPhysicalName();
      //check sdcard folder exists if not create it
      File sdCardFolder = new File(Environment.getExternalStorageDirectory().getPath() + folderPath);
      if (!sdCardFolder.exists()) {
        sdCardFolder.mkdirs();
      }
      String userDir = user.getPath(this);
      String formPath = String.format("%s/%s", userDir, ellefenApp.getName());
      String templatePath = String.format("%s/drafts/%s_%s", formPath, instance.getPhysicalName(), "template.xml");
      String infoPath = String.format("%s/%s", formPath, "info.xml");
      ManagerInstances.getInstance(this).procesTemplateXml(templatePath, infoPath, formPath, sdCardFolder.getPath() + "/draft.xml");
      CustomToast.create(this, R.string.drafts_Exported, CustomToast.ToastType.Info, false);
    } catch (Exception e) {
      CustomToast.create(this, e.getMessage(), CustomToast.ToastType.Info, false);
    }
  }
}
