// Host stand-in: MetadataServiceHelper (skeleton; members are added as the project's files need them).
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
