// Host stand-in: QueryBuilder (skeleton; members are added as the project's files need them).
package kd.bos.entity.list;

public class QueryBuilder {
}
