/*
 * Callback interface that receives the new connectivity state when it changes.
 */
package ellefen.forms.connectivity;

public interface ChangeStatusListener {
    public void onChangeStatus(boolean isConnected);

}
