/*
 * A small value object that BDCtrlStrategeFormPlugin fills from its SQL results and reads back: an
 * id and a name as strings, plus extra values kept under their own names.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用对象: id、名称及其他命名值
 */
public class CommonObject {

    private String id;

    private String name;

    private final Map<String, Object> objects = new HashMap<>(4);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps an extra value under the given name, replacing any earlier one.
     */
    public void putObject(String key, Object value) {
        objects.put(key, value);
    }

    /**
     * The extra value kept under the name, or null.
     */
    public Object getObject(String key) {
        return objects.get(key);
    }
}
