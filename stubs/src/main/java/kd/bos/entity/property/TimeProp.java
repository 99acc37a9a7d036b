// Host stand-in: TimeProp, a field holding a Integer value.
package kd.bos.entity.property;

public class TimeProp extends FieldProp {
    public TimeProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Integer.class, defaultValue);
    }

    /** "HH:mm[:ss]" as seconds since midnight. */
    public static int timeToSecond(String value, String field) {
        String[] parts = value.trim().split(":");
        int seconds = 0;
        for (int i = 0; i < 3; i++) {
            seconds = seconds * 60 + (i < parts.length ? Integer.parseInt(parts[i].trim()) : 0);
        }
        return seconds;
    }
}
