/*
 * Checks that the operating organisation, taken from the "createOrg" option, created each base
 * data row being disabled; with no option, or the value "0", nothing is checked. An optional JSON
 * list in "op_validate_id" narrows which primary keys are checked. Flat entities are checked row
 * by row. Tree-shaped ones are turned into a tree of nodes and walked from the top, and a failing
 * node stops the descent into its children. When a narrowing list is present, those children are
 * all marked failed with the parent's number in the message.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料禁用校验器:
 * 校验操作组织是否为基础资料的创建组织,树形基础资料逐层校验
 */
public class BaseDataDisableValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BaseDataDisableValidator.class);
    private static final String BOS_ORG = "bos_org";

    @Override
    public void validate() {
        String opOrgId = this.getOption().getVariableValue("createOrg", "0");
        if (null == opOrgId || "0".equals(opOrgId)) {
            return;
        }
        QFilter[] filters = new QFilter[1];
        filters[0] = new QFilter("id", "=", Long.parseLong(opOrgId));
        // The name is used only in the error message; if the organisation is not found it stays
        // empty.
        DynamicObject org = QueryServiceHelper.queryOne(BOS_ORG, "name", filters);
        String orgName = "";
        if (null != org) {
            orgName = org.getString("name");
        }
        // 如果存在需要校验的数据id,这里处理下
        Set<Long> validateIds = null;
        String selectIds = this.getOption().getVariableValue("op_validate_id", "");
        if (StringUtils.isNotBlank(selectIds)) {
            validateIds = new HashSet<>(16);
            // Each element is converted through its string form, so ids sent as numbers or as
            // numeric strings both become Long.
            List<?> objects = SerializationUtils.fromJsonStringToList(selectIds, Object.class);
            for (Object pk : objects) {
                validateIds.add(Long.valueOf(pk.toString()));
            }
        }
        // 非树形基础资料逐条校验创建组织
        if (!BaseDataCommonService.isTreeType(this.entityKey)) {
            for (ExtendedDataEntity dynamicObject : this.dataEntities) {
                Long pk = (Long) dynamicObject.getDataEntity().getPkValue();
                // A null validateIds means every row is checked; otherwise only rows whose key is
                // listed are checked.
                boolean validate = null == validateIds || (validateIds.contains(pk));
                // getCreateOrgId returns an empty string when createorg is absent or unreadable,
                // so such a row always fails: "" never equals an operating org id such as "100".
                if (validate && !opOrgId.equals(this.getCreateOrgId(dynamicObject))) {
                    this.addErrorMessage(dynamicObject, ResManager.getKDString("BaseDataDisableValidator_0", "bos-bd-formplugin",
                            new Object[]{orgName}));
                }
            }
            return;
        }
        // 处理Tree类型
        Map<Long, ExtendedDataEntity> data = new HashMap<>(this.dataEntities.length);
        TreeBaseDataCommonService service = new TreeBaseDataCommonService(this.entityKey);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            data.put((Long) dataEntity.getDataEntity().getPkValue(), dataEntity);
        }
        // The tree is built from the batch's keys only; each node's id is looked up in data to
        // find the row to report against.
        List<TreeNode> nodes = service.buildTreeNodesById(new ArrayList<>(data.keySet()));
        this.validateNode(nodes, data, validateIds, opOrgId, orgName);
    }

    /**
     * 递归处理校验
     *
     * @param nodes       树形节点的列表
     * @param data        所有待禁用的数据汇总
     * @param validateIds 需要校验的数据id,为null时校验全部数据
     * @param opOrgId     操作组织的id
     * @param orgName     操作组织的名称
     */
    private void validateNode(List<TreeNode> nodes, Map<Long, ExtendedDataEntity> data, Set<Long> validateIds, String opOrgId, String orgName) {
        if (CollectionUtils.isEmpty(nodes) || CollectionUtils.isEmpty(data)) {
            return;
        }
        for (TreeNode node : nodes) {
            // Children are visited only when their parent passes; when validateIds is null, the
            // children of a failed node get no check and no message.
            if (this.validateTopNode(node, data, validateIds, opOrgId, orgName)) {
                this.validateNode(node.getChildren(), data, validateIds, opOrgId, orgName);
            }
        }
    }

    /**
     * 校验单个树形节点
     *
     * @param node        树形节点
     * @param data        所有待禁用的数据汇总
     * @param validateIds 需要校验的数据id,为null时校验全部数据
     * @param opOrgId     操作组织的id
     * @param orgName     操作组织的名称
     * @return 校验通过返回true,需继续校验下级节点
     */
    private boolean validateTopNode(TreeNode node, Map<Long, ExtendedDataEntity> data, Set<Long> validateIds, String opOrgId, String orgName) {
        Long pk = Long.valueOf(node.getId());
        ExtendedDataEntity dataEntity = data.get(pk);
        // An empty validateIds set, such as one from the list "[]", makes validate false for every
        // node, so nothing fails.
        boolean validate = null == validateIds || validateIds.contains(pk);
        if (validate && !opOrgId.equals(this.getCreateOrgId(dataEntity))) {
            this.addErrorMessage(dataEntity, ResManager.getKDString("BaseDataDisableValidator_0", "bos-bd-formplugin",
                    new Object[]{orgName}));
            // 存在需要校验的数据id时,校验不通过节点的所有下级均标记失败
            if (!CollectionUtils.isEmpty(validateIds)) {
                DynamicObject obj = dataEntity.getDataEntity();
                // The parent's number goes into the child messages; entities without a number
                // property pass an empty string.
                String number = this.existNumberProp(obj) ? obj.getString("number") : "";
                this.fail(data, node.getChildren(), number);
            }
            return false;
        }
        return true;
    }

    /**
     * 递归将子节点的所有节点均标记失败,并添加错误
     *
     * @param entityMap 待校验的map
     * @param nodes     节点树
     * @param number    上级节点的编码,不存在时为空字符串
     */
    private void fail(Map<Long, ExtendedDataEntity> entityMap, List<TreeNode> nodes, String number) {
        if (CollectionUtils.isEmpty(nodes) || CollectionUtils.isEmpty(entityMap)) {
            return;
        }
        for (TreeNode node : nodes) {
            Long pk = Long.valueOf(node.getId());
            ExtendedDataEntity dataEntity = entityMap.get(pk);
            this.addErrorMessage(dataEntity, ResManager.getKDString("BaseDataDisableValidator_2", "bos-bd-formplugin",
                    new Object[]{number}));
            // The same number is passed down every level, so a grandchild's message names the top
            // failed node, not its direct parent.
            this.fail(entityMap, node.getChildren(), number);
        }
    }

    /**
     * Returns false when the row has no type, the type has no number property, or reading the
     * properties throws; the exception is logged.
     */
    private boolean existNumberProp(DynamicObject obj) {
        try {
            IDataEntityType dt = obj.getDataEntityType();
            // 如果没有属性类型,默认为不存在
            if (null == dt) {
                return false;
            }
            IDataEntityProperty property = (IDataEntityProperty) dt.getProperties().get("number");
            return null != property;
        } catch (Exception e) {
            logger.error("number属性不存在.", e);
            return false;
        }
    }


    private String getCreateOrgId(ExtendedDataEntity data) {
        String createOrgId = "";
        try {
            Object createOrg = data.getDataEntity().get("createorg");
            // createorg can hold a loaded object, whose primary key is used, or a bare Long id;
            // any other value, including null, leaves the empty string.
            if (createOrg instanceof DynamicObject) {
                createOrgId = ((DynamicObject) createOrg).getPkValue().toString();
            } else if (createOrg instanceof Long) {
                createOrgId = createOrg.toString();
            }
        } catch (Exception e) {
            logger.error(e);
        }
        return createOrgId;
    }

}
