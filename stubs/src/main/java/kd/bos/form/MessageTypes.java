// Host stand-in: MessageTypes, the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default, Permission, Commit
}
