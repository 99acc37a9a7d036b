// Host stand-in: FieldEdit, the control of a field of the form's entity.
package kd.bos.form.field;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public IDataModel getModel() {
        return view.getModel();
    }
}
