// Host stand-in: AbstractBasedataController (skeleton; members are added as the project's files need them).
package kd.bos.base;

public class AbstractBasedataController {
}
