/*
 * Answers two questions about personalised copies of base data from the stored rows, through the
 * master id: whether a row is itself a personalised copy (its id differs from its master id), and
 * whether a personalised copy of a row already exists for an organisation (a stored row of the
 * same master, other than the master, created by that organisation).
 */
package kd.bos.form.plugin.bdctrl.helper;

import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料个性化数据帮助类
 */
public class BaseDataCommonServiceHelper {

    /**
     * 判断数据是否为个性化数据
     *
     * @param obj 基础资料数据
     * @return 主数据id存在且与数据id不同时为true
     */
    public static boolean checkIsMaterialInfo(DynamicObject obj) {
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(obj.getDataEntityType().getName());
        Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        return 0L != masterId && !masterId.equals(AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "id"));
    }

    /**
     * 判断数据在使用组织下是否已存在个性化数据
     *
     * @param obj    基础资料数据
     * @param useOrg 使用组织id
     * @return 存在同一主数据、由该组织创建的个性化数据时为true
     */
    public static boolean havePersonaliedData(DynamicObject obj, String useOrg) {
        String entity = obj.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        if (0L == masterId) {
            masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "id");
        }
        QFilter[] filters = {new QFilter(masterIdPropName, "=", masterId), new QFilter("id", "!=", masterId),
                new QFilter("createorg", "=", Long.valueOf(useOrg))};
        return QueryServiceHelper.exists(entity, filters);
    }
}
