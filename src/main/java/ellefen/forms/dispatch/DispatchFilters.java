package ellefen.forms.dispatch;

import java.util.ArrayList;

/**
 * Ordered filters that are ANDed into a single CAML Where clause.
 */
public class DispatchFilters {
    private ArrayList<DispatchFilter> list;

    public DispatchFilters() {
        list = new ArrayList<DispatchFilter>();
    }

    public int length() {
        return list.size();
    }

    public void add(DispatchFilter dispatchFilter) {
        list.add(dispatchFilter);
    }

    public void remove(DispatchFilter dispatchFilter) {
        list.remove(dispatchFilter);
    }

    public DispatchFilter item(int index) {
        return list.get(index);
    }

    /**
     *
     * @param user the user the mobile device is logged in as
     * @return the filters as a CAML &lt;Where&gt; clause joined with &lt;And&gt;,
     * or an empty string when there are no filters
     */
    public String generateFilterCAML(String user) {
        String caml = "";
        if (list.size() == 0 ) {
            //nothing to send back
        } else if (list.size() == 1) {
            caml = String.format("<Where>%s</Where>", list.get(0).generateFilterFragmentCAML(user));
        } else {
            String filterCAML = "";
            //now build a CAML string or groups
            for (int i = 0; i < list.size(); i++) {
                filterCAML = filterCAML + list.get(i).generateFilterFragmentCAML(user);
                // Filters A, B and C nest as <And><And>AB</And>C</And>, so each And holds exactly
                // two conditions.
                if (i < 1) {
                    //keep on adding

                } else {
                    filterCAML = String.format("<And>%s</And>", filterCAML);
                }
            }

            caml = String.format("<Where>%s</Where>", filterCAML);

        }

        return caml;
    }
}
