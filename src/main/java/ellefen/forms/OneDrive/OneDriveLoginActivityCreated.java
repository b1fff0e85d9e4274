/*
 * Receives the login activity and a callback reporting whether building the client succeeded.
 */
package ellefen.forms.OneDrive;

import android.app.Activity;

import com.onedrive.sdk.concurrency.ICallback;

public interface OneDriveLoginActivityCreated {
    void onOneDriveActivityCreated(Activity activity, ICallback<Void> serviceCreated);
}
