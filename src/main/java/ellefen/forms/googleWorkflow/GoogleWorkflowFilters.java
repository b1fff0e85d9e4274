package ellefen.forms.googleWorkflow;

import java.util.ArrayList;

/**
 * A list of Google workflow filters
 */
public class GoogleWorkflowFilters {
    /**
     * List of GoogleWorkflowFilter
     */
    private ArrayList<GoogleWorkflowFilter> list;

    /**
     * Initialize list
     */
    public GoogleWorkflowFilters(){
        list = new ArrayList<>();
    }

    /**
     * the length of items
     * @return the length of items
     */
    public int length(){
        return list.size();
    }

    /**
     * Add one item
     * @param item one GoogleWorkflowFilter object
     */
    public void add(GoogleWorkflowFilter item){
        // Duplicates are accepted. The order of adding is the order in which the handler reads
        // filters by index.
        list.add(item);
    }

    /**
     * Remove one item
     * @param item one GoogleWorkflowFilter object
     */
    public void remove(GoogleWorkflowFilter item){
        // Removes only the first element equal to item. Nothing changes if it is absent.
        list.remove(item);
    }

    /**
     * Get the item from list by index
     * @param index int value
     * @return one GoogleWorkflowFilter object
     */
    public GoogleWorkflowFilter item(int index){
        // index must be in 0..length() - 1, otherwise IndexOutOfBoundsException.
        return list.get(index);
    }
}
