package kd.bos.form.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 数据组模板列表插件
 */
@Deprecated
public class AssistantGroupListPlugin extends AbstractListPlugin {
}
