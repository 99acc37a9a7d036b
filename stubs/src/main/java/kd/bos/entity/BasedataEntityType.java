// Host stand-in: BasedataEntityType, the main entity of a base-data form.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name, String alias, String dbRouteKey, String displayName, String appId) {
        super(name, alias, dbRouteKey, displayName, appId);
    }
}
