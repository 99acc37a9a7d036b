// Host stand-in: SearchEnterListener, told when Enter is pressed in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
