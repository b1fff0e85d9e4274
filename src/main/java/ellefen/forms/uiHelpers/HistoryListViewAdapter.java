/*
 * Feeds a list view with usage history records, filling each row's five text fields from one Usage
 * entry. Rows are inflated from the history instance layout, and their text views are cached in a
 * holder stored as the view's tag.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ellefen.forms.R;
import ellefen.forms.formsManager.Usage;

import java.util.ArrayList;

public class HistoryListViewAdapter extends BaseAdapter	{

    /**
     * Held as Object, but getView casts every entry to Usage, so any other type throws
     * ClassCastException when its row is drawn.
     */
    private ArrayList<Object> historyList;
    private LayoutInflater layout;
    private Context context;

    public HistoryListViewAdapter(Context context, ArrayList<Object> history) {
        this.context = context;
        this.historyList = history;
        layout = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return historyList.size();
    }

    @Override
    public Object getItem(int position) {
        return historyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Usage h = (Usage)historyList.get(position);

        DataHolderInstance holderInstance = null;

        // A recycled view is reused only when its tag is not a DataHolderApplication; otherwise a
        // fresh instance row is inflated and tagged.
        if(convertView == null || convertView.getTag() instanceof DataHolderApplication) {
            holderInstance = new DataHolderInstance();
            convertView = layout.inflate(R.layout.history_instance, null);

            holderInstance.name = (TextView)convertView.findViewById(R.id.history_instanceName);
            holderInstance.formName = (TextView)convertView.findViewById(R.id.history_formName);
            holderInstance.comment = (TextView)convertView.findViewById(R.id.history_comment);
            holderInstance.submitType = (TextView)convertView.findViewById(R.id.history_submitType);
            holderInstance.timestamp = (TextView)convertView.findViewById(R.id.history_timestamp);

            convertView.setTag(holderInstance);
        } else {
            holderInstance = (DataHolderInstance)convertView.getTag();
        }
        // All five fields are set on every bind, so nothing from a recycled row's previous entry
        // remains.
        holderInstance.name.setText(h.getName());
        holderInstance.formName.setText(h.getFormName());
        holderInstance.comment.setText(h.getComment());
        holderInstance.submitType.setText(h.getSubmitType());
        holderInstance.timestamp.setText(h.getDate());

        return convertView;
    }

    private static class DataHolderInstance {
        TextView name, formName, comment, submitType, timestamp;
    }

    private static class DataHolderApplication {
        TextView formName;
    }

}
