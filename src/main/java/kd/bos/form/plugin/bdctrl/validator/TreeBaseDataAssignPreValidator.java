/*
 * Pre-validation for assigning tree-structured base data, layered on the parent assign checks.
 * Unless the entity assigns non-detail data, assigning a leaf carries its superiors along, so only
 * the last level of what the current org may use can be assigned: after the parent's
 * otherBusinessValidate passes, a selected non-leaf record is marked when one of its children is
 * in the current org's use range. The marked numbers become a tip or a message and a false result.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 支持上下级的基础资料分配预校验
 */
public class TreeBaseDataAssignPreValidator extends BaseDataAssignPreValidator {
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";
    private static final String FIELD_LONG_NUMBER = "longnumber";
    private static final String FIELD_IS_LEAF = "isleaf";
    private static final String FIELD_PARENT_ID = "parent.id";

    /**
     * Numbers of non-leaf records that may not be assigned; otherBusinessValidate fills it.
     */
    private Set<String> unableAssignDataNumSet = new HashSet<>(16);
    private final Long currentOrgId;

    public TreeBaseDataAssignPreValidator(IFormView view, String entity, String type, Long currentOrgId) {
        super(view, entity, type);
        this.currentOrgId = currentOrgId;
    }

    @Override
    protected Set<String> getSelectFields() {
        Set<String> selectFields = super.getSelectFields();
        selectFields.addAll(Arrays.asList(FIELD_LONG_NUMBER, FIELD_IS_LEAF));
        return selectFields;
    }

    @Override
    protected String getOrderBys() {
        return FIELD_LONG_NUMBER;
    }

    /**
     * 其他业务校验：未启用非明细分配时，只能分配组织可用范围内的末级数据
     */
    @Override
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        if (!super.otherBusinessValidate(currentOrgId, collection, dataIds)) {
            return false;
        }
        if (CollectionUtils.isEmpty(collection) || TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            return true;
        }
        Set<Long> parentIds = getParentIdsWithUsableChildren(dataIds);
        for (DynamicObject data : collection) {
            // Leaves can always be assigned.
            if (data.getBoolean(FIELD_IS_LEAF)) {
                continue;
            }
            if (parentIds.contains(data.getLong("id"))) {
                unableAssignDataNumSet.add(data.getString(numberField));
            }
        }
        return validateAndTip();
    }

    /**
     * 获取在当前组织可用范围内含有下级数据的数据id
     */
    private Set<Long> getParentIdsWithUsableChildren(List<Long> dataIds) {
        QFilter[] filters = { new QFilter(FIELD_PARENT_ID, "in", dataIds),
                BaseDataServiceHelper.getBaseDataFilter(entity, this.currentOrgId) };
        DynamicObjectCollection children = QueryServiceHelper.query(entity, "id," + FIELD_PARENT_ID, filters);
        Set<Long> parentIds = new HashSet<>(16);
        children.forEach(child -> parentIds.add(child.getLong(FIELD_PARENT_ID)));
        return parentIds;
    }

    private String getTip(String number) {
        String msg = ResManager.loadKDString("%1$s：不是组织可见范围的末级资料，不能分配。",
                "TreeBaseDataAssignPreValidator_0", SYSTEM_TYPE);
        return String.format(msg, number);
    }

    /**
     * 校验并提示：无不可分配的数据时返回true
     */
    private boolean validateAndTip() {
        if (unableAssignDataNumSet.isEmpty()) {
            return true;
        }
        if (1 == unableAssignDataNumSet.size()) {
            for (String value : unableAssignDataNumSet) {
                getView().showTipNotification(getTip(value));
            }
        } else {
            String title = ResManager.loadKDString("禁止分配。", "TreeBaseDataAssignPreValidator_1", SYSTEM_TYPE);
            StringJoiner joiner = new StringJoiner("\r\n");
            for (String value : unableAssignDataNumSet) {
                joiner.add(getTip(value));
            }
            getView().showMessage(title, joiner.toString(), MessageTypes.Default);
        }
        return false;
    }
}
