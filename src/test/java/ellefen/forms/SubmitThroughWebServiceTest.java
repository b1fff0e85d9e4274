package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.JsInterface;
import ellefen.stubs.webservice.WebServiceStandIn;

/**
 * A draft submitted from the Form menu by e-mail (through the app's web
 * service, or the device mail app), to Salesforce, and through the service after a TLS failure.
 * Robolectric's WebView runs no script, so the test plays the page's part on the JS bridge.
 */
public class SubmitThroughWebServiceTest extends AppTest {

	@Test
	public void draftSubmittedByEmailThroughTheService() throws Exception {
		Form form = openDraft("Expenses");
		JsInterface page = submitFromMenu(form, "EMailSubmit", "", "Claim-7",
				"<expenses><item>Taxi</item><amount>12.50</amount></expenses>");
		int before = webService.getSentMails().size();
		AtomicInteger ended = submitsEnded();
		assertEquals(1, (int) onPage(page::submitInstance).result());
		waitFor("the mail", () -> webService.getSentMails().size() > before);
		// the e-mail route and the form's submit thread each tell the listeners when they end
		waitFor("the submit's end", () -> ended.get() == 2);
		assertEquals(1, timesInHistory("Claim-7"));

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
		PageCall<Integer> submit = onPage(page::submitInstance);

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
		submit.waiting();
		shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, null);
		waitFor("the page's submit call", submit::isDone);
		assertEquals(1, (int) submit.result());
		assertEquals("0", new EllefenDBAdapter(app()).getCountSavedInstances(app().getCurrentUser().getId()));
	}

	@Test
	public void accountInsertedQueriedAndUpdatedInSalesforce() throws Exception {
		Form form = openDraft("Account");
		JsInterface page = submitFromMenu(form, "SalesforceSubmit", "urn:salesforce", "Initech",
				"<!Account!><root><Account><Name>Initech</Name><Phone>555-0300</Phone><City>Austin</City></Account></root>");
		webService.expireSessions(); // the insert meets SESSIONEXPIRED and the app signs in again
		PageCall<Integer> submit = onPage(page::submitInstance);
		answerCredentials(form, "sf@example.com", "sfpass", true);
		waitFor("the page's submit call", submit::isDone);
		assertEquals(1, (int) submit.result());
		waitFor("the submit in the history", () -> submitted("Initech"));
		assertEquals("555-0300", account("Initech").get("Phone"));

		// the page queries the account it sent (the credentials are stored now), then updates its phone
		page.saveContent("initech_query.xml", "<filters><filter field=\"Name\" value=\"Initech\"/></filters>");
		PageCall<String> query = onPage(() -> page.callSalesforceWebService("Account", "Name,Phone", "initech", false));
		waitFor("the query", query::isDone);
		Matcher id = Pattern.compile("<Id>([^<]+)</Id>").matcher(query.result());
		assertTrue(query.result(), id.find() && query.result().contains("<Phone>555-0300</Phone>"));
		String update = "<root><Account><Id>" + id.group(1) + "</Id><Phone>555-0399</Phone></Account></root>";
		PageCall<String> updated = onPage(() -> {
			page.updateSalesforceItems("contact", update, "Account", "group1", false);
			return "";
		});
		waitFor("the update", updated::isDone);
		updated.result();
		assertEquals("555-0399", account("Initech").get("Phone"));
	}

	@Test
	public void tlsFailureFallsBackToTheService() throws Exception {
		HttpsServer untrusted = untrustedTlsServer(8443);
		try {
			Form form = openDraft("Inspection");
			String target = "https://localhost:8443/ws/Inventory.asmx";
			String body = "<soap:Body><Inspect xmlns=\"http://tempuri.org/\"><site>North Yard</site></Inspect></soap:Body>";
			String xml = "<!http://tempuri.org/Inspect!><?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope"
					+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + body + "</soap:Envelope>";
			JsInterface page = submitFromMenu(form, "WebServiceSubmit", target, "Yard-3", xml);
			page.setDefaultSubmit("no"); // a second submit connection of the form (its default is a library), on HTTPS
			int before = webService.getSubmissions().size();
			PageCall<Integer> submit = onPage(page::submitInstance);
			answerCredentials(form, "TEST\\spuser", "sppass", true);
			waitFor("the page's submit call", submit::isDone);
			assertEquals(1, (int) submit.result());
			waitFor("SubmitInstance", () -> webService.getSubmissions().size() > before);

			Map<String, String> sent = webService.getSubmissions().get(before);
			assertEquals(target, sent.get("url"));
			assertEquals(String.valueOf(Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE.ordinal()), sent.get("submitType"));
			String uploaded = new String(webService.getUploads().get(sent.get("itemPhysicalName")), StandardCharsets.UTF_8);
			assertTrue(uploaded, uploaded.contains("<?ellefen-common-submit SOAPAction=\"http://tempuri.org/Inspect\"?>") && uploaded.contains(body));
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
