// Host stand-in: DataEntityBase, the base of data rows.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
}
