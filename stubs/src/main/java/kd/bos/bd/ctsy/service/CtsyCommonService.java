// Host stand-in: CtsyCommonService, whether the current tenant is a sub-tenant: the "subtenant"
// setting (false by default).
package kd.bos.bd.ctsy.service;

import host.Host;

public class CtsyCommonService {

    public static boolean ifCurrentIsSubTenant() {
        return Host.flag("subtenant", false);
    }
}
