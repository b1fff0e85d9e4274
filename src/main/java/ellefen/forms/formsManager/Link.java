package ellefen.forms.formsManager;

/**
 * One row of the links history: a form link opened on the device.
 */
public class Link {
    public enum LinkStatus{
        PINNED,
        UNPINNED
    }

    private int id;
    private String formName = "";
    private String url = "";
    private String timestamp = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
