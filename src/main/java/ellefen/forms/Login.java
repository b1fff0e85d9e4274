package ellefen.forms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import ellefen.forms.connectivity.ChangeStatusListener;
import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.uiHelpers.MessageBox;
import ellefen.forms.uiHelpers.SignInDialog;
import ellefen.forms.user.CurrentUser;

/**
 * Sign-in screen offering the device's first Google account or the SignInDialog form. It listens
 * to connectivity so the Google button shows only when online.
 */
public class Login extends AppCompatActivity implements ChangeStatusListener{

	public static final String SSO_LOGIN_EMAIL = "SSO_EMAIL";
	public static final String SSO_TOKEN = "SSO_TOKEN";
	public static final String APP_SHELL = "Shell";
	public static final int LOGIN_NOT_SUCCESS = 1;
	public static final int LOGIN_SUCCESS = 2;
	public static final int SIGNIN_DIALOG = 3;
	/**
	 * Same value as SIGNIN_DIALOG. The result of the SignInDialog started by BtnLoginHandler is
	 * therefore the one handled in onActivityResult.
	 */
	public static final int SSO_ACTIVITY_RESULT = 3;

	private Button signInButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.login);

	    // Removed again in onDestroy.
	    ConnectionMonitor.addConnectivityListener(this);

		SpannableString needhelp = SpannableString.valueOf(getText(R.string.login_needhelp));
		TextView needHelpView = (TextView) findViewById(R.id.login_needhelp);

		needhelp.setSpan(new ClickableSpan(){
			@Override
			public void onClick(View view) {
				MessageBox.show(Login.this, Html.fromHtml(getText(R.string.login_needhelp_message).toString()));
			}}, 0, needhelp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		needHelpView.setText(needhelp);
		needHelpView.setMovementMethod(LinkMovementMethod.getInstance());

		SignInButton googleSignInButton = (SignInButton) findViewById(R.id.btnSignInWithGoogle);

		boolean isConnectedToInternet = ConnectionMonitor.isConnected(this);
		googleSignInButton.setVisibility(isConnectedToInternet ? View.VISIBLE : View.GONE);

		AccountManager am = AccountManager.get(this);
		// "com.google" is the account type of Google accounts. The first one found is named on the
		// button. With none, the button is hidden even when online.
		Account[] accounts = am.getAccountsByType("com.google");
		if (accounts.length > 0) {
			((TextView) googleSignInButton.getChildAt(0)).setText(getString(R.string.login_btnSignInWithGoogle) + " AS\n" + accounts[0].name);
		} else {
			googleSignInButton.setVisibility(View.GONE);
		}

		googleSignInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});

		signInButton = (Button) findViewById(R.id.btnLogin);
		signInButton.setOnClickListener(new BtnLoginHandler());
	}


	class BtnLoginHandler implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent signInDialog = new Intent(Login.this, SignInDialog.class);
			startActivityForResult(signInDialog, SIGNIN_DIALOG);
		}
	}
	private void login()
	{
		GlobalVariables global = (GlobalVariables)getApplicationContext();
		CurrentUser currentUser = new CurrentUser("", "");
		currentUser.setSSOAuthentication(false);
		currentUser.setUsesGoogleAccount(true);
		// CurrentUser holds the activity only during onlineLogin; it is cleared right after.
		currentUser.setActivity(this);
        boolean isAuthorized = currentUser.onlineLogin(this);
        currentUser.setActivity(null);
		if(isAuthorized){
			// Settings are fetched only after a successful login, and before the user is stored
			// globally.
			currentUser.retrieveSettings(this);

			Intent returnIntent = new Intent();

			setResult(LOGIN_SUCCESS,returnIntent);
			returnIntent.putExtra("SAVEPASSWORD","1");

			global.setCurrentUser(currentUser);


			finish();
		}
		else{
            String errMessage = currentUser.getMessageLogin();
            if(errMessage != null){
				// Only these six statuses show a message; any other non-null status shows none.
				if(errMessage.equals(CurrentUser.AuthenticationStatus.BADPASSWORD.toString()))
					MessageBox.show(this, getText(R.string.login_google_sign_in_incorrectCredentials));
				else if(errMessage.equals(CurrentUser.AuthenticationStatus.FULL.toString()))
					MessageBox.show(this, getText(R.string.login_userExceededQuota));
				else if(errMessage.equals(CurrentUser.AuthenticationStatus.DISABLED.toString()))
					MessageBox.show(this, getText(R.string.login_userDisabled));
				else if(errMessage.equals(CurrentUser.AuthenticationStatus.EXPIRED.toString()))
					MessageBox.show(this, getText(R.string.login_userExpired));
				else if(errMessage.equals(CurrentUser.AuthenticationStatus.CHANGEPASSWORD.toString()))
					MessageBox.show(this, getText(R.string.login_changePassword));
				else if(errMessage.equals(CurrentUser.AuthenticationStatus.ACCOUNTLOCKED.toString()))
					MessageBox.show(this, getText(R.string.login_accountLocked));
            } else {
                MessageBox.show(this, getText(R.string.login_unexpectedError));
            }
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == SSO_ACTIVITY_RESULT){
			if(data != null){
				if(resultCode == LOGIN_SUCCESS){
					Intent returnIntent = new Intent();
					// SAVEPASSWORD defaults to "1" when the returned intent lacks it.
					returnIntent.putExtra("SAVEPASSWORD",(data.getExtras().get("SAVEPASSWORD") == null) ? "1" : data.getExtras().get("SAVEPASSWORD").toString());
					setResult(LOGIN_SUCCESS,returnIntent);
					// Also closes the sign-in dialog activity, so both leave the stack together.
					SignInDialog.getActivity().finish();
					finish();
				}
			}
		}

	}

	@Override
	public void onChangeStatus(boolean isConnected) {
		SignInButton signIn_Bt = (SignInButton) findViewById(R.id.btnSignInWithGoogle);

		signIn_Bt.setVisibility(isConnected && AccountManager.get(this).getAccountsByType("com.google").length > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onDestroy() {
		ConnectionMonitor.removeConnectivityListener(this);
		super.onDestroy();
	}
}
