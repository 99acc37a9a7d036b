// Host stand-in: Log, writes one line to standard error.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String message, Throwable t) {
        System.err.println(level + " " + name + ": " + message + (t == null ? "" : " (" + t + ")"));
    }

    public void debug(String message) {
        write("DEBUG", message, null);
    }

    public void info(String message) {
        write("INFO", message, null);
    }

    public void warn(String message) {
        write("WARN", message, null);
    }

    public void error(String message) {
        write("ERROR", message, null);
    }

    public void error(Throwable t) {
        write("ERROR", String.valueOf(t.getMessage()), t);
    }

    public void error(String message, Throwable t) {
        write("ERROR", message, t);
    }

    public void info(String message, Object... args) {
        StringBuilder sb = new StringBuilder(message);
        for (Object a : args) {
            sb.append(' ').append(a);
        }
        write("INFO", sb.toString(), null);
    }
}
