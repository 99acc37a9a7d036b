// Host stand-in: CtsyIndividualizeService, the sub-tenant personalisation of rows: a new row is stored
// as the org's personalised row (created and managed by the org, its own master when it has none);
// no sub-tenant data is kept here, so stored rows are left as they are.
package kd.bos.bd.ctsy.service;

import java.util.Collection;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CtsyIndividualizeService {
    private final String entity;
    private final Long orgId;

    public CtsyIndividualizeService(String entity, Long orgId) {
        this.entity = entity;
        this.orgId = orgId;
    }

    public BaseDataResponse handleIndividualizeBeforeSave(DynamicObject data) {
        data.set("createorg", orgId);
        data.set("org", orgId);
        String masterId = BaseDataServiceHelper.getMasterIdPropName(entity);
        if (data.getLong(masterId) == 0L) {
            data.set("id", Store.newId());
            data.set(masterId, data.getPkValue());
        }
        SaveServiceHelper.save(new DynamicObject[] {data});
        return new BaseDataResponse(true, null);
    }

    public void ctsyIndividualize(Collection<Long> dataIds) {
    }
}
