// Host stand-in: CommonFilterColumn (skeleton; members are added as the project's files need them).
package kd.bos.filter;

public class CommonFilterColumn {
}
