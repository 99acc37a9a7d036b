// Host stand-in: ApiServiceLocalCache (skeleton; members are added as the project's files need them).
package kd.bos.form.impt;

public class ApiServiceLocalCache {
}
