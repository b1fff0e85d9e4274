/*
 * Supplies list rows for link history, each showing a link's URL, form name and timestamp, with a
 * pin icon and a tappable URL. The constructor sorts the given list in place by form name, and
 * every row in one adapter shows the pin state passed as linkStatus. Tapping the icon writes the
 * opposite flag to the database and asks the hosting LinksHistory activity to refresh its lists;
 * tapping the URL opens it with ACTION_VIEW.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ellefen.forms.LinksHistory;
import ellefen.forms.R;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LinksHistoryListViewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater layout;
    private ArrayList<Link> historyList;
    private Link.LinkStatus linkStatus;

    /**
     * The caller's list is reordered, ignoring case, so "alpha" and "Alpha" compare equal and
     * "beta" follows both. The context must be a LinksHistory, since the click handlers cast it.
     */
    public LinksHistoryListViewAdapter(Context context, ArrayList<Link> list,
                                       Link.LinkStatus st) {
        this.context = context;
        historyList = list;
        linkStatus = st;
        Collections.sort(historyList, new LinkByNameComparator());
        layout = LayoutInflater.from(context);
    }

    public int getCount() {
        return historyList.size();
    }

    public Object getItem(int position) {
        return historyList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Listeners are attached on every call, replacing those of the row's previous link when it is
     * recycled; the pin icon is looked up each time rather than cached in the holder.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {

        DataHolderInstance holder;
        final Link link = historyList.get(position);
        if (convertView == null) {
            holder = new DataHolderInstance();
            convertView = layout.inflate(
                    R.layout.link_history_instance, null);

            holder.url = (TextView) convertView
                    .findViewById(R.id.link_history_url);
            holder.formName = (TextView) convertView
                    .findViewById(R.id.link_history_formName);
            holder.timestamp = (TextView) convertView
                    .findViewById(R.id.link_history_timestamp);

            convertView.setTag(holder);
        } else {
            holder = (DataHolderInstance) convertView.getTag();
        }

        holder.url.setText(link.getUrl());
        holder.formName.setText(link.getFormName());
        holder.timestamp.setText(link.getTimestamp());

        ImageView img_links = (ImageView) convertView
                .findViewById(R.id.img_links);
        // Pinned rows unpin with flag 0 and others pin with flag 1; the adapter does not move the
        // link itself but relies on updateListViews to refresh the lists.
        if (linkStatus == Link.LinkStatus.PINNED) {
            img_links.setImageResource(R.drawable.pinned);
            img_links.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateLink(link.getId(), 0);
                    ((LinksHistory) context).updateListViews();
                }
            });
        } else {
            img_links.setImageResource(R.drawable.unpinned);
            img_links.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    updateLink(link.getId(), 1);
                    ((LinksHistory) context).updateListViews();
                }
            });
        }

        holder.url.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The URL text is parsed as is; startActivity throws ActivityNotFoundException if
                // no installed app handles the resulting URI.
                Uri uri = Uri.parse(link.getUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * Opens a new database adapter for each change; pinned is 1 to pin and 0 to unpin.
     */
    private void updateLink(int linkId, int pinned) {
        EllefenDBAdapter dbAdaper = new EllefenDBAdapter(context);
        dbAdaper.updatePinnedLink(linkId, pinned);
    }

    private static class DataHolderInstance {
        TextView url;
        TextView formName;
        TextView timestamp;
    }

    /**
     * Orders by timestamp as text, ignoring case, so the order is chronological only when the
     * timestamp strings sort that way, as in a year-first format.
     */
    public static class LinkByDateComparator implements Comparator<Link> {
        public int compare(Link arg0, Link arg1) {
            return arg0.getTimestamp().compareToIgnoreCase(arg1.getTimestamp());
        }
    }

    /**
     * Used by the constructor; a null form name makes compareToIgnoreCase throw
     * NullPointerException.
     */
    public static class LinkByNameComparator implements Comparator<Link> {
        public int compare(Link arg0, Link arg1) {
            return arg0.getFormName().compareToIgnoreCase(arg1.getFormName());
        }
    }


}
