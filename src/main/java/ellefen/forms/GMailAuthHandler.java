/*
 * Lets the user grant Gmail access after a recoverable Google authorization error, then resumes or
 * cancels the pending e-mail submit. Callers must fill the static fields before starting it:
 * exception must be a UserRecoverableAuthIOException, and credential, pathToForm and instance are
 * used when the result comes back. The activity launches the consent screen, waits for its result,
 * acts on it and then always finishes itself.
 */
package ellefen.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import ellefen.forms.instances.Instance;
import ellefen.forms.uiHelpers.CustomToast;

public class GMailAuthHandler extends AppCompatActivity {

    public static GoogleAccountCredential credential;
    public static Exception exception;
    public static String pathToForm;
    public static Instance instance;
    public static final int REQUEST_GMAIL_PERMISSION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Retrieve the intent form the exception as an activity so we can get a result

        Intent intent = ((UserRecoverableAuthIOException) exception).getIntent();
        // Only launches on first creation; after a recreation the consent screen is already
        // running, and launching again would stack a second request.
        if (savedInstanceState == null) {
            startActivityForResult(intent, REQUEST_GMAIL_PERMISSION);
        }
    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent i) {


        super.onActivityResult(requestCode, resultCode, i);
        switch (requestCode) {
            case REQUEST_GMAIL_PERMISSION:
                // RESULT_OK retries the e-mail submit with the same credential and form path;
                // RESULT_CANCELED marks the instance as denied. Any other result code, or another
                // request code, does nothing but finish.
                if (resultCode == Activity.RESULT_OK) {
                    //Permission granted. Go ahead an resubmit
                    instance.submitToEmail(this, credential, pathToForm);
                 } else if (resultCode == Activity.RESULT_CANCELED) {
                    //If permission was denied, tell the user and cancel the submit
                    instance.processDeniedPermission(
                            this, Instance.SubmitErrCode.errPermissionDenied);
                    // The toast is posted to run after this callback returns, by which point
                    // finish() has already been called.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            CustomToast.create(GMailAuthHandler.this,
                                    "Permission denied by User!", CustomToast.ToastType.Error, true);
                        }
                    });
                }

                break;
        }
        finish();
    }
}
