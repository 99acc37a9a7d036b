// Host stand-in: IComplexProperty, a property holding a referenced row.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {
}
