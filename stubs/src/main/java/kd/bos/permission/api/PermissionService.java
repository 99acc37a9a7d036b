// Host stand-in: PermissionService, the permission service; a user's data rule on an entity comes
// from the setting "datarule.<entity>" ("field op value"), none when unset.
package kd.bos.permission.api;

import java.util.List;

import host.Host;
import kd.bos.orm.query.QFilter;

public class PermissionService {

    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItem, List<Long> orgIds) {
        String rule = Host.get("datarule." + entityNum);
        return rule == null || rule.trim().isEmpty() ? null : QFilter.of(rule);
    }

    public QFilter getDataRuleWithoutDim(long userId, String appId, String entityNum, String permItem, List<Long> orgIds,
            java.util.Map<String, Object> customParams) {
        return getDataRuleWithoutDim(userId, appId, entityNum, permItem, orgIds);
    }
}
