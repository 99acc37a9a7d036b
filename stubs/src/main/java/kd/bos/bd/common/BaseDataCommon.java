// Host stand-in: BaseDataCommon, base-data system parameters from host settings:
// "param.checkdelorg" (a delete must name the operating org, false by default); an operation's
// name comes from the entity's metadata.
package kd.bos.bd.common;

import com.alibaba.fastjson.JSONObject;

import host.Host;
import host.Meta;

public class BaseDataCommon {

    public static boolean isCheckDelOpOrg() {
        return Host.flag("param.checkdelorg", false);
    }

    /** The name the entity's metadata gives the operation, else its key. */
    public static String getOpName(String entity, String opKey) {
        JSONObject op = Meta.operations(entity).get(opKey);
        return op == null || op.getString("name") == null ? opKey : op.getString("name");
    }
}
