// Host stand-in: CtsyIndividualizeService, the sub-tenant personalisation of rows; no sub-tenant
// data is kept here, so nothing is done and the answer is a success.
package kd.bos.bd.ctsy.service;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;

public class CtsyIndividualizeService {
    public CtsyIndividualizeService(String entity, Long orgId) {
    }

    public BaseDataResponse handleIndividualizeBeforeSave(DynamicObject data) {
        BaseDataResponse response = new BaseDataResponse();
        response.setSuccess(true);
        return response;
    }

    public void ctsyIndividualize(Collection<Long> dataIds) {
    }
}
