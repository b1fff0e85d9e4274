package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.instances.ProcessInstanceListener;
import ellefen.forms.jsInterface.JsInterface;
import ellefen.forms.user.CurrentUser;
import ellefen.stubs.sharepoint.SharePointStandIn;
import ellefen.stubs.webservice.WebServiceStandIn;

/**
 * Base of the app's tests. Robolectric gives each test a new Application and data folder but keeps
 * static fields, so the app's static state (database handle, singletons, connectivity) is reset
 * before each test. The stand-ins start once, on the ports the app's data names: the web service
 * on 443 (EllefenWebService always uses 443), SharePoint on 8081.
 */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/**
	 * Robolectric with org.apache.http taken from the class path: inside the sandbox Android's old
	 * copies of some httpclient classes would meet httpclient 4.5's, and an HTTPS request through
	 * DefaultHttpClient fails with IncompatibleClassChangeError.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	protected static WebServiceStandIn webService;
	protected static SharePointStandIn sharePoint;

	@Before
	public void resetAppState() throws Exception {
		setStatic(EllefenDBAdapter.class, "mdbHelper", null);
		setStatic(EllefenDBAdapter.class, "ellefenDatabase", null);
		setStatic(ManagerInstances.class, "managerInstances", null);
		setStatic(ManagerInstances.class, "submitInProgress", false);
		setStatic(BulkSubmit.class, "bulkSubmit", null);
		TimerTask retry = getStatic(ConnectionMonitor.class, "timerTask");
		if (retry != null)
			retry.cancel();
		setStatic(ConnectionMonitor.class, "timerTask", null);
		setStatic(ConnectionMonitor.class, "isConnectedFlag", -1);
		setStatic(ConnectionMonitor.class, "isConnected", false);
		setStatic(ConnectionMonitor.class, "oldStatusConnected", false);
		setStatic(ConnectionMonitor.class, "certificateIssue", false);
		((ArrayList<?>) getStatic(ConnectionMonitor.class, "statusListenerList")).clear();
		((ArrayList<?>) getStatic(ManagerInstances.class, "processList")).clear();
		MyFormsLibrary.formToInstall = null;
		Form.instance = null;
		// A device has an id (the app's password key is made from it); Robolectric's has none.
		android.provider.Settings.System.putString(app().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
	}

	/** The app's web service stand-in, started on first use. */
	protected static WebServiceStandIn webService() throws Exception {
		if (webService == null) {
			webService = new WebServiceStandIn();
			webService.start(443, new File("stubs/data/webservice"),
					RuntimeEnvironment.getApplication().getString(R.string.hashCodeKey));
		}
		return webService;
	}

	/** The SharePoint stand-in (site http://localhost:8081/sites/test), started on first use. */
	protected static SharePointStandIn sharePoint() throws Exception {
		if (sharePoint == null) {
			sharePoint = new SharePointStandIn();
			sharePoint.start(8081, new File("stubs/data/sharepoint"));
		}
		return sharePoint;
	}

	protected static GlobalVariables app() {
		return (GlobalVariables) RuntimeEnvironment.getApplication();
	}

	/**
	 * Signs in through the launcher as a user does: MyFormsLibrary starts Login, the sign-in form
	 * is answered, Login's result returns to the launcher, which refreshes the forms from the web
	 * service. Returns the launcher once the refresh has ended.
	 */
	protected static MyFormsLibrary signIn(String userName, String password) throws Exception {
		webService();
		MyFormsLibrary library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		Intent login = shadowOf(library).getNextStartedActivityForResult().intent;
		CurrentUser user = new CurrentUser(userName, password);
		if (!user.onlineLogin(app()))
			fail("sign-in refused: " + user.getMessageLogin());
		user.retrieveSettings(app());
		app().setCurrentUser(user);
		Intent result = new Intent().putExtra(Utils.SAVEPASSWORD, "1");
		shadowOf(library).receiveResult(login, Login.LOGIN_SUCCESS, result);
		waitFor("the forms list", () -> user.getId() != null && listed(library));
		shadowOf(library).clearNextStartedActivities();
		return library;
	}

	private static boolean listed(MyFormsLibrary library) {
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		return list.getAdapter() != null && list.getAdapter().getCount() > 0;
	}

	/** The position of the form's row in the launcher's list; fails when it is not listed. */
	protected static int row(MyFormsLibrary library, String formName) {
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((EllefenApplication) list.getAdapter().getItem(i)).getName().equals(formName))
				return i;
		fail(formName + " is not in the forms list");
		return -1;
	}

	protected static EllefenApplication form(MyFormsLibrary library, String formName) {
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		return (EllefenApplication) list.getAdapter().getItem(row(library, formName));
	}

	/**
	 * Taps the form's row: the launcher installs it from the web service, and lists the forms
	 * again from the database once the installer has stored it.
	 */
	protected static void install(MyFormsLibrary library, String formName) {
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		android.widget.ListAdapter before = list.getAdapter();
		list.performItemClick(null, row(library, formName), 0);
		waitFor(formName + " installed", () -> list.getAdapter() != before
				&& form(library, formName).getIsInstalled().equals("1"));
	}

	/**
	 * Opens a new draft of an installed form the user's way: its row opens Instances, which opens
	 * Form at once when the form has no drafts.
	 */
	protected static Form openNewDraft(MyFormsLibrary library, String formName) {
		return openNewDraftScreen(library, formName).get();
	}

	/** As openNewDraft, with the controller that drives the Form's lifecycle. */
	protected static ActivityController<Form> openNewDraftScreen(MyFormsLibrary library, String formName) {
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		list.performItemClick(null, row(library, formName), 0);
		Intent drafts = nextStarted(library, Instances.class);
		Instances instances = Robolectric.buildActivity(Instances.class, drafts).setup().get();
		Intent form = nextStarted(instances, Form.class);
		return Robolectric.buildActivity(Form.class, form).setup();
	}

	/**
	 * Signs in as alice, installs the form and opens a new draft of it the user's way; the screens
	 * started so far (Login, Form) are forgotten, they are not the page's.
	 */
	protected static Form openDraft(String formName) throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, formName);
		Form form = openNewDraft(library, formName);
		while (shadowOf(form).getNextStartedActivityForResult() != null)
			;
		shadowOf(form).clearNextStartedActivities(); // the host keeps one list: forget those that led here
		return form;
	}

	/** Menu Submit, confirmed: Form loads about:blank, whose unload handler the test then plays. */
	protected static JsInterface submitFromMenu(Form form) throws Exception {
		shadowOf(form).clickMenuItem(Form.MENU_ITEM_SUBMIT);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		JsInterface page = getField(form, "jsInterface");
		assertTrue(page.isSubmittingInstance());
		return page;
	}

	protected interface PageAction {
		void run() throws Exception;
	}

	protected static PageCall<Void> onPage(PageAction action) {
		return onPage(() -> {
			action.run();
			return null;
		});
	}

	/** Calls the bridge as the page does, on a thread of its own with a Looper, like WebView's JavaBridge thread. */
	protected static <T> PageCall<T> onPage(Callable<T> call) {
		PageCall<T> pageCall = new PageCall<>(call);
		pageCall.start();
		return pageCall;
	}

	protected static final class PageCall<T> extends Thread {
		private final Callable<T> call;
		private volatile boolean done;
		private volatile T result;
		private volatile Throwable error;

		PageCall(Callable<T> call) {
			super("JavaBridge");
			this.call = call;
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				result = call.call();
			} catch (Throwable e) {
				error = e;
			} finally {
				done = true;
			}
		}

		/** Whether the call has returned (or thrown). */
		boolean isDone() {
			return done;
		}

		/** Runs the main looper until the bridge call waits (for a screen, a fix, a sensor) or returns. */
		void waiting() {
			showWhereItWaits(() -> waitFor("the page's call to wait", () -> done || getState() == Thread.State.WAITING));
		}

		/** Drives the main looper until the call returns; its value as the page receives it. */
		T result() {
			showWhereItWaits(() -> waitFor("the page's call to return", () -> done));
			if (error != null)
				throw new AssertionError(error);
			return result;
		}

		private void showWhereItWaits(Runnable wait) {
			try {
				wait.run();
			} catch (AssertionError e) {
				Throwable where = new Throwable("the page's call waits here");
				where.setStackTrace(getStackTrace());
				e.initCause(where);
				throw e;
			}
		}
	}

	/**
	 * Fills in the Credentials screen the app started on the host while its worker waits, taps OK
	 * and hands the screen's result back to the host, as Android does.
	 */
	protected static void answerCredentials(Activity host, String userName, String password, boolean save) {
		waitFor("the credentials prompt", () -> shadowOf(host).peekNextStartedActivityForResult() != null && waitingForCredentials());
		ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Credentials.class.getName(), asked.intent.getComponent().getClassName());
		Credentials prompt = Robolectric.buildActivity(Credentials.class, asked.intent).setup().get();
		((EditText) prompt.findViewById(R.id.credentials_editUserName)).setText(userName);
		((EditText) prompt.findViewById(R.id.credentials_editPassword)).setText(password);
		((CheckBox) prompt.findViewById(R.id.credentials_saveCheckBox)).setChecked(save);
		prompt.findViewById(R.id.btnCredentialsOK).performClick();
		assertTrue(prompt.isFinishing());
		shadowOf(host).receiveResult(asked.intent, shadowOf(prompt).getResultCode(), shadowOf(prompt).getResultIntent());
	}

	/** Whether a worker of the app waits in a getCredentials for the prompt's answer. */
	protected static boolean waitingForCredentials() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
			if (t.getKey().getState() == Thread.State.WAITING)
				for (StackTraceElement e : t.getValue())
					if (e.getMethodName().equals("getCredentials") && e.getClassName().startsWith("ellefen.forms."))
						return true;
		return false;
	}

	/** The screen the activity (or a worker of it) started for its result, checked to be of the given class. */
	protected static ShadowActivity.IntentForResult startedForResult(Activity from, Class<?> expected) {
		ShadowActivity.IntentForResult started = startedForResult(from);
		if (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(expected.getName()))
			fail("expected " + expected.getSimpleName() + " to start, got " + started.intent);
		return started;
	}

	/** The other app the activity started for its result, checked by the action it asked for. */
	protected static ShadowActivity.IntentForResult startedForResult(Activity from, String action) {
		ShadowActivity.IntentForResult started = startedForResult(from);
		assertEquals(action, started.intent.getAction());
		return started;
	}

	private static ShadowActivity.IntentForResult startedForResult(Activity from) {
		waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
		return shadowOf(from).getNextStartedActivityForResult();
	}

	/**
	 * Waits until the next screen started for a result (by a worker of the app) is the given one,
	 * and takes its intent.
	 */
	protected static Intent waitUntilStartedForResult(Activity from, Class<?> screen) {
		waitFor(screen.getSimpleName() + " started", () -> shadowOf(from).peekNextStartedActivityForResult() != null
				&& shadowOf(from).peekNextStartedActivityForResult().intent.getComponent().getClassName().equals(screen.getName()));
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	/** The next screen started for a result that is the one wanted (earlier ones are passed over). */
	protected static ShadowActivity.IntentForResult startedForResult(Activity from, String what, Predicate<Intent> wanted) {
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

	/** The stand-in's item of the list Requests with this title, or null. */
	protected static Map<String, String> requestItem(String title) {
		for (Map<String, String> item : sharePoint.getListItems("Requests"))
			if (title.equals(item.get("Title")))
				return item;
		return null;
	}

	/**
	 * Menu Submit, confirmed: Form loads about:blank and the page's unload handler saves the draft
	 * with the file to submit (and its print view) and sets the connection, as info.xml names it.
	 */
	protected static JsInterface submitFromMenu(Form form, String type, String url, String name, String xml) throws Exception {
		JsInterface page = submitFromMenu(form);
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

	/** The page's default DAVAdapterSubmit: it saves the instance, then submits on the JS thread. */
	protected static PageCall<Void> pageSubmits(JsInterface page, String url, String overwrite, String name, String xml, AtomicInteger result) {
		page.setSubmitUrl(url);
		page.setSubmitType(Form.SUBMIT_SHAREPOINT);
		page.setOverwriteAllowed(overwrite);
		page.setDefaultSubmit("yes");
		page.saveInstanceToSubmit(xml);
		page.saveInstance(name, "", "", true);
		return onPage(() -> result.set(page.submitInstance()));
	}

	protected static String read(File file) throws Exception {
		assertNotNull(file);
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected static boolean submitted(String draftName) {
		return timesInHistory(draftName) > 0;
	}

	protected static long timesInHistory(String draftName) {
		return ManagerInstances.getInstance(app()).getHistory(app().getCurrentUser().getId(), 0).stream()
				.filter(row -> ((Usage) row).getName().equals(draftName)).count();
	}

	/** Counts the ends of the app's submits, as Outbox and History hear of them. */
	protected static AtomicInteger submitsEnded() {
		AtomicInteger ended = new AtomicInteger();
		ManagerInstances.addProcessInstance(new ProcessInstanceListener() {
			public void onSubmitInstace() {
			}

			public void onFinishSubmit() {
				ended.incrementAndGet();
			}
		});
		return ended;
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	protected static void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the given one started, checked to be of the given class. */
	protected static Intent nextStarted(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(expected.getName()))
			fail("expected " + expected.getSimpleName() + " to start, got " + intent);
		return intent;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T getStatic(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(null);
	}

	protected static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@SuppressWarnings("unchecked")
	protected static <T> T getField(Object owner, String name) throws Exception {
		Class<?> type = owner.getClass();
		while (true) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(owner);
			} catch (NoSuchFieldException e) {
				type = type.getSuperclass();
				if (type == null)
					throw e;
			}
		}
	}
}
