/*
 * Runs an edit screen for a link's address and text, which are exchanged with the opener through
 * static fields. The opener presets the fields with setAddress and setText, registers an object
 * with setCaller and starts the screen. Set stores the edited values and Cancel sets both to null.
 * Either one closes the screen and notifies the caller object, so a waiting thread can read the
 * result.
 */
package ellefen.forms.uiHelpers;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import ellefen.forms.R;

public class HyperlinkBox extends Activity {
	
	private EditText etAddress, etText;
	private static String address, text;
	private static Object caller;

	public static String getAddress() {
		return address;
	}

	public static void setAddress(String address) {
		HyperlinkBox.address = address;
	}

	public static String getText() {
		return text;
	}

	public static void setText(String text) {
		HyperlinkBox.text = text;
	}

	
	public static Object getCaller_2() {
		return caller;
	}

	public static void setCaller(Object caller) {
		HyperlinkBox.caller = caller;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		Window window = getWindow();		
		
		// requestFeature must run before setContentView, and the icon drawable can only be set
		// after it.
		window.requestFeature(Window.FEATURE_LEFT_ICON);

		setContentView(R.layout.hyperlink_box);
		window.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.ellefen_icon);
		
		etAddress = (EditText) findViewById(R.id.etAddress);
		etText = (EditText) findViewById(R.id.etText);
		
		etAddress.setText(address);
		etText.setText(text);
		
		final Button buttonSet = (Button) findViewById(R.id.msgButtonSet);
		buttonSet.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				address = etAddress.getText().toString();
				text = etText.getText().toString();

				finish();
				
				synchronized(caller) {
					caller.notify();	
				}
				
			}
		});

		final Button buttonCancel = (Button) findViewById(R.id.msgButtonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Set always stores strings, possibly empty, so null values tell the opener that
				// the edit was cancelled.
				address = null;
				text = null;
				
				finish();

				synchronized(caller) {
					caller.notify();	
				}
				
			}
		});
	}
	
	@Override
    public boolean onKeyDown ( int keyCode, KeyEvent event ) {
		// Back is reported as handled, leaving Set and Cancel as the ways out, and both of them
		// notify the caller.
		if ( keyCode != KeyEvent.KEYCODE_BACK )
			return false;
		else
			return true;
	}	
}
