/*
 * Answers two questions about a base data row for the list and save plug-ins. checkIsMaterialInfo
 * tells whether the row belongs to a material-info entity, one whose master id points at a row of
 * another entity, so messages show the number through masterid. havePersonaliedData looks in the
 * stored rows, through the master id, for a personalised copy of the row that the given org has
 * already made.
 */
package kd.bos.form.plugin.bdctrl.helper;

import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料公共服务帮助类
 */
public class BaseDataCommonServiceHelper {

    private BaseDataCommonServiceHelper() {
    }

    /**
     * 是否物料信息类的基础资料（主档ID指向其他实体的数据）
     *
     * @param obj 基础资料数据
     * @return 数据所属实体的主档为其他实体时返回true
     */
    public static boolean checkIsMaterialInfo(DynamicObject obj) {
        return BaseDataCommonService.isOtherMasterIdType(obj.getDataEntityType().getName());
    }

    /**
     * 使用组织是否已存在该数据的个性化数据
     *
     * @param obj    基础资料数据
     * @param useOrg 使用组织id
     * @return 存在同一主档、由该组织创建的其他数据时返回true
     */
    public static boolean havePersonaliedData(DynamicObject obj, String useOrg) {
        String entity = obj.getDataEntityType().getName();
        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        Long dataId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, "id");
        Long masterId = AbstractBaseDataService.getLongPropertyFromDynamicObject(obj, masterIdPropName);
        // A row without a master id is its own master.
        if (0L == masterId) {
            masterId = dataId;
        }
        QFilter[] filters = { new QFilter(masterIdPropName, "=", masterId), new QFilter("id", "!=", dataId),
                new QFilter("createorg", "=", Long.valueOf(useOrg)) };
        return QueryServiceHelper.exists(entity, filters);
    }
}
