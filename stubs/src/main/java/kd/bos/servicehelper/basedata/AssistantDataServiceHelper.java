// Host stand-in: AssistantDataServiceHelper, assistant data of a group read from store rows: the
// group's control view (bos_assistantdatagroup.ctrlview) and the filter of the group's data created
// by given orgs.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AssistantDataServiceHelper {

    /** The id of the group's control view, as text; null when the group or its view is missing. */
    public static String getAssistantDataCtrlView(Long groupId) {
        DynamicObject group = Store.get("bos_assistantdatagroup", groupId);
        Object view = group == null ? null : group.get("ctrlview_id");
        return view == null ? null : String.valueOf(view);
    }

    /** Data of the group created by the org. */
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return getAssistantDataFilter(groupId, Collections.singletonList(orgId));
    }

    /** Data of the group created by one of the orgs. */
    public static QFilter getAssistantDataFilter(Long groupId, List<Long> orgIds) {
        return new QFilter("group", "=", groupId).and(new QFilter("createorg", "in", orgIds));
    }
}
