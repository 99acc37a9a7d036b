// Host stand-in: AssignQueryResponse (skeleton; members are added as the project's files need them).
package kd.bos.entity.basedata;

public class AssignQueryResponse {
}
