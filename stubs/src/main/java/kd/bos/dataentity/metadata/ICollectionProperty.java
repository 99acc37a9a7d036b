// Host stand-in: ICollectionProperty, a property holding a collection of entry rows.
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {
    IDataEntityType getItemType();
}
