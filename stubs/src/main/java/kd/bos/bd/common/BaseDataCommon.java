// Host stand-in: BaseDataCommon (skeleton; members are added as the project's files need them).
package kd.bos.bd.common;

public class BaseDataCommon {
}
