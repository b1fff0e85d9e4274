/*
 * Computes a compass azimuth in degrees from the accelerometer and magnetometer and hands it to a
 * waiting thread. registerService subscribes one listener to both sensors, and each event updates
 * the latest gravity or geomagnetic reading. Once both readings are present, a rotation matrix is
 * built, remapped for how the device is held and for the current display rotation, and converted
 * to an azimuth string. After each computed azimuth, or after too many events without both
 * readings, the listener calls notify on the shared static caller object, so a thread blocked in
 * wait on it can then read getAzimuth. setCaller must be given a non-null object before the
 * sensors are registered, since the listener synchronizes on it.
 */
package ellefen.forms.jsInterface;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class SensorService {
	private Context mContext;
	private SensorManager mSensorManager;
	
	/**
	 * Static, so every instance notifies the same monitor object; the thread waiting for an
	 * azimuth must synchronize on this object and call wait.
	 */
	private static Object caller;
	
	/**
	 * Number of events allowed while one of the two readings is still missing before the waiting
	 * thread is woken without an azimuth.
	 */
	private int MAX_NO_EVENTS = 100;
	private int eventNo = 0;
	
	public static Object getCaller() {
		return caller;
	}

	public static void setCaller(Object caller) {
		SensorService.caller = caller;
	}

	/**
	 * Empty until the first azimuth is computed; afterwards it keeps the last value, formatted
	 * with four decimals.
	 */
	private String mAzimuth = "";

	public SensorService(Context context) {
		mContext = context;
	}

	/**
	 * Runs on the thread the sensor manager delivers events to, so mAzimuth and eventNo are
	 * written there and read from other threads.
	 */
	private SensorEventListener mySensorEventListener = new SensorEventListener() {
	    // These hold the values array of the latest event of each type. Once set, neither goes
	    // back to null, so the timeout branch below only applies before both sensors have
	    // reported.
	    float [] mGravity;
	    float [] mGeomagnetic;
	    
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Counts every event, including those that arrive after both readings exist.
			eventNo++;
			
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				mGravity = event.values;
			}
			
		    if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
		    	mGeomagnetic = event.values;
		    }
			
		    // Both readings are needed. getRotationMatrix returns false when they cannot form a
		    // matrix, for example in free fall.
		    if (mGravity != null && mGeomagnetic != null) {

		        float rotationMatrix[] = new float[9];
		        float inclinationMatrix[] = new float[9];
		    
		        boolean success = SensorManager.getRotationMatrix(rotationMatrix, 
		            inclinationMatrix, mGravity, mGeomagnetic);

		        if (success) {
                    // The display rotation is read on every event, so turning the screen takes
                    // effect on the next reading.
                    Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
                    int mScreenRotation = display.getRotation();

                    float orientationMatrix[] = new float[9];

		        	// Picks the branch by testing, in order, whether gravity's x component is
		        	// above 5 or below -5, then y likewise, then z below -5. Each value is
		        	// measured against about 9.8 for full gravity. A device lying flat screen up
		        	// matches none of these and uses the last branch. Only the ROTATION_0 case
		        	// differs between branches; the 90, 180 and 270 cases remap the same way in
		        	// all of them.
		        	if (mGravity[0] > 5.0f) {
		        		switch (mScreenRotation){
					        case Surface.ROTATION_0:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_Z, SensorManager.AXIS_Y,
										orientationMatrix);
							    Log.e("Sensor Manager", "x is pointing down 0 rotation");
                                break;
					        case Surface.ROTATION_90:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
										orientationMatrix);
							    Log.e("Sensor Manager", "x is pointing down 90 rotation");
								break;
					        case Surface.ROTATION_180:
					            SensorManager.remapCoordinateSystem(rotationMatrix,
					            		SensorManager.AXIS_X, SensorManager.AXIS_Z,
										orientationMatrix);
                                Log.e("Sensor Manager", "default rotation 180");
					            break;
					        case Surface.ROTATION_270:
                                SensorManager.remapCoordinateSystem(rotationMatrix,
   	                            		SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, 
   	                            		orientationMatrix);
                                Log.e("Sensor Manager", "default rotation 270");
   	        		    	break;
		        	  	} // end switch
		        	}
		        	else if (mGravity[0] < -5.0f) {
		        		
		        		switch (mScreenRotation){
					        case Surface.ROTATION_0:
		        		    	SensorManager.remapCoordinateSystem(rotationMatrix,
		        		    			SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_Y,
										orientationMatrix);
							    Log.e("Sensor Manager", "x is pointing up 0 rotation");      		    	
		        		    	break;
						    case Surface.ROTATION_90:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
										orientationMatrix);
							    Log.e("Sensor Manager", "x is pointing up 90 rotation");
							    break;
						    case Surface.ROTATION_180:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_X, SensorManager.AXIS_Z,
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 180");
							    break;
						    case Surface.ROTATION_270:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
		        		    			SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 270");
							    break;
					  	} // end switch
                    }
		        	else if (mGravity[1] > 5.0f) {
		        		
		        		switch (mScreenRotation){
					        case Surface.ROTATION_0:
		        		    	SensorManager.remapCoordinateSystem(rotationMatrix,
		        		    			SensorManager.AXIS_X, SensorManager.AXIS_Z, 
		        		    			orientationMatrix);
							    Log.e("Sensor Manager", "y is pointing down 0 rotation");
		        		    	break;
						    case Surface.ROTATION_90:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
										orientationMatrix);
							    Log.e("Sensor Manager", "y is pointing up 90 rotation");
							    break;
						    case Surface.ROTATION_180:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_X, SensorManager.AXIS_Z, 
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 180");
							    break;
						    case Surface.ROTATION_270:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
		        		    				SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X, 
		        		    				orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 270");
							    break;
					  	} // end switch	
		        	}
		        	else if (mGravity[1] < -5.0f) {
		        		
		        		switch (mScreenRotation){
					        case Surface.ROTATION_0:
								SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z,
										orientationMatrix);
								Log.e("Sensor Manager", "y is pointing down 0 rotation");
                                break;
						    case Surface.ROTATION_90:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, 
										orientationMatrix);
							    Log.e("Sensor Manager", "y is pointing up 90 rotation");
							    break;
						    case Surface.ROTATION_180:
							    SensorManager.remapCoordinateSystem(rotationMatrix, 
										SensorManager.AXIS_X, SensorManager.AXIS_Z,
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 180");
							    break;
						    case Surface.ROTATION_270:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 270");
							    break;
					  	} // end switch		
		        	}
		        	else if (mGravity[2] < -5.0f) {
		        		
		        		switch (mScreenRotation){
					        case Surface.ROTATION_0:
						        SensorManager.remapCoordinateSystem(rotationMatrix, 
										SensorManager.AXIS_MINUS_X, SensorManager.AXIS_Y,
										orientationMatrix);
							    Log.e("Sensor Manager", "z is pointing down 0 rotation");
                                break;
						    case Surface.ROTATION_90:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X, 
										orientationMatrix);
							    Log.e("Sensor Manager", "y is pointing up 90 rotation");
							    break;
						    case Surface.ROTATION_180:
							    SensorManager.remapCoordinateSystem(rotationMatrix, 
										SensorManager.AXIS_X, SensorManager.AXIS_Z,
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 180");
							    break;
						    case Surface.ROTATION_270:
							    SensorManager.remapCoordinateSystem(rotationMatrix,
										SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
										orientationMatrix);
							    Log.e("Sensor Manager", "default rotation 270");
							    break;
		        	  	} // end switch
		        	}
					else {
                        // With no axis past the threshold and the screen at natural rotation, the
                        // rotation matrix is used unchanged.
                        switch (mScreenRotation) {
                            case Surface.ROTATION_0:
                                System.arraycopy(rotationMatrix, 0, orientationMatrix, 0, 9);
                                Log.e("Sensor Manager", "default rotation");
                                break;
                            case Surface.ROTATION_90:
                                SensorManager.remapCoordinateSystem(rotationMatrix,
                                        SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
                                        orientationMatrix);
                                Log.e("Sensor Manager", "y is pointing up 90 rotation");
                                break;
                            case Surface.ROTATION_180:
                                SensorManager.remapCoordinateSystem(rotationMatrix,
                                        SensorManager.AXIS_X, SensorManager.AXIS_Z,
                                        orientationMatrix);
                                Log.e("Sensor Manager", "default rotation 180");
                                break;
                            case Surface.ROTATION_270:
                                SensorManager.remapCoordinateSystem(rotationMatrix,
                                        SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
                                        orientationMatrix);
                                Log.e("Sensor Manager", "default rotation 270");
                                break;
                        }
                    }

					// getOrientation puts the azimuth in radians in element 0, in the range -π to
					// π.
					float[] resultsOrient = new float[3];

					SensorManager.getOrientation(orientationMatrix, resultsOrient);

					// The value is converted to degrees and shifted into the range 0 to 360. For
					// example, -90.0 becomes 270.0, formatted as "270.0000", with the decimal
					// separator following the default locale.
					float floatAngle = (float) Math.toDegrees(resultsOrient[0]);
					
					if (floatAngle < 0.0f) {
						floatAngle += 360;
					}
					
					mAzimuth = String.format("%.4f", floatAngle);

					// Wakes one thread waiting on caller. notify must be called while holding the
					// object's monitor, hence the synchronized block.
					synchronized (caller) {
						caller.notify();
					}

		        } 
		        else {
		        	// When the matrix cannot be built, no azimuth is stored and this event does
		        	// not wake the waiting thread.
		        	Log.e("Sensor Manager", String.valueOf(mGravity[0]) + "!" +
		        			 String.valueOf(mGravity[1]) + "!" +
		        			 String.valueOf(mGravity[2]));
		        }
		    }
		    else {
		    	// This branch runs only before both readings exist. After more than 100 such
		    	// events the counter restarts and the waiting thread is woken, leaving mAzimuth at
		    	// its earlier value, which is "" if none was computed.
		    	if (eventNo > MAX_NO_EVENTS) {
		    		eventNo = 0;
		    		Log.e("Sensor Manager", "error getRotationMatrix");
		    		
					synchronized (caller) {
						caller.notify();
					}
		    	}
		    }
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			
		}
	};

	/**
	 * Registers the single listener for both sensors at the UI rate and returns true. If the
	 * sensor service or either sensor is missing, nothing is registered and it returns false.
	 */
	public boolean registerService() {
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		boolean result = true;

		if (mSensorManager != null) {
			Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    	Sensor magneticFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	    	
	    	if (accelerometerSensor != null && magneticFieldSensor != null) {
	    		mSensorManager.registerListener(mySensorEventListener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
                mSensorManager.registerListener(mySensorEventListener, magneticFieldSensor, SensorManager.SENSOR_DELAY_UI);
                
                result = true;
	    	}
	    	else {
	    		result = false;
	    	}
	    }
	    else {
	    	result = false;
	    }
		
		return result;
	}
	
	/**
	 * Removes the listener from every sensor it was registered for; does nothing if
	 * registerService has never run.
	 */
	public void unregisterService() {
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mySensorEventListener);
		}
	}

	/**
	 * Returns the last formatted azimuth; callers read it after being woken on the caller object.
	 */
	public String getAzimuth() {
		return mAzimuth;
	}
}
