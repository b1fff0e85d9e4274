/*
 * Supplies list rows for saved form instances, each showing the instance name, its last edit time
 * and a draft icon. The list is held by reference, so changes to it show on the next refresh, and
 * rows are recycled through a tag holding their child views.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.instances.Instance;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class InstancesListViewAdapter extends BaseAdapter {

    private LayoutInflater layout;
    private ArrayList<Instance> instanceList;
    private Context context;

    public InstancesListViewAdapter(Context context, ArrayList<Instance> instanceList) {
        this.instanceList = instanceList;
        layout = LayoutInflater.from(context);
        this.context = context;
    }

    public int getCount() {
        return instanceList.size();
    }

    public Object getItem(int position) {
        return instanceList.get(position);
    }

    /**
     * Row ids are positions, so they change when the list is reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Recycled rows reuse the views cached in their tag, so every field is set again on each call
     * to avoid showing another instance's data.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        Instance instance = instanceList.get(position);
        DataHolder holder;
        if (convertView == null) {
            convertView = layout.inflate(R.layout.list_view_item_instances, null);
            holder = new InstancesListViewAdapter.DataHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.firstLine = (TextView) convertView.findViewById(R.id.firstLine);
            holder.secondLine = (TextView) convertView.findViewById(R.id.additionalData);

            convertView.setTag(holder);
        } else {
            holder = (DataHolder) convertView.getTag();
        }

        holder.firstLine.setText(instance.getName());
        // Timestamp.valueOf requires the form yyyy-mm-dd hh:mm:ss[.f...] and throws
        // IllegalArgumentException otherwise; the pattern renders weekday, month name, day, year
        // and 24-hour time.
        Timestamp creationDate = Timestamp.valueOf(instance.getLastEditedDate());
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm:ss");
        holder.secondLine.setText(sdf.format(creationDate));

        // In that app the second line is replaced by the app name in a coloured paragraph,
        // followed by the same formatted date.
        if (Utils.isEllefenNowApp(context)) {
            holder.secondLine.setText(Html.fromHtml(String.format("<p style='color:#4C6EBF'>%s</p>" +
                    "<span>%s</span>", instance.getEllefenApp().getName(), sdf.format(creationDate)),
                    Html.FROM_HTML_MODE_COMPACT));
        }

        holder.imageView.setImageResource(R.drawable.draft);
        return convertView;
    }

    private static class DataHolder {
        ImageView imageView;
        TextView secondLine;
        TextView firstLine;
    }

}
