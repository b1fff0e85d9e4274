package ellefen.forms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import ellefen.forms.connectivity.ConnectionMonitor;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.instances.BulkSubmit;
import ellefen.forms.instances.ManagerInstances;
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
		android.widget.ListView list = library.findViewById(R.id.forms_list);
		list.performItemClick(null, row(library, formName), 0);
		Intent drafts = nextStarted(library, Instances.class);
		Instances instances = Robolectric.buildActivity(Instances.class, drafts).setup().get();
		Intent form = nextStarted(instances, Form.class);
		return Robolectric.buildActivity(Form.class, form).setup().get();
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
