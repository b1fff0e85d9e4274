/*
 * Downloads a published form as base64 text from a web service, writes it out as a zip file, and
 * unpacks it into a folder for the current user. It then edits the unpacked proxy page, reads the
 * form's XML settings onto the form record, saves that record, and reports an install event.
 * installForm sets the order of these steps. Every step shares the paths fixed in the constructor,
 * and each step reads files that an earlier step wrote. checkEllefenNowAppClicks sends the same
 * device description to a second service method and returns the reply as text. Errors while
 * reading settings are logged and leave default values, while download and unzip errors reach the
 * caller.
 */
package ellefen.forms.formsManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import ellefen.forms.Form;
import ellefen.forms.GlobalVariables;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.db.EllefenDBAdapter;
import ellefen.forms.parsers.XPathParser;
import ellefen.forms.user.CurrentUser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance is tied to one form and one user: the three paths are derived once from the user's
 * folder and the form name, and every install step reads or writes files under formPath.
 */
public class ManagerInstallerFormNow {
	private Context context;
	private String appId;
	private String formName;
	private String server;
	/**
	 * The form record being installed. updateFormInDB copies the parsed settings onto it and hands
	 * it to the database adapter, and other methods read its id, form id and name.
	 */
	private EllefenApplication ellefenApp;
	private String draftsDir;
    private String formZipPath;
    private String formPath;
    private static final int BUFFER = 1024;
    
    public ManagerInstallerFormNow(Context pContext, String pServer, EllefenApplication pEllefenApp) {
    	context = pContext;
    	server = pServer;
    	appId = pEllefenApp.getFormId();
    	formName = pEllefenApp.getName();
    	
    	// The application context must be a GlobalVariables, or this cast throws
    	// ClassCastException before any path is set.
    	CurrentUser curUser = ((GlobalVariables) pContext.getApplicationContext()).getCurrentUser();
    	ellefenApp = pEllefenApp;
    	// Example: user folder P and form name Survey give formPath P/Survey, draftsDir
    	// P/Survey/drafts and formZipPath P/Survey/Survey.android.zip, so the zip sits inside the
    	// folder it is later unpacked into.
    	formPath = curUser.getPath(pContext) + "/" + formName;
		draftsDir = formPath + "/drafts";
		formZipPath = formPath + "/" + formName + ".android.zip";
    }
    
    /**
     * Sends the device description to DownloadFormsNowFormForFormTestButton and writes the decoded
     * reply to formZipPath. The form folder must already exist for the file to be created, which
     * installForm ensures by calling createDir first.
     */
    private void downloadForm() throws IOException, FileNotFoundException, ManagerInstallerFormException {
    	// The server argument becomes the first label of the host name, so each server value
    	// reaches the same service path on its own host.
    	String url = String.format("https://%s.publisher.example/PublishManager/Service.asmx", server);
    	EllefenWebService webService = new EllefenWebService(url);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		
		params.put("deviceId", Utils.getDeviceId(context));
		String deviceName = "";
		// Each device property is read in its own try block, so one failed lookup only leaves that
		// value empty and the request is still sent.
		try {
			deviceName = android.os.Build.DEVICE;
		} catch (Exception e2) {
			String errMsg = (e2.getMessage() != null) ? e2.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve android.os.Build.DEVICE " + errMsg);
		}
		// Nulls become empty strings before put, because Hashtable throws NullPointerException on
		// a null value; every value below is guarded the same way.
		deviceName = (deviceName != null) ? deviceName : "";
		params.put("deviceName", deviceName);

        // Fixed identifiers sent with every request; checkEllefenNowAppClicks sends the same
        // values, so both parameter sets must change together.
        params.put("platformType", "2");
        
        String os = "";
        try {
        	os = Utils.getOS();
        } catch (Exception e1) {
			String errMsg = (e1.getMessage() != null) ? e1.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve Utils.getOS() " + errMsg);
		}
        params.put("OS", os);
        params.put("supportedPlatform", "16");
        
        String imei = "";
        String operator = "";
        // The IMEI comes from TelephonyManager only when the device reports telephony and
        // READ_PHONE_STATE is granted; with telephony but no permission it stays empty, and
        // without telephony the Utils device id is sent instead while the carrier stays empty.
        try {
	        if (checkForAvailableFeatures(context, "android.hardware.telephony")) {
	        	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	    
	            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	            	imei = tm.getDeviceId();
	            }
	            else {
	            	imei = "";
	            }
	            
				operator = tm.getNetworkOperatorName();
	        }
	        else {
				imei = Utils.getDeviceId(context);
				operator = "";
	        }
        }
        catch (Exception ex) {
			String errMsg = (ex.getMessage() != null) ? ex.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve settings from TelephonyManager " + errMsg);
        }

