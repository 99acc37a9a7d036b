// Host stand-in: LargeAssignmentTask, the host task of a large assignment: the rows selected on the
// data list page are assigned to the orgs selected on the org list page by the assigning org
// (AssignService), and the task leaves the response.
package kd.bos.bd.task;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import host.Forms;
import host.Jobs;
import kd.bos.bd.service.AssignService;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.schedule.api.JobInfo;

public class LargeAssignmentTask implements Jobs.Task {

    @Override
    public String run(JobInfo job) {
        Map<String, Object> params = job.getParams();
        Set<Long> dataIds = selected((String) params.get("dataListPageId"));
        Set<Long> orgIds = selected((String) params.get("orgListPageId"));
        BaseDataResponse response = new AssignService((String) params.get("entity")).assign(
                Long.valueOf(params.get("assignOrgId").toString()), (String) params.get("appId"), dataIds, orgIds,
                Boolean.TRUE.equals(params.get("isValidate")));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("response", JSON.toJSONString(response));
        return JSON.toJSONString(data);
    }

    private static Set<Long> selected(String pageId) {
        Set<Long> ids = new LinkedHashSet<>();
        FormView view = pageId == null ? null : Forms.view(pageId);
        if (view != null) {
            BillList list = view.getControl("billlistap");
            list.getSelectedRows().forEach(r -> ids.add(Long.valueOf(r.getPrimaryKeyValue().toString())));
        }
        return ids;
    }
}
