// Host stand-in: Submit, the submit operation run from a form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Submit extends FormOperate {
    public Submit(String operateKey, String type, String operateName) {
        super(operateKey, type, operateName);
    }
}
