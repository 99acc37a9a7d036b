// Host stand-in: ChangeManageRightService, transfers the management of stored rows: each row's
// create org (and org field, where it has one) becomes the target org.
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;

public class ChangeManageRightService {

    public BaseDataResponse changeManageRight(String entity, Long orgId, String appId, Set<Long> dataIds, long targetOrgId,
            boolean isAsync) {
        for (Long id : dataIds) {
            DynamicObject row = Store.get(entity, id);
            if (row != null) {
                row.set("createorg", targetOrgId);
                if (row.getDynamicObjectType().getProperty("org") != null) {
                    row.set("org", targetOrgId);
                }
                Store.put(entity, row);
            }
        }
        BaseDataResponse response = new BaseDataResponse();
        response.setResult(new LinkedHashMap<>());
        return response;
    }
}
