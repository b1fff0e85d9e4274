/*
 * Camera preview surface that opens the device camera when the surface is created, applies the
 * chosen picture size and flash mode, and releases the camera when the surface is destroyed.
 * cameraConnected is set in surfaceCreated and cleared in surfaceDestroyed. It gates setCameraSize
 * and setCameraFlash, so values chosen before the surface exists are only stored and take effect
 * at surfaceChanged. The class also lists supported sizes and flash modes, steps the zoom, starts
 * autofocus, and reports device orientation rounded to quarter turns through an inner orientation
 * listener.
 */
package ellefen.forms.uiHelpers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import ellefen.forms.jsInterface.PreviewCameraSize;

import java.util.ArrayList;
import java.util.List;

public class PreviewCamera extends SurfaceView implements SurfaceHolder.Callback, PreviewCameraSize {

	private Camera camera;
	private Activity context;
	/**
	 * Flash mode and picture size as last chosen by callers; null and zero until set, and passed
	 * to the camera unchanged.
	 */
	private String m_flashMode;
	private int m_width;
	private int m_height;
	/**
	 * Zoom index, starting at 0 and moved in steps of 5 by zoom.
	 */
	private int currentZoomRatio;
	private boolean cameraConnected = false;
	private CameraOrientationListener myOrientationListener;

	SurfaceHolder surfaceHolder;

	public PreviewCamera(Activity context) {
		super(context);
		this.context = context;
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
	}

	public int getOrientation() {
		// The listener is created in surfaceCreated, so this can only be called after the surface
		// exists.
		return myOrientationListener.getCurrentOrientation();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera may already be open from getCameraSize or getCameraFlashes, in which case
			// it is reused.
			if (camera == null)
				camera = Camera.open();
			camera.setPreviewDisplay(holder);

			// This flag gates the parameter setters.
			cameraConnected = true;
			myOrientationListener = new CameraOrientationListener(context);
			if (myOrientationListener.canDetectOrientation()) {
				myOrientationListener.enable();
			}

		} catch (Exception e) {
			// If opening fails, the message is shown and the hosting activity is closed.
			CustomToast.create(context, e.getMessage(), CustomToast.ToastType.Error, true);
			context.finish();
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first so the parameter setters leave the camera alone from here on.
		cameraConnected = false;
		if (myOrientationListener != null) {
			myOrientationListener.disable();
		}
		if (camera != null) {
			// The preview is stopped before release; nulling the field lets the next
			// surfaceCreated open the camera again.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// surfaceChanged follows surfaceCreated, so this is where the stored size and flash are
		// first applied and the preview started.
		setCameraSize();
		setCameraFlash();
	}

	public void takePicture(Camera.PictureCallback jpeg) {
		// Only a JPEG callback is passed; there is no shutter or raw callback.
		camera.takePicture(null, null, jpeg);
	}

	public void stopPreview() {
		camera.stopPreview();
		camera.cancelAutoFocus();
	}
	
	private void setCameraSize() {
		if (cameraConnected) {
			try {
				Camera.Parameters cameraParams = camera.getParameters();
				cameraParams.setPictureSize(this.m_width, this.m_height);
				camera.setParameters(cameraParams);
				Log.i(this.getClass().toString(), String.format("new size %sx%s", this.m_width, this.m_height));
			} catch (Exception e) {
				// A size the camera rejects is only logged; the preview still starts below.
				Log.e(this.getClass().toString(), String.format("cannot set parameters %sx%s", this.m_width, this.m_height));
			}
		
			camera.startPreview();
		}
	}

	public void setCameraFlash() {
		if (cameraConnected) {
			try {
				Camera.Parameters cameraParams = camera.getParameters();
				cameraParams.setFlashMode(this.m_flashMode);
				Log.i(this.getClass().toString(), String.format("flash mode: %s", this.m_flashMode));
				camera.setParameters(cameraParams);
			} catch (Exception e) {
				e.printStackTrace();
			}

			camera.startPreview();
		}
	}

	/**
	 * Returns "WxH" strings ordered by ascending width, built by inserting each supported size in
	 * place.
	 */
	public List<String> getCameraSize() {
		if (this.camera == null) {
			this.camera = Camera.open();
		}

		// The size is listed in ascending order
		List<String> pictureSizes = new ArrayList<String>();
		
		List<Camera.Size> sizes = camera.getParameters().getSupportedPictureSizes();
		// The label lets the inner loop jump to the next size once the current one is placed.
		// Example: 640x480, 320x240, 1280x720 becomes [640x480], then [320x240, 640x480], then
		// 1280 fits no gap and is appended at the end.
		ZOOMING:
		for (int i = 0; i < sizes.size(); ++i) {
			Camera.Size currentSize = sizes.get(i);
			if (i == 0) {  // the first element in the array is adding as the most lowest size
				pictureSizes.add(currentSize.width + "x" + currentSize.height);
			} else {
				// Widths are parsed back from the text before the 'x'.
				int lowestWidth = Integer.parseInt(pictureSizes.get(0).substring( 0, pictureSizes.get(0).indexOf("x") ));
				
				if ( currentSize.width >= lowestWidth ) {
					int sizeOfList = pictureSizes.size();
					
					for (int j = 0; j < sizeOfList; ++j) {
						if ( j == (sizeOfList - 1) ) { // the last element in the array is add as the highest size
							pictureSizes.add(currentSize.width + "x" + currentSize.height);
							continue ZOOMING;
							
						} else {
							int curMaxWidth = Integer.parseInt(pictureSizes.get(j).substring(0, pictureSizes.get(j).indexOf("x") )),
								curMinWidth = Integer.parseInt(pictureSizes.get(j + 1).substring(0, pictureSizes.get(j + 1).indexOf("x") ));
							
							// A width falling between neighbours j and j+1 is inserted between
							// them; an equal width goes after the smaller neighbour.
							if ( currentSize.width >= curMaxWidth && currentSize.width <= curMinWidth ) {
								pictureSizes.add(j + 1, currentSize.width + "x" + currentSize.height);
								continue ZOOMING;
							}
						}
					}
				} else {
					// Narrower than everything so far, so it becomes the new first entry.
					pictureSizes.add(0, currentSize.width + "x" + currentSize.height);
				}
					
			}
		}

		return pictureSizes;
	}

	public List<String> getCameraFlashes() {
		if (this.camera == null) {
			this.camera = Camera.open();
		}

		// Android returns null here when the camera has no flash settings.
		return camera.getParameters().getSupportedFlashModes();

	}

	public void onChangeFlashMode(String modeFlash) {
		this.m_flashMode = modeFlash;
		// The mode is stored even without flash hardware; in that case only a toast is shown.
		if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			setCameraFlash();
		} else {
			CustomToast.create(context, "Flash feature not available", CustomToast.ToastType.Error, true);
		}
	}

