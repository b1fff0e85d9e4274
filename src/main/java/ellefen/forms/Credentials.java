package ellefen.forms;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.uiHelpers.MessageBox;

import java.util.Arrays;

/**
 * Collects a URL, user name and password and returns them to the caller as the activity result.
 * The caller sets the layout variant and the result code through the extras keys below.
 */
public class Credentials extends Activity {

    private Button OKButton;
    private Button cancelButton;
    private CheckBox authNotRequired;
    private CheckBox saveCredentials;
    private AutoCompleteTextView userName;
    private EditText password;
    private int resultCode;

    /**
     * Extras keys shared with callers, so changing a value breaks callers that still use the old
     * one.
     */
    public static final String IS_PROXY_SUBMIT = "issharepointsubmit";
    public static final String RESULT_CODE = "resultcode";
    public static final String URL = "url";
    public static final String USER_NAME = "username";
    public static final String PASSWORD = "password";
    public static final String SAVECREDENTIALS = "savecredentials";
    public static final String AUTH_NOT_REQUIRED = "authnotrequired";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.credentials);

        String url = "";
        String userNameString = "";
        String passwordString = "";
        boolean authNotRequiredString = false;

        //Get intent variables (if any)
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Extract user name, password and url from bundle
            if (extras.getString(USER_NAME) != null) {
                userNameString = extras.getString(USER_NAME);
            }
            if (extras.getString(PASSWORD) != null) {
                passwordString = extras.getString(PASSWORD);

                //If username is blank and password is an auth token then set the password to
                //blank so they don't try to use the auth token when re-entering the login
                if (userNameString.equals("")
                        && (passwordString.toString().toLowerCase().contains("rtfa=")
                        || passwordString.toString().toLowerCase().contains("fedauth="))) {
                    passwordString = "";
                }
            }
            if (extras.getString(URL) != null) {
                url = extras.getString(URL);
            }
            //Are we coming fron a Sharepoint submit?
            if (extras.getBoolean(IS_PROXY_SUBMIT) == false) {
                // If we're coming from Gmail then adjust the header so the user knows what
                // account they're logging into
                TextView header = (TextView) findViewById(R.id.credentials_header);
                header.setText(R.string.credentials_GMailAccount);

                //GMail doesn't use a url, so make the URL textview invisible
                TextView urlTV = (TextView) findViewById(R.id.credentials_url);
                urlTV.setVisibility(TextView.INVISIBLE);

                //GMail doesn't use a username, so make the UserName textview something else
                TextView userNameTV = (TextView) findViewById(R.id.credentials_userName);
                userNameTV.setText(R.string.credentials_userNameGMail);
            }

            //If the form doesn't use Auth, show the not required checkbox
            authNotRequiredString = extras.getBoolean(AUTH_NOT_REQUIRED);
            if (authNotRequiredString) {
                View authNotRequiredLayout =
                        findViewById(R.id.credentials_authNotRequiredLayout);
                authNotRequiredLayout.setVisibility(
                        authNotRequiredString ? View.VISIBLE : View.INVISIBLE);
            }

            // A missing key reads as 0, and resultCode also starts at 0, so a missing code and a
            // passed 0 act the same. The code is handed back unchanged by setResult on OK.
            if (extras.getInt(RESULT_CODE) != 0) {
                resultCode = extras.getInt(RESULT_CODE);
            }
        }

        userName = ((AutoCompleteTextView) findViewById(R.id.credentials_editUserName));
        password = ((EditText) findViewById(R.id.credentials_editPassword));
        OKButton = (Button) findViewById(R.id.btnCredentialsOK);
        cancelButton = (Button) findViewById(R.id.btnCredentialsCancel);
        saveCredentials = (CheckBox) findViewById(R.id.credentials_saveCheckBox);
        authNotRequired = (CheckBox) findViewById(R.id.credentials_authNotRequiredCheckBox);

        userName.setText(userNameString);
        password.setText(passwordString);

        //Add the list of existing users to the User name autocomplete text box
        EllefenDBAdapter db = new EllefenDBAdapter(this);
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
                        db.getCredentialsUsers());
        userName.setAdapter(adapter);

        //Get the URL from the intent since we'll need it on the OK button
        final TextView tvUrl = (TextView) findViewById(R.id.credentials_url);
        tvUrl.setText(url);

        //Set the threshhold so nothing will auto-complete  We'll bring this back on touch
        userName.setThreshold(100);
        userName.setInputType(InputType.TYPE_NULL);
        userName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View touchView, MotionEvent motionEvent) {
                try {
                    // On touch, suggestions start after 2 characters and normal text entry is
                    // enabled.
                    userName.setThreshold(2);
                    userName.setInputType(InputType.TYPE_CLASS_TEXT);
                } catch (Exception ex) {
                    Log.e(this.getClass().toString(), Arrays.toString(ex.getStackTrace()));
                }
                // Returning false lets the touch still reach the view's own handling, such as
                // focus and cursor placement.
                return false;
            }
        });
        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

        OKButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Accept when auth is not required, or when both fields are non-empty.
                        // Only an exact empty string counts as empty, so whitespace passes.
                        if (authNotRequired.isChecked() ||
                                !(userName.getText().toString().equals("")
                                        || password.getText().toString().equals("")))
                        {
                            Intent i = new Intent();
                            Bundle extras = new Bundle();
                            // The URL comes back from the text view, which still holds the
                            // incoming url even when hidden in GMail mode.
                            extras.putString(Credentials.URL, tvUrl.getText().toString());
                            extras.putString(
                                    Credentials.USER_NAME, userName.getText().toString());
                            extras.putString(
                                    Credentials.PASSWORD, password.getText().toString());
                            extras.putBoolean(
                                    Credentials.SAVECREDENTIALS, saveCredentials.isChecked());
                            i.putExtras(extras);

                            setResult(resultCode, i);
                            finish();
                        }
                        else {
                            MessageBox.show(Credentials.this,
                                    getString(R.string.credentials_notValid));
                        }
                    }
                }
        );

        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        // Finishes without setResult, so the caller gets RESULT_CANCELED and no
                        // data.
                        finish();
                    }
                }
        );

        authNotRequired.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton cbIsChecked, boolean isChecked) {
                        //If they check Auth not required, disable the username and password boxes
                        userName.setEnabled(!isChecked);
                        password.setEnabled(!isChecked);
                        // Unchecking re-enables the boxes but does not restore the cleared text.
                        if (isChecked) {
                            //and clear them if we just disabled them
                            userName.setText("");
                            password.setText("");
                        }
                    }
                }
        );
    }
}
