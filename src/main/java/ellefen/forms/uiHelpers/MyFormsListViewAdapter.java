/*
 * Builds the rows of a searchable list of applications. Each row gets an icon and a status line
 * chosen by whether the application is installed, whether it can be updated while online, whether
 * it is a dispatch or workflow type, and how many saved instances it has. The constructor copies
 * the table's values into a list sorted by name with EllefenApplicationComparator. The filter from
 * getFilter builds a narrowed list from that full list, and publishResults swaps it in as the list
 * that getCount, getItem and getView read. Because the full list is never replaced, each new
 * search starts from all applications.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import ellefen.forms.R;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

public class MyFormsListViewAdapter extends BaseAdapter implements Filterable {

	/**
	 * Full set of applications, sorted by name once in the constructor; the filter always searches
	 * this list.
	 */
	private ArrayList<EllefenApplication>	ellefenApplicationList;
	/**
	 * List the view currently shows: at first the very same object as the full list, later the
	 * filter's result list.
	 */
	private ArrayList<EllefenApplication>	filteredApplicationList;

	/**
	 * Used in getView for resource strings, the connectivity check and opening the database.
	 */
	private Context							context;

	/**
	 * Keeps a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class DataHolder {
		ImageView	imageView;
		TextView	firstLine;
		TextView	secondLine;
		TextView	mobileDescription;
	}

	private LayoutInflater	layout;

	public MyFormsListViewAdapter(Context context, Hashtable<String, EllefenApplication> currentInstanceList) {
		// Collections.list copies the table's values into a new ArrayList; a Hashtable has no
		// useful order, so the sort below sets one.
		ellefenApplicationList = Collections.list(currentInstanceList.elements());
		// Both fields now name one list, so the sort on the next lines also orders the full list
		// the filter searches.
		filteredApplicationList = ellefenApplicationList;
		this.context = context;
		Collections.sort(filteredApplicationList, new EllefenApplicationComparator());
		layout = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return filteredApplicationList.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredApplicationList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it refers to a different application after the filter
		// changes the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataHolder holder;
		// Positions index the filtered list, the same list getCount measures.
		EllefenApplication application = filteredApplicationList.get(position);
		
		// A null convertView means no recycled row is available, so one is inflated and its holder
		// stored in the tag; recycled rows already carry a holder.
		if (convertView == null) {
			convertView = layout.inflate(R.layout.list_view_item_forms, null);
			holder = new DataHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) convertView.findViewById(R.id.additionalData);
			holder.mobileDescription = (TextView) convertView.findViewById(R.id.mobileDescription);

			convertView.setTag(holder);

		} else
			holder = (DataHolder) convertView.getTag();

		holder.firstLine.setText(application.getName());
		holder.mobileDescription.setText(application.getMobileDescription());
		// Only the string "1", in any case, counts as installed; any other value shows the row as
		// a new, uninstalled application.
		if (application.getIsInstalled().equalsIgnoreCase("1")) {
			// New version of application is available
			if (ConnectionMonitor.isConnected(context) && application.isUpdateable()) {
				// Dispatch and workflow applications share their own update icon; the status text
				// is the same in both branches.
				if (application.isDispatch() || application.isGoogleWorkflow())
				{
					holder.imageView.setImageResource(R.drawable.form_dispatch_update);
					holder.secondLine.setText(R.string.formsManager_appToUpdate);
				}else{
					holder.imageView.setImageResource(R.drawable.form_update);
					holder.secondLine.setText(R.string.formsManager_appToUpdate);
				}
			} else { // Application is installed
				// Reached when the application is installed but the device is offline or no update
				// exists, so an update never shows while offline.
				int instancesCount = application.getInstancesCount();
				if (application.isDispatch()) {
					if (application.getDispatchItems()==0 && instancesCount==0){
						holder.imageView.setImageResource(R.drawable.form_dispatch_installed);
					}
					else{
						holder.imageView.setImageResource(R.drawable.form_dispatch_installed);
					}
					// For dispatch forms the available count comes from the local database by
					// application id, while the saved count comes from the object; with 3
					// available and 2 saved the format gets (3, 2).
					EllefenDBAdapter db = new EllefenDBAdapter(context);
					int countAvailable = db.getCountAvailableDispatchItems(application.getId());
					String text = context.getText(R.string.formsManager_dispatchText).toString();
					String status = String.format(text, countAvailable, instancesCount);
					holder.secondLine.setText(status);
				}
				else{
					// Workflow forms use the same format text, but the available count is read
					// from getDispatchItems instead of the database.
					if(application.isGoogleWorkflow())
					{
						if (application.getDispatchItems()==0 && instancesCount==0){
							holder.imageView.setImageResource(R.drawable.form_dispatch_installed);
						}
						else{
							holder.imageView.setImageResource(R.drawable.form_dispatch_installed);
						}
						String text = context.getText(R.string.formsManager_dispatchText).toString();
						String status = String.format(text, application.getDispatchItems(), instancesCount);
						holder.secondLine.setText(status);
					}
					else
					{
						// Plain forms with drafts pick the icon by count: 1 draft gives
						// form_drafts_1, 4 drafts give form_drafts_2plus.
						if (instancesCount > 0) {
							String text = context.getText(R.string.formsManager_instancesSaved).toString();
							String instancesSaved = String.format(text, instancesCount);
							if (application.getInstancesCount() == 1) {
								holder.imageView.setImageResource(R.drawable.form_drafts_1);
								holder.secondLine.setText(instancesSaved);
							}else {
								holder.imageView.setImageResource(R.drawable.form_drafts_2plus);
								holder.secondLine.setText(instancesSaved);
							}	
						} else {
							// With no drafts, the last submit time is shown if one is recorded;
							// null or empty falls back to the generic installed text.
							String lastSubmitDate = application.getLastSubmitDate();
							if (lastSubmitDate != null && !lastSubmitDate.equals("")) {
								// Timestamp.valueOf expects the JDBC form yyyy-mm-dd
								// hh:mm:ss[.f...] and throws IllegalArgumentException on anything
								// else.
								Timestamp lastSubmitDateTimestamp = Timestamp.valueOf(lastSubmitDate);
								// Day and month names follow the device's default locale; hours
								// use the 24-hour clock.
								SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm:ss");
								String text = context.getText(R.string.formsManager_instancesSubmit).toString();
								String lastSubmitDateString = String.format(text, sdf.format(lastSubmitDateTimestamp));
								holder.imageView.setImageResource(R.drawable.form_installed);
								holder.secondLine.setText(lastSubmitDateString);
							} else {
								holder.imageView.setImageResource(R.drawable.form_installed);
								holder.secondLine.setText(R.string.formsManager_appInstalled);
							}
						}
					}
				}	
			}
		} else { // The form is available but not installed yet

			// Anything not marked installed is offered as a new form.
			holder.imageView.setImageResource(R.drawable.form_new);
			holder.secondLine.setText(R.string.formsManager_newAppAvailable);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is made on each call; Android runs performFiltering on a worker thread and
		// publishResults on the UI thread.
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults result = new FilterResults();
				ArrayList<EllefenApplication> filteredApps = new ArrayList<EllefenApplication>();
				// A null or empty query restores the full list.
				if (constraint != null && constraint.length() != 0) {
					// Splitting on single spaces leaves empty words where spaces repeat; the
					// length check below skips them.
					String[] words = constraint.toString().split(" ");

					// An application matching any one word is kept, so "time sheet" keeps both
					// "Timecard" and "Fleet Sheet"; results are grouped by the first word that
					// matched, each group in name order.
					for (int i = 0; i < words.length; ++i) {
						for (int j = 0; j < ellefenApplicationList.size(); ++j) {
							EllefenApplication curr = ellefenApplicationList.get(j);
							if (words[i].length() != 0 && curr.getName().toLowerCase().contains(words[i].toLowerCase())
									&& !listContainsWord(filteredApps, curr.getName())) {
								filteredApps.add(curr);
							}
						}
					}
					result.values = filteredApps;
					result.count = filteredApps.size();

				} else {
					result.values = ellefenApplicationList;
					result.count = ellefenApplicationList.size();
				}

				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Only the shown list is replaced; the full list stays intact for the next search.
				filteredApplicationList = (ArrayList<EllefenApplication>) results.values;
				notifyDataSetChanged();
			}

			// Compares names case-insensitively, so two applications whose names differ only in
			// case show once; each check scans every result gathered so far.
			private boolean listContainsWord(ArrayList<EllefenApplication> searchList, String word) {
				boolean res = false;
				for (EllefenApplication fa : searchList) {
					if (fa.getName().toLowerCase().equals(word.toLowerCase())) {
						res = true;
						break;
					}
				}
				return res;
			}
		};
	}

	/**
	 * Case-insensitive name order, applied once in the constructor.
	 */
	public class EllefenApplicationComparator implements Comparator<EllefenApplication> {

		@Override
		public int compare(EllefenApplication current, EllefenApplication argCurrent) {
			return current.getName().compareToIgnoreCase(argCurrent.getName());
		}

	}

}
