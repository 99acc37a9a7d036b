// Host stand-in: ParentBasedataProp, the parent field of a tree base-data entity; its long-number
// delimiter is the host's (setting "longnumberdlm").
package kd.bos.entity.property;

import kd.bos.bd.service.BaseDataCommonService;

public class ParentBasedataProp extends GroupProp {
    public ParentBasedataProp(String name, String alias, String displayName, String baseEntityId) {
        super(name, alias, displayName, baseEntityId);
    }

    public String getLongNumberDLM() {
        return BaseDataCommonService.getLongNumberDLM(getBaseEntityId());
    }
}
