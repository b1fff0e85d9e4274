package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.instances.Instance;
import ellefen.forms.jsInterface.JsInterface;

/** The forms library refreshed from the web service, install/update/uninstall, drafts in Form and Instances. */
public class FormsLibraryTest extends AppTest {

	/** Inspection's data as the page saves it once the user has filled in the site. */
	static final String FILLED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<my:Inspection xmlns:my=\"http://forms.example/inspection\"><my:Site>North</my:Site></my:Inspection>";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();
	private File servedData;

	@After
	public void restoreServedData() throws Exception {
		if (servedData != null)
			setField(webService, "dataDir", servedData);
	}

	@Test
	public void refreshShowsTheStatesSendsStatisticsAndDropsRemovedForms() throws Exception {
		File data = serveACopyOfTheData();
		sharePoint();
		MyFormsLibrary library = signIn("alice", "alice123");
		assertEquals(app().getString(R.string.formsManager_newAppAvailable), rowText(library, "Inspection"));
		install(library, "Inspection");
		// a file in a sub-folder of the form's zip lands in that sub-folder
		assertTrue(new File(app().getCurrentUser().getPath(app()) + "/Inspection/images/logo.svg").isFile());
		install(library, "Dispatch");
		openNewDraft(library, "Inspection");
		assertNotNull(new EllefenDBAdapter(app()).retrieveCredentials("102", "http://localhost:8081/sites/test/Jobs"));

		// the server publishes a new version of Inspection and no longer offers Account to alice
		write(new File(data, "forms/Inspection/clickInfoOriginal.xml"),
				read(new File(data, "forms/Inspection/clickInfoOriginal.xml")).replace("<version>1.0.0", "<version>2.0.0"));
		String service = read(new File(data, "service.xml"));
		write(new File(data, "service.xml"),
				service.replaceFirst("(name=\"alice\"[^>]*forms=\"[^\"]*?)\\s*\\b104\\b", "$1"));
		int statisticsBefore = webService().getStatistics().size();
		refresh(library);

		assertEquals(app().getString(R.string.formsManager_appToUpdate), rowText(library, "Inspection"));
		assertTrue(rowText(library, "Dispatch").matches(
				app().getString(R.string.formsManager_dispatchText).replaceAll("%\\d\\$d", "\\\\d+")));
		assertEquals(app().getString(R.string.formsManager_newAppAvailable), rowText(library, "Expenses"));
		assertFalse(names(library).contains("Account"));
		boolean created = false;
		for (Map<String, String> s : webService().getStatistics().subList(statisticsBefore, webService().getStatistics().size()))
			created |= s.get("user").equals("alice") && s.get("action").equals(String.valueOf(
					ellefen.forms.formsManager.Usage.UsageAction.CREATED.ordinal() + 1));
		assertTrue("CREATED statistics sent: " + webService().getStatistics(), created);

		install(library, "Inspection"); // the update
		assertEquals(app().getString(R.string.formsManager_appInstalled), rowText(library, "Inspection"));
	}

	@Test
	public void draftSavedThroughTheBridgeIsListedDuplicatedAndDeleted() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		Instances instances = openInstances(library, "Inspection");
		Intent started = nextStarted(instances, Form.class);
		Form form = Robolectric.buildActivity(Form.class, started).setup().get();
		saveAndClose(form, "Visit-1", FILLED);

		shadowOf(instances).receiveResult(started, Activity.RESULT_CANCELED, null);
		ListView drafts = instances.findViewById(R.id.listDrafts);
		assertEquals(1, drafts.getAdapter().getCount());
		Instance draft = (Instance) drafts.getAdapter().getItem(0);
		assertEquals("Visit-1", draft.getName());
		File saved = new File(app().getCurrentUser().getPath(app()) + "/Inspection/drafts/" + draft.getPhysicalName() + "_template.xml");
		assertTrue(read(saved).contains("North"));

		drafts.performItemClick(null, 0, 0);
		nextStarted(instances, Form.class);
		assertEquals("Visit-1", Form.instance.getName());

		contextMenu(instances, drafts, 0, R.string.drafts_Export);
		File exported = new File(Environment.getExternalStorageDirectory(), "EllefenForms/Inspection/" + draft.getPhysicalName() + "/draft.xml");
		assertTrue(read(exported).contains("North"));

		contextMenu(instances, drafts, 0, R.string.drafts_Duplicate);
		assertEquals(2, drafts.getAdapter().getCount());
		assertEquals("Visit-1 (copy)", ((Instance) drafts.getAdapter().getItem(1)).getName());

