package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** A child form opened prefilled, and the helpers the page uses (info, dates, toasts, phone, browser, watchdog, connectivity). */
public class DeviceFeaturesTest extends FormPageTest {

	@Test
	public void childFormOpensPrefilledFromThisOne() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		install(library, "Expenses");
		form = openNewDraft(library, "Inspection");
		page = getField(form, "jsInterface");
		shadowOf(form).clearNextStartedActivities();

		page.openForm("expenses", "my:Employee=Alice Test&my:Reason=Site 7 inspection", "", "");
		Intent child = startedForResult(form, Form.class).intent;
		assertEquals("Expenses", Form.instance.getEllefenApp().getName());
		String template = read(new File(app().getCurrentUser().getPath(form), "Expenses/template.xml"));
		assertTrue(template, template.contains("<my:Employee>Alice Test</my:Employee>"));
		assertTrue(template, template.contains("<my:Reason>Site 7 inspection</my:Reason>"));
		Form childForm = Robolectric.buildActivity(Form.class, child).setup().get();
		assertEquals("Expenses", childForm.getTitle().toString());
	}

	@Test
	public void userOrganisationDeviceAndDateHelpersAnswerThePage() throws Exception {
		openInspection();
		assertEquals("alice", page.getUserName());
		assertEquals("Alice Test", page.getUserFullName());
		assertEquals("Test Org", page.getOrgName());
		assertEquals("10", page.getOrgId());
		assertEquals("admin@example.com", page.getOrgAdmin());

		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setNetworkOperatorName("Example Mobile");
		phone.setLine1Number("+15551234567");
		assertEquals("356938035643809~" + Build.MODEL + "~" + Utils.getOS() + "~Example Mobile~+15551234567", page.getDeviceInfos());

		assertEquals("Tuesday, March 5, 2024", page.getLocaleFormattedDate("2024-03-05", "long date"));
		assertEquals("3/5/2024", page.getLocaleFormattedDate("2024-03-05", "short date"));
		assertEquals("2024 March", page.getLocaleFormattedDate("2024-03-05", "year month"));
	}

	@Test
	public void validationMessagesShowAsToasts() throws Exception {
		openInspection();
		page.createToastMessageFromReqFields("Site, Date");
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(form.getString(R.string.form_validationErrors) + "\n\nRequired fields: Site, Date", ShadowToast.getTextOfLatestToast());
		page.createToastMessageOnValidateSchema(1);
		waitFor("the toast", () -> ShadowToast.shownToastCount() == 2);
		assertEquals(form.getString(R.string.form_validateSchema_integer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneCallDialsAndLinksOpenInTheBrowser() throws Exception {
		openInspection();
		FeatureInfo telephony = new FeatureInfo();
		telephony.name = PackageManager.FEATURE_TELEPHONY;
		shadowOf(app().getPackageManager()).addSystemAvailableFeature(telephony);

		page.phoneCall("+15559876543");
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15559876543", dial.getDataString());

		page.launchIE("www.example.com/report?id=7");
		Intent browse = started();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://www.example.com/report?id=7", browse.getDataString());
	}

	@Test
	public void crashWatchdogWarnsUnlessThePageCallsItOff() throws Exception {
		openInspection();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// (wait in ms, the step the page is in): 2 is switching view
		page.notifyCrash(300, 2);
		page.notifyCrashAbort();
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		page.notifyCrash(50, 2);
		waitFor("the watchdog's warning", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(form.getString(R.string.form_browserCrashed_onSwitchView), shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the form to close", () -> form.isFinishing());
	}

	@Test
	public void connectivityChangeIsSentToThePage() throws Exception {
		openInspection();
		form.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(form.getPackageName()));
		waitFor("the page told", () -> "javascript:refreshSectionsConnectivityStatus()"
				.equals(shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl()));
	}
}
