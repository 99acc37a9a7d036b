// Host stand-in: IOrgService, the organisation service: superior orgs read from the org structure
// rows in the store (see OrgUnitServiceHelper).
package kd.bos.org.api;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public interface IOrgService {

    default List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        return OrgUnitServiceHelper.getAllSuperiorOrgs(viewNumber, orgId);
    }
}
