/*
 * Uploads a set of local photo and video files to a Google Drive folder on an AsyncTask background
 * thread, then reports the resulting Drive links back to the Instance. doInBackground runs doJob.
 * doJob splits the semicolon-separated file and caption lists, uploads each file through
 * uploadPhoto, appends one open link per file to srcIds, and compresses the local image. On
 * failure doJob stores errorMessage and exception and cancels the task, so onCancelled runs
 * instead of onPostExecute. SubmitPhotosInfo carries the inputs, and its XPath and source list are
 * passed back unchanged with the result.
 */
package ellefen.forms.jsInterface;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.ParentReference;

import ellefen.forms.Form;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.instances.Instance;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class GoogleSubmitPhotosHandler extends AsyncTask<Void, Void, List<String>> {

	private Drive serviceDrive;
	private Instance instance;
	private Context context;
	private SubmitPhotosInfo submitPhotosInfo;
	private String pathToForm;
	/**
	 * Starts empty and gains one Drive open link followed by ";" per uploaded file, in the same
	 * order as the source names.
	 */
	private String srcIds = "";
	/**
	 * errorMessage and exception are written only by doJob's catch blocks; onCancelled reads them
	 * to choose how to report.
	 */
	private String errorMessage;
	private Exception exception;
	
	public GoogleSubmitPhotosHandler(Instance instance, Context context, GoogleAccountCredential credential,
			SubmitPhotosInfo submitPhotosInfo, String pathToForm) {
		this.instance = instance;
		this.context = context;
		this.pathToForm = pathToForm;
		this.submitPhotosInfo = submitPhotosInfo;
	    // The Drive client is built once per task, with the given account credential, before the
	    // task is executed.
	    HttpTransport transport = AndroidHttp.newCompatibleTransport();
	    JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
		serviceDrive = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, credential)
				.setApplicationName("EllefenService").build();
	}
	
	public void doJob() {
		try {
			// Captions are indexed in step with file names, so captions[i] must exist for every i.
			// If there are fewer captions, the index error is caught below and reported like any
			// other failure.
			String[] srcFileNames = submitPhotosInfo.getSrcFiles().split(";");
			String[] captions = submitPhotosInfo.getCaptions().split(";");
			for (int i = 0; i < srcFileNames.length; i++) {
				String id = uploadPhoto(submitPhotosInfo.getFolderId(), srcFileNames[i], captions[i]);
				srcIds += "https://drive.google.com/open?id=" + id + ";";
				String imgFile = srcFileNames[i];
                // For a video the local image to compress is its still, e.g. "video_clip.mp4"
                // becomes "clip.png".
                if (srcFileNames[i].startsWith("video_")) {
                	imgFile = srcFileNames[i].replace("video_", "").replace(
                			srcFileNames[i].substring(srcFileNames[i].lastIndexOf(".") + 1), "png");
                }
                // Compression runs only after the upload, so Drive receives the file as it was
                // before compressing.
                Utils.compressImage(pathToForm + "/" + imgFile);
			}
			// Only leading semicolons are stripped; the trailing ";" after the last link stays.
			srcIds = srcIds.replaceAll("^;+", "");
		}
		catch (GoogleJsonResponseException e) {
			// A 404 from Drive is reported with the incorrect-folder message instead of the raw
			// text.
			if (e.getStatusCode() == 404)
				errorMessage = context.getString(R.string.errsubmit_repeatingPhoto_incorrectFolder);
			else
				errorMessage = e.getMessage() != null ? e.getMessage() : "";
			this.exception = e;
			// cancel(true) makes AsyncTask call onCancelled rather than onPostExecute. The loop
			// stops at the first failure, and links already gathered in srcIds are not reported.
			cancel(true);
			e.printStackTrace();
		}
		catch (Exception e) {
			errorMessage = e.getMessage() != null ? e.getMessage() : "";
			this.exception = e;
			cancel(true);
			e.printStackTrace();
		}
	}

	private String uploadPhoto(String folderId, String srcFileName, String caption) throws IOException {
		com.google.api.services.drive.model.File photo = new com.google.api.services.drive.model.File();

		// Title is the caption plus the source extension, e.g. caption "Front" and "img.png" give
		// "Front.png".
		photo.setTitle(caption + srcFileName.substring(srcFileName.lastIndexOf(".")));

		String photoType = srcFileName.substring(srcFileName.lastIndexOf(".") + 1);
		// A "png" extension is sent as "image/jpeg"; every other extension becomes a video type,
		// e.g. "mp4" gives "video/mp4".
		photoType = photoType.equals("png") ? "image/jpeg" : "video/" + photoType;
		photo.setParents(Arrays.asList(new ParentReference().setId(folderId)));
		java.io.File fileContent = new java.io.File(pathToForm + "/" + srcFileName);
		FileContent mediaContent = new FileContent(photoType, fileContent);
		Drive.Files.Insert insert = serviceDrive.files().insert(photo, mediaContent);
		// Blocking network call; the task keeps it on the background thread through
		// doInBackground.
		com.google.api.services.drive.model.File driverPhoto = insert.execute();
	    return driverPhoto.getId();
	}

	@Override
	protected List<String> doInBackground(Void... params) {
		doJob();
		// Results travel through fields, not the return value, so null is returned.
		return null;
	}

	@Override
	protected void onPostExecute(List<String> output) {
		// Runs on the UI thread only when doJob did not cancel, so errorMessage is still null
		// here.
		instance.doPostSubmitPhotosToGoogle(context, submitPhotosInfo.getControlGroupXPath(),
				submitPhotosInfo.getSrcFiles(), srcIds, errorMessage);
	}

	@Override
	protected void onCancelled() {
		if (exception != null) {
	    	// For a recoverable auth error the progress dialog is closed and the consent intent is
	    	// started with request code 11. The context must therefore be both a Form and an
	    	// Activity.
	    	if (exception instanceof UserRecoverableAuthIOException) {
				((Form)context).dismissProgressDialog(false);
	    		((Activity) context).startActivityForResult(
	    				((UserRecoverableAuthIOException) exception).getIntent(),
	    				11);
	    	}
	    	else {
	    		instance.doPostSubmitPhotosToGoogle(context, submitPhotosInfo.getControlGroupXPath(),
	    				submitPhotosInfo.getSrcFiles(), "", errorMessage);
	    	}
		}
	}
	
	/**
	 * Holds the Drive folder id and the semicolon-separated source file names and captions, plus
	 * the control group XPath handed back with the result.
	 */
	public static class SubmitPhotosInfo {

		private String controlGroupXPath;
		private String folderId;
		private String srcFiles;
		private String captions;
		
		public String getControlGroupXPath() {
			return controlGroupXPath;
		}

		public void setControlGroupXPath(String controlGroupXPath) {
			this.controlGroupXPath = controlGroupXPath;
		}

		public String getFolderId() {
			return folderId;
		}

		public void setFolderId(String folderId) {
			this.folderId = folderId;
		}

		public String getSrcFiles() {
			return srcFiles;
		}

		public void setSrcFiles(String srcFiles) {
			this.srcFiles = srcFiles;
		}

		public String getCaptions() {
			return captions;
		}

		public void setCaptions(String captions) {
			this.captions = captions;
		}

		public SubmitPhotosInfo(String controlGroupXPath, String folderId, String srcFiles, String captions) {
			this.controlGroupXPath = controlGroupXPath;
			this.folderId = folderId;
			this.srcFiles = srcFiles;
			this.captions = captions;
		}
	}
}
