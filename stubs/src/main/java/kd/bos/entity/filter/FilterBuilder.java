// Host stand-in: FilterBuilder (skeleton; members are added as the project's files need them).
package kd.bos.entity.filter;

public class FilterBuilder {
}
