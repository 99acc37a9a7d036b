// Host stand-in: ListFilterParameter, the filters a list is opened with.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;

public class ListFilterParameter extends FilterParameter {
}
