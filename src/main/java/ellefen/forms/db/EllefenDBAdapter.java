/*
 * Persists the forms app's local state in one SQLite database: users and their settings, installed
 * and published forms, form instances (saved drafts, outbox entries, dispatch and Google workflow
 * items), per-URL credentials and cookies, usage statistics, submit history and link history. The
 * nested helper reads every SQL statement from string resources, creates the tables on a new
 * database and, on an upgrade, replays every schema change, each in its own guarded step. All
 * adapter instances share one static helper and one static database handle, and open() fetches the
 * writable database only while the helper's closed flag is set. Form rows are reconciled with the
 * server's list by updateForms, and instance rows move between saved, in-progress, failed,
 * dispatch and workflow states through the InstanceTypes codes. A few methods call neither open()
 * nor catch, so they rely on an earlier call having opened the database and pass database errors
 * to their caller.
 */
package ellefen.forms.db;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import ellefen.forms.Form;
import ellefen.forms.Form.OnAfterSubmitEvent;
import ellefen.forms.Form.SubmitTypes;
import ellefen.forms.R;
import ellefen.forms.Utils;
import ellefen.forms.dispatch.SharepointListItem;
import ellefen.forms.dispatch.SharepointListItemCollection;
import ellefen.forms.formsManager.EllefenApplication;
import ellefen.forms.formsManager.Link;
import ellefen.forms.formsManager.Usage;
import ellefen.forms.googleWorkflow.GoogleItem;
import ellefen.forms.googleWorkflow.GoogleWorkflowItemCollection;
import ellefen.forms.instances.Instance;
import ellefen.forms.instances.Instance.Credentials;
import ellefen.forms.instances.ManagerInstances;
import ellefen.forms.user.CurrentUser;
import ellefen.forms.user.CurrentUser.OrderDrafts;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.SimpleTimeZone;

/**
 * Wraps the shared ellefen SQLite database. Most methods open it lazily, catch and log errors,
 * and return an empty or default value instead of throwing.
 */
public class EllefenDBAdapter {

    /**
     * Shared by every adapter instance. open() sets it from the helper, and the methods that skip
     * open() use it directly, so they depend on some earlier call having set it. After close() it
     * still refers to the closed database until the next open() replaces it.
     */
    private static SQLiteDatabase ellefenDatabase;
    /**
     * The context of this instance. It is used for resource strings, AccountManager lookups and
     * the password helpers in Utils, and it can differ from the context the shared helper was
     * built with.
     */
    private Context context;

    private static final String DATABASE_NAME = "ellefen";
    private static final String USERS_TABLE = "users";
    private static final String FORMS_TABLE = "forms";
    private static final String INSTANCES_TABLE = "instances";
    private static final String PUBLISHEDFORMS_TABLE = "publishedForms";
    private static final String SUBMITTYPES_TABLE = "submitTypes";
    private static final String SUBMITHISTORY_TABLE = "submitHistory";
    private static final String LINKSHISTORY_TABLE = "linksHistory";
    private static final String CREDENTIALS_TABLE = "credentials";
    private static final String VERSION_TABLE = "version";
    private static final String STATISTICS_TABLE = "statistics";
    private static final String SSOTOKEN_TABLE = "ssotoken";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older database is
     * opened, and onUpgrade reruns its whole list of schema statements.
     */
    private static final int DATABASE_VERSION = 54;

    /**
     * Created by the first constructor call and kept for the life of the process. Every adapter,
     * whatever its context, reads the same SQL text and the same closed flag through it.
     */
    private static DatabaseHelper mdbHelper;

    /**
     * Database creation helper.
     * 
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Each CharSequence field holds SQL text that the constructor reads from a string
         * resource. The sql_ fields create tables or serve the adapter's queries, and the update_
         * fields are the statements onUpgrade runs.
         */
        private CharSequence sql_user, sql_forms,sql_publishedForms,sql_statisticalData, sql_instances;
        private CharSequence sql_submitErrorCodes, sql_submitTypes, sql_credentials,sql_version;
        private CharSequence sql_ssotoken, sql_history_table;
        private CharSequence sql_linksHistory_table;
        private CharSequence sql_updateForms,sql_getFormsForUser, sql_getOutboxFailedInstances, sql_getMaxDraftForFormId,
        						sql_getCountInstancesForForm, sql_getCountFailedInstancesForForm;
        /**
         * Version strings from resources. onCreate writes them into the version table under the
         * ids apk_version and jsArchive_version, while onUpgrade refreshes only the
         * jsArchive_version row.
         */
        private CharSequence apk_currentVersion,jsArchive_version;

        private CharSequence sql_getStatisticsForUser,sql_getOutboxOfflineInstances, sql_getCountInstancesForUser, sql_getCountSavedInstancesForUser,
        						sql_getCountAvailableDispatchItems, sql_getHistoryForUser,sql_clearHistoryForUser, sql_clearCredentialsCache,
        						sql_getLinksHistoryByUrl, sql_clearLinksHistoryForUser,sql_getPinnedLinksHistory,sql_getUnpinnedLinksHistory;
        private CharSequence sql_getAllInstancesForUser;

        private CharSequence update_forms_add_emailSubmitTo_field,update_forms_add_emailSubmitCc_field;
        private CharSequence update_forms_add_emailSubmitBcc_field,update_forms_add_emailSubmitSubject_field,update_forms_add_emailSubmitIntro_field,update_forms_add_submitAllowed_field;
        private CharSequence update_users_add_autoSend_field,update_forms_add_isDispatch_field,update_forms_add_dispatchItems_field,update_instances_add_dispatchInfos_field,update_instances_add_dispatchCheckoutBy_field,update_instances_add_dispatchFileRef_field;
        private CharSequence update_forms_add_dispatchTaskCompletedField_field,update_forms_add_dispatchTaskCompletedValue_field,update_forms_addconnexFilesToSubmit_field,update_statistics_addsubmitType_field,update_statistics_addcomment_field,update_instances_addemailSubmitTo_field;
        private CharSequence update_instances_addemailSubmitCc_field,update_instances_addemailSubmitBcc_field,update_instances_addemailSubmitSubject_field,update_forms_hasXmlAttachment_field;
        private CharSequence update_forms_hasHtmlAttachment_field,update_forms_isMainShpList_field;
        private CharSequence update_users_add_sendUsingGMailAccount_field,update_forms_add_instancePI_field;
        private CharSequence update_instances_add_submitUrl_field,update_instances_add_submitTypesId_field,update_version_add_idApplication_field;
        private CharSequence update_instances_add_emailSubmitIntro_field,update_instances_add_overwriteAllowed_field;
        private CharSequence update_users_add_defaultResolution_field,update_users_add_penWidth_field,update_users_add_penColor_field,update_users_add_cameraFlashMode_field,update_users_add_orderDrafts_field;
        private CharSequence update_users_add_isBrowserAuthentication_field,update_users_add_duplicateDrafts_field,update_users_add_printerSettingsBluetooth_field,update_users_add_printerSettingsIPAddress_field;
        private CharSequence update_users_add_printerSettingsPort_field,update_users_add_printerSettingsMACAddress_field,update_users_add_googleAccountName_field,update_users_add_orgId_field;
        private CharSequence update_users_add_usesGoogleAccount_field,update_users_add_displayPassword_field,update_users_add_submitServiceEmail_field;
        private CharSequence update_publishedForms_add_tabletView_field,update_publishedForms_add_smartphoneView_field,update_publishedForms_add_printView_field,update_publishedForms_add_xmlAttachment_field,update_publishedForms_add_htmlAttachment_field,update_publishedForms_add_deleteDraftsOnUpdate_field;
        private CharSequence update_forms_add_tabletView_field,update_forms_add_smartphoneView_field,update_forms_add_printView_field,update_forms_add_deleteDraftsOnUpdate_field,update_forms_add_mobileDescription_field,update_forms_add_ellefenNowId_field,update_publishedForms_add_pdfAttachment_field,update_publishedForms_add_mobileDescription_field,update_publishedForms_add_ellefenNowId_field,update_forms_hasPdfAttachment_field;
        private CharSequence update_instances_add_fromDefaultSubmitConnection_field, update_create_table_sso_token,update_credentials_addCookie_field,update_credentials_addFormsId_field,update_create_table_submitHistory, update_create_table_linksHistory;
        private CharSequence update_instances_addGoogleFolderId_field, update_instances_addGoogleSpreadsheetId_field, update_instances_addGoogleSheetName_field, update_instances_addGoogleNodes_field, update_instances_addGoogleValues_field,update_instances_addDataConnectionFromDesigner_field;
        private CharSequence update_instances_hasXmlAttachment_field, update_instances_hasHtmlAttachment_field, update_instances_hasPdfAttachment_field, update_instances_isSubmittedFromMenu_field;
        private CharSequence update_statistics_addInstanceName_field;
        
        private CharSequence sql_updateEmailAttachments;
        
        /**
         * Reports the adapter's own open/closed flag, which open() and close() maintain; the flag
         * is not read from SQLiteOpenHelper.
         */
        public boolean isDbIsClosed() {
			return dbIsClosed;
		}

		public void setDbIsClosed(boolean dbIsClosed) {
			this.dbIsClosed = dbIsClosed;
		}

		/**
		 * Starts true so that the first open() call fetches the writable database.
		 */
		private boolean dbIsClosed = true;
		
