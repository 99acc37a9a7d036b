// Host stand-in: ListDataProvider (skeleton; members are added as the project's files need them).
package kd.bos.mvc.list;

public class ListDataProvider {
}
