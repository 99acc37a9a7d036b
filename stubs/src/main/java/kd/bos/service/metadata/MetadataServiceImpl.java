// Host stand-in: MetadataServiceImpl (skeleton; members are added as the project's files need them).
package kd.bos.service.metadata;

public class MetadataServiceImpl {
}
