// Host stand-in: FilterContainer, the filter panel of a list; its title set is recorded.
package kd.bos.filter;

import host.Recorder;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FilterContainer extends Control {

    public void setTitle(LocaleString title) {
        Recorder.add("title " + getKey() + ": " + (title == null ? null : title.getLocaleValue()));
    }
}
