/*
 * Callbacks fired when an application install starts and finishes, with its outcome.
 */
package ellefen.forms.formsManager;

public interface InstallForm {
	public void onInstallApplication();
	public void onFinishInstallApplication(boolean successful);
}
