// Host stand-in: BDCtrlLogServiceHelper, writes control log entries as rows of bd_ctrllog in the store.
package kd.bos.basedata.service;

import java.util.List;

import host.Store;
import kd.bos.basedata.common.BaseDataCtrlLog;
import kd.bos.dataentity.entity.DynamicObject;

public class BDCtrlLogServiceHelper {
    public static void saveLogBatch(List<BaseDataCtrlLog> logs) {
        for (BaseDataCtrlLog log : logs) {
            DynamicObject row = Store.newObject("bd_ctrllog");
            row.set("appnumber", log.getAppNumber());
            row.set("entity", log.getEntity());
            row.set("opkey", log.getOpKey());
            row.set("opname", log.getOpShowName() == null ? log.getOpName() : log.getOpShowName());
            row.set("org", log.getOrgId());
            row.set("keyword", log.getKeyWord());
            row.set("description", log.getDescription());
            Store.put("bd_ctrllog", row);
        }
    }
}
