/*
 * Runs the pre-checks for individualizing selected base data records to an org. It stops at the
 * first failing check, shows a notification on the view and returns false. The checks run in a
 * fixed order: functional permission, batch size, rows without a master id, the operation's data
 * rule, then per-row control strategy and create-org checks in preValidate. It ends with a search
 * for an existing individualized copy. The number column chosen in beforeIndividualizeValidate is
 * passed to both helpers so their queries can read each row's number under the name number.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.common.BaseDataCommon;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataIndividualizePreValidator {

    private static final String SYSTEM_TYPE_FORM = "bos-bd-formplugin";
    /**
     * Permission item id passed to both the functional permission check and the data-rule lookup,
     * so both checks concern the same operation.
     */
    private static final String BD_INDIVIDUAL_PERM = "0DYOW+U/0B9B";

    public boolean beforeIndividualizeValidate(Long orgId, String entity, ListSelectedRowCollection rows, IFormView view) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = view.getFormShowParameter().getAppId();
        // A result of 0 counts as no permission for this org and app; the error names the entity
        // by its form caption.
        if (0 == PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, BD_INDIVIDUAL_PERM)) {
            String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
            String msg = ResManager.getKDString("BaseDataIndividualizePreValidator_0", SYSTEM_TYPE_FORM);
            view.showErrorNotification(String.format(msg, caption));
            return false;
        }
        // Duplicate primary keys collapse here, so the batch limit and every later query work on
        // distinct ids.
        Set<Object> pks = new HashSet<>(rows.size());
        rows.forEach(r -> pks.add(r.getPrimaryKeyValue()));
        // 主数据个别化操作，个别化的数据超过已设置的数量后，不允许该操作
        int batchSize = BaseDataCommon.getIndividualizeBatchSize();
        boolean isOverLimit = pks.size() > batchSize;
        // Going over the batch size blocks only when the termination switch is on; with a limit of
        // 100 and 150 selected ids, the operation otherwise goes on with all 150.
        if (isOverLimit && BaseDataCommon.isOpTerminationOverLimit()) {
            view.showErrorNotification(
                ResManager.getKDString("BaseDataIndividualizePreValidator_7", SYSTEM_TYPE_FORM, batchSize));
            return false;
        }
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        // Any selected row whose master id property is 0 stops the operation; the tip shows the
        // property name.
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", pks), new QFilter(masterIdPropName, "=", 0)};
        if (QueryServiceHelper.exists(entity, filters)) {
            String msg = ResManager.getKDString("BaseDataIndividualizePreValidator_1", SYSTEM_TYPE_FORM);
            view.showTipNotification(String.format(msg, masterIdPropName));
            return false;
        }
        String numberProp = "number";
        // For the other master id type the number is read through the master record and aliased
        // back to number, so later rows can read it by that name.
        if (BaseDataCommonService.isOtherMasterIdType(entity)) {
            numberProp = "masterid.number number";
        }
        if (!dataRuleValidate(orgId, appId, pks, entity, view, numberProp)) {
            return false;
        }
        return preValidate(entity, pks, orgId, numberProp, view);
    }

    /**
     * 有操作权限、无操作的数据规则，不允许个别化
     */
    private boolean dataRuleValidate(Long opOrgId, String appId, Set<Object> dataIds, String entity, IFormView view,
        String numberProp) {
        long currUserId = RequestContext.get().getCurrUserId();
        PermissionService service = ServiceFactory.getService(PermissionService.class);
        QFilter dataRuleFilter = service.getDataRuleWithoutDim(currUserId, appId, entity, BD_INDIVIDUAL_PERM,
            Collections.singletonList(opOrgId));
        // A null filter means no data rule applies to this user and operation, so every selected
        // id passes.
        if (null == dataRuleFilter) {
            return true;
        }
        // All ids of the entity that satisfy the rule are collected, not only the selected ones;
        // removing them leaves the selected ids outside the rule, e.g. selected {1,2,3} and rule
        // ids {1,3,9} leave {2}.
        Set<Object> pks =
            new HashSet<>(QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] {dataRuleFilter}, "", -1));
        Set<Object> outOfRuleIds = new HashSet<>(dataIds);
        outOfRuleIds.removeAll(pks);
        if (CollectionUtils.isEmpty(outOfRuleIds)) {
            return true;
        }
        List<String> messages = new ArrayList<>(10);
        String msg = ResManager.getKDString("BaseDataIndividualizePreValidator_2", SYSTEM_TYPE_FORM);
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", outOfRuleIds)};
        try (DataSet ds =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, numberProp, filters, "", -1)) {
            ds.forEach(row -> {
                String number = row.getString("number");
                messages.add(String.format(msg, number));
            });
        }
        // One message is shown as a tip and several as a message box, one line each; if no rows
        // were found for the out-of-rule ids the check passes.
        if (!messages.isEmpty()) {
            String tips = String.join("\r\n", messages);
            if (messages.size() == 1) {
                view.showTipNotification(tips);
            } else {
                view.showMessage(tips);
            }
            return false;
        }
        return true;
    }

    private boolean preValidate(String entityId, Set<Object> ids, Long orgId, String numberProp, IFormView view) {
        QFilter[] filters = new QFilter[] {new QFilter("id", "=", orgId)};
        // The org name only fills the create-org message and stays empty when the org is not
        // found.
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "name", filters);
        String msgName = "";
        if (org != null) {
            msgName = org.getString("name");
        }
        List<Long> mstIds = new ArrayList<>(ids.size());
        String mstIdProp = BaseDataServiceHelper.getMasterIdPropName(entityId);
        String firstStrategy = null;
        String fields = String.join(",", numberProp, "ctrlstrategy", "createorg", mstIdProp);
        filters = new QFilter[] {new QFilter("id", "in", ids)};
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityId, fields,
            filters, "", -1)) {
            for (Row row : ds) {
                String strategy = row.getString("ctrlstrategy");
                // The first row's strategy is the reference, so a mix of 1 and 2 fails on the
                // first row that differs.
                if (null == firstStrategy) {
                    firstStrategy = strategy;
                }
                if (!Objects.equals(firstStrategy, strategy)) {
                    view.showTipNotification(
                        ResManager.getKDString("BaseDataIndividualizePreValidator_3", SYSTEM_TYPE_FORM));
                    return false;
                }
                // Only strategies 1 and 2 are accepted; returning inside the loop still closes the
                // DataSet through try-with-resources.
                if (!Objects.equals(strategy, "1") && !Objects.equals(strategy, "2")) {
                    String msg = ResManager.getKDString("BaseDataIndividualizePreValidator_4", SYSTEM_TYPE_FORM);
                    view.showTipNotification(String.format(msg, row.getString("number")));
                    return false;
                }
                // A row created by the target org itself cannot be individualized to that org.
                if (Objects.equals(orgId, row.getLong("createorg"))) {
                    String msg = ResManager.getKDString("BaseDataIndividualizePreValidator_5", SYSTEM_TYPE_FORM);
                    view.showTipNotification(String.format(msg, row.getString("number"), msgName));
                    return false;
                }
                mstIds.add(row.getLong(mstIdProp));
            }
        }
        // 按主数据ID校验个别化数据是否已存在
        filters = new QFilter[] {new QFilter("createorg", "=", orgId),
            new QFilter(mstIdProp, "in", mstIds)};
        // A record already created by the target org with one of these master ids means an
        // individualized copy exists, so the whole operation is blocked.
        if (null != QueryServiceHelper.queryOne(entityId, "id", filters)) {
            view.showTipNotification(
                ResManager.getKDString("BaseDataIndividualizePreValidator_6", SYSTEM_TYPE_FORM));
            return false;
        }
        return true;
    }

}
