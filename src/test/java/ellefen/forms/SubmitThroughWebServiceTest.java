package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.JsInterface;
import ellefen.stubs.webservice.WebServiceStandIn;

/**
 * Jobs 11, 12 and 15: a draft submitted from the Form menu by e-mail (through the app's web
 * service, or the device mail app), to Salesforce, and through the service after a TLS failure.
 * Robolectric's WebView runs no script, so the test plays the page's part on the JS bridge.
 */
public class SubmitThroughWebServiceTest extends AppTest {

	@Test
	public void draftSubmittedByEmailThroughTheService() throws Exception {
		Form form = newDraft("Expenses");
		JsInterface page = submitFromMenu(form, "EMailSubmit", "", "Claim-7",
				"<expenses><item>Taxi</item><amount>12.50</amount></expenses>");
		int before = webService.getSentMails().size();
		assertEquals(1, page.submitInstance());
		waitFor("the mail", () -> webService.getSentMails().size() > before);

		WebServiceStandIn.Mail mail = webService.getSentMails().get(before);
		assertEquals("expenses@example.com", mail.to);
		assertEquals("Expense claim", mail.subject);
		assertEquals(List.of("Claim-7.pdf", "Claim-7.xml"), mail.attachmentNames);
		assertTrue(new String(mail.attachment("Claim-7.xml"), StandardCharsets.UTF_8).contains("<amount>12.50</amount>"));
		assertTrue(new String(mail.attachment("Claim-7.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	@Test
	public void draftSentThroughTheDeviceMailApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's shared storage
		MyFormsLibrary library = signIn("alice", "alice123");
		shadowOf(library).clickMenuItem(getStatic(MyFormsLibrary.class, "MENU_ITEM_SETTINGS"));
		ActivityController<Settings> settings = Robolectric.buildActivity(Settings.class, nextStarted(library, Settings.class)).setup();
		((RadioGroup) settings.get().findViewById(R.id.rgEmailAccount)).check(R.id.radioSendUsingIntents);
		settings.pause().stop().destroy();
		install(library, "Expenses");
		Form form = openNewDraft(library, "Expenses");
		JsInterface page = submitFromMenu(form, "EMailSubmit", "", "Claim-8", "<expenses><amount>40</amount></expenses>");
		FutureTask<Integer> submit = onBridge(page::submitInstance);

		ShadowActivity.IntentForResult chooser = startedForResult(form, "the mail app chooser",
				intent -> Intent.ACTION_CHOOSER.equals(intent.getAction()));
		Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("expenses@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, files.size());
		assertTrue(read(files.get(0)).contains("<amount>40</amount>"));
		assertTrue(read(files.get(1)).startsWith("%PDF"));

		// the mail app returns: the page's call ends and the sent draft is gone
		shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		waitFor("the page's submit call", submit::isDone);
		assertEquals(1, (int) submit.get());
		assertEquals("0", new EllefenDBAdapter(app()).getCountSavedInstances(app().getCurrentUser().getId()));
	}

	@Test
	public void accountInsertedQueriedAndUpdatedInSalesforce() throws Exception {
		Form form = newDraft("Account");
		JsInterface page = submitFromMenu(form, "SalesforceSubmit", "urn:salesforce", "Initech",
				"<!Account!><root><Account><Name>Initech</Name><Phone>555-0300</Phone><City>Austin</City></Account></root>");
		webService.expireSessions(); // the insert meets SESSIONEXPIRED and the app signs in again
		FutureTask<Integer> submit = onBridge(page::submitInstance);
		answerCredentials(form, "sf@example.com", "sfpass");
		waitFor("the page's submit call", submit::isDone);
		assertEquals(1, (int) submit.get());
		waitFor("the submit in the history", () -> submitted("Initech"));
		assertEquals("555-0300", account("Initech").get("Phone"));

		// the page queries the account it sent (the credentials are stored now), then updates its phone
		page.saveContent("initech_query.xml", "<filters><filter field=\"Name\" value=\"Initech\"/></filters>");
		FutureTask<String> query = onBridge(() -> page.callSalesforceWebService("Account", "Name,Phone", "initech", false));
		waitFor("the query", query::isDone);
		Matcher id = Pattern.compile("<Id>([^<]+)</Id>").matcher(query.get());
		assertTrue(query.get(), id.find() && query.get().contains("<Phone>555-0300</Phone>"));
		String update = "<root><Account><Id>" + id.group(1) + "</Id><Phone>555-0399</Phone></Account></root>";
		FutureTask<String> updated = onBridge(() -> {
			page.updateSalesforceItems("contact", update, "Account", "group1", false);
			return "";
		});
		waitFor("the update", updated::isDone);
		updated.get();
		assertEquals("555-0399", account("Initech").get("Phone"));
	}

	@Test
	public void tlsFailureFallsBackToTheService() throws Exception {
		HttpsServer untrusted = untrustedTlsServer(8443);
		try {
			Form form = newDraft("Inspection");
			String target = "https://localhost:8443/sites/test/Forms";
			String xml = "<inspection><site>North Yard</site></inspection>";
			JsInterface page = submitFromMenu(form, "DAVAdapterSubmit", target, "Yard-3", xml);
			page.setDefaultSubmit("no"); // a second submit connection of the form, on HTTPS
			int before = webService.getSubmissions().size();
			FutureTask<Integer> submit = onBridge(page::submitInstance);
			answerCredentials(form, "TEST\\spuser", "sppass");
			waitFor("the page's submit call", submit::isDone);
			assertEquals(1, (int) submit.get());
			waitFor("SubmitInstance", () -> webService.getSubmissions().size() > before);

			Map<String, String> sent = webService.getSubmissions().get(before);
			assertEquals(target, sent.get("url"));
			assertEquals("1", sent.get("submitType"));
			assertEquals(xml, new String(webService.getUploads().get(sent.get("itemPhysicalName")), StandardCharsets.UTF_8));
			// the service cannot reach the target either: its computed answer is what the outbox shows
			assertTrue(sent.get("result"), sent.get("result").startsWith("errSubmitRemoteName~"));
			String shown = app().getString(R.string.errsubmit_remoteName);
			waitFor("the failed draft in the outbox", () -> ManagerInstances.getInstance(app()).getFormsWithSubmittedInstances()
					.stream().anyMatch(row -> row instanceof Instance && ((Instance) row).getName().equals("Yard-3")
							&& shown.equals(((Instance) row).getErrorMessage())));
		} finally {
			untrusted.stop(0);
		}
	}

	private Form newDraft(String formName) throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, formName);
		return openNewDraft(library, formName);
	}

	/**
	 * Menu Submit, confirmed: Form loads about:blank and the page's unload handler saves the draft
	 * with the file to submit (and its print view) and sets the connection, as info.xml names it.
	 */
	static JsInterface submitFromMenu(Form form, String type, String url, String name, String xml) throws Exception {
		shadowOf(form).clickMenuItem(Form.MENU_ITEM_SUBMIT);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JsInterface page = getField(form, "jsInterface");
		assertTrue(page.isSubmittingInstance());
		page.setSubmitType(type);
		page.setSubmitUrl(url);
		page.setDefaultSubmit("yes");
		if (type.equals("EMailSubmit"))
			page.setValuesToEmailSubmit("expenses@example.com", "", "", "Expense claim", "An expense claim is attached.",
					true, "yes", true, "no", true, "yes");
		page.savePrintViewContent("<html><body><h1>" + name + "</h1><pre>" + xml.replace("<", "&lt;") + "</pre></body></html>");
		page.saveInstanceToSubmit(xml);
		if (type.equals("DAVAdapterSubmit"))
			page.saveContent(ManagerInstances.INSTANCE_TO_SUBMIT_THROUGH_PROXY, xml);
		page.saveInstance(name, "", "", true);
		return page;
	}

	/** A page call that waits for a screen runs on its own looper thread, as on the WebView's bridge. */
	static <T> FutureTask<T> onBridge(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(() -> {
			Looper.prepare();
			return call.call();
		});
		new Thread(task, "JavaBridge").start();
		return task;
	}

	/** The user answers the Credentials screen the page asked for; its result returns to the Form. */
	static void answerCredentials(Form form, String user, String password) {
		ShadowActivity.IntentForResult asked = startedForResult(form, "the credentials prompt",
				intent -> intent.getComponent() != null && intent.getComponent().getClassName().equals(Credentials.class.getName()));
		Credentials screen = Robolectric.buildActivity(Credentials.class, asked.intent).setup().get();
		((EditText) screen.findViewById(R.id.credentials_editUserName)).setText(user);
		((EditText) screen.findViewById(R.id.credentials_editPassword)).setText(password);
		((CheckBox) screen.findViewById(R.id.credentials_saveCheckBox)).setChecked(true);
		screen.findViewById(R.id.btnCredentialsOK).performClick();
		shadowOf(form).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/** The next screen started for a result that is the one wanted (earlier ones are passed over). */
	static ShadowActivity.IntentForResult startedForResult(Activity from, String what, Predicate<Intent> wanted) {
		ShadowActivity.IntentForResult[] found = { null };
		waitFor(what, () -> {
			ShadowActivity.IntentForResult next;
			while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null)
				if (wanted.test(next.intent))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	static boolean submitted(String draftName) {
		for (Object row : ManagerInstances.getInstance(app()).getHistory(app().getCurrentUser().getId(), 0))
			if (((Usage) row).getName().equals(draftName))
				return true;
		return false;
	}

	private static Map<String, String> account(String name) {
		for (Map<String, String> a : webService.getSalesforceObjects("Account"))
			if (name.equals(a.get("Name")))
				return a;
		return null;
	}

	private static String read(Uri file) throws Exception {
		return new String(Files.readAllBytes(new java.io.File(file.getPath()).toPath()), StandardCharsets.ISO_8859_1);
	}

	/** An HTTPS server whose certificate (made for this test) no trust store of the JVM holds. */
	private static HttpsServer untrustedTlsServer(int port) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = SubmitThroughWebServiceTest.class.getResourceAsStream("untrusted.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
