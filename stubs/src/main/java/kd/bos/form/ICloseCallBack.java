// Host stand-in: ICloseCallBack, told when a form it opened closes.
package kd.bos.form;

import kd.bos.form.events.ClosedCallBackEvent;

public interface ICloseCallBack {
    default void closedCallBack(ClosedCallBackEvent e) {
    }
}
