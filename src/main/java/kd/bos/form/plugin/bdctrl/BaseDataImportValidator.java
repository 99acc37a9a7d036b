/*
 * Checks imported rows of tree-shaped base data against their parent record before each row is
 * saved. The package-private constructor scans all source rows once, turns each parent reference
 * into a typed ParentPro key, and runs one batch query per create org through analyzeParent to
 * fill parentMap. importNewDataValidate then handles one row at a time. Its getParentData reads
 * parentMap first and queries singly on a miss. The row is cancelled with a message when the
 * parent is missing, disabled, owned by another create org under ctrlstrategy 5 or 6, or has child
 * or custom records in that org. Non-tree entities skip all of it.
 */
package kd.bos.form.plugin.bdctrl;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 导入相关校验类
 */
public class BaseDataImportValidator {

    private static final String PROJECT_NAME = "bos-bd-formplugin";

    private static final String PARENT = "parent";

    /**
     * 基础资料标识
     */
    private String entity;
    /**
     * 基础资料是否为树形界面
     */
    private boolean isTreeType;
    /**
     * 父级资料缓存
     */
    private Map<ParentPro, DynamicObject> parentMap = new HashMap<>(16);

    /**
     * 已经废弃
     */
    @Deprecated
    public BaseDataImportValidator(BeforeImportDataEventArgs event) {
    }

    /**
     * Prefetches parents so that per-row validation rarely needs its own query. A row is skipped
     * if it lacks a parent or createorg map, a usable import property, an org id or a property
     * value. It is also skipped if its value fails conversion, such as an unparsable date. Skipped
     * rows fall back to a single query in getParentData. Values are grouped by create org because
     * analyzeParent searches within one org's use range.
     */
    BaseDataImportValidator(InitImportDataEventArgs e, String entity) {
        this.entity = entity;
        // isTreeType gates both this prefetch and importNewDataValidate, so for a non-tree entity
        // parentMap stays empty.
        this.isTreeType = BaseDataCommonService.isTreeType(entity);
        if (!isTreeType) {
            return;
        }
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entity);
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Map<Long, Set<ParentPro>> orgParentMap = new HashMap<>(sourceDataList.size());

