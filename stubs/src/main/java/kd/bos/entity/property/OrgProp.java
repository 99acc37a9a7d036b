// Host stand-in: OrgProp, a field referring to an organisation with an org function.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private String orgFunc;

    public OrgProp(String name, String alias, String displayName, String baseEntityId, String orgFunc) {
        super(name, alias, displayName, baseEntityId, null);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
