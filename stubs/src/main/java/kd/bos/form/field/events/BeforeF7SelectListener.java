// Host stand-in: BeforeF7SelectListener, told before a base-data field's lookup list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent e);
}
