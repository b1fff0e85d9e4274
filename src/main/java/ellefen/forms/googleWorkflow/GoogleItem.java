package ellefen.forms.googleWorkflow;

import ellefen.forms.dispatch.DispatchInfo;

/**
 * One Google workflow job: a row of the workflow sheet naming a Drive file.
 */
public class GoogleItem {
    private String name = "";
    private String id = "";
    private String pdfId = "";
    private String createdDate = "";
    private String modified = "";
    private String checkoutBy = "";
    private String[] infos = new String[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPdfId(String pdfId) {
        this.pdfId = pdfId;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getCheckoutBy() {
        return checkoutBy;
    }

    public void setCheckoutBy(String checkoutBy) {
        this.checkoutBy = checkoutBy;
    }

    public void setInfos(String[] infos) {
        this.infos = infos;
    }

    /**
     * The infos as the one line shown under the job's name, as for SharePoint dispatch items.
     */
    public String getInfo() {
        return DispatchInfo.join(infos);
    }
}
