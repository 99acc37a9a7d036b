/*
 * Checks that base data rows may be enabled, skipping throughout any rows that earlier validators
 * already failed. Each remaining row must have been created by the operating organisation from the
 * "createOrg" option. For tree-shaped entities a second pass reads each row's parent and the
 * parent's enable flag from the database. A row then fails when its parent failed in this batch,
 * or lies outside the batch and is still disabled. Failures are carried in failedIds, so they flow
 * down to children visited later in array order.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础数据启用状态校验器
 */
public class BaseDataEnableValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(BaseDataEnableValidator.class);

    private static final String BOS_ORG = "bos_org";

    @Override
    public void validate() {
        // 收集前序校验已失败的数据
        HashSet<Integer> errorDataIndexes = getValidateContext().getValidateResults().getErrorDataIndexs();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // failedIds starts with the ids of rows that earlier validators rejected, and grows as
        // rows fail below.
        Set<Long> failedIds = Arrays.stream(dataEntities)
                .filter(entity -> errorDataIndexes.contains(entity.getDataEntityIndex()))
                .mapToLong(item -> item.getDataEntity().getLong("id")).boxed().collect(Collectors.toSet());
        Set<Long> pks = new HashSet<>(16);
        for (ExtendedDataEntity dynamicObject : dataEntities) { // 遍历 需要启用的基础资料
            if (!errorDataIndexes.contains(dynamicObject.getDataEntityIndex())) {
                // 没在前边校验失败
                DynamicObject data = dynamicObject.getDataEntity();
                // pks collects only rows that reached this point, so rows rejected earlier are
                // left out of the parent query.
                pks.add((Long) data.getPkValue());

                DynamicObject createorg;
                try {
                    // A row whose createorg cannot be read is logged and skipped for the
                    // organisation check, but its key is already in pks.
                    createorg = dynamicObject.getDataEntity().getDynamicObject("createorg");
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    continue;
                }
                if (createorg != null) { // 基础资料是否存在创建组织
                    String useorg = this.getOption().getVariableValue("createOrg", "0");
                    String createOrg = data.getDynamicObject("createorg").getPkValue().toString();// 基础资料创建组织
                    // An option of null or "0" turns the organisation check off; otherwise
                    // createorg's key must equal it, so "200" against "100" fails.
                    if (null != useorg && !"0".equals(useorg) && !createOrg.equals(useorg)) { // 是否为该单组织下的数据
                        DynamicObject view = BusinessDataServiceHelper.loadSingleFromCache(BOS_ORG,
                                new QFilter[]{new QFilter("id", "=", Long.parseLong(useorg))});
                        String msgName = "";
                        if (view != null) {
                            msgName = view.getString("name");
                        }
                        this.addErrorMessage(dynamicObject, ResManager.loadKDString("组织“%s”不是基础数据的创建组织，不允许启用。", "BaseDataEnableValidator_0", "bos-bd-formplugin", new Object[]{msgName}));
                        failedIds.add((Long) data.getPkValue());
                    }
                }
            }
        }
        if (!BaseDataCommonService.isTreeType(this.entityKey)) {
            return;
        }
        // 树形类型 上级失败,下级也失败
        DynamicObjectCollection coll = QueryServiceHelper.query(this.entityKey, "id, enable, parent.id, parent.enable", new QFilter[]{new QFilter("id", "in", pks)});
        Map<Long, Long> id2ParentMap = new HashMap<>(coll.size());
        Set<Long> disAbleIds = new HashSet<>(coll.size());
        for (DynamicObject data : coll) {
            // A row without a parent reads parent.id as 0; 0 is never added to disAbleIds, so such
            // rows are skipped below.
            long pid = data.getLong("parent.id");
            long pk = data.getLong("id");
            id2ParentMap.put(pk, pid);
            // disAbleIds holds parents that are disabled in the database right now, whether or not
            // they are in this batch.
            if (0L != pid && !data.getBoolean("parent.enable")) {
                disAbleIds.add(pid);
            }
        }
        // 跳过已经失败的数据
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            Long pk = (Long) data.getPkValue();
            Long pid = id2ParentMap.get(pk);
            boolean ignore = errorDataIndexes.contains(dataEntity.getDataEntityIndex())
                    || failedIds.contains(pk)
                    || (null != pid && !disAbleIds.contains(pid));
            if (ignore) {
                continue;
            }
            // 上级在本次启用中失败,或上级不在本次启用范围内且仍为禁用,则下级不能启用
            boolean enableFail = (null != pid && ((pks.contains(pid) && failedIds.contains(pid)) ||
                    (!pks.contains(pid) && disAbleIds.contains(pid))));
            if (enableFail) {
                errorDataIndexes.add(dataEntity.getDataEntityIndex());
                failedIds.add(pk);
                this.addErrorMessage(dataEntity, ResManager.loadKDString("上级基础资料未启用，下级资料不能启用。", "BaseDataEnableValidator_2", "bos-bd-formplugin", new Object[0]));
            }
        }
    }
}
