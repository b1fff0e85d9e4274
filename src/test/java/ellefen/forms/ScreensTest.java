package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.Instance;
import ellefen.forms.uiHelpers.Calendar;
import ellefen.forms.uiHelpers.HyperlinkBox;
import ellefen.forms.uiHelpers.LocationService;
import ellefen.forms.uiHelpers.ModalDialogBox;
import ellefen.forms.uiHelpers.ModalDialogBoxSaveDraft;
import ellefen.forms.uiHelpers.ModalMessageBox;
import ellefen.forms.uiHelpers.MyFormsListViewAdapter;
import ellefen.forms.uiHelpers.SharepointUsers;
import ellefen.forms.uiHelpers.SignInDialog;
import ellefen.forms.uiHelpers.Time;

/** Every screen opens with what its callers hand it, and shows its content. */
public class ScreensTest extends AppTest {

	@Test
	public void everyScreenOpensWithItsCallersExtras() throws Exception {
		sharePoint();
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		install(library, "Dispatch");
		Form form = openNewDraft(library, "Inspection");
		assertTrue(form.findViewById(R.id.webView).isShown());
		// a draft, an outbox item, a history row and a link, so the lists show their rows
		EllefenDBAdapter db = new EllefenDBAdapter(app());
		EllefenApplication inspection = form(library, "Inspection");
		Instance draft = new Instance(inspection);
		draft.setName("draft_00");
		db.insertNewInstance(draft);
		Instance failed = new Instance(inspection);
		failed.setName("draft_01");
		db.markInstance(String.valueOf(db.insertNewInstance(failed)), InstanceTypes.FAILED_INSTANCE);
		db.insertStatisticsWithHistory("draft_02", inspection.getId(), "EMAIL", "Submitted", Usage.UsageAction.SUBMIT_SUCCESSFULLY);
		db.insertLink("Inspection", "ellefen://new?app=Inspection");

		// the modal screens take their content through static setters, as JsInterface sets them
		Object page = new Object();
		ModalMessageBox.setCaller(page);
		ModalMessageBox.setMessage("Submit failed: no connection");
		ModalDialogBox.setCaller(page);
		ModalDialogBox.setMessage(app().getString(R.string.form_confirmationClearPicture));
		ModalDialogBoxSaveDraft.setCaller(page);
		ModalDialogBoxSaveDraft.setMessage(app().getString(R.string.form_draftSaved));
		ModalDialogBoxSaveDraft.setDisableDontCloseButton(false);
		HyperlinkBox.setCaller(page);
		HyperlinkBox.setAddress("https://www.example.com/");
		HyperlinkBox.setText("Example link");
		Calendar.setCaller(page);
		Calendar.setCalendar("2024-05-17");
		Time.setCaller(page);
		Time.setTime("13:45:00");
		Time.setIs24HFormat(true);
		SharepointUsers.setCaller(page);
		SharepointUsers.setUsersList(SharepointUsers.SharepointUser.getSharepointUsers(
				"<Users><User Name=\"SharePoint User\" LoginName=\"TEST\\spuser\" Email=\"spuser@sharepoint.example\"/></Users>"));
		SharepointUsers.setHeaderText(sharePoint.getSiteUrl());
		SharepointUsers.setAllowMultiple(true);

		Map<Intent, String> screens = new LinkedHashMap<>();
		screens.put(new Intent(library, Instances.class).putExtra(Instances.ELLEFEN_APPLICATION, inspection), "draft_00");
		screens.put(new Intent(library, Dispatch.class).putExtra(Dispatch.ELLEFEN_APPLICATION, form(library, "Dispatch")), "Job-1001");
		screens.put(new Intent(library, Outbox.class).putExtra(Outbox.INSTANCES, "1"), "draft_01");
		screens.put(new Intent(library, History.class), "draft_02");
		screens.put(new Intent(library, LinksHistory.class), "ellefen://new?app=Inspection");
		screens.put(new Intent(library, Settings.class), app().getString(R.string.settings_orderDrafts));
		screens.put(new Intent(library, About.class), app().getString(R.string.apk_version));
		screens.put(new Intent(library, Help.class), "/res/help.html");
		screens.put(new Intent(library, ZebraPrinterSettings.class), "Bluetooth");
		screens.put(new Intent(library, Login.class), app().getString(R.string.login_needhelp));
		screens.put(new Intent(library, SignInDialog.class), "alice");
		screens.put(new Intent(library, SSOBrowser.class), "http");
		screens.put(new Intent(form, O365Browser.class).putExtra("url", sharePoint.getSiteUrl()), sharePoint.getSiteUrl());
		screens.put(new Intent(form, Credentials.class).putExtra("url", sharePoint.getSiteUrl())
				.putExtra("issharepointsubmit", true).putExtra("resultcode", 3), sharePoint.getSiteUrl());
		screens.put(new Intent(form, Ink.class).putExtra("pathToBackground", app().getFilesDir() + "/ink.png")
				.putExtra("imageExists", false).putExtra("isAnnotation", false), "InkView");
		screens.put(new Intent(form, StartCamera.class).putExtra("pathtosave", app().getFilesDir() + "/photo.jpg"), "640x480");
		screens.put(new Intent(form, LocationService.class), app().getString(R.string.gps_latitude));
		screens.put(new Intent(form, ModalMessageBox.class), "Submit failed: no connection");
		screens.put(new Intent(form, ModalDialogBox.class), app().getString(R.string.form_confirmationClearPicture));
		screens.put(new Intent(form, ModalDialogBoxSaveDraft.class), app().getString(R.string.form_draftSaved));
		screens.put(new Intent(form, HyperlinkBox.class), "Example link");
		screens.put(new Intent(form, Calendar.class), "2024");
		screens.put(new Intent(form, Time.class), "45");
		screens.put(new Intent(form, SharepointUsers.class), "SharePoint User");

		StringBuilder failures = new StringBuilder();
		for (Map.Entry<Intent, String> screen : screens.entrySet()) {
			String name = screen.getKey().getComponent().getShortClassName();
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.getKey().getComponent().getClassName());
				Activity activity = Robolectric.buildActivity(type, screen.getKey()).setup().get();
				waitFor(name + " showing " + screen.getValue(), () -> shown(activity).contains(screen.getValue()));
				ViewGroup content = activity.findViewById(android.R.id.content);
				assertTrue(name, content.getChildAt(0).isShown());
			} catch (Throwable e) {
				e.printStackTrace();
				failures.append(name).append(": ").append(e).append('\n');
			}
		}
		assertEquals("", failures.toString());
		assertTrue(new File(app().getFileStreamPath("res"), "help.html").exists());
	}

	/** The launcher's row for a new, an installed and an updateable form. */
	@Test
	public void formsListRowsTellTheFormsApart() throws Exception {
		setStatic(ConnectionMonitor.class, "isConnectedFlag", 0);
		setStatic(ConnectionMonitor.class, "isConnected", true);
		Hashtable<String, EllefenApplication> forms = new Hashtable<>();
		forms.put("1", listed("Account", "0", "1.0.0"));
		forms.put("2", listed("Expenses", "1", "1.0.0"));
		forms.put("3", listed("Inspection", "1", "1.0.1"));
		MyFormsListViewAdapter adapter = new MyFormsListViewAdapter(app(), forms);
		ListView parent = new ListView(app());
		String[] texts = new String[3];
		Object[] images = new Object[3];
		for (int i = 0; i < 3; i++) {
			View row = adapter.getView(i, null, parent);
			assertEquals(((EllefenApplication) adapter.getItem(i)).getName(), ((TextView) row.findViewById(R.id.firstLine)).getText().toString());
			texts[i] = ((TextView) row.findViewById(R.id.additionalData)).getText().toString();
			images[i] = getField(row.findViewById(R.id.imageView), "mResource");
		}
		assertEquals(app().getString(R.string.formsManager_newAppAvailable), texts[0]);
		assertEquals(app().getString(R.string.formsManager_appInstalled), texts[1]);
		assertEquals(app().getString(R.string.formsManager_appToUpdate), texts[2]);
		assertEquals(R.drawable.form_new, images[0]);
		assertEquals(R.drawable.form_installed, images[1]);
		assertEquals(R.drawable.form_update, images[2]);
	}

	private static EllefenApplication listed(String name, String installed, String serverVersion) {
		EllefenApplication form = new EllefenApplication();
		form.setName(name);
		form.setIsInstalled(installed);
		form.setVersion(installed.equals("1") ? "1.0.0" : "");
		form.setServerVersion(serverVersion);
		return form;
	}

	/** The title, the visible texts and the pages the screen's web views load. */
	private static String shown(Activity activity) {
		StringBuilder text = new StringBuilder(activity.getTitle()).append('\n').append(StartTest.visibleText(activity));
		collectPages(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collectPages(View view, StringBuilder text) {
		text.append(view.getClass().getSimpleName()).append(' ');
		if (view instanceof WebView)
			text.append(shadowOf((WebView) view).getLastLoadedUrl()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectPages(((ViewGroup) view).getChildAt(i), text);
	}
}
