// Host stand-in: BaseDataCustomService, the orgs where a row has lower-level or personalised records,
// from the setting "customorgs.ROWID" (org ids; names from bos_org rows); none when unset.
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Host;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataCustomService {
    private final String entity;

    public BaseDataCustomService(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    /** Org id to org name of the orgs the setting lists for the row. */
    public Map<Long, String> getCustomOrgInfo(DynamicObject data, Long useOrgId) {
        Map<Long, String> orgs = new LinkedHashMap<>();
        for (String id : Host.list("customorgs." + data.getPkValue())) {
            DynamicObject org = Store.get("bos_org", id);
            orgs.put(Long.valueOf(id), org == null ? id : org.getString("name"));
        }
        return orgs;
    }
}
