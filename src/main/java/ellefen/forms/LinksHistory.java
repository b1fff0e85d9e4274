package ellefen.forms;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.formsManager.Link;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.uiHelpers.LinksHistoryListViewAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shows two lists of links, history and pinned, that load more rows as the user scrolls. Each list
 * is hidden together with its header table when it is empty. A footer shows connectivity and
 * submit state.
 */
public class LinksHistory extends AppCompatActivity implements ChangeStatusListener, ProcessInstanceListener {

	//<editor-fold desc="class members">
	ManagerInstances managerInstances;
	ArrayList<Link> pinnedLinksList;
	ArrayList<Link> historyList;
	LinksHistoryListViewAdapter historyListAdapter;
	LinksHistoryListViewAdapter pinnedLinksListAdapter;
	/**
	 * Shared by both scroll listeners. The fetch runs synchronously inside onScroll, so the flag
	 * is set and cleared within one callback.
	 */
	private boolean isLoading = false;

	private ListView listViewHistory;
	private ListView listViewPinnedLinks;
	private Parcelable stateHistory;
	private Parcelable statePinnedLinks;
	//</editor-fold>

	//<editor-fold desc="menu items">
	public static final int MENU_ITEM_CLEAR = 1;
	public static final int MENU_ITEM_ORDERBYNAME = 2;
	public static final int MENU_ITEM_ORDERBYDATE = 3;
	/**
	 * Group id for all options items. The item ids 1 to 3 are matched in onOptionsItemSelected.
	 */
	public static final int MAIN_MENU = Menu.FIRST;
	//</editor-fold>

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.link_history);

		// Get listViews and totals
		listViewHistory = (ListView) findViewById(R.id.listHistory);
		listViewPinnedLinks = (ListView) findViewById(R.id.listPinned);
		final TableLayout tablePinned =(TableLayout) findViewById(R.id.table_pinned);
		final TableLayout tableHistory = (TableLayout) findViewById(R.id.table_history);

		// Populate history links table
		managerInstances = ManagerInstances.getInstance(this);
		// Offset 0 loads the first page. Later pages are requested with the number of rows already
		// shown as the offset.
		historyList = managerInstances.getLinksHistory(0);
		historyListAdapter = new LinksHistoryListViewAdapter(this, historyList, Link.LinkStatus.UNPINNED);

		//Hide Header history
		if (historyList.size() == 0) {
			listViewHistory.setVisibility(View.GONE);
			tableHistory.setVisibility(View.GONE);
		}

		pinnedLinksList = managerInstances.getPinnedLinksHistory(0);

		//Hide Header pinned
		if (pinnedLinksList.size() == 0) {
			listViewPinnedLinks.setVisibility(View.GONE);
			tablePinned.setVisibility(View.GONE);
		}

		pinnedLinksListAdapter = new LinksHistoryListViewAdapter(this, pinnedLinksList, Link.LinkStatus.PINNED);

		// Register the adapter to listview
		listViewHistory.setAdapter(historyListAdapter);
		listViewPinnedLinks.setAdapter(pinnedLinksListAdapter);

		// Load the next page of links when scrolling down to the end of the list
		listViewHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Starts at 0, so an onScroll with firstVisibleItem 0 never counts as scrolling down.
			// No page is fetched on the initial layout.
			private int lastFirstVisibleItem;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listViewHistory.getAdapter() == null)
					return;
				if (listViewHistory.getAdapter().getCount() == 0)
					return;
				boolean isScrollingDown = lastFirstVisibleItem < firstVisibleItem;
				// The end is reached when the last visible row is the last row, e.g. 15 first + 5
				// visible >= 20 total.
				if (isScrollingDown && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading) {
					// With 20 rows loaded, the next request is for offset 20. An empty result adds
					// nothing, and the next downward scroll at the end asks again.
					int currentTotal = listViewHistory.getAdapter().getCount();
					isLoading = true;
					ArrayList<Link> linksHist = managerInstances.getLinksHistory(currentTotal);
					historyList.addAll(linksHist);
					historyListAdapter.notifyDataSetChanged();
					isLoading = false;
				}
				lastFirstVisibleItem = firstVisibleItem;
			}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

		listViewPinnedLinks.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int lastFirstVisibleItem;
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (listViewPinnedLinks.getAdapter() == null)
					return;
				if (listViewPinnedLinks.getAdapter().getCount() == 0)
					return;
				boolean isScrollingDown = lastFirstVisibleItem < firstVisibleItem;
				if (isScrollingDown && firstVisibleItem + visibleItemCount >= totalItemCount && !isLoading) {
					int currentTotal = listViewPinnedLinks.getAdapter().getCount();
					isLoading = true;
					ArrayList<Link> linksHist = managerInstances.getPinnedLinksHistory(currentTotal);
					pinnedLinksList.addAll(linksHist);
					pinnedLinksListAdapter.notifyDataSetChanged();
					isLoading = false;
				}
				lastFirstVisibleItem = firstVisibleItem;
			}

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });
	}

	/**
	 * Created with the activity on the main thread, so posted runnables update views there,
	 * whichever thread calls the listeners.
	 */
	final Handler handler = new Handler();
	/**
	 * Reloads only the first page of each list, dropping rows loaded by scrolling. Lists hidden
	 * while empty are shown again.
	 */
	public void updateListViews() {
		historyList.clear();
		historyList.addAll(managerInstances.getLinksHistory(0));
		historyListAdapter.notifyDataSetChanged();
		pinnedLinksList.clear();
		pinnedLinksList.addAll(managerInstances.getPinnedLinksHistory(0));
		pinnedLinksListAdapter.notifyDataSetChanged();


		final TableLayout tableHistory = (TableLayout) findViewById(R.id.table_history);
		//Hide/show Header history
		if (historyList.size() == 0) {
			listViewHistory.setVisibility(View.GONE);
			tableHistory.setVisibility(View.GONE);
		}else{
			listViewHistory.setVisibility(View.VISIBLE);
			tableHistory.setVisibility(View.VISIBLE);
		}

		final TableLayout tablePinned =(TableLayout) findViewById(R.id.table_pinned);
		//Hide/show Header pinned
		if (pinnedLinksList.size() == 0) {
			listViewPinnedLinks.setVisibility(View.GONE);
			tablePinned.setVisibility(View.GONE);
		}else{
			listViewPinnedLinks.setVisibility(View.VISIBLE);
			tablePinned.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(MAIN_MENU, MENU_ITEM_CLEAR, 0, R.string.linksHistory_clear);
		menu.add(MAIN_MENU, MENU_ITEM_ORDERBYNAME, 0, R.string.linksHistory_orderbyname);
		menu.add(MAIN_MENU, MENU_ITEM_ORDERBYDATE, 0, R.string.linksHistory_orderbydate);

		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case MENU_ITEM_CLEAR:
				// Clears the stored history as well as both in-memory lists.
				managerInstances.clearLinksHistory();
				historyList.clear();
				historyListAdapter.notifyDataSetChanged();
				pinnedLinksList.clear();
				pinnedLinksListAdapter.notifyDataSetChanged();
				break;
			case MENU_ITEM_ORDERBYNAME:
				// Sorting reorders only the rows already loaded. Pages fetched later by scrolling
				// are appended after them unsorted.
				Collections.sort(historyList, new LinksHistoryListViewAdapter.LinkByNameComparator());
				historyListAdapter.notifyDataSetChanged();

				Collections.sort(pinnedLinksList, new LinksHistoryListViewAdapter.LinkByNameComparator());
				pinnedLinksListAdapter.notifyDataSetChanged();
				break;
			case MENU_ITEM_ORDERBYDATE:
				Collections.sort(historyList, new LinksHistoryListViewAdapter.LinkByDateComparator());
				historyListAdapter.notifyDataSetChanged();

				Collections.sort(pinnedLinksList, new LinksHistoryListViewAdapter.LinkByDateComparator());
				pinnedLinksListAdapter.notifyDataSetChanged();
				break;
		}
		return false;
	}

	@Override
	protected void onPause() {
		// Scroll positions are kept in fields and restored in onResume. They are not written to
		// the saved instance bundle.
		if (listViewHistory != null)
			stateHistory = listViewHistory.onSaveInstanceState();
		if (listViewPinnedLinks != null)
			statePinnedLinks = listViewPinnedLinks.onSaveInstanceState();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		boolean isConnected = ConnectionMonitor.isConnected(this);
		// Connectivity may have changed while paused, so the footer is refreshed on every resume.
		setConnectivityStatus(isConnected);

		if (stateHistory != null)
			listViewHistory.onRestoreInstanceState(stateHistory);
		if (statePinnedLinks != null)
			listViewPinnedLinks.onRestoreInstanceState(statePinnedLinks);
	}


	@Override
	public void onChangeStatus(final boolean isConnected) {
		// Posted so the footer views are changed on the handler's thread.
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
		// While a submit runs, the text always says sending. Only the icon shows the connection.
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
					// Yields "<disconnected text> - <certificate issue text>". It is appended only
					// when disconnected and not sending.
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

				// The submit is over, so the footer falls back to the plain connected or
				// disconnected state, without the certificate note.
				if (ConnectionMonitor.isConnected(LinksHistory.this)) {
					footerText.setText(R.string.footer_connected);
					footerIcon.setImageResource(R.drawable.ellefen_icon);
				} else {
					footerText.setText(R.string.footer_disconnected);
					footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
				}
			}
		});
	}
}
