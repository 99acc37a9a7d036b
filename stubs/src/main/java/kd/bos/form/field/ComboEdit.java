// Host stand-in: ComboEdit (skeleton; members are added as the project's files need them).
package kd.bos.form.field;

public class ComboEdit extends FieldEdit {
}
