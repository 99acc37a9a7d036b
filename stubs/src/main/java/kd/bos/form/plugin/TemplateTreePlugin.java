// Host stand-in: TemplateTreePlugin, the host's plug-in of the base-data template's tree list.
package kd.bos.form.plugin;

import kd.bos.list.plugin.StandardTreeListPlugin;

public class TemplateTreePlugin extends StandardTreeListPlugin {
}
