// Host stand-in: ComboEdit, the control of a combo field; the items it is given are recorded.
package kd.bos.form.field;

import java.util.List;

import host.Recorder;

public class ComboEdit extends FieldEdit {

    public void setComboItems(List<ComboItem> items) {
        Recorder.add("combo " + getKey() + " items: " + items);
    }
}
