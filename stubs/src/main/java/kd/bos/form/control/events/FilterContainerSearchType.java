// Host stand-in: FilterContainerSearchType, the kind of search in a list's filter panel.
package kd.bos.form.control.events;

public enum FilterContainerSearchType {
    Common, Scheme
}
