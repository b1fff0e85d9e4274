/*
 * Uploads a batch of local photo files to a remote picture library through a SOAP Upload call and
 * returns the library paths of the ones accepted. doJob walks the semicolon-separated file and
 * caption lists in step and calls uploadPhoto for each pair. For each accepted file it appends the
 * path to srcIds and then compresses the local image. uploadPhoto reads the whole file,
 * base64-encodes it into the envelope and sends it with NTLM credentials built from a possibly
 * domain-qualified user name. Any exception ends the batch with an empty result and keeps the
 * message and exception in fields.
 */
package ellefen.forms.jsInterface;

import ellefen.forms.Utils;
import ellefen.forms.authentication.SharePointAuthentication;
import ellefen.forms.instances.Instance;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.auth.NTCredentials;

public class SharePointSubmitPhotosHandler {
	private String url;
	private String photoLibrary;
	private SubmitPhotosInfo submitPhotosInfo;
	private Instance.Credentials credentials;
	/**
	 * Gets one entry per successful upload, each ending in ";". It is not reset between doJob
	 * calls, so a second call appends to the first call's result.
	 */
	private String srcIds = "";
	private String errorMessage;
	private String pathToForm;

	private Exception exception;

	public SharePointSubmitPhotosHandler(String url, String photoLibrary, 
			Instance.Credentials credentials, SubmitPhotosInfo submitPhotosInfo, String pathToForm) {
		super();
		this.url = url;
		this.photoLibrary = photoLibrary;
		this.pathToForm = pathToForm;
		
		this.submitPhotosInfo = submitPhotosInfo;
		this.credentials = credentials;
	}
   
	public String doJob() {
		try {
			String[] srcFiles = submitPhotosInfo.getSrcFiles().split(";");
			// The -1 limit keeps trailing empty captions so captions line up by index with
			// srcFiles. With fewer captions than files, the index fails, the catch below runs and
			// the result is "".
			String[] captions = submitPhotosInfo.getCaptions().split(";", -1);
			
			for (int i = 0; i < srcFiles.length; ++i) {
				boolean result = uploadPhoto(srcFiles[i], captions[i]);
				
				if (result) {
					// Example: caption "front" and file "img1.jpg" give
					// "<url>/<library>/front.jpg;". The stored name uses the caption, not the
					// local file name.
					srcIds += url + "/" + photoLibrary + "/" + captions[i] + srcFiles[i].substring(srcFiles[i].lastIndexOf(".")) + ";";
					
					// compress the uploaded image; for videos, their png image
					String lastSrcFile = srcFiles[i];
					
					if (lastSrcFile.startsWith("video_")) {
						// For "video_clip.mp4" this yields "clip.png". The extension text is
						// replaced wherever it occurs in the name, not only at the end.
						lastSrcFile = lastSrcFile.replace("video_", "").replace(srcFiles[i].substring(srcFiles[i].lastIndexOf(".") + 1), "png");
					}

					Utils.compressImage(pathToForm + "/" + lastSrcFile);
				}
			}
			
			// Strips only leading semicolons; the trailing one after the last entry stays.
			srcIds = srcIds.replaceAll("^;+", "");
			return srcIds;
		} catch (Exception e) {
			// Entries gathered before the failure are left out of the returned value, though
			// srcIds still holds them.
			this.errorMessage = ((e.getMessage() == null) ? "" : e.getMessage());
			exception = e;
			e.printStackTrace();
			return "";
		}
	}
	
	private boolean uploadPhoto(String photoFileName, String caption) throws IOException, URISyntaxException {
		// The file size is taken from available(), and the bytes are read with a single read call.
		FileInputStream is = new FileInputStream(pathToForm + "/" + photoFileName);
	    int size = is.available();
	    byte[] buffer = new byte[size];
	    is.read(buffer, 0, size);
	    is.close();
		
		String base64String = Utils.bytesToBase64(
				buffer, 0, size);
		
		WebService listService = new WebService(true);
		listService.setUrlString(Utils.getEncodedUrl(url + "/_vti_bin/Imaging.asmx"));
		
		String soapEnvelope = String.format("<?xml version='1.0' encoding='utf-8'?>"
                + "<soap:Envelope xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
				+ "xmlns:xsd='http://www.w3.org/2001/XMLSchema' "
				+ "xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'>"
				+ "<soap:Body>"
				+ "<tns:Upload xmlns:tns='http://schemas.microsoft.com/sharepoint/soap/ois/'>"
				+ "<tns:strListName>%s</tns:strListName>"
				+ "<tns:strFolder></tns:strFolder>"
				+ "<tns:bytes>%s</tns:bytes>"
				+ "<tns:fileName>%s</tns:fileName>"
				+ "<tns:fOverWriteIfExist>true</tns:fOverWriteIfExist>"
				+ "</tns:Upload>"
				+ "</soap:Body>"
				+ "</soap:Envelope>", photoLibrary, base64String, SharePointAuthentication.escapeXml(caption + photoFileName.substring(photoFileName.lastIndexOf("."))));

		String userName = credentials.getUserName();
		String domain = "";
		
		String[] splitUserName = userName.split("\\\\");
		
		if (splitUserName.length > 1) {
			userName = splitUserName[1];
			domain = splitUserName[0];
		}
		
		String[] resultSoap;
		try {
			resultSoap = listService.syncronizedCall(
					new NTCredentials(userName, 
							credentials.getPassword(),
							"", // workstation
							domain),
					"http://schemas.microsoft.com/sharepoint/soap/ois/Upload", soapEnvelope, true);
		} finally {
			// The connection is shut down even when the call throws.
			listService.shutdownConnection();
		}
		
		// Success means the second element of the reply array equals "200". Any other value counts
		// as a failed upload without an exception.
		return resultSoap[1].equals("200");
	}
	
	/**
	 * Holds one submission: the control group XPath, plus the semicolon-joined file names and
	 * captions that doJob reads.
	 */
	public static class SubmitPhotosInfo {
		private String controlGroupXPath;
		private String srcFiles;
		private String captions;
		
		public String getControlGroupXPath() {
			return controlGroupXPath;
		}

		public void setControlGroupXPath(String controlGroupXPath) {
			this.controlGroupXPath = controlGroupXPath;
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

		public SubmitPhotosInfo(String controlGroupXPath, String srcFiles, String captions) {
			this.controlGroupXPath = controlGroupXPath;
			this.srcFiles = srcFiles;
			this.captions = captions;
		}
	}
}
