package ellefen.forms.uiHelpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ellefen.forms.R;

/**
 * Static class that manages a message box dialog
 */
public class MessageBox
{
    /**
     * Shows the given message box
     * 
     * @param context  Context related to the caller
     * @param msg      Message to display
     */
    public static void show (Context context, String msg)
    {
        // show returns as soon as the dialog is displayed; the OK button only dismisses it. The
        // context must be able to host a dialog window.
        final AlertDialog alertDialog = new AlertDialog.Builder (context).create ();
        alertDialog.setMessage (msg);
        alertDialog.setTitle (context.getText (R.string.app_name));
        alertDialog.setButton (context.getString (R.string.btnValue_OK),
            new DialogInterface.OnClickListener () {
                public void onClick (DialogInterface dialog, int which)
                {
                    dialog.dismiss ();
                    return;
                }
            });

        alertDialog.setIcon (context.getResources ().getDrawable (R.drawable.ellefen_icon));
        alertDialog.show ();
    }

    public static void show (Context context, CharSequence msg)
    {
        // Converting to String drops any styling spans, and a null msg throws here.
        show (context, msg.toString ());
    }

}
