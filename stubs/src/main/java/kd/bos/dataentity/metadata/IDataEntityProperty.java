// Host stand-in: IDataEntityProperty, a property of a data row type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    String getAlias();

    IDataEntityType getParent();

    Class<?> getPropertyType();

    boolean getReadOnly();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
