// Host stand-in: OrgEdit, the control of an organisation field.
package kd.bos.form.field;

public class OrgEdit extends BasedataEdit {
}
