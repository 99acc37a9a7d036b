// Host stand-in: SessionManager (skeleton; members are added as the project's files need them).
package kd.bos.mvc;

public class SessionManager {
}
