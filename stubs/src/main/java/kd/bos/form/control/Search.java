// Host stand-in: Search (skeleton; members are added as the project's files need them).
package kd.bos.form.control;

public class Search extends Control {
}
