/*
 * Declares a pair of methods that add or remove an ActivityResult registration.
 */
package ellefen.forms.instances;

import ellefen.forms.jsInterface.ActivityResult;

public interface ActivityResultListener {
	public void addActivityResult(ActivityResult activityResult);
	public void removeActivityResult(ActivityResult activityResult);
}
