package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ellefen.forms.jsInterface.JsInterface;

/**
 * Base of the tests that play the form's page: a new draft of Inspection opened the app's way,
 * and the bridge `ellefenForms` that Form created for it. A bridge method that starts a screen and
 * waits runs on a worker thread with a looper, as WebView's JavaBridge thread is, while the test
 * drives the screen on the main looper.
 */
public abstract class FormPageTest extends AppTest {

	protected Form form;
	protected JsInterface page;
	protected String formFolder;

	protected void openInspection() throws Exception {
		MyFormsLibrary library = signIn("alice", "alice123");
		install(library, "Inspection");
		form = openNewDraft(library, "Inspection");
		page = getField(form, "jsInterface");
		formFolder = getField(form, "pathForm");
		shadowOf(form).clearNextStartedActivities(); // the host keeps one list: forget those that led here
	}

	/** Starts a bridge call on its own thread, as the page would make it. */
	protected static <T> Call<T> call(Callable<T> method) {
		return new Call<>(method);
	}

	protected static final class Call<T> {
		private final FutureTask<T> task;
		private final Thread thread;

		Call(Callable<T> method) {
			task = new FutureTask<>(() -> {
				Looper.prepare();
				return method.call();
			});
			thread = new Thread(task, "JavaBridge");
			thread.start();
		}

		/** Runs the main looper until the bridge call waits (for a screen, a fix, a sensor). */
		void waiting() {
			waitFor("the bridge call to wait", () -> task.isDone() || thread.getState() == Thread.State.WAITING);
		}

		T result() throws Exception {
			waitFor("the bridge call to return", task::isDone);
			return task.get();
		}
	}

	/** The screen the form started for its result, checked to be of the given class. */
	protected ShadowActivity.IntentForResult startedForResult(Class<?> expected) {
		ShadowActivity.IntentForResult started = startedForResult();
		if (started.intent.getComponent() == null || !started.intent.getComponent().getClassName().equals(expected.getName()))
			fail("expected " + expected.getSimpleName() + " to start, got " + started.intent);
		return started;
	}

	/** The other app the form started for its result, checked by the action it asked for. */
	protected ShadowActivity.IntentForResult startedForResult(String action) {
		ShadowActivity.IntentForResult started = startedForResult();
		assertEquals(action, started.intent.getAction());
		return started;
	}

	private ShadowActivity.IntentForResult startedForResult() {
		waitFor("an activity to start", () -> shadowOf(form).peekNextStartedActivityForResult() != null);
		return shadowOf(form).getNextStartedActivityForResult();
	}

	/** The screen the form started (not for a result), built and shown. */
	protected <T extends Activity> T show(Class<T> screen) {
		waitFor(screen.getSimpleName() + " to start", () -> shadowOf(form).peekNextStartedActivity() != null);
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The next intent the form started, once it has started one. */
	protected Intent started() {
		waitFor("an activity to start", () -> shadowOf(form).peekNextStartedActivity() != null);
		return shadowOf(form).getNextStartedActivity();
	}
}
