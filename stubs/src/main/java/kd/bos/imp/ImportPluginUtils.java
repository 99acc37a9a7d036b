// Host stand-in: ImportPluginUtils (skeleton; members are added as the project's files need them).
package kd.bos.imp;

public class ImportPluginUtils {
}
