// Host stand-in: ID (skeleton; members are added as the project's files need them).
package kd.bos.id;

public class ID {
}
