// Host stand-in: PermissionService, the user's data rule on an entity: the condition the "datarule"
// setting writes as "field op value" (QFilter.of), or none.
package kd.bos.permission.api;

import java.util.List;

import host.Host;
import kd.bos.orm.query.QFilter;

public class PermissionService {

    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItemId, List<Long> orgIds) {
        String rule = Host.get("datarule");
        return rule == null || rule.isEmpty() ? null : QFilter.of(rule);
    }
}
