package ellefen.forms.instances;

import android.util.Log;

import ellefen.forms.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class ManagerFiles {
	/**
	 * Form directory; all draft paths are built under its drafts subfolder.
	 */
	private String pathToForm;
	private Instance instance;
	
	public ManagerFiles(String pathToForm,Instance instance){
		this.pathToForm = pathToForm;
		this.instance =instance;
	}
	
	/**
	 * Copies template, click info, proxy page, list items and non-empty connex files into the
	 * draft. The submit files are moved (copied, then removed from the form directory) only when
	 * isInstanceToSubmit is true, and the printable HTML is moved whenever it exists.
	 */
	public void pushNewInstance(boolean isInstanceToSubmit){
		try{
		String pattern = "%s/%s";
		String pathToDraft = String.format("%s/drafts/%s", pathToForm,instance.getPhysicalName());
		String pathToTemplate = String.format(pattern, pathToForm, "template.xml");
		String pathToDraftTemplate = String.format("%s_%s", pathToDraft, "template.xml");
		Utils.copyFile(pathToTemplate, pathToDraftTemplate);
		
		String pathToClickFile = String.format(pattern, pathToForm, "clickInfo.xml");
		String pathToDraftClickFile = String.format("%s_%s", pathToDraft, "clickInfo.xml");
		Utils.copyFile(pathToClickFile, pathToDraftClickFile);
		
		String pathToProxyFile = String.format(pattern, pathToForm, "proxy.html");
		String pathToDraftProxyFile = String.format("%s_%s", pathToDraft, "proxy.html");
		Utils.copyFile(pathToProxyFile, pathToDraftProxyFile);
		
		String pathToShpListItemsXml = String.format(pattern, pathToForm, "shpListItems.xml");
		String pathToDraftShpListItemsXml = String.format("%s_%s", pathToDraft, "shpListItems.xml");
		Utils.copyFile(pathToShpListItemsXml, pathToDraftShpListItemsXml);

		if(isInstanceToSubmit){
			String pathToInstanceToSubmit = String.format(pattern, pathToForm, "instanceToSubmit.xml");
			String pathToDraftInstanceToSubmit = String.format("%s_%s", pathToDraft, "instanceToSubmit.xml");
			Utils.copyFile(pathToInstanceToSubmit, pathToDraftInstanceToSubmit);
			(new File(pathToInstanceToSubmit)).delete();
			
			String pathToInstanceToSubmitProxy = String.format(pattern, pathToForm, "instanceToSubmitThroughProxy.xml");
			File instanceToSubmitProxy = new File(pathToInstanceToSubmitProxy);
			// The proxy submit file is optional; when it is absent, nothing is copied for it.
			if(instanceToSubmitProxy.exists()){
				String pathToDraftInstanceToSubmitProxy = String.format("%s_%s", pathToDraft, "instanceToSubmitThroughProxy.xml");
				Utils.copyFile(pathToInstanceToSubmitProxy, pathToDraftInstanceToSubmitProxy);
				instanceToSubmitProxy.delete();
			}
		}
		
		String pathToIstanceToPrintHTML = String.format(pattern, pathToForm, "instanceToPrint.html");
		String pathToDraftInstanceToPrintPDF = String.format("%s_%s", pathToDraft, "instanceToPrint.html");
		if(new File(pathToIstanceToPrintHTML).exists()){
			Utils.copyFile(pathToIstanceToPrintHTML, pathToDraftInstanceToPrintPDF);
			(new File(pathToIstanceToPrintHTML)).delete();
		}
		
		for (String connexFileName :instance.getConnexFiles()) {
			// Empty names are skipped, since they would make the form directory itself the copy
			// source.
			if(!connexFileName.equals("")){
				String pathToConnexFile = String.format(pattern, pathToForm, connexFileName);
				String pathToDraftConnexFile = String.format("%s/drafts/%s_%s", pathToForm,instance.getPhysicalName(), connexFileName);
				Utils.copyFile(pathToConnexFile, pathToDraftConnexFile);
			}
		}

	}catch(Exception ex){
		Log.e(this.getClass().toString(),"pushNewInstance error: " + ex.getMessage());
	}
	}
	
	/**
	 * Writes the XML text to the draft's instanceToSubmitThroughProxy.xml in chunks of 8192
	 * characters, replacing any earlier file; an empty string gives an empty file. IOException
	 * reaches the caller instead of being logged.
	 */
	public void saveSubmitProxyInstance(String xml)  throws IOException{
		String pathToDraft = String.format("%s/drafts/%s", pathToForm,instance.getPhysicalName());
		String pathToDraftInstanceToSubmit = String.format("%s_%s", pathToDraft, "instanceToSubmitThroughProxy.xml");
		StringReader reader = new StringReader(xml);
		
		FileWriter fout = new FileWriter(pathToDraftInstanceToSubmit);
		BufferedWriter bufferedWriter = new BufferedWriter(fout, 8192);
		try {
			char[] buffer = new char[8192];
			while (true) {
				int readCount = reader.read(buffer, 0, 8192);
				if (readCount == -1) {
					break;
				} else {
					bufferedWriter.write(buffer, 0, readCount);
				}
			}

		} finally {
			// The nested finally makes close run even if flush throws.
			try {
				bufferedWriter.flush();
			} finally {
				bufferedWriter.close();
			}
		}
	}
	/**
	 * Old copies are deleted first, so when the old and current physical names are equal, the
	 * fresh copies are not removed.
	 */
	public void pushInstance(boolean isInstanceToSubmit){
		this.deleteOldInstance();
		this.pushNewInstance(isInstanceToSubmit);
	}
	
	/**
	 * Removes the template, click info, proxy page, list items and connex copies stored under the
	 * old physical name, checking that each exists first; submit and print files under that name
	 * are left in place.
	 */
	private void deleteOldInstance(){
		try{
		String pattern = "%s/drafts/%s_%s";
		String pathToTemplate = String.format(pattern, pathToForm,instance.getOldPhysicalName(), "template.xml");
		File oldTemplate = new File(pathToTemplate);
		if(oldTemplate.exists())
			oldTemplate.delete();
		
		String pathToClickFile = String.format(pattern, pathToForm,instance.getOldPhysicalName(), "clickInfo.xml");
		File oldClickFile = new File(pathToClickFile);
		if(oldClickFile.exists())
			oldClickFile.delete();

		String pathToProxyFile = String.format(pattern, pathToForm,instance.getOldPhysicalName(), "proxy.html");
		File oldProxyFile = new File(pathToProxyFile);
		if(oldProxyFile.exists())
			oldProxyFile.delete();
		
		String pathToShpListItemsXml = String.format(pattern, pathToForm,instance.getOldPhysicalName(), "shpListItems.xml");
		File oldShpListItemsXmlFile = new File(pathToShpListItemsXml);
		if(oldShpListItemsXmlFile.exists())
			oldShpListItemsXmlFile.delete();
		
		for (String connexFileName :instance.getConnexFiles()) {
			if(!connexFileName.equals("")){
				File oldConnexFile = new File(String.format(pattern, pathToForm,instance.getOldPhysicalName(), connexFileName));
				if(oldConnexFile.exists())
					oldConnexFile.delete();
			}
		}
	}catch(Exception ex){
		Log.e(this.getClass().toString(),"deleteOldInstance error: " + ex.getMessage());
	}
	}
	
	/**
	 * Reverse of pushNewInstance for the fixed files and connex files: draft copies overwrite the
	 * form directory's files. Submit and print files are not restored.
	 */
	public void pullInstance(){
		try{
		String pattern = "%s/%s";
		String pathToDraft = String.format("%s/drafts/%s", pathToForm,instance.getPhysicalName());
		String pathToDraftTemplate = String.format("%s_%s", pathToDraft, "template.xml");
		String pathToTemplate = String.format(pattern, pathToForm, "template.xml");
	
		Utils.copyFile(pathToDraftTemplate, pathToTemplate);
		
		String pathToDraftClickFile = String.format("%s_%s", pathToDraft, "clickInfo.xml");
		String pathToClickFile = String.format(pattern, pathToForm, "clickInfo.xml");
		Utils.copyFile(pathToDraftClickFile, pathToClickFile);
		
		String pathToDraftProxyFile = String.format("%s_%s", pathToDraft, "proxy.html");
		String pathToProxyFile = String.format(pattern, pathToForm, "proxy.html");
		Utils.copyFile(pathToDraftProxyFile, pathToProxyFile);
		
		String pathToDraftShpListItemsXml = String.format("%s_%s", pathToDraft, "shpListItems.xml");
		String pathToShpListItemsXml = String.format(pattern, pathToForm, "shpListItems.xml");
		Utils.copyFile(pathToDraftShpListItemsXml, pathToShpListItemsXml);
		
		for (String connexFileName :instance.getConnexFiles()) {
			if(!connexFileName.equals("")){
				String pathToDraftConnexFile = String.format("%s/drafts/%s_%s", pathToForm,instance.getPhysicalName(), connexFileName);	
				String pathToConnexFile = String.format(pattern, pathToForm, connexFileName);
				Utils.copyFile(pathToDraftConnexFile, pathToConnexFile);
			}
		}
	}catch(Exception ex){
		Log.e(this.getClass().toString(),"pushNewInstance error: " + ex.getMessage());
	}
	}
	

	/**
	 * Removes the current physical name's template, click info, proxy, list items and connex
	 * copies; the submit and print files are removed separately by deleteFailedInstance.
	 */
	public void deleteInstance(){
		try{
		String pattern = "%s/drafts/%s_%s";
		String pathToDraft = String.format("%s/drafts/%s", pathToForm,instance.getPhysicalName());
		String pathToTemplate = String.format(pattern, pathToForm,instance.getPhysicalName(), "template.xml");
		(new File(pathToTemplate)).delete();
		
		String pathToClickFile = String.format(pattern, pathToForm,instance.getPhysicalName(), "clickInfo.xml");
		(new File(pathToClickFile)).delete();

		String pathToProxyFile = String.format(pattern, pathToForm,instance.getPhysicalName(), "proxy.html");
		(new File(pathToProxyFile)).delete();
		
		String pathToShpListItemsXml = String.format(pattern, pathToForm,instance.getPhysicalName(), "shpListItems.xml");
		File shpListItemsXmlFile = new File(pathToShpListItemsXml);
		if(shpListItemsXmlFile.exists())
			shpListItemsXmlFile.delete();
		
		for (String connexFileName :instance.getConnexFiles()) {
			// Same draft path as the pattern above, built by string concatenation.
			if(!connexFileName.equals(""))(new File(pathToDraft+"_"+connexFileName)).delete();
		}
	}catch(Exception ex){
		Log.e(this.getClass().toString(),"deleteInstance error: " + ex.getMessage());
	}
	}
	
	/**
	 * Deletes only the submit, proxy-submit and print outputs (HTML and PDF) under the current
	 * physical name, leaving the form's other draft copies.
	 */
	public void deleteFailedInstance(){
		try{
		String pattern = "%s/drafts/%s_%s";
		String pathToDraftInstanceToSubmit = String.format(pattern, pathToForm,instance.getPhysicalName(), "instanceToSubmit.xml");
		(new File(pathToDraftInstanceToSubmit)).delete();
		
		String pathToDraftInstanceToSubmitProxy = String.format(pattern, pathToForm,instance.getPhysicalName(), "instanceToSubmitThroughProxy.xml");
		(new File(pathToDraftInstanceToSubmitProxy)).delete();
		
		String pathToIstanceToPrintHTML = String.format(pattern, pathToForm,instance.getPhysicalName(), "instanceToPrint.html");
		File instanceToPrintHTML = new File(pathToIstanceToPrintHTML);
		if(instanceToPrintHTML.exists())
			instanceToPrintHTML.delete();
		
		String pathToIstanceToPrintPDF = String.format(pattern, pathToForm,instance.getPhysicalName(), "instanceToPrint.pdf");		
		File instanceToPrintPDF = new File(pathToIstanceToPrintPDF);
		if(instanceToPrintPDF.exists())
			instanceToPrintPDF.delete();
		
	}catch(Exception ex){
		Log.e(this.getClass().toString(),"deleteFailedInstance error: " + ex.getMessage());
	}
	}
	
	/**
	 * Copies template, click info, proxy page and connex files from another instance's draft to
	 * this instance's draft. The connex names come from this instance, and both drafts sit under
	 * the same form directory.
	 */
	public void pushNewInstanceDuplicate(String namePhysicalOldInstance){
		try{
		String pathToSourseDraft = String.format("%s/drafts/%s", pathToForm,namePhysicalOldInstance);
		String pathToDraft = String.format("%s/drafts/%s", pathToForm,instance.getPhysicalName());
		
		String pathToSourseDraftTemplate = String.format("%s_%s", pathToSourseDraft, "template.xml");
		String pathToDraftTemplate = String.format("%s_%s", pathToDraft, "template.xml");
		Utils.copyFile(pathToSourseDraftTemplate, pathToDraftTemplate);
		
		String pathToSourseDraftClickFile = String.format("%s_%s", pathToSourseDraft, "clickInfo.xml");
		String pathToDraftClickFile = String.format("%s_%s", pathToDraft, "clickInfo.xml");
		Utils.copyFile(pathToSourseDraftClickFile, pathToDraftClickFile);
		
		String pathToSourseDraftProxyFile = String.format("%s_%s", pathToSourseDraft, "proxy.html");
		String pathToDraftProxyFile = String.format("%s_%s", pathToDraft, "proxy.html");
		Utils.copyFile(pathToSourseDraftProxyFile, pathToDraftProxyFile);

		
		for (String connexFileName :instance.getConnexFiles()) {
			if(!connexFileName.equals("")){
				String pathToSourseDraftConnexFile = String.format("%s/drafts/%s_%s", pathToForm,namePhysicalOldInstance, connexFileName);	
				String pathToDraftConnexFile = String.format("%s/drafts/%s_%s", pathToForm,instance.getPhysicalName(), connexFileName);
				Utils.copyFile(pathToSourseDraftConnexFile, pathToDraftConnexFile);
			}
		}	
	}catch(Exception ex){
		Log.e(this.getClass().toString(),"pushNewInstance error: " + ex.getMessage());
	}
}

}
