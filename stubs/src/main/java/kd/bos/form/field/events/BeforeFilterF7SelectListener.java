// Host stand-in: BeforeFilterF7SelectListener, told before a field of a list's filter panel opens
// its lookup list.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
