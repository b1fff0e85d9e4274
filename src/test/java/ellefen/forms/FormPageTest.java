package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;

import ellefen.forms.jsInterface.JsInterface;

/**
 * Base of the tests that play the form's page: a new draft of Inspection opened the app's way,
 * and the bridge `ellefenForms` that Form created for it. A bridge method that starts a screen and
 * waits runs on a worker thread with a looper (AppTest.onPage), while the test drives the screen
 * on the main looper.
 */
public abstract class FormPageTest extends AppTest {

	protected Form form;
	protected JsInterface page;
	protected String formFolder;

	protected void openInspection() throws Exception {
		form = openDraft("Inspection");
		page = getField(form, "jsInterface");
		formFolder = getField(form, "pathForm");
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
