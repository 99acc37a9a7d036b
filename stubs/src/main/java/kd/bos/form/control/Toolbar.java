// Host stand-in: Toolbar, a bar of items whose clicks go to its item-click listeners.
package kd.bos.form.control;

public class Toolbar extends Control {
}
