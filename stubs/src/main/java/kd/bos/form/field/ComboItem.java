// Host stand-in: ComboItem (skeleton; members are added as the project's files need them).
package kd.bos.form.field;

public class ComboItem {
}
