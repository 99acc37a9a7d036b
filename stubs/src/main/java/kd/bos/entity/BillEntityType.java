// Host stand-in: BillEntityType, the main entity of a bill or base-data form.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name, String alias, String dbRouteKey, String displayName, String appId) {
        super(name, alias, dbRouteKey, displayName, appId);
    }
}
