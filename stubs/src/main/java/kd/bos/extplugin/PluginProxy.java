// Host stand-in: PluginProxy (skeleton; members are added as the project's files need them).
package kd.bos.extplugin;

public class PluginProxy {
}
