// Host stand-in: CountQuery (skeleton; members are added as the project's files need them).
package kd.bos.list.query.impl;

public class CountQuery {
}
