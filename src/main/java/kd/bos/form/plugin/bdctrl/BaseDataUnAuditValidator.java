/*
 * Checks that the operating organisation, taken from the "createOrg" option, created each base data
 * row being unaudited; with no option, or the value "0", nothing is checked. Rows without a
 * creating organisation are not checked either. Used by BaseDataUnAuditPlugin for entities on the
 * old model.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 基础资料反审核校验器:
 * 校验操作组织是否为基础资料的创建组织
 */
public class BaseDataUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        String opOrgId = this.getOption().getVariableValue("createOrg", "0");
        if (null == opOrgId || "0".equals(opOrgId)) {
            return;
        }
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object createOrg = dataEntity.getDataEntity().get("createorg");
            // createorg may hold the loaded organisation or its bare id.
            Object createOrgId = createOrg instanceof DynamicObject ? ((DynamicObject) createOrg).getPkValue() : createOrg;
            if (null != createOrgId && !opOrgId.equals(createOrgId.toString())) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。",
                        "BaseDataUnAuditValidator_2", "bos-bd-formplugin"));
            }
        }
    }
}
