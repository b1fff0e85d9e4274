package ellefen.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher starts Login when nobody is signed in. Also the README's start command. */
public class StartTest extends AppTest {

	@Test
	public void launcherWithNoUserOpensLogin() {
		MyFormsLibrary library = Robolectric.buildActivity(MyFormsLibrary.class).setup().get();
		Intent started = shadowOf(library).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), started.getComponent().getClassName());

		Login login = Robolectric.buildActivity(Login.class, started).setup().get();
		assertNotNull((SignInButton) login.findViewById(R.id.btnSignInWithGoogle));
		assertTrue(login.findViewById(R.id.btnLogin).isShown());
		System.out.println("=== " + login.getTitle() + " ===\n" + visibleText(login));
	}

	/** The texts the screen shows, one a line, as a reader would see them. */
	static String visibleText(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), text);
	}
}
