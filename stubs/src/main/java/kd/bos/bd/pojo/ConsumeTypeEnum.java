// Host stand-in: ConsumeTypeEnum (skeleton; members are added as the project's files need them).
package kd.bos.bd.pojo;

public enum ConsumeTypeEnum {
    MANUAL
}
