// Host stand-in: BeforeFilterF7SelectListener (skeleton; members are added as the project's files need them).
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
}
