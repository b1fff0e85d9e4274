package ellefen.forms;

import android.app.Application;

import ellefen.forms.user.CurrentUser;

/**
 * The application object: holds the signed-in user for every screen. Null while nobody is signed
 * in.
 */
public class GlobalVariables extends Application {

	private CurrentUser currentUser;

	public CurrentUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(CurrentUser currentUser) {
		this.currentUser = currentUser;
	}
}
