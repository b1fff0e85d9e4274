package ellefen.forms;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;

import java.util.Calendar;

public class About extends AppCompatActivity implements ChangeStatusListener,
        ProcessInstanceListener {

    /**
     * BulkSubmit instance shared with other screens; kept so onDestroy can remove this listener
     * from the same object it was added to.
     */
    private BulkSubmit bulkSubmit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.about);

            // we want to show connectivity status in the footer,
            // so do the necessary stuff here
            ConnectionMonitor.addConnectivityListener(this);
            ManagerInstances.addProcessInstance(this);

            bulkSubmit = BulkSubmit.getInstance(this);
            bulkSubmit.addProcessInstance(this);
            // set display version
            ((TextView) findViewById(R.id.about_version)).setText(String.format(
                    getText(R.string.about_version).toString(),
                    getText(R.string.apk_version)));

            // set copyright year to current year
            ((TextView) findViewById(R.id.about_copyright)).setText(String.format(
                    getText(R.string.about_copyright).toString(),
                    Calendar.getInstance().get(Calendar.YEAR)));

        } catch (Exception e) {
            // Any setup failure is only logged, so the screen still opens, possibly with empty
            // text; String.valueOf turns a null message into "null".
            Log.e(this.getClass().toString(), String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the footer each time the screen comes to the foreground, reading the current
        // connection state directly rather than waiting for a change callback.
        setConnectivityStatus(ConnectionMonitor.isConnected(this));
    }

    @Override
    protected void onDestroy() {
        Log.i(getClass().toString(), "unsubscribe connectivity monitor");
        ConnectionMonitor.removeConnectivityListener(this);
        ManagerInstances.removeProcessInstance(this);
        bulkSubmit.removeProcessInstance(this);
        super.onDestroy();
    }

    @Override
    public void onChangeStatus(final boolean isConnected) {
        // Status changes may arrive off the main thread, so the view update is posted to the
        // handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectivityStatus(isConnected);
            }
        });
    }

    /**
     * An active submit takes priority: the text reads "sending" and only the icon shows whether
     * the device is connected. When idle and disconnected with a certificate problem, the text
     * becomes "<disconnected text> - <certificate issue text>" through the "%s - %s" format.
     */
    private void setConnectivityStatus(boolean isConnected) {
        TextView footerText = (TextView) findViewById(R.id.footer_tv);
        ImageView footerIcon = (ImageView) findViewById(R.id.footer_iv);
        if (ManagerInstances.isSubmitInProgress()) {
            footerText.setText(R.string.footer_sending);
            if (isConnected) {
                footerIcon.setImageResource(R.drawable.ellefen_icon);
            } else {
                footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        } else {
            if (isConnected) {
                footerText.setText(R.string.footer_connected);
                footerIcon.setImageResource(R.drawable.ellefen_icon);
            } else {
                footerText.setText(R.string.footer_disconnected);
                if (ConnectionMonitor.isCertificateIssue()) {
                    footerText.setText(String.format(
                            "%s - %s",
                            footerText.getText(),
                            getString(R.string.certificate_issue)));

                }
                footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        }
    }
    /**
     * Created when the activity object is constructed, so it is bound to the main thread's Looper
     * and every post below runs there.
     */
    Handler handler = new Handler();

    @Override
    public void onSubmitInstace() {

    }
    @Override
    public void onFinishSubmit() {
        // Once a submit ends, the footer is rebuilt from a fresh connectivity check; unlike
        // setConnectivityStatus, this path never adds the certificate-issue suffix.
        handler.post(new Runnable() {
            public void run() {
                TextView footerText = ((TextView) About.this.findViewById(R.id.footer_tv));
                ImageView footerIcon = (ImageView) About.this.findViewById(R.id.footer_iv);

                if (ConnectionMonitor.isConnected(About.this)) {
                    footerText.setText(R.string.footer_connected);
                    footerIcon.setImageResource(R.drawable.ellefen_icon);
                } else {
                    footerText.setText(R.string.footer_disconnected);
                    footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
                }
            }
        });
    }
}
