package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.CookieManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.JsInterface;

/**
 * SharePoint submits, ellefen://open?url= and the O365 sign-in against the SharePoint stand-in: the Inspection form
 * submits to the library Forms (overwrite off) and asks for the library's credentials.
 */
public class SharePointTest extends AppTest {

	private static final String INSPECTION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<my:Inspection xmlns:my=\"http://forms.example/inspection\"><my:Site>East Gate</my:Site>"
			+ "<my:Inspector>Alice Test</my:Inspector><my:Date>2025-03-12</my:Date><my:Notes>%s</my:Notes></my:Inspection>";

	@Test
	public void submitAsksForCredentialsAndPutsTheFileInTheLibrary() throws Exception {
		String library = sharePoint().getSiteUrl() + "/Forms";
		Form form = openDraft("Inspection");
		String name = "Inspection-" + System.currentTimeMillis();
		AtomicInteger result = new AtomicInteger(-2);
		pageSubmits(submitFromMenu(form), library, "no", name, String.format(INSPECTION, "Lock replaced"), result);

		answerCredentials(form, "TEST\\spuser", "sppass", true);
		waitFor("the file in the library", () -> sharePoint.getDocument("Forms", name + ".xml") != null);
		assertEquals(1, result.get());
		assertTrue(read(sharePoint.getDocument("Forms", name + ".xml")).contains("<my:Notes>Lock replaced</my:Notes>"));
		ManagerInstances instances = ManagerInstances.getInstance(form);
		String formId = Form.instance.getEllefenApp().getFormId();
		waitFor("the credentials saved", () -> instances.retrieveCredentials(formId, library) != null);
		assertEquals("TEST\\spuser", instances.retrieveCredentials(formId, library).getUserName());
	}

