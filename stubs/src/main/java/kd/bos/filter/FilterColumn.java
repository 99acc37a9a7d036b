// Host stand-in: FilterColumn (skeleton; members are added as the project's files need them).
package kd.bos.filter;

public class FilterColumn {
}
