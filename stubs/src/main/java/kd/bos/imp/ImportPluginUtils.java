// Host stand-in: ImportPluginUtils, the import plug-ins' hooks; no import plug-in adds a template
// filter here.
package kd.bos.imp;

import kd.bos.imp.events.TemplateFilterArgs;
import kd.bos.orm.query.QFilter;

public class ImportPluginUtils {

    public static QFilter fireGetTemplateCustomFilter(TemplateFilterArgs args, String entity) {
        return null;
    }
}
