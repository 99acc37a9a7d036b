// Host stand-in: OrgTreeParam, which org tree to read: view, node and what to include.
package kd.bos.org.model;

/**
 * Keeps the id, the view id and the view number; the other three setters store nothing.
 */
public class OrgTreeParam {
    private long id;
    private long orgViewId;
    private String orgViewNumber;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public void setIncludeDisable(boolean includeDisable) {
    }

    public void setIncludeFreeze(boolean includeFreeze) {
    }

    public void setTreeBuildType(OrgTreeBuildType treeBuildType) {
    }
}
