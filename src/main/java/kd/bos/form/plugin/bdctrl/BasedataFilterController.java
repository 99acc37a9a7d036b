/*
 * Builds the query filters that limit which base data rows a list, dropdown, fuzzy search or F7
 * picker may show. The entity and its existing filters come from either a template tree or the
 * list show parameter, and the use orgs are merged from two parameters. The user's data permission
 * rule is always applied when the entity has an app id. After that, new-model entities only swap
 * their bitindex filter for a prepared one, while old-model entities get a use-range filter for
 * one or many orgs. A helper also checks whether another controller plugin is registered last.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasedataController;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.Plugin;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.TemplateTreePlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 基础资料过滤条件控制器 控制罗列（全部数据/我的使用）范围,下拉列表范围,弹出选择框范围
 */
public class BasedataFilterController extends AbstractBasedataController {

    /**
     * 控制单据基础资料字段F7的过滤范围
     */
    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        ListShowParameter listShowParameter = event.getListShowParameter();
        String entityNumber;
        List<QFilter> billListFilters;
        // A template tree source takes its entity from the tree's group property and its filters
        // from the tree filter parameter. Every other source uses the bill form id and the list
        // filter parameter.
        if (event.getSource() instanceof TemplateTreePlugin) {
            TemplateTreePlugin templateTreePlugin = (TemplateTreePlugin)event.getSource();
            TreeListModel treeListModel = (TreeListModel)templateTreePlugin.getTreeListView().getTreeModel();
            BasedataEntityType entityType = treeListModel.getGroupProp().getEntityType();
            entityNumber = entityType.getName();
            billListFilters = listShowParameter.getTreeFilterParameter().getQFilters();
        } else {
            entityNumber = listShowParameter.getBillFormId();
            billListFilters = listShowParameter.getListFilterParameter().getQFilters();
        }
        // With no entity number, no filter is added at all.
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }

        // All later metadata, permission and service lookups use this entity type id, not the form
        // number.
        String entityType = FormMetadataCache.getFormConfig(entityNumber).getEntityTypeId();

        List<Long> orgIdList = getUseOrgIds(listShowParameter);
        if (CollectionUtils.isEmpty(orgIdList)) {

            // When there is no use org, list sources get no filter at all. Other sources get the
            // default filter built with a null org.
            if (event.getSourceEnum() != BasedataControllerSourceEnum.LIST) {
                QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityType, null);
                if (null != filter) {
                    event.addQFilter(filter);
                }
            }
            return;
        }

        // 获取当前登录用户
        QFilter dataPermissionFilter = null;
        long userId = RequestContext.get().getCurrUserId();

        MainEntityType met = EntityMetadataCache.getDataEntityType(entityType);
        // The permission rule is requested only when the entity metadata and its app id exist. The
        // lookup flag goes in through the custom parameter map.
        if (null != met && null != met.getAppId()) {
            String appId = met.getAppId();
            PermissionService service = ServiceFactory.getService(PermissionService.class);
            Map<String, Object> customParam = new HashMap<>(16);
            customParam.put("isLookUp", listShowParameter.isLookUp());
            dataPermissionFilter = service.getDataRuleWithoutDim(userId, appId, entityType,
                "47150e89000000ac", orgIdList, customParam);
        }

        // New-model entities return here, so they never get the use-range filter below. Only
        // BillList with F7 and BasedataEdit with FUZZY adjust existing filters, and the fuzzy case
        // is skipped when another controller plugin runs last.
        if (BaseDataCommonService.isNewModel(entityType)) {
            BasedataControllerSourceEnum sourceEnum = event.getSourceEnum();
            Object source = event.getSource();
            if (source instanceof BillList && sourceEnum == BasedataControllerSourceEnum.F7) {
                setBillListFilterOnNewModel(event, listShowParameter);
            } else if (source instanceof BasedataEdit && sourceEnum == BasedataControllerSourceEnum.FUZZY
                && !hasBusinessControlPlugin(met, entityType)) {
                setBaseDataEditFilterOnNewModel((BasedataEdit)source, listShowParameter, entityType, orgIdList);
            }
            if (dataPermissionFilter != null) {
                event.getQfilters().add(dataPermissionFilter);
            }
            return;
        }

        if (null != dataPermissionFilter) {
            event.addQFilter(dataPermissionFilter);
        }
        
        // 校验单据中的基础资料过滤是否有"可以使用"，如果有不执行基础资料默认过滤
        if (!CollectionUtils.isEmpty(billListFilters)) {
            for (QFilter qfilter : billListFilters) {
                if (null == qfilter) {
                    continue;
                }
                // The check is indexOf > 0, so a match at the very start of the filter text is
                // ignored. Returning here still keeps the permission filter added above.
                if (qfilter.toString().indexOf("_U") > 0) {
                    return;
                }
            }
        }

        QFilter baseDataUseRangefilter;
        // One org uses the single-org overload. For several orgs, duplicates are removed unless
        // the custom parameter isRemoveDuplicate is "0" or the entity is a tree type. For example,
        // a missing parameter on a non-tree entity gives true, and "0" gives false.
        if (orgIdList.size() == 1) {
            baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, orgIdList.get(0));
        } else {
            String isRemoveDupParam = (String)listShowParameter.getCustomParam("isRemoveDuplicate");
            boolean isRemoveDup = !"0".equals(isRemoveDupParam) && !BaseDataCommonService.isTreeType(entityType);
            baseDataUseRangefilter = BaseDataServiceHelper.getBaseDataFilter(entityType, orgIdList, isRemoveDup);
        }
        if (baseDataUseRangefilter != null) {
            event.addQFilter(baseDataUseRangefilter);
        }
    }

    /*
     * 最后一个基础资料控制插件不是本类时返回 true
     */
    private boolean hasBusinessControlPlugin(MainEntityType met, String entity) {
        // Returns true only for a BasedataEntityType whose entity is an other-master-id type and
        // that has at least two controller plugins, the last of which is not this class. For
        // example, the list [A, this] gives false and [this, B] gives true. With a single plugin
        // it is always false.
        if (met instanceof BasedataEntityType && BaseDataCommonService.isOtherMasterIdType(entity)) {
            List<Plugin> plugins = ((BasedataEntityType)met).getBasedataControllersProp();
            if (plugins != null && plugins.size() > 1) {
                Plugin plugin = plugins.get(plugins.size() - 1);
                return null != plugin && !Objects.equals(plugin.getClassName(), this.getClass().getName());
            }
        }
        return false;
    }

    /**
     * 在新模式下设置BaseDataEdit控件模糊搜索过滤条件
     */
    private void setBaseDataEditFilterOnNewModel(BasedataEdit baseDataEdit, ListShowParameter parameter, String entity,
        List<Long> orgIds) {
        QFilter searchFilter = baseDataEdit.getSearchFilter();
        // 过滤为空或者包含多个使用组织，则不执行替换逻辑
        if (null == searchFilter || orgIds.size() > 1) {
            return;
        }
        Long orgId = orgIds.get(0);

        // Only the first list filter whose property contains bitindex is removed. The lookup
        // filter built from the one org and the search filter is added only when such a removal
        // happened.
        ListFilterParameter filterParameter = parameter.getListFilterParameter();
        Iterator<QFilter> iterator = filterParameter.getQFilters().iterator();
        boolean executeRemove = false;
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (null == filter) {
                continue;
            }
            String property = filter.getProperty();
            if (null != property && property.contains("bitindex")) {
                iterator.remove();
                executeRemove = true;
                break;
            }
        }
        if (executeRemove) {
            filterParameter.getQFilters().add(BaseDataServiceHelper.getLookUpListFilter(entity, orgId, searchFilter));
        }
    }

    /**
     * 在新模式下设置基础资料BillList控件的过滤条件
     */
    private void setBillListFilterOnNewModel(BaseDataCustomControllerEvent event, ListShowParameter parameter) {
        // Removes at most the first bitindex filter from the event's own list. This removal
        // happens even when no replacement parameter is present.
        List<QFilter> filters = event.getQfilters();
        Iterator<QFilter> iterator = filters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();
            if (null == filter) {
                continue;
            }
            String property = filter.getProperty();
            if (null != property && property.contains("bitindex")) {
                iterator.remove();
                break;
            }
        }
        Object searchMark = parameter.getCustomParam("bd_list_common_search");
        // The search mark is cast to Boolean, so a non-Boolean value throws. When the mark is
        // true, the common-search filter key replaces the default use filter key.
        boolean isCommonSearch = null != searchMark && (Boolean)searchMark;
        String filterKey =
            isCommonSearch ? "bd_list_common_search_filter" : "bd_use_filter_default";
        Object useRangParam = parameter.getCustomParam(filterKey);
        if (null != useRangParam) {
            // A string value is treated as a serialized QFilter and rebuilt. Any other value is
            // cast directly, so an object of another type throws ClassCastException.
            if (useRangParam instanceof String) {
                filters.add(QFilter.fromSerializedString(useRangParam.toString()));
            } else {
                filters.add((QFilter)useRangParam);
            }
        }
    }

    /**
     * 进入基础资料页面的使用组织
     */
    private List<Long> getUseOrgIds(ListShowParameter listShowParameter) {
        // Each element of the list is converted through its string form into a Long. The single
        // useOrgId is added unless it is 0. The set drops duplicates, so [100, 100] plus 200 gives
        // two ids, and the returned order is not defined.
        List<Long> useOrgIds = listShowParameter.getUseOrgIds();
        Set<Long> orgIds;
        if (useOrgIds == null) {
            orgIds = new HashSet<>(1);
        } else {
            orgIds = useOrgIds.stream().map(v -> {
                return Long.valueOf(String.valueOf(v));
            }).collect(Collectors.toSet());
        }
        long useOrgId = listShowParameter.getUseOrgId();
        if (0 != useOrgId) {
            orgIds.add(useOrgId);
        }
        return new ArrayList<>(orgIds);
    }
}
