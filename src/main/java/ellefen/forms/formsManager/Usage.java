package ellefen.forms.formsManager;

/**
 * One usage record: a history row, or the statistics of a user joined into "#"-separated lists.
 * The string fields start as "" because getStatistics appends to them and the sender puts them
 * into a Hashtable, which rejects null values.
 */
public class Usage {
    /**
     * The action id stored in statistics and sent to the server is ordinal() + 1.
     */
    public enum UsageAction{
        CREATED,
        EDITED,
        DELETED,
        SUBMIT_SUCCESSFULLY,
        SUBMIT_ERROR,
        DISCARDED,
        GRABBED,
        DUPLICATED,
        EDIT_CREDENTIALS
    }

    private String action = "";
    private String date = "";
    private String name = "";
    private String formName = "";
    private String formId = "";
    private String version = "";
    private String submitType = "";
    private String comment = "";
    private String instanceName = "";

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSubmitType() {
        return submitType;
    }

    public void setSubmitType(String submitType) {
        this.submitType = submitType;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }
}
