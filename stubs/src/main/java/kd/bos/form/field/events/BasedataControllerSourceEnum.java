// Host stand-in: BasedataControllerSourceEnum, where a base-data controller is asked for its
// filters: a lookup list, a fuzzy search or a list.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    F7, FUZZY, LIST
}
