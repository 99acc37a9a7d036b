// Host stand-in: AssignService, assigns base data to using orgs: with validation the records
// BaseDataAssignValidator refuses are left out and reported, every other record is recorded as used
// by each org (host.Assignments); an entity with no table to record it in is reported as failed.
package kd.bos.bd.service;

import java.util.LinkedHashMap;
import java.util.Set;

import host.Assignments;
import kd.bos.bd.validator.BaseDataAssignValidator;
import kd.bos.entity.basedata.BaseDataResponse;

public class AssignService {
    private final String entity;

    public AssignService(String entity) {
        this.entity = entity;
    }

    public BaseDataResponse assign(Long assignOrgId, String appId, Set<Long> dataIds, Set<Long> orgIds, boolean isValidate) {
        BaseDataResponse response = isValidate
                ? new BaseDataAssignValidator(entity, assignOrgId, appId, dataIds, orgIds).assignValidate()
                : new BaseDataResponse(true, null);
        for (Long dataId : dataIds) {
            if (response.getResult().containsKey(dataId)) {
                continue;
            }
            for (Long orgId : orgIds) {
                if (!Assignments.assign(entity, dataId, orgId, assignOrgId)) {
                    response.setSuccess(false);
                    response.getResult().computeIfAbsent(dataId, k -> new LinkedHashMap<>()).put(orgId,
                            "The entity " + entity + " has no table to record the assignment in.");
                }
            }
        }
        return response;
    }
}
