// Host stand-in: ID, new ids from the host store's id sequence.
package kd.bos.id;

import host.Store;

public class ID {

    public static long genLongId() {
        return Store.newId();
    }

    public static String genStringId() {
        return String.valueOf(Store.newId());
    }
}
