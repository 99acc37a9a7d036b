// Host stand-in: BaseDataCheckRefrence (skeleton; members are added as the project's files need them).
package kd.bos.basedataref;

public class BaseDataCheckRefrence {
}