		contextMenu(instances, drafts, 1, R.string.drafts_Delete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, drafts.getAdapter().getCount());
		assertEquals("Visit-1", ((Instance) drafts.getAdapter().getItem(0)).getName());
	}

	@Test
	public void uninstallKeepingDraftsKeepsThemForTheNextInstall() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		Instances instances = openInstances(library, "Inspection");
		Form form = Robolectric.buildActivity(Form.class, nextStarted(instances, Form.class)).setup().get();
		saveAndClose(form, "Visit-1", FILLED);
		refresh(library);
		String saved = String.format(app().getString(R.string.formsManager_instancesSaved), 1);
		assertEquals(saved, rowText(library, "Inspection"));

		ListView list = library.findViewById(R.id.forms_list);
		ListAdapter before = list.getAdapter();
		contextMenu(library, list, row(library, "Inspection"), R.string.formsManager_uninstallKeepDrafts);
		waitFor("the uninstall", () -> list.getAdapter() != before);
		assertEquals(app().getString(R.string.formsManager_newAppAvailable), rowText(library, "Inspection"));
		assertEquals(1, form(library, "Inspection").getInstancesCount());
		assertFalse(new File(app().getCurrentUser().getPath(app()) + "/Inspection/proxyOriginal.html").exists());

		install(library, "Inspection");
		assertEquals(saved, rowText(library, "Inspection"));
	}

	/** Leaving the form saves the draft each time, also after a pause that did not stop it. */
	@Test
	public void formIsSavedEachTimeItIsLeft() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		ActivityController<Form> screen = openNewDraftScreen(library, "Inspection");
		Form form = screen.get();
		JsInterface page = getField(form, "jsInterface");
		for (int pause = 1; pause <= 2; pause++) {
			screen.pause();
			assertTrue("saved at pause " + pause, form.performSave);
			assertEquals(0, page.showSaveDialog()); // the page's save asks the bridge, which lets it save
			screen.resume();
		}
	}

	/** The form's menu: Save reloads the page, which saves through the bridge; Back closes after the page saved again. */
	@Test
	public void formMenuSavesAndBackCloses() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		Form form = openNewDraft(library, "Inspection");
		WebView web = form.findViewById(R.id.webView);
		pageLoaded(web);
		JsInterface page = getField(form, "jsInterface");

		assertTrue(selectMenu(form, R.string.form_Save));
		assertTrue(page.isSavingInstance());
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/Inspection/proxy.html"));
		page.saveInstance("", "", "", false);
		pageLoaded(web);
		assertFalse(form.isFinishing());
		assertEquals("1", new EllefenDBAdapter(app()).getCountSavedInstances(app().getCurrentUser().getId()));

		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		page.saveInstance("", "", "", false);
		pageLoaded(web);
		assertTrue(form.isFinishing());
		assertEquals("1", new EllefenDBAdapter(app()).getCountSavedInstances(app().getCurrentUser().getId()));
	}

	/** Taps the installed form's row: the launcher opens Instances, built here as the system would. */
	static Instances openInstances(MyFormsLibrary library, String formName) {
		ListView list = library.findViewById(R.id.forms_list);
		list.performItemClick(null, row(library, formName), 0);
		return Robolectric.buildActivity(Instances.class, nextStarted(library, Instances.class)).setup().get();
	}

	/**
	 * Plays the page: the user fills it in; Back reloads the page with about:blank, whose unload
	 * handler saves the data and the draft through the bridge; the load ends and Form closes.
	 */
	static void saveAndClose(Form form, String name, String data) throws Exception {
		WebView web = form.findViewById(R.id.webView);
		pageLoaded(web);
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		JsInterface page = getField(form, "jsInterface");
		page.saveTemplateXml(data);
		page.saveInstance(name, "", "", false);
		pageLoaded(web);
		assertTrue(form.isFinishing());
	}

	/** What the WebView reports when a page has loaded. */
	private static void pageLoaded(WebView web) {
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu item with this title, selected as the user does. */
	static boolean selectMenu(Activity activity, int title) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(item);
				shadowOf(Looper.getMainLooper()).idle();
				return true;
			}
		}
		return false;
	}

	/** Refresh from the launcher's menu, until the list is shown again. */
	static void refresh(MyFormsLibrary library) {
		ListView list = library.findViewById(R.id.forms_list);
		ListAdapter before = list.getAdapter();
		assertTrue(selectMenu(library, R.string.formsManager_RefreshMenuItem));
		waitFor("the refresh", () -> list.getAdapter() != before);
	}

	/** A long press on the row, then the context menu's item with this title. */
	private static void contextMenu(Activity activity, ListView list, int position, int title) {
		shadowOf(Looper.getMainLooper()).idle();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		assertTrue(list.showContextMenu());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(activity.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(activity.getString(title) + " is not in the context menu");
	}

	private static String rowText(MyFormsLibrary library, String formName) {
		ListView list = library.findViewById(R.id.forms_list);
		return ((TextView) list.getAdapter().getView(row(library, formName), null, list)
				.findViewById(R.id.additionalData)).getText().toString();
	}

	private static java.util.List<String> names(MyFormsLibrary library) {
		ListView list = library.findViewById(R.id.forms_list);
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((ellefen.forms.formsManager.EllefenApplication) list.getAdapter().getItem(i)).getName());
		return names;
	}

	/** The web service stand-in reads a copy of its data folder from now on, which the test may change. */
	private File serveACopyOfTheData() throws Exception {
		webService();
		servedData = getField(webService, "dataDir");
		File copy = temp.newFolder("webservice");
		Path from = servedData.toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(from))
					Files.copy(p, copy.toPath().resolve(from.relativize(p)));
		}
		setField(webService, "dataDir", copy);
		return copy;
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