	@Test
	public void existingFileIsNotOverwritten() throws Exception {
		String library = sharePoint().getSiteUrl() + "/Forms";
		Form form = openDraft("Inspection");
		AtomicInteger result = new AtomicInteger(-2);
		pageSubmits(submitFromMenu(form), library, "no", "Inspection-North-Yard", String.format(INSPECTION, "Second visit"), result);

		answerCredentials(form, "TEST\\spuser", "sppass", false);
		String refused = app().getString(R.string.errsubmit_DAVFileExists);
		waitFor("the refusal shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refused));
		assertTrue(read(sharePoint.getDocument("Forms", "Inspection-North-Yard.xml")).contains("Gate hinge loose"));
	}

	@Test
	public void wrongPasswordIsRefusedAndNotSaved() throws Exception {
		String library = sharePoint().getSiteUrl() + "/Forms";
		Form form = openDraft("Inspection");
		String name = "Inspection-" + System.currentTimeMillis();
		AtomicInteger result = new AtomicInteger(-2);
		pageSubmits(submitFromMenu(form), library, "no", name, String.format(INSPECTION, "Refused"), result);

		answerCredentials(form, "TEST\\spuser", "wrong", true);
		String refused = app().getString(R.string.errsubmit_invalidCredentials);
		waitFor("the refusal shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(refused));
		assertNull(sharePoint.getDocument("Forms", name + ".xml"));
		assertNull(ManagerInstances.getInstance(form).retrieveCredentials(Form.instance.getEllefenApp().getFormId(), library));
	}

	@Test
	public void openUrlLinkDownloadsTheFileAndOpensItInForm() throws Exception {
		OpenInstance open = openUrlLink(false);
		answerCredentials(open, "TEST\\spuser", "sppass", false);

		Form form = Robolectric.buildActivity(Form.class, waitUntilStartedForResult(open, Form.class)).setup().get();
		assertEquals("Inspection-North-Yard", Form.instance.getName());
		String drafts = app().getCurrentUser().getPath(form) + "/Inspection/drafts/";
		assertTrue(read(new File(drafts + Form.instance.getPhysicalName() + "_template.xml")).contains("Gate hinge loose"));
	}

	/** The link's site asks for the O365 sign-in and the user closes its popup: the open gives up, no worker is left waiting. */
	@Test
	public void closedO365PopupEndsTheOpenUrlLink() throws Exception {
		sharePoint().setAuthMode("Forms");
		try {
			OpenInstance open = openUrlLink(true);
			shadowOf(open).receiveResult(waitUntilStartedForResult(open, O365Browser.class), Activity.RESULT_CANCELED, null);
			waitFor("the open given up", () -> !waitingForCredentials());
		} finally {
			sharePoint.setAuthMode("Windows");
		}
	}

	/** Signs in, installs Inspection and opens an ellefen://open?url= link to a file of the library Forms. */
	private static OpenInstance openUrlLink(boolean o365) throws Exception {
		String file = sharePoint().getSiteUrl() + "/Forms/Inspection-North-Yard.xml";
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		app().getCurrentUser().setO365BrowserAuthentication(o365);
		app().getCurrentUser().updateInfo(library, false);
		AccountManager.get(app()).addAccountExplicitly(new Account("alice@example.com", "com.google"), null, null);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ellefen://open?url=" + file));
		OpenInstance open = Robolectric.buildActivity(OpenInstance.class, link).setup().get();

		// Android answers the permission dialog OpenInstance opened: the user allows everything
		shadowOf(open).getNextStartedActivityForResult();
		ShadowActivity.PermissionsRequest asked = shadowOf(open).getLastRequestedPermission();
		shadowOf(app()).grantPermissions(asked.requestedPermissions);
		int[] granted = new int[asked.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		open.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
		return open;
	}

	/**
	 * The O365 browser path (sign-in service: the stand-in's forms sign-in stands for it). The
	 * site refuses Windows sign-in, so the submit opens O365Browser; the user signs in there and
	 * the browser hands its cookie back; the page submits again and the cookie carries it.
	 */
	@Test
	public void o365BrowserCookieCarriesTheSubmit() throws Exception {
		String library = sharePoint().getSiteUrl() + "/Forms";
		Form form = openDraft("Inspection");
		app().getCurrentUser().setO365BrowserAuthentication(true); // as GetFederatedOnValue sets it for a federated form
		sharePoint.setAuthMode("Forms");
		try {
			JsInterface page = submitFromMenu(form);
			page.setMethodQuery("BodyOnUnload");
			String name = "Inspection-" + System.currentTimeMillis();
			AtomicInteger result = new AtomicInteger(-2);
			pageSubmits(page, library, "no", name, String.format(INSPECTION, "Federated"), result).join();
			assertEquals(-1, result.get());
			Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
			assertEquals(O365Browser.class.getName(), asked.getComponent().getClassName());

			O365Browser browser = Robolectric.buildActivity(O365Browser.class, asked).setup().get();
			for (String cookie : signInCookies("TEST\\spuser", "sppass"))
				CookieManager.getInstance().setCookie(library, cookie);
			shadowOf(browser.webView).getWebViewClient().onPageFinished(browser.webView, sharePoint.getBaseUrl() + "/_forms/post.srf");
			assertTrue(browser.isFinishing());
			shadowOf(form).receiveResult(asked, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

			pageSubmits(page, library, "no", name, String.format(INSPECTION, "Federated"), result).join();
			assertEquals(1, result.get());
			waitFor("the file in the library", () -> sharePoint.getDocument("Forms", name + ".xml") != null);
		} finally {
			sharePoint.setAuthMode("Windows");
		}
	}

	/** The user's sign-in on the site's forms sign-in page, as the browser does it: the cookies set. */
	private static List<String> signInCookies(String login, String password) throws Exception {
		String base = sharePoint.getBaseUrl() + "/_forms/";
		String form = new String(new URL(base + "default.aspx").openStream().readAllBytes(), StandardCharsets.UTF_8);
		String ppft = form.replaceAll("(?s).*name=\"PPFT\" id=\"\\w+\" value=\"(\\w+)\".*", "$1");
		HttpURLConnection post = (HttpURLConnection) new URL(base + "post.srf").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(("login=" + URLEncoder.encode(login, "UTF-8") + "&passwd=" + password + "&PPFT=" + ppft).getBytes());
		assertEquals(200, post.getResponseCode());
		List<String> cookies = new ArrayList<>();
		for (int i = 1; post.getHeaderFieldKey(i) != null; i++)
			if (post.getHeaderFieldKey(i).equalsIgnoreCase("Set-Cookie"))
				cookies.add(post.getHeaderField(i).substring(0, post.getHeaderField(i).indexOf(';')));
		assertEquals(2, cookies.size());
		return cookies;
	}
}
