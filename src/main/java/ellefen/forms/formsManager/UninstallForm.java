/*
 * Callback whose single method receives an int code when an operation finishes.
 */
package ellefen.forms.formsManager;

public interface UninstallForm {
	public void onFinished(int ellefen_exit); 
}
