// Host stand-in: BizAppServiceHelp, the app a form or entity belongs to: the "appId" of its metadata.
package kd.bos.servicehelper.devportal;

import com.alibaba.fastjson.JSONObject;

import host.Meta;

public class BizAppServiceHelp {

    public static String getAppIdByFormNum(String formNum) {
        JSONObject def = Meta.def(formNum);
        return def == null ? null : def.getString("appId");
    }
}
