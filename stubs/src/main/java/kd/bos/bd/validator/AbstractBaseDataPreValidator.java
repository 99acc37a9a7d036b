// Host stand-in: AbstractBaseDataPreValidator, the base of the checks a form runs before a
// base-data operation: the view, entity and type it checks for, and the steps subclasses give.
package kd.bos.bd.validator;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

public abstract class AbstractBaseDataPreValidator {
    protected IFormView view;
    protected String entity;
    protected String type;

    protected void init(IFormView view, String entity, String type) {
        this.view = view;
        this.entity = entity;
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    protected abstract String generateOpMsg();

    protected abstract String getPermItemId();

    protected abstract boolean permValidate(String appId, Long orgId);

    /** No further business check here: passes. */
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        return true;
    }
}
