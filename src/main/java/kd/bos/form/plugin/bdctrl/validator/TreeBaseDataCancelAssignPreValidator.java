/*
 * Pre-validation for cancelling the assignment of tree-structured base data, layered on the parent
 * cancel-assign checks. After the parent's otherBusinessValidate passes, it loads the children of
 * the selected records and works out which ids are selectable for the current org. It marks a
 * selected non-leaf record when one of its children is selectable but not selected. The marked
 * numbers are kept in unableCancelDataNumSet, and validateAndTip turns them into a tip or message
 * and into the false result that stops the operation.
 */
package kd.bos.form.plugin.bdctrl.validator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 支持上下级的基础资料取消分配预校验
 */
public class TreeBaseDataCancelAssignPreValidator extends BaseDataCancelAssignPreValidator {
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";
	private static final String FIELD_LONG_NUMBER = "longnumber";
	private static final String FIELD_IS_LEAF = "isleaf";
	private static final String FIELD_PARENT_ID = "parent.id";

	/**
	 * Numbers of non-leaf records that may not be unassigned; otherBusinessValidate fills it, and
	 * validateAndTip reads it to decide the result.
	 */
	private Set<String> unableCancelDataNumSet = new HashSet<>(16);
	private final Long currentOrgId;

	public TreeBaseDataCancelAssignPreValidator(IFormView view, String entity, Long currentOrgId, String type) {
		super(view, entity, type);
		this.currentOrgId = currentOrgId;
	}

	@Override
	protected Set<String> getSelectFields() {
		Set<String> selectFields = super.getSelectFields();
		// Adds longnumber and isleaf to the parent's fields; isleaf drives the checks below.
		selectFields.addAll(Arrays.asList(FIELD_LONG_NUMBER, FIELD_IS_LEAF));
		return selectFields;
	}

	protected String getOrderBys() {
		return FIELD_LONG_NUMBER;
	}

	/**
	 * 其他业务校验
	 * <p>
	 * 可重写，回主动检测是否继续操作，返回false，即阻止继续操作
	 * </p>
	 */
	@Override
	public boolean otherBusinessValidate(Long currentOrgId, DynamicObjectCollection collection, List<Long> dataIds) {
		if (!super.otherBusinessValidate(currentOrgId, collection, dataIds)) {
			return false;
		}
		// Skipped when nothing is selected or when the only selection is a leaf, since a leaf has
		// no children to leave behind.
		if (!CollectionUtils.isEmpty(collection)
				&& (1 != collection.size() || !collection.get(0).getBoolean(FIELD_IS_LEAF))) {
			Set<Long> unableCancelDataIds = getUnableCancelDataIds(dataIds);
			for (DynamicObject data : collection) {
				// Leaves are never blocked; only selected parents with a selectable child left
				// unselected are recorded.
				if (data.getBoolean(FIELD_IS_LEAF)) {
					continue;
				}
				Long dataId = data.getLong("id");
				if (unableCancelDataIds.contains(dataId)) {
					unableCancelDataNumSet.add(data.getString(numberField));
				}
			}
			return validateAndTip();
		}
		return true;
	}

	/**
	 * 获取不能取消分配的数据id<br>
	 * 即，含有下级且下级数据未勾选的数据id
	 */
	private Set<Long> getUnableCancelDataIds(List<Long> dataIds) {
		Set<Long> idSet = new HashSet<>(dataIds);
		String selectFields = "id," + FIELD_PARENT_ID;
		QFilter[] filters = { new QFilter(FIELD_PARENT_ID, "in", dataIds) };
		Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache(entity, selectFields,
				filters);
		// None of the selected records has children, so nothing is blocked.
		if (dynamicObjectMap.isEmpty()) {
			return Collections.emptySet();
		}
		Set<Long> ableSelectDataIds = getAbleSelectDataIds(dataIds, dynamicObjectMap);
		Set<Long> unableCancelDataIds = new HashSet<>(16);
		for (DynamicObject data : dynamicObjectMap.values()) {
			Long pid = data.getLong(FIELD_PARENT_ID);
			Long dataId = data.getLong("id");
			// 含有下级数据且下级数据存在可选列表中
			if (!idSet.contains(dataId) && ableSelectDataIds.contains(dataId)) {
				unableCancelDataIds.add(pid);
			}
		}
		return unableCancelDataIds;
	}

	/**
	 * 获取可选数据id列表
	 */
	private Set<Long> getAbleSelectDataIds(List<Long> dataIds, Map<Object, DynamicObject> dataMap) {
		// Starts from the selected ids plus all loaded child ids, then keeps only those assigned
		// to the current org.
		Set<Long> ableSelectDataIds = new HashSet<>(dataIds);
		dataMap.keySet().forEach(dataId -> ableSelectDataIds.add(Long.valueOf(dataId.toString())));
		// New-model entities get the assigned ids from AssignQueryService; the others read the
		// data ids from the entity's _u table filtered by the current use org.
		if (BaseDataCommonService.isNewModel(entity)) {
			Set<Long> allDataList = new HashSet<>(
					new AssignQueryService(entity).getAssignTypeDataList(entity, currentOrgId));
			ableSelectDataIds.retainAll(allDataList);
			return ableSelectDataIds;
		}
		IDataEntityType dt = ORM.create().getDataEntityType(entity);
		SqlBuilder builder = new SqlBuilder();
		builder.append(String.format("select fdataid from %s_u where fuseorgid = %s and ", dt.getAlias(), currentOrgId));
		builder.appendIn("fdataid", ableSelectDataIds.toArray());
		return DB.query(DBRoute.of(dt.getDBRouteKey()), builder, rs -> {
			Set<Long> result = new HashSet<>(16);
			while (rs.next()) {
				result.add(rs.getLong("fdataid"));
			}
			return result;
		});
	}

	private String getTip(String number) {
		String msg = ResManager.loadKDString("%1$s：存在下级数据，取消分配时必须勾选所有下级数据才能取消分配。",
				"TreeBaseDataCancelAssignPreValidator_0", SYSTEM_TYPE);
		return String.format(msg, number);
	}

	/**
	 * 校验并提示<br>
	 * 返回true，表示校验通过<br>
	 * 返回false，表示校验未通过
	 */
	private boolean validateAndTip() {
		// Passes only when no number was collected; one number becomes a tip, and several become a
		// message box with the ban title and one line per number.
		if (unableCancelDataNumSet.isEmpty()) {
			return true;
		}
		if (1 == unableCancelDataNumSet.size()) {
			for (String value : unableCancelDataNumSet) {
				getView().showTipNotification(getTip(value));
			}
		} else {
			String title = ResManager.loadKDString("禁止取消分配。", "TreeBaseDataCancelAssignPreValidator_1",
					SYSTEM_TYPE);
			StringJoiner joiner = new StringJoiner("\r\n");
			for (String value : unableCancelDataNumSet) {
				joiner.add(getTip(value));
			}
			getView().showMessage(title, joiner.toString(), MessageTypes.Default);
		}
		return false;
	}
}
