// Host stand-in: BaseDataChangeOrgValidator, checks a management transfer from a list: each row must
// be managed by the operating org (its "org", else its create org); the numbers of the rows that are
// not make a tip (one) or a message (several).
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.List;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public class BaseDataChangeOrgValidator {
    private final IFormView view;

    public BaseDataChangeOrgValidator(IFormView view) {
        this.view = view;
    }

    public boolean validate(List<Long> ids, long useOrgId) {
        String entity = view.getEntityId();
        List<String> messages = new ArrayList<>();
        for (DynamicObject row : Query.find(entity, new QFilter[] {new QFilter("id", "in", ids)})) {
            long adminOrg = row.getLong("org") != 0L ? row.getLong("org") : row.getLong("createorg");
            if (adminOrg != useOrgId) {
                messages.add(String.format(ResManager.loadKDString("%s：当前组织不是数据的管理组织，不能管理权转让。",
                        "BaseDataChangeOrgValidator_0", "bos-bd"), row.getString("number")));
            }
        }
        if (messages.size() == 1) {
            view.showTipNotification(messages.get(0));
        } else if (!messages.isEmpty()) {
            view.showMessage(String.join("\r\n", messages));
        }
        return messages.isEmpty();
    }
}
