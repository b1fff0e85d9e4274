package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Hashtable;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Link;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.user.CurrentUser;

/**
 * The SQLite schema and queries (res/values/sql.xml) under sign-in, the forms list,
 * drafts, outbox, history and links history, through the app's own data classes.
 */
public class DataLayerTest extends AppTest {

	private EllefenDBAdapter db;

	@Before
	public void openDatabase() {
		db = new EllefenDBAdapter(app());
	}

	/** The rule Login's offline path and the refresh rest on: the stored user signs in again offline. */
	@Test
	public void storedUserSignsInOffline() {
		CurrentUser alice = new CurrentUser("1", "alice", "Alice Test", "Test Org", "admin@example.com");
		alice.setPassword("alice123");
		alice.updateInfo(app(), true);

		assertTrue(new CurrentUser("alice", "alice123").offlineLogin(app()));
		assertFalse(new CurrentUser("alice", "wrong").offlineLogin(app()));
		CurrentUser offline = new CurrentUser("alice", "alice123");
		offline.updateOfflineInfo(app());
		assertEquals("1", offline.getId());
		CurrentUser last = CurrentUser.getLastUserLogged(app());
		assertEquals("alice", last.getUserName());
		assertEquals("alice123", last.getPassword());
	}

	/** A refresh stores the server's forms; the list shows them, an update, and drops a withdrawn form. */
	@Test
	public void formsListFollowsTheServer() {
		Hashtable<String, EllefenApplication> server = serverForms("1.0.0", "101", "Inspection", "102", "Dispatch");
		db.updateForms("1", server);
		EllefenApplication inspection = server.get("101");
		assertNotNull(inspection.getId());
		Hashtable<String, EllefenApplication> listed = db.getFormsForUser("1");
		assertEquals(2, listed.size());
		assertEquals("Inspection", listed.get(inspection.getId()).getName());
		assertEquals("0", listed.get(inspection.getId()).getIsInstalled());
		assertEquals("1.0.0", listed.get(inspection.getId()).getServerVersion());

		inspection.setIsInstalled("1");
		inspection.setVersion("1.0.0");
		inspection.setSubmitType(Form.SubmitTypes.SUBMIT_TYPE_EMAIL);
		inspection.setOnAfterSubmitEvent(Form.OnAfterSubmitEvent.CLOSE);
		db.setInstalledForm("1", inspection);

		// next refresh: Inspection has a new version, Dispatch is withdrawn
		Hashtable<String, EllefenApplication> next = serverForms("1.0.1", "101", "Inspection");
		db.updateForms("1", next);
		assertEquals("1", next.get("101").getIsInstalled());
		assertEquals(inspection.getId(), next.get("101").getId());
		listed = db.getFormsForUser("1");
		assertEquals(1, listed.size());
		EllefenApplication row = listed.get(inspection.getId());
		assertEquals("1.0.0", row.getVersion());
		assertEquals("1.0.1", row.getServerVersion());
		assertTrue(row.isUpdateable());
		assertEquals(Form.SubmitTypes.SUBMIT_TYPE_EMAIL, row.getSubmitType());
		assertEquals(Form.OnAfterSubmitEvent.CLOSE, row.getOnAfterSubmitEvent());
	}

