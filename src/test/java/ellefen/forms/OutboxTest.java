package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.jsInterface.JsInterface;

/**
 * A draft submitted while offline waits in the Outbox (launcher menu -> Outbox),
 * which sends everything, edits a row's credentials, opens, deletes and exports it; the
 * connection monitor sends the Outbox when the connection returns; History lists what was
 * submitted and clears.
 */
public class OutboxTest extends AppTest {

	private final List<ActivityController<?>> screens = new ArrayList<>();

	/** Outbox and History stay listeners of the app's submits until they are destroyed. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens)
			screen.pause().stop().destroy();
	}

	@Test
	public void offlineDraftIsSentWhenTheConnectionReturns() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Expenses");
		submitOffline(library, "Expenses", "Claim-20");
		Outbox outbox = open(library, "MENU_ITEM_OUTBOX", Outbox.class);
		assertEquals("Outbox (1)", outbox.getTitle().toString());
		assertEquals(List.of("Claim-20"), names(outbox));

		int before = webService.getSentMails().size();
		setOnline(true);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor("the mail", () -> webService.getSentMails().size() > before);
		assertEquals(List.of("Claim-20.pdf", "Claim-20.xml"), webService.getSentMails().get(before).attachmentNames);
		waitFor("the outbox emptied", () -> names(outbox).isEmpty());
	}

	@Test
	public void outboxSendSubmitsEveryDraft() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Expenses");
		submitOffline(library, "Expenses", "Claim-21");
		submitOffline(library, "Expenses", "Claim-22");
		setOnline(true);
		Outbox outbox = open(library, "MENU_ITEM_OUTBOX", Outbox.class);
		assertEquals(List.of("Claim-21", "Claim-22"), names(outbox));

		int before = webService.getSentMails().size();
		shadowOf(outbox).clickMenuItem(Outbox.MENU_ITEM_SEND);
		waitFor("both mails", () -> webService.getSentMails().size() == before + 2);
		waitFor("the outbox emptied", () -> names(outbox).isEmpty());
	}

	@Test
	public void credentialsEditedInTheOutboxAreStored() throws Exception {
		sharePoint();
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		String formsLibrary = "http://localhost:8081/sites/test/Forms"; // as info.xml names it, with capitals
		// a first draft submitted online, its credentials saved when asked
		Form form = openNewDraft(library, "Inspection");
		JsInterface page = submitFromMenu(form, "DAVAdapterSubmit", formsLibrary, "Yard-1", "<inspection><site>Yard 1</site></inspection>");
		PageCall<Integer> submit = onPage(page::submitInstance);
		answerCredentials(form, "TEST\\spuser", "sppass", true);
		waitFor("the first draft submitted", () -> submitted("Yard-1"));
		assertEquals(1, (int) submit.result());
		// the next one, offline, waits in the outbox with those credentials; the user changes them there
		submitOffline(library, "Inspection", "Yard-2");
		Outbox outbox = open(library, "MENU_ITEM_OUTBOX", Outbox.class);
		contextMenu(outbox, "Yard-2", "MENUITEM_EDIT_CREDENTIALS");
		ShadowActivity.IntentForResult asked = startedForResult(outbox, "the credentials screen",
				intent -> intent.getComponent().getClassName().equals(Credentials.class.getName()));
		Credentials screen = Robolectric.buildActivity(Credentials.class, asked.intent).setup().get();
		assertEquals("TEST\\spuser", ((EditText) screen.findViewById(R.id.credentials_editUserName)).getText().toString());
		((EditText) screen.findViewById(R.id.credentials_editUserName)).setText("TEST\\alice");
		((EditText) screen.findViewById(R.id.credentials_editPassword)).setText("alice-sp1");
		screen.findViewById(R.id.btnCredentialsOK).performClick();
		shadowOf(outbox).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

		assertEquals("TEST\\alice", row(outbox, "Yard-2").getCredentials().getUserName());
		String formId = row(outbox, "Yard-2").getEllefenApp().getFormId();
		assertEquals("TEST\\alice", ManagerInstances.getInstance(app()).retrieveCredentials(formId, formsLibrary).getUserName());
	}

	@Test
	public void outboxRowIsExportedOpenedAndDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Expenses");
		submitOffline(library, "Expenses", "Claim-23");
		submitOffline(library, "Expenses", "Claim-24");
		Outbox outbox = open(library, "MENU_ITEM_OUTBOX", Outbox.class);

		Instance exported = row(outbox, "Claim-23");
		contextMenu(outbox, "Claim-23", "MENU_ITEM_EXPORTTOSDCARD");
		File copy = new File(Environment.getExternalStorageDirectory(),
				"EllefenForms/Claim-23/" + exported.getPhysicalName() + "/draftToSubmit.xml");
		assertTrue(copy.getPath(), copy.exists());

		contextMenu(outbox, "Claim-23", "MENUITEM_OPEN_INSTANCE");
		startedForResult(outbox, "the form", intent -> intent.getComponent().getClassName().equals(Form.class.getName()));
		assertEquals("Claim-23", Form.instance.getName());
		assertEquals(List.of("Claim-24"), names(outbox));

		contextMenu(outbox, "Claim-24", "MENUITEM_DELETE_INSTANCE");
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the row deleted", () -> names(outbox).isEmpty());
	}

	@Test
	public void historyListsWhatWasSubmittedAndClears() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Expenses");
		submitOffline(library, "Expenses", "Claim-25");
		setOnline(true);
		Outbox outbox = open(library, "MENU_ITEM_OUTBOX", Outbox.class);
		shadowOf(outbox).clickMenuItem(Outbox.MENU_ITEM_SEND);
		waitFor("the outbox emptied", () -> names(outbox).isEmpty());

		shadowOf(outbox).clickMenuItem(Outbox.MENU_ITEM_HISTORY);
		History history = start(Robolectric.buildActivity(History.class, nextStarted(outbox, History.class)));
		ListView list = history.findViewById(R.id.listHistory);
		assertEquals("Claim-25", ((Usage) list.getAdapter().getItem(0)).getName());
		shadowOf(history).clickMenuItem(History.MENU_ITEM_CLEAR);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, ManagerInstances.getInstance(app()).getHistory(app().getCurrentUser().getId(), 0).size());
	}

	/** A new draft of the form submitted from its menu while the device has no network. */
	private static void submitOffline(MyFormsLibrary library, String formName, String name) throws Exception {
		setOnline(false);
		Form form = openNewDraft(library, formName);
		String xml = "<draft><name>" + name + "</name></draft>";
		JsInterface page = formName.equals("Expenses") ? submitFromMenu(form, "EMailSubmit", "", name, xml)
				: submitFromMenu(form, "DAVAdapterSubmit", "http://localhost:8081/sites/test/Forms", name, xml);
		PageCall<Integer> submit = onPage(page::submitInstance);
		waitFor("the page's submit call", submit::isDone);
		assertEquals(1, (int) submit.result());
	}

