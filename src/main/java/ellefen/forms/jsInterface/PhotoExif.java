/*
 * Reads EXIF metadata from an image file through Android's ExifInterface into string fields
 * exposed by getters. Call readExifProperties first; until then, and for tags the file lacks, the
 * getters return null. Raw tag values are kept as the library returns them. Only the processed
 * coordinates are derived: they come from getLatLong as decimal degrees.
 */
package ellefen.forms.jsInterface;

import android.media.ExifInterface;

import java.io.IOException;

public class PhotoExif {
	//Exif properties
	private String photoLength; 
	private String photoWidth;
	private String photoDateTime;
	private String photoMake;
	private String photoModel;
	private String photoOrientation;
	private String photoWhiteBalance;
	private String photoFocalLenght;
	private String photoFlash;
	private String photoGPSDatestamp;
	private String photoGPSTimestamp;
	private String photoLatitude;
	private String photoLatitudeRef;
	private String photoLongitude;
	private String photoLongitudeRef;
	private String photoProcessingMethod;
	/**
	 * Decimal-degree strings from String.valueOf(float), set only when the file has usable GPS
	 * tags.
	 */
	private String photoProcessedLatitude;
	private String photoProcessedLongitude;
	
	public String getPhotoLength() {
		return photoLength;
	}

	public String getPhotoWidth() {
		return photoWidth;
	}

	public String getPhotoDateTime() {
		return photoDateTime;
	}

	public String getPhotoMake() {
		return photoMake;
	}

	public String getPhotoModel() {
		return photoModel;
	}

	public String getPhotoOrientation() {
		return photoOrientation;
	}

	public String getPhotoWhiteBalance() {
		return photoWhiteBalance;
	}

	public String getPhotoFocalLenght() {
		return photoFocalLenght;
	}

	public String getPhotoFlash() {
		return photoFlash;
	}

	public String getPhotoGPSDatestamp() {
		return photoGPSDatestamp;
	}

	public String getPhotoGPSTimestamp() {
		return photoGPSTimestamp;
	}

	public String getPhotoLatitude() {
		return photoLatitude;
	}

	public String getPhotoLatitudeRef() {
		return photoLatitudeRef;
	}

	public String getPhotoLongitude() {
		return photoLongitude;
	}

	public String getPhotoLongitudeRef() {
		return photoLongitudeRef;
	}

	public String getPhotoProcessingMethod() {
		return photoProcessingMethod;
	}

	/**
	 * Returns the same field as getPhotoLength; getphotoWidth likewise mirrors getPhotoWidth.
	 */
	public String getphotoLength() {
		return photoLength;
	}

	public String getphotoWidth() {
		return photoWidth;
	}

	public String getPhotoProcessedLongitude() {
		return photoProcessedLongitude;
	}

	public String getPhotoProcessedLatitude() {
		return photoProcessedLatitude;
	}

	/**
	 * Each raw field is overwritten on every successful read. The processed coordinates are set
	 * only when getLatLong succeeds, so a reused object keeps the previous photo's coordinates if
	 * the new photo has none.
	 */
	public void readExifProperties(String photo) {
		try {
			// If opening the file throws IOException, it is printed and every field keeps its
			// earlier value.
			ExifInterface exif = new ExifInterface(photo);
			photoLength = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
			photoWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
			photoDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
			photoMake =  exif.getAttribute(ExifInterface.TAG_MAKE);
			photoModel = exif.getAttribute(ExifInterface.TAG_MODEL);
			photoOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
			photoWhiteBalance = exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
			photoFocalLenght = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
			photoFlash = exif.getAttribute(ExifInterface.TAG_FLASH);
			photoGPSDatestamp =  exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			photoGPSTimestamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
			photoLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			photoLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			photoLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			photoLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			photoProcessingMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			float[] latLong = new float[2];
			// getLatLong fills latLong with latitude at index 0 and longitude at index 1, and
			// returns false when GPS data is missing.
			boolean b = exif.getLatLong(latLong);
			if (b) {
				photoProcessedLatitude = String.valueOf(latLong[0]);
				photoProcessedLongitude = String.valueOf(latLong[1]);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
