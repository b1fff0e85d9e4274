package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ellefen.forms.db.EllefenDBAdapter.InstanceTypes;
import ellefen.forms.instances.Instance;

/**
 * The Dispatch screen of the form Dispatch, whose jobs are the documents of the library
 * Jobs assigned to the signed-in user (the form list hands out the library's credentials).
 */
public class DispatchTest extends AppTest {

	/** Every test starts from the stand-in's own data: grabs check documents out. */
	@Before
	public void freshSharePoint() throws Exception {
		if (sharePoint != null) {
			sharePoint.stop();
			sharePoint = null;
		}
		sharePoint();
	}

	@Test
	public void listShowsTheJobsAssignedToTheUser() throws Exception {
		Dispatch dispatch = openDispatch();
		List<String> jobs = names(dispatch);
		assertEquals(3, jobs.size());
		assertTrue(jobs.containsAll(Arrays.asList("Job-1001", "Job-1002", "Job-1004")));
	}

	@Test
	public void grabbedJobOpensInFormAndIsCheckedInWhenSubmitted() throws Exception {
		Dispatch dispatch = openDispatch();
		jobsList(dispatch).performItemClick(null, names(dispatch).indexOf("Job-1001"), 0);
		answerSiteCredentials(dispatch);
		Intent started = waitUntilStartedForResult(dispatch, Form.class);
		assertEquals("TEST\\spuser", sharePoint.getCheckoutUser("Jobs", "Job-1001.xml"));
		assertEquals("Job-1001", Form.instance.getName());
		String formPath = app().getCurrentUser().getPath(dispatch) + "/Dispatch";
		assertTrue(read(new File(formPath + "/template.xml")).contains("North Yard Ltd"));

		Form form = Robolectric.buildActivity(Form.class, started).setup().get();
		String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><my:Dispatch xmlns:my=\"http://forms.example/dispatch\">"
				+ "<my:Title>Job 1001</my:Title><my:Customer>North Yard Ltd</my:Customer><my:Status>Closed</my:Status>"
				+ "<my:Report>Gate rehung</my:Report></my:Dispatch>";
		AtomicInteger result = new AtomicInteger(-2);
		pageSubmits(submitFromMenu(form), sharePoint.getSiteUrl() + "/Jobs", "yes", "Job-1001", report, result);
		waitFor("the job checked in", () -> sharePoint.getCheckoutUser("Jobs", "Job-1001.xml") == null);
		assertEquals(1, result.get());
		assertTrue(read(sharePoint.getDocument("Jobs", "Job-1001.xml")).contains("Gate rehung"));
	}

	@Test
	public void discardReleasesTheCheckout() throws Exception {
		Dispatch dispatch = openDispatch();
		contextMenu(dispatch, "Job-1002", Dispatch.MENU_ITEM_GRAB);
		answerSiteCredentials(dispatch);
		waitFor("the job grabbed", () -> isLocal(dispatch, "Job-1002"));
		assertEquals("TEST\\spuser", sharePoint.getCheckoutUser("Jobs", "Job-1002.xml"));

		contextMenu(dispatch, "Job-1002", Dispatch.MENU_ITEM_DISCARD);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the checkout released", () -> sharePoint.getCheckoutUser("Jobs", "Job-1002.xml") == null);
		waitFor("the job listed as remote again", () -> names(dispatch).contains("Job-1002") && !isLocal(dispatch, "Job-1002"));
	}

	@Test
	public void grabAllThenExport() throws Exception {
		Dispatch dispatch = openDispatch();
		shadowOf(dispatch).clickMenuItem(Dispatch.MENU_ITEM_GRAB_ALL);
		answerSiteCredentials(dispatch);
		waitFor("every job grabbed", () -> names(dispatch).stream().allMatch(job -> isLocal(dispatch, job)));
		for (String job : Arrays.asList("Job-1001", "Job-1002", "Job-1004"))
			assertEquals("TEST\\spuser", sharePoint.getCheckoutUser("Jobs", job + ".xml"));

		contextMenu(dispatch, "Job-1004", Dispatch.MENU_ITEM_EXPORTTOSDCARD);
		Instance job = item(dispatch, "Job-1004");
		File exported = new File(Environment.getExternalStorageDirectory(), "EllefenForms/Dispatch/" + job.getPhysicalName() + "/draft.xml");
		assertTrue(read(exported).contains("North Yard Ltd"));
	}

	/**
	 * The site asks for the O365 sign-in and the user closes its popup, which gives no answer: the
	 * grab gives up and the list is loaded again.
	 */
	@Test
	public void closedO365PopupEndsTheGrab() throws Exception {
		Dispatch dispatch = openDispatch();
		app().getCurrentUser().setO365BrowserAuthentication(true);
		sharePoint.setAuthMode("Forms");
		try {
			ListAdapter before = jobsList(dispatch).getAdapter();
			contextMenu(dispatch, "Job-1002", Dispatch.MENU_ITEM_GRAB);
			shadowOf(dispatch).receiveResult(waitUntilStartedForResult(dispatch, O365Browser.class), Activity.RESULT_CANCELED, null);
			waitFor("the list loaded again", () -> jobsList(dispatch).getAdapter() != before);
		} finally {
			sharePoint.setAuthMode("Windows");
		}
	}

	/** Opened with nobody signed in (the process was restarted), the job screens hand over to the launcher and close. */
	@Test
	public void withNobodySignedInTheJobScreensClose() {
		for (Class<? extends Activity> screen : Arrays.asList(Dispatch.class, GoogleWorkflow.class)) {
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).create();
			assertTrue(controller.get().isFinishing());
			assertEquals(MyFormsLibrary.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
			controller.destroy();
		}
	}

	/** Signs in, installs the dispatch form and taps its row: the launcher opens Dispatch, which loads the jobs. */
	private static Dispatch openDispatch() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Dispatch");
		((ListView) library.findViewById(R.id.forms_list)).performItemClick(null, row(library, "Dispatch"), 0);
		Dispatch dispatch = Robolectric.buildActivity(Dispatch.class, nextStarted(library, Dispatch.class)).setup().get();
		waitFor("the jobs list", () -> jobsList(dispatch).getAdapter() != null && !jobsList(dispatch).getAdapter().isEmpty());
		return dispatch;
	}

	/**
	 * A download asks for the site's credentials (copy.asmx is keyed by the site's URL, the form
	 * list hands out those of the library): the user gives them and keeps them.
	 */
	private static void answerSiteCredentials(Dispatch dispatch) {
		answerCredentials(dispatch, "TEST\\spuser", "sppass", true);
	}

	private static ListView jobsList(Dispatch dispatch) {
		return dispatch.findViewById(R.id.listJobs);
	}

	private static List<String> names(Dispatch dispatch) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < jobsList(dispatch).getAdapter().getCount(); i++)
			names.add(((Instance) jobsList(dispatch).getAdapter().getItem(i)).getName());
		return names;
	}

	private static Instance item(Dispatch dispatch, String job) {
		return (Instance) jobsList(dispatch).getAdapter().getItem(names(dispatch).indexOf(job));
	}

	private static boolean isLocal(Dispatch dispatch, String job) {
		return item(dispatch, job).getInstanceType().equals(InstanceTypes.INSTANCE);
	}

	/** Long-press on the job's row, then the context menu's item. */
	private static void contextMenu(Dispatch dispatch, String job, int menuItem) {
		ListView list = jobsList(dispatch);
		list.getOnItemLongClickListener().onItemLongClick(list, null, names(dispatch).indexOf(job), 0);
		dispatch.onContextItemSelected(new RoboMenuItem(menuItem));
	}
}
