// Host stand-in: ListCache (skeleton; members are added as the project's files need them).
package kd.bos.list;

public class ListCache {
}
