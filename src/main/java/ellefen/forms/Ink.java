/*
 * Hosts an InkView drawing surface over an optional background image and returns a result to the
 * calling activity. The caller passes the background path and flags as extras; onCreate reads them
 * and builds the view, which is shown only if its bitmap loads without error. Pen color and width
 * chosen in the InkSettings dialog are stored on the current user and written to the database.
 * Leaving with the back key saves the drawing and reports back through a result Intent, while
 * discard just finishes.
 */
package ellefen.forms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.InkSettings;
import ellefen.forms.uiHelpers.InkView;
import ellefen.forms.user.CurrentUser;

/**
 * The Ink class manages user views into the ink renderings.
 *
 */
public class Ink extends AppCompatActivity implements InkSettings.OnColorChangedListener,
        InkSettings.OnPenWidthChangedListener {

    /**
     * Result extra telling the caller whether to show a notification after saving; it is true when
     * leaving via the back key.
     */
    public static final String SHOW_NOTIFICATION = "shownotification";
    public static final String PATH_TO_BACKGROUND = "pathToBackground";
    public static final String SAVE = "save";
    public static final String IMAGE_EXISTS = "imageExists";
    public static final String IS_ANNOTATION = "isAnnotation";
    /**
     * Group id and item ids. MENU_ITEM_SAVE equals MAIN_MENU, but group and item ids are separate
     * namespaces; the remaining item ids follow consecutively.
     */
    public static final int MAIN_MENU = Menu.FIRST;
    public static final int MENU_ITEM_SAVE = Menu.FIRST;
    public static final int MENU_ITEM_UNDO = Menu.FIRST + 1;
    public static final int MENU_ITEM_ERASER = MENU_ITEM_UNDO + 1;
    public static final int MENU_ITEM_CLEAR = MENU_ITEM_ERASER + 1;
    public static final int MENU_ITEM_SETTINGS = MENU_ITEM_CLEAR + 1;
    public static final int MENU_ITEM_CANCEL = MENU_ITEM_SETTINGS + 1;

    private InkView inkView;
    /**
     * Stays empty when the caller sends no path extra.
     */
    private String pathToBackground = "";
    private boolean imageExists;
    private boolean isAnnotation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Read the background image settings
        if (extras != null) {
            // The default is overwritten only when a path is supplied; getBoolean yields false for
            // missing flags.
            if (extras.getString(PATH_TO_BACKGROUND) != null) {
                pathToBackground = extras.getString(PATH_TO_BACKGROUND);
            }
            imageExists = extras.getBoolean(IMAGE_EXISTS);
            isAnnotation = extras.getBoolean(IS_ANNOTATION);
        }

        initializeInkView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // back button saves bitmap and exits;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consumes the back key so the default back handling cannot close the activity without
            // saving.
            saveAndExit(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(MAIN_MENU, MENU_ITEM_UNDO, 0, R.string.ink_undo);

        menu.add(MAIN_MENU, MENU_ITEM_SETTINGS, 0, R.string.ink_options);
        menu.add(MAIN_MENU, MENU_ITEM_CANCEL, 0, R.string.ink_discard);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // This is called whenever our menu is opened.
        menu.findItem(MENU_ITEM_UNDO).setEnabled(inkView.isUndoAvailable());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CurrentUser currentUser;
        switch (item.getItemId()) {
            case MENU_ITEM_SAVE:
                saveAndExit(false);
                break;
            case MENU_ITEM_UNDO:
                undo();
                break;
            case MENU_ITEM_ERASER:
                eraser();
                break;
            case MENU_ITEM_SETTINGS:
                // Loads the user's stored pen settings into the view first, so the dialog opens on
                // the saved values.
                currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
                inkView.setPenWidth(currentUser.getPenWidth());
                inkView.setColor(currentUser.getPenColor());
                new InkSettings(this, this, this, inkView.getColor(), inkView.getPenWidth()).show();
                break;
            case MENU_ITEM_CLEAR:
                clearImage();
                break;
            case MENU_ITEM_CANCEL:
                this.finish();
        }
        return false;
    }

    private void initializeInkView() {
        // A new InkView is built on every call, so when clearImage calls this the current strokes
        // are discarded and the background is read again.
        inkView = new InkView(this, pathToBackground, imageExists, isAnnotation);
        InkView.BitmapError bitmapError = inkView.initializeInkView();
        // On either bitmap error the activity shows a toast and finishes without setting a content
        // view; only NONE shows the drawing surface.
        switch (bitmapError) {
            case OUT_OF_MEMORY:
                CustomToast.create(this, getString(R.string.ink_error_image_big), CustomToast.ToastType.Error, true);
                finish();
                break;
            case OTHERS:
                CustomToast.create(this, getString(R.string.ink_error_encountered), CustomToast.ToastType.Error, true);
                finish();
                break;
            case NONE:
                setContentView(inkView);
                break;
        }
    }

    private void clearImage() {

        // Restores the background from the copy stored beside it with an ".original" suffix, then
        // rebuilds the view from the restored file.
        Utils.copyFile(pathToBackground + ".original", pathToBackground);
        initializeInkView();
    }

    private void undo() {
        if (inkView.isUndoAvailable())
            inkView.undo();
    }

    private void eraser() {
        inkView.drawInEraserMode();
    }

    private void saveAndExit(boolean showNotification) {
        inkView.save();
        Intent mIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SAVE, true);
        bundle.putBoolean(SHOW_NOTIFICATION, showNotification);
        mIntent.putExtras(bundle);
        // The drawing itself is written by inkView.save above; the result only carries SAVE as
        // true and the notification flag.
        setResult(4, mIntent);
        finish();
    }

    @Override
    public void colorChanged(int color) {
        //black is picked but 0 means no color
        if (color == 0) {
            color = Color.BLACK;
        }
        // The color is stored on the in-memory user and in the database together with the current
        // width, so both stores hold the same pen settings.
        CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
        currentUser.setPenColor(color);
        EllefenDBAdapter dbAdapter = new EllefenDBAdapter(this);
        dbAdapter.updateUserPenProperties(currentUser.getId(), inkView.getPenWidth(), color);
        inkView.setColor(color);
    }

    @Override
    public void penWidthChanged(float width) {
        // Mirrors colorChanged: the current color is written together with the new width.
        CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
        currentUser.setPenWidth(width);
        EllefenDBAdapter dbAdapter = new EllefenDBAdapter(this);
        dbAdapter.updateUserPenProperties(currentUser.getId(), width, inkView.getColor());
        inkView.setPenWidth(width);
    }

}
