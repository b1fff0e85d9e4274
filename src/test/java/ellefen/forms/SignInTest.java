package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.uiHelpers.SignInDialog;

/** The launcher's sign-in through Login and SignInDialog, online, offline and with Google. */
public class SignInTest extends AppTest {

	@Test
	public void goodPasswordListsTheFormsAndStoresTheUser() throws Exception {
		webService();
		MyFormsLibrary library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		ShadowActivity.IntentForResult login = shadowOf(library).getNextStartedActivityForResult();
		Login loginScreen = Robolectric.buildActivity(Login.class, login.intent).setup().get();

		SignInDialog dialog = signInThroughDialog(loginScreen, "alice", "alice123");
		assertTrue(dialog.isFinishing());
		returnResults(library, login, loginScreen, dialog);
		waitFor("the forms list", () -> listed(library) > 0);

		form(library, "Inspection");
		form(library, "Dispatch");
		assertEquals("alice", app().getCurrentUser().getUserName());
		assertEquals("1", app().getCurrentUser().getId());
		assertEquals("alice", new EllefenDBAdapter(app()).getLastUserLogged()[0]);
		assertTrue(new EllefenDBAdapter(app()).verifyCredentials("alice", "alice123"));
	}

	@Test
	public void launcherWithASignedInUserShowsTheLibraryWithoutLogin() throws Exception {
		signIn("alice", "alice123");
		MyFormsLibrary again = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		assertNull(shadowOf(again).getNextStartedActivityForResult());
		waitFor("the forms list", () -> listed(again) > 0);
	}

	@Test
	public void refusedStatusesAreShownAndTheDialogStays() throws Exception {
		webService();
		MyFormsLibrary library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		Intent login = shadowOf(library).getNextStartedActivityForResult().intent;
		Login loginScreen = Robolectric.buildActivity(Login.class, login).setup().get();

		String[][] refused = { { "alice", "wrong", app().getString(R.string.login_incorrectCredentials) },
				{ "bob", "bob123", app().getString(R.string.login_userExpired) },
				{ "carol", "carol123", app().getString(R.string.login_userDisabled) },
				{ "dave", "dave123", app().getString(R.string.login_userExceededQuota) } };
		for (String[] r : refused) {
			SignInDialog dialog = signInThroughDialog(loginScreen, r[0], r[1]);
			assertFalse(r[0], dialog.isFinishing());
			assertEquals(r[0], r[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		assertNull(app().getCurrentUser());
	}

	@Test
	public void offlineSignInChecksTheStoredUser() throws Exception {
		signIn("alice", "alice123");
		app().setCurrentUser(null);
		// the web service cannot be reached: the state ConnectionMonitor keeps for every screen
		setStatic(ConnectionMonitor.class, "isConnectedFlag", 0);
		setStatic(ConnectionMonitor.class, "isConnected", false);

		MyFormsLibrary library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		ShadowActivity.IntentForResult login = shadowOf(library).getNextStartedActivityForResult();
		Login loginScreen = Robolectric.buildActivity(Login.class, login.intent).setup().get();
		assertFalse(loginScreen.findViewById(R.id.btnSignInWithGoogle).isShown());

		SignInDialog refused = signInThroughDialog(loginScreen, "alice", "alice999");
		assertFalse(refused.isFinishing());
		assertEquals(app().getString(R.string.login_offlineIncorrectCredentials),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		SignInDialog dialog = signInThroughDialog(loginScreen, "alice", "alice123");
		assertTrue(dialog.isFinishing());
		returnResults(library, login, loginScreen, dialog);
		waitFor("the stored forms", () -> listed(library) > 0);
		assertEquals(app().getString(R.string.footer_disconnected),
				((TextView) library.findViewById(R.id.footer_tv)).getText().toString());
	}

	@Test
	public void googleAccountSignsIn() throws Exception {
		webService();
		shadowOf(AccountManager.get(app())).addAccount(new Account("alice@example.com", "com.google"));
		MyFormsLibrary library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		ShadowActivity.IntentForResult login = shadowOf(library).getNextStartedActivityForResult();
		Login loginScreen = Robolectric.buildActivity(Login.class, login.intent).setup().get();

		ViewGroup google = loginScreen.findViewById(R.id.btnSignInWithGoogle);
		assertTrue(google.isShown());
		google.getChildAt(0).performClick();
		assertTrue(loginScreen.isFinishing());
		shadowOf(library).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(),
				shadowOf(loginScreen).getResultIntent());
		waitFor("the forms list", () -> listed(library) > 0);
		assertEquals("alice", app().getCurrentUser().getUserName());
		assertTrue(app().getCurrentUser().isUsesGoogleAccount());
	}

	/** Login's Sign in button opens SignInDialog; the user types and presses its sign-in button. */
	private static SignInDialog signInThroughDialog(Login login, String user, String password) {
		login.findViewById(R.id.btnLogin).performClick();
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(SignInDialog.class.getName(), started.getComponent().getClassName());
		SignInDialog dialog = Robolectric.buildActivity(SignInDialog.class, started).setup().get();
		((EditText) dialog.findViewById(R.id.login_editUserName)).setText(user);
		((EditText) dialog.findViewById(R.id.login_editPassword)).setText(password);
		dialog.findViewById(R.id.btnLogin).performClick();
		return dialog;
	}

	/** The dialog's result goes back to Login, and Login's to the launcher. */
	private static void returnResults(MyFormsLibrary library, ShadowActivity.IntentForResult login, Login loginScreen,
			Activity dialog) {
		shadowOf(loginScreen).receiveResult(new Intent(loginScreen, SignInDialog.class),
				shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(loginScreen.isFinishing());
		shadowOf(library).receiveResult(login.intent, shadowOf(loginScreen).getResultCode(),
				shadowOf(loginScreen).getResultIntent());
	}

	private static int listed(MyFormsLibrary library) {
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}
}
