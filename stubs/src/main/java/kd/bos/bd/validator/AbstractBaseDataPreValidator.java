// Host stand-in: AbstractBaseDataPreValidator, the checks a list runs before a base-data assign,
// cancel-assign or assign-query: selected data, the subclass's permission check, one control
// strategy of the assign kind for all rows, then the subclass's business check.
package kd.bos.bd.validator;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public abstract class AbstractBaseDataPreValidator {
    private static final String SYSTEM_TYPE = "bos-bd";
    protected IFormView view;
    protected String entity;
    protected String type;
    protected String numberField = "number";
    private String assignQueryCtrlStrategy;

    protected void init(IFormView view, String entity, String type) {
        this.view = view;
        this.entity = entity;
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    /** The operation's name in messages. */
    protected abstract String generateOpMsg();

    /** The permission item of the operation. */
    protected abstract String getPermItemId();

    /** Whether the user may run the operation in the org; a subclass shows its own message. */
    protected abstract boolean permValidate(String appId, Long orgId);

    /** The permission message, "%s" standing for the entity's caption. */
    protected String getPermTis() {
        return ResManager.loadKDString("您没有“%s”的“", "AbstractBaseDataPreValidator_0", SYSTEM_TYPE) + generateOpMsg()
                + ResManager.loadKDString("”操作的功能权限。", "AbstractBaseDataPreValidator_1", SYSTEM_TYPE);
    }

    /** The user holds the operation's permission item in the org; else the permission message. */
    protected boolean assignPermValidate(String appId, Long orgId) {
        long userId = RequestContext.get().getCurrUserId();
        if (1 == PermissionServiceHelper.checkPermission(userId, orgId, appId, entity, getPermItemId())) {
            return true;
        }
        String caption = FormMetadataCache.getFormConfig(entity).getCaption().getLocaleValue();
        view.showErrorNotification(String.format(getPermTis(), caption));
        return false;
    }

    /** The fields read of the selected rows. */
    protected Set<String> getSelectFields() {
        return new LinkedHashSet<>(Arrays.asList("id", numberField, "ctrlstrategy", "createorg"));
    }

    /** The order the selected rows are read in; none by default. */
    protected String getOrderBys() {
        return null;
    }

    /** No further business check here: passes. */
    public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
        return true;
    }

    /** The control strategy of the rows the last check read. */
    public String getAssignQueryCtrlStrategy() {
        return assignQueryCtrlStrategy;
    }

    /**
     * The checks in order: some data selected, permValidate, the rows share one control strategy
     * and it is of the assign kind (1 or 2), then otherBusinessValidate; the first that fails
     * shows its message and gives false.
     */
    public boolean validateDataWithSpecificOpType(String appId, Long orgId, List<Long> dataIds) {
        if (dataIds == null || dataIds.isEmpty()) {
            view.showTipNotification(String.format(
                    ResManager.loadKDString("请选择要%s的数据。", "AbstractBaseDataPreValidator_2", SYSTEM_TYPE), generateOpMsg()));
            return false;
        }
        if (!permValidate(appId, orgId)) {
            return false;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, String.join(",", getSelectFields()),
                new QFilter[] {new QFilter("id", "in", dataIds)}, getOrderBys());
        assignQueryCtrlStrategy = null;
        for (DynamicObject row : rows) {
            String strategy = row.getString("ctrlstrategy");
            if (assignQueryCtrlStrategy == null) {
                assignQueryCtrlStrategy = strategy;
            }
            if (!Objects.equals(assignQueryCtrlStrategy, strategy)) {
                view.showTipNotification(String.format(ResManager.loadKDString("所选数据的控制策略不一致，不能同时%s。",
                        "AbstractBaseDataPreValidator_3", SYSTEM_TYPE), generateOpMsg()));
                return false;
            }
            if (!"1".equals(strategy) && !"2".equals(strategy)) {
                String msg = ResManager.loadKDString("%1$s：控制策略为“逐级分配”或“自由分配”的基础数据才允许%2$s。",
                        "AbstractBaseDataPreValidator_4", SYSTEM_TYPE);
                view.showTipNotification(String.format(msg, row.getString(numberField), generateOpMsg()));
                return false;
            }
        }
        return otherBusinessValidate(orgId, rows, dataIds);
    }
}
