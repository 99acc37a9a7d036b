// Host stand-in: BaseDataUseRelQueryEngine (skeleton; members are added as the project's files need them).
package kd.bos.bd.engine;

public class BaseDataUseRelQueryEngine {
}
