/*
 * Feeds a list view with dispatch jobs, each row showing the job's name, dispatch details,
 * creation time and an icon for its checkout state. It keeps the full job list and a filtered
 * list, which starts as the very same list object. Rows are always read from the filtered list.
 * The filter from getFilter builds a new filtered list off the UI thread, and publishResults swaps
 * it in and refreshes the view.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.graphics.Color;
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
import ellefen.forms.instances.Instance;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DispatchListViewAdapter extends BaseAdapter implements
		Filterable {

	private LayoutInflater layout;
	private Context context;
	private ArrayList<Instance> instancesList, filteredInstancesList;

	public DispatchListViewAdapter(Context context,
			ArrayList<Instance> instancesList) {
		this.instancesList = instancesList;
		this.filteredInstancesList = instancesList;
		layout = LayoutInflater.from(context);
		this.context = context;
	}

	@Override
	public int getCount() {
		return filteredInstancesList.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredInstancesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row's position in the current filtered list, so it changes whenever the
		// filter changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Instance instance = filteredInstancesList.get(position);

		DataHolder holder;

		// New rows are inflated once and their child views cached in a DataHolder tag; recycled
		// rows reuse that holder.
		if (convertView == null) {
			convertView = layout.inflate(R.layout.dispatch_list_view_item, null);

			holder = new DataHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.firstLine = (TextView) convertView
					.findViewById(R.id.firstLine);
			holder.secondLine = (TextView) convertView
					.findViewById(R.id.additionalData);
			holder.timestampModified = (TextView) convertView
					.findViewById(R.id.timestampModifiedInstance);

			convertView.setTag(holder);

		} else {
			holder = (DataHolder) convertView.getTag();
		}

		holder.firstLine.setText(instance.getName());
		holder.secondLine.setText(instance.getDispatchInfos());
		// Colours are reset to black on every bind because a recycled row may still be red from an
		// earlier job.
		holder.firstLine.setTextColor(Color.BLACK);
		holder.secondLine.setTextColor(Color.BLACK);
		// Timestamp.valueOf needs the JDBC form year-month-day hours:minutes:seconds with an
		// optional fraction, and throws IllegalArgumentException otherwise.
		Timestamp ts = Timestamp.valueOf(instance.getCreationDate());
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm:ss");
		holder.timestampModified.setText(String.format(
				context.getString(R.string.dispatch_last_modified),
				sdf.format(ts)));

		// A job checked out on this device shows the grabbed icon, with red text while a submit is
		// in progress. A job with any other non-empty checkout name shows gray. A free job shows
		// the waiting icon, or its offline variant when there is no connection.
		if (instance.isDispatchItemLocal()) {
			// job taken
			holder.imageView.setImageResource(R.drawable.job_grabbed);
			if (instance.getInstanceType().equals(
					EllefenDBAdapter.InstanceTypes.SUBMIT_IN_PROGRESS)) {
				holder.firstLine.setTextColor(Color.RED);
				holder.secondLine.setTextColor(Color.RED);
			}
		} else if (!instance.getDispatchCheckOutBy().equals("")) {
			// job taken
			holder.imageView.setImageResource(R.drawable.job_taken_gray);
		} else {
			if (ConnectionMonitor.isConnected(context)) {
				holder.imageView.setImageResource(R.drawable.job_waiting);
			} else {
				holder.imageView.setImageResource(R.drawable.job_waiting_offline);
			}
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				filteredInstancesList = (ArrayList<Instance>) results.values; // has the filtered values
				notifyDataSetChanged(); // notifies the data with new filtered values
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults(); // Holds the results of a filtering operation in values
				ArrayList<Instance> filteredInstancesList = new ArrayList<Instance>();
				// Each space-separated word is matched against every job name, ignoring case, and
				// a job that matches several words is kept once, at its first match. For example,
				// with names Pump A, North B and North Pump and the text pump north, the word pump
				// adds Pump A and North Pump, then north adds only North B.
				if (constraint != null && constraint.length() != 0) {							
					String[] constraintArr = constraint.toString().split(" ");
					for (int i = 0; i < constraintArr.length; i++) {
						for (int k = 0; k < instancesList.size(); k++) {
							Instance i_ = instancesList.get(k);
							if (i_.getName().toLowerCase().contains((constraintArr[i].toLowerCase()))) {
					        	// Check if we already have that item in the list
				            	if(!filteredInstancesList.contains(i_)){
				            		filteredInstancesList.add(i_);
				            	}
							}
						}
					}
					// set the Filtered result to return
					results.values = filteredInstancesList;
					results.count = filteredInstancesList.size();
				} else {
					// A null or empty text hands back the full list object itself, so clearing the
					// filter shows every job.
					results.values = instancesList;
					results.count = instancesList.size();
				}
				return results;
			}
		};
		return filter;
	}

	private static class DataHolder {
		ImageView imageView;
		TextView firstLine, secondLine, timestampModified;
	}
}
