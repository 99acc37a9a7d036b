// Host stand-in: TextEdit (skeleton; members are added as the project's files need them).
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
