// Host stand-in: BillModel, the model of a bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {
    public BillModel(MainEntityType type) {
        super(type);
    }

    /** Shows the given row in the form. */
    public void push(DynamicObject row) {
        setDataEntity(row);
    }
}
