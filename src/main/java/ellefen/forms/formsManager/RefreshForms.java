/*
 * Callback that ManagerForms invokes on its handler's thread after a background refresh ends.
 */
package ellefen.forms.formsManager;

public interface RefreshForms {
	public void onFinished(); 

}
