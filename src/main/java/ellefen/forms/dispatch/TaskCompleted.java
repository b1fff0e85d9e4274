package ellefen.forms.dispatch;

/**
 * The CheckForTaskCompleted setting of a dispatch list: the form field, and the value it holds
 * once the job is done.
 */
public class TaskCompleted {
    private String fieldName;
    private String value;

    public TaskCompleted(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
