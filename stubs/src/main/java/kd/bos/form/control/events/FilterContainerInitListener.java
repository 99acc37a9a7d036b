// Host stand-in: FilterContainerInitListener, told when a list builds its filter container.
package kd.bos.form.control.events;

public interface FilterContainerInitListener {
    void filterContainerInit(FilterContainerInitEvent evt);
}
