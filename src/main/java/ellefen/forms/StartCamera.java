/*
 * Runs a full-screen capture screen around a PreviewCamera: it fills resolution and flash spinners
 * from the camera's lists, applies the user's saved choices, and stores new choices through
 * EllefenDBAdapter and CurrentUser. The capture button and the D-pad centre key both call
 * takePicture, which posts preview.takePicture with jpegCallback. When JPEG bytes arrive, the
 * callback sets result code 2 with PICTURE_TAKEN true and finishes. It then posts two writes that
 * rotate the frame by the preview orientation. Tapping the preview starts autofocus, and the
 * capture button stays disabled until the focus callback fires.
 */
package ellefen.forms;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ZoomButton;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.uiHelpers.CustomToast;
import ellefen.forms.uiHelpers.PreviewCamera;
import ellefen.forms.user.CurrentUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Full-screen capture screen. The caller passes the target file path in the PATH_TO_SAVE extra,
 * and each captured frame is written there and also copied into a Ellefen folder on external
 * storage.
 */
public class StartCamera extends Activity {

    CheckBox lowResCB;
    /**
     * Stays false until jpegCallback receives non-null data; takePicture reads it when it sets its
     * own result.
     */
    boolean pictureTaken;
    public static final String PICTURE_TAKEN = "picturetaken";
    /**
     * Intent extra key for the target file path; onCreate reads it into pathToSave and requires
     * the launching intent to carry extras.
     */
    public static final String PATH_TO_SAVE = "pathtosave";
    Button buttonClick;
    String pathToSave;
    PreviewCamera preview;
    /**
     * Receives the JPEG bytes from preview.takePicture; null data is ignored, so no result is set
     * and the screen stays open.
     */
    Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            if (null != data) {
                pictureTaken = true;
                Intent resultIntent = new Intent();
                resultIntent.putExtra(PICTURE_TAKEN, pictureTaken);
                // Result code 2 is the value both this callback and takePicture use; the caller
                // receives PICTURE_TAKEN true once a frame exists.
                setResult(2, resultIntent);
                finish();
                // The Handler binds to the current thread's looper, so both writes run after this
                // callback returns, even though finish() has already been requested.
                Handler handler = new Handler();

                //Save to the specific picture field
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap rotatedBitmap, originalBitmap;
                        FileOutputStream outStream = null;
                        originalBitmap = BitmapFactory.decodeByteArray(data, 0, data != null ? data.length : 0);
                        try {
                            outStream = new FileOutputStream(pathToSave);
                            // The frame is rotated by the preview's orientation in degrees before
                            // saving; with 90, a 640x480 frame becomes 480x640, and with 0 it
                            // keeps its size.
                            int rotation = preview.getOrientation();
                            Matrix matrix = new Matrix();
                            matrix.postRotate(rotation);
                            rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                            // Quality 100 is the highest JPEG setting; the file at pathToSave is
                            // overwritten.
                            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                            outStream.flush();
                            // Each failure is only printed to the log, so the caller can still see
                            // PICTURE_TAKEN true when no file was written.
                            outStream.close();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                //Save a copy to phone's storage
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap rotatedBitmap, originalBitmap;
                        FileOutputStream outStream = null;
                        try {
                            originalBitmap = BitmapFactory.decodeByteArray(data, 0, data != null ? data.length : 0);
                            // The copy goes to an Ellefen folder under external storage, created
                            // with mkdir if missing; if it still does not exist, the copy is
                            // skipped silently.
                            File directory = new File(Environment.getExternalStorageDirectory() + "/Ellefen/");
                            if (!directory.exists()) directory.mkdir();
                            if (directory.exists()) {
                                // The file name is the current time in milliseconds with a .jpg
                                // suffix, so each capture gets its own file rather than replacing
                                // the last one.
                                outStream = new FileOutputStream(String.format("/%s/%d.jpg", Environment.getExternalStorageDirectory() + "/Ellefen/", System.currentTimeMillis()));
                                int rotation = preview.getOrientation();
                                Matrix matrix = new Matrix();
                                matrix.postRotate(rotation);
                                rotatedBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
                                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                                outStream.flush();
                                outStream.close();
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (outStream != null) {
                                try {
                                    outStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Re-enables the capture button whether or not focusing succeeded; the preview click listener
     * disabled it when autofocus started.
     */
    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            buttonClick.setEnabled(true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here to choose the starting flash mode and resolution; the spinner listeners
        // fetch the user again when they store new choices.
        CurrentUser currentUser = ((GlobalVariables) getApplicationContext()).getCurrentUser();
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startcamera);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        preview = new PreviewCamera(this);

        // Entries are "WIDTHxHEIGHT" strings; the parsing below and the "640x480" lookup depend on
        // that form.
        final List cameraSize = preview.getCameraSize();
        final List cameraFlashes = preview.getCameraFlashes();
        final Spinner spinnerCameraResolution = (Spinner) findViewById(R.id.spinnerCameraResolution);
        final Spinner spinnerCameraFlashMode = (Spinner) findViewById(R.id.spinnerCameraFlashMode);

        ArrayAdapter adapterCameraResolution = new ArrayAdapter(
                this, android.R.layout.simple_spinner_item, cameraSize
        );
        adapterCameraResolution.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCameraResolution.setAdapter(adapterCameraResolution);
        // A null flash list means the camera offers no flash modes, so the flash spinner is hidden
        // and no flash mode is applied.
        if(cameraFlashes != null){
            ArrayAdapter adapterCameraFlashMode = new ArrayAdapter(
                this, android.R.layout.simple_spinner_item, cameraFlashes
            );
            adapterCameraFlashMode.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerCameraFlashMode.setAdapter(adapterCameraFlashMode);
            spinnerCameraFlashMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    String selectedValue = (String) parent.getItemAtPosition(position);

                    CurrentUser currentUser =((GlobalVariables)getApplicationContext()).getCurrentUser();
                    EllefenDBAdapter db = new EllefenDBAdapter(StartCamera.this);
                    // Each selection is written to the database and to the in-memory user, so the
                    // next camera screen starts with it.
                    db.updateUserCameraFlashMode(currentUser.getId(), selectedValue);
                    currentUser.setCameraFlashMode(selectedValue);
                    preview.onChangeFlashMode(selectedValue);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    spinnerCameraFlashMode.setSelection(0);
                    // With nothing selected, the spinner returns to its first entry and the
                    // preview is set to "auto".
                    preview.onChangeFlashMode("auto");
                }
            });

            //Set the user's flash mode, or the first available one
            String flashMode = currentUser.getCameraFlashMode();
            // If the saved mode is not in the list, the spinner keeps its first entry.
            for (int i = 0; i < spinnerCameraFlashMode.getCount(); i++){
                if(spinnerCameraFlashMode.getItemAtPosition(i).equals(flashMode)){
                    spinnerCameraFlashMode.setSelection(i);
                    break;
                }
            }
            // A null saved mode falls back to the first listed mode; a non-null mode is passed on
            // even when it matched no spinner entry.
            preview.onChangeFlashMode(flashMode == null ? spinnerCameraFlashMode.getItemAtPosition(0).toString() : flashMode);
        } else {
            spinnerCameraFlashMode.setVisibility(View.INVISIBLE);
        }

        //Set the default resolution
        if(currentUser.getDefaultResolution() == -1){
            // Prefers 640x480 when the camera offers it, otherwise the first size in the list.
            int preselect = cameraSize.indexOf("640x480");
            if (preselect >= 0) {
                spinnerCameraResolution.setSelection(preselect);
            }
            else {
                spinnerCameraResolution.setSelection(0);
            }
        } else {
            spinnerCameraResolution.setSelection(currentUser.getDefaultResolution());
        }

        //Set the preview window size
        String selectedValue = (String) spinnerCameraResolution.getSelectedItem();
        // Splits at the first "x": "1280x720" gives width 1280 and height 720; an entry without
        // "x" would make parseInt throw.
        int width = Integer.parseInt(selectedValue.substring(0, selectedValue.indexOf("x")));
        int height = Integer.parseInt(selectedValue.substring(selectedValue.indexOf("x") + 1));
        preview.onChangeSize(width, height);

        //Add the preview to the layout
        FrameLayout layout = (FrameLayout) findViewById(R.id.preview);
        layout.addView(preview);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.camera_menu);
        // Keeps the menu row drawn above the preview view that was just added to the frame.
        linearLayout.bringToFront();

        //Read the target path from the intent extras
        Intent i = getIntent();
        Bundle b = i.getExtras();
        // pathToSave must be set before any capture, because the first write in jpegCallback opens
        // it directly.
        pathToSave = b.getString(PATH_TO_SAVE);

        //Get the capture button and add listener to it
        buttonClick = (Button) findViewById(R.id.startCamera_button);
        buttonClick.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                takePicture();
            }
        });

        //Setup for spinner CameraResolution listener
        spinnerCameraResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                String selectedValue = (String) spinnerCameraResolution.getSelectedItem();
                int width = Integer.parseInt(selectedValue.substring(0, selectedValue.indexOf("x")));
                int height = Integer.parseInt(selectedValue.substring(selectedValue.indexOf("x") + 1));

                //Update set resolution
                CurrentUser currentUser =((GlobalVariables)getApplicationContext()).getCurrentUser();
                // Stores the spinner position rather than the size, matching how onCreate restores
                // it with setSelection.
                new EllefenDBAdapter(StartCamera.this).updateUserDefaultResolution(currentUser.getId(), spinnerCameraResolution.getSelectedItemPosition());
                currentUser.setDefaultResolution(spinnerCameraResolution.getSelectedItemPosition());

                preview.onChangeSize(width, height);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                spinnerCameraResolution.setSelection(0);
            }
        });

        //Setup onClickListener for auto-focus
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
        previewLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // autoFocus reports whether focusing started; only then is the button disabled,
                // since only then will myAutoFocusCallback run and re-enable it.
                if (preview.autoFocus(myAutoFocusCallback)) {
                    buttonClick.setEnabled(false);
                }
            }
        });

        //Setup onClickListener for zoom
        ZoomButton zoomIn = (ZoomButton) findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                preview.zoom(true);
            }
        });

        ZoomButton zoomOut = (ZoomButton) findViewById(R.id.zoomOut);
        zoomOut.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                preview.zoom(false);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and stops the preview without setting a result here.
        if (event.KEYCODE_BACK == keyCode) {
            finish();
            preview.stopPreview();
            return true;
        } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
            //Take the picture.
            takePicture();
            return true;
        } else if (event.KEYCODE_CAMERA == keyCode) {
            //Consume the camera key without taking a picture
            return true;
        } else
            return false;
    }

    private void takePicture() {
        try {
            //Take the picture in a handler, so as not to block UI.
            Handler handler = new Handler();
            // Posting lets the click or key handler return before the capture starts; errors from
            // the capture call are shown as an error toast and the screen stays open.
            handler.post(new Runnable() {
                @Override
                public void run
                        () {
                    Log.i(getClass().toString(), "take picture");
                    try {
                        preview.takePicture(jpegCallback);
                    } catch (Exception e) {
                        CustomToast.create(StartCamera.this, e.getMessage(), CustomToast.ToastType.Error, true);
                    }
                }
            });
            //Setup result indicating we took the picture.
            Bundle resultBundle = new Bundle();
            // Sets the result at once with the current pictureTaken value, which is false before
            // any frame; jpegCallback replaces it with true when bytes arrive.
            resultBundle.putBoolean(PICTURE_TAKEN, pictureTaken);
            Intent startIntent = new Intent();
            startIntent.putExtras(resultBundle);
            setResult(2, startIntent);
        } catch (Exception e) {
            //Something bad happened
            preview.stopPreview();
            finish();
            e.printStackTrace();
        }
    }
}
