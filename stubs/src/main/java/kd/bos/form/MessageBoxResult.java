// Host stand-in: MessageBoxResult, the button a user chose in a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel, OK
}
