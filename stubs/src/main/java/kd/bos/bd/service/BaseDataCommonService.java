// Host stand-in: BaseDataCommonService, common base-data answers: the long-number delimiter comes
// from the setting "longnumberdlm" (default "!").
package kd.bos.bd.service;

import host.Host;

public class BaseDataCommonService {

    public static String getLongNumberDLM(String entity) {
        return Host.get("longnumberdlm", "!");
    }
}
