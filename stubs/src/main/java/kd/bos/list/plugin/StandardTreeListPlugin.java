// Host stand-in: StandardTreeListPlugin, the base of tree list plug-ins.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractListPlugin {
}
