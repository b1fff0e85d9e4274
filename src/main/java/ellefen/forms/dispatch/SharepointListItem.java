package ellefen.forms.dispatch;

/**
 * One dispatch job: an XML file listed by SharePoint's lists.asmx GetListItems (one z:row).
 */
public class SharepointListItem {
    private String id = "";
    private String linkFileName = "";
    private String fileRef = "";
    private String createdDate = "";
    private String modified = "";
    private String uniqueId = "";
    private String checkoutBy = "";
    private String sortBy = "";
    private String[] infos = new String[0];

    public void setId(String id) {
        this.id = id;
    }

    public String getLinkFileName() {
        return linkFileName;
    }

    public void setLinkFileName(String linkFileName) {
        this.linkFileName = linkFileName;
    }

    public String getFileRef() {
        return fileRef;
    }

    public void setFileRef(String fileRef) {
        this.fileRef = fileRef;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getCheckoutBy() {
        return checkoutBy;
    }

    public void setCheckoutBy(String checkoutBy) {
        this.checkoutBy = checkoutBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public void setInfos(String[] infos) {
        this.infos = infos;
    }

    /**
     * The infos as the one line shown under the job's name: the non-empty values joined by ", ".
     */
    public String getInfo() {
        return DispatchInfo.join(infos);
    }
}
