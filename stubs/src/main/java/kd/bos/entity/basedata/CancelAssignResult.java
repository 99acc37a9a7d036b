// Host stand-in: CancelAssignResult, the outcome of cancelling one record's assignments: the record,
// the org ids concerned, success and the error message.
package kd.bos.entity.basedata;

import java.util.ArrayList;
import java.util.List;

public class CancelAssignResult {
    private Long dataId;
    private List<Long> orgIds = new ArrayList<>();
    private boolean success;
    private String errorMsg;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
