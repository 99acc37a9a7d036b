// Host stand-in: PermissionService, the user's data rules: the host setting "datarule.<entity>" lists
// the ids of the rows the rule lets the user operate on; without one there is no rule (null).
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import kd.bos.orm.query.QFilter;

public class PermissionService {

    public QFilter getDataRuleWithoutDim(long userId, String appId, String entity, String permItemId, List<Long> orgIds) {
        if (Host.list("datarule." + entity).isEmpty()) {
            return null;
        }
        List<Long> ids = new ArrayList<>();
        Host.list("datarule." + entity).forEach(id -> ids.add(Long.valueOf(id)));
        return new QFilter("id", "in", ids);
    }
}
