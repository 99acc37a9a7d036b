// Host stand-in: Tab (skeleton; members are added as the project's files need them).
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
}
