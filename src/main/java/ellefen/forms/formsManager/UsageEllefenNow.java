/*
 * Builds one usage record from settable fields and posts it to a web service as the method
 * InsertUsageEllefenNow, with a table of named arguments. Callers set the action id, form id,
 * submit type, comment and instance name, then call execute with a Context. The Context supplies
 * the service URL and the client version from string resources.
 */
package ellefen.forms.formsManager;

import android.content.Context;
import android.util.Log;

import ellefen.forms.R;

import java.util.Hashtable;
import java.util.UUID;

public class UsageEllefenNow {
    public enum UsageAction{
        CREATED,
        INSTALL,
        EDITED,
        SUBMIT_SUCCESSFULLY,
        SUBMIT_ERROR,
        DELETED
    }

    private int actionId;
    /**
     * String fields start as "" so that a record sent without calling their setters puts empty
     * strings, not nulls, into the argument table.
     */
    private String formId = "";
    private String version = "";
    private String submitType = "";
    private String comment = "";
    private String instanceName = "";

    public int getActionId() {
        return actionId;
    }

    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    /**
     * Posts the record as InsertUsageEllefenNow. A failure of the call is logged and is not
     * passed to the caller.
     */
    public void execute(Context context){
        EllefenWebService webService = new EllefenWebService(context.getString(R.string.webservice_url));
        // Hashtable rejects null values, so a null passed to any of these setters makes execute
        // throw NullPointerException from put, before the guarded call below is reached.
        Hashtable<String, Object> args = new Hashtable<>();
        // Each call gets a fresh session id: the prefix followed by a random UUID with its hyphens
        // removed, which is 32 hex digits, so no two calls share one.
        args.put("sessionId", "EllefenNowUser" + UUID.randomUUID().toString().replace("-", ""));
        args.put("formPath", formId);
        args.put("platformId", "2");
        args.put("actionId", getActionId());
        args.put("clientVersion", context.getString(R.string.apk_version));
        args.put("submitType",getSubmitType());
        args.put("comment",getComment());
        args.put("draftName",getInstanceName());



        try {
            Object res = webService.callMethod("InsertUsageEllefenNow",args);
            if (res != null) {
                String result = res.toString();
            }
        }catch (Exception ex){
            // String.valueOf turns a null exception message into the text "null", so Log.e always
            // receives a string.
            Log.e("UsageEllefenNow",String.valueOf(ex.getMessage()));
        }
    }
}
