package ellefen.forms.googleWorkflow;

import java.util.ArrayList;

/**
 * A collection of Google workflow items
 */
public class GoogleWorkflowItemCollection {
    /**
     * List of GoogleItem
     */
    private ArrayList<GoogleItem> list;

    /**
     * Initialize the list
     */
    public GoogleWorkflowItemCollection(){
        list = new ArrayList<>();
    }

    /**
     * Add one item
     * @param item GoogleItem object
     */
    public void add(GoogleItem item){
        // Items keep insertion order, and duplicates are kept.
        list.add(item);
    }

    /**
     * Get Googleitem from list by index
     * @param index int value
     * @return GoogleItem object
     */
    public GoogleItem item(int index){
        // index must be in 0..count() - 1, otherwise IndexOutOfBoundsException.
        return list.get(index);
    }

    /**
     * Remove one item from list
     * @param item GoogleItem object
     */
    public void remove(GoogleItem item){
        // Removes only the first item equal to the argument. Nothing changes if it is absent.
        list.remove(item);
    }

    /**
     * Clear the list
     */
    public void clear(){
        list.clear();
    }

    /**
     * the count of the list
     * @return the size of the list
     */
    public int count(){
        return list.size();
    }
}
