// Host stand-in: DataMutexResult (skeleton; members are added as the project's files need them).
package kd.bos.service.operation.validate;

public class DataMutexResult {
}
