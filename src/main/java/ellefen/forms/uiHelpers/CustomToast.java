/*
 * Shows a centered toast whose view is inflated from an info or error layout. The message goes
 * into that layout's text field and, for errors, an exclamation image is added.
 */
package ellefen.forms.uiHelpers;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ellefen.forms.R;

public class CustomToast {
	
	public enum ToastType {
		Info,
		Error
	}
	
	/**
	 * Resolves the string resource id to its text, then shows it the same way as the other
	 * overload.
	 */
	public static void create(Context context, int string, ToastType type, boolean durationLong) {
		showToast(context, context.getText(string), type, durationLong);
	}
	
	public static void create(Context context, CharSequence string,ToastType type, boolean durationLong) {
		showToast(context, string, type, durationLong);
	}
	
	private static void showToast(Context context, CharSequence string, ToastType type, boolean durationLong) {
		Toast toast = Toast.makeText(context, string, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL, 0, 0);
		// The duration passed to makeText is replaced here: true gives the long duration and false
		// the short one.
		if (durationLong == true)
			toast.setDuration(Toast.LENGTH_LONG);
		else
			toast.setDuration(Toast.LENGTH_SHORT);
		
		View view = null;
		int idLayout = R.layout.toast_layout_info;
		
		// Info, and any other type, keeps the info layout; only Error switches to the error
		// layout.
		switch(type) {
			case Error: 
				idLayout = R.layout.toast_layout_error; 
				break;
			default:
				break;
		}
		
		view = View.inflate(context, idLayout, null);
		((TextView)view.findViewById(R.id.toastInfo)).setText(string);
		
		if (type.equals(CustomToast.ToastType.Error))
			((ImageView)view.findViewById(R.id.toastImageView)).setBackgroundResource(R.drawable.exclamation);

		toast.setView(view);
		toast.show();
	}
}
