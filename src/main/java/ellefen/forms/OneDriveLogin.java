package ellefen.forms;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.onedrive.sdk.concurrency.ICallback;

import ellefen.forms.OneDrive.OneDriveLoginActivityCreated;

/**
 * Hosts OneDrive sign-in.
 */
public class OneDriveLogin extends AppCompatActivity {
    public static OneDriveLoginActivityCreated oneDriveLoginActivityCreated;
    public static ICallback<Void> serviceCreated;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On creation it hands itself and serviceCreated to the static hook. Without a hook it
        // does nothing.
        if(oneDriveLoginActivityCreated != null)
            oneDriveLoginActivityCreated.onOneDriveActivityCreated(this, serviceCreated);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
