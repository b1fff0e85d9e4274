/*
 * Sign-in screen that returns result 1 on cancel, or result 2 after a successful online or offline
 * login, when it stores the CurrentUser in GlobalVariables. It pre-fills the last user and their
 * decrypted saved password from the local database. The logo button starts SSO: it reuses a stored
 * token if the userinfo lookup gives a mail value, otherwise it opens SSOBrowser and completes
 * sign-in in onActivityResult. Every path ends in login, which picks online or offline login from
 * the current connection state.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableRow;

import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.SSOBrowser;
import ellefen.forms.Utils;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.user.CurrentUser;
import ellefen.forms.user.CurrentUser.AuthenticationStatus;

import java.util.Arrays;

import org.json.JSONObject;

public class SignInDialog extends AppCompatActivity {
    /**
     * Holds the last instance created. It is set in onCreate and never cleared here.
     */
    private static SignInDialog mActivity = null;

    EllefenDBAdapter db;
    private AutoCompleteTextView userName;
    private EditText password;
    private Button signInButton;
    private Button cancelButton;
    private CheckBox savePassword;

    public static SignInDialog getActivity() {
        return mActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mActivity = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_in_dialog);

        userName = (AutoCompleteTextView) findViewById(R.id.login_editUserName);
        password = (EditText) findViewById(R.id.login_editPassword);
        signInButton = (Button) findViewById(R.id.btnLogin);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        savePassword = (CheckBox) findViewById(R.id.login_checkBoxRememberPassword);

        String defaultChoice;
        String defaultChoiceValue;
        String defaultPasswordValue = "";

        db = new EllefenDBAdapter(this);

        // If we have a "Last User", default to him/her, otherwise default to what was
        // set in strings.xml
        String lastUserLogged[] = db.getLastUserLogged();
        // Element 0 is the last user name and element 1 their stored encrypted password. An empty
        // name means no previous user, so both fields take resource defaults.
        if (lastUserLogged[0].equals(""))
            defaultChoiceValue = getString(R.string.login_defaultUserName);
        else
            defaultChoiceValue = lastUserLogged[0];

        if (lastUserLogged[0].equals(""))
            defaultPasswordValue = getString(R.string.login_defaultPassword);
        else {
            defaultPasswordValue = lastUserLogged[1];
            // An empty stored password is left empty rather than decrypted.
            if (!defaultPasswordValue.equals("")) {
                defaultPasswordValue = Utils.decryptPassword(this, defaultPasswordValue);
            }
        }

        defaultChoice = defaultChoiceValue;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, db.getLoginUsers());
        userName.setAdapter(adapter);
        userName.setText(defaultChoice);

        // Use the same password as the last user used.
        password.setText(defaultPasswordValue);

        // A threshold of 100 and TYPE_NULL keep the suggestion dropdown and keyboard away until
        // the field is touched. The touch then enables suggestions after 2 characters and text
        // input. Returning false lets the touch carry on as normal.
        userName.setThreshold(100);
        userName.setInputType(EditorInfo.TYPE_NULL);
        userName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                try {
                    userName.setThreshold(2);
                    userName.setInputType(EditorInfo.TYPE_CLASS_TEXT);
                } catch (Exception e) {
                    Log.e(this.getClass().toString(), Arrays.toString(e.getStackTrace()));
                }

                return false;
            }
        });

        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

        // Without a connection, saving the password is not offered.
        if (!ConnectionMonitor.isConnected(this))
            savePassword.setEnabled(false);

        signInButton.setOnClickListener(new BtnLoginHandler());

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Result code 1 tells the launching activity the user cancelled.
                setResult(1);
                finish();
            }
        });

        ImageView shellLogo = (ImageView) findViewById(R.id.shell_logo);
        TableRow trLogo = (TableRow) findViewById(R.id.tr_logo);
        // INVISIBLE hides the logo row but keeps its space in the layout.
        trLogo.setVisibility(Utils.isShellBuild(this) ? View.VISIBLE : View.INVISIBLE);
        shellLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean launchBrowser = true;

                EllefenDBAdapter localDb = new EllefenDBAdapter(SignInDialog.this);
                String token = localDb.getSSOToken("Shell");
                // An empty token means none is stored, so the browser opens.
                if (!token.equals("")) {
                    JSONObject o = CurrentUser.getOauthUserInfo(String.format("%s?access_token=%s", "https://sso.example:8443/tenant/openid/connect/v1/userinfo", token));
                    // If the lookup returns null or "mail" is missing (the get throws and is
                    // caught), launchBrowser stays true and the browser flow runs instead.
                    if (o != null) {
                        try {
                            String email = o.get("mail").toString();
                            userName.setText(email);
                            // The password is cleared and saving is unticked before an OAuth
                            // login, so no password goes into the result.
                            password.setText("");
                            savePassword.setChecked(false);
                            login(true, userName.getText().toString(), "YOUR_SSO_CREDENTIAL");
                            launchBrowser = false;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (launchBrowser) {
                    Intent intent = new Intent(SignInDialog.this, SSOBrowser.class);
                    // onActivityResult switches on the result code 3, not on this request code.
                    startActivityForResult(intent, 3);
                }
            }
        });
    }

    /**
     * Builds a CurrentUser from the given name and credentials and logs in online or offline by
     * connectivity. On success it finishes with result 2; on failure it shows a message and stays
     * open.
     */
    private void login(final boolean authenticatedUsingOAuth, String username, String credentials) {

        GlobalVariables globalVariables;
        CurrentUser cu;

        globalVariables = (GlobalVariables) getApplicationContext();

        cu = new CurrentUser(username, credentials);
        cu.setSSOAuthentication(authenticatedUsingOAuth);
        cu.setUsesGoogleAccount(false);

        if (ConnectionMonitor.isConnected(this)) {

            // The activity is attached only for the online login call and detached right after.
            cu.setActivity(SignInDialog.this);
            boolean rc = cu.onlineLogin(SignInDialog.this);
            cu.setActivity(null);

            if (rc) {
                cu.retrieveSettings(SignInDialog.this);
                Intent serviceIntent = new Intent();

                String sSavePassword = "0";

                // Tell the caller whether the user checked the "Save Password" box.
                if (savePassword.isChecked())
                    sSavePassword = "1";
                // The launching activity reads "1" or "0" from this extra to decide whether to
                // keep the password.
                serviceIntent.putExtra("SAVEPASSWORD", sSavePassword);

                setResult(2, serviceIntent);
                globalVariables.setCurrentUser(cu);
                finish();
            } else {
                String messageLogin = cu.getMessageLogin();
                if (messageLogin != null) {
                    // Status strings are matched against the enum names. A non-null status that
                    // matches none of them shows no message.
                    if (messageLogin.equals(AuthenticationStatus.BADPASSWORD.toString()))
                        MessageBox.show(SignInDialog.this,
                                getText(R.string.login_incorrectCredentials));
                    else if (messageLogin.equals(AuthenticationStatus.FULL.toString()))
                        MessageBox.show(SignInDialog.this,
                                getText(R.string.login_userExceededQuota));
                    else if (messageLogin.equals(AuthenticationStatus.DISABLED.toString()))
                        MessageBox.show(SignInDialog.this, getText(R.string.login_userDisabled));
                    else if (messageLogin.equals(AuthenticationStatus.EXPIRED.toString()))
                        MessageBox.show(SignInDialog.this, getText(R.string.login_userExpired));
                    else if (messageLogin.equals(AuthenticationStatus.CHANGEPASSWORD.toString()))
                        MessageBox.show(SignInDialog.this, getText(R.string.login_changePassword));
                    else if (messageLogin.equals(AuthenticationStatus.ACCOUNTLOCKED.toString()))
                        MessageBox.show(SignInDialog.this, getText(R.string.login_accountLocked));
                } else {
                    MessageBox.show(SignInDialog.this, getText(R.string.login_unexpectedError));
                }
            }
        } else {
            // Offline success also returns result 2, but with an empty bundle and no SAVEPASSWORD
            // extra.
            if (cu.offlineLogin(SignInDialog.this)) {
                cu.retrieveSettings(SignInDialog.this);
                Intent serviceIntent = new Intent();
                Bundle bundle = new Bundle();

                serviceIntent.putExtras(bundle);
                setResult(2, serviceIntent);

                globalVariables.setCurrentUser(cu);

                finish();
            } else {
                MessageBox.show(SignInDialog.this, getText(R.string.login_offlineIncorrectCredentials));
            }

        }
    }

    /**
     * The button path always passes the typed password and a non-OAuth flag.
     */
    class BtnLoginHandler implements View.OnClickListener {

        public void onClick(View v) {
            SignInDialog.this.login(false, SignInDialog.this.userName.getText().toString(),
                    SignInDialog.this.password.getText().toString());

        }
    }

    // SSO sign-in for Shell
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent, as after a back press, is ignored, and only result code 3 is handled.
        if (data != null) {
            switch (resultCode) {
                case 3:
                    Bundle bundle = data.getExtras();
                    final String userEmail = bundle.getString("SSO_EMAIL");
                    final String accessToken = bundle.getString("SSO_TOKEN");
                    userName.setText(userEmail);
                    password.setText("");
                    EllefenDBAdapter ellefenDbAdapter = new EllefenDBAdapter(this);
                    // Storing the token lets a later logo tap sign in without opening the browser.
                    ellefenDbAdapter.updateSSOToken("Shell", accessToken);
                    savePassword.setChecked(false);

                    // Here login runs on a new background thread, while the logo path runs it on
                    // the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SignInDialog.this.login(true, SignInDialog.this.userName.getText().toString(), "YOUR_SSO_CREDENTIAL");
                        }
                    }).start();
                // Case 3 falls through to here, which only breaks.
                default:
                    break;
            }
        }
    }
}
