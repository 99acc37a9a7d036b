// Host stand-in: StandardTreeListPlugin, the base of tree list plug-ins whose tree groups the rows.
package kd.bos.list.plugin;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
}
