// Host stand-in: ConfirmTypes, the kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete
}
