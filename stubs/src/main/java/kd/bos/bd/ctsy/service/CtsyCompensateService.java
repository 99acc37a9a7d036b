// Host stand-in: CtsyCompensateService, the sub-tenant compensation of new rows; no sub-tenant data
// is kept here, so nothing is done.
package kd.bos.bd.ctsy.service;

import kd.bos.dataentity.entity.DynamicObject;

public class CtsyCompensateService {

    public void compensate(String entity, DynamicObject[] dataEntities) {
    }
}
