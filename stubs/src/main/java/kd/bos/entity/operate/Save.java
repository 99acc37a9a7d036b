// Host stand-in: Save, the save operation run from a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
    public Save(String operateKey, String type, String operateName) {
        super(operateKey, type, operateName);
    }
}
