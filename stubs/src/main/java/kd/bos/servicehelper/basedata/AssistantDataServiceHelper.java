// Host stand-in: AssistantDataServiceHelper, assistant data of a group read from store rows: the
// group's control view (bos_assistantdatagroup.ctrlview) and the filter of the group's data that
// given orgs may use: their own and, unless the group is private (control strategy 7), that of
// their superiors in the group's control view.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class AssistantDataServiceHelper {

    /** The id of the group's control view, as text; null when the group or its view is missing. */
    public static String getAssistantDataCtrlView(Long groupId) {
        DynamicObject group = Store.get("bos_assistantdatagroup", groupId);
        Object view = group == null ? null : group.get("ctrlview_id");
        return view == null ? null : String.valueOf(view);
    }

    /** Data of the group the org may use. */
    public static QFilter getAssistantDataFilter(Long groupId, Long orgId) {
        return getAssistantDataFilter(groupId, Collections.singletonList(orgId));
    }

    /** Data of the group created by one of the orgs or, unless the group is private, by one of their superiors. */
    public static QFilter getAssistantDataFilter(Long groupId, List<Long> orgIds) {
        Set<Long> creators = new LinkedHashSet<>(orgIds);
        DynamicObject group = Store.get("bos_assistantdatagroup", groupId);
        DynamicObject view = group == null ? null : group.getDynamicObject("ctrlview");
        if (view != null && !"7".equals(group.getString("ctrlstrategy"))) {
            OrgUnitServiceHelper.getAllSuperiorOrgs(view.getString("number"), orgIds).values().forEach(creators::addAll);
        }
        return new QFilter("group", "=", groupId).and(new QFilter("createorg", "in", new ArrayList<>(creators)));
    }
}
