/*
 * Static helpers for the assistant data list pages. They pick the organization a tree list opens
 * on, resolve the app id for permission checks, work out which single assistant group a list is
 * limited to, collect the use organizations a calling form passes in, and build an id filter on
 * assistant groups for F7 lists. Most methods try their sources in a fixed order and stop at the
 * first usable value. Group resolution walks the list's QFilters, including nested ones, and turns
 * any collected group numbers into ids with one query. The F7 filter runs two queries:
 * organization structure rows of the use organization, then groups created in the matching control
 * views.
 */
package kd.bos.form.plugin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class AssistantLisUtil {
    private static final Log LOGGER = LogFactory.getLog(AssistantLisUtil.class);
    private static final String ENTITY_ASSISTANT_DATA = "bos_assistantdata_detail";
    private static final String ENTITY_ASSISTANT_GROUP = "bos_assistantdatagroup";
    private static final String PARA_ASSISTANT_TYPE_ID = "prop_assistant_type_id";
    private static final String PROP_GROUP = "group";
    private static final String PROP_GROUP_ID = PROP_GROUP + ".id";
    private static final String PROP_GROUP_NUMBER = PROP_GROUP + ".number";
    private static final String VIEW_ID = "view.id";
    private static final String CREATE_ORG_NUMBER = "createorg.number";
    private static final String CTRL_VIEW_ID = "ctrlview.id";

    /**
     * Returns true only when the permission service answers exactly 1. The check uses the current
     * user, the given organization, the app resolved from the plugin's view and the entity, and
     * any other answer counts as no permission.
     */
    public static boolean validateUserPerm(AbstractFormPlugin plugin, String permItem, Long createOrg, String entity) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), createOrg, getAppId(entity, plugin), entity, permItem) == 1;
    }

    /**
     * 树列表默认选中的组织
     */
    public static String getCreateOrg(StandardTreeListPlugin plugin) {
        // 先从页面缓存中获取，加载页面时使用
        String createOrg = plugin.getPageCache().get("createOrg");
        // A non-blank cached value wins, so once the page has stored an organization, later calls
        // skip the permission and org lookups.
        if (StringUtils.isNotBlank(createOrg)) {
            return createOrg;
        }

        // 获取有查看权限的组织
        List<Long> hasPermOrgIds = getAssistantQueryPermissionOrgId(plugin);
        long loginOrg = RequestContext.get().getOrgId();
        if (!CollectionUtils.isEmpty(hasPermOrgIds)) {
            // The login organization is preferred when the user may view it; otherwise the first
            // permitted id is used, in whatever order the permission service returned them.
            if (hasPermOrgIds.contains(loginOrg)) {
                return String.valueOf(loginOrg);
            }
            return hasPermOrgIds.get(0).toString();
        }

        // 查找启用的业务单元
        List<Long> allOrgId = OrgUnitServiceHelper.getAllOrg("15");
        if (!CollectionUtils.isEmpty(allOrgId) && !allOrgId.contains(loginOrg)) {
            return allOrgId.get(0).toString();
        }
        // Reached when that list is empty or already holds the login organization, so the login id
        // is returned even though no view permission was found.
        return String.valueOf(loginOrg);
    }

    public static List<Long> getAssistantQueryPermissionOrgId(StandardTreeListPlugin plugin) {
        long userId = RequestContext.get().getCurrUserId();
        String appId = getAppId(ENTITY_ASSISTANT_DATA, plugin);
        // Only the explicit organization list of the permission result is returned; getCreateOrg
        // treats an empty result as having no permitted organization.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userId, appId, ENTITY_ASSISTANT_DATA,
                "47150e89000000ac");
        return result.getHasPermOrgs();
    }

    /**
     * 判断组是否集中维护
     * @param assistantGroupId 当前点击的组ID
     */
    public static boolean isGroupControl(long assistantGroupId) {
        DynamicObject groupDynamicObject = BusinessDataServiceHelper.loadSingle(assistantGroupId, ENTITY_ASSISTANT_GROUP);
        // A group that does not load counts as not centrally controlled rather than raising an
        // error.
        return null != groupDynamicObject && groupDynamicObject.getBoolean("isgroupcontrol");
    }

    /**
     * The app number on the plugin's form show parameters is mapped to an app id. If that lookup
     * throws, the entity metadata's app id is used instead. If the view has no app number at all,
     * null is returned and the metadata is not consulted.
     */
    private static String getAppId(String entity, AbstractFormPlugin plugin) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appNumber = plugin.getView().getFormShowParameter().getAppId();
        String appid = null;
        if (!StringUtils.isBlank(appNumber)) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appid = met.getAppId();
            }
        }
        return appid;
    }


    /**
     * 根据视图id获取到组织树的根节点ID
     * @param viewId 视图id
     */
    public static Long getRootOrgIdByView(Long viewId) {
        // Node id 0 together with the view id asks the org service for the root node of that
        // view's tree. When the returned map is empty, the global root organization is used
        // instead.
        OrgTreeParam orgTreeParam = new OrgTreeParam();
        orgTreeParam.setId(0L);
        orgTreeParam.setOrgViewId(viewId);
        Map<String, Object> rootNodeMap = OrgUnitServiceHelper.getTreeRootNodeMapById(orgTreeParam);
        if (!CollectionUtils.isEmpty(rootNodeMap)) {
            return (Long) rootNodeMap.get("id");
        }
        return OrgUnitServiceHelper.getRootOrgId();
    }

    static String getGroupId(ListShowParameter parameter) {

        // Sources are checked in order: the prop_assistant_type_id custom parameter, then the
        // group custom parameter, then the list filters. The first non-blank parameter is returned
        // as text without checking that such a group exists.
        Object group = parameter.getCustomParam(PARA_ASSISTANT_TYPE_ID);
        if (StringUtils.isNotBlank(group)) {
            return group.toString();
        }
        group = parameter.getCustomParam(PROP_GROUP);
        if (StringUtils.isNotBlank(group)) {
            return group.toString();
        }

        List<QFilter> filters = parameter.getListFilterParameter().getQFilters();
        return parsingGroupFromFilter(filters);
    }

    /**
     * A group id is returned only when the filters pin down exactly one group. Two or more ids
     * give null at once. One id with no numbers is returned without a query. Otherwise the numbers
     * are looked up and their ids merged with any collected id. For example, group.id = 5 plus
     * group.number = "A" resolving to id 5 gives "5", while "A" resolving to 6 gives null. With
     * nothing collected, the query still runs on an empty number set and the result is null.
     */
    private static String parsingGroupFromFilter(List<QFilter> filters) {
        Set<Long> groupIds = new HashSet<>(1);
        Set<String> groupNums = new HashSet<>(1);
        filters.forEach(f -> parsingAttributeValue(f, groupIds, groupNums));
        if (groupIds.size() > 1) {
            return null;
        }
        if (groupNums.isEmpty() && groupIds.size() == 1) {
            return groupIds.iterator().next().toString();
        }
        QFilter[] groupFilters = {new QFilter("number", QCP.in, groupNums)};
        DataSet ds = ORM.create().queryDataSet(AssistantLisUtil.class.getName(),
                ENTITY_ASSISTANT_GROUP, "id", groupFilters);
        try {
            // The data set is closed in finally so its cursor is released even when reading a row
            // throws.
            ds.forEach(r -> groupIds.add(r.getLong("id")));
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return groupIds.size() == 1 ? groupIds.iterator().next().toString() : null;
    }

    /**
     * Values are taken from a filter whose property is group or group.id (as ids) or group.number
     * (as numbers), matched ignoring case, and whose operator is equals or in; anything else is
     * ignored. An in value may be any Iterable or array, and its null elements are skipped.
     */
    private static void parsingAttributeValue(QFilter filter, Set<Long> groupIds, Set<String> groupNums) {
        if (null == filter) return;
        String property = filter.getProperty();
        Object value = filter.getValue();
        String cp = filter.getCP();
        try {
            if ((PROP_GROUP.equalsIgnoreCase(property) || PROP_GROUP_ID.equalsIgnoreCase(property))) {
                if (QCP.equals.equals(cp)) {
                    // A null or non-numeric value throws here. The catch below logs it, keeps
                    // elements already added and still lets nested filters be visited.
                    groupIds.add(Long.valueOf(value.toString()));
                } else if (QCP.in.equals(cp)) {
                    if (value instanceof Iterable) {
                        ((Iterable<?>) value).forEach(i -> {
                            if (null != i) groupIds.add(Long.valueOf(i.toString()));
                        });
                    } else if (value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            Object id = Array.get(value, i);
                            if (null != id) groupIds.add(Long.valueOf(id.toString()));
                        }
                    }
                }
            } else if (PROP_GROUP_NUMBER.equalsIgnoreCase(property)) {
                if (QCP.equals.equals(cp)) {
                    groupNums.add(value.toString());
                } else if (QCP.in.equals(cp)) {
                    if (value instanceof Iterable) {
                        ((Iterable<?>) value).forEach(i -> {
                            if (null != i) groupNums.add(i.toString());
                        });
                    } else if (value.getClass().isArray()) {
                        int length = Array.getLength(value);
                        for (int i = 0; i < length; i++) {
                            Object num = Array.get(value, i);
                            if (null != num) groupNums.add(num.toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("从过滤条件中解析分类ID异常...", e);
        }
        // Nested filters attached to this one are processed recursively with the same sets, so
        // conditions combined into one filter are collected too.
        filter.getNests(true).forEach(f -> parsingAttributeValue(f.getFilter(), groupIds, groupNums));
    }

    /**
     * 辅助资料维护列表界面使用：参数列表
     *
     * @param listShowParameter 列表界面
     * @param parentView        pc单据界面
     */
    static List<Long> getUseOrgIds(ListShowParameter listShowParameter, IFormView parentView) {
        // Sources are tried in order and the first that yields something wins. The order is: the
        // list's use organization ids, its single use organization id, an orgId custom parameter
        // on the parent form, then the parent model's createorg value. The list stays empty when
        // none applies.
        List<Long> useOrgIds = new ArrayList<>(10);

        if (!CollectionUtils.isEmpty(listShowParameter.getUseOrgIds())) {
            // 业务单元id
            for (Object useOrgIdObj : listShowParameter.getUseOrgIds()) {
                // Each element is converted through its text form, so Long, Integer or String ids
                // all become Long; a non-numeric element throws NumberFormatException.
                useOrgIds.add(Long.valueOf(String.valueOf(useOrgIdObj)));
            }
            return useOrgIds;
        }

        long useOrgId = listShowParameter.getUseOrgId();
        // Zero means no single use organization was set on the list.
        if (useOrgId != 0L) {
            // 业务单元
            useOrgIds.add(useOrgId);
            return useOrgIds;
        }

        // 从弹性域中获取
        Long flexUseOrgId = getUseOrgOnFlex(parentView);
        if (null != flexUseOrgId) {
            useOrgIds.add(flexUseOrgId);
            return useOrgIds;
        }

        // 从单据界面中获取
        Long billUseOrgId = getUseOrgFromParentView(parentView);
        if (null != billUseOrgId) {
            useOrgIds.add(billUseOrgId);
        }

        return useOrgIds;
    }

    /**
     * 从弹性域中获取
     */
    private static Long getUseOrgOnFlex(IFormView parentView) {
        if (null == parentView) {
            return null;
        }
        FormShowParameter parentFormShowParameter = parentView.getFormShowParameter();
        Object orgId = parentFormShowParameter.getCustomParam("orgId");
        if (Objects.nonNull(orgId)) {
            // The parameter is parsed from its text, so a non-numeric orgId throws.
            return Long.valueOf(orgId.toString());
        }
        return null;
    }


    /**
     * 从单据界面中获取
     */
    private static Long getUseOrgFromParentView(IFormView parentView) {
        if (null == parentView) {
            return null;
        }
        Map<String, IDataEntityProperty> allFields = parentView.getModel().getDataEntityType().getAllFields();
        // The field map is checked first, so createorg is read only when the parent entity
        // declares such a field.
        if (!CollectionUtils.isEmpty(allFields) && allFields.containsKey("createorg")) {
            Object createOrgObj = parentView.getModel().getValue("createorg");
            // The value may be a loaded organization object or a bare id; any other type,
            // including null, yields null.
            if (createOrgObj instanceof DynamicObject) {
                return ((DynamicObject) createOrgObj).getLong("id");
            }

            if (createOrgObj instanceof Long) {
                return (Long) createOrgObj;
            }
            return null;
        }
        return null;
    }

    /**
     * 获取F7辅助资料列表过滤条件
     */
    static QFilter getGroupF7ListFilter(ListShowParameter listShowParameter, IFormView parentView) {
        long useOrgId = getGroupF7ListUseOrgId(listShowParameter, parentView);
        // A result of 0 means no single use organization could be chosen, and the caller then gets
        // null, which adds no group restriction.
        if (useOrgId == 0) {
            return null;
        }
        // Used to split each organization long number into its segment numbers.
        String sep = OrgUnitServiceHelper.getOrgSeparation().getLongNumberSep();
        // 容纳数据的结构
        Set<String> createOrgNumbers = new HashSet<>(16);
        Map<Long, Set<String>> viewOrgMap = new HashMap<>(16);
        // 查询
        QFilter[] filters = {new QFilter("org", QCP.equals, useOrgId)};
        DataSet ds = QueryServiceHelper.queryDataSet(AssistantLisUtil.class.getName(),
                "bos_org_structure", "longnumber,view.id", filters,"",-1);
        try {
            for (Row row : ds) {
                String longNumber = row.getString("longnumber");
                if (StringUtils.isNotEmpty(longNumber)) {
                    Set<String> numbers = new HashSet<>(Arrays.asList(longNumber.split(sep)));
                    createOrgNumbers.addAll(numbers);
                    viewOrgMap.computeIfAbsent(row.getLong("view.id"), k -> new HashSet<>(16)).addAll(numbers);
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // 第二次查询
        filters = new QFilter[]{new QFilter(CTRL_VIEW_ID, QCP.in, viewOrgMap.keySet()),
                new QFilter(CREATE_ORG_NUMBER, QCP.in, createOrgNumbers)};
        Set<Long> groupIds = new HashSet<>(16);
        ds = QueryServiceHelper.queryDataSet(AssistantLisUtil.class.getName(), ENTITY_ASSISTANT_GROUP,
                "createorg.number, ctrlview.id, id", filters,"",-1);
        try {
            for (Row row : ds) {
                // The two in-conditions alone could pair a view with a number found only under
                // another view. A group is therefore kept only when its creating organization's
                // number occurs among the segments of its own control view.
                Set<String> numbers = viewOrgMap.get(row.getLong(CTRL_VIEW_ID));
                String number = row.getString(CREATE_ORG_NUMBER);
                if (!CollectionUtils.isEmpty(numbers) && numbers.contains(number)) {
                    groupIds.add(row.getLong("id"));
                }
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        // An empty id set is still returned as a filter rather than null.
        return new QFilter("id", QCP.in, groupIds);
    }

    /**
     * Returns 0 whenever no single organization can be chosen: no parameter, several use
     * organization ids, no parent view, or a missing or unusable createorg value. Any exception is
     * logged and also becomes 0. Unlike getUseOrgIds, it ignores the parent's orgId custom
     * parameter.
     */
    private static Long getGroupF7ListUseOrgId(ListShowParameter listShowParameter, IFormView parentView) {
        try {

            if (null == listShowParameter) {
                return 0L;
            }

            List<Long> useOrgIds = listShowParameter.getUseOrgIds();
            if (!CollectionUtils.isEmpty(useOrgIds)) {
                if (useOrgIds.size() == 1) {
                    Object orgId = useOrgIds.get(0);
                    return Long.valueOf(orgId.toString());
                }
                // Several use organizations yield 0, so the F7 list gets no group filter at all.
                return 0L;
            }

            long useOrgId = listShowParameter.getUseOrgId();
            if (0 != useOrgId) {
                return useOrgId;
            }

            if (null == parentView) {
                return 0L;
            }

            Map<String, IDataEntityProperty> allFields = new HashMap<>(16);
            IDataModel parentModel = parentView.getModel();
            allFields.putAll(parentModel.getDataEntityType().getAllFields());

            // createorg must be both declared and non-null before its value is inspected below.
            if (!allFields.containsKey("createorg") || parentModel.getValue("createorg") == null) {
                return 0L;
            }

            Object createOrg = parentModel.getValue("createorg");
            if (createOrg instanceof DynamicObject) {
                return ((DynamicObject) createOrg).getLong("id");
            }

            if (createOrg instanceof Long) {
                return (Long) createOrg;
            }
            return 0L;
        } catch (Exception e) {
            LOGGER.error("获取类别创建组织失败：", e);
        }
        return 0L;
    }


}