	@Override
	public void onChangeSize(int w, int h) {
		this.m_width = w;
		this.m_height = h;
		setCameraSize();
	}

	public void zoom(boolean isZoomIn) {
		Camera.Parameters parameters = camera.getParameters();
		if (parameters.isZoomSupported()) {

			// The step limit comes from the number of zoom ratios. With 31 ratios and the index at
			// 28, the gap is 3, which is not over 5, so the index becomes 30; zooming out from 3
			// goes to 0.
			List<Integer> laZoom = parameters.getZoomRatios();
			int measureOfZoom = 5;
			int maxZoom = laZoom.size();

			if (isZoomIn) {
				if (maxZoom > this.currentZoomRatio) { // check max size of zoom
					if ((maxZoom - this.currentZoomRatio) > measureOfZoom) {
						this.currentZoomRatio += measureOfZoom;
					}
					else{
						this.currentZoomRatio += (maxZoom - this.currentZoomRatio - 1);
					}

					parameters.setZoom(this.currentZoomRatio);
					camera.setParameters(parameters);
				}
			} else {
				if (this.currentZoomRatio > 0) { // check min size of zoom
					if (this.currentZoomRatio >= measureOfZoom) {
						this.currentZoomRatio -= measureOfZoom;
					} else {
						this.currentZoomRatio = 0;
					}

					parameters.setZoom(this.currentZoomRatio);
					camera.setParameters(parameters);
				}
			}
		}
	}

	public boolean autoFocus(Camera.AutoFocusCallback cb) {
		try {
		
			Camera.Parameters cameraParams = camera.getParameters();
			List<String> focusModes = cameraParams.getSupportedFocusModes();
			// Returns false without focusing when the focus mode list is null or lacks "auto".
			if ((focusModes == null) || !(((focusModes != null) && (focusModes.contains("auto"))))) {
				return false;
			}

			Log.i(this.getClass().toString(), String.format("autofocus current mode: %s", cameraParams.getFocusMode()));
			cameraParams.setFocusMode("auto");
			camera.setParameters(cameraParams);
			camera.autoFocus(cb);
			return true;
			
		} catch (Exception e) {
			// Any camera error is shown as a toast, and the method returns false.
			CustomToast.create(context, e.getMessage(), CustomToast.ToastType.Error, true);
		}
		
		return false;
	}

	private class CameraOrientationListener extends OrientationEventListener {

		/**
		 * Stays 0 until the first known angle arrives.
		 */
		private int	currentNormalizedOrientation;

		public CameraOrientationListener(Context context) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);
		}

		@Override
		public void onOrientationChanged(int angle) {
			if (angle != ORIENTATION_UNKNOWN) {
				currentNormalizedOrientation = normalize(angle);
			}
		}

		/**
		 * Maps an angle to a quarter turn: 30 gives 90, 100 gives 180, 200 gives 270 and 300 gives
		 * 0. Every angle from 0 to 359 falls into one of the four ranges.
		 */
		private int normalize(int degrees) {
			if (degrees > 315 || degrees <= 45) {
				return 90;
			}

			if (degrees > 45 && degrees <= 135) {
				return 180;
			}

			if (degrees > 135 && degrees <= 225) {
				return 270;
			}

			if (degrees > 225 && degrees <= 315) {
				return 0;
			}

			throw new RuntimeException("Degrees found: " + degrees);
		}

		public int getCurrentOrientation() {
			return currentNormalizedOrientation;
		}
	}
}
