package ellefen.forms.uiHelpers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import ellefen.forms.R;

/**
 * Modal dialog box that is used to show a message with three button options.
 */
public class ModalDialogBoxSaveDraft extends AppCompatActivity
{
    /**
     * Text message to show
     */

    private static String message;

    public static String getMessage ()
    {
        return message;
    }

    /**
     * Static: it must be set before the activity starts and is shared by every instance.
     */
    public static void setMessage (String message)
    {
        ModalDialogBoxSaveDraft.message = message;
    }

    /**
     * If this flag is true then the 'don't close' button is disabled.
     */

    private static boolean disableDontCloseButton;

    /**
     * Static: once set, it stays in force for later dialogs until it is cleared.
     */
    public static boolean isDisableDontCloseButton ()
    {
        return disableDontCloseButton;
    }

    public static void setDisableDontCloseButton (boolean disableDontCloseButton)
    {
        ModalDialogBoxSaveDraft.disableDontCloseButton = disableDontCloseButton;
    }

    /**
     * Caller Object. The modal dialog will notify the caller (using 'wait' and 'notify') on the Button processing
     */

    private static Object caller;

    /**
     * Getter method for caller
     */
    public static Object getCaller_2 ()
    {
        return caller;
    }

    /**
     * Must be non-null before a button is pressed. Each click notifies one thread waiting on this
     * object; a notify sent before the wait starts is lost.
     */
    public static void setCaller (Object caller)
    {
        ModalDialogBoxSaveDraft.caller = caller;
    }

    /**
     * Called when the modal dialog box is created. Shows the message and sets up the buttons.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        Window window = getWindow ();

        // requestFeature must run before setContentView, and the feature drawable can be set only
        // after it; Window rejects any other order.
        window.requestFeature (Window.FEATURE_LEFT_ICON);

        this.setContentView (R.layout.modal_dialogboxsavedraft);

        window.setFeatureDrawableResource (
                Window.FEATURE_LEFT_ICON,
                R.drawable.ellefen_icon);

        Button positiveButton = (Button) findViewById (R.id.modal_DialogBoxPositiveButton);

        Button negativeButton = (Button) findViewById (R.id.modal_DialogBoxNegativeButton);

        Button cancelButton = (Button) findViewById (R.id.modal_DialogBoxCancelButton);
        // Only Cancel is affected; Save and Don't Save stay enabled.
        cancelButton.setEnabled (!disableDontCloseButton);

        TextView msg = (TextView) findViewById (R.id.modal_DialogBoxMsg);

        msg.setText (message);

        // Set on click listener for the 'Save' button
        positiveButton.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v)
            {
                dialogResult = DialogResult.SAVE;
                finish ();

                // The result is written before notify, so the woken caller reads it from
                // getDialogResult.
                synchronized (caller)
                {
                    caller.notify ();
                }
            }
        });

        // Set on click listener for the 'Don't Save' button
        negativeButton.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v)
            {
                dialogResult = DialogResult.DONT_SAVE;

                finish ();

                synchronized (caller)
                {
                    caller.notify ();
                }
            }
        });

        // Set on click listener for the 'Cancel' button
        cancelButton.setOnClickListener (new View.OnClickListener () {
            public void onClick (View v)
            {
                dialogResult = DialogResult.CANCEL;

                finish ();

                synchronized (caller)
                {
                    caller.notify ();
                }
            }
        });

    }

    /**
     * ModalDialogBox also uses these values but never produces CANCEL.
     */
    public enum DialogResult
    {
        SAVE, DONT_SAVE, CANCEL
    }

    /**
     * This property stores the result of this dialog. When the dialog is dismissed the value of this property can be
     * queried to get the result of the dialog.
     */
    private static DialogResult dialogResult;

    /**
     * Getter method for dialog result
     */
    public static DialogResult getDialogResult ()
    {
        // Static: it is null before any click and keeps the last answer across dialogs.
        return dialogResult;
    }

    /**
     * Function called on key down press.
     * 
     * @param keyCode
     *        The key code of the key that was pressed
     * @param event
     *        The parameters for the event
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        // Determine whether the event was generated by the back button press
        boolean processed = (keyCode == KeyEvent.KEYCODE_BACK);
        // Back is consumed, so one of the three buttons must be used and the caller is always
        // notified.
        return processed;
    }

}
