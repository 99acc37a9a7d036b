// Host stand-in: AbstractBasedataController, the base of the controllers an entity's metadata
// registers ("controllers"); the list host asks them for filters on lookup lists, lists and fuzzy
// searches of the entity.
package kd.bos.base;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

public class AbstractBasedataController {

    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent evt) {
    }
}
