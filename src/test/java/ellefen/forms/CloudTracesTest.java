package ellefen.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.googleWorkflow.GoogleWorkflowHandler;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.JsInterface;

/**
 * Google Sheets, Drive and Gmail, OneDrive, and the Google/OneDrive links: Google's servers, a
 * Play-services token and the OneDrive sign-in cannot be had here, so each path is followed up to
 * the call that leaves the device, and what the app computes and reports on the device is checked.
 */
public class CloudTracesTest extends AppTest {

	/** Screens of earlier tests stay registered for submit notices (a static list); they are gone. */
	@Before
	public void forgetEarlierScreens() throws Exception {
		((List<?>) getStatic(ManagerInstances.class, "processList")).clear();
	}

	private static void googleAccountOnDevice() {
		shadowOf(AccountManager.get(app())).addAccount(new Account("alice@example.com", "com.google"));
	}

	@Test
	public void googleSubmitStopsAtTheTokenAndKeepsTheDraftForTheOutbox() throws Exception {
		googleAccountOnDevice();
		MyFormsLibrary library = signIn("alice", "alice123");
		LinksTest.installStored(library, "Survey");
		Form form = openNewDraft(library, "Survey");
		JsInterface page = getField(form, "jsInterface");
		page.setSubmitType("GoogleSubmit");
		page.setDefaultSubmit("yes");
		page.setFieldsGoogleSubmit("survey-folder", "survey-sheet", "Answers", "my:Name~~my:Rating", "Ann~~5");
		page.saveInstance("", "", "", true);
		assertEquals(1, page.submitInstance());

		List<Instance> failed = waitForFailed(library, "Survey");
		assertEquals(app().getString(R.string.errsubmit), toast());
		String[] kept = new EllefenDBAdapter(app()).getInfoGoogleSubmit(failed.get(0).getId());
		assertArrayEquals(new String[] { "survey-folder", "survey-sheet", "Answers", "my:Name~~my:Rating", "Ann~~5" }, kept);
	}

	@Test
	public void oneDriveSubmitReportsTheFailedSignIn() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		LinksTest.installStored(library, "Upload");
		Form form = openNewDraft(library, "Upload");
		JsInterface page = getField(form, "jsInterface");
		page.setSubmitType("OneDriveSubmit");
		page.setSubmitUrl("s!AjQ9Uploads");
		page.setDefaultSubmit("yes");
		page.saveInstance("", "", "", true);
		assertEquals(1, page.submitInstance());

		signInToOneDrive("uploadOneDriveInstanceByShareId");
		waitForFailed(library, "Upload");
		waitFor("the error shown", () -> toast().endsWith(app().getString(R.string.errsubmit_OneDrive)));
	}

	@Test
	public void googleWorkflowOpensFromTheLauncherAndStopsAtTheToken() throws Exception {
		googleAccountOnDevice();
		MyFormsLibrary library = signIn("alice", "alice123");
		LinksTest.installStored(library, "Tasks");
		ListView list = library.findViewById(R.id.forms_list);
		list.performItemClick(null, row(library, "Tasks"), 0);

		GoogleWorkflow workflow = Robolectric.buildActivity(GoogleWorkflow.class, nextStarted(library, GoogleWorkflow.class)).setup().get();
		waitFor("the empty job list shown", () -> app().getString(R.string.dispatch_noItems).equals(toast()));
		GoogleWorkflowHandler sheet = getField(workflow, "googleWorkflowHandler");
		assertEquals("tasks-sheet", sheet.getGoogleWorkflowSettings().getSpreadsheetId());
		assertEquals("Tasks", sheet.getGoogleWorkflowSettings().getSheetName());
	}

	@Test
	public void googleIdLinkAsksForTheAccountThenStopsAtTheToken() throws Exception {
		signIn("alice", "alice123");
		OpenInstance screen = LinksTest.showLink(Uri.parse("ellefen://open?googleid=1AbCdEfGh"), null);

		ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
		assertArrayEquals(new String[] { "com.google" }, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
		googleAccountOnDevice(); // the user adds the account in the chooser and picks it
		shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
		LinksTest.waitForWorker(screen);
		assertEquals("alice@example.com", app().getCurrentUser().getGoogleAccountName());
		assertFalse(LinksTest.startedLast(Form.class));
	}

	@Test
	public void oneDrivePathLinkReportsTheFailedSignIn() throws Exception {
		googleAccountOnDevice();
		signIn("alice", "alice123");
		OpenInstance screen = LinksTest.showLink(Uri.parse("ellefen://open?onedrivepath=/Documents/North-Yard.xml"), null);

		signInToOneDrive("downloadOneDriveInstanceWithFilePath");
		LinksTest.waitForWorker(screen);
		assertEquals("OneDrive cannot be reached from here", toast());
		assertTrue(screen.isFinishing());
	}

	/** OneDriveLogin, started by the app's waiting thread, signs in; the sign-in fails here. */
	private static void signInToOneDrive(String waitingIn) {
		waitFor("OneDrive sign-in", () -> LinksTest.startedLast(OneDriveLogin.class) && Thread.getAllStackTraces().entrySet().stream()
				.anyMatch(t -> t.getKey().getState() == Thread.State.WAITING
						&& Arrays.stream(t.getValue()).anyMatch(frame -> frame.getMethodName().equals(waitingIn))));
		OneDriveLogin login = Robolectric.buildActivity(OneDriveLogin.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		waitFor("the sign-in screen closed", login::isFinishing);
	}

	private static List<Instance> waitForFailed(MyFormsLibrary library, String formName) {
		ManagerInstances drafts = ManagerInstances.getInstance(app());
		waitFor(formName + " failed", () -> !drafts.getInstances(form(library, formName), InstanceTypes.FAILED_INSTANCE,
				app().getCurrentUser().getOrderDrafts()).isEmpty());
		return drafts.getInstances(form(library, formName), InstanceTypes.FAILED_INSTANCE, app().getCurrentUser().getOrderDrafts());
	}

	/** The text of the last toast shown (the app's toasts carry their own view). */
	private static String toast() {
		if (ShadowToast.getLatestToast() == null)
			return null;
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastInfo)).getText().toString();
	}
}
