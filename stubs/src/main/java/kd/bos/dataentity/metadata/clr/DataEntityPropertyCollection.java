// Host stand-in: DataEntityPropertyCollection, the properties of a type, by position or by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }

    public boolean tryGetValue(String name, RefObject<IDataEntityProperty> ref) {
        IDataEntityProperty p = get(name);
        ref.setValue(p);
        return p != null;
    }

    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : this) {
            if (p instanceof ICollectionProperty && (!onlyDbProperty || !p.isDbIgnore())) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }
}
