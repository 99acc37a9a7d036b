// Host stand-in: CreateListColumnsListener, told before a list makes its columns.
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    void beforeCreateListColumns(BeforeCreateListColumnsArgs args);
}
