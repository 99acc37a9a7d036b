// Host stand-in: IConfirmCallBack, told which button a user chose in a confirmation.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
