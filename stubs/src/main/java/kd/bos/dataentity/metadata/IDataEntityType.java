// Host stand-in: IDataEntityType, the type of a data row: name, table, primary key and properties.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    String getAlias();

    String getDBRouteKey();

    ISimpleProperty getPrimaryKey();

    DataEntityPropertyCollection getProperties();
}
