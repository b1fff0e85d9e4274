/*
 * Lists a user's completed form instances and loads them page by page from ManagerInstances as the
 * user scrolls toward the bottom. historyList is the one list bound to the adapter. Every change
 * mutates that list in place and then notifies the adapter, whether it appends a page, clears the
 * list from the menu or reloads it after a submit. A footer shows connectivity and submission
 * state; it is refreshed on resume and from listener callbacks posted through a Handler. The
 * scroll position is saved on pause and restored on resume.
 */
package ellefen.forms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.HistoryListViewAdapter;
import ellefen.forms.user.CurrentUser;

import java.util.ArrayList;

/**
 * The History class serves as the navigator for completed form instances.
 *
 */
public class History extends AppCompatActivity implements ChangeStatusListener, ProcessInstanceListener {

    /**
     * The item id and the group id share Menu.FIRST, but Menu.add keeps group and item ids in
     * separate namespaces, so the equal values do not collide.
     */
    public static final int MENU_ITEM_CLEAR = Menu.FIRST;
    public static final int MAIN_MENU = Menu.FIRST;

    /**
     * The adapter holds this same reference. Replace its contents, never the reference, or the
     * adapter keeps showing the old list.
     */
    ArrayList<Object> historyList;
    HistoryListViewAdapter historyListAdapter;
    ManagerInstances managerInstances;
    CurrentUser currentUser;
    private ListView listView;
    /**
     * Scroll position captured in onPause and reapplied in onResume; it is null until the first
     * pause.
     */
    private Parcelable state;
    Handler handler = new Handler();
    /**
     * Guards the paging code in onScroll against starting a second page load while one is running.
     */
    private boolean isLoading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history);

        listView = (ListView) findViewById(R.id.listHistory);
        currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
        managerInstances = ManagerInstances.getInstance(this);
        // The second argument is the number of items already loaded: 0 fetches the first page, and
        // later pages pass the adapter's count.
        historyList = managerInstances.getHistory(currentUser.getId(), 0);
        historyListAdapter = new HistoryListViewAdapter(this, historyList);
        listView.setAdapter(historyListAdapter);

        // An empty history is reported with a toast instead of leaving a blank list.
        if (historyList.size() == 0) {
            CustomToast.create(this, R.string.history_noInstances, CustomToast.ToastType.Info, true);
        }
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // First visible position seen on the previous onScroll call, used to tell downward
            // scrolling apart from other scroll events.
            private int previousFirstVisibleItem;

            @Override
            public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (listView.getAdapter() == null)
                    return;

                if (listView.getAdapter().getCount() == 0)
                    return;

                // Check if this is the bottom of the list
                boolean loadMore = previousFirstVisibleItem < firstVisibleItem;
                // Example: with 20 items loaded, 8 visible and the first visible item moving from
                // 11 to 12, 12 + 8 >= 20, so the next page is requested with offset 20. Scrolling
                // up, or callbacks where the first position does not grow, never load.
                if (loadMore && (firstVisibleItem + visibleItemCount >= totalItemCount) && !isLoading) {
                    int count = listView.getAdapter().getCount();
                    isLoading = true;
                    ArrayList<Object> newValues = managerInstances.getHistory(currentUser.getId(), count);
                    historyList.addAll(newValues);
                    historyListAdapter.notifyDataSetChanged();
                    isLoading = false;
                }
                // Recorded after the check so that the next call compares against this position.
                previousFirstVisibleItem = firstVisibleItem;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        menu.add(MAIN_MENU, MENU_ITEM_CLEAR, 0, R.string.history_clear);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            //clear history
            case MENU_ITEM_CLEAR:
                // Clears the stored history for the user, then empties the bound list so the view
                // matches. It shows the same empty-history toast as on first load.
                managerInstances.clearHistory(currentUser.getId());
                historyList.clear();
                historyListAdapter.notifyDataSetChanged();
                CustomToast.create(this, R.string.history_noInstances, CustomToast.ToastType.Info, true);
                break;
        }
        return false;
    }

    @Override
    protected void onPause() {
        if (listView != null) {
            // Saves the scroll position so onResume can return the list to where the user left it.
            state = listView.onSaveInstanceState();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        setConnectivityStatus(ConnectionMonitor.isConnected(this));
        if (state != null)
            listView.onRestoreInstanceState(state);
    }

    @Override
    public void onChangeStatus(final boolean isConnected) {
        // Posted so the footer update runs on the thread that created the Handler, not on the
        // thread that delivers the status change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectivityStatus(isConnected);
            }
        });
    }

    /**
     * Sending text while a submit runs, with the icon following connectivity. Otherwise connected
     * or disconnected text, and when disconnected the certificate issue is appended.
     */
    private void setConnectivityStatus(final boolean isConnected) {
        TextView footerText = (TextView) findViewById(R.id.footer_tv);
        ImageView footerIcon = (ImageView) findViewById(R.id.footer_iv);
        if (ManagerInstances.isSubmitInProgress()) {
            footerText.setText(R.string.footer_sending);
            if (isConnected) {
                footerIcon.setImageResource(R.drawable.ellefen_icon);
            } else {
                footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        } else {
            if (isConnected) {
                footerText.setText(R.string.footer_connected);
                footerIcon.setImageResource(R.drawable.ellefen_icon);
            } else {
                footerText.setText(R.string.footer_disconnected);

                if (ConnectionMonitor.isCertificateIssue()) {
                    footerText.setText(String.format("%s - %s", footerText.getText(), getString(R.string.certificate_issue)));
                }
                footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        }
    }

    @Override
    public void onSubmitInstace() {

    }

    @Override
    public void onFinishSubmit() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView footerText = (TextView) findViewById(R.id.footer_tv);
                ImageView footerIcon = (ImageView) findViewById(R.id.footer_iv);
                if (ConnectionMonitor.isConnected(History.this)) {
                    footerText.setText(R.string.footer_connected);
                    footerIcon.setImageResource(R.drawable.ellefen_icon);
                    // Refresh the list the adapter is bound to
                    ArrayList<Object> refreshed = managerInstances.getHistory(currentUser.getId(), 0);
                    // Reloading from offset 0 resets paging to the first page, so items fetched by
                    // earlier scrolling drop out until the user scrolls again. The list is
                    // refreshed only when connected.
                    historyList.clear();
                    historyList.addAll(refreshed);
                    historyListAdapter.notifyDataSetChanged();
                } else {
                    footerText.setText(R.string.footer_disconnected);
                    footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
                }
            }
        });
    }
}