	/** Drafts are named and counted; a failed submit moves a draft to the outbox list. */
	@Test
	public void draftsAndOutbox() {
		CurrentUser alice = new CurrentUser("1", "alice", "Alice Test", "Test Org", "admin@example.com");
		app().setCurrentUser(alice);
		EllefenApplication form = storedForm();
		ManagerInstances manager = ManagerInstances.getInstance(app());
		Instance first = saveDraft(form, manager, "p1");
		saveDraft(form, manager, "p2");
		Instance third = saveDraft(form, manager, "p3");
		assertEquals("draft_00", first.getName());
		assertEquals("draft_02", third.getName());
		assertEquals("3", db.getCountSavedInstances("1"));
		assertEquals("0", db.getCountInstancesToSubmit("1"));
		assertEquals(3, db.getFormsForUser("1").get(form.getId()).getInstancesCount());

		manager.markInstance(first.getId(), InstanceTypes.FAILED_INSTANCE);
		assertEquals("2", db.getCountSavedInstances("1"));
		assertEquals("1", db.getCountInstancesToSubmit("1"));
		ArrayList<Object> outbox = manager.getFormsWithSubmittedInstances();
		assertEquals(2, outbox.size());
		assertEquals("Inspection", ((EllefenApplication) outbox.get(0)).getName());
		Instance failed = (Instance) outbox.get(1);
		assertEquals("draft_00", failed.getName());
		assertEquals("p1", failed.getPhysicalName());
		assertEquals(InstanceTypes.FAILED_INSTANCE, failed.getInstanceType());
	}

	/** The submit history and the links history, with pin and unpin, and their clearing. */
	@Test
	public void historyAndLinksHistory() {
		EllefenApplication form = storedForm();
		ManagerInstances manager = ManagerInstances.getInstance(app());
		db.insertStatisticsWithHistory("draft_00", form.getId(), "EMAIL", "Submitted",
				Usage.UsageAction.SUBMIT_SUCCESSFULLY);
		ArrayList<Object> history = manager.getHistory("1", 0);
		assertEquals(1, history.size());
		Usage entry = (Usage) history.get(0);
		assertEquals("draft_00", entry.getName());
		assertEquals("Inspection", entry.getFormName());
		assertEquals("EMAIL", entry.getSubmitType());
		assertEquals("Submitted", entry.getComment());
		assertEquals("4#", db.getStatistics("1").getAction());
		manager.clearHistory("1");
		assertEquals(0, manager.getHistory("1", 0).size());

		db.insertLink("Inspection", "ellefen://new?app=Inspection");
		db.insertLink("Inspection", "ellefen://new?app=Inspection");
		db.insertLink("Dispatch", "ellefen://grab?app=Dispatch&job=Job-1001");
		ArrayList<Link> links = manager.getLinksHistory(0);
		assertEquals(2, links.size());
		assertEquals("Dispatch", links.get(0).getFormName());
		Link pinned = links.get(1);
		db.updatePinnedLink(pinned.getId(), 1);
		assertEquals(1, manager.getLinksHistory(0).size());
		assertEquals("ellefen://new?app=Inspection", manager.getPinnedLinksHistory(0).get(0).getUrl());
		db.updatePinnedLink(pinned.getId(), 0);
		assertEquals(0, manager.getPinnedLinksHistory(0).size());
		assertEquals(2, manager.getLinksHistory(0).size());
		manager.clearLinksHistory();
		assertEquals(0, manager.getLinksHistory(0).size());
	}

	private static Hashtable<String, EllefenApplication> serverForms(String version, String... idsAndNames) {
		Hashtable<String, EllefenApplication> forms = new Hashtable<>();
		for (int i = 0; i < idsAndNames.length; i += 2) {
			EllefenApplication form = new EllefenApplication();
			form.setFormId(idsAndNames[i]);
			form.setName(idsAndNames[i + 1]);
			form.setServerVersion(version);
			forms.put(idsAndNames[i], form);
		}
		return forms;
	}

	/** The Inspection form row of user 1, as a refresh stores it. */
	private EllefenApplication storedForm() {
		Hashtable<String, EllefenApplication> server = serverForms("1.0.0", "101", "Inspection");
		db.updateForms("1", server);
		return server.get("101");
	}

	private static Instance saveDraft(EllefenApplication form, ManagerInstances manager, String physicalName) {
		Instance draft = new Instance(form, manager);
		draft.setNew(true);
		draft.generatedName();
		draft.setPhysicalName(physicalName);
		draft.save(app().getFilesDir() + "/Inspection");
		assertFalse(draft.isNew());
		return draft;
	}
}
