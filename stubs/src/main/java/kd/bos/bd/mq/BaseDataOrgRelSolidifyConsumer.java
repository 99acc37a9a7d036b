// Host stand-in: BaseDataOrgRelSolidifyConsumer (skeleton; members are added as the project's files need them).
package kd.bos.bd.mq;

public class BaseDataOrgRelSolidifyConsumer {
}
