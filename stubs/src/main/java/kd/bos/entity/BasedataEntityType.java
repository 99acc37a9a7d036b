// Host stand-in: BasedataEntityType, the main entity of a base-data form: its name field ("name") and
// the base-data controllers its metadata registers ("controllers").
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {
    public BasedataEntityType(String name, String alias, String dbRouteKey, String displayName, String appId) {
        super(name, alias, dbRouteKey, displayName, appId);
    }

    public String getNameProperty() {
        return "name";
    }

    public java.util.List<kd.bos.entity.plugin.Plugin> getBasedataControllersProp() {
        java.util.List<kd.bos.entity.plugin.Plugin> plugins = new java.util.ArrayList<>();
        host.Meta.names(host.Meta.def(getName()), "controllers").forEach(c -> plugins.add(new kd.bos.entity.plugin.Plugin(c)));
        return plugins;
    }
}
