package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.formsManager.Link;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.JsInterface;

/** Links into the app (OpenInstance) and the links history. */
public class LinksTest extends AppTest {

	@Before
	public void googleAccountOnDevice() {
		shadowOf(AccountManager.get(app())).addAccount(new Account("alice@example.com", "com.google"));
	}

	/** A new-draft link stops at the Now variant's click licence check, whose host cannot be reached. */
	@Test
	public void newLinkIsStoppedByTheClickLicenceCheck() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		installStored(library, "Inspection");

		OpenInstance screen = openLink("ellefen://new?app=Inspection&my:Site=North%20Yard");
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(drafts(library, "Inspection").isEmpty());
		assertTrue(ManagerInstances.getInstance(app()).getLinksHistory(0).isEmpty());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg != null && l.msg.contains("localhost.publisher.example")));
		// the link's field value went into the new draft's template before the check refused
		String template = read(new File(app().getCurrentUser().getPath(app()) + "/Inspection/template.xml"));
		assertTrue(template, template.contains("<my:Site>North Yard</my:Site>"));
	}

	@Test
	public void newLinkToAFormNotInstalledInstallsItFromTheLauncher() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		OpenInstance screen = openLink("ellefen://new?app=Inspection&my:Site=North%20Yard");
		Intent launcher = nextStarted(screen, MyFormsLibrary.class);
		assertTrue(screen.isFinishing());

		MyFormsLibrary again = Robolectric.buildActivity(MyFormsLibrary.class, launcher).setup().get();
		waitFor("Inspection installed", () -> listed(again) && form(again, "Inspection").getIsInstalled().equals("1"));
		assertNull(MyFormsLibrary.formToInstall);
	}

	@Test
	public void openJobLinkOpensTheDraft() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		installStored(library, "Inspection");
		Form form = openNewDraft(library, "Inspection");
		JsInterface page = getField(form, "jsInterface");
		page.saveInstance("North-Yard-visit", "", "", false);

		// the job value carries a four-character prefix before the draft's name
		OpenInstance screen = openLink("ellefen://open?app=Inspection&job=job:North-Yard-visit");
		nextStarted(screen, Form.class);
		assertEquals("North-Yard-visit", Form.instance.getName());
	}

	@Test
	public void grabLinkOpensTheJobInDispatch() throws Exception {
		sharePoint();
		MyFormsLibrary library = signIn("alice", "alice123");
		installStored(library, "Dispatch");

		OpenInstance screen = openLink("ellefen://grab?app=Dispatch&job=Job-1001");
		Intent started = nextStarted(screen, Dispatch.class);
		Dispatch dispatch = Robolectric.buildActivity(Dispatch.class, started).setup().get();
		// grabbing the job asks for the account of the SharePoint site
		answerCredentials(dispatch, "TEST\\spuser", "sppass", true);
		waitFor("the job opened", () -> startedLast(Form.class));
		nextStarted(dispatch, Form.class);
		assertEquals("Job-1001", Form.instance.getName());
	}

	@Test
	public void xmlFileBecomesADraftOfItsForm() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		installStored(library, "Inspection");
		File file = new File(Environment.getExternalStorageDirectory(), "North-Yard.xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<?ellefen-creator formGUID=\"7d3f6a2e-1c4b-4e8a-9f21-0a1b2c3d4e01\" name=\"Inspection\"?>\n"
				+ "<my:Inspection xmlns:my=\"http://forms.example/inspection\"><my:Site>North Yard</my:Site>"
				+ "<my:Inspector>Alice</my:Inspector><my:Date></my:Date><my:Notes></my:Notes></my:Inspection>").getBytes("UTF-8"));

		OpenInstance screen = openLink(Uri.fromFile(file), "text/xml");
		nextStarted(screen, Form.class);
		assertEquals("North-Yard", Form.instance.getName());
		List<Instance> drafts = drafts(library, "Inspection");
		assertEquals(1, drafts.size());
		assertEquals("North-Yard", drafts.get(0).getName());
	}

	@Test
	public void linksHistoryListsPinsOrdersAndClearsLinks() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		// the app stores a link when its new-draft link passes the licence check (OpenInstance)
		EllefenDBAdapter db = new EllefenDBAdapter(app());
		db.insertLink("Inspection", "ellefen://new?app=Inspection");
		Thread.sleep(5);
		db.insertLink("Expenses", "ellefen://new?app=Expenses");

		shadowOf(library).clickMenuItem(AppTest.<Integer>getStatic(MyFormsLibrary.class, "MENU_ITEM_LINKSHISTORY"));
		LinksHistory links = Robolectric.buildActivity(LinksHistory.class, nextStarted(library, LinksHistory.class)).setup().get();
		ListView history = links.findViewById(R.id.listHistory);
		ListView pinned = links.findViewById(R.id.listPinned);
		assertEquals("Expenses Inspection", names(history));
		assertEquals(View.GONE, pinned.getVisibility());

		tapPin(history, 1);
		assertEquals("Expenses", names(history));
		assertEquals("Inspection", names(pinned));
		assertEquals(View.VISIBLE, pinned.getVisibility());
		tapPin(pinned, 0);
		assertEquals("Expenses Inspection", names(history));

		shadowOf(links).clickMenuItem(LinksHistory.MENU_ITEM_ORDERBYDATE);
		assertEquals("Inspection Expenses", names(history));
		shadowOf(links).clickMenuItem(LinksHistory.MENU_ITEM_ORDERBYNAME);
		assertEquals("Expenses Inspection", names(history));

		row(history, 0).findViewById(R.id.link_history_url).performClick();
		Intent view = shadowOf(links).getNextStartedActivity();
		assertEquals("ellefen://new?app=Expenses", view.getDataString());
		assertEquals(OpenInstance.class.getName(), resolve(view).activityInfo.name);

		shadowOf(links).clickMenuItem(LinksHistory.MENU_ITEM_CLEAR);
		assertEquals("", names(history));
		assertTrue(ManagerInstances.getInstance(app()).getLinksHistory(0).isEmpty());
	}

	private static OpenInstance openLink(String link) {
		return openLink(Uri.parse(link), null);
	}

	/** Opens the link and waits until OpenInstance has processed it. */
	static OpenInstance openLink(Uri link, String type) {
		OpenInstance screen = showLink(link, type);
		waitForWorker(screen);
		return screen;
	}

	/**
	 * Shows the link as Android does: the VIEW intent resolves to OpenInstance, which asks for its
	 * permissions; the user allows them all, and the link goes on to be processed.
	 */
	static OpenInstance showLink(Uri link, String type) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(link, type);
		view.setClassName(app(), resolve(view).activityInfo.name);
		while (shadowOf(app()).getNextStartedActivity() != null)
			; // screens started before the link are not its outcome
		OpenInstance screen = Robolectric.buildActivity(OpenInstance.class, view).setup().get();
		String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
		shadowOf(screen).getNextStartedActivity(); // the permission dialog
		shadowOf(app()).grantPermissions(asked);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
		return screen;
	}

	/** Idles until OpenInstance's worker has ended: its progress dialog is shown, then dismissed. */
	static void waitForWorker(OpenInstance screen) {
		waitFor("the link processed", () -> {
			try {
				ProgressDialog progress = getField(screen, "progressDialog");
				return progress != null && !progress.isShowing();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	private static ResolveInfo resolve(Intent view) {
		ResolveInfo found = app().getPackageManager().resolveActivity(view, 0);
		assertEquals(OpenInstance.class.getName(), found.activityInfo.name);
		return found;
	}

	/** Installs the form from the launcher and waits until it is stored and listed anew. */
	static void installStored(MyFormsLibrary library, String formName) {
		ListView list = library.findViewById(R.id.forms_list);
		Object before = list.getAdapter();
		list.performItemClick(null, row(library, formName), 0);
		waitFor(formName + " stored", () -> list.getAdapter() != before);
	}

	static boolean startedLast(Class<?> screen) {
		Intent last = shadowOf(app()).peekNextStartedActivity();
		return last != null && new ComponentName(app(), screen).equals(last.getComponent());
	}

	private static List<Instance> drafts(MyFormsLibrary library, String formName) {
		return ManagerInstances.getInstance(app()).getInstances(form(library, formName), InstanceTypes.INSTANCE,
				app().getCurrentUser().getOrderDrafts());
	}

	private static boolean listed(MyFormsLibrary library) {
		ListView list = library.findViewById(R.id.forms_list);
		return list.getAdapter() != null && list.getAdapter().getCount() > 0;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static void tapPin(ListView list, int position) {
		row(list, position).findViewById(R.id.img_links).performClick();
	}

	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(i > 0 ? " " : "").append(((Link) list.getAdapter().getItem(i)).getFormName());
		return names.toString();
	}
}
