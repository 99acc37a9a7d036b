// Host stand-in: the type of an entity that no metadata file describes; its fields are the names
// that rows put into the store carry.
package host;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;

public class OpenType extends BasedataEntityType {
    public OpenType(String name) {
        super(name, null, "basedata", name, null);
        declare("id", 0L);
    }

    public void declare(String name, Object value) {
        if (getProperties().containsKey(name) || name.contains(".")) {
            return;
        }
        if (value instanceof Long || value instanceof Integer) {
            registerProperty(new LongProp(name, "f" + name, name, null));
        } else if (value instanceof Boolean) {
            registerProperty(new BooleanProp(name, "f" + name, name, null));
        } else if (value instanceof BigDecimal) {
            registerProperty(new DecimalProp(name, "f" + name, name, null));
        } else if (value instanceof Date) {
            registerProperty(new DateTimeProp(name, "f" + name, name, null));
        } else if (value instanceof DynamicObjectCollection) {
            registerProperty(new DynamicCollectionProperty(name, null, name, new EntryType(name, null, null, name)));
        } else if (!(value instanceof DynamicObject)) {
            registerProperty(new TextProp(name, "f" + name, name, null));
        }
    }
}
