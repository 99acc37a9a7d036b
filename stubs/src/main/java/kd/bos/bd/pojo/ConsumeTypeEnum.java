// Host stand-in: ConsumeTypeEnum, how a solidify message was consumed (by hand).
package kd.bos.bd.pojo;

public enum ConsumeTypeEnum {
    MANUAL
}
