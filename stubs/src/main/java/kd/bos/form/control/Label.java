// Host stand-in: Label (skeleton; members are added as the project's files need them).
package kd.bos.form.control;

public class Label extends Control {
}