        imei = (imei != null) ? imei : "";
        params.put("IMEI", imei);

        // The number parameter is always sent empty.
        String subSciberId = "";
        params.put("number", subSciberId);
        
        operator = (operator != null) ? operator : "";
        params.put("carrier", operator);
        String model = "";
        try {
        	model = android.os.Build.MODEL;
        }
        catch (Exception ex) {
			String errMsg = (ex.getMessage() != null) ? ex.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve settings from TelephonyManager " + errMsg);
        }
        model = (model != null) ? model : "";
        params.put("model", model);
        // Values not collected on the device are sent as the literal placeholder [unknown].
        params.put("location", "[unknown]");
        
		String version = context.getString(R.string.apk_version);
		
		params.put("runtimeVersion", version);
		
		params.put("ip", "[unknown]");
		params.put("countryCode", "[unknown]");
		
		// The service receives the record's form id under the name formsNowPath.
		params.put("formsNowPath",appId);
		params.put("sourceApp", "[unknown]");
		params.put("sourceContext", "[unknown]");	
		
		// A null reply becomes a ManagerInstallerFormException carrying the localized
		// not-available message; any other reply is treated as base64 text through its toString.
		Object output = webService.callMethod("DownloadFormsNowFormForFormTestButton", params);
	
		if (output == null) {
			throw new ManagerInstallerFormException(context.getString(R.string.formsManagerNow_formNotAvailable));
		}
		else {
			File fileBase64 = new File(formZipPath);

			// When the file already exists, createNewFile returns false, and the old file is
			// deleted and created again so bytes from an earlier download are not kept.
			if (!fileBase64.createNewFile()) {
				fileBase64.delete();
				fileBase64.createNewFile();
			}

			FileOutputStream fosBase64 = new FileOutputStream(fileBase64);

			try {
				// The text is decoded in slices of 8192 characters. Because 8192 is a multiple of
				// 4, each slice ends on a base64 group boundary and decodes on its own. Example:
				// 20000 characters go out as 8192, 8192 and a final 3616.
				int charsPerBatch = 8192*1;
				StringBuffer sb = new StringBuffer(output.toString());
				
				while (sb.length() > 0) {
					int batch = charsPerBatch;
					
					// The last slice takes whatever is left when fewer than 8192 characters
					// remain.
					if (sb.length() < charsPerBatch) {
						batch = sb.length();
					}
				
					String tempStr = sb.substring(0, batch);
					byte[] b = Utils.base64ToBytes(tempStr);					
					fosBase64.write(b, 0, b.length);					
					// Deleting the decoded prefix shrinks the buffer until the loop stops at
					// length zero. An empty reply runs no iteration and leaves an empty zip file.
					sb = sb.delete(0, batch);
				}
			} 
			finally {
				// Closing in finally releases the file even when decoding or writing throws.
				fosBase64.close();
			}
		}
    }
    
    /**
     * Sends the same device description as downloadForm to TestDownloadFormsNowFormUsage and
     * returns the reply as text. It writes no files and uses no folder, so it works before any
     * install.
     */
    public String checkEllefenNowAppClicks() throws ManagerInstallerFormException {
    	String url = String.format("https://%s.publisher.example/PublishManager/Service.asmx", server);
    	EllefenWebService webService = new EllefenWebService(url);
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		
		params.put("deviceId", Utils.getDeviceId(context));
		String deviceName = "";
		try {
			deviceName = android.os.Build.DEVICE;
		} catch (Exception e2) {
			String errMsg = (e2.getMessage() != null) ? e2.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve android.os.Build.DEVICE " + errMsg);
		}
		deviceName = (deviceName != null) ? deviceName : "";
		params.put("deviceName", deviceName);

        params.put("platformType", "2");
        
        String os = "";
        try {
        	os = Utils.getOS();
        } catch (Exception e1) {
			String errMsg = (e1.getMessage() != null) ? e1.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve Utils.getOS() " + errMsg);
		}
        params.put("OS", os);
        params.put("supportedPlatform", "16");
        
        String imei = "";
        String operator = "";
        try {
	        if (checkForAvailableFeatures(context, "android.hardware.telephony")) {
	        	TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	    	    
	            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	            	imei = tm.getDeviceId();
	            }
	            else {
	            	imei = "";
	            }
	            
				operator = tm.getNetworkOperatorName();
	        }
	        else {
				imei = Utils.getDeviceId(context);
				operator = "";
	        }
        }
        catch (Exception ex) {
			String errMsg = (ex.getMessage() != null) ? ex.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve settings from TelephonyManager " + errMsg);
        }

        imei = (imei != null) ? imei : "";
        params.put("IMEI", imei);

        String subSciberId = "";
        params.put("number", subSciberId);
        
        operator = (operator != null) ? operator : "";
        params.put("carrier", operator);
        String model = "";
        try {
        	model = android.os.Build.MODEL;
        }
        catch (Exception ex) {
			String errMsg = (ex.getMessage() != null) ? ex.getMessage() : "";
			Log.e(getClass().toString(), "cannot retrieve settings from TelephonyManager " + errMsg);
        }
        model = (model != null) ? model : "";
        params.put("model", model);
        params.put("location", "[unknown]");
        
		String version = context.getString(R.string.apk_version);
		
		params.put("runtimeVersion", version);
		
		params.put("ip", "[unknown]");
		params.put("countryCode", "[unknown]");
		
		params.put("formsNowPath",appId);
		params.put("sourceApp", "[unknown]");
		params.put("sourceContext", "[unknown]");	
		
		// Only the service method name differs from the call in downloadForm; a null reply throws
		// the same not-available exception.
		Object output = webService.callMethod("TestDownloadFormsNowFormUsage", params);
	
		if (output == null) {
			throw new ManagerInstallerFormException(context.getString(R.string.formsManagerNow_formNotAvailable));
		}
		else {
			return output.toString();
		}
    }
    
	/**
	 * Scans the system feature list for an exact name match and stops at the first hit. Since
	 * equals is called on the requested name, entries with a null name never match, and an empty
	 * list gives false.
	 */
	private boolean checkForAvailableFeatures(Context c, String feature) {
		FeatureInfo[] fi = c.getPackageManager().getSystemAvailableFeatures();
		boolean hasFeature = false;
		for (int j = 0; j < fi.length; j++) {
			if (feature.equals(fi[j].name)) {
				hasFeature = true;
				break;
			}
		}
		return hasFeature;
	}
	
    /**
     * mkdirs creates formPath and its drafts subfolder in one call, which also gives downloadForm
     * the parent folder for the zip. An existing folder is left as it is, and only a failed
     * creation throws.
     */
    private void createDir() throws ManagerInstallerFormException {
		File dir = new File(draftsDir);

		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				throw new ManagerInstallerFormException("Could not create directory!");  
			}
		} 
    }
    
    /**
     * Unpacks every entry of the downloaded zip under formPath, creating folders as needed and
     * copying file bodies in 8192-byte chunks; it needs downloadForm to have written formZipPath.
     */
    private void extractZipFile() throws IOException,FileNotFoundException{
    	ZipFile zipFile = new ZipFile(formZipPath);
    	try {
        // The trailing separator stops sibling folders from passing the prefix test. Example: with
        // formPath /u/Form, the entry ../FormB/x resolves to /u/FormB/x, which starts with /u/Form
        // but not with /u/Form/, so it is skipped.
        String formDirPath = new File(formPath).getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while(entries.hasMoreElements()){
          ZipEntry entry = entries.nextElement();
          // skip entries that would be written outside the form folder
          if (!new File(formPath, entry.getName()).getCanonicalPath().startsWith(formDirPath)) {
        	  continue;
          }
          // A directory entry only creates its folder; the entries listed inside it are handled on
          // their own turns.
          if (entry.isDirectory()) {
        	  new File(formPath, entry.getName()).mkdirs();
        	  continue;
          }
          // Parent folders are created for every file, because a zip can list a file without a
          // directory entry before it.
          new File(formPath, entry.getName()).getParentFile().mkdirs();
          BufferedInputStream is = new BufferedInputStream(zipFile.getInputStream(entry),8192);
          FileOutputStream fos = new FileOutputStream(formPath+"/"+entry.getName());
          BufferedOutputStream dest = new BufferedOutputStream(fos, 8192);
          int currentByte;
          byte data[] = new byte[8192];
          try{
	          // read returns how many bytes it got, up to 8192, and -1 at the end of the entry;
	          // only that count is written.
	          while((currentByte = is.read(data, 0, 8192)) != -1) {
	            dest.write(data, 0, currentByte);
	          }
          }
         finally{ 
        	  // Flushing before close pushes the last buffered bytes to disk. The streams close
        	  // even when a read or write throws, and the exception then leaves the loop while the
        	  // outer finally closes the zip.
        	  dest.flush();
        	  dest.close();
        	  is.close();
         }
        }
    	}
    	finally {
        zipFile.close();
    	}
    }
    
    /**
     * Returns the text of the first version element among the root's direct children of
     * clickInfoOriginal.xml, cut at the first dot: 3.2.1 gives 3, and 7 stays 7. Any read or parse
     * error is logged and gives an empty string.
     */
    private String getFormVersion() {
    	String version = "";
    	try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	FileInputStream fstream = new FileInputStream(formPath + "/clickInfoOriginal.xml");
	    	Document doc;
	    	try {
	    		doc = builder.parse(fstream);
	    	}
	    	finally {
	    		fstream.close();
	    	}

	    	Element root = doc.getDocumentElement();
			
			NodeList nodes = root.getChildNodes();

			for (int i = 0; i < nodes.getLength(); i++) {
				Node currentNode = nodes.item(i);

				if (currentNode.getNodeName().equals("version")) {
					// A version element with no child does not end the search, so a later version
					// element can still supply the value.
					if (currentNode.getChildNodes().item(0) != null) {
						version = currentNode.getChildNodes().item(0).getNodeValue();
						int p = version.indexOf('.');
						
						if (p >= 0) {
							version = version.substring(0,p);
						}
						break;
					}
				}
			}
    	}
    	catch(Exception ex) {
    		// String.valueOf turns a null exception message into the text null, so Log.e always
    		// receives a string.
    		Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
    	}
    	
    	return version;
    }
	
	/**
	 * Holds the settings read from info.xml until updateFormInDB copies them onto the record. The
	 * string fields start empty so the equals checks work when nothing was found, except the three
	 * view fields, which stay null without a matching view element.
	 */
	private class FormInfo {
		String submitUrl = "";
		String submitCaption = "";
		String submitFailure = "";
		String submitSuccess = "";
		String emailSubmitTo = "";
		String emailSubmitCc = "";
		String emailSubmitBcc = "";
		String emailSubmitSubject = "";
		String emailSubmitIntro = "";
		String submitAllowed = "";
		String hasXmlAttachment = "";
		String hasHtmlAttachment = "";
		String instancePI = "";
		String hasPdfAttachment = "";
		String tabletView;
		String smartphoneView;
		String printView;
		/**
		 * These NONE defaults remain when no recognized submit element is found.
		 */
		Form.OnAfterSubmitEvent onAfterSubmitEvent = Form.OnAfterSubmitEvent.NONE;
		Form.SubmitTypes submitType = Form.SubmitTypes.NONE; 
		boolean overwriteAllowed = false;
		boolean isMainShpList = false;
	}
	
	/**
	 * Three helpers run first, each loading info.xml again on its own, to fill instancePI, the
	 * attachment flags and the default views. The loop then reads the first recognized submit
	 * block. Any exception, such as a missing attribute, is logged and stops parsing, keeping the
	 * fields already set.
	 */
	protected void obtainFormInfo(FormInfo formInfo) {
    	try {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	DocumentBuilder builder = factory.newDocumentBuilder();
	    	FileInputStream fstream = new FileInputStream(formPath + "/info.xml");
	    	Document doc;
	    	try {
	    		doc = builder.parse(fstream);
	    	}
	    	finally {
	    		fstream.close();
	    	}

	    	Element root = doc.getDocumentElement();
			
			NodeList nodes = root.getChildNodes();
			
			setInstancePI(formInfo);
			setEmailInfo(formInfo);
			setDefaultViews(formInfo);

			for (int i = 0; i < nodes.getLength(); i++) {
				Node currentNode = nodes.item(i);

				// Only direct children of the root named Submit are examined, and one whose first
				// child is null is passed over.
				if (currentNode.getNodeName().equals("Submit")) {
					if (currentNode.getChildNodes().item(0) != null) {
						// The submit element is taken as child node 1, and the branches read
						// further children at odd indexes 1, 3, 5, 7 and 9, so element children
						// are expected to alternate with other nodes such as the whitespace text
						// of indented XML.
						Node submitNode = currentNode.getChildNodes().item(1);
						String nodeName = submitNode.getNodeName();
						// Prefix used to spot SMS targets written as a concat expression,
						// alongside the plain smsto: prefix.
						String formatString = "concat(\"smsto:";
						
						// Each recognized submit name sets its fields and breaks out of the loop,
						// so the first one wins. An unrecognized name lets the loop go on to the
						// next Submit child.
						if (nodeName.equals("DAVAdapterSubmit")) {
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							// An empty success message falls back to a localized default; this
							// branch uses errsubmit_successNow, while the other branches with a
							// fallback use errsubmit_success.
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_successNow);
							}
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							// Only the exact value no enables submitting; any other value,
							// including yes, gives no.
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
							else {
								formInfo.submitAllowed = "no";
							}
							
	                        // Instance URL
	                        formInfo.submitUrl = submitNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
	                        
							// Lowercased before comparing, so YES and Yes also allow overwriting.
							String overwriteAllwd = submitNode.getAttributes().getNamedItem("overwriteAllowed").getNodeValue().toLowerCase();
							formInfo.overwriteAllowed = overwriteAllwd.equals("yes");
	                        
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							
							// Also lowercased, so OpenNew matches opennew; any other value,
							// including an empty one, means LEAVE_OPEN. Every branch repeats this
							// mapping.
							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}
	                        break;
						}
						else if (nodeName.equals("EMailSubmit")) {
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
                            // The type comes from the text of the submit element's first child;
                            // when that child has no content, submitType stays NONE.
                            String tempUrl = "";
                            
                            if (submitNode.getChildNodes().item(1).getChildNodes().getLength() > 0) {
                            	tempUrl = submitNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
                            	
                            	// Example: smsto:12345 gives SMS, and any text not starting with
                            	// either prefix gives EMAIL.
                            	if (tempUrl.startsWith("smsto:") || tempUrl.startsWith(formatString)) {
                            		formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_SMS;
                            	}
                            	else {
                            		formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_EMAIL;
                            	}
                            }
                            
							// There is no else here, so a value other than no leaves submitAllowed
							// as the empty string rather than no.
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
                            
							// This branch takes no URL from the file: submitUrl is the record's id
							// followed by its name.
							formInfo.submitUrl = ellefenApp.getId() + ellefenApp.getName();
                            
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							
							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}     
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}
							
							String to = "";
                            // The to, cc, bcc, subject and intro values come from children 1, 3,
                            // 5, 7 and 9, and a child with no content gives an empty string. A
                            // missing child makes item return null, and the resulting exception
                            // ends parsing.
                            Node toNode = submitNode.getChildNodes().item(1);
                            
                            if (toNode.getChildNodes().getLength() > 0) {
                            	to = toNode.getChildNodes().item(0).getNodeValue();
                            }
                            
							String cc = "";
                            Node ccNode = submitNode.getChildNodes().item(3);

                            if (ccNode.getChildNodes().getLength() > 0) {
                            	cc = ccNode.getChildNodes().item(0).getNodeValue();
                            }
                            
							String bcc = "";
                            Node bccNode = submitNode.getChildNodes().item(5);

                            if (bccNode.getChildNodes().getLength() > 0) {
                            	bcc = bccNode.getChildNodes().item(0).getNodeValue();
                            }
                                    
							String subject = "";
                            Node subjectNode = submitNode.getChildNodes().item(7);

                            if (subjectNode.getChildNodes().getLength() > 0) {
                            	subject = subjectNode.getChildNodes().item(0).getNodeValue();
                            }
                            
							String bodyIntro = "";
                            Node bodyNode = submitNode.getChildNodes().item(9);

                            if (bodyNode.getChildNodes().getLength() > 0) {
                            	bodyIntro = bodyNode.getChildNodes().item(0).getNodeValue();
                            }
                    
                            // The five e-mail fields are assigned only here, so an exception while
                            // reading any of them leaves all five empty, while the type, captions
                            // and event are already set.
                            formInfo.emailSubmitTo = to;
                            formInfo.emailSubmitCc = cc;
                            formInfo.emailSubmitBcc = bcc;
                            formInfo.emailSubmitSubject = subject;
                            formInfo.emailSubmitIntro = bodyIntro;
                            break;
						}
						else if (nodeName.equals("WebServiceSubmit")) {
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
                        
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
                        
							// isMainShpList is read from the submit element itself rather than the
							// Submit wrapper, and only the exact value yes counts.
							formInfo.isMainShpList = submitNode.getAttributes().getNamedItem("isMainShpList").getNodeValue().equals("yes");

							formInfo.submitUrl = submitNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
	                    
							// Overwriting is always off for web service submits, whatever the file
							// says.
							formInfo.overwriteAllowed = false;
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							
							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}
							break;
						}
						else if (nodeName.equals("UseHttpHandler")) {
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							// The URL comes from the href attribute. This branch has no fallback,
							// so an empty success message is kept as it is.
							formInfo.submitUrl = submitNode.getAttributes().getNamedItem("href").getNodeValue();
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
	                        
							formInfo.overwriteAllowed = false;
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();
							
							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}
							break;
						}
						else if (nodeName.equals("GoogleSubmit")) {
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_GOOGLE;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
							else {
								formInfo.submitAllowed = "no";
							}
	                        
							// This branch reads the URL from child index 3, not index 1 as the
							// other branches do.
							formInfo.submitUrl = submitNode.getChildNodes().item(3).getChildNodes().item(0).getNodeValue();
	                        
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();

							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}				
							break;
						}
						else if (nodeName.equals("ZapierSubmit")) {
							// The Zapier, OneDrive and Salesforce branches repeat the Google
							// pattern but read the URL from child index 1.
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_ZAPIER;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
							else {
								formInfo.submitAllowed = "no";
							}
	                        
							formInfo.submitUrl = submitNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
	                        
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();

							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}				
							break;
						}
						else if (nodeName.equals("OneDriveSubmit")) {
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
							else {
								formInfo.submitAllowed = "no";
							}
	                        
							formInfo.submitUrl = submitNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
	                        
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();

							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}				
							break;
						}
						else if (nodeName.equals("SalesforceSubmit")) {
							formInfo.submitType = Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE;
							formInfo.submitCaption = currentNode.getAttributes().getNamedItem("caption").getNodeValue();
							formInfo.submitFailure = currentNode.getAttributes().getNamedItem("failureMessage").getNodeValue();
							formInfo.submitSuccess = currentNode.getAttributes().getNamedItem("successMessage").getNodeValue();
							
							if (formInfo.submitSuccess.equals("")) {
								formInfo.submitSuccess = context.getString(R.string.errsubmit_success);
							}
							
							String disableMenuItem = currentNode.getAttributes().getNamedItem("disableMenuItem").getNodeValue();
							
							if (disableMenuItem.equals("no")) {
								formInfo.submitAllowed = "yes";
							}
							else {
								formInfo.submitAllowed = "no";
							}
	                        
							formInfo.submitUrl = submitNode.getChildNodes().item(1).getChildNodes().item(0).getNodeValue();
	                        
							String onAfterSubmit = currentNode.getAttributes().getNamedItem("onAfterSubmit").getNodeValue();

							if (onAfterSubmit.toLowerCase().equals("opennew")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.OPEN_NEW;
							}
							else if (onAfterSubmit.toLowerCase().equals("close")) {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.CLOSE;
							}
							else {
								formInfo.onAfterSubmitEvent = Form.OnAfterSubmitEvent.LEAVE_OPEN;
							}				
							break;
						}
					}
				}
			}
    	}
    	catch(Exception ex) {
    		Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
    	}
	}
	
	/**
	 * Copies the parsed settings onto ellefenApp and saves it. The install flag is set even when
	 * info.xml could not be read, in which case the defaults from FormInfo are stored.
	 */
	private void updateFormInDB() {
		// The version is read before the settings. Both steps catch their own errors, so the
		// record is still marked installed and saved, with empty values where reading failed.
		String formVersion = getFormVersion();
		Log.i(getClass().toString(), "form version: " + formVersion);
		FormInfo mFormInfo = new FormInfo();
		obtainFormInfo(mFormInfo);
		ellefenApp.setIsInstalled("1");
		ellefenApp.setVersion(formVersion);
		ellefenApp.setSubmitUrl(mFormInfo.submitUrl);
		ellefenApp.setSubmitCaption(mFormInfo.submitCaption);
		ellefenApp.setSubmitType(mFormInfo.submitType);
		ellefenApp.setSubmitFailure(mFormInfo.submitFailure);
		ellefenApp.setSubmitSuccess(mFormInfo.submitSuccess);
		ellefenApp.setOverwriteAllowed(mFormInfo.overwriteAllowed);
		ellefenApp.setOnAfterSubmitEvent(mFormInfo.onAfterSubmitEvent);
		ellefenApp.setEmailSubmitTo(mFormInfo.emailSubmitTo);
		ellefenApp.setEmailSubmitCc(mFormInfo.emailSubmitCc);
		ellefenApp.setEmailSubmitBcc(mFormInfo.emailSubmitBcc);
		ellefenApp.setEmailSubmitIntro(mFormInfo.emailSubmitIntro);
		ellefenApp.setEmailSubmitSubject(mFormInfo.emailSubmitSubject);
		ellefenApp.setSubmitAllowed(mFormInfo.submitAllowed);

		// update form properties fetched from info.xml
		EllefenDBAdapter dbAdapter = new EllefenDBAdapter(context);
		ellefenApp.setMainShpList(mFormInfo.isMainShpList);
		// Attachment flags are true only for the exact value yes from setEmailInfo; the empty
		// default gives false.
		ellefenApp.setHasHtmlAttachment(mFormInfo.hasHtmlAttachment.equals("yes"));
		ellefenApp.setHasXmlAttachment(mFormInfo.hasXmlAttachment.equals("yes"));
		ellefenApp.setHasPdfAttachment(mFormInfo.hasPdfAttachment.equals("yes"));
		ellefenApp.setInstancePI(mFormInfo.instancePI);
		// The views may be null when info.xml has no DefaultViews entry for them.
		ellefenApp.setTabletView(mFormInfo.tabletView);
		ellefenApp.setSmartphoneView(mFormInfo.smartphoneView);
		ellefenApp.setPrintView(mFormInfo.printView);
		
		// update form in database
    	CurrentUser user = ((GlobalVariables) context.getApplicationContext()).getCurrentUser();
		// Stores any credentials from ellefen.xml and removes them from the file before the form
		// itself is saved.
		parseEllefenXml();
    	// The record is saved under the id of the user read from the application object just
    	// above.
    	dbAdapter.setInstalledFormNow(user.getId(), ellefenApp);
	}
	
	/**
	 * Collects every template processing instruction in info.xml and keeps the text of the last
	 * one starting with mso-infoPathSolution, since the loop does not stop at a match. Errors are
	 * printed, and instancePI keeps its previous value.
	 */
	private void setInstancePI(FormInfo formInfo) {
		try {
			Document doc = XPathParser.loadXmlDoc(new File(formPath + "/info.xml"));	
			NodeList nodes = new XPathParser().selectNodes(doc, "//TemplateProcessingInstructions/TemplateProcessingInstruction");
			
			for (int i = 0; i < nodes.getLength(); i++) {
				String text = nodes.item(i).getTextContent();
				
				if (text.startsWith("mso-infoPathSolution")) {
					formInfo.instancePI = nodes.item(i).getTextContent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the first TabletView, SmartphoneView and PrintView under DefaultViews. A missing view
	 * leaves its field null, and an exception leaves the views not yet read unset.
	 */
	private void setDefaultViews(FormInfo formInfo) {
		try {
			Document doc = XPathParser.loadXmlDoc(new File(formPath + "/info.xml"));	
			XPathParser xPathParser = new XPathParser();
			NodeList tabletViewNodes = xPathParser.selectNodes(doc, "//DefaultViews/TabletView");
			
			if (tabletViewNodes.getLength() > 0) {
				formInfo.tabletView = tabletViewNodes.item(0).getTextContent();
			}
			
			NodeList smartPhoneViewNodes = xPathParser.selectNodes(doc, "//DefaultViews/SmartphoneView");

			if (smartPhoneViewNodes.getLength() > 0) {
				formInfo.smartphoneView = smartPhoneViewNodes.item(0).getTextContent();
			}

			NodeList printViewNodes = xPathParser.selectNodes(doc, "//DefaultViews/PrintView");
			
			if (printViewNodes.getLength() > 0) {
				formInfo.printView = printViewNodes.item(0).getTextContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the attachment flags from the first EMailSubmit under any Submit element, in the order
	 * hasXml, hasHtml, hasPdf. A missing attribute makes getNamedItem return null, and the
	 * exception leaves that flag and the later ones empty, which counts as no.
	 */
	private void setEmailInfo(FormInfo formInfo) {
		try {
			Document doc = XPathParser.loadXmlDoc(new File(formPath + "/info.xml"));	
			NodeList nodes = new XPathParser().selectNodes(doc, "//Submit/EMailSubmit");
			
			if (nodes.getLength() > 0) {
				Node n = nodes.item(0);

				Node attrib = n.getAttributes().getNamedItem("hasXml");
				formInfo.hasXmlAttachment = attrib.getNodeValue();

				attrib = n.getAttributes().getNamedItem("hasHtml");
				formInfo.hasHtmlAttachment = attrib.getNodeValue();
				
				attrib = n.getAttributes().getNamedItem("hasPdf");
				formInfo.hasPdfAttachment = attrib.getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each Credential's Url, UserName and Password is stored in the database under the form id,
	 * and its node is removed from the in-memory document. The file is written back only when at
	 * least one credential was found; a missing file means nothing is done.
	 */
	private void parseEllefenXml() {
		File ellefenXmlFile = new File(formPath + "/ellefen.xml");
		
		try {
			if (ellefenXmlFile.exists()) {
				EllefenDBAdapter ellefenDb = new EllefenDBAdapter(context);
				XPathParser xPathParser = new XPathParser();
				Document xmlDoc = XPathParser.loadXmlDoc(ellefenXmlFile);
				NodeList nodeList = xPathParser.selectNodes(xmlDoc, "//Credentials/Credential");
				
				for (int i=0; i<nodeList.getLength(); i++) {
					Node n = nodeList.item(i);
					String repoUrl = n.getAttributes().getNamedItem("Url").getNodeValue();
					String userName = n.getAttributes().getNamedItem("UserName").getNodeValue();
					String password = n.getAttributes().getNamedItem("Password").getNodeValue();
					// The credential is stored before its node is removed. If a later credential
					// lacks an attribute, the exception ends the loop before the rewrite, so
					// credentials stored so far also stay in the file.
					ellefenDb.insertNewCredentials(ellefenApp.getFormId(), repoUrl, userName, password);
					
					// Remove this node so that we don't save the credentials in the ellefen.xml
					Node parentNode = n.getParentNode();
					parentNode.removeChild(n);
				}
				
				if (nodeList.getLength() > 0) {
					Transformer tf = TransformerFactory.newInstance().newTransformer();
				    DOMSource src = new DOMSource();
				    src.setNode(xmlDoc);
				    // The transformer writes the changed document back over the same file.
				    tf.transform(src, new StreamResult(ellefenXmlFile.toURI().getPath()));   
				}
			}
		}
		catch (Exception ex) {
			Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
		}
	}
	
    /**
     * Runs the full install; each step needs the one before it. createDir makes the folder the zip
     * is written to, extraction needs that zip, addLoadingScreen edits a page unpacked from it,
     * and updateFormInDB reads the unpacked XML files. Download and unzip errors reach the caller,
     * while settings and page errors are only logged.
     */
    public void installForm() throws ManagerInstallerFormException,FileNotFoundException,IOException {
    	createDir();
    	downloadForm();
    	extractZipFile();
    	addLoadingScreen();
    	// The zip is deleted once unpacked, before the record is saved.
    	File fZip = new File(formZipPath);
		fZip.delete();
    	updateFormInDB();

    	
    	// After the record is saved, an install usage event is reported for the form, with an
    	// empty comment, instance name and submit type.
    	UsageEllefenNow usageEllefenNow = new UsageEllefenNow();
		usageEllefenNow.setFormId(ellefenApp.getFormId());
		// Action ids are one-based: the id is the constant's position in UsageAction plus one, so
		// the first constant maps to 1.
		usageEllefenNow.setActionId(UsageEllefenNow.UsageAction.INSTALL.ordinal() + 1);
		usageEllefenNow.setComment("");
		usageEllefenNow.setInstanceName("");
		usageEllefenNow.setSubmitType("");
		usageEllefenNow.execute(context);
    }
    /**
     * Edits proxyOriginal.html so its info placeholder shows a waiting image, and removes the
     * script statement that would fill that placeholder with a message. Any error is logged and
     * the install continues with the page unchanged.
     */
    private void addLoadingScreen(){
    	try{
		  	File proyectoriginal = new File(formPath + "/proxyOriginal.html") ;
		  	// The buffer is sized from the file length cast to int, so the whole page is read in
		  	// one call.
		  	int size = (int)proyectoriginal.length() ;
		    FileInputStream fis = new FileInputStream(formPath + "/proxyOriginal.html");
		    byte[] data = new byte[size];
		    fis.read(data, 0, data.length);
		    fis.close();
		    // The bytes are decoded and later encoded with the platform default charset.
		    String prOriginal = new String(data);
		    // Only the exact div holding a single no-break space (U+00A0) is replaced; if the page
		    // differs by any character, nothing matches and the original placeholder stays.
		    prOriginal = prOriginal.replace("<div id=\"info\">\u00A0</div>", "<div style=\"padding-top:20px\" id=\"info\"></div><div style=\"width:100%; text-align:center; padding-top:100px\"><img src=\"../../res/waiting_wheel_colored.gif\" width=\"200\" height=\"200\" /></div>");
		    prOriginal = prOriginal.replace("document.getElementById('info').innerHTML = window.ellefenForms.getProxyPageInfoMessage();", "");
		    
		  	// Opening the output stream truncates the file before the edited text is written in
		  	// full.
		  	FileOutputStream fos = new FileOutputStream(formPath + "/proxyOriginal.html");
            fos.write(prOriginal.getBytes());
            fos.close();
    	}
    	catch(Exception ex){
    		Log.e(getClass().toString(), String.valueOf(ex.getMessage()));
    	}
    }
}
