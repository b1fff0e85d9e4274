/*
 * Shows a locally stored HTML help page in a WebView, with a footer that reports connectivity and
 * submission state. onCreate registers the activity with the connection monitor, the instance
 * manager and the bulk submitter, and onDestroy removes it from the same three, so callbacks stop
 * once the activity is gone. Status changes and submit completions arrive through listener
 * callbacks that post footer updates to a Handler, while onResume redraws the footer from the
 * current connection state.
 */
package ellefen.forms;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;

/**
 * The Help class shows the help page as an HTML page.
 *
 */
public class Help extends AppCompatActivity implements ChangeStatusListener, ProcessInstanceListener {

    public static final String HELP_PAGE = "help.html";

    private BulkSubmit bulkSubmit;

    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure during setup is only logged, and the activity stays open with whatever was
        // set before the exception.
        try {
            setContentView(R.layout.help);

            ConnectionMonitor.addConnectivityListener(this);
            ManagerInstances.addProcessInstance(this);
            bulkSubmit = BulkSubmit.getInstance(this);
            bulkSubmit.addProcessInstance(this);

            WebView webView = (WebView) findViewById(R.id.webView);

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setSupportZoom(true);
            // JavaScript and zoom are turned on for the page, and the cache is bypassed so the
            // page is read from the file rather than from the cache.
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadUrl(String.format("file://%s/%s", this.getFileStreamPath("res"), HELP_PAGE));
        } catch (Exception ex) {
            Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Recomputes the footer from the live connection state each time the activity returns to
        // the foreground.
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
        // The callback may arrive on another thread, so posting to the Handler created with the
        // activity runs the view update on the thread that owns the views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setConnectivityStatus(isConnected);
            }
        });
    }

    /**
     * While a submit is in progress the text always reads as sending and only the icon follows
     * connectivity. Otherwise the text is connected or disconnected, and when disconnected with a
     * certificate problem it becomes "<disconnected> - <certificate issue>".
     */
    private void setConnectivityStatus(final boolean isConnected) {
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
                    footerText.setText(String.format("%s - %s", footerText.getText(), getString(R.string.certificate_issue)));
                }
                footerIcon.setImageResource(R.drawable.ellefen_icon_disconnected);
            }
        }
    }

    @Override
    public void onSubmitInstace() {

    }

    @Override
    public void onFinishSubmit() {
        // Once the submit ends the sending text no longer applies, so the footer is reset from a
        // fresh connectivity check rather than from a flag passed in.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TextView footerText = (TextView) findViewById(R.id.footer_tv);
                ImageView footerIcon = (ImageView) findViewById(R.id.footer_iv);
                if (ConnectionMonitor.isConnected(Help.this)) {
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
