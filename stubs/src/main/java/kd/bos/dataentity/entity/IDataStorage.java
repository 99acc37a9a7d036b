// Host stand-in: IDataStorage, direct access to a row's stored values.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataStorage {
    void setLocalValue(IDataEntityProperty property, Object value);
}
