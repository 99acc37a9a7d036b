// Host stand-in: FilterContainer, a list's filter panel; the main orgs it selects go to the list, its
// title set is recorded.
package kd.bos.filter;

import java.util.List;

import host.Recorder;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.AbstractListView;

public class FilterContainer extends Control {

    public void setSelectedMainOrgIds(List<Long> orgIds) {
        if (view instanceof AbstractListView) {
            ((AbstractListView) view).setSelectedMainOrgIds(orgIds);
        }
        Recorder.add("main orgs " + orgIds);
    }

    public void setTitle(LocaleString title) {
        Recorder.add("title " + getKey() + ": " + (title == null ? null : title.getLocaleValue()));
    }
}
