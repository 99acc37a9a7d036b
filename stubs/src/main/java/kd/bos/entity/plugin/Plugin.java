// Host stand-in: Plugin, a plug-in an entity's metadata registers, by class name.
package kd.bos.entity.plugin;

public class Plugin {
    private final String className;

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
