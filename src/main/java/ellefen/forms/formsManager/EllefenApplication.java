/*
 * A serializable holder for one application's settings and status: its identity, submission
 * behaviour, email-on-submit fields, view names, attachment flags, dispatch data and counters.
 * Nearly every member is a plain accessor pair with no checks or side effects, so callers set and
 * read values in any order. Only two methods derive a value. getIsInstalled turns a null or empty
 * install flag into "0". isUpdateable combines the install flag with a comparison of the local and
 * server version strings.
 */
package ellefen.forms.formsManager;

import ellefen.forms.Form;

import java.io.Serializable;

public class EllefenApplication implements Serializable {

	/**
	 * Fixed serial version, so an object serialized before a field was added or removed still
	 * reads back, with missing fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String formId;
	private String name;
	/**
	 * Starts as an empty string rather than null, so isUpdateable can call equals on it before any
	 * setter has run.
	 */
	private String isInstalled = "";
	/**
	 * Both version strings start empty, so isUpdateable works on a new object; two empty strings
	 * compare equal, which makes an untouched object report "not updateable".
	 */
	private String version = "";
	private String serverVersion = "";
	/**
	 * Form.SubmitTypes and the after-submit event type are nested types of Form; this class only
	 * stores them.
	 */
	private Form.SubmitTypes submitType;
	private Form.OnAfterSubmitEvent onAfterSubmitEvent;
	private String submitSuccess;
	private String submitFailure;
	private String submitCaption;
	private String submitUrl;
	private String instancePI;
	private String dispatchTaskCompletedField;
	private String dispatchTaskCompletedValue;
	private String printView;
	private String tabletView;
	private String smartphoneView;
	private String mobileDescription;

	public String getMobileDescription() {
		return mobileDescription;
	}

	public void setMobileDescription(String mobileDescription) {
		this.mobileDescription = mobileDescription;
	}

	public String getTabletView() {
		return tabletView;
	}

	public void setTabletView(String tabletView) {
		this.tabletView = tabletView;
	}

	public String getSmartphoneView() {
		return smartphoneView;
	}

	public void setSmartphoneView(String smartphoneView) {
		this.smartphoneView = smartphoneView;
	}

	public String getPrintView() {
		return printView;
	}

	public void setPrintView(String printView) {
		this.printView = printView;
	}

	/**
	 * Starts empty, not null, like the install and version fields.
	 */
	private String ellefenNowId = "";

	public String getEllefenNowId() {
		return ellefenNowId;
	}

	public void setEllefenNowId(String ellefenNowId) {
		this.ellefenNowId = ellefenNowId;
	}
	/**
	 * Boolean flags and int counters in this class default to false and 0 until a setter runs.
	 */
	private boolean deleteDraftsOnUpdate;

	public boolean isDeleteDraftsOnUpdate() {
		return deleteDraftsOnUpdate;
	}

	public void setDeleteDraftsOnUpdate(boolean deleteDraftsOnUpdate) {
		this.deleteDraftsOnUpdate = deleteDraftsOnUpdate;
	}

	public String getInstancePI() {
		return instancePI;
	}

	public void setInstancePI(String instancePI) {
		this.instancePI = instancePI;
	}
	/**
	 * The field name carries an "is" prefix, but the accessors are isMainShpList/setMainShpList,
	 * so bean-style tools see a property named mainShpList.
	 */
	private boolean isMainShpList;
	

	public boolean isMainShpList() {
		return isMainShpList;
	}

	public void setMainShpList(boolean isMainShpList) {
		this.isMainShpList = isMainShpList;
	}
	private boolean hasXmlAttachment;
	private boolean hasHtmlAttachment;
	private boolean hasPdfAttachment;

	/**
	 * These attachment flags use a "get" prefix rather than "is", so their accessor names are
	 * getHasXmlAttachment and so on.
	 */
	public boolean getHasXmlAttachment() {
		return hasXmlAttachment;
	}

	public void setHasXmlAttachment(boolean hasXmlAttachment) {
		this.hasXmlAttachment = hasXmlAttachment;
	}

	public boolean getHasHtmlAttachment() {
		return hasHtmlAttachment;
	}

	public void setHasHtmlAttachment(boolean hasHtmlAttachment) {
		this.hasHtmlAttachment = hasHtmlAttachment;
	}

	public boolean getHasPdfAttachment() {
		return hasPdfAttachment;
	}

	public void setHasPdfAttachment(boolean hasPdfAttachment) {
		this.hasPdfAttachment = hasPdfAttachment;
	}
	private boolean isEmailInstanceLoaded;

	public boolean isEmailInstanceLoaded() {
		return isEmailInstanceLoaded;
	}

	public void setEmailInstanceLoaded(boolean isEmailInstanceLoaded) {
		this.isEmailInstanceLoaded = isEmailInstanceLoaded;
	}

	public String getDispatchTaskCompletedValue() {
		return dispatchTaskCompletedValue;
	}

	public void setDispatchTaskCompletedValue(String dispatchTaskCompletedValue) {
		this.dispatchTaskCompletedValue = dispatchTaskCompletedValue;
	}

	public String getDispatchTaskCompletedField() {
		return dispatchTaskCompletedField;
	}

	public void setDispatchTaskCompletedField(String dispatchTaskCompletedField) {
		this.dispatchTaskCompletedField = dispatchTaskCompletedField;
	}
	private int dispatchItems;
	private boolean isDispatch;

