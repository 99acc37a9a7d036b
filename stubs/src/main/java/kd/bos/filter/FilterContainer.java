// Host stand-in: FilterContainer (skeleton; members are added as the project's files need them).
package kd.bos.filter;

import kd.bos.form.control.Control;

public class FilterContainer extends Control {
}
