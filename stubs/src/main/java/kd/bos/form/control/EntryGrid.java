// Host stand-in: EntryGrid (skeleton; members are added as the project's files need them).
package kd.bos.form.control;

public class EntryGrid extends Control {
}
