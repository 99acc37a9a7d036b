/*
 * Operation plug-in for deleting auxiliary data groups. Before the operation it registers a
 * validator that flags every selected group still referenced by an auxiliary data detail. After
 * the delete transaction it writes one control log entry per deleted group that records its number.
 */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.basedata.common.BaseDataCommon;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.basedata.service.BDCtrlLogServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;

public class AssistantGroupDelete extends AbstractOperationServicePlugIn {
    /**
     * Operation key that gates logging; other operations handled by this plug-in write no log.
     */
    private static final String OP_KEY = "delete";
    private static final String ASSISTANT_GROUP_ENTITY = "bos_assistantdatagroup";
    private static final String SYSTEM_TYPE_F = "bos-bd-formplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // An empty selection has nothing to check, and returning here avoids an "in"
                // filter on an empty list.
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                // Primary keys of the selected groups, matched against the detail's group field.
                final List<Object> pks = Arrays.stream(dataEntities).map(d -> d.getDataEntity().getPkValue()).collect(Collectors.toList());
                Set<Object> groupPks = new HashSet<>(16);
                final String field = "group";
                QFilter groupFilter = new QFilter(field, "in", pks);
                // 查询已被辅助资料明细引用的类别
                try (DataSet ds = ORM.create().queryDataSet(AssistantGroupDelete.class.getName(), "bos_assistantdata_detail", field, groupFilter.toArray(),
                        null, -1, WithDistinctable.get())) {
                    // The distinct query returns each referenced group id once. For example,
                    // deleting groups {1, 2, 3} when details exist only under 2 yields {2}, so
                    // only group 2 gets the error.
                    ds.forEach(r -> groupPks.add(r.get(field)));
                }
                if (!groupPks.isEmpty()) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        if (groupPks.contains(dataEntity.getDataEntity().getPkValue())) {
                            addMessage(dataEntity, ResManager.loadKDString("该类别下存在辅助资料，不允许删除。", "AssistantGroupDelete_0", SYSTEM_TYPE_F));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        // Logs only for the delete key when at least one entity was processed; one entry is
        // written for each entity, with that entity's number.
        if (OP_KEY.equals(e.getOperationKey()) && objs.length > 0) {
            List<BaseDataCtrlLog> logList = new ArrayList<>(objs.length);
            for (DynamicObject obj : objs) {
                String number = obj.getString("number");
                String description = String.format(ResManager.loadKDString("编码%s，删除成功", "AssistantGroupDelete_1", SYSTEM_TYPE_F, new Object[0]), number);
                // The log records the current request's org id, not the org of the deleted group.
                BaseDataCtrlLog log = new BaseDataCtrlLog("basedata", ASSISTANT_GROUP_ENTITY, OP_KEY, RequestContext.get().getOrgId(), description);
                log.setOpKey(OP_KEY);
                log.setOpShowName(BaseDataCommon.getOpName(ASSISTANT_GROUP_ENTITY, OP_KEY));
                log.setKeyWord(number);
                log.setArgs(new String[]{number});
                // Uses the same template and key as the description, as a multi-language bridge; the
                // number is supplied through setArgs above.
                log.setMultiLangDesc(new MultiLangEnumBridge("编码%s，删除成功", "AssistantGroupDelete_1", SYSTEM_TYPE_F));
                logList.add(log);
            }
            // The entries are saved through the batch API.
            BDCtrlLogServiceHelper.saveLogBatch(logList);
        }
    }
}
