// Host stand-in: the create-org rule the host's new-model validators share: with the "createOrg"
// option naming an org (not "0"), a row another org created fails.
package kd.bos.bd.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

abstract class CreateOrgCheck extends AbstractValidator {

    @Override
    public void validate() {
        String opOrgId = getOption().getVariableValue("createOrg", "0");
        if (opOrgId == null || opOrgId.isEmpty() || "0".equals(opOrgId)) {
            return;
        }
        for (ExtendedDataEntity e : dataEntities) {
            Object createOrg = e.getDataEntity().get("createorg");
            Object createOrgId = createOrg instanceof DynamicObject ? ((DynamicObject) createOrg).getPkValue() : createOrg;
            if (createOrgId != null && !opOrgId.equals(createOrgId.toString())) {
                addErrorMessage(e, "org " + opOrgId + " did not create this row: " + getOperateKey() + " refused");
            }
        }
    }
}
