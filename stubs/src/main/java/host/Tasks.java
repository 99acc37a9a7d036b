// Host stand-in: the work of the background tasks whose class names the project hands to the job
// framework; each takes its job's parameters and returns the data the task leaves (JSON text).
package host;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.enums.BDCtrlOperateSource;
import kd.bos.bd.log.helper.BDCtrlLogHelper;
import kd.bos.bd.service.AssignService;
import kd.bos.bd.service.ChangeCtrlStrategyService;
import kd.bos.bd.service.ChangeManageRightService;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bd.validator.ChangeManageRightValidator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

final class Tasks {
    private static final Map<String, Jobs.Task> TASKS = new HashMap<>();

    static {
        TASKS.put("kd.bos.bd.task.LargeAssignmentTask", Tasks::assign);
        TASKS.put("kd.bos.bd.task.LargeChangeStrategyTask", Tasks::changeStrategy);
        TASKS.put("kd.bos.bd.task.LargeDrmTask", Tasks::changeManageRight);
        TASKS.put("kd.bos.bd.task.BaseDataModelRestorerTask", Tasks::restoreModel);
        TASKS.put("kd.bos.bd.task.LargeIndividualizeTask", Tasks::individualize);
        TASKS.put("kd.bos.bd.task.ModelUpgradeTask",
            job -> JSON.toJSONString(new CtrlStrategyConfigService().upgradeModel(job.getParams().get("config_pk"))));
    }

    private Tasks() {
    }

    /** The task of this class name, or null when the host has none. */
    static Jobs.Task get(String className) {
        return TASKS.get(className);
    }

    /** A large assignment: the rows selected on the data list page go to the orgs selected on the org list page. */
    private static String assign(JobInfo job) {
        Map<String, Object> params = job.getParams();
        Set<Long> dataIds = selected((String) params.get("dataListPageId"));
        Set<Long> orgIds = selected((String) params.get("orgListPageId"));
        BaseDataResponse response = new AssignService((String) params.get("entity")).assign(
                Long.valueOf(params.get("assignOrgId").toString()), (String) params.get("appId"), dataIds, orgIds,
                Boolean.TRUE.equals(params.get("isValidate")));
        return responseData(response);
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

    /** A large strategy change of the rows through ChangeCtrlStrategyService. */
    private static String changeStrategy(JobInfo job) {
        Map<String, Object> params = job.getParams();
        Set<Long> ids = new HashSet<>(dataIds(job));
        Object org = params.get("opOrgId");
        BaseDataResponse response = new ChangeCtrlStrategyService((String) params.get("entity")).changeCtrlStrategy(ids,
                String.valueOf(params.get("strategy")), (String) params.get("appId"), org == null ? null : Long.valueOf(org.toString()), true);
        return responseData(response);
    }

    /**
     * A large transfer of management rights: the rows that pass ChangeManageRightValidator go to the
     * target org through ChangeManageRightService; the failures of both are merged into one result.
     */
    private static String changeManageRight(JobInfo job) {
        Map<String, Object> params = job.getParams();
        String entity = (String) params.get("entity");
        Long opOrgId = Long.valueOf(params.get("opOrgId").toString());
        Long targetOrgId = Long.valueOf(params.get("targetOrgId").toString());
        String appId = (String) params.get("appId");
        List<Long> ids = dataIds(job);
        BaseDataResponse response = new ChangeManageRightValidator(entity).validateBeforeChangeManage(opOrgId, appId, ids, targetOrgId);
        if (!ids.isEmpty()) {
            BDCtrlLogHelper.setLogSourceType(BDCtrlOperateSource.valueOf(params.get("source").toString()));
            BaseDataResponse changed = new ChangeManageRightService().changeManageRight(entity, opOrgId, appId, new HashSet<>(ids),
                    targetOrgId, false);
            if (response.getErrorMsg() == null || response.getErrorMsg().isEmpty()) {
                response.setErrorMsg(changed.getErrorMsg());
            }
            if (changed.getResult() != null) {
                response.getResult().putAll(changed.getResult());
            }
        }
        return responseData(response);
    }

    /**
     * Restores an entity's data model, the reverse of ModelUpgradeTask: its control strategy config
     * rows go back to upgradestatus "1". Fails when the entity has no config row.
     */
    private static String restoreModel(JobInfo job) {
        String entity = (String) job.getParams().get("entity");
        List<DynamicObject> rows = Query.find("bd_bddefctrlstrtgy", new QFilter[] {new QFilter("basedataid", "=", entity)});
        for (DynamicObject row : rows) {
            row.set("upgradestatus", "1");
            Store.put("bd_bddefctrlstrtgy", row);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("success", !rows.isEmpty());
        data.put("msg", rows.isEmpty() ? "no control strategy config of " + entity : "data model of " + entity + " restored");
        return JSON.toJSONString(data);
    }

    /** A large individualisation: each row becomes the org's personalised copy through BaseDataServiceHelper. */
    private static String individualize(JobInfo job) {
        Map<String, Object> params = job.getParams();
        Set<Long> ids = new LinkedHashSet<>(dataIds(job));
        BaseDataResponse response = BaseDataServiceHelper.individualize((String) params.get("entity"),
                Long.valueOf(params.get("opOrgId").toString()), (String) params.get("appId"), ids);
        return responseData(response);
    }

    /** The job's "dataIds" parameter as ids. */
    private static List<Long> dataIds(JobInfo job) {
        List<Long> ids = new ArrayList<>();
        ((Iterable<?>) job.getParams().get("dataIds")).forEach(id -> ids.add(Long.valueOf(id.toString())));
        return ids;
    }

    /** The task data the callers read: the response as JSON text under "response". */
    private static String responseData(BaseDataResponse response) {
        return JSON.toJSONString(Collections.singletonMap("response", JSON.toJSONString(response)));
    }
}
