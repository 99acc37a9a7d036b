// Host stand-in: BaseDataCommon of kd.bos.basedata.common, operation names from the metadata files.
package kd.bos.basedata.common;

import com.alibaba.fastjson.JSONObject;

import host.Meta;

public class BaseDataCommon {
    public static String getOpName(String entity, String opKey) {
        JSONObject op = Meta.operations(entity).get(opKey);
        return op == null || op.getString("name") == null ? opKey : op.getString("name");
    }
}
