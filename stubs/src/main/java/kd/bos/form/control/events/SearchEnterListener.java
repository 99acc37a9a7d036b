// Host stand-in: SearchEnterListener, told of the text entered in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    default void search(SearchEnterEvent e) {
    }
}
