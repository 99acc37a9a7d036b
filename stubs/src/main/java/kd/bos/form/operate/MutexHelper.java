// Host stand-in: MutexHelper, the edit locks on data rows. A row another user holds is named in the
// setting "locked" ("entity:id" items); the lock on it is refused with a message, every other lock
// is granted.
package kd.bos.form.operate;

import host.Host;
import kd.bos.form.IFormView;

public class MutexHelper {

    public static boolean require(IFormView view, String entity, long id, String operation, StringBuilder errMsg) {
        if (Host.listed("locked", entity + ":" + id)) {
            errMsg.append("The data (").append(entity).append(' ').append(id).append(") is locked by another user for ")
                    .append(operation).append('.');
            return false;
        }
        return true;
    }
}
