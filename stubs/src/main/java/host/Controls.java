// Host stand-in: makes a form's controls by the type its metadata gives their key ("controls":
// {"key": "Type"} or {"key": {"type": "Type", ...}}); a field of the form's entity without one
// gets the edit control of its property type.
package host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public final class Controls {
    private static final String[] PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.form.container.", "kd.bos.filter."};

    private Controls() {
    }

    /** The metadata of a control key, or null. */
    public static JSONObject spec(FormView view, String key) {
        JSONObject controls = view.getDef() == null ? null : view.getDef().getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        if (spec == null && controls != null) {
            for (String k : controls.keySet()) {
                if (k.equalsIgnoreCase(key)) {
                    spec = controls.get(k);
                }
            }
        }
        if (spec instanceof String) {
            JSONObject s = new JSONObject();
            s.put("type", spec);
            return s;
        }
        return (JSONObject) spec;
    }

    public static Control create(FormView view, String key) {
        JSONObject spec = spec(view, key);
        String type = spec == null ? null : spec.getString("type");
        if (type == null) {
            DynamicProperty p = view.getModel() == null ? null : view.getModel().getDataEntityType().getProperty(key);
            type = p instanceof OrgProp ? "OrgEdit" : p instanceof BasedataProp ? "BasedataEdit" : p instanceof ComboProp ? "ComboEdit"
                    : p instanceof TextProp ? "TextEdit" : p != null ? "FieldEdit" : "Control";
        }
        Control c = null;
        for (String pkg : PACKAGES) {
            try {
                c = (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
                break;
            } catch (ReflectiveOperationException e) {
                // try the next package
            }
        }
        if (c == null) {
            c = new kd.bos.form.field.FieldEdit();
        }
        c.setKey(key);
        c.setView(view);
        return c;
    }
}
