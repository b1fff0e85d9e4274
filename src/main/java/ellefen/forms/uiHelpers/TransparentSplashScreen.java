/*
 * Dialog drawn with the platform translucent no-title theme. Back-key presses are consumed so they
 * do not close it, while other keys report unhandled.
 */
package ellefen.forms.uiHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

public class TransparentSplashScreen extends AlertDialog {
    public TransparentSplashScreen(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        return keyCode == KeyEvent.KEYCODE_BACK;
    }
}