        /**
         * Only reads resource text. No database file is touched until getWritableDatabase runs, so
         * building the helper cannot hit schema errors.
         */
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.sql_user=context.getText(R.string.sql_users);
            this.sql_forms=context.getText(R.string.sql_forms);
            this.sql_publishedForms = context.getText(R.string.sql_publishedForms);
            this.sql_statisticalData=context.getText(R.string.sql_statisticalData);
            this.sql_instances=context.getText(R.string.sql_instances);
            this.sql_submitErrorCodes= context.getText(R.string.sql_submitErrorCodes);
            this.sql_submitTypes = context.getText(R.string.sql_submitTypes);
            this.sql_credentials = context.getText(R.string.sql_credentials);
            this.sql_version= context.getText(R.string.sql_version);
            this.sql_ssotoken= context.getText(R.string.sql_ssotoken);
            this.sql_history_table= context.getText(R.string.sql_history);
            this.sql_linksHistory_table= context.getText(R.string.sql_linksHistory);
            this.sql_updateForms = context.getText(R.string.sql_updateForms);
            this.sql_getFormsForUser = context.getText(R.string.sql_getFormsForUser);
            this.sql_getOutboxFailedInstances = context.getText(R.string.sql_getOutboxFailedInstances);
            this.sql_getMaxDraftForFormId = context.getText(R.string.sql_getMaxDraftForFormId);
            this.sql_getCountInstancesForForm = context.getText(R.string.sql_getCountInstancesForForm);
            this.sql_getCountFailedInstancesForForm = context.getText(R.string.sql_getCountFailedInstancesForForm);
            this.apk_currentVersion = context.getText(R.string.apk_version);
            this.jsArchive_version = context.getText(R.string.js_version);
            this.sql_getStatisticsForUser = context.getText(R.string.sql_getStatisticsForUser);
            this.sql_getOutboxOfflineInstances = context.getText(R.string.sql_getOutboxOfflineInstances);
            this.sql_getCountInstancesForUser = context.getText(R.string.sql_getCountInstancesForUser);
            this.sql_getCountSavedInstancesForUser = context.getText(R.string.sql_getCountSavedInstancesForUser);
            this.sql_getCountAvailableDispatchItems = context.getText(R.string.sql_getCountAvailableDispatchItems);
            this.sql_getHistoryForUser = context.getText(R.string.sql_getHistoryForUser);
            this.sql_clearHistoryForUser = context.getText(R.string.sql_clearHistoryForUser);
            this.sql_clearCredentialsCache = context.getText(R.string.sql_clearCredentialsCache);
            this.sql_getLinksHistoryByUrl = context.getText(R.string.sql_getLinksHistoryByUrl);
            this.sql_clearLinksHistoryForUser = context.getText(R.string.sql_clearLinksHistory);
            this.sql_getPinnedLinksHistory = context.getText(R.string.sql_getPinnedLinks);
            this.sql_getUnpinnedLinksHistory = context.getText(R.string.sql_getUnpinnedLinksHistory);
            this.sql_getAllInstancesForUser = context.getText(R.string.sql_getAllInstancesForUser);
            this.update_forms_add_emailSubmitTo_field = context.getText(R.string.sql_forms_add_emailSubmitTo_field);
            this.update_forms_add_emailSubmitCc_field = context.getText(R.string.sql_forms_add_emailSubmitCc_field);
            this.update_forms_add_emailSubmitBcc_field = context.getText(R.string.sql_forms_add_emailSubmitBcc_field);
            this.update_forms_add_emailSubmitSubject_field = context.getText(R.string.sql_forms_add_emailSubmitSubject_field);
            this.update_forms_add_emailSubmitIntro_field = context.getText(R.string.sql_forms_add_emailSubmitIntro_field);
            this.update_forms_add_submitAllowed_field = context.getText(R.string.sql_forms_add_submitAllowed_field);
            this.update_users_add_autoSend_field = context.getText(R.string.sql_users_add_autoSend_field);
            this.update_forms_add_isDispatch_field = context.getText(R.string.sql_forms_add_isDispatch_field);
            this.update_forms_add_dispatchItems_field = context.getText(R.string.sql_forms_add_dispatchItems_field);
            this.update_instances_add_dispatchInfos_field = context.getText(R.string.sql_instances_add_dispatchInfos_field);
            this.update_instances_add_dispatchCheckoutBy_field = context.getText(R.string.sql_instances_add_dispatchCheckoutBy_field);
            this.update_instances_add_dispatchFileRef_field = context.getText(R.string.sql_instances_add_dispatchFileRef_field);
            this.update_forms_add_dispatchTaskCompletedField_field = context.getText(R.string.sql_forms_add_dispatchTaskCompletedField_field);
            this.update_forms_add_dispatchTaskCompletedValue_field = context.getText(R.string.sql_forms_add_dispatchTaskCompletedValue_field);
            this.update_forms_addconnexFilesToSubmit_field = context.getText(R.string.sql_forms_add_connexFilesToSubmit_field);
            this.update_statistics_addsubmitType_field = context.getText(R.string.sql_statistics_addsubmitType_field);
            this.update_statistics_addcomment_field = context.getText(R.string.sql_statistics_addcomment_field);
            this.update_instances_addemailSubmitTo_field = context.getText(R.string.sql_instances_addemailSubmitTo_field);
            this.update_instances_addemailSubmitCc_field = context.getText(R.string.sql_instances_addemailSubmitCc_field);
            this.update_instances_addemailSubmitBcc_field = context.getText(R.string.sql_instances_addemailSubmitBcc_field);
            this.update_instances_addemailSubmitSubject_field = context.getText(R.string.sql_instances_addemailSubmitSubject_field);
            this.update_forms_hasXmlAttachment_field = context.getText(R.string.sql_forms_add_hasXmlAttachment_field);
            this.update_forms_hasHtmlAttachment_field = context.getText(R.string.sql_forms_add_hasHtmlAttachment_field);
            this.update_forms_isMainShpList_field = context.getText(R.string.sql_forms_add_isMainShpList_field);
            this.update_users_add_sendUsingGMailAccount_field = context.getText(R.string.sql_users_add_sendUsingGMailAccount_field);
            this.update_forms_add_instancePI_field = context.getText(R.string.sql_forms_add_instancePI_field);
            this.update_instances_add_submitUrl_field = context.getText(R.string.sql_instances_add_submitUrl_field);
            this.update_instances_add_submitTypesId_field = context.getText(R.string.sql_instances_add_submitTypesId_field);
            this.update_version_add_idApplication_field = context.getText(R.string.sql_version_add_idApplication_field);
            this.update_instances_add_emailSubmitIntro_field = context.getText(R.string.sql_instances_add_emailSubmitIntro_field);
            this.update_instances_add_overwriteAllowed_field = context.getText(R.string.sql_instances_add_overwriteAllowed_field);
            this.update_users_add_defaultResolution_field = context.getText(R.string.sql_users_add_defaultResolution_field);
            this.update_users_add_penWidth_field = context.getText(R.string.sql_users_add_penWidth_field);
            this.update_users_add_penColor_field = context.getText(R.string.sql_users_add_penColor_field);
            this.update_users_add_cameraFlashMode_field = context.getText(R.string.sql_users_add_cameraFlashMode_field);
            this.update_users_add_orderDrafts_field = context.getText(R.string.sql_users_add_orderDrafts_field);
            this.update_users_add_isBrowserAuthentication_field = context.getText(R.string.sql_users_add_isBrowserAuthentication_field);
            this.update_users_add_duplicateDrafts_field = context.getText(R.string.sql_users_add_duplicateDrafts_field);
            this.update_users_add_printerSettingsBluetooth_field = context.getString(R.string.sql_users_add_printerSettingsBluetooth_field);
            this.update_users_add_printerSettingsIPAddress_field = context.getString(R.string.sql_users_add_printerSettingsIPAddress_field);
            this.update_users_add_printerSettingsPort_field = context.getString(R.string.sql_users_add_printerSettingsPort_field);
            this.update_users_add_printerSettingsMACAddress_field = context.getString(R.string.sql_users_add_printerSettingsMACAddress_field);
            this.update_users_add_googleAccountName_field = context.getString(R.string.sql_users_add_googleAccountName_field);
            this.update_users_add_orgId_field = context.getString(R.string.sql_users_add_orgId_field);
            this.update_users_add_usesGoogleAccount_field = context.getString(R.string.sql_users_add_usesGoogleAccount_field);
            this.update_users_add_displayPassword_field = context.getString(R.string.sql_users_add_displayPassword_field);
            this.update_users_add_submitServiceEmail_field = context.getString(R.string.sql_users_add_submitServiceEmail_field);
            this.update_publishedForms_add_tabletView_field = context.getText(R.string.sql_publishedForms_add_tabletView_field);
            this.update_publishedForms_add_smartphoneView_field = context.getText(R.string.sql_publishedForms_add_smartphoneView_field);
            this.update_publishedForms_add_printView_field = context.getText(R.string.sql_publishedForms_add_printView_field);
            this.update_publishedForms_add_xmlAttachment_field = context.getText(R.string.sql_publishedForms_add_xmlAttachment_field);
            this.update_publishedForms_add_htmlAttachment_field = context.getText(R.string.sql_publishedForms_add_htmlAttachment_field);
            this.update_publishedForms_add_deleteDraftsOnUpdate_field = context.getText(R.string.sql_publishedForms_add_deleteDraftsOnUpdate_field);
            this.update_forms_add_tabletView_field = context.getText(R.string.sql_forms_add_tabletView_field);
            this.update_forms_add_smartphoneView_field = context.getText(R.string.sql_forms_add_smartphoneView_field);
            this.update_forms_add_printView_field = context.getText(R.string.sql_forms_add_printView_field);
            this.update_forms_add_deleteDraftsOnUpdate_field = context.getText(R.string.sql_forms_add_deleteDraftsOnUpdate_field);
            this.update_forms_add_mobileDescription_field = context.getText(R.string.sql_forms_add_mobileDescription_field);
            this.update_forms_add_ellefenNowId_field = context.getText(R.string.sql_forms_add_ellefenNowId_field);
            this.update_publishedForms_add_pdfAttachment_field = context.getText(R.string.sql_publishedForms_add_pdfAttachment_field);
            this.update_publishedForms_add_mobileDescription_field = context.getText(R.string.sql_publishedForms_add_mobileDescription_field);
            this.update_publishedForms_add_ellefenNowId_field = context.getText(R.string.sql_publishedForms_add_ellefenNowId_field);
            this.update_forms_hasPdfAttachment_field= context.getText(R.string.sql_forms_add_hasPdfAttachment_field);
            this.update_instances_add_fromDefaultSubmitConnection_field= context.getText(R.string.sql_instances_add_fromDefaultSubmitConnection_field);
            this.update_create_table_sso_token= context.getText(R.string.sql_ssotoken);
            this.update_credentials_addCookie_field= context.getText(R.string.sql_instances_add_credentialsCookie_field);
            this.update_credentials_addFormsId_field= context.getText(R.string.sql_instances_add_credentialsFormsId_field);
            this.update_create_table_submitHistory= context.getText(R.string.sql_history);
            this.update_create_table_linksHistory= context.getText(R.string.sql_linksHistory);
            this.update_instances_addGoogleFolderId_field = context.getText(R.string.sql_instances_add_instancesGoogleFolderId_field);
            this.update_instances_addGoogleSpreadsheetId_field = context.getText(R.string.sql_instances_add_instancesGoogleSpreadsheetId_field);
            this.update_instances_addGoogleSheetName_field = context.getText(R.string.sql_instances_add_instancesGoogleSheetName_field);
            this.update_instances_addGoogleNodes_field = context.getText(R.string.sql_instances_add_instancesGoogleNodes_field);
            this.update_instances_addGoogleValues_field = context.getText(R.string.sql_instances_add_instancesGoogleValues_field);
            this.update_instances_addDataConnectionFromDesigner_field = context.getText(R.string.sql_instances_add_dataConnectionFromDesigner_field);
            this.update_credentials_addFormsId_field = context.getText(R.string.sql_instances_add_credentialsFormsId_field);
            this.update_instances_hasXmlAttachment_field = context.getText(R.string.sql_instances_add_hasXmlAttachment_field);
            this.update_instances_hasHtmlAttachment_field = context.getText(R.string.sql_instances_add_hasHtmlAttachment_field);
            this.update_instances_hasPdfAttachment_field = context.getText(R.string.sql_instances_add_hasPdfAttachment_field);
            this.update_instances_isSubmittedFromMenu_field = context.getText(R.string.sql_instances_add_isSubmittedFromMenu_field);
            this.sql_updateEmailAttachments = context.getText(R.string.sql_updateEmailAttachments);
            this.update_statistics_addInstanceName_field = context.getText(R.string.sql_statistics_add_instanceName_field);
        }

        /**
         * Runs once on a database file that has no version yet. It creates every table, seeds
         * submitTypes with one row per submit type, and seeds the two version rows from resources.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	ContentValues ins;
        	try {
            	db.execSQL(sql_user.toString());
				db.execSQL(sql_forms.toString());
				db.execSQL(sql_statisticalData.toString());
				db.execSQL(sql_publishedForms.toString());
			    db.execSQL(sql_instances.toString());
			    db.execSQL(sql_submitErrorCodes.toString());
			    db.execSQL(sql_submitTypes.toString());
			    db.execSQL(sql_credentials.toString());
			    db.execSQL(sql_version.toString());
			    db.execSQL(sql_ssotoken.toString());
				db.execSQL(sql_history_table.toString());
			    db.execSQL(sql_linksHistory_table.toString());
			    
			    //insert submit types
			    ins = new ContentValues();
			    // Each submit-type row uses the enum ordinal as its id, and the adapter's switch
			    // statements decode stored ids by fixed numbers. The ContentValues is cleared
			    // between rows so that no key carries over from one row to the next.
			    ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_SHAREPOINT.ordinal());
			    ins.put("description","SHAREPOINT");		    
			    db.insert(SUBMITTYPES_TABLE, null, ins);
			    ins.clear();
			    ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_WEBSERVICE.ordinal());
			    ins.put("description","WEBSERVICE");
			    db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			   	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_EMAIL.ordinal());
			   	ins.put("description","EMAIL");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			   	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_SMS.ordinal());
			   	ins.put("description","SMS");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			   	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER.ordinal());
			   	ins.put("description","USEHTTPHANDLER");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			  	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_GOOGLE.ordinal());
			   	ins.put("description","GOOGLE");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			   	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_ZAPIER.ordinal());
			   	ins.put("description","ZAPIER");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			   	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE.ordinal());
			   	ins.put("description","SALESFORCE");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	ins.clear();
			   	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE.ordinal());
			   	ins.put("description","ONE DRIVE");
			   	db.insert(SUBMITTYPES_TABLE, null, ins);
			   	
			    // After the last submit type, the same ContentValues is cleared and reused for the
			    // two version rows.
			    ins.clear();
			    ins.put("idApplication", "apk_version");
			    ins.put("version",apk_currentVersion.toString());
			    db.insert(VERSION_TABLE, null, ins);
			    
				// There is no clear() here: both keys are overwritten, so the second row holds
				// only the jsArchive_version id and its version.
				ins.put("idApplication", "jsArchive_version");
			    ins.put("version",jsArchive_version.toString());
			    db.insert(VERSION_TABLE, null, ins);			    
			}
			catch (Exception e){
				// One try covers every step, so the first failure skips all remaining tables and
				// seed rows. Because the exception is caught here, SQLiteOpenHelper still treats
				// creation as complete and records DATABASE_VERSION.
				Log.e(getClass().toString(),"error creating tables: "+e.getMessage());
			}		
        }

        /**
         * Ignores oldVersion and newVersion and runs the whole list every time the version rises.
         * Each step below has its own try, so a statement whose change is already present, or that
         * fails for any other reason, only logs and the next step still runs. A new change added
         * to this list gets the same protection only if it is wrapped in its own try.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i(getClass().toString(),"updating database...");
            try {
            	// These five statements share one try, so if the first one throws, the other four
            	// are skipped on this run.
            	db.execSQL(update_forms_add_emailSubmitTo_field.toString());
            	db.execSQL(update_forms_add_emailSubmitCc_field.toString());
                db.execSQL(update_forms_add_emailSubmitBcc_field.toString());
                db.execSQL(update_forms_add_emailSubmitSubject_field.toString());
                db.execSQL(update_forms_add_emailSubmitIntro_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_forms_add_submitAllowed_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_users_add_autoSend_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_forms_add_isDispatch_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_forms_add_dispatchItems_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_instances_add_dispatchInfos_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_forms_add_dispatchTaskCompletedField_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_forms_add_dispatchTaskCompletedValue_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_forms_addconnexFilesToSubmit_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_statistics_addsubmitType_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_statistics_addcomment_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_statistics_addcomment_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_instances_addemailSubmitTo_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
          
            try {
            	db.execSQL(update_instances_addemailSubmitCc_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_instances_addemailSubmitBcc_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
            	db.execSQL(update_instances_addemailSubmitSubject_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }

            try {
			   	db.execSQL(update_forms_hasXmlAttachment_field.toString());
			} catch (Exception e) {
			   	Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
			   	db.execSQL(update_forms_hasHtmlAttachment_field.toString());
			} catch (Exception e) {
			   	Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
			   	db.execSQL(update_forms_isMainShpList_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
            
            try {
			   	db.execSQL(update_users_add_sendUsingGMailAccount_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
            
            try {
                db.execSQL(update_instances_add_dispatchCheckoutBy_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_instances_add_dispatchFileRef_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }

            try {
                db.execSQL(update_forms_add_instancePI_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_instances_add_submitUrl_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_instances_add_submitTypesId_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_version_add_idApplication_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_instances_add_emailSubmitIntro_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_instances_add_overwriteAllowed_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }

            try {
			   	db.execSQL(update_users_add_defaultResolution_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
			   	db.execSQL(update_users_add_penWidth_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
			   	db.execSQL(update_users_add_penColor_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
            
            try {
			   	db.execSQL(update_users_add_cameraFlashMode_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
            
            try {
			   	db.execSQL(update_users_add_orderDrafts_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
            
            try {
                db.execSQL(update_users_add_isBrowserAuthentication_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_users_add_duplicateDrafts_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_users_add_printerSettingsBluetooth_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_users_add_printerSettingsIPAddress_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_users_add_printerSettingsPort_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
                db.execSQL(update_users_add_printerSettingsMACAddress_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }
            
            try {
			    db.execSQL(update_publishedForms_add_tabletView_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_publishedForms_add_smartphoneView_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
	      
			try {
			    db.execSQL(update_publishedForms_add_printView_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_publishedForms_add_xmlAttachment_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_publishedForms_add_htmlAttachment_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_publishedForms_add_deleteDraftsOnUpdate_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_forms_add_tabletView_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_forms_add_smartphoneView_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_forms_add_printView_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
        
			try {
			    db.execSQL(update_forms_add_deleteDraftsOnUpdate_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				db.execSQL(update_forms_hasPdfAttachment_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
			try {
				db.execSQL(update_publishedForms_add_pdfAttachment_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				db.execSQL(update_instances_add_fromDefaultSubmitConnection_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				// Runs the same CREATE text that onCreate uses for the token table, so older
				// databases get the definition that new ones get at creation.
				db.execSQL(update_create_table_sso_token.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				db.execSQL(update_credentials_addCookie_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				db.execSQL(update_credentials_addFormsId_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				db.execSQL(update_statistics_addInstanceName_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				// Runs the same table text as onCreate's history step, so databases that predate
				// submit history receive that table here.
				db.execSQL(update_create_table_submitHistory.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
				// Runs the same table text as onCreate's links-history step, for databases created
				// before link history existed.
				db.execSQL(update_create_table_linksHistory.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            // Refreshes the jsArchive_version row from the current resource: it updates first and
            // inserts only when no row matched. Unlike the schema steps, this block and the
            // submit-type checks below have no try, so an exception here leaves onUpgrade and
            // SQLiteOpenHelper does not commit the upgrade.
            ContentValues ins = new ContentValues();
		    ins.put("idApplication", "jsArchive_version");
		    ins.put("version",jsArchive_version.toString());
            if (db.update(VERSION_TABLE, ins, "idApplication=?", new String[]{"jsArchive_version"}) == 0)
            	db.insert(VERSION_TABLE, null, ins);			    
            
            // Adds each later submit type only when no row with its ordinal id exists. Databases
            // created before that type gain the row, and databases that already have it are left
            // as they are.
            String googleId = String.valueOf(Form.SubmitTypes.SUBMIT_TYPE_GOOGLE.ordinal());
            Cursor c = db.query(SUBMITTYPES_TABLE, new String[]{"id"},"id=?", new String[]{googleId}, null, null, null, null);
            if(!c.moveToFirst()){
            	ins.clear();
            	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_GOOGLE.ordinal());
		    	ins.put("description","GOOGLE");
		    	db.insert(SUBMITTYPES_TABLE, null, ins);
            }
            
            c.close();
            String zapierId = String.valueOf(Form.SubmitTypes.SUBMIT_TYPE_ZAPIER.ordinal());
            c = db.query(SUBMITTYPES_TABLE, new String[]{"id"},"id=?", new String[]{zapierId}, null, null, null, null);
            if(!c.moveToFirst()){
            	ins.clear();
            	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_ZAPIER.ordinal());
            	ins.put("description","ZAPIER");
            	db.insert(SUBMITTYPES_TABLE, null, ins);
            }
            
            c.close();
            String salesforceId = String.valueOf(Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE.ordinal());
            c = db.query(SUBMITTYPES_TABLE, new String[]{"id"},"id=?", new String[]{salesforceId}, null, null, null, null);
            if(!c.moveToFirst()){
            	ins.clear();
            	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_SALESFORCE.ordinal());
            	ins.put("description","SALESFORCE");
            	db.insert(SUBMITTYPES_TABLE, null, ins);
            }
            
            c.close();
            String oneDriveId = String.valueOf(Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE.ordinal());
            c = db.query(SUBMITTYPES_TABLE, new String[]{"id"},"id=?", new String[]{oneDriveId}, null, null, null, null);
            if(!c.moveToFirst()){
            	ins.clear();
            	ins.put("id", Form.SubmitTypes.SUBMIT_TYPE_ONEDRIVE.ordinal());
            	ins.put("description","ONE DRIVE");
            	db.insert(SUBMITTYPES_TABLE, null, ins);
            }
            c.close();

            try {
				// These steps add the Google submit columns on instances that
				// insertInfoGoogleSubmit writes and getInfoGoogleSubmit reads.
				db.execSQL(update_instances_addGoogleFolderId_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
				db.execSQL(update_instances_addGoogleSpreadsheetId_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
				db.execSQL(update_instances_addGoogleSheetName_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
				db.execSQL(update_instances_addGoogleNodes_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
				db.execSQL(update_instances_addGoogleValues_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
				db.execSQL(update_instances_addDataConnectionFromDesigner_field.toString());
			} catch (Exception e) {
				Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

            try {
                db.execSQL(update_users_add_googleAccountName_field.toString());
            } catch (Exception e) {
                Log.e(getClass().toString(),"error updating database: "+e.getMessage());
            }

            try {
			    db.execSQL(update_publishedForms_add_mobileDescription_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
			try {
			    db.execSQL(update_publishedForms_add_ellefenNowId_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
			try {
			    db.execSQL(update_forms_add_mobileDescription_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
			try {
			    db.execSQL(update_forms_add_ellefenNowId_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_users_add_orgId_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_users_add_usesGoogleAccount_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_users_add_displayPassword_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}
			
			try {
			   	db.execSQL(update_users_add_submitServiceEmail_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_instances_hasXmlAttachment_field.toString());
			} catch (Exception e) {
			   	Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_instances_hasHtmlAttachment_field.toString());
			} catch (Exception e) {
			   	Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_instances_hasPdfAttachment_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

			try {
			   	db.execSQL(update_instances_isSubmittedFromMenu_field.toString());
			} catch (Exception e) {
			    Log.e(getClass().toString(),"error updating database: "+e.getMessage());
			}

        }        
    }
    
    /**
     * One-letter codes stored in the instances.type column. New drafts are written as I.
     * markInstance sets whatever code it is given, updateFailedInstances turns a user's P rows
     * into F, and the D and G rows are rebuilt wholesale by the dispatch and Google workflow
     * refresh methods.
     */
    public static class InstanceTypes{
    	public static String INSTANCE = "I";
    	public static String SUBMIT_IN_PROGRESS = "P";
    	public static String FAILED_INSTANCE = "F";
    	public static String DISPATCH = "D";
    	public static String GOOGLE_WORKFLOW = "G";
    }

    /**
     * Only the first call creates the shared helper, using its context. Later adapters reuse that
     * helper and keep their own context only for resources and the password helpers.
     */
    public EllefenDBAdapter(Context context) {
        if (mdbHelper == null) mdbHelper = new DatabaseHelper(context);
        this.context = context;
    }

    /**
     * Fetches the writable database only while the flag says closed, so repeated calls are cheap.
     * The lock is this adapter instance, while the helper and the handle it sets are static and
     * shared by every instance.
     */
    private synchronized void open() {
        if (mdbHelper.isDbIsClosed()) {
            ellefenDatabase = mdbHelper.getWritableDatabase();
            mdbHelper.setDbIsClosed(false);
            }
    }

    /**
     * Closing the shared helper closes the database for every adapter instance, and the flag makes
     * the next open() reopen it. The static handle is not cleared, so methods that skip open()
     * fail until some other method calls open() again.
     */
    public synchronized void close() {
        try{
            mdbHelper.close();
            mdbHelper.setDbIsClosed(true);
        } catch (Exception e) {
    		e.printStackTrace();
        }
    }

    /**
     * Sets lastUserLogged to 0 on every users row (the where clause is null). Callers then set 1
     * on a single row, which leaves at most one user flagged when both writes succeed.
     */
    private void setLastLoggedUser(){
    	try{
            open();
	    	ContentValues updateCurrentUser = new ContentValues();
	    	updateCurrentUser.put("lastUserLogged", 0);
	        ellefenDatabase.update(USERS_TABLE, updateCurrentUser, null, null);
        }catch(Exception e){
            Log.e(getClass().toString(),"error update user information: "+e.getMessage());
        }
    }
    
    /**
     * Clears every login flag, inserts or updates this user's row by id with the flag set to 1,
     * and then saves the settings columns through updateUserSettings. The id is parsed as an
     * integer, so a non-numeric id throws before this user's row is written; the exception is
     * logged and all users are left unflagged. The password column receives the output of
     * Utils.encryptPassword, and displayPassword decides whether getLastUserLogged later hands
     * that value back.
     */
    public void updateUserInformation(CurrentUser cu,boolean displayPassword){
    	setLastLoggedUser();
        try{          
	        open();
	        // Existence is checked first so that the same ContentValues can drive either the
	        // insert or the update.
	        Cursor c = ellefenDatabase.query(USERS_TABLE, new String[]{"id"},"id=?", new String[]{cu.getId()}, null, null, null);
	        boolean userExists = c.getCount()>0;
	        c.close();
	        ContentValues insertCurrentUser = new ContentValues();
	        insertCurrentUser.put("id", Integer.parseInt(cu.getId()));
	        insertCurrentUser.put("userName", cu.getUserName());
	        insertCurrentUser.put("name", cu.getName());
	        insertCurrentUser.put("password", Utils.encryptPassword(context, cu.getPassword()));
	        insertCurrentUser.put("orgName", cu.getOrgName());
	        insertCurrentUser.put("orgId", cu.getOrgId());
	        insertCurrentUser.put("adminEmail", cu.getAdminEmail());
	        insertCurrentUser.put("lastUserLogged", 1);/*1:user logged; 0:user has been loggedout*/
	        insertCurrentUser.put("usesGoogleAccount", cu.isUsesGoogleAccount()? 1: 0);
	        insertCurrentUser.put("displayPassword",displayPassword?1:0);
	        insertCurrentUser.put("submitServiceEmail", cu.isSubmitServiceEmail() ? 1: 0);

	        if(!userExists){
		        if(ellefenDatabase.insert(USERS_TABLE, null, insertCurrentUser)==-1) Log.e(getClass().toString(),"error inserting in table CurrentUser");
	        }
	        else{
	        	if(ellefenDatabase.update(USERS_TABLE, insertCurrentUser, "id=?", new String[]{cu.getId()})==-1) Log.e(getClass().toString(),"error updating in table CurrentUser");
	        }
            //inform user settings in user table:
            updateUserSettings(cu);
        }
        catch(Exception e){
            Log.e(getClass().toString(),"error update user information: "+e.getMessage());
        }
    }
    
    /**
     * Finds the user by userName together with the encrypted password. A match therefore depends
     * on Utils.encryptPassword returning the same text for the same password as when the row was
     * written. On a match cu takes the row's id. With no match cu keeps whatever id it already
     * had, and if that id is not null its row is still flagged as last logged. With a null id
     * nothing is flagged, and setLastLoggedUser has already cleared every flag.
     */
    public void updateOfflineInfo(CurrentUser cu){
    	setLastLoggedUser();
        try{          
	        open();
	        Cursor c = ellefenDatabase.query(USERS_TABLE, new String[]{"id"},"userName=? and password=?", new String[]{cu.getUserName(),Utils.encryptPassword(context, cu.getPassword())}, null, null, null);	        
	        if (c.moveToFirst()) cu.setId(c.getString(0));
	        c.close();
	        
	        if(cu.getId()!=null){
		        ContentValues insertCurrentUser = new ContentValues();
		        insertCurrentUser.put("lastUserLogged", 1);/*1:user logged; 0:user has been loggedout*/
	
		        if(ellefenDatabase.update(USERS_TABLE, insertCurrentUser, "id=?", new String[]{cu.getId()})==-1) Log.e(getClass().toString(),"error updating in table CurrentUser");
	        }
        }
        catch(Exception e){
            Log.e(getClass().toString(),"error update user information: "+e.getMessage());
        }
    }
       
    /**
     * Replaces the published-forms table with the server's current list. It also pushes each
     * form's view and attachment settings onto this user's forms row with the same form id.
     */
    private void updatePublishedForms(String userId, Hashtable<String, EllefenApplication> ellefenApps){
    	try{
            open();  
            // Empties the whole table for every user before reinserting. A null ellefenApps
            // therefore leaves the table empty.
            ellefenDatabase.delete(PUBLISHEDFORMS_TABLE, null, null);
            if (ellefenApps!=null){
	            Enumeration<EllefenApplication> elements = ellefenApps.elements();
		        while(elements.hasMoreElements()){
		        	EllefenApplication f = elements.nextElement();
		            ContentValues insertPublishedForms = new ContentValues();
		            // Both id and formId take the server form id.
		            insertPublishedForms.put("id", f.getFormId()); /*formId*/
		            insertPublishedForms.put("name", f.getName()); /*name*/
		            insertPublishedForms.put("formId", f.getFormId()); /*form id*/
		            insertPublishedForms.put("version", f.getServerVersion()); /*version*/
		            insertPublishedForms.put("tabletView", f.getTabletView()); /*tabletView*/
		            insertPublishedForms.put("smartphoneView", f.getSmartphoneView()); /*smartphoneView*/
		            insertPublishedForms.put("printView", f.getPrintView()); /*printView*/
		            insertPublishedForms.put("xmlAttachment", f.getHasXmlAttachment());
		            insertPublishedForms.put("htmlAttachment", f.getHasHtmlAttachment());
		            insertPublishedForms.put("pdfAttachment", f.getHasPdfAttachment());
		            insertPublishedForms.put("deleteDraftsOnUpdate", f.isDeleteDraftsOnUpdate());
		            insertPublishedForms.put("mobileDescription", f.getMobileDescription());/*MobileDescription*/
		            insertPublishedForms.put("ellefenNowId", f.getEllefenNowId());/*EllefenNowId*/
		            	
			        if(ellefenDatabase.insert(PUBLISHEDFORMS_TABLE, null, insertPublishedForms)==-1)
			        	Log.e(getClass().toString(),"error inserting in table PublishedForms (updatePublishedForms)");
			        else {
			        	// Only after a successful insert is the same server data copied onto this
			        	// user's forms row for that form id. A form not yet in the forms table
			        	// matches no row and nothing changes for it.
			        	ContentValues tempForm = new ContentValues();
			        	tempForm.put("tabletView", f.getTabletView());
			        	tempForm.put("smartphoneView", f.getSmartphoneView());
			        	tempForm.put("printView", f.getPrintView());
			        	tempForm.put("hasXmlAttachment", f.getHasXmlAttachment());
			        	tempForm.put("hasHtmlAttachment", f.getHasHtmlAttachment());
			        	tempForm.put("hasPdfAttachment", f.getHasPdfAttachment());
			        	tempForm.put("deleteDraftsOnUpdate", f.isDeleteDraftsOnUpdate());
			        	tempForm.put("mobileDescription", f.getMobileDescription());
			        	tempForm.put("ellefenNowId", f.getEllefenNowId());
			        	if(ellefenDatabase.update(FORMS_TABLE, tempForm, "usersId=? and formId=?", new String[]{userId, f.getFormId()})==-1)
			        		Log.e(getClass().toString(),"error updating in table Form (updatePublishedForms)");		        		
			        }
		        }
            }
        }
        catch(Exception e){
            Log.e(getClass().toString(),"error inserting published forms: "+e.getMessage());
        }
    }
    
    /**
     * Works in two stages. First it rewrites publishedForms, then it walks the sql_updateForms
     * result, in which column 0 is the local formId (null when the form exists only on the server)
     * and column 1 the server formId (null when it exists only locally). Server-only forms are
     * inserted. Local-only forms are deleted along with their instances and their device folder.
     * Forms present on both sides get the new server version and have their stored settings copied
     * into the matching EllefenApplication. userId is bound twice because the query takes two
     * arguments.
     */
    public synchronized void updateForms(String userId, Hashtable<String, EllefenApplication> ellefenApps){
    	updatePublishedForms(userId,ellefenApps);
    	Cursor c = null;
    	try{
            open();
            
            c = ellefenDatabase.rawQuery(mdbHelper.sql_updateForms.toString(),new String[]{userId,userId});
            while (c.moveToNext()){
                // For a new form, the insert takes column 1 as server formId, column 2 as name,
                // column 3 as server version, columns 30 to 32 as the views, columns 33 to 35 as
                // the attachment and delete-drafts flags, and column 37 as mobile description.
                if(c.getString(0)==null){
                    //form is not in the database: insert it
                    long i = insertForm(userId, c.getString(1),c.getString(2),c.getString(3),c.getString(30), c.getString(31), c.getString(32), c.getInt(33), c.getInt(34), c.getInt(35), c.getString(37));
                    // A failed insert (-1) leaves the app as it was, keeping its existing id and
                    // last submit date.
                    if(i!=-1){
                        // New forms are looked up in ellefenApps by the server formId in column
                        // 1, existing ones by column 0. The value must be a key of ellefenApps.
                        // Otherwise get() returns null, and the exception ends the whole loop
                        // through the outer catch.
                        EllefenApplication fa = ellefenApps.get(c.getString(1));
                        // The new local row id replaces the app's id, so later calls keyed on the
                        // local id, such as setInstalledForm and getInstances, find this row.
                        fa.setId(String.valueOf(i));
                        /*!!! form inserted as new----> last submit date must be empty*/
                        fa.setLastSubmitDate("");
                    }
                }
                else{
                    // Column 7 is the local row id. Instances are deleted by it, the form row is
                    // deleted by the user together with column 0, and the device folder named in
                    // column 4 is removed only when deleteForm reports success.
                    if(c.getString(1)==null){
                        //form is in the database but not anymore in the server: delete it
                        if(deleteForm(userId,c.getString(0),c.getString(7)))
                            Utils.deleteDir(context, c.getString(4));//delete from device
                    }
                    else{
                        // Only the server version column is written here. The installed version
                        // from column 6 and all the submit settings flow the other way, from the
                        // row into the app object.
                        updateVersionForm(userId, c.getString(0),c.getString(3));
                        EllefenApplication fa = ellefenApps.get(c.getString(0)); 
                        fa.setVersion(c.getString(6));
                        fa.setIsInstalled(c.getString(5)==null?"0":c.getString(5));
                        fa.setId(c.getString(7));
                        SubmitTypes st;
	                    // Stored ids 0 to 9 are decoded by fixed numbers, and any other value
	                    // falls back to NONE. Rows are written with ordinal(), so the two agree
	                    // only while the SubmitTypes order matches these numbers.
	                    switch(c.getInt(8)){
			                case 0: st=SubmitTypes.NONE;break;
			                case 1: st=SubmitTypes.SUBMIT_TYPE_SHAREPOINT;break;
			                case 2: st=SubmitTypes.SUBMIT_TYPE_WEBSERVICE;break;
			                case 3: st=SubmitTypes.SUBMIT_TYPE_EMAIL;break;
			                case 4: st=SubmitTypes.SUBMIT_TYPE_SMS;break;
			                case 5: st=SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;break;
			                case 6: st=SubmitTypes.SUBMIT_TYPE_GOOGLE;break;
			                case 7: st=SubmitTypes.SUBMIT_TYPE_ZAPIER;break;
			                case 8: st=SubmitTypes.SUBMIT_TYPE_SALESFORCE;break;
		                    case 9: st=SubmitTypes.SUBMIT_TYPE_ONEDRIVE;break;
		                    default: st=SubmitTypes.NONE;break;
		                }
                        fa.setSubmitType(st);
                        fa.setSubmitCaption(c.getString(9));
                        fa.setSubmitFailure(c.getString(10));
                        fa.setSubmitSuccess(c.getString(11));
                        fa.setSubmitUrl(c.getString(12));
                        fa.setOverwriteAllowed(c.getInt(13)==1);
                        OnAfterSubmitEvent se;
                        // Unknown values decode to LEAVE_OPEN rather than NONE.
                        switch(c.getInt(14)){
                            case 0: se=OnAfterSubmitEvent.NONE;break;
		                    case 1: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
		                    case 2: se=OnAfterSubmitEvent.CLOSE;break;
		                	case 3: se=OnAfterSubmitEvent.OPEN_NEW;break;
		                	default: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
		                }
                        fa.setOnAfterSubmitEvent(se);
                        fa.setInstancesCount(c.getInt(15));
                        fa.setFailedInstancesCount(c.getInt(16));
                        // A form that has never been submitted gets an empty string instead of
                        // null.
                        String s = c.getString(17);
				        if(s==null) s="";  
				        fa.setLastSubmitDate(s);
				        fa.setEmailSubmitTo(c.getString(18));
				        fa.setEmailSubmitCc(c.getString(19));
				        fa.setEmailSubmitBcc(c.getString(20));
				        fa.setEmailSubmitSubject(c.getString(21));
				        fa.setEmailSubmitIntro(c.getString(22));
				        fa.setSubmitAllowed(c.getString(23));
				        // Column 24 holds the mode as setInstalledForm writes it: 1 for dispatch,
				        // 2 for Google workflow, 0 for neither. Both modes read the item count
				        // from column 25, and only dispatch also reads the completed field and
				        // value.
				        fa.setDispatch(c.getInt(24)==1);
				        if(fa.isDispatch()){
				        	fa.setDispatchItems(c.getInt(25));
				        	fa.setDispatchTaskCompletedField(c.getString(26));
				        	fa.setDispatchTaskCompletedValue(c.getString(27));
				        }
				        fa.setGoogleWorkflow(c.getInt(24)==2);
				        if(fa.isGoogleWorkflow()){
				        	fa.setDispatchItems(c.getInt(25));
				        }
                        fa.setMainShpList(c.getInt(28)==1);
                        fa.setInstancePI(c.getString(29));
                        fa.setTabletView(c.getString(30));
                        fa.setSmartphoneView(c.getString(31));
                        fa.setPrintView(c.getString(32));
                        fa.setHasXmlAttachment(c.getInt(33)==1);
                        fa.setHasHtmlAttachment(c.getInt(34)==1);
                        fa.setDeleteDraftsOnUpdate(c.getInt(35)==1);
                        fa.setHasPdfAttachment(c.getInt(36)==1);
                        fa.setMobileDescription(c.getString(37));
                        fa.setEllefenNowId(c.getString(38));
                    }
                }
            }
        }
        catch(Exception e){
            // Changes already made for earlier rows stay in the database, because nothing here
            // wraps the loop in a transaction.
            Log.e(getClass().toString(),"error update forms: "+e.getMessage());
        }
        finally{
        	// The cursor is closed even when the loop stopped on an exception.
        	try{
        		if (c != null) c.close();
        	}
        	catch(Exception e){
        		Log.e(getClass().toString(),"error closing database: "+e.getMessage());
        	}
        }
    }
    
    /**
     * Builds one EllefenApplication per forms row of the user, keyed by local id. Its column
     * layout differs from updateForms: installed flag at 2, version at 3, submit type at 4, server
     * formId at 14 and server version at 15. A null userId returns an empty table without opening
     * the database, and an error returns the rows read before it.
     */
    public Hashtable<String,EllefenApplication> getFormsForUser(String userId){
    	Hashtable<String,EllefenApplication> formList=new Hashtable<String,EllefenApplication>();

    	if (userId==null) return formList;
    	Cursor c = null;
    	try{
            open();
            c = ellefenDatabase.rawQuery(mdbHelper.sql_getFormsForUser.toString(),new String[]{userId});
            //id,name, isInstalled,version,submittypesId,submitCaption,submitFailure,submitSuccess,submitUrl, overwriteAllowed, onAfterSubmitEvent,instancesCount, failedInstancesCount, lastSubmitDate, formId, serverVersion 
            while (c.moveToNext()){
                EllefenApplication fa = new EllefenApplication();
                fa.setId(c.getString(0));
                fa.setName(c.getString(1));
                fa.setVersion(c.getString(3));
                // A null installation status reads as "0".
                fa.setIsInstalled(c.getString(2)==null?"0":c.getString(2));
                SubmitTypes st;
                // Same fixed-number decoding as in updateForms: 0 to 9 map to the listed types,
                // and anything else becomes NONE.
                switch(c.getInt(4)){
	                case 0: st=SubmitTypes.NONE;break;
	                case 1: st=SubmitTypes.SUBMIT_TYPE_SHAREPOINT;break;
	                case 2: st=SubmitTypes.SUBMIT_TYPE_WEBSERVICE;break;
	                case 3: st=SubmitTypes.SUBMIT_TYPE_EMAIL;break;
	                case 4: st=SubmitTypes.SUBMIT_TYPE_SMS;break;
	                case 5: st=SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;break;
	                case 6: st=SubmitTypes.SUBMIT_TYPE_GOOGLE; break;
	                case 7: st=SubmitTypes.SUBMIT_TYPE_ZAPIER;break;
	                case 8: st=SubmitTypes.SUBMIT_TYPE_SALESFORCE;break;
                    case 9: st=SubmitTypes.SUBMIT_TYPE_ONEDRIVE;break;
                    default: st=SubmitTypes.NONE;break;
	            }
                fa.setSubmitType(st);
                fa.setSubmitCaption(c.getString(5));
                fa.setSubmitFailure(c.getString(6));
                fa.setSubmitSuccess(c.getString(7));
                fa.setSubmitUrl(c.getString(8));
                fa.setOverwriteAllowed(c.getInt(9)==1);
                OnAfterSubmitEvent se;
                switch(c.getInt(10)){
	            	case 1: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
	            	case 2: se=OnAfterSubmitEvent.CLOSE;break;
	            	case 3: se=OnAfterSubmitEvent.OPEN_NEW;break;
	            	case 0: se=OnAfterSubmitEvent.NONE;break;
	            	default: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
	            }
                fa.setOnAfterSubmitEvent(se);
                fa.setInstancesCount(c.getInt(11));
                fa.setFailedInstancesCount(c.getInt(12));
                String s = c.getString(13);
                if(s==null) s="";  
                fa.setLastSubmitDate(s);
                fa.setFormId(c.getString(14));
                fa.setServerVersion(c.getString(15));
                fa.setEmailSubmitTo(c.getString(16));
                fa.setEmailSubmitCc(c.getString(17));
                fa.setEmailSubmitBcc(c.getString(18));
                fa.setEmailSubmitSubject(c.getString(19));
                fa.setEmailSubmitIntro(c.getString(20));
                fa.setSubmitAllowed(c.getString(21));
                // Column 22 carries the same 1/2/0 mode encoding, with the item count in column 23
                // for both modes.
                fa.setDispatch(c.getInt(22)==1);
                if(fa.isDispatch()){
                	fa.setDispatchItems(c.getInt(23));
                	fa.setDispatchTaskCompletedField(c.getString(24));
                	fa.setDispatchTaskCompletedValue(c.getString(25));
                }
                fa.setGoogleWorkflow(c.getInt(22)==2);
                if(fa.isGoogleWorkflow()){
                	fa.setDispatchItems(c.getInt(23));
                }
                fa.setHasXmlAttachment(c.getInt(26)==1);
                fa.setHasHtmlAttachment(c.getInt(27)==1);
                fa.setMainShpList(c.getInt(28)==1);
                fa.setInstancePI(c.getString(29));
                fa.setTabletView(c.getString(30));
                fa.setSmartphoneView(c.getString(31));
                fa.setPrintView(c.getString(32));
                fa.setDeleteDraftsOnUpdate(c.getInt(33)==1);
                fa.setHasPdfAttachment(c.getInt(34)==1);
                // A duplicate id replaces the earlier entry in the table.
                formList.put(fa.getId(), fa); 
            }
        }
        catch(Exception e){
            Log.e(getClass().toString(),"error getting forms: "+e.getMessage());
        }
        finally{
        	try{
        		if (c != null) c.close();
        	}
        	catch(Exception e){
        		Log.e(getClass().toString(),"error closing database: "+e.getMessage());
        	}
        }
        return formList;
    }

    /**
     * Deletes the instances by local row id and then the form row by user and formId. It calls
     * neither open() nor catch, relying on updateForms having opened the database and handling
     * errors. It returns true whenever the form delete does not return -1, including when that
     * delete removed no rows.
     */
    private boolean deleteForm(String usersId, String formId, String id){
    	int r=0;
	    if (ellefenDatabase.delete(INSTANCES_TABLE, "formsId=?", new String[]{id})==-1) //delete formsId instances
            Log.e(getClass().toString(),"error deleting from table Instances");
	    r=ellefenDatabase.delete(FORMS_TABLE, "usersId=? and formId=?", new String[]{usersId, formId}); //delete forms
	    if (r==-1) Log.e(getClass().toString(),"error deleting from table Forms");
	    return (r!=-1);
    }
    
    /**
     * Adds a forms row for a server-only form with statusInstallation "0", the same value
     * deleteForm(String) writes back. It returns the new row id, or -1 when the insert fails, and
     * relies on the caller having opened the database.
     */
    private long insertForm(String usersId,
            String formId,
            String name,
            String serverVersion,
            String tabletView,
            String smartphoneView,
            String printView,
            int hasXmlAttachment,
            int hasHtmlAttachment,
            int deleteDraftsOnUpdate,
            String mobileDescription)
    {
        ContentValues insertForms = new ContentValues();
        insertForms.put("usersId", usersId);  /*usersId*/
        insertForms.put("name", name); /*name*/
        insertForms.put("formId", formId); /*form id*/
        insertForms.put("serverVersion", serverVersion); /*serverVersion*/
        insertForms.put("statusInstallation", "0"); /*status installation*/
        insertForms.put("tabletView", tabletView); /*tabletView*/
        insertForms.put("smartphoneView", smartphoneView); /*smartphoneView*/
        insertForms.put("printView", printView); /*printView*/
        insertForms.put("hasXmlAttachment", hasXmlAttachment);
        insertForms.put("hasHtmlAttachment", hasHtmlAttachment);
        insertForms.put("deleteDraftsOnUpdate", deleteDraftsOnUpdate);
        insertForms.put("mobileDescription", mobileDescription);
        long l = ellefenDatabase.insert(FORMS_TABLE, null, insertForms);
        if(l==-1) Log.e(getClass().toString(),"error inserting in table Form (insertForm)");
        return l;
    }
 
    /**
     * Writes only the server version for the row matched by user and formId; the count of updated
     * rows is ignored.
     */
    private void updateVersionForm(String usersId, String formId, String serverVersion){
		ContentValues updateForms = new ContentValues();
		updateForms.put("serverVersion", serverVersion); /*serverVersion*/
		ellefenDatabase.update(FORMS_TABLE, updateForms, "usersId=? and formId=?", new String[]{usersId, formId});
    }
    
    /**
     * Returns {userName, password, usesGoogleAccount} from the row flagged 1, or three empty
     * strings when no row is flagged. The password is the stored value as written by
     * Utils.encryptPassword, and it is returned only when displayPassword is 1; otherwise it is
     * empty. String.valueOf turns a null column into the text "null". If several rows are flagged,
     * the first one the query returns wins.
     */
    public String[] getLastUserLogged(){
    	String[] userInfo = new String[]{"","",""};
        try{
            open();            
            Cursor c = ellefenDatabase.query(USERS_TABLE, new String[]{"userName","password","usesGoogleAccount","displayPassword"},"lastUserLogged=?", new String[]{"1"}, null, null, null);
	        if (c.moveToFirst()){
                String password = c.getInt(3) == 1 ? String.valueOf(c.getString(1)) : "";
	        	userInfo = new String[]{String.valueOf(c.getString(0)) , password,
                        String.valueOf(c.getString(2))};
	        }
	        c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get last user logged: "+e.getMessage());
        }
        return userInfo;
    }

    /**
     * Copies the app's install status, version and full submit configuration onto the row matched
     * by user and local id, not by formId. isDispatch is written as 1, 2 or 0 so that the readers
     * recover the dispatch and Google workflow flags. Submit type and after-submit event are
     * stored as ordinals.
     */
    public void setInstalledForm(String userId, EllefenApplication fa) {
        try {
            open();
            ContentValues updateForms = new ContentValues();
            updateForms.put("statusInstallation", fa.getIsInstalled()); /*status installation*/
            updateForms.put("version", fa.getVersion());/*version*/
            updateForms.put("submitCaption", fa.getSubmitCaption());
            updateForms.put("submitTypesId", fa.getSubmitType().ordinal());
            updateForms.put("submitUrl", fa.getSubmitUrl());
            updateForms.put("submitCaption", fa.getSubmitCaption());
            updateForms.put("submitFailure", fa.getSubmitFailure());
            updateForms.put("submitSuccess", fa.getSubmitSuccess());
            updateForms.put("overwriteAllowed", fa.isOverwriteAllowed()?1:0);
            updateForms.put("onAfterSubmitEvent", fa.getOnAfterSubmitEvent().ordinal());
            updateForms.put("emailSubmitTo", fa.getEmailSubmitTo());
            updateForms.put("emailSubmitCc", fa.getEmailSubmitCc());
            updateForms.put("emailSubmitBcc", fa.getEmailSubmitBcc());
            updateForms.put("emailSubmitSubject", fa.getEmailSubmitSubject());
            updateForms.put("emailSubmitIntro", fa.getEmailSubmitIntro());
            updateForms.put("submitAllowed", fa.getSubmitAllowed());
            if(fa.isDispatch()) updateForms.put("isDispatch", 1);
            else if(fa.isGoogleWorkflow()) updateForms.put("isDispatch", 2);
            else updateForms.put("isDispatch", 0);
            updateForms.put("hasXmlAttachment", fa.getHasXmlAttachment()?1:0);
            updateForms.put("hasHtmlAttachment", fa.getHasHtmlAttachment()?1:0);
            updateForms.put("hasPdfAttachment", fa.getHasPdfAttachment()?1:0);
            updateForms.put("isMainShpList", fa.isMainShpList()?1:0);
            updateForms.put("instancePI", fa.getInstancePI());/*InstancePI*/
            ellefenDatabase.update(FORMS_TABLE, updateForms, "usersId=? and id=?", new String[]{userId, fa.getId()});
        }
        catch(Exception e) {
            Log.e(getClass().toString(),"error set installed form: "+e.getMessage());
        }
    }
    
    /**
     * Returns one form's rows (matched by local id) that have the given type code, for example
     * InstanceTypes.INSTANCE for saved drafts. The order argument is appended as SQL text after
     * ORDER BY, so it must be a valid ORDER BY expression for the instances table. An invalid
     * expression throws, is logged and yields an empty list. Every returned Instance shares the
     * passed fa.
     */
    public ArrayList<Instance> getInstances(EllefenApplication fa, String state, String order) {
    	ArrayList<Instance> drafts=new ArrayList<Instance>();
	   	try{
	        open();
            Cursor c = ellefenDatabase.rawQuery("Select id, name, formsId, physicalName, lastEditedDate, creationDate, connexFiles from instances "
                    + "where formsId = ?"
                    + " and type = ?"
                    + " order by " + order, new String[]{fa.getId(), state});
	        while (c.moveToNext()) {
	        	Instance i = new Instance(fa);
	        	i.setId(c.getString(0));
	        	i.setName(c.getString(1));
	        	i.setPhysicalName(c.getString(3));
                i.setLastEditedDate(c.getString(4));
                i.setCreationDate(c.getString(5));
                i.setConnexFilesString(c.getString(6));
	        	drafts.add(i);
	        }
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get get drafts: "+e.getMessage());
        }
	    return drafts;
	}
    
    /**
     * Lists every saved draft (type I) of all the user's forms in one join, sorted by form name
     * and then creation date, and rebuilds each form's submit settings from the forms columns 7 to
     * 30.
     */
    public ArrayList<Instance> getInstancesEllefenNow(String userId) {
    	ArrayList<Instance> drafts=new ArrayList<Instance>();
	   	try{
	        open();
            Cursor c = ellefenDatabase.rawQuery("Select i.id, i.name, i.formsId, i.physicalName, i.lastEditedDate, i.creationDate, i.connexFiles,"
                    + "f.id, f.name, f.submitTypesId, f.submitCaption, f.submitFailure, f.submitSuccess, f.submitUrl, f.overwriteAllowed, f.onAfterSubmitEvent, f.emailSubmitTo, f.emailSubmitCc,"
                    + " f.emailSubmitBcc, f.emailSubmitSubject, f.emailSubmitIntro, f.submitAllowed, f.hasXmlAttachment, f.hasHtmlAttachment, f.isMainShpList,"
                    + " f.instancePI, f.hasPdfAttachment, f.tabletView, f.smartphoneView, f.printView, f.formId" +
                        " from instances i inner join forms f" +
                        " on i.formsId = f.id" +
                        " where f.usersId = ?" +
                        " and type = '" + InstanceTypes.INSTANCE + "'" +
                        " order by f.name, i.creationDate", new String[]{userId});
	        // A new EllefenApplication is built for every row, so two drafts of the same form get
	        // two separate form objects holding the same values.
	        while (c.moveToNext()) {
	        	EllefenApplication fa = new EllefenApplication();
	        	fa.setId(c.getString(7));
	        	fa.setName(c.getString(8));
	        	SubmitTypes st;
	        	switch(c.getInt(9)){
	                case 0: st=SubmitTypes.NONE;break;
	                case 1: st=SubmitTypes.SUBMIT_TYPE_SHAREPOINT;break;
	                case 2: st=SubmitTypes.SUBMIT_TYPE_WEBSERVICE;break;
	                case 3: st=SubmitTypes.SUBMIT_TYPE_EMAIL;break;
	                case 4: st=SubmitTypes.SUBMIT_TYPE_SMS;break;
	                case 5: st=SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;break;
	                case 6: st=SubmitTypes.SUBMIT_TYPE_GOOGLE;break;
	                case 7: st=SubmitTypes.SUBMIT_TYPE_ZAPIER;break;
	                case 8: st=SubmitTypes.SUBMIT_TYPE_SALESFORCE;break;
                    case 9: st=SubmitTypes.SUBMIT_TYPE_ONEDRIVE;break;
                    default: st=SubmitTypes.NONE;break;
	            }
                fa.setSubmitType(st);
                fa.setSubmitCaption(c.getString(10));
                fa.setSubmitFailure(c.getString(11));
                fa.setSubmitSuccess(c.getString(12));
                fa.setSubmitUrl(c.getString(13));
                fa.setOverwriteAllowed(c.getInt(14)==1);
                OnAfterSubmitEvent se;
                switch(c.getInt(15)){
	            	case 1: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
	            	case 2: se=OnAfterSubmitEvent.CLOSE;break;
	            	case 3: se=OnAfterSubmitEvent.OPEN_NEW;break;
	            	case 0: se=OnAfterSubmitEvent.NONE;break;
	            	default: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
	            }
                fa.setOnAfterSubmitEvent(se);
                fa.setEmailSubmitTo(c.getString(16));
                fa.setEmailSubmitCc(c.getString(17));
                fa.setEmailSubmitBcc(c.getString(18));
                fa.setEmailSubmitSubject(c.getString(19));
                fa.setEmailSubmitIntro(c.getString(20));
                fa.setSubmitAllowed(c.getString(21));
                fa.setHasXmlAttachment(c.getInt(22)==1);
                fa.setHasHtmlAttachment(c.getInt(23)==1);
                fa.setMainShpList(c.getInt(24)==1);
                fa.setInstancePI(c.getString(25));
                fa.setHasPdfAttachment(c.getInt(26)==1);
                fa.setTabletView(c.getString(27));
                fa.setSmartphoneView(c.getString(28));
                fa.setPrintView(c.getString(29));
                fa.setFormId(c.getString(30));
	        	Instance i = new Instance(fa);
	        	i.setId(c.getString(0));
	        	i.setName(c.getString(1));
	        	i.setPhysicalName(c.getString(3));
                i.setLastEditedDate(c.getString(4));
                i.setCreationDate(c.getString(5));
                i.setConnexFilesString(c.getString(6));
	        	drafts.add(i);
	        }
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get get drafts: "+e.getMessage());
        }
	    return drafts;
	}
    
    /**
     * Lists a form's local drafts together with its dispatch items, leaving out failed rows in the
     * query itself.
     */
    public synchronized ArrayList<Instance> getDispatchInstances(EllefenApplication fa){
    	ArrayList<Instance> instances=new ArrayList<Instance>();
	   	try{
	        open();
	        Cursor	c = ellefenDatabase.query(INSTANCES_TABLE, new String[]{"id","name","formsId", "physicalName", "lastEditedDate", "creationDate", "connexFiles","dispatchInfos","type","checkoutBy","fileRef"},"formsId=? and type!=?", new String[]{fa.getId(),InstanceTypes.FAILED_INSTANCE}, null, null, null); 
            ArrayList<String> processedNames=new ArrayList<String>();
	        while (c.moveToNext()){
	        	if(!(c.getString(8).equals(InstanceTypes.INSTANCE) || c.getString(8).equals(InstanceTypes.SUBMIT_IN_PROGRESS)) &&
	        			(processedNames.contains(c.getString(1)) || !c.getString(8).equals(InstanceTypes.DISPATCH))) continue;
	        	Instance i = new Instance(fa);
	        	i.setId(c.getString(0));
	        	i.setName(c.getString(1));
	        	i.setPhysicalName(c.getString(3));
	        	if (c.getString(4)!=null) i.setLastEditedDate(c.getString(4));
	        	i.setCreationDate(c.getString(5));
	        	if (c.getString(6)!=null) i.setConnexFilesString(c.getString(6));
	        	i.setDispatchInfos(c.getString(7));
	        	i.setInstanceType(c.getString(8));
	        	i.setDispatchCheckOutBy(c.getString(9));
	        	i.setFileRef(c.getString(10));
	        	instances.add(i);
	        	processedNames.add(c.getString(1));
	        }
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get dispatch items: "+e.getMessage());
        }
		return instances;
    }
    
    /**
     * Same query as getDispatchInstances, but the kept rows are I, P and G, and D rows are
     * skipped.
     */
    public synchronized ArrayList<Instance> getGoogleWorkflowInstances(EllefenApplication fa){
    	ArrayList<Instance> instances=new ArrayList<Instance>();
	   	try{
	        open();
	        Cursor	c = ellefenDatabase.query(INSTANCES_TABLE, new String[]{"id","name","formsId", "physicalName", "lastEditedDate", "creationDate", "connexFiles","dispatchInfos","type","checkoutBy","fileRef"},"formsId=? and type!=?", new String[]{fa.getId(),InstanceTypes.FAILED_INSTANCE}, null, null, null); 
            ArrayList<String> processedNames=new ArrayList<String>();
	        while (c.moveToNext()){
	        	// Names are not filtered here, so a G row with the same name as a draft still
	        	// appears beside it.
	        	if(!(c.getString(8).equals(InstanceTypes.INSTANCE) || c.getString(8).equals(InstanceTypes.SUBMIT_IN_PROGRESS)) &&
	        			!c.getString(8).equals(InstanceTypes.GOOGLE_WORKFLOW)) continue;
	        	Instance i = new Instance(fa);
	        	i.setId(c.getString(0));
	        	i.setName(c.getString(1));
	        	i.setPhysicalName(c.getString(3));
	        	if (c.getString(4)!=null) i.setLastEditedDate(c.getString(4));
	        	i.setCreationDate(c.getString(5));
	        	if (c.getString(6)!=null) i.setConnexFilesString(c.getString(6));
	        	i.setDispatchInfos(c.getString(7));
	        	i.setInstanceType(c.getString(8));
	        	i.setDispatchCheckOutBy(c.getString(9));
	        	i.setFileRef(c.getString(10));
	        	instances.add(i);
	        	processedNames.add(c.getString(1));
	        }
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get dispatch items: "+e.getMessage());
        }
	    return instances;
    }
    
    /**
     * Returns the first column of the resource query, or 0 when there is no row or on an error.
     */
    public int getCountAvailableDispatchItems(String userId){
    	int n=0;
	   	try{
	        open();
            Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getCountAvailableDispatchItems.toString(),new String[]{userId});
	        if (c.moveToFirst()) n=c.getInt(0);
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get dispatch items: "+e.getMessage());
        }
		return n;
    }
    
    /**
     * Inserts a saved draft (type I) for the instance's form. Both dates are set on the Instance
     * itself to the same Timestamp text before they are written, so the caller's object and the
     * row agree. It returns the new row id, or -1 on an insert failure or exception, and does not
     * store that id on the Instance.
     */
    public long insertNewInstance(Instance i){
    	long l=-1;
	    try{
	        open();
			ContentValues insert = new ContentValues();
			insert.put("name", i.getName());
			insert.put("physicalName", i.getPhysicalName());
			insert.put("formsId", i.getEllefenApp().getId());
			insert.put("type", InstanceTypes.INSTANCE);
	        java.util.Date date= new java.util.Date();
	        Timestamp t = new Timestamp(date.getTime());
	        i.setCreationDate(t.toString());
	        i.setLastEditedDate(t.toString());
            insert.put("lastEditedDate", i.getLastEditedDate());
            insert.put("creationDate", i.getLastEditedDate());
            insert.put("connexFiles",i.getConnexFilesString());
            insert.put("connexFilesToSubmit",i.getConnexFilesToSubmitString());
            insert.put("dispatchInfos",i.getDispatchInfos());
            insert.put("fileRef",i.getFileRef());
			l = ellefenDatabase.insert(INSTANCES_TABLE, null, insert);
			if(l==-1) Log.e(getClass().toString(),"error inserting in table Instances ");
		}catch(Exception e){
	        Log.e(getClass().toString(),"error get insert a new instance: "+e.getMessage());
	    }
    	return l;
    }

    /**
     * Rewrites name, physical name and the attachment strings, and stamps lastEditedDate with the
     * current time; the Instance's own lastEditedDate is not changed. It returns true whenever no
     * exception occurs, including when no row has the id, a case that is only logged.
     */
    public boolean updateInstance(Instance instance){
	    try{
	        open();
	        ContentValues update = new ContentValues();
	        update.put("name", instance.getName());
	        update.put("physicalName", instance.getPhysicalName());
	        java.util.Date date = new java.util.Date();
	        Timestamp t = new Timestamp(date.getTime());
            update.put("lastEditedDate", t.toString());
            update.put("connexFiles",instance.getConnexFilesString());
            update.put("connexFilesToSubmit",instance.getConnexFilesToSubmitString());
	        long l = ellefenDatabase.update(INSTANCES_TABLE, update,"id=?",new String[]{instance.getId()});
	        if(l==0) Log.e(getClass().toString(),"error update in table Instances ");
	        return (l!=-1);
		}catch(Exception e){
	        Log.e(getClass().toString(),"error get insert a new instance: "+e.getMessage());
	        return false;
	    }
    }
    
    /**
     * Builds the next two-digit draft number from the query's first column after removing
     * "draft_". For example, "draft_07" gives 7+1, formatted as "08", and "draft_99" gives "100",
     * because %02d only pads. A null value gives "00". No row leaves "", and text that is not a
     * number after the prefix throws and also leaves "".
     */
    public String getMaxDraftForForm(String formId) {
    	String s="";
	   	try{
	        open();
            Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getMaxDraftForFormId.toString(),
                    new String[]{formId});
	        if (c.moveToFirst()){
	        	if (c.getString(0) == null)
	        		s = "00";
	        	else
	        		s = String.format("%02d",Integer.parseInt(c.getString(0).replaceAll("draft_",""))+1);
	        }
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error selectr max draft for form: "+e.getMessage());
        }
	    return s;
	}
    
    
    /**
     * Deletes one instance row by id. There is no catch, so database errors reach the caller. It
     * returns true unless the delete reports -1, even when no row matched.
     */
    public boolean deleteInstance(String instanceId){
    	open();
		int r = ellefenDatabase.delete(INSTANCES_TABLE, "id=?", new String[]{instanceId});//delete instance
		if (r==-1) Log.e(getClass().toString(),"error deleting from table Instances");		
		return (r!=-1);
    }

    /**
     * Takes the local form id. It drops every instance of the form and marks the form uninstalled
     * with statusInstallation "0", but keeps the forms row and its credentials, unlike removeForm.
     * There is no catch, and the result reflects only the instance delete.
     */
    public boolean deleteForm(String formId){
       	open();
    	int r = ellefenDatabase.delete(INSTANCES_TABLE, "formsId=?", new String[]{formId});//delete instances of the form
		ContentValues update = new ContentValues();
		update.put("statusInstallation", "0");
		ellefenDatabase.update(FORMS_TABLE, update, "id=?", new String[]{formId});
        return (r!=-1);
    }
    
    /**
     * Normalizes the URL by trimming it, lower-casing it and dropping one trailing slash, so "
     * A/B/ " becomes "a/b". The query then accepts a stored url equal to "a/b" or "a/b/"
     * regardless of case. It returns null when no row matches or on an error, and the stored
     * password is passed through Utils.decryptPassword.
     */
    public Credentials retrieveCredentials(String formId, String url){
        Credentials cred = null;
        String formatedUrl = url.trim().toLowerCase();
        if (formatedUrl.endsWith("/"))
            formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
        try{
            open();   
	        Cursor c = ellefenDatabase.query(CREDENTIALS_TABLE, new String[]{"userName","password"},"formsId=? and (lower(url)=? or lower(url)=?)",
                    new String[]{formId,formatedUrl,formatedUrl+"/"}, null, null, null);
	        if (c.moveToFirst()){
                cred=new Credentials(c.getString(0), Utils.decryptPassword(context, c.getString(1)));
	        }
	        c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get last user logged: "+e.getMessage());
        }
	    return cred;
    }

    /**
     * Uses the same URL normalization and matching as retrieveCredentials but reads only the
     * cookie column. It returns null when no row matches, when the matched cookie is null, or on
     * an error.
     */
    public String retrieveCookie(String formId, String url){
        String cookie = null;
        String formatedUrl = url.trim().toLowerCase();
        if (formatedUrl.endsWith("/"))
            formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
        try{
            open();
            Cursor c = ellefenDatabase.query(CREDENTIALS_TABLE, new String[]{"cookie"},"formsId=? and (lower(url)=? or lower(url)=?)",
                    new String[]{formId,formatedUrl,formatedUrl+"/"}, null, null, null);
            if (c.moveToFirst()){
                cookie=c.getString(0);
	        }
	        c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get last user logged: "+e.getMessage());
        }
	    return cookie;
    }

    /**
     * An upsert keyed on form id and the normalized url: it updates userName and password first,
     * and only when no row changed does it add url and formsId and insert. The update compares url
     * exactly while the lookups compare lower(url), so it relies on rows holding the normalized
     * form that this method and the cookie methods store. It returns true when a row was updated
     * or the insert succeeded.
     */
    public boolean insertNewCredentials(String formId, String url, String name, String pass){
	    try{
            String formatedUrl = url.trim().toLowerCase();
            if (formatedUrl.endsWith("/"))
                formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
            open();
			ContentValues insert = new ContentValues();
			insert.put("userName", name);
            insert.put("password", Utils.encryptPassword(context, pass));
            long l = ellefenDatabase.update(CREDENTIALS_TABLE, insert,"formsId=? and url=?",new String[]{formId,formatedUrl});
            if (l == 0) {
                insert.put("url", formatedUrl);
                insert.put("formsId", formId);
                l = ellefenDatabase.insert(CREDENTIALS_TABLE, null, insert);
                if (l == -1) Log.e(getClass().toString(),"error inserting in table Credentials ");
            }
            return (l!=-1);
		}catch(Exception e){
	        Log.e(getClass().toString(),"error insert a new credential: "+e.getMessage());
	        return false;
	    }
    }

    /**
     * The same upsert for the cookie column. A row created here holds url, formsId and cookie but
     * no userName or password.
     */
    public boolean insertNewCredentialsUrlCookie(String formId, String url, String cookie){
        try{
            String formatedUrl = url.trim().toLowerCase();
            if (formatedUrl.endsWith("/"))
                formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
            open();
            ContentValues insert = new ContentValues();
            insert.put("cookie", cookie);
            long l = ellefenDatabase.update(CREDENTIALS_TABLE, insert,"formsId=? and url=?",new String[]{formId,formatedUrl});
            if (l == 0){
                insert.put("url", formatedUrl);
                insert.put("formsId", formId);
                l = ellefenDatabase.insert(CREDENTIALS_TABLE, null, insert);
                if (l == -1) Log.e(getClass().toString(),"error inserting in table Credentials ");
            }
            return (l!=-1);
        }catch(Exception e){
            Log.e(getClass().toString(),"error insert a new credential: "+e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the row for the form and the normalized url; nothing happens when no row matches.
     */
    public void removeCredentials(String formId, String url){
	    try{
            String formatedUrl = url.trim().toLowerCase();
            if (formatedUrl.endsWith("/"))
                formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
            open();
	        ellefenDatabase.delete(CREDENTIALS_TABLE, "formsId=? and url=?",new String[]{formId,formatedUrl});
        }catch(Exception e){
            Log.e(getClass().toString(),"error delete credentials: "+e.getMessage());
        }
    }

    /**
     * Sets the instance's type code, for example to P while a submit runs. A missing id is only
     * logged.
     */
    public void markInstance(String instanceId,String type){
		try{
			open();
			ContentValues mark = new ContentValues();
			mark.put("type", type);
	        long l = ellefenDatabase.update(INSTANCES_TABLE, mark,"id=?",new String[]{instanceId}); 
	        if(l==0) Log.e(getClass().toString(),"error update in table Instances ");
        }catch(Exception e){
            Log.e(getClass().toString(),"error update instance as submit instance: "+e.getMessage());
        }
    }

    /**
     * Returns the stored apk_version value, or "" when the row is missing or on an error.
     */
    public String getAPKVersion(){
    	String v="";
        try{
            open();
            Cursor c = ellefenDatabase.query(VERSION_TABLE, new String[]{"version"},"idApplication=?", new String[]{"apk_version"}, null, null, null);
	        if (c.moveToFirst()) v=c.getString(0);
	        c.close();
        }
        catch(Exception e){
            Log.e(getClass().toString(),"error get apk version: "+e.getMessage());
        }
	    return v;
    }
    
    /**
     * Returns the stored jsArchive_version value, or "" when the row is missing or on an error.
     */
    public String getJSVersion(){
    	String v="";
        try{
            open();
            Cursor c = ellefenDatabase.query(VERSION_TABLE, new String[]{"version"}, "idApplication=?", new String[]{"jsArchive_version"}, null, null, null);
	        if (c.moveToFirst()) v=c.getString(0);
	        c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get js version: "+e.getMessage());
        }
	    return v;
    }
    
    /**
     * An upsert of the jsArchive_version row: it updates the version, and only when no row matched
     * does it insert the id and version.
     */
    public void setJSVersion(String v){
        try{
            open();
            ContentValues s = new ContentValues();
            s.put("version", v);
	        if(ellefenDatabase.update(VERSION_TABLE, s,"idApplication=?",new String[]{"jsArchive_version"})==0){
	            s.clear();
			    s.put("idApplication", "jsArchive_version");
			    s.put("version",v);
			    ellefenDatabase.insert(VERSION_TABLE, null, s);			    

			}
        }catch(Exception e){
            Log.e(getClass().toString(),"error insert a new credential: "+e.getMessage());
        }
    }
    
    /**
     * Rebuilds the version table from the current resources. The empty where clause deletes every
     * row, and then the apk and js rows are inserted again.
     */
    public void setAppVersions(){
        try {
        	open();
        	ContentValues s = new ContentValues();
        	if(ellefenDatabase.delete(VERSION_TABLE,"",null)!=-1){
        		s.clear();
    		    s.put("idApplication", "apk_version");
    		    s.put("version",context.getText(R.string.apk_version).toString());
    		    if (ellefenDatabase.insert(VERSION_TABLE, null, s)==-1)
    		    	Log.e(getClass().toString(),"error inserting in table version ");
    		    
    			// The same ContentValues is reused without clear(); both keys are overwritten, so
    			// this row holds only the js values.
    			s.put("idApplication", "jsArchive_version");
    		    s.put("version",context.getText(R.string.js_version).toString());
    		    if (ellefenDatabase.insert(VERSION_TABLE, null, s)==-1){
    		    	Log.e(getClass().toString(),"error inserting in table version ");
    		    }
        	}
        } catch (Exception e) {
            Log.e(getClass().toString(),"error insert a new credential: "+e.getMessage());
		}
    }
    
    /**
     * Returns the user's outbox: the rows of sql_getOutboxFailedInstances bound to the failed and
     * in-progress codes and the user id, flattened by getInstancesSubmitted. It returns an empty
     * list for a null user and null on any error, so callers have to tell the two apart.
     */
    public synchronized ArrayList<Object> getFormsWithSubmittedInstances(String userId, ManagerInstances mi) {
		ArrayList<Object> formsList=new ArrayList<Object>();
    	if (userId==null) return formsList;
	   	try{
	        open();
            Cursor cValidation = ellefenDatabase.rawQuery(mdbHelper.sql_getOutboxFailedInstances.toString(),
                    new String[]{InstanceTypes.FAILED_INSTANCE,
                            InstanceTypes.SUBMIT_IN_PROGRESS, userId});
	        formsList = getInstancesSubmitted(cValidation, mi);
            cValidation.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get get drafts: "+e.getMessage());
            return null;
        }
	    return formsList;
	}

    /**
     * Like getFormsWithSubmittedInstances, but it binds the failed code, the user id and the
     * unprocessed error text from resources. updateCredentials and updateCredentialsCookie write
     * that same text into submitErrMessage.
     */
    public ArrayList<Object> getFormsWithSubmittedInstancesOffline(String userId, ManagerInstances mi) {
        ArrayList<Object> formsList = new ArrayList<Object>();
        if (userId == null) return formsList;
        try {
            open();
            Cursor cValidation = ellefenDatabase.rawQuery(mdbHelper.sql_getOutboxOfflineInstances.toString(),
                    new String[]{InstanceTypes.FAILED_INSTANCE, userId, context.getString(R.string.errsubmit_unprocessed)});
            formsList = getInstancesSubmitted(cValidation, mi);
            cValidation.close();
        } catch (Exception e) {
            Log.e(getClass().toString(), "error get drafts: " + e.getMessage());
            return null;
        }
        return formsList;
    }

    /* Returns a flat list: each form is followed by its instances. */
    private ArrayList<Object> getInstancesSubmitted(Cursor c, ManagerInstances mi){
        // Form columns are 0 to 8, 18 to 23, 26 to 29 and 33 to 35. The instance uses 9 to 17, 24,
        // 25, 30 to 32 and 36 to 42.
        ArrayList<Object> formsList = new ArrayList<Object>();
        EllefenApplication fa = null;
        String currentFormId = "";
        while (c.moveToNext()){
            // A new form object is started each time column 0 differs from the previous row's, so
            // the cursor must return each form's rows together. Example: form ids 4, 4, 7 yield
            // [form4, i1, i2, form7, i3]. Rows of one form split by another form's rows would add
            // that form twice.
            if(!currentFormId.equals(c.getString(0))){
                fa = new EllefenApplication();
                fa.setId(c.getString(0));
                currentFormId = fa.getId();
                fa.setName(c.getString(1));
                SubmitTypes st = Form.SubmitTypes.NONE;
                switch(c.getInt(2)){
                	case 0: st=SubmitTypes.NONE;break;
                	case 1: st=SubmitTypes.SUBMIT_TYPE_SHAREPOINT;break;
                	case 2: st=SubmitTypes.SUBMIT_TYPE_WEBSERVICE;break;
                	case 3: st=SubmitTypes.SUBMIT_TYPE_EMAIL;break;
                	case 4: st=SubmitTypes.SUBMIT_TYPE_SMS;break;
                	case 5: st=SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;break;
                	case 6: st=SubmitTypes.SUBMIT_TYPE_GOOGLE;break;
                	case 7: st=SubmitTypes.SUBMIT_TYPE_ZAPIER;break;
                	case 8: st=SubmitTypes.SUBMIT_TYPE_SALESFORCE;break;
                    case 9: st=SubmitTypes.SUBMIT_TYPE_ONEDRIVE;break;
                    default: st=SubmitTypes.NONE;break;
                }
                fa.setSubmitType(st);
                fa.setSubmitCaption(c.getString(3));
                fa.setSubmitFailure(c.getString(4));
                fa.setSubmitSuccess(c.getString(5));
                fa.setSubmitUrl(c.getString(6));
                fa.setOverwriteAllowed(c.getInt(7)==1);
                OnAfterSubmitEvent se;
                switch(c.getInt(8)){
                	case 1: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
                	case 2: se=OnAfterSubmitEvent.CLOSE;break;
                	case 3: se=OnAfterSubmitEvent.OPEN_NEW;break;
                	case 0: se=OnAfterSubmitEvent.NONE;break;
                	default: se=OnAfterSubmitEvent.LEAVE_OPEN;break;
                }
                fa.setOnAfterSubmitEvent(se);
                fa.setEmailSubmitTo(c.getString(18));
                fa.setEmailSubmitCc(c.getString(19));
                fa.setEmailSubmitBcc(c.getString(20));
                fa.setEmailSubmitSubject(c.getString(21));
                fa.setEmailSubmitIntro(c.getString(22));
                fa.setSubmitAllowed(c.getString(23));
                fa.setHasXmlAttachment(c.getInt(26)==1);
                fa.setHasHtmlAttachment(c.getInt(27)==1);
                fa.setMainShpList(c.getInt(28)==1);
                fa.setInstancePI(c.getString(29));
                fa.setHasPdfAttachment(c.getInt(33)==1);
                fa.setFormId(c.getString(34));
                fa.setDispatch(c.getInt(35)==1);
                fa.setGoogleWorkflow(c.getInt(35)==2);
                formsList.add(fa);
            }
            Instance instance = new Instance(fa);
            instance.setManagerInstances(mi);      
            instance.setId(c.getString(9));
            instance.setName(c.getString(10));
            instance.setPhysicalName(c.getString(11));
            instance.setLastEditedDate(c.getString(12));
            instance.setCreationDate(c.getString(13));
            // Stored user name and password take priority. Without both, the cookie for the submit
            // URL in column 30 is looked up, and a cookie that is found is wrapped as Credentials
            // with an empty user name and the cookie in the password slot. retrieveCookie calls
            // open() again, which does nothing while the database is already open.
            if(c.getString(14)!=null && c.getString(15)!=null){
                instance.setCredentials(new Credentials(c.getString(14),Utils.decryptPassword(context, c.getString(15))));
            }
            else if(c.getString(30)!=null){
                String cookie = retrieveCookie(fa.getFormId(), c.getString(30));
                if (cookie != null)
                    instance.setCredentials(new Credentials("", cookie));
            }                
            instance.setErrorMessage(c.getString(16));
            instance.setConnexFilesString(c.getString(17));       
            instance.setInstanceType(c.getString(24));
            instance.setConnexFilesToSubmitString(c.getString(25));
            instance.setSubmitUrl(c.getString(30));
            SubmitTypes st;
        	// Decodes the instance's own submit type with the same fixed numbers 0 to 9 used for
        	// forms; any other value becomes NONE.
        	switch(c.getInt(31)){
        		case 0: st=SubmitTypes.NONE;break;
        		case 1: st=SubmitTypes.SUBMIT_TYPE_SHAREPOINT;break;
        		case 2: st=SubmitTypes.SUBMIT_TYPE_WEBSERVICE;break;
        		case 3: st=SubmitTypes.SUBMIT_TYPE_EMAIL;break;
        		case 4: st=SubmitTypes.SUBMIT_TYPE_SMS;break;
        		case 5: st=SubmitTypes.SUBMIT_TYPE_USEHTTPHANDLER;break;
        		case 6: st=SubmitTypes.SUBMIT_TYPE_GOOGLE;break;
        		case 7: st=SubmitTypes.SUBMIT_TYPE_ZAPIER;break;
        		case 8: st=SubmitTypes.SUBMIT_TYPE_SALESFORCE;break;
        		case 9: st=SubmitTypes.SUBMIT_TYPE_ONEDRIVE;break;
        		default: st=SubmitTypes.NONE;break;
        	}
        	instance.setSubmitType(st);
            instance.setOverwriteAllowed(c.getInt(32)==1);
            instance.setFromDefaultSubmitConnection(c.getInt(36)==1);/*user uses default submit connection*/
            instance.setFileRef(c.getString(37));
            instance.setDataConnectionFromDesignerValue(c.getInt(38)==1);
            instance.setHasXmlAttachment(c.getInt(39)==1);
            instance.setHasHtmlAttachment(c.getInt(40)==1);
            instance.setHasPdfAttachment(c.getInt(41)==1);
            instance.setSubmittedFromMenu(c.getInt(42)==1);
            formsList.add(instance);
        }
        return formsList;
    }
    
    /**
     * Distinct user names from users. It returns null if the query throws before the array exists;
     * otherwise the array is sized to the row count.
     */
    public String[] getLoginUsers() {   	
    	String[] s = null;
	   	try{
	        open();
	        Cursor c = ellefenDatabase.query(true, USERS_TABLE, new String[]{"userName"}, null, null, null, null, null, null);
	        s=new String[c.getCount()];
	        int i=0;
	        while(c.moveToNext()){
	            s[i]=c.getString(0);
	            i++;
	        }
	        c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get login users: "+e.getMessage());
        }
	    return s;
    }
    
    /**
     * Distinct user names from credentials. A cookie-only row has no userName, so it can show up
     * as a null entry.
     */
    public String[] getCredentialsUsers() {   	
    	String[] s = null;
	   	try{
	        open();
	        Cursor c = ellefenDatabase.query(true, CREDENTIALS_TABLE, new String[]{"userName"}, null, null, null, null, null, null);
	        s=new String[c.getCount()];
	        int i=0;
	        while(c.moveToNext()){
	            s[i]=c.getString(0);
	            i++;
	        }
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error get credentials users: "+e.getMessage());
        }
	    return s;
    }



    /**
     * Unlike the other credential lookups, the url here is only lower-cased: it is not trimmed and
     * a trailing slash is kept, so "a/b/" matches a stored "a/b/" or "a/b//" but not "a/b". It
     * returns "" when no row matches. There is no catch, and with several forms on one url the
     * first row returned wins.
     */
    public String getFormIdByUrl(String url){
        String r="";
        open();
        String formatedUrl = url.toLowerCase();
        Cursor c = ellefenDatabase.query(CREDENTIALS_TABLE, new String[]{"formsId"},"(lower(url)=? or lower(url)=?)",
                new String[]{formatedUrl,formatedUrl+"/"}, null, null, null);
        if (c.moveToFirst()){
            r=c.getString(0);
        }
        c.close();
        return r;
    }
    
    /**
     * Stores the submit target on the instance row. Credentials are written only when name is not
     * empty, so an empty name keeps any pair stored earlier, while a null name throws at equals
     * and nothing is written. The password goes through Utils.encryptPassword, matching the
     * decrypt in getInstancesSubmitted.
     */
    public void insertInstanceInfo(Instance instance,String name,String pass){
	    try{
	        open();
	        ContentValues update = new ContentValues();
            update.put("submitUrl",instance.getSubmitUrl());
            update.put("submitTypesId",instance.getSubmitType().ordinal());
            update.put("fromDefaultSubmitConnection", instance.isFromDefaultSubmitConnection()); /*user uses default submit connection*/
            if(!name.equals("")) {
                update.put("credentialUserName", name);
                update.put("credentialPassword", Utils.encryptPassword(context, pass));
            }
            update.put("overwriteAllowed",instance.isOverwriteAllowed()?1:0);
            update.put("isSubmittedFromMenu",instance.isSubmittedFromMenu()?1:0);
            long l = ellefenDatabase.update(INSTANCES_TABLE, update,"id=?",new String[]{instance.getId()});
            if(l==0) 
            	Log.e(getClass().toString(),"error inserting in table Credentials ");		    
		}catch(Exception e){
	        Log.e(getClass().toString(),"error update credentials in instances table: "+e.getMessage());
	    }
    }
    
    /**
     * Sets the submit error text that getInstancesSubmitted reads back as column 16. A missing id
     * is only logged.
     */
    public void updateErrorMessage(String instanceId, String errorMessage){
	    try{
	        open();
	        ContentValues update = new ContentValues();
            update.put("submitErrMessage", errorMessage);
            long l = ellefenDatabase.update(INSTANCES_TABLE, update,"id=?",new String[]{instanceId});
            if(l==0) 
            	Log.e(getClass().toString(),"error inserting in table Credentials ");		    
		}catch(Exception e){
	        Log.e(getClass().toString(),"error update credentials in instances table: "+e.getMessage());
	    }
    }   
    
    /**
     * Applies new credentials in two places. First, every instance whose submitUrl equals url
     * exactly, for any form, gets them along with the unprocessed error text that the offline
     * outbox query binds. Then the credentials row for this form and the normalized url gets them
     * as well. Neither step inserts; when nothing matches, each step only logs.
     */
    public void updateCredentials(String formId, String url, String name, String pass){
	    try{
	        open();
	        ContentValues update = new ContentValues();
	        update.put("submitErrMessage",context.getString(R.string.errsubmit_unprocessed));
            update.put("credentialUserName", name);
            update.put("credentialPassword", Utils.encryptPassword(context, pass));
            long l = ellefenDatabase.update(INSTANCES_TABLE, update,"submitUrl=?",new String[]{url}); 
            if(l==0) 
            	Log.e(getClass().toString(),"error updating credentials in table Instances ");
            
            update.clear();
            update.put("userName", name);
            update.put("password", Utils.encryptPassword(context, pass));
            // Credentials rows hold the URL as the inserts store it: trimmed, lower-cased, no
            // trailing slash.
            String formatedUrl = url.trim().toLowerCase();
            if (formatedUrl.endsWith("/"))
                formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
            l = ellefenDatabase.update(CREDENTIALS_TABLE, update,"formsId=? and url=?",new String[]{formId,formatedUrl}); 
            if(l==0) 
            	Log.e(getClass().toString(),"error updating in table Credentials ");
		}catch(Exception e){
	        Log.e(getClass().toString(),"error update credentials in instances table: "+e.getMessage());
	    }
    }
    
    /**
     * Instances are matched on the normalized url here, whereas updateCredentials matches the url
     * as given. The credentials row is matched ignoring case and one trailing slash, and when none
     * matches a row holding url, formsId and cookie is inserted. That branch logs at error level
     * even when the insert succeeds.
     */
    public void updateCredentialsCookie(String formId, String url, String cookie){
        try{
            open();
            String formatedUrl = url.trim().toLowerCase();
            if (formatedUrl.endsWith("/"))
                formatedUrl = formatedUrl.substring(0, formatedUrl.length() - 1);
            ContentValues update = new ContentValues();
            update.put("submitErrMessage",context.getString(R.string.errsubmit_unprocessed));
            long l = ellefenDatabase.update(INSTANCES_TABLE, update,"submitUrl=?",new String[]{formatedUrl});
            if(l==0)
                Log.e(getClass().toString(),"error updating cookie in table Instances ");

            update.clear();
            update.put("cookie", cookie);
            l = ellefenDatabase.update(CREDENTIALS_TABLE, update,"formsId=? and (lower(url)=? or lower(url)=?)",new String[]{formId,formatedUrl,formatedUrl+"/"});
            if(l==0){
                update.put("url", formatedUrl);
                update.put("formsId", formId);
                l = ellefenDatabase.insert(CREDENTIALS_TABLE, null, update);
                Log.e(getClass().toString(),"insert cookie in table Credentials ");
            }
        }catch(Exception e){
            Log.e(getClass().toString(),"error update cookie in instances table: "+e.getMessage());
        }
    }
    
    /**
     * Chooses the failed-count or all-count query. It returns true only when the first column of
     * the first row is non-zero, and false on no rows or on an error.
     */
    public boolean hasFormInstances(boolean failed, String formId){
    	boolean hasInstances=false;
	   	try{
	        open();
            Cursor c;
            if (failed)
                c = ellefenDatabase.rawQuery(mdbHelper.sql_getCountFailedInstancesForForm.toString(),
                        new String[]{formId});
            else
                c = ellefenDatabase.rawQuery(mdbHelper.sql_getCountInstancesForForm.toString(),
                        new String[]{formId});

	        if (c.moveToFirst()) if (c.getInt(0)!=0) hasInstances=true;
	        c.close();
    	}catch(Exception e){
            Log.e(getClass().toString(),"error hasFormInstances: "+e.getMessage());
        }
	    return hasInstances;
	}    
    
	/**
	 * Stamps the forms row, matched by local id, with the current Timestamp text; getFormsForUser
	 * reads it back as column 13.
	 */
	public void updateLastSubmitDate(String formId){
	    try{
	        open();
	        java.util.Date date= new java.util.Date();
	        Timestamp t = new Timestamp(date.getTime());
	        ContentValues insert = new ContentValues();
	        insert.put("lastSubmitDate", t.toString());
	        long r=ellefenDatabase.update(FORMS_TABLE, insert,"id = ?",new String[]{formId});
            if(r==0) Log.e(getClass().toString(),"no records found ");
		}catch(Exception e){
	        Log.e(getClass().toString(),"error update credentials in instances table: "+e.getMessage());
	    }
    }
    
    /**
     * Only ever sets the flag to 1; getInstancesSubmitted reads it back as column 38.
     */
    public void setTrueDataConnectionFromDesigner(String instanceId){
	    try{
	        open();
	        ContentValues insert = new ContentValues();
	        insert.put("dataConnectionFromDesigner", 1);
	        long r=ellefenDatabase.update(INSTANCES_TABLE, insert,"id = ?",new String[]{instanceId});
            if(r==0) Log.e(getClass().toString(),"no records updated ");
		}catch(Exception e){
			Log.e(getClass().toString(),"error update dataConnectionFromDesigner in instances table: "+e.getMessage());
	    }
    }
    
    /**
     * Reads the first row with this user name and compares password with the decrypted stored
     * value. It returns false on a mismatch or on any exception, including a null password.
     */
    public boolean verifyCredentials(String userName, String password){
    	String res = "";
    	try{
			open();
	        Cursor c = ellefenDatabase.query(USERS_TABLE, new String[]{"password"},"userName=?", new String[]{userName}, null, null, null);
	        if (c.moveToFirst()) res = c.getString(0);
	        c.close();
	        return  password.equals(Utils.decryptPassword(context, res));
		}catch(Exception e){
			Log.e(getClass().toString(),"error selectr max draft for form: "+e.getMessage());
	    }
	    return false;
    }
    
    /**
     * Records one action twice: a statistics row read by getStatistics and a history row read by
     * getHistory, each with its own date format. The two inserts are independent, so one can
     * succeed while the other fails.
     */
    public void insertStatisticsWithHistory(String instanceName, String id, String action, String version,  Usage.UsageAction usageAct){
    	insertStatistics(instanceName, id, action, version, usageAct);
    	insertHistory(instanceName, id, action, version);
    }
    
    /**
     * timestamp is stored as readable text in the device's default locale and time zone, and
     * getHistory returns it unchanged. action goes into submitType and version into comment.
     */
    private void insertHistory(String instanceName, String id, String action, String version){
    	try{
    		open();
        	ContentValues stat = new ContentValues();
    		stat.put("formsId", id);
    		java.util.Date date= new java.util.Date();
            Timestamp t = new Timestamp(date.getTime());
 
            SimpleDateFormat df = new SimpleDateFormat("EEE, MMM dd, yyyy HH:mm:ss");
    		stat.put("name",instanceName);
			stat.put("formsId", id);
			stat.put("timestamp", df.format(t));/*current timestamp*/
			stat.put("submitType", action);
			stat.put("comment", version);
			ellefenDatabase.insert(SUBMITHISTORY_TABLE, null, stat);
        }catch(Exception e){
            Log.e(getClass().toString(),"error insert history: "+e.getMessage());
        }
    }
        
    /**
     * actionDate is a 14-digit yyyyMMddHHmmss string formatted with the SimpleTimeZone built here.
     * version is stored in comment, the action text in submitType, and the UsageAction in action.
     */
    public void insertStatistics(String instanceName, String id, String action, String version,  Usage.UsageAction usageAct){
        try{  
			open();
        	ContentValues stat = new ContentValues();
    		stat.put("formsId", id);
    		java.util.Date date= new java.util.Date();
    		Timestamp t = new Timestamp(date.getTime());
    		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    		df.setTimeZone(new SimpleTimeZone(2, "UTC"));
    		stat.put("actionDate", df.format(t));/*current timestamp*/
			stat.put("submitType", action);
			stat.put("comment", version);
			stat.put("instanceName",instanceName);/*instance name*/
			int actionType=usageAct.ordinal()+1; //actions for statistics must start from 1
			// Example of the offset: the first UsageAction constant is stored as 1 and the third
			// as 3.
			stat.put("action",actionType);
			ellefenDatabase.insert(STATISTICS_TABLE, null, stat);
        }catch(Exception e){
            Log.e(getClass().toString(),"error insert statistics: "+e.getMessage());
        }
    }

    /**
     * Joins every row into '#'-terminated strings, one string per field, so the i-th segment of
     * each string comes from the same row. Example: two rows give action "a1#a2#" and date
     * "d1#d2#". A null userId returns the empty Usage without a query.
     */
    public Usage getStatistics(String userId) {
    	Usage u=new Usage();
    	if (userId==null) return u;
	   	try{
	        open();
	        Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getStatisticsForUser.toString(),
		    		new String[]{userId});
			while (c.moveToNext()){
			    String timestamp = c.getString(3);
			    // Older timestamps that contain ':' are parsed as java.sql.Timestamp text and
			    // rewritten as yyyyMMddHHmmss in the default time zone, giving the same shape as
			    // new rows. A null timestamp or version throws, ending the loop with the rows read
			    // so far.
			    if(timestamp.contains(":")){
			        //timestamp in old format: convert:
	    			java.sql.Timestamp t = java.sql.Timestamp.valueOf(timestamp);
	    			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
	    			timestamp = df.format(t);
			    }
			    // An empty version becomes "0". A null comment or instance name is appended as the
			    // text "null".
			    String version = c.getString(4).equals("") ? "0" : c.getString(4);
			    String submitType = c.getString(5);
			    String comment = c.getString(6);
			    String instanceName = c.getString(7);
			    u.setAction(u.getAction()+c.getString(2)+"#");
			    u.setDate(u.getDate()+timestamp+"#");
			    u.setName(u.getName()+c.getString(1)+"#");
			    u.setFormId(u.getFormId()+c.getString(0)+"#");
			    u.setVersion(u.getVersion()+version+"#");
			    u.setSubmitType(u.getSubmitType()+submitType+"#");
			    u.setComment(u.getComment()+comment+"#");
			    u.setInstanceName(u.getInstanceName()+instanceName+"#");
			}
			c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get statistics: "+e.getMessage());
        }
	    return u;
    }
    
    /**
     * Deletes the statistics of every forms row owned by the user, selected through the subquery.
     */
    public void clearStatisticsForUser(String userId){
    	try{
    		open();
    		ellefenDatabase.delete(STATISTICS_TABLE, "formsId in (select id from forms where usersId=?)", new String[]{userId});
    	}catch(Exception e){
            Log.e(getClass().toString(),"error delete statistics: "+e.getMessage());
        }
    }     
    
    /**
     * Fills cu from the row with its user name, or with fixed defaults when no row exists. A
     * missing draft order becomes creationDate, and an empty stored Google account name is
     * replaced by the device account from Utils.getGoogleAccountName. The defaults branch does not
     * touch cu's id, org or name, and only that branch turns a null account name into "".
     */
    public void getCurrentUserSettings(CurrentUser cu){
    	try{
	        open();
	        boolean settingValue = false;
	        Cursor c = ellefenDatabase.query(USERS_TABLE, new String[]{
                        "Id",
                        "autoSend",
                        "sendUsingGMailAccount",
                        "defaultResolution",
                        "penWidth",
                        "penColor",
                        "cameraFlashMode",
                        "orderDrafts",
                        "isBrowserAuthentication",
                        "printerSettingsBluetooth",
                        "printerSettingsIPAddress",
                        "printerSettingsPort",
                        "printerSettingsMACAddress",
                        "duplicateDrafts",
                        "googleAccountName",
                        "orgId",
                        "orgName",
                        "name",
                        "submitServiceEmail"
                    },
                    "userName=?", new String[]{cu.getUserName()}, null, null, null);

	        // moveToNext on a fresh cursor reads the first row, the same as moveToFirst would.
	        if (c.moveToNext()){
	        	cu.setId(c.getString(0));
	        	cu.setAutoSend(c.getInt(1)==1);
	        	cu.setSendThroughGMail(c.getInt(2)==1);
	        	cu.setDefaultResolution(c.getInt(3));
	        	cu.setPenWidth(c.getFloat(4));
	        	cu.setPenColor(c.getInt(5));
	        	cu.setCameraFlashMode(c.getString(6));
	        	String ordDrafts = c.getString(7) == null ? OrderDrafts.creationDate.toString() : c.getString(7);
	        	cu.setOrderDrafts(ordDrafts);

	        	settingValue = c.getShort(8) == 1 ? true : false;
	        	cu.setO365BrowserAuthentication(settingValue);

	        	cu.setPrinterSettingsBluetooth(c.getShort(9)==1);
	        	cu.setPrinterSettingsIPAddress(c.getString(10));
	        	cu.setPrinterSettingsPort(c.getString(11));
	        	cu.setPrinterSettingsMACAddress(c.getString(12));
                cu.setDuplicateDrafts(c.getShort(13)==1);
                String googleAccountName = c.getString(14);
                if(googleAccountName==null || googleAccountName.equals("")) googleAccountName=Utils.getGoogleAccountName(AccountManager.get(context));
                cu.setGoogleAccountName(googleAccountName);
                cu.setOrgId(c.getString(15));
                cu.setOrgName(c.getString(16));
                cu.setName(c.getString(17));
                cu.setSubmitServiceEmail(c.getInt(18)==1);
	        }else{
                cu.setAutoSend(true);
                cu.setSendThroughGMail(true);
                cu.setDefaultResolution(-1);
                cu.setPenWidth(0);
                cu.setPenColor(0);
                cu.setCameraFlashMode("");
                cu.setOrderDrafts(OrderDrafts.creationDate.toString());
                cu.setO365BrowserAuthentication(false);
                cu.setDuplicateDrafts(false);
                cu.setPrinterSettingsBluetooth(false);
                cu.setPrinterSettingsIPAddress("");
                cu.setPrinterSettingsPort("");
                cu.setPrinterSettingsMACAddress("");
                String googleAccountName = Utils.getGoogleAccountName(AccountManager.get(context));
                cu.setGoogleAccountName(googleAccountName==null?"":googleAccountName);
                cu.setSubmitServiceEmail(false);
            }
	        c.close();
		}catch(Exception e){
            Log.e(getClass().toString(),"error getCurrentUserSettings: "+e.getMessage());
        }
    }
    
    /**
     * Writes only these eight columns, by user id. Resolution, pen, flash mode, browser
     * authentication and duplicate drafts are saved by their own methods.
     */
    public void updateUserSettings(CurrentUser cu){
    	try{
            open();
            ContentValues updateCurrentUser = new ContentValues();
            updateCurrentUser.put("autoSend", cu.isAutoSend() ? 1 : 0);
            updateCurrentUser.put("sendUsingGMailAccount", cu.isSendThroughGMail() ? 1 : 0);
            updateCurrentUser.put("orderDrafts", cu.getOrderDrafts());
            updateCurrentUser.put("printerSettingsBluetooth", cu.isPrinterSettingsBluetooth() ? 1 : 0);
            updateCurrentUser.put("printerSettingsIPAddress", cu.getPrinterSettingsIPAddress());
            updateCurrentUser.put("printerSettingsPort", cu.getPrinterSettingsPort());
            updateCurrentUser.put("printerSettingsMACAddress", cu.getPrinterSettingsMACAddress());
            updateCurrentUser.put("googleAccountName", cu.getGoogleAccountName());
            ellefenDatabase.update(USERS_TABLE, updateCurrentUser, "id=?", new String[] { cu.getId() });
            }
    	catch(Exception e){
            Log.e(getClass().toString(),"error update user information: "+e.getMessage());
        }
    }

	public void updateUserDefaultResolution(String userId, int defaultResolution){
    	try{
            open();
            ContentValues updateCurrentUser = new ContentValues();
            updateCurrentUser.put("defaultResolution", defaultResolution);
            ellefenDatabase.update(USERS_TABLE, updateCurrentUser, "id=?", new String[] { userId });
            }
    	catch(Exception e){
            Log.e(getClass().toString(),"error update default resolution: "+e.getMessage());
        }
    }
    
    public void updateUserCameraFlashMode(String userId, String cameraFlashMode){
    	try{
            open();
            ContentValues updateCameraFlashMode = new ContentValues();
            updateCameraFlashMode.put("cameraFlashMode", cameraFlashMode);
            ellefenDatabase.update(USERS_TABLE, updateCameraFlashMode, "id=?", new String[] { userId });
            }
    	catch(Exception e){
            Log.e(getClass().toString(),"error update camera flash mode: "+e.getMessage());
        }
    }
    
    /**
     * penWidth is stored from a double, and getCurrentUserSettings reads it back with getFloat.
     */
    public void updateUserPenProperties(String userId, double penWidth, int penColor){
    	try{
            open();
            ContentValues updatePenProperties = new ContentValues();
            updatePenProperties.put("penWidth", penWidth);
            updatePenProperties.put("penColor", penColor);
            ellefenDatabase.update(USERS_TABLE, updatePenProperties, "id=?", new String[] { userId });
            }  
    	catch(Exception e){
            Log.e(getClass().toString(),"error update pen properties: "+e.getMessage());
        }
    }
    
    /**
     * Returns the count as the text of the first column, or "0" when there is no row or on an
     * error.
     */
    public String getCountInstancesToSubmit(String userId) {
    	String n="0";
    	try{
	        open();
            Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getCountInstancesForUser.toString(),new String[]{userId});
	        if(c.moveToFirst()){
	        	n=c.getString(0);
	        }
	        c.close();
    	} catch(Exception e){
            Log.e(getClass().toString(),"error getCountInstancesToSubmit: "+e.getMessage());
    	}
	    return n;
	}  
    
    /**
     * Same shape as getCountInstancesToSubmit, using the saved-instances count query.
     */
    public String getCountSavedInstances(String userId) {
    	String n="0";
    	try{
	        open();
            Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getCountSavedInstancesForUser.toString(),
                    new String[]{userId});
	        if(c.moveToFirst()){
	        	n=c.getString(0);
	        }
	        c.close();
    	} catch(Exception e){
            Log.e(getClass().toString(),"error getCountSavedInstances: "+e.getMessage());
    	}
	    return n;
	} 
    
    /**
     * Mirrors a freshly fetched list into the database. The form row gets the item count and the
     * completed field and value, every D row of the form is deleted, and one D row is inserted per
     * item. physicalName is a single space, and creationDate takes the item's modified value. An
     * exception partway leaves the rows inserted so far.
     */
    public void updateDispatchInfo(EllefenApplication fa, SharepointListItemCollection data){
    	try{
    		open();
    		ContentValues updateForm = new ContentValues();
    		updateForm.put("dispatchItems", data.count());
    		updateForm.put("dispatchTaskCompletedField", fa.getDispatchTaskCompletedField());
    		updateForm.put("dispatchTaskCompletedValue", fa.getDispatchTaskCompletedValue());
	        ellefenDatabase.update(FORMS_TABLE, updateForm,"id=?",new String[]{fa.getId()});
    		updateForm = new ContentValues();
    		updateForm.put("dispatchItems", data.count());
    		/*first: erase all dispatch items*/
        	int deleted=ellefenDatabase.delete(INSTANCES_TABLE, "formsId=? and type=?", new String[]{fa.getId(),InstanceTypes.DISPATCH}); //delete dispatch items
        	Log.i(getClass().toString(),"instances deleted: "+deleted);
        	/*insert new dispatch item names*/
        	for(int i=0;i<data.count();i++){
		    	SharepointListItem sli = data.item(i);
	            ContentValues insertInstances = new ContentValues();
	            // A name ending in ".xml" loses everything from its last dot, so "job.xml" becomes
	            // "job". "JOB.XML" is kept whole because the check is case-sensitive.
	            if(sli.getLinkFileName().endsWith(".xml"))
	            	insertInstances.put("name",sli.getLinkFileName().substring(0, sli.getLinkFileName().lastIndexOf(".")));
	            else insertInstances.put("name",sli.getLinkFileName());
	            insertInstances.put("formsId",fa.getId());
	            insertInstances.put("physicalName"," ");
	            insertInstances.put("type", InstanceTypes.DISPATCH);
	            insertInstances.put("dispatchInfos", sli.getInfo());
                insertInstances.put("creationDate", sli.getModified());
                insertInstances.put("checkoutBy", sli.getCheckoutBy());
	            insertInstances.put("fileRef", sli.getFileRef());
	            long l = ellefenDatabase.insert(INSTANCES_TABLE, null, insertInstances);
	            if(l==-1) Log.e(getClass().toString(),"error inserting in table Instances ");
        	}
    	}catch(Exception e){
            Log.e(getClass().toString(),"error update user information: "+e.getMessage());
        }
    }

    /**
     * The same refresh for Google workflow items, using type G. The item id is stored in fileRef
     * and its created date in creationDate, and the completed field and value are not written.
     */
    public void updateGoogleWorkflowInfo(EllefenApplication fa, GoogleWorkflowItemCollection data){
    	try{
    		open();
    		ContentValues updateForm = new ContentValues();
    		updateForm.put("dispatchItems", data.count());
	        ellefenDatabase.update(FORMS_TABLE, updateForm,"id=?",new String[]{fa.getId()});
    		updateForm = new ContentValues();
    		updateForm.put("dispatchItems", data.count());
    		/*first: erase all dispatch items*/
        	int deleted=ellefenDatabase.delete(INSTANCES_TABLE, "formsId=? and type=?", new String[]{fa.getId(),InstanceTypes.GOOGLE_WORKFLOW}); //delete google workflow items
        	Log.i(getClass().toString(),"instances deleted: "+deleted);
        	/*insert new google workflow item names*/
        	for(int i=0;i<data.count();i++){
		    	GoogleItem item = data.item(i);
	            ContentValues insertInstances = new ContentValues();
	            insertInstances.put("name", item.getName());
	            insertInstances.put("formsId",fa.getId());
	            insertInstances.put("physicalName"," ");
	            insertInstances.put("type", InstanceTypes.GOOGLE_WORKFLOW);
	            insertInstances.put("dispatchInfos", item.getInfo());
	            insertInstances.put("creationDate", item.getCreatedDate());
                insertInstances.put("checkoutBy",item.getCheckoutBy());
	            insertInstances.put("fileRef",item.getId());
	            long l = ellefenDatabase.insert(INSTANCES_TABLE, null, insertInstances);
	            if(l==-1) Log.e(getClass().toString(),"error inserting in table Instances ");
        	}
    	}catch(Exception e){
            Log.e(getClass().toString(),"error update user information: "+e.getMessage());
        }
    }
    
    /**
     * Turns every in-progress (P) instance of the user's forms into failed (F), where the
     * failed-outbox query finds them.
     */
    public void updateFailedInstances(String userId){
    	try{
    		open();
    		ContentValues update = new ContentValues();
            update.put("type",InstanceTypes.FAILED_INSTANCE);
            ellefenDatabase.update(INSTANCES_TABLE, update,"type=? and formsId in (Select id from forms where usersId = ?)", new String[]{InstanceTypes.SUBMIT_IN_PROGRESS,userId});
        }catch(Exception e){
            Log.e(getClass().toString(),"error update failed instances: "+e.getMessage());
        }
    }
    
    /**
     * Saves the e-mail submit details on the instance row, with the three attachment flags stored
     * as 1 or 0. A missing id is only logged.
     */
    public void insertInfoEmail(String instanceId,String emailSubmitSubject,String emailSubmitTo,String emailSubmitCc,String emailSubmitBcc,String emailSubmitIntro,
            boolean xmlAttachment, boolean htmlAttachment, boolean pdfAttachment){
    	try{
    		open();
    		ContentValues ins = new ContentValues();
    		ins.put("emailSubmitSubject", emailSubmitSubject);
    		ins.put("emailSubmitTo", emailSubmitTo);
    		ins.put("emailSubmitCc", emailSubmitCc);
    		ins.put("emailSubmitBcc", emailSubmitBcc);
    		ins.put("emailSubmitIntro", emailSubmitIntro);
            ins.put("hasXmlAttachment", xmlAttachment ? 1 : 0);
            ins.put("hasHtmlAttachment", htmlAttachment ? 1 : 0);
            ins.put("hasPdfAttachment", pdfAttachment ? 1 : 0);
            long l = ellefenDatabase.update(INSTANCES_TABLE, ins,"id=?",new String[]{instanceId}); 
            if(l==0) 
            	Log.e(getClass().toString(),"error update in table Instances ");		    
    	}catch(Exception e){
            Log.e(getClass().toString(),"error insertInfoEmail: "+e.getMessage());
        }
    }
    
    /**
     * Returns {subject, to, cc, bcc, intro}. The array holds five nulls when no row has the id,
     * and the method returns null on an error.
     */
    public String[] getInfoEmail(String instanceId){
    	String[] m = null;
        try{
        	open();
	        Cursor c = ellefenDatabase.query(INSTANCES_TABLE, new String[]{"emailSubmitSubject","emailSubmitTo","emailSubmitCc","emailSubmitBcc","emailSubmitIntro"},"Id=?", new String[]{instanceId}, null, null, null);
	        m = new String[5];
	        if(c.moveToNext()){
	        	m[0]=c.getString(0);
	        	m[1]=c.getString(1);
	        	m[2]=c.getString(2);
	        	m[3]=c.getString(3);
                m[4]=c.getString(4);
	        }
	        c.close();
	        }catch(Exception e){
	            Log.e(getClass().toString(),"error get dispatch items: "+e.getMessage());
	            return null;
	        }
	    return m;
    }
    
    /**
     * Saves the Google submit target and the submit type's ordinal on the instance row.
     */
    public void insertInfoGoogleSubmit(String instanceId,Form.SubmitTypes stype,String googleFolderId,String googleSpreadsheetId,String googleSheetName,
    		String googleNodes,String googleValues){
        try{
            open();
            ContentValues ins = new ContentValues();
            ins.put("submitTypesId", stype.ordinal());
            ins.put("googleFolderId", googleFolderId);
            ins.put("googleSpreadsheetId", googleSpreadsheetId);
            ins.put("googleSheetName", googleSheetName);
            ins.put("googleNodes", googleNodes);
            ins.put("googleValues", googleValues);
            long l = ellefenDatabase.update(INSTANCES_TABLE, ins,"id=?",new String[]{instanceId}); 
            if(l==0) 
            	Log.e(getClass().toString(),"error update in table Instances ");		    
    	}catch(Exception e){
            Log.e(getClass().toString(),"error insertInfoGoogleSubmit: "+e.getMessage());
        }
    }
    
    /**
     * Returns {folder, spreadsheet, sheet, nodes, values} in that order, five nulls when no row
     * matches, and null on an error.
     */
    public String[] getInfoGoogleSubmit(String instanceId){
    	String[] m = null;
        try{
        	open();
	        Cursor c = ellefenDatabase.query(INSTANCES_TABLE, new String[]{"googleFolderId","googleSpreadsheetId","googleSheetName","googleNodes","googleValues"},"Id=?", new String[]{instanceId}, null, null, null);
	        m = new String[5];
	        if(c.moveToNext()){
	        	m[0]=c.getString(0);
	        	m[1]=c.getString(1);
	        	m[2]=c.getString(2);
	        	m[3]=c.getString(3);
                m[4]=c.getString(4);
	        }
	        c.close();
	        }catch(Exception e){
	            Log.e(getClass().toString(),"error getInfoGoogleSubmit: "+e.getMessage());
	            return null;
	        }
	    return m;
    }
    
    /**
     * An upsert keyed on idApplication that calls neither open() nor catch. It relies on an
     * earlier call having opened the database and passes errors to the caller.
     */
    public void updateSSOToken(String idApplication,String token){
    	ContentValues ins = new ContentValues();		    
        ins.put("token",token);
    	if (ellefenDatabase.update(SSOTOKEN_TABLE, ins, "idApplication=?", new String[]{idApplication})==0){
    		ins.put("idApplication", idApplication);
    		if (ellefenDatabase.insert(SSOTOKEN_TABLE, null, ins)==-1)
		    	Log.e(getClass().toString(),"error inserting in table ssotoken");
    	}
    }
    
    /**
     * Returns the token for idApplication, or "" when no row exists or on an error.
     */
    public String getSSOToken(String idApplication){
    	String token="";
        try{
	        open();
	        Cursor c = ellefenDatabase.query(SSOTOKEN_TABLE, new String[]{"token"},"idApplication=?", new String[]{idApplication}, null, null, null);
	        if (c.moveToNext()) token=c.getString(0);
	        c.close();
        }catch(Exception e){
            Log.e(getClass().toString(),"error get statistics: "+e.getMessage());
        }
	    return token;
    }
    
    /**
     * Uses the resource text as a format pattern with n as its only argument, then binds userId.
     * It calls neither open() nor catch, and each Usage carries one history row.
     */
    public ArrayList<Object> getHistory(String userId, int n){
    	ArrayList<Object> l = new ArrayList<Object>();
        Cursor c = ellefenDatabase.rawQuery(String.format(mdbHelper.sql_getHistoryForUser.toString(),n), new String[]{userId});
		while (c.moveToNext()){
		    Usage u=new Usage();
		    u.setName(c.getString(0));
		    u.setFormName(c.getString(1));
		    u.setDate(c.getString(2));
		    u.setSubmitType(c.getString(3));
		    u.setComment(c.getString(4));
		    l.add(u);
		}
		c.close();
	    return l;
    }
    
    /**
     * Runs the resource statement with userId bound; it needs the database already open.
     */
    public void clearHistory(String userId){
        ellefenDatabase.execSQL(mdbHelper.sql_clearHistoryForUser.toString(), new String[]{userId});
    }
    
    /**
     * Reads the unpinned links, with n formatted into the resource query. It binds no arguments
     * and needs the database already open.
     */
    public ArrayList<Link> getLinksHistory(int n){
    	ArrayList<Link> l = new ArrayList<Link>();
        Cursor c = ellefenDatabase.rawQuery(String.format(mdbHelper.sql_getUnpinnedLinksHistory.toString(),n), null);
		while (c.moveToNext()){
		    Link u=new Link();
		    u.setId(c.getInt(0));
		    u.setFormName(c.getString(1));
		    u.setUrl(c.getString(2));
		    u.setTimestamp(c.getString(3));
		    l.add(u);
		}
		c.close();
	    return l;
    }   
    
    /**
     * Same as getLinksHistory, using the pinned-links query.
     */
    public ArrayList<Link> getPinnedLinks(int n){
    	ArrayList<Link> l = new ArrayList<Link>();
        Cursor c = ellefenDatabase.rawQuery(String.format(mdbHelper.sql_getPinnedLinksHistory.toString(),n), null);
		while (c.moveToNext()){
		    Link u=new Link();
		    u.setId(c.getInt(0));
		    u.setFormName(c.getString(1));
		    u.setUrl(c.getString(2));
		    u.setTimestamp(c.getString(3));
		    l.add(u);
		}
		c.close();
	    return l;
    }  
        
    /**
     * Runs the resource statement as it stands; it needs the database already open.
     */
    public void clearLinksHistory(){
        ellefenDatabase.execSQL(mdbHelper.sql_clearLinksHistoryForUser.toString());
    }
    
    /**
     * Runs the resource statement with no bind arguments; it needs the database already open.
     */
    public void clearCredentialsCache(String userId){
        ellefenDatabase.execSQL(mdbHelper.sql_clearCredentialsCache.toString());
    }

    /**
     * Stores the two booleans through ContentValues, which SQLite keeps as 1 or 0.
     * getCurrentUserSettings reads them back with getShort()==1.
     */
    public void updateUserSettings1(CurrentUser cu){
    	try{
            open();
            ContentValues updateCurrentUser = new ContentValues();
            updateCurrentUser.put("isBrowserAuthentication", cu.isO365BrowserAuthentication());
            updateCurrentUser.put("duplicateDrafts", cu.isDuplicateDrafts());
            ellefenDatabase.update(USERS_TABLE, updateCurrentUser, "id=?", new String[] { cu.getId() });

            }
    	catch(Exception e){
            Log.e(getClass().toString(),"error update user settings 1: "+e.getMessage());
        }

    }
    
    /**
     * An upsert of the forms row keyed on user and server formId that also sets fa's local id.
     * After an insert, the id comes from last_insert_rowid() on the same connection; after an
     * update, it is read back with a query on the same key.
     */
    public void setInstalledFormNow(String userId, EllefenApplication fa) {
	    try{
	        open();
	        ContentValues ins = new ContentValues();
	        ins.put("usersId", userId);
            ins.put("name", fa.getName());
            ins.put("formId", fa.getFormId());
            ins.put("statusInstallation", fa.getIsInstalled());
            ins.put("version", fa.getVersion());
            ins.put("submitCaption", fa.getSubmitCaption());
            ins.put("submitTypesId", fa.getSubmitType().ordinal());
            ins.put("submitUrl", fa.getSubmitUrl());
            ins.put("submitCaption", fa.getSubmitCaption());
            ins.put("submitFailure", fa.getSubmitFailure());
            ins.put("submitSuccess", fa.getSubmitSuccess());
            ins.put("overwriteAllowed", fa.isOverwriteAllowed()?1:0);
            ins.put("onAfterSubmitEvent", fa.getOnAfterSubmitEvent().ordinal());
            ins.put("emailSubmitTo", fa.getEmailSubmitTo());
            ins.put("emailSubmitCc", fa.getEmailSubmitCc());
            ins.put("emailSubmitBcc", fa.getEmailSubmitBcc());
            ins.put("emailSubmitSubject", fa.getEmailSubmitSubject());
            ins.put("emailSubmitIntro", fa.getEmailSubmitIntro());
            ins.put("submitAllowed", fa.getSubmitAllowed());
            ins.put("isDispatch", fa.isDispatch()?1:(fa.isGoogleWorkflow()?2:0));
            ins.put("hasXmlAttachment", fa.getHasXmlAttachment()?1:0);
            ins.put("hasHtmlAttachment", fa.getHasHtmlAttachment()?1:0);
            ins.put("hasPdfAttachment", fa.getHasPdfAttachment()?1:0);
            ins.put("isMainShpList", fa.isMainShpList()?1:0);
            ins.put("instancePI", fa.getInstancePI());
    		if (ellefenDatabase.update(FORMS_TABLE, ins, "usersId=? and formId=?", new String[]{userId, fa.getFormId()})==0){
		        ellefenDatabase.insert(FORMS_TABLE, null, ins);    			
		        Cursor c = ellefenDatabase.rawQuery("SELECT last_insert_rowid()",null);/*select last inserted item*/
		        if (c.moveToNext()) fa.setId(c.getString(0));
		        c.close();
    		}else{
    			Cursor c = ellefenDatabase.query(FORMS_TABLE, new String[]{"id"}, "usersId=? and formId=?", new String[]{userId, fa.getFormId()}, null, null, null);
    			if (c.moveToNext()) fa.setId(c.getString(0));
    			c.close();
    		}
		}catch(Exception e){
	        Log.e(getClass().toString(),"error set installed form: "+e.getMessage());
	    }

    }

    /**
     * Removes a form entirely: its instances, its credentials and its row, all by local id. There
     * is no open() and no catch, so it needs the database already open and passes errors to the
     * caller.
     */
    public void removeForm(EllefenApplication fa) {
    	int r=ellefenDatabase.delete(INSTANCES_TABLE, "formsId=?",new String[]{fa.getId()});
    	Log.i(getClass().toString(),"drafts removed: "+r);
    	r=ellefenDatabase.delete(CREDENTIALS_TABLE, "formsId=?",new String[]{fa.getId()});
    	Log.i(getClass().toString(),"credentials removed: "+r);
    	r=ellefenDatabase.delete(FORMS_TABLE, "id=?", new String[]{fa.getId()});
    	Log.i(getClass().toString(),"form removed: "+r);
    }

    /**
     * Adds a link unless one with the same url already exists, stamping it with the current
     * Timestamp text and leaving it unpinned (0).
     */
    public void insertLink(String formName, String url){
        try{
            open();  
            Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getLinksHistoryByUrl.toString(), new String[]{url});
            if(c.moveToNext()){
            	c.close();
            	return;/*if link already exists, don't insert*/
            }
            c.close();
            ContentValues insertLinks = new ContentValues();
            insertLinks.put("formName", formName); /*form name*/
            insertLinks.put("url", url);/*url*/
            java.util.Date date= new java.util.Date();
            java.sql.Timestamp t = new java.sql.Timestamp(date.getTime());  
            insertLinks.put("timestamp", t.toString());
            insertLinks.put("isPinned", 0);
            long i=ellefenDatabase.insert(LINKSHISTORY_TABLE, null, insertLinks);
            if(i==0) 
            	Log.e(getClass().toString(),"no link inserted");		    
        }catch(Exception e){
            Log.e(getClass().toString(),"error insert a new link: "+e.getMessage());
        }
    }
    
    /**
     * Writes pinnedId into isPinned for the link with this id. getPinnedLinks and getLinksHistory
     * split links by this column.
     */
    public void updatePinnedLink(int id, int pinnedId){
        try{
            open();  
            ContentValues link = new ContentValues();
            link.put("isPinned", pinnedId);
            long l = ellefenDatabase.update(LINKSHISTORY_TABLE, link,"id=?",new String[]{String.valueOf(id)}); 
            if(l==0) 
            	Log.e(getClass().toString(),"no link inserted");		    
        }catch(Exception e){
            Log.e(getClass().toString(),"error insert a new link: "+e.getMessage());
        }
    }
    
    /**
     * Fills five parallel lists, one entry per instance of the user. If a row throws, for example
     * on a date that does not parse, id and name already hold that row while the other three lists
     * do not, and the loop stops.
     */
    public void getDeviceDraftsReport(String userId, List<String> id, List<String> name, List<String> date, List<String> status, List<String> comment) {
    	try{
    		open();
    		Cursor c = ellefenDatabase.rawQuery(mdbHelper.sql_getAllInstancesForUser.toString(),
            new String[]{userId});
    		SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    		SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
    		sdf.setTimeZone(new SimpleTimeZone(2, "UTC"));
    		while (c.moveToNext()){
    			id.add(c.getString(0));
    			name.add(c.getString(1));
    			// The date is parsed as yyyy-MM-dd HH:mm:ss.SSS and rewritten as a 14-digit
    			// yyyyMMddHHmmss string with the SimpleTimeZone built above. A null date is
    			// replaced by a fixed default before parsing.
    			date.add(sdf.format(df.parse(c.getString(2)==null?"2000-01-01 00:00:00.000":c.getString(2))));
    			// Type "I", in any case, reports SAVED; every other type reports FAILED. A null
    			// comment becomes "".
    			status.add(c.getString(3).equalsIgnoreCase("I")?"SAVED":"FAILED");
    			comment.add(c.getString(4)==null?"":c.getString(4));
    		}
    		c.close();
    	}catch(Exception e){
    		Log.e(getClass().toString(),"error getDeviceDraftsReport: "+e.getMessage());
    	}
    }
    
}