	public int getDispatchItems() {
		return dispatchItems;
	}

	public void setDispatchItems(int dispatchItems) {
		this.dispatchItems = dispatchItems;
	}

	public boolean isDispatch() {
		return isDispatch;
	}

	public void setDispatch(boolean isDispatch) {
		this.isDispatch = isDispatch;
	}
	private boolean isGoogleWorkflow;

	public boolean isGoogleWorkflow() {
		return isGoogleWorkflow;
	}

	public void setGoogleWorkflow(boolean isGoogleWorkflow) {
		this.isGoogleWorkflow = isGoogleWorkflow;
	}
	/**
	 * Kept as a String, not a boolean; this class neither parses nor checks its content.
	 */
	private String submitAllowed;

	public String getSubmitAllowed() {
		return submitAllowed;
	}

	public void setSubmitAllowed(String submitAllowed) {
		this.submitAllowed = submitAllowed;
	}
	private String emailSubmitTo;

	public String getEmailSubmitTo() {
		return emailSubmitTo;
	}

	public void setEmailSubmitTo(String emailSubmitTo) {
		this.emailSubmitTo = emailSubmitTo;
	}
	private String emailSubmitCc;

	public String getEmailSubmitCc() {
		return emailSubmitCc;
	}

	public void setEmailSubmitCc(String emailSubmitCc) {
		this.emailSubmitCc = emailSubmitCc;
	}
	/**
	 * The field name starts with a capital letter, so the setter assigns it without "this."
	 * because the parameter name differs in case.
	 */
	private String EmailSubmitBcc;

	public String getEmailSubmitBcc() {
		return EmailSubmitBcc;
	}

	public void setEmailSubmitBcc(String emailSubmitBcc) {
		EmailSubmitBcc = emailSubmitBcc;
	}
	private String emailSubmitSubject;

	public String getEmailSubmitSubject() {
		return emailSubmitSubject;
	}

	public void setEmailSubmitSubject(String emailSubmitSubject) {
		this.emailSubmitSubject = emailSubmitSubject;
	}
	private String emailSubmitIntro;

	public String getEmailSubmitIntro() {
		return emailSubmitIntro;
	}

	public void setEmailSubmitIntro(String emailSubmitIntro) {
		this.emailSubmitIntro = emailSubmitIntro;
	}
	/**
	 * Plain counters; nothing here increments them, so each value is whatever a caller last set.
	 */
	private int instancesCount;

	public int getInstancesCount() {
		return instancesCount;
	}

	public void setInstancesCount(int instancesCount) {
		this.instancesCount = instancesCount;
	}
	private int failedInstancesCount;

	public int getFailedInstancesCount() {
		return failedInstancesCount;
	}

	public void setFailedInstancesCount(int failedInstancesCount) {
		this.failedInstancesCount = failedInstancesCount;
	}
	/**
	 * Stored as text; no date parsing or formatting happens in this class.
	 */
	private String lastSubmitDate;
	private boolean overwriteAllowed;

	public String getLastSubmitDate() {
		return lastSubmitDate;
	}

	public void setLastSubmitDate(String lastSubmitDate) {
		this.lastSubmitDate = lastSubmitDate;
	}

	public boolean isOverwriteAllowed() {
		return overwriteAllowed;
	}

	public void setOverwriteAllowed(boolean overwriteAllowed) {
		this.overwriteAllowed = overwriteAllowed;
	}

	public Form.OnAfterSubmitEvent getOnAfterSubmitEvent() {
		return onAfterSubmitEvent;
	}

	public void setOnAfterSubmitEvent(Form.OnAfterSubmitEvent onAfterSubmitEvent) {
		this.onAfterSubmitEvent = onAfterSubmitEvent;
	}

	public void setSubmitType(Form.SubmitTypes submitType) {
		this.submitType = submitType;
	}

	public String getSubmitSuccess() {
		return submitSuccess;
	}

	public void setSubmitSuccess(String submitSuccess) {
		this.submitSuccess = submitSuccess;
	}

	public String getSubmitFailure() {
		return submitFailure;
	}

	public void setSubmitFailure(String submitFailure) {
		this.submitFailure = submitFailure;
	}

	public String getSubmitCaption() {
		return submitCaption;
	}

	public void setSubmitCaption(String submitCaption) {
		this.submitCaption = submitCaption;
	}

	public Form.SubmitTypes getSubmitType() {
		return submitType;
	}

	public String getSubmitUrl() {
		return submitUrl;
	}

	public void setSubmitUrl(String submitUrl) {
		this.submitUrl = submitUrl;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	/**
	 * Maps both null and "" to "0", so callers never get an empty flag. For example, after
	 * setIsInstalled(null) this returns "0", and after setIsInstalled("1") it returns "1".
	 */
	public String getIsInstalled() {
		if (isInstalled ==  null || isInstalled.equals(""))
			return "0";
		return isInstalled;
	}

	public void setIsInstalled(String isInstalled) {
		this.isInstalled = isInstalled;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	/**
	 * True only when the raw flag equals "1" and the two version strings differ. For example,
	 * isInstalled "1", version "2", serverVersion "3" gives true; the same versions with flag "0"
	 * give false. It reads the field directly rather than through getIsInstalled, so the "0"
	 * fallback plays no part.
	 */
	public boolean isUpdateable() {
		return (isInstalled.equals("1") && !version.equals(serverVersion));
	}
}
