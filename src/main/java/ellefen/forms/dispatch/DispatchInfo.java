package ellefen.forms.dispatch;

/**
 * One Info column of a dispatch list: the SharePoint field shown under a job's name, and the text
 * used when the item has no value for it.
 */
public class DispatchInfo {
    private String fieldName = "";
    private String defaultValue = "";

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Joins the non-empty info values of one item by ", " for display.
     */
    public static String join(String[] infos) {
        StringBuilder sb = new StringBuilder();
        if (infos != null) {
            for (String info : infos) {
                if (info == null || info.equals(""))
                    continue;
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(info);
            }
        }
        return sb.toString();
    }
}
