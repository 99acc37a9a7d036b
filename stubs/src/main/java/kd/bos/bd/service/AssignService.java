// Host stand-in: AssignService, assigns base data to using orgs: with validation the records
// BaseDataAssignValidator refuses are left out and reported, every other record is recorded as used
// by each org (host.Assignments); for a tree entity, with the rows above it that the org can't yet use.
// An entity with no table to record it in is reported as failed.
package kd.bos.bd.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import host.Assignments;
import host.Query;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssignService {
    private final String entity;

    public AssignService(String entity) {
        this.entity = entity;
    }

    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate) {
        BaseDataResponse response = isValidate
                ? new BaseDataAssignValidator(entity, assignOrgId, appId, dataIds, orgIds).assignValidate()
                : new BaseDataResponse(true, null);
        boolean tree = BaseDataCommonService.isTreeType(entity);
        for (Long dataId : dataIds) {
            if (response.getResult().containsKey(dataId)) {
                continue;
            }
            List<Long> ids = tree ? new TreeBaseDataCommonService(entity).getIntegrityNodeIds(Collections.singleton(dataId), assignOrgId)
                    : Collections.singletonList(dataId);
            for (Long orgId : orgIds) {
                QFilter usable = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
                for (Long id : ids) {
                    if ((id.equals(dataId) || Query.find(entity, new QFilter[] {new QFilter("id", "=", id), usable}).isEmpty())
                            && !Assignments.assign(entity, id, orgId, assignOrgId)) {
                        response.setSuccess(false);
                        response.getResult().computeIfAbsent(dataId, k -> new LinkedHashMap<>()).put(orgId,
                                "The entity " + entity + " has no table to record the assignment in.");
                    }
                }
            }
        }
        return response;
    }
}
