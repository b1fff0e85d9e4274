/*
 * Checked exception built from a message, a cause or both; visible only inside this package.
 */
package ellefen.forms.formsManager;

class ManagerInstallerFormException extends Exception {

	public ManagerInstallerFormException(String string, Throwable e) {
		super(string, e);
	}
	
	public ManagerInstallerFormException(String string) {
		super(string);
	}
	
	public ManagerInstallerFormException(Throwable e) {
		super(e);
	}

}
