package ellefen.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.user.CurrentUser;
import ellefen.stubs.webservice.WebServiceStandIn;

/** Settings, About and Help from the launcher's menu; the connection footer; the device snapshot. */
public class SettingsTest extends AppTest {

	@Test
	public void checkForUpdatesInstallsTheServersJsArchive() throws Exception {
		Settings settings = openSettings(signIn("alice", "alice123"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		settings.findViewById(R.id.btnSettings_checkForUpdates).performClick();
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.settings_updateAvailable), shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the update", () -> "1.0.1".equals(new EllefenDBAdapter(app()).getJSVersion())
				&& latestMessage().equals(app().getString(R.string.settings_noUpdates)));

		File installed = new File(app().getFileStreamPath("res"), "ellefenRuntime.js");
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/webservice/jsarchive/ellefenRuntime.js").toPath()),
				Files.readAllBytes(installed.toPath()));
	}

	@Test
	public void sendLogReachesSupport() throws Exception {
		Settings settings = openSettings(signIn("alice", "alice123"));
		int before = webService().getSentMails().size();
		AlertDialog shownBefore = ShadowAlertDialog.getLatestAlertDialog();
		settings.findViewById(R.id.btnSettings_sendLog).performClick();
		String sending = app().getString(R.string.settings_sendingLog);
		waitFor("the send-log message", () -> ShadowAlertDialog.getLatestAlertDialog() != shownBefore
				&& !latestMessage().isEmpty() && !latestMessage().equals(sending));
		assertEquals(app().getString(R.string.settings_logSent), latestMessage());

		WebServiceStandIn.Mail mail = webService().getSentMails().get(before);
		assertEquals("SendToSupportLog", mail.method);
		assertEquals("alice", mail.user);
		assertEquals("Android Log - admin@example.com", mail.subject);
		assertNotNull(mail.attachment("Info.log"));
	}

	@Test
	public void settingsAreStoredAndCredentialsCacheCleared() throws Exception {
		Settings settings = openSettings(signIn("alice", "alice123"));
		String jobs = "http://localhost:8081/sites/test/Jobs", forms = "http://localhost:8081/sites/test/Forms";
		// a password the user typed in a credentials prompt, beside the one the server sends with Dispatch
		new EllefenDBAdapter(app()).insertNewCredentials("101", forms, "TEST\\alice", "typed");

		((RadioButton) settings.findViewById(R.id.radioSendUsingIntents)).setChecked(true);
		((CheckBox) settings.findViewById(R.id.cbSettings_autoSubmit)).setChecked(false);
		((RadioButton) settings.findViewById(R.id.radioOrderByName)).setChecked(true);
		CurrentUser stored = new CurrentUser("alice", "");
		stored.retrieveSettings(app());
		assertFalse(stored.isSendThroughGMail());
		assertFalse(stored.isAutoSend());
		assertEquals(CurrentUser.OrderDrafts.name.toString(), stored.getOrderDrafts());

		settings.findViewById(R.id.btnSettings_clearCredentialsCache).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(new EllefenDBAdapter(app()).retrieveCredentials("101", forms));
		assertNotNull("the server's credentials fetched again", new EllefenDBAdapter(app()).retrieveCredentials("102", jobs));
	}

	@Test
	public void aboutAndHelpOpenFromTheMenu() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		assertTrue(FormsLibraryTest.selectMenu(library, R.string.formsManager_AboutMenuItem));
		About about = Robolectric.buildActivity(About.class, nextStarted(library, About.class)).setup().get();
		assertEquals(String.format(app().getString(R.string.about_version), app().getString(R.string.apk_version)),
				((TextView) about.findViewById(R.id.about_version)).getText().toString());

		assertTrue(FormsLibraryTest.selectMenu(library, R.string.formsManager_helpMenuItem));
		Help help = Robolectric.buildActivity(Help.class, nextStarted(library, Help.class)).setup().get();
		String page = shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
		File shown = new File(page.substring("file://".length()));
		assertArrayEquals(Files.readAllBytes(new File("assets/help.html").toPath()), Files.readAllBytes(shown.toPath()));
	}

	@Test
	public void connectivityChangeFlipsTheFooter() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		// the last test of the web service failed: every screen shows the device offline
		setStatic(ConnectionMonitor.class, "isConnected", false);
		library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		TextView footer = library.findViewById(R.id.footer_tv);
		assertEquals(app().getString(R.string.footer_disconnected), footer.getText().toString());

		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the footer", () -> footer.getText().toString().equals(app().getString(R.string.footer_connected)));
	}

	@Test
	public void snapshotOfTheDraftsSentWhenTheServerAsks() throws Exception {
		Set<String> taken = getField(webService(), "snapshotsTaken");
		taken.clear();
		MyFormsLibrary library = signIn("erin", "erin123");
		waitFor("the snapshot", () -> snapshots("erin").size() == 1);
		assertEquals("0", snapshots("erin").get(0).get("draftsNo"));

		install(library, "Inspection");
		Instances instances = FormsLibraryTest.openInstances(library, "Inspection");
		FormsLibraryTest.saveAndClose(Robolectric.buildActivity(Form.class, nextStarted(instances, Form.class)).setup().get(),
				"Visit-1", FormsLibraryTest.FILLED);
		// the server asks again; erin signs in again later
		taken.clear();
		app().setCurrentUser(null);
		signIn("erin", "erin123");
		waitFor("the second snapshot", () -> snapshots("erin").size() == 2);
		Map<String, Object> report = snapshots("erin").get(1);
		assertEquals("2", report.get("userId"));
		assertEquals("1", report.get("draftsNo"));
		assertEquals(List.of("Visit-1"), report.get("arrDraftNames"));
		assertEquals(List.of("SAVED"), report.get("arrDraftStatuses"));
	}

	private static List<Map<String, Object>> snapshots(String user) {
		List<Map<String, Object>> all = webService.getActivities();
		all.removeIf(a -> !user.equals(a.get("user")));
		return all;
	}

	private static Settings openSettings(MyFormsLibrary library) {
		assertTrue(FormsLibraryTest.selectMenu(library, R.string.formsManager_settingsMenuItem));
		return Robolectric.buildActivity(Settings.class, nextStarted(library, Settings.class)).setup().get();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || shadowOf(dialog).getMessage() == null ? "" : shadowOf(dialog).getMessage().toString();
	}
}
