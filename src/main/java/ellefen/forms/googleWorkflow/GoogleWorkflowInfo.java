package ellefen.forms.googleWorkflow;

/**
 * One Info column of a Google workflow sheet, shown under a job's name.
 */
public class GoogleWorkflowInfo {
    private String fieldName = "";
    private String defaultValue = "";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
