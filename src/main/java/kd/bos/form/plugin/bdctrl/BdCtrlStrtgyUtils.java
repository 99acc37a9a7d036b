/*
 * Applies a base-data control strategy to a form view. setVisibleByBdCtrlStrtgy fetches the share
 * and update rule for an entity and organization, hides fields that are not shared, and disables
 * every property, entry and entry-bound operation. In edit status it then re-enables the fields
 * the rule allows to be updated and, when entry field rule control is on, hands row-level locking
 * to enableEntryProp. collectEntryProp and collectOperateKeys gather the entry and operation names
 * that the disabling covers. setListVisibleByBdCtrlStrtgy reads the strategy entity directly to
 * hide list fields. trimFieldNumber reduces dotted names to the last segment.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bd.pojo.BaseDataFieldRuleDTO;
import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class BdCtrlStrtgyUtils {

	public static final String ENTITY_BASEDATAVIEW = "bd_basedataview";
	public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";
	public static final String ENTRY_ORGSTRTGY = "entryentity";
	public static final String SUBENTRY_FIELDSTRTGY = "subentry_fieldstrtgy";
	public static final String ENTITY_ORG_VIEW = "bos_org_viewschema";

	public static final String PROP_BASEDATA = "basedata";
	public static final String PROP_BASEDATAVIEW = "basedataview";
	public static final String PROP_CREATEORG = "createorg";
	public static final String PROP_FIELDNUMBER = "fieldnumber";
	public static final String PROP_FIELDNAME = "fieldname";
	public static final String PROP_ISALLOWSHARE = "isallowshare";
	public static final String PROP_ISALLOWUPDATE = "isallowupdate";
	public static final String PROP_ID = "id";

	/**
	 * 获得基础资料管控策略字段列表，整合后可见控制。
	 */
	@Deprecated
	public static void getShareInfoFromBdCtrlStrtgy(String baseData, Long orgId,
													Map<String, Boolean> mapShare,
													Map<String, Boolean> mapUpdate){
		CtrlStrategyConfigService service = new CtrlStrategyConfigService();
		BaseDataFieldRuleDTO rule = service.getFieldRule(baseData, orgId);
		// putAll overwrites any entries the caller's maps already hold for the same field keys.
		mapShare.putAll(rule.getShare());
		mapUpdate.putAll(rule.getUpdate());
	}

	/**
	 * 取字段名中最后一个.之后的部分
	 * @param pFieldNumber 字段名
	 * @return 去除前缀后的字段
	 */
	public static String trimFieldNumber(String pFieldNumber) {
		// For example, "entryentity.qty" becomes "qty", and a name without a dot is returned
		// unchanged; a null argument throws NullPointerException.
		int lastDotIndex = pFieldNumber.lastIndexOf('.');
		if (lastDotIndex != -1) {
			pFieldNumber = pFieldNumber.substring(lastDotIndex + 1);
		}
		return pFieldNumber;
	}

	/**
	 * 根据策略设置不可见字段、不可编辑字段；
	 * 单据编号不属于策略管控字段，也由本方法处理。
	 * @param baseData 基础资料实体标识
	 * @param orgId 组织id
	 * @param fv 表单视图
	 * @param status 表单状态
	 * @return true -- 有符合的数据, false -- 没有符合的数据
	 */
	public static boolean setVisibleByBdCtrlStrtgy(String baseData, Long orgId,
												   IFormView fv, OperationStatus status) {
		CtrlStrategyConfigService service = new CtrlStrategyConfigService();
		BaseDataFieldRuleDTO rule = service.getFieldRule(baseData, orgId);
		rule.sanitizePropName();
		Map<String, Boolean> mapShare = rule.getShare();

		// With no share rules, only the number field is locked and nothing else on the view is
		// touched.
		if (mapShare.isEmpty()) {
			// 这种情况下：视图不符合 理应屏蔽单据编码
			fv.setEnable(false, new String[]{
					"number"
			});
			return false;
		}

		// 先根据共享不可见的字段来设置不可见。
		for (Map.Entry<String, Boolean> entry : mapShare.entrySet()) {
			// Only an explicit FALSE hides a field; TRUE or null values leave it as it is.
			if (Boolean.FALSE.equals(entry.getValue())) {
				fv.setVisible(false, new String[]{trimFieldNumber(entry.getKey())});
			}
		}

		// 根据更新不可编辑的字段，设置只读
		Map<String, Boolean> mapUpdate = rule.getUpdate();
		// 需要禁用掉的字段属性
		Set<String> propNames = new HashSet<>(16);
		// 分录对应的唯一字段
		Map<String, String> uniqueFieldConfig = service.getEntryUniqueFieldConfig(baseData);
		boolean entryFieldRuleControlEnable = service.isEnableEntryFieldRuleControl(baseData);

		MainEntityType dt = EntityMetadataCache.getDataEntityType(baseData);
		dt.getProperties().forEach(p -> propNames.add(trimFieldNumber(p.getName())));
		// 分录字段单独处理
		if (entryFieldRuleControlEnable) {
			// Entries that have a configured unique field are left out of the blanket disable,
			// because enableEntryProp decides their state row by row.
			propNames.removeAll(uniqueFieldConfig.keySet());
		}

		// These entry names include nested sub-entries, and they are disabled together with the
		// header properties.
		Set<String> entryProps = collectEntryProp(dt);

		if (entryFieldRuleControlEnable) {
			entryProps.removeAll(uniqueFieldConfig.keySet());
		}

		propNames.addAll(entryProps);

		// 由于按钮操作串不等于属性名，需在元数据中连同属性查出并保存对应的操作，一起作为控制更新的项目
		Map<String, List<String>> propNameToOperateKeys = collectOperateKeys(baseData, entryProps, propNames);

		if(!CollectionUtils.isEmpty(propNames)){
			// Everything is disabled first; the enable call further down works only because it
			// runs after this one.
			fv.setEnable(false,  propNames.toArray(new String[propNameToOperateKeys.size()]));
		}

		// 如果是非编辑状态
		if(OperationStatus.EDIT != status) {
			return true;
		}

		// 设置更新为true的属性，解除禁用
		List<String> enableKeys = new ArrayList<>(16);
		for (Map.Entry<String, Boolean> entry : mapUpdate.entrySet()) {
			String propKey = entry.getKey();
			// 特殊字段，不处理
			if ("ctrlstrategy".equals(propKey)) {
				continue;
			}

			// An updatable field is re-enabled together with any operations bound to it. For
			// example, update "entryentity" = true, with operations "newentry" and "deleteentry"
			// whose entryId is entryentity, enables all three keys.
			if (Boolean.TRUE.equals(entry.getValue())) {
				String propName = trimFieldNumber(propKey);
				enableKeys.add(propName);
				List<String> operateKeys = propNameToOperateKeys.get(propName);
				if (CollectionUtils.isEmpty(operateKeys)) {
					continue;
				}
				enableKeys.addAll(operateKeys);
			}
		}
		if (!CollectionUtils.isEmpty(enableKeys)) {
			fv.setEnable(true, enableKeys.toArray(new String[0]));
		}

		if (entryFieldRuleControlEnable) {
			enableEntryProp(fv, rule, dt, uniqueFieldConfig);
		}
		return true;
	}

	/**
	 * 分录管控：
	 * 来自数据库且id != unique字段的行 -- 设置了更新的字段 -- 可以改，其余字段禁用
	 */
	private static void enableEntryProp(IFormView fv, BaseDataFieldRuleDTO rule, MainEntityType dt, Map<String, String> uniqueFieldConfig) {
		IDataModel dataModel = fv.getModel();
		// Without a unique-field configuration, or with a model that is not a BaseModel, rows keep
		// the state set by the caller.
		if (uniqueFieldConfig.isEmpty() || !(dataModel instanceof BaseModel)) {
			return;
		}
		BaseModel fm = (BaseModel) dataModel;

		Map<String, EntityType> allEntities = dt.getAllEntities();
		for (Map.Entry<String, EntityType> type : allEntities.entrySet()) {
			String entryProp = type.getKey();
			String uniqueProp = uniqueFieldConfig.get(entryProp);
			EntityType value = type.getValue();
			// Only entry entities that have a unique field configured are processed; the header
			// entity and the other entries are skipped.
			if (!(value instanceof EntryType) || (null == uniqueProp)) {
				continue;
			}
			// 分录实体
			List<String> enablePropNames = new ArrayList<>(16);
			List<String> disablePropNames = new ArrayList<>(16);
			Map<String, Boolean> update = rule.getUpdate();
			for (IDataEntityProperty property : value.getProperties()) {
				// Nested entry collections are not columns, so they go into neither list.
				if (property instanceof EntryProp) {
					continue;
				}
				String column = property.getName();
				// Entry columns are looked up in the update map by their plain property name; a
				// missing or false value disables the column.
				if (Boolean.TRUE.equals(update.get(column))) {
					enablePropNames.add(column);
				} else {
					disablePropNames.add(column);
				}
			}
			int rowCount = fm.getEntryRowCount(entryProp);
			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				DynamicObject dy = fm.getEntryEntity(entryProp, rowIndex);
				// Only rows loaded from the database whose id differs from their unique field
				// value get cell-level control. New rows, and rows whose id equals that value,
				// keep the state the entry already has.
				if (dy.getDataEntityState().getFromDatabase()
						&& !Objects.equals(dy.get("id"), dy.get(uniqueProp))) {
					fv.setEnable(Boolean.FALSE, rowIndex, disablePropNames.toArray(new String[0]));
					fv.setEnable(Boolean.TRUE, rowIndex, enablePropNames.toArray(new String[0]));
				}
			}
		}
	}

	/**
	 * 收集所有的分录（包括子分录）的分录属性名
	 * @param dt DynamicObjectType
	 * @return 非空处理的分录属性值
	 */
	private static Set<String> collectEntryProp(DynamicObjectType dt){
		// An entity with no collection properties yields an empty set, so callers add no entry
		// names.
		List<ICollectionProperty> entryProps = dt.getProperties().getCollectionProperties(true);
		if (CollectionUtils.isEmpty(entryProps)) {
			return Collections.emptySet();
		}
		Set<String> propNames = new HashSet<>(16);
		for (ICollectionProperty property : entryProps) {
			// Only EntryProp collections count. Recursing into the row type picks up sub-entries,
			// so an entry "entryentity" holding "subentry" contributes both names.
			if (!(property instanceof EntryProp)) {
				continue;
			}
			DynamicCollectionProperty prop = (DynamicCollectionProperty) property;
			String propName = trimFieldNumber(prop.getName());
			propNames.add(propName);
			DynamicObjectType type = prop.getDynamicCollectionItemPropertyType();
			Set<String> subEntryProps = collectEntryProp(type);
			propNames.addAll(subEntryProps);
		}
		return propNames;
	}

	/**
	 * 收集实体所用的操作集合
	 *
	 * @param entity         实体
	 * @param entryPropNames 实体的所有分录及子分录属性名
	 * @param propNames      收集结果
	 */
	private static Map<String, List<String>> collectOperateKeys(String entity, Set<String> entryPropNames, Set<String> propNames) {
		// No entries means no entry-bound operations, so the caller's propNames set is left
		// unchanged.
		if (CollectionUtils.isEmpty(entryPropNames)) {
			return Collections.emptyMap();
		}

		List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entity);
		if (CollectionUtils.isEmpty(dataEntityOperate)) {
			return Collections.emptyMap();
		}

		Map<String, List<String>> propNameToOperateKeys = new HashMap<>(16);
		for (Map<String, Object> operation : dataEntityOperate) {
			@SuppressWarnings("unchecked")
			Map<String, String> params = (Map<String, String>) operation.get("parameter");
			if (null == params) {
				continue;
			}
			// 操作关联的分录属性名
			String propName = params.get("entryId");
			// Operations with no parameter map, or whose entryId names no collected entry, are
			// ignored. Matching keys are added to the caller's propNames and also grouped under
			// their entry for re-enabling.
			if (entryPropNames.contains(propName)) {
				String keyword = (String) operation.get("key");
				propNames.add(keyword);
				propNameToOperateKeys.computeIfAbsent(propName, key -> new ArrayList<>(10)).add(keyword);
			}
		}
		return propNameToOperateKeys;
	}

	/**
	 * 根据策略设置列表不可见字段
	 * @param baseData 基础资料实体标识
	 * @param orgId 组织id
	 * @param fv 表单视图
	 */
	public static void setListVisibleByBdCtrlStrtgy(String baseData, Long orgId, IFormView fv) {
		QFilter[] filters = new QFilter[2];
		filters[0] = new QFilter("basedataview.basedata", "=", baseData);
		// Both filters must match: the strategy's base-data view must point at this entity, and at
		// least one field-strategy sub-entry row must have isallowshare "0".
		filters[1] = new QFilter("entryentity.subentry_fieldstrtgy.isallowshare","=", "0");
		ORM orm = ORM.create();
		DynamicObjectCollection col = orm.query(ENTITY_BDCTRLSTRTGY, filters);
		if (col != null && col.size() > 0) {
			// Only the first returned strategy record is used. A fieldnumber in its sub-entries is
			// hidden as stored, without trimming, when its row is not shareable and the field rule
			// for the organization marks it as not shared.
			CtrlStrategyConfigService service = new CtrlStrategyConfigService();
			Set<String> notShared = new HashSet<>(16);
			for (Map.Entry<String, Boolean> entry : service.getFieldRule(baseData, orgId).getShare().entrySet()) {
				if (Boolean.FALSE.equals(entry.getValue())) {
					notShared.add(trimFieldNumber(entry.getKey()));
				}
			}
			DynamicObjectCollection orgEntry = col.get(0).getDynamicObjectCollection(ENTRY_ORGSTRTGY);
			for (DynamicObject ctrl : orgEntry) {
				DynamicObjectCollection proEntry = ctrl.getDynamicObjectCollection(SUBENTRY_FIELDSTRTGY);
				for (DynamicObject obj : proEntry) {
					String fieldNumber = obj.getString(PROP_FIELDNUMBER);
					if (fieldNumber != null && "0".equals(obj.getString(PROP_ISALLOWSHARE))
							&& notShared.contains(trimFieldNumber(fieldNumber))) {
						fv.setVisible(false, new String[]{fieldNumber});
					}
				}
			}

		}

	}

}
