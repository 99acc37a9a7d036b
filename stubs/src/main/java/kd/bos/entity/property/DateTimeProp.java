// Host stand-in: DateTimeProp, a field holding a date and time.
package kd.bos.entity.property;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name, String alias, String displayName, Object defaultValue) {
        super(name, alias, displayName, Date.class, defaultValue);
    }

    public DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
}
