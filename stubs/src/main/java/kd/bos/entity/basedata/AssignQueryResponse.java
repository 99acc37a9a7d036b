// Host stand-in: AssignQueryResponse, the orgs each data id is assigned to.
package kd.bos.entity.basedata;

import java.util.List;
import java.util.Map;

public class AssignQueryResponse {
    private boolean success = true;
    private Map<Long, List<Long>> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, List<Long>> getData() {
        return data;
    }

    public void setData(Map<Long, List<Long>> data) {
        this.data = data;
    }
}
