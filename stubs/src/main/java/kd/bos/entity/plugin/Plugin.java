// Host stand-in: Plugin (skeleton; members are added as the project's files need them).
package kd.bos.entity.plugin;

public class Plugin {
}
