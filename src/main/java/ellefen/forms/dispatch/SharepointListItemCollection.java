package ellefen.forms.dispatch;

import java.util.ArrayList;

/**
 * A collection of SharePoint dispatch items
 */
public class SharepointListItemCollection {
    /**
     * List of SharepointListItem
     */
    private ArrayList<SharepointListItem> list;

    public SharepointListItemCollection() {
        list = new ArrayList<>();
    }

    public void add(SharepointListItem item) {
        list.add(item);
    }

    public SharepointListItem item(int index) {
        return list.get(index);
    }

    public int count() {
        return list.size();
    }
}