        for (Map<String, Object> dataJson : sourceDataList) {
            Map<String, Object> createOrgJson = (Map<String, Object>) dataJson.get("createorg");
            Object parentJson = dataJson.get(PARENT);
            if (parentJson == null || createOrgJson == null) {
                continue;
            }
            String importProp = getImportDataProp(parentJson);
            Object orgId = createOrgJson.get("id");
            if (StringUtils.isBlank(importProp) || StringUtils.isBlank(orgId)) {
                continue;
            }

            Object propValue = ((Map<String, Object>) parentJson).get(importProp);
            // Parsing through toString accepts an org id given either as a number or as a digit
            // string.
            Long createOrgId = Long.valueOf(orgId.toString());
            if (null == propValue) {
                continue;
            }
            // The value is converted with the property's own type so that ParentPro keys and later
            // comparisons match the Java type that queries return.
            DynamicProperty fieldProperty = dt.getProperty(importProp);
            try {
                Object v = getImportFieldValue(propValue, importProp, fieldProperty);
                // A HashSet per org drops duplicate references; ten rows all under number A in org
                // 1 yield one key and one query value.
                orgParentMap.computeIfAbsent(createOrgId, k -> new HashSet<>(16))
                        .add(new ParentPro(importProp, v, createOrgId));
            } catch (Exception ex) {
                continue;
            }
        }
        if (orgParentMap.isEmpty()) {
            return;
        }
        String mIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);
        for (Map.Entry<Long, Set<ParentPro>> entry : orgParentMap.entrySet()) {
            analyzeParent(mIdPropName, entry.getValue(), entry.getKey());
        }
    }

    /**
     * 支持从excel中导入基础资料数据时校验逻辑
     *
     * @param entity 导入的表单标识
     */
    @Deprecated
    public void importValidate(String entity) {
    }

    /**
     * 处理导入前校验
     *
     * @param event    导入事件参数
     * @param createOrg 表单配置的创建组织
     */
    void importNewDataValidate(BeforeImportDataEventArgs event, Long createOrg) {
        // 非树形界面资料校验直接跳过
        if (!this.isTreeType) {
            return;
        }
        String entity = this.entity;

        // Checks run in a fixed order and stop at the first failure, so a row gets at most one
        // cancel message.
        Map<String, Object> dataJson = event.getSourceData();

        Object createOrgJson = dataJson.get("createorg");

        Object parentJson = dataJson.get(PARENT);
        if (parentJson == null || createOrgJson == null) {
            return;
        }
        Object number = dataJson.get("number");
        // String.valueOf turns a missing number into the text "null" in the message instead of
        // throwing.
        String nb = String.valueOf(number);

        // 编码非必填， 只有导入字段属性存在时进行验证
        String importProp = getImportDataProp(parentJson);
        // If the chosen property's value is null, the row passes with no parent checks. If no
        // property can be chosen, getParentData returns null and the row is cancelled below.
        if (!StringUtils.isBlank(importProp)) {
            Object propValue = ((Map<String, Object>) parentJson).get(importProp);
            if (null == propValue) {
                return;
            }
        }

        // 获取上级资料
        DynamicObject parent = getParentData(parentJson, createOrg, entity);

        if (parent == null) {
            event.setCancel(true);
            // Names the failing reference; number=A01 gives "number=A01" as the first placeholder.
            String prentTip = importProp + "=" + ((Map<String, Object>) parentJson).get(importProp);

            event.setCancelMessage(String.format(
                    ResManager.loadKDString("上级“%1$s”下“编码=%2$s”的下级资料导入不成功。可能的原因是："
                                    + "1、上级编码不正确；"
                                    + "2、不符合上级基础资料字段查询条件；"
                                    + "3、该上级基础资料在使用组织或者其下级组织中不存在或没有使用权限。",
                            "BaseDataImportValidator_1", PROJECT_NAME, new Object[0]),
                    prentTip, nb));
            return;
        }
        String parentNumber = parent.getString("number");

        boolean enable = parent.getBoolean("enable");
        if (!enable) {
            event.setCancel(true);
            event.setCancelMessage(String.format(ResManager.loadKDString(
                    "上级%1$s：该数据被禁用，请先启用再新增下级明细。", "BaseDataImportValidator_0", PROJECT_NAME,
                    new Object[0]), parentNumber));
            return;
        }

        // 增加新创建行组织与上级行组织比较
        String ctrlStrategy = parent.getString("ctrlstrategy");
        // For ctrlstrategy values 5 and 6 every level must share one create org. The parent's
        // createorg is therefore compared with the createOrg argument, not with the row's own
        // createorg value.
        if ("6".equals(ctrlStrategy) || "5".equals(ctrlStrategy)) {
            Long parentOrg = BaseDataCommonService.getLongPropertyFromDynamicObject(parent, "createorg");
            if (!parentOrg.equals(createOrg)) {
                event.setCancel(true);
                event.setCancelMessage(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。",
                        "BaseDataTreeListPlugin_1", PROJECT_NAME, new Object[0]));
                return;
            }
        }

        // 校验上级在创建组织下是否存在下级资料或个性化记录
        if (TreeBaseDataCommonService.isAssignUnDetail(entity)) {
            return;
        }
        BaseDataCustomService service = new BaseDataCustomService(entity);
        // The row is refused only when getCustomOrgInfo returns a non-empty org-id-to-name map and
        // versioning is off for the entity.
        Map<Long, String> customOrgInfo = service.getCustomOrgInfo(parent, createOrg);
        if (!CollectionUtils.isEmpty(customOrgInfo) && !BaseDataBusinessServiceUtils.isEnableVersion(entity)) {
            event.setCancel(true);
            // Only one org is named: the first value in the map's iteration order.
            String orgName = new ArrayList<>(customOrgInfo.values()).get(0);
            event.setCancelMessage(String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。",
                    "BaseDataImportValidator_2", PROJECT_NAME, new Object[0]), parentNumber, orgName));
        }
    }

    /**
     * 获取导入属性值
     *
     * @param value         导入数据
     * @param field         属性名
     * @param fieldProperty 属性
     * @return 属性Java值
     * @throws ParseException 日期解析失败
     */
    static Object getImportFieldValue(Object value, String field, DynamicProperty fieldProperty) throws ParseException {
        // Converts a raw import value into the type the property holds, for use both as a query
        // value and as a ParentPro key. The first matching branch wins. A null value yields the
        // property's default value, and a multi-language map is flattened through LocaleString.
        // Unlisted types pass through unchanged. Parse errors propagate, and the callers then drop
        // the value.
        Object fieldValue = null;
        if (value == null) {
            fieldValue = fieldProperty.getDefaultValue();
        } else if (fieldProperty instanceof MuliLangTextProp) {
            fieldValue = LocaleString.fromMap((Map) value).toString();
        } else if (fieldProperty instanceof TimeProp) {
            fieldValue = TimeProp.timeToSecond(value.toString(), field);
        }
        // 该中判断为适配doubel型比如大整数尾数是0的情况
        else if (fieldProperty instanceof DecimalProp && (value instanceof String)) {
            // Normalising the scale makes equal amounts produce equal keys: "100.00" strips to
            // 1E+2, prints as "100" and is rebuilt with scale 0, so it equals and hashes like the
            // input "100".
            fieldValue = new BigDecimal(new BigDecimal((String) value).stripTrailingZeros().toPlainString());
        } else if ((fieldProperty instanceof DateTimeProp) && !(value instanceof Date)) {
            DateFormat sdf = ((DateTimeProp) fieldProperty).getDateFormat();
            fieldValue = sdf.parse(value.toString());
        } else if (fieldProperty instanceof LongProp && !(value instanceof Long)) {
            // Any non-Long, such as an Integer or a digit string, is converted through its text;
            // "12.0" throws NumberFormatException here.
            fieldValue = Long.valueOf(value.toString());
        } else {
            fieldValue = value;
        }
        return fieldValue;
    }

    /**
     * 数据对比
     *
     * @param in 导入值
     * @param db 查询数据库的值
     * @return 是否相同
     */
    static boolean equals(Object[] in, Object[] db) {
        // Compares two arrays element by element and lets numbers of different types match by
        // value. For example, {12L} and {BigDecimal 12.00} fail Objects.equals, but 12 compareTo
        // 12.00 is 0, so the arrays match. Two null references match, a single null does not, and
        // arrays of different lengths never match.
        if (in == db) {
            return true;
        }

        if (in == null || db == null) {
            return false;
        }

        int length = in.length;
        if (db.length != length) {
            return false;
        }

        for (int i = 0; i < length; i++) {
            Object inItem = in[i];
            Object dbItem = db[i];
            if (!Objects.equals(inItem, dbItem)) {
                // 数值类型按数值大小比较
                if ((inItem instanceof Number) && (dbItem instanceof Number)) {
                    BigDecimal va = new BigDecimal(inItem.toString());
                    BigDecimal vb = new BigDecimal(dbItem.toString());
                    if (va.compareTo(vb) != 0) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 查询父级数据并缓存
     */
    private void analyzeParent(String mIdPropName, Set<ParentPro> parentPros, Long orgId) {
        // Loads, in one query, every referenced parent within orgId's use range and caches each
        // match. Value groups per property are ORed; number [A, B] and id [5] give "number in (A,
        // B) or id in (5)".
        Map<String, List<Object>> proValues = new HashMap<>(16);
        // 按导入属性分组收集属性值
        parentPros.forEach(pro -> proValues.computeIfAbsent(pro.importPro, k -> new ArrayList<>(10)).add(pro.value));
        QFilter filter = null;
        for (Map.Entry<String, List<Object>> proEn : proValues.entrySet()) {
            if (null == filter) {
                filter = new QFilter(proEn.getKey(), "in", proEn.getValue());
                continue;
            }
            filter = filter.or(new QFilter(proEn.getKey(), "in", proEn.getValue()));
        }

        // The import properties are added to the selection so that parent.get(importPro) below can
        // read the value being matched.
        Set<String> selectFields = new HashSet<String>(Arrays.asList("id", "number"
                , "createorg", "ctrlstrategy", "status", "enable"
                , mIdPropName));
        selectFields.addAll(proValues.keySet());
        DynamicObjectCollection parents = BaseDataServiceHelper.queryBaseData(entity, orgId, filter,
                String.join(",", selectFields));
        // When nothing is found, nothing is cached, and each row of this org falls back to a
        // single query.
        if (CollectionUtils.isEmpty(parents)) {
            return;
        }

        // Each key takes the first returned parent whose value matches under the numeric-tolerant
        // equals; keys with no match stay out of parentMap.
        for (ParentPro parentPro : parentPros) {
            for (DynamicObject parent : parents) {
                boolean equals = equals(new Object[]{parentPro.value}, new Object[]{parent.get(parentPro.importPro)});
                if (equals) {
                    parentMap.put(parentPro, parent);
                    break;
                }
            }
        }
    }

    /**
     * Picks the property that identifies the parent: an explicit importprop wins, then id, number
     * and name in that order. A map with none of them yields null.
     */
    private String getImportDataProp(Object data) {
        Map<String, Object> parent = (Map<String, Object>) data;
        if (parent.containsKey("importprop")) {
            return (String) parent.get("importprop");
        } else if (parent.containsKey("id")) {
            return "id";
        } else if (parent.containsKey("number")) {
            return "number";
        } else if (parent.containsKey("name")) {
            return "name";
        }
        return null;
    }

    /**
     * 根据导入的父级数据过滤得到父级资料
     *
     * @param parent  父级导入数据
     * @param orgId   创建组织
     * @param entity  基础资料标识
     * @return 父级资料
     */
    private DynamicObject getParentData(Object parent, Long orgId, String entity) {
        // A prefetched parent is found only when orgId equals the create org it was grouped under,
        // because the org is part of the key.
        String importProp = getImportDataProp(parent);
        if (StringUtils.isBlank(importProp)) {
            return null;
        }
        Object propValue = ((Map<String, Object>) parent).get(importProp);
        if (null == propValue) {
            return null;
        }
        // parentPro is null when conversion throws; the parent is then queried with the raw value,
        // and nothing is cached.
        ParentPro parentPro = getParentPro(importProp, propValue, orgId);

        DynamicObject cacheParent;
        if (null != parentPro && null != (cacheParent = parentMap.get(parentPro))) {
            return cacheParent;
        }

        String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(entity);

        QFilter filter = new QFilter(importProp, "=", propValue);
        // The use-range filter limits the lookup to parents available to orgId; the caller treats
        // a null result as a missing parent.
        QFilter useRangeFiler = BaseDataServiceHelper.getBaseDataFilter(entity, orgId);
        String selectProperties = "id,number,createorg,ctrlstrategy,status,enable," + masterIdPropName;
        QFilter[] filters = {useRangeFiler, filter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entity, selectProperties, filters);

        if (null != parentPro) {
            // A stored null still reads as a miss, so a reference found nowhere is queried again
            // for each row that uses it.
            parentMap.put(parentPro, dynamicObject);
        }
        return dynamicObject;
    }

    /**
     * Builds the cache key with the same conversion as the constructor, so "100.00" for a decimal
     * property hits the key prefetched from "100". Returns null when conversion throws.
     */
    private ParentPro getParentPro(String importProp, Object propValue, Long createOrgId) {
        MainEntityType dt = EntityMetadataCache.getDataEntityType(this.entity);
        DynamicProperty fieldProperty = dt.getProperty(importProp);
        try {
            Object v = getImportFieldValue(propValue, importProp, fieldProperty);
            return new ParentPro(importProp, v, createOrgId);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * 父级资料的缓存主键
     */
    private static class ParentPro {
        private String importPro;
        private Object value;
        private Long useOrgId;

        ParentPro(String importPro, Object value, Long useOrgId) {
            this.importPro = importPro;
            this.value = value;
            this.useOrgId = useOrgId;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ParentPro)) {
                return false;
            }
            ParentPro pro = (ParentPro) obj;
            // All three fields must match, and value equality is type- and scale-sensitive; this
            // is why values are converted before keys are built.
            return (this == obj) || Objects.equals(importPro, pro.importPro)
                    && Objects.equals(value, pro.value)
                    && Objects.equals(useOrgId, pro.useOrgId);
        }

        @Override
        public int hashCode() {
            int hashcode = 1;
            hashcode = 31 * hashcode + (importPro == null ? 0 : importPro.hashCode());
            hashcode = 31 * hashcode + (value == null ? 0 : value.hashCode());
            // An org id of 0 hashes like null, which still gives equal keys equal hashes.
            hashcode = 31 * hashcode + ((useOrgId == null || useOrgId == 0L) ? 0 : useOrgId.hashCode());
            return hashcode;
        }
    }
}
