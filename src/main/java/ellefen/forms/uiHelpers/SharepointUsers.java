/*
 * Shows SharePoint users and groups parsed from a SOAP directory XML reply, lets the person tick
 * them, and hands the choice back to a waiting thread. Before the activity starts, the caller
 * fills the static usersList, allowMultiple, headerText and caller fields, because onCreate reads
 * them. Ticks are stored on the shared SharepointUser objects. getSelectedUsers turns them into a
 * "~"-separated string. onDestroy calls notify on the caller object, so a thread blocked in wait()
 * on it can go on and read the result.
 */
package ellefen.forms.uiHelpers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import ellefen.forms.R;
import ellefen.forms.parsers.XPathParser;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SharepointUsers extends AppCompatActivity {
    /**
     * Item ids are consecutive from Menu.FIRST, and check-all reuses the group id's value; the
     * switch in onOptionsItemSelected depends on these values being distinct.
     */
    private static final int MAIN_MENU = Menu.FIRST;

    private static final int MENU_ITEM_CHECKALL = MAIN_MENU;
    private static final int MENU_ITEM_CLEARALL = MAIN_MENU + 1;
    private static final int MENU_ITEM_DISCARD = MAIN_MENU + 2;

    /**
     * Static so the launching code can set them before the activity instance exists; every
     * instance shares them.
     */
    private static boolean allowMultiple;
    private static String headerText;
    private static Object caller;

    public static ArrayList<SharepointUser> usersList;

    private ListView listView;
    private SharepointUsersListViewAdapter adapter;

    /**
     * One user or group row; selected is the tick state that getSelectedUsers and the adapter read
     * and write.
     */
    public static class SharepointUser {
        private String displayName;
        private String email;
        private String accountName;
        private boolean selected;
        /**
         * The adapter stores the row's current CheckBox here, so clearSelection can untick rows on
         * screen.
         */
        private Object tag;
        private boolean group;

        public boolean isGroup() {
            return group;
        }

        public void setGroup(boolean value) {
            group = value;
        }

        public Object getTag() {
            return tag;
        }

        public void setTag(Object value) {
            tag = value;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean value) {
            selected = value;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String value) {
            displayName = value;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String value) {
            email = value;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        /**
         * Returns a new list with one entry per User or Group element found anywhere in the
         * document, in document order, or null if anything fails.
         */
        public static ArrayList<SharepointUser> getSharepointUsers(String xmlString) {
            ArrayList<SharepointUser> resultList = null;

            try {
                resultList = new ArrayList<>();

                Document doc = XPathParser.loadXmlDoc(xmlString);
                XPathParser parser = new XPathParser();
                parser.addNamespace("soap", "http://schemas.xmlsoap.org/soap/envelope/");
                parser.addNamespace("ns", "http://schemas.microsoft.com/sharepoint/soap/directory/");
                NodeList nodeList = parser.selectNodes(doc,
                        "//*[name() = 'User' or name() = 'Group']");

                for (int i = 0; i < nodeList.getLength(); i++) {
                    Node item = nodeList.item(i);

                    // Name is required: if it is absent, getNamedItem returns null, the call
                    // throws, and the whole method returns null. Email and LoginName fall back to
                    // "".
                    String displayName = item.getAttributes().getNamedItem("Name").getNodeValue();
                    Node emailNode = item.getAttributes().getNamedItem("Email");
                    String email = (emailNode != null) ? emailNode.getNodeValue() : "";

                    Node loginNameNode = item.getAttributes().getNamedItem("LoginName");
                    String loginName = (loginNameNode != null) ? loginNameNode.getNodeValue() : "";

                    SharepointUser su = new SharepointUser();
                    su.setDisplayName(displayName);
                    su.setEmail(email);
                    su.setAccountName(loginName);
                    // The node name decides the type. A group's account name is replaced by its
                    // display name, so a Group Name="Editors" yields account "Editors" whatever
                    // LoginName held.
                    su.setGroup(item.getNodeName().equals("Group"));
                    if (su.isGroup())
                        su.setAccountName(displayName);
                    resultList.add(su);
                }
            } catch (Exception ex) {
                String errorMsg = ex.getMessage();
                if (errorMsg != null)
                    Log.e("", errorMsg);
                // Any failure discards the entries built so far, so callers see either a full list
                // or null, never part of one.
                return null;
            }

            return resultList;
        }
    }

    /**
     * Builds "name~account~type~~" for each selected entry and drops the final "~~". For a
     * selected user Ann (account a\ann) and group Editors the result is
     * "Ann~a\ann~User~~Editors~Editors~SharePointGroup". Requires usersList to be non-null.
     */
    public static String getSelectedUsers() {
        String selectedUsers = "";

        for (SharepointUser u : usersList) {
            if (u.selected) {
                String type = u.isGroup() ? "SharePointGroup" : "User";
                selectedUsers += String.format("%s~%s~%s~~", u.getDisplayName(), u.getAccountName(), type);
            }
        }

        // The reference comparison works because selectedUsers stays the same literal object when
        // nothing is appended, and any concatenation makes a new string. With no selection the
        // method returns "".
        return selectedUsers != "" ? selectedUsers.substring(0, selectedUsers.length() - 2) : selectedUsers;
    }

    public static Object getCaller_2() {
        return caller;
    }

    public static void setCaller(Object value) {
        caller = value;
    }

    public static boolean isAllowMultiple() {
        return allowMultiple;
    }

    public static void setAllowMultiple(boolean value) {
        allowMultiple = value;
    }

    public static String getHeaderText() {
        return headerText;
    }

    public static void setHeaderText(String value) {
        headerText = value;
    }

    public static ArrayList<SharepointUser> getUsersList() {
        return usersList;
    }

    public static void setUsersList(ArrayList<SharepointUser> value) {
        usersList = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.sharepoint_users);
            listView = (ListView) findViewById(R.id.listUsers);

            // headerText fills the format placeholder in the title resource.
            setTitle(String.format(getString(R.string.sharepointUsers_header), headerText));
            updateListView();

            SearchView search = (SearchView) findViewById(R.id.search);
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke re-filters by display name. Returning false leaves default
                    // SearchView handling in place.
                    adapter.getFilter().filter(newText);
                    return false;
                }
            });

        } catch (Exception ex) {
            Log.e(this.getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    private void updateListView() {
        listView.setSelector(R.drawable.list_view_item_selector);
        // The adapter gets the same list instance, so ticks made in rows change the objects that
        // getSelectedUsers reads.
        adapter = new SharepointUsersListViewAdapter(this, usersList, allowMultiple);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDestroy() {
        // Wakes the thread waiting on caller. caller must already be non-null here, because
        // synchronized needs an object.
        synchronized (caller) {
            caller.notify();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Check-all is disabled in single-select mode, so at most one entry can be ticked there.
        menu.add(MAIN_MENU, MENU_ITEM_CHECKALL, 0, R.string.sharepointUsers_checkAll).setEnabled(allowMultiple);
        menu.add(MAIN_MENU, MENU_ITEM_CLEARALL, 0, R.string.sharepointUsers_clearAll);
        menu.add(MAIN_MENU, MENU_ITEM_DISCARD, 0, R.string.sharepointUsers_discard);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case MENU_ITEM_CHECKALL:
                // Ticks every entry in the full list, including entries hidden by the current
                // filter; notifyDataSetChanged redraws rows so checkboxes show the new state.
                for (SharepointUser u : usersList) {
                    u.setSelected(true);
                }
                // This local is scoped to the whole switch block, so the clear-all case below
                // assigns to it rather than to the adapter field.
                SharepointUsersListViewAdapter adapter = (SharepointUsersListViewAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
                break;
            case MENU_ITEM_CLEARALL:
                for (SharepointUser u : usersList) {
                    u.setSelected(false);
                }
                adapter = (SharepointUsersListViewAdapter) listView.getAdapter();
                adapter.notifyDataSetChanged();
                break;
            case MENU_ITEM_DISCARD:
                // Emptying the shared list makes getSelectedUsers return "" afterwards. finish
                // then leads to onDestroy, which wakes the caller.
                usersList.clear();
                finish();
                break;
        }

        // Always false, even when an item was handled.
        return result;
    }
}
