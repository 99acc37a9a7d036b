// Host stand-in: BusinessDataReader (skeleton; members are added as the project's files need them).
package kd.bos.data;

public class BusinessDataReader {
}
