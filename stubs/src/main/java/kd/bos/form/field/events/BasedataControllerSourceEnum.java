// Host stand-in: BasedataControllerSourceEnum (skeleton; members are added as the project's files need them).
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, FUZZY, LIST
}
