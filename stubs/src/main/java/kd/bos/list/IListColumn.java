// Host stand-in: IListColumn (skeleton; members are added as the project's files need them).
package kd.bos.list;

public interface IListColumn {
}
