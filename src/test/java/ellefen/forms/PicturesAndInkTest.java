package ellefen.forms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.uiHelpers.ColorPicker;
import ellefen.forms.uiHelpers.InkView;
import ellefen.forms.uiHelpers.ModalDialogBox;
import ellefen.forms.user.CurrentUser;

/** Pictures (gallery, video frame, camera, clear, EXIF) and ink, from the form's page. */
public class PicturesAndInkTest extends FormPageTest {

	/** The gallery's answer: the Uri of a file the host's media store holds. */
	private static Intent picked(Uri collection, File file) throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		Uri item = app().getContentResolver().insert(collection, values);
		try (Cursor row = app().getContentResolver().query(item, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			row.moveToNext();
			File stored = new File(row.getString(0));
			stored.getParentFile().mkdirs();
			Files.copy(file.toPath(), stored.toPath());
		}
		return new Intent().setData(item);
	}

	/** A JPEG taken at 60.1699 N, 24.9384 E, as a phone camera writes it. */
	private static File photoTakenInHelsinki() throws Exception {
		File photo = new File(app().getExternalCacheDir(), "IMG_0001.jpg");
		ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "60/1,10/1,1164/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "24/1,56/1,1824/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.saveAttributes();
		return photo;
	}

	private static void surfaceShown(SurfaceView view, int width, int height) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	@Test
	public void pickedPictureIsCopiedAndItsExifPlaceGoesToThePage() throws Exception {
		openInspection();
		File photo = photoTakenInHelsinki();
		ShadowWebView webView = shadowOf((android.webkit.WebView) form.findViewById(R.id.webView));

		PageCall<Boolean> load = onPage(() -> page.saveImageFile("photo.png", "load"));
		ShadowActivity.IntentForResult gallery = startedForResult(form, Intent.ACTION_PICK);
		assertEquals("image/*", gallery.intent.getType());
		load.waiting();
		shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, picked(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo));
		assertTrue(load.result());
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(formFolder, "photo.png").toPath()));

		page.setInfoRepeatingPhoto("photos", "row3");
		waitFor("the photo callback", () -> webView.getLastLoadedUrl().startsWith("javascript:photos_photoCallback"));
		assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().matches(
				"javascript:photos_photoCallback\\(\".+\", \"60\\.1699\\d*\", \"24\\.938\\d*\", \"row3\"\\)"));

		page.getExifCoordinates("ctrl1", "/my:Photo", "photo.png", "/my:Lat", "/my:Lon");
		waitFor("the annotation callback", () -> webView.getLastLoadedUrl().startsWith("javascript:setCameraAnnotation"));
		assertTrue(webView.getLastLoadedUrl(), webView.getLastLoadedUrl().matches(
				"javascript:setCameraAnnotationCoordinates\\(\"ctrl1\", \"/my:Photo\", \"/my:Lat\", \"60\\.1699\\d*\", \"/my:Lon\", \"24\\.938\\d*\"\\)"));
	}

	@Test
	public void clearRestoresTheOriginalPictureOnceTheUserConfirms() throws Exception {
		openInspection();
		Files.write(new File(formFolder, "photo.png").toPath(), new byte[] {1, 2, 3});
		Files.write(new File(formFolder, "photo.png.original").toPath(), new byte[] {9, 9});

		PageCall<Integer> confirm = onPage(() -> page.confirmClearPicture());
		ModalDialogBox question = show(ModalDialogBox.class);
		confirm.waiting();
		assertEquals(form.getString(R.string.form_confirmationClearPicture),
				((TextView) question.findViewById(R.id.modal_DialogBoxMsg)).getText().toString());
		question.findViewById(R.id.modal_DialogBoxNegativeButton).performClick(); // "Yes"
		assertEquals(0, (int) confirm.result());

		assertTrue(page.saveImageFile("photo.png", "clear"));
		assertArrayEquals(new byte[] {9, 9}, Files.readAllBytes(new File(formFolder, "photo.png").toPath()));
	}

	@Test
	public void pickedVideoIsKeptAndItsFrameBecomesThePicture() throws Exception {
		openInspection();
		File clip = new File(app().getExternalCacheDir(), "clip.mp4");
		Files.write(clip.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		String kept = formFolder + "/video_photo.mp4";
		ShadowMediaMetadataRetriever.addFrame(kept, 1, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));

		PageCall<String> media = onPage(() -> page.saveMediaFile("photo.png"));
		ShadowActivity.IntentForResult gallery = startedForResult(form, Intent.ACTION_PICK);
		assertArrayEquals(new String[] {"image/*", "video/*"}, gallery.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
		media.waiting();
		shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, picked(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip));
		assertEquals("2;mp4", media.result());
		assertArrayEquals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(new File(kept).toPath()));
		assertTrue(new File(formFolder, "photo.png").length() > 0);
	}

	@Test
	public void cameraPictureIsWrittenWhereThePageAsked() throws Exception {
		openInspection();
		FeatureInfo camera = new FeatureInfo();
		camera.name = PackageManager.FEATURE_CAMERA;
		shadowOf(app().getPackageManager()).addSystemAvailableFeature(camera);

		PageCall<Boolean> snap = onPage(() -> page.saveImageFile("photo.png", "snap"));
		ShadowActivity.IntentForResult started = startedForResult(form, StartCamera.class);
		assertEquals(formFolder + "/photo.png", started.intent.getStringExtra(StartCamera.PATH_TO_SAVE));
		StartCamera screen = Robolectric.buildActivity(StartCamera.class, started.intent).setup().get();
		surfaceShown(screen.preview, 640, 480);
		snap.waiting();
		screen.findViewById(R.id.startCamera_button).performClick();
		waitFor("the picture", () -> screen.isFinishing());
		shadowOf(form).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(snap.result());
		assertTrue(new File(formFolder, "photo.png").length() > 0);
	}

	private static ColorPicker colorPicker(View view) {
		if (view instanceof ColorPicker)
			return (ColorPicker) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ColorPicker found = colorPicker(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void inkIsDrawnWithTheUsersPenAndSavedWhereThePageAsked() throws Exception {
		openInspection();

		PageCall<Boolean> ink = onPage(() -> page.showInk("signature.png", false, false));
		ShadowActivity.IntentForResult started = startedForResult(form, Ink.class);
		Ink screen = Robolectric.buildActivity(Ink.class, started.intent).setup().get();
		InkView canvas = (InkView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		surfaceShown(canvas, 480, 800);
		ink.waiting();

		shadowOf(screen).clickMenuItem(Ink.MENU_ITEM_SETTINGS);
		ShadowDialog settings = shadowOf(ShadowDialog.getLatestDialog());
		((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.ink_pen_width)).setProgress(3); // 10.0
		shadowOf(Looper.getMainLooper()).idle(); // the dialog is laid out
		ColorPicker colors = colorPicker(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		touch(colors, MotionEvent.ACTION_UP, colors.getWidth() / 8f, colors.getHeight() / 2f); // second row, first: red
		assertTrue(settings.hasBeenDismissed());
		CurrentUser stored = new CurrentUser("alice", "alice123");
		new EllefenDBAdapter(app()).getCurrentUserSettings(stored);
		assertEquals(Color.RED, stored.getPenColor());
		assertEquals(10.0f, stored.getPenWidth(), 0f);

		touch(canvas, MotionEvent.ACTION_DOWN, 40, 40);
		touch(canvas, MotionEvent.ACTION_MOVE, 120, 90);
		touch(canvas, MotionEvent.ACTION_UP, 200, 140);
		assertTrue(canvas.isUndoAvailable()); // the stroke is on the drawing
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(form).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertTrue(ink.result());
		assertTrue(new File(formFolder, "signature.png").length() > 0);
		assertEquals(form.getString(R.string.form_inkSaved), ShadowToast.getTextOfLatestToast());
	}
}
