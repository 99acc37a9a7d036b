// Host stand-in: EntityMetadataUtil (skeleton; members are added as the project's files need them).
package kd.bos.metadata.dao;

public class EntityMetadataUtil {
}