	private static void setOnline(boolean online) {
		ConnectivityManager network = app().getSystemService(ConnectivityManager.class);
		shadowOf(network).setActiveNetworkInfo(!online ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A screen opened from the launcher's menu item of that name. */
	private <T extends android.app.Activity> T open(MyFormsLibrary library, String menuItem, Class<T> screen) throws Exception {
		shadowOf(library).clickMenuItem(getStatic(MyFormsLibrary.class, menuItem));
		return start(Robolectric.buildActivity(screen, nextStarted(library, screen)));
	}

	private <T extends android.app.Activity> T start(ActivityController<T> screen) {
		screens.add(screen);
		return screen.setup().get();
	}

	/** The drafts the Outbox lists (its rows are forms, each followed by its drafts). */
	private static List<String> names(Outbox outbox) {
		List<String> names = new ArrayList<>();
		ListView list = outbox.findViewById(R.id.listSubmittedDrafts);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Instance)
				names.add(((Instance) list.getAdapter().getItem(i)).getName());
		return names;
	}

	private static Instance row(Outbox outbox, String name) {
		ListView list = outbox.findViewById(R.id.listSubmittedDrafts);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Instance && ((Instance) list.getAdapter().getItem(i)).getName().equals(name))
				return (Instance) list.getAdapter().getItem(i);
		throw new AssertionError(name + " is not in the outbox");
	}

	/** A long press on the row, then the context menu's item of that name. */
	private static void contextMenu(Outbox outbox, String name, String item) throws Exception {
		ListView list = outbox.findViewById(R.id.listSubmittedDrafts);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == row(outbox, name))
				list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
		outbox.onContextItemSelected(new RoboMenuItem((int) getStatic(Outbox.class, item)));
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}
}
