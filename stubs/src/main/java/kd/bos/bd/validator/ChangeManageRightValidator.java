// Host stand-in: ChangeManageRightValidator, checks a transfer of management rights: each row must
// exist and have been created by the operating org; the rows that fail leave the id list and get
// their message in the result; a tree's nodes are its rows and every row below them (through the
// parent field) that the org may use.
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import host.Store;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ChangeManageRightValidator {
    private final String entity;

    public ChangeManageRightValidator(String entity) {
        this.entity = entity;
    }

    public BaseDataResponse validateBeforeChangeManage(Long orgId, String appId, List<Long> dataIds, Long targetOrgId) {
        Map<Long, Map<Long, String>> result = new LinkedHashMap<>();
        for (Iterator<Long> it = dataIds.iterator(); it.hasNext();) {
            Long id = it.next();
            DynamicObject row = Store.get(entity, id);
            String msg = row == null ? id + ": the data does not exist."
                    : row.getLong("createorg") != orgId ? row.getString("number") + ": the data was not created by the current org." : null;
            if (msg != null) {
                result.put(id, Collections.singletonMap(orgId, msg));
                it.remove();
            }
        }
        BaseDataResponse response = new BaseDataResponse();
        response.setSuccess(result.isEmpty());
        response.setResult(result);
        return response;
    }

    /** The rows and all rows below them that the org may use. */
    public Set<Long> getAllTreeNodeIds(Set<Long> dataIds, Long useOrgId) {
        return new LinkedHashSet<>(new TreeBaseDataCommonService(entity).getChildNodeIdsByParentIds(new ArrayList<>(dataIds),
                BaseDataServiceHelper.getBaseDataFilter(entity, useOrgId), true));
    }
}
