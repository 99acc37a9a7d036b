// Host stand-in: IOrgService (skeleton; members are added as the project's files need them).
package kd.bos.org.api;

public interface IOrgService {
}
