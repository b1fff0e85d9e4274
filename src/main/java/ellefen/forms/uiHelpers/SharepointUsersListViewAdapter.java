/*
 * Feeds the SharePoint user picker list: each row shows a name, an email and a checkbox tied to
 * one SharepointUser. Rows come from filteredUsersList, which the search filter replaces.
 * Selection changes go back to the full usersList objects. In single-select mode, ticking one row
 * unticks all others through the CheckBox each user keeps in its tag.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ellefen.forms.R;
import ellefen.forms.uiHelpers.SharepointUsers.SharepointUser;

import java.util.ArrayList;

public class SharepointUsersListViewAdapter extends BaseAdapter implements Filterable {
    private ArrayList<SharepointUser> usersList;
    private ArrayList<SharepointUser> filteredUsersList;
    private LayoutInflater layout;
    private boolean allowMultiple;

    public SharepointUsersListViewAdapter(Context context, ArrayList<SharepointUser> usersList, boolean allowMultiple) {
        this.usersList = usersList;
        // Until a filter runs, the visible list is the full list itself, not a copy.
        this.filteredUsersList = this.usersList;
        this.allowMultiple = allowMultiple;
        layout = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return filteredUsersList.size();
    }

    @Override
    public Object getItem(int index) {
        return filteredUsersList.get(index);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position in the filtered list, so it changes when the filter changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final SharepointUser u = filteredUsersList.get(position);
        // A new row is inflated on every call and the recycled view is ignored, so the holder
        // lives only for this call.
        final View vi = layout.inflate(R.layout.sharepoint_users_item, null);

        DataHolder data = new DataHolder();
        data.firstLine = (TextView) vi.findViewById(R.id.firstLine);
        data.secondLine = (TextView) vi.findViewById(R.id.additionalData);

        data.cb = (CheckBox) vi.findViewById(R.id.cb_sharepointUsers);
        // The tag holds the user bound to this row; the listener reads the user from it.
        data.cb.setTag(u);
        // The user's tag always points to the most recently built checkbox for that user.
        u.setTag(data.cb);
        data.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharepointUser u = (SharepointUser) buttonView.getTag();

                // In single-select mode, every other user is cleared before this one is marked.
                if (!allowMultiple && isChecked)
                    clearSelection(u);

                u.setSelected(isChecked);
            }
        });

        data.firstLine.setText(u.getDisplayName());
        data.secondLine.setText(u.getEmail());
        // The listener is already attached, so setting a ticked state here fires it; in
        // single-select mode that runs clearSelection while the row is being bound.
        data.cb.setChecked(u.isSelected());

        return vi;
    }

    /**
     * Walks the full list, so users hidden by the filter are cleared too. equals is not
     * overridden, so only the same object is skipped.
     */
    protected void clearSelection(SharepointUser u) {
        for (SharepointUser aUsersList : usersList) {
            if (!aUsersList.equals(u)) {
                aUsersList.setSelected(false);

                if (aUsersList.getTag() != null && aUsersList.getTag() instanceof CheckBox)
                    ((CheckBox) aUsersList.getTag()).setChecked(false);
            }
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence searchText, FilterResults results) {
                filteredUsersList = (ArrayList<SharepointUser>) results.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence searchText) {

                FilterResults results = new FilterResults();
                ArrayList<SharepointUser> filteredList = new ArrayList<>();

                if (searchText != null && searchText.length() != 0) {
                    // Words are split on single spaces and any word may match (OR),
                    // case-insensitively, against the display name. "an ed" matches "Ann" and
                    // "Editors". A leading or doubled space yields an empty word, which matches
                    // every name.
                    String[] searchWords = searchText.toString().split(" ");

                    for (int i = 0; i < searchWords.length; i++) {
                        for (int j = 0; j < usersList.size(); j++) {
                            SharepointUser pl = usersList.get(j);
                            // A user matching several words is added only once.
                            if (pl.getDisplayName().toLowerCase().contains(searchWords[i].toLowerCase()) && !filteredList.contains(pl)) {
                                filteredList.add(pl);
                            }
                        }
                    }

                    results.values = filteredList;
                    results.count = filteredList.size();
                } else {
                    // Empty or null text restores the full list.
                    results.values = usersList;
                    results.count = usersList.size();
                }

                return results;
            }
        };
    }

    /**
     * Holds the views found in one row for the rest of getView.
     */
    private static class DataHolder {
        TextView firstLine;
        TextView secondLine;
        CheckBox cb;
    }
}
