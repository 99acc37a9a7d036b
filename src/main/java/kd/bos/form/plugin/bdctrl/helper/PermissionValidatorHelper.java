/*
 * Checks whether the current user's data rules and function permissions cover an operation on
 * basic data, and turns each failure into a message. Both checkDataRule overloads work the same
 * way. They fetch the user's data-rule filter for one organization through getDataRuleFilter, find
 * which selected records satisfy it, and return packResult's map of isMatch and messages.
 * buildFormShowParameter turns those messages into a modal result form. checkFuncPerm reports a
 * missing function permission directly on the view.
 */
package kd.bos.form.plugin.bdctrl.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 客户端校验服务端权限的帮助类 这里主要提供控制策略的检测.
 */
public class PermissionValidatorHelper {

	/**
	 * Passed with every ResManager lookup here as the resource group for the message keys.
	 */
	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	/**
	 * 判断当前操作是否在某个控制策略范围内 。 这里不默认通过。如果控制策略服务接口抛出异常，就会中断校验，抛出异常。
	 * 
	 * @param appId
	 *            当前所属应用
	 * @param entityKey
	 *            单据类型
	 * @param permItemId
	 *            权限点
	 * @param currentOrgId
	 *            当前组织，单组织。忽略权限方案。
	 * @param opMsg
	 *            操作名称，用于提示信息
	 * @param selectedRows
	 *            ，需要被判断的数据。是否在控制策略范围内
	 * @return 校验结果，包含 isMatch 和 messages
	 */
	public static Map<String, Object> checkDataRule(String appId, String entityKey, String permItemId, Long currentOrgId,
			String opMsg, ListSelectedRowCollection selectedRows) {
		// Only the first row is inspected: if it has no number, all rows go to the id-based
		// overload, which queries numbers itself. The collection must therefore hold at least one
		// row.
		if (StringUtils.isBlank(selectedRows.get(0).getNumber())) {
			List<Long> dataIds = new ArrayList<Long>(selectedRows.size());
			selectedRows.forEach(r -> dataIds.add((Long) r.getPrimaryKeyValue()));
			return checkDataRule(appId, entityKey, permItemId, currentOrgId, opMsg, dataIds);
		}
		// 查询控制策略
		List<Long> orgIds = Collections.singletonList(currentOrgId);
		// A null filter is taken as a pass, giving isMatch true with no messages.
		QFilter dataRuleFilter = getDataRuleFilter(appId, entityKey, permItemId, orgIds);
		if (null == dataRuleFilter) {
			return packResult(new ArrayList<>(0));
		}
		// 判断
		Set<Long> idsMatchDataRule = selectMatchDataRuleIds(dataRuleFilter, entityKey);
		List<String> messages = new ArrayList<String>();
		for (ListSelectedRow row : selectedRows) {
			Long dataId = (Long) row.getPrimaryKeyValue();
			if (idsMatchDataRule.contains(dataId)) {
				continue;
			}
			String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
					"PermissionValidatorHelper_0", SYSTEM_TYPE);
			// Each failing row adds one message built from its own number and the operation name,
			// so three failing rows give three messages.
			messages.add(String.format(msg, row.getNumber(), opMsg));
		}
		return packResult(messages);
	}

	/**
	 * 按数据 ID 分页判断是否满足数据规则，不满足的数据按编码生成提示。
	 * 
	 * @return 校验结果，包含 isMatch 和 messages
	 */
	public static Map<String, Object> checkDataRule(String appId, String entityKey, String permItemId, Long currentOrgId,
			String opMsg, List<Long> dataIds) {
		// 查询控制策略
		List<Long> orgIds = Collections.singletonList(currentOrgId);
		QFilter dataRuleFilter = getDataRuleFilter(appId, entityKey, permItemId, orgIds);
		if (null == dataRuleFilter) {
			return packResult(new ArrayList<>(0));
		}
		List<Long> unauthorizedDataIds = new ArrayList<>(16);
		// Ids are checked in pages of 100000 to bound each IN filter. For example, 250000 ids give
		// totalPage 3, covering indexes 0–99999, 100000–199999 and 200000–249999; an empty list
		// gives 0 pages and a pass.
		int pageSize = 100000, size = dataIds.size();
		int totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
		for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
			int fromIndex = (pageNo - 1) * pageSize, toIndex = Math.min(pageNo * pageSize, size);
			Set<Long> ids = new HashSet<>(dataIds.subList(fromIndex, toIndex));
			// Both filters apply together, so the query returns only page ids that also satisfy
			// the data rule.
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids), dataRuleFilter };
			List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityKey, filters, "", -1);
			// Removing the keys that passed leaves the ids that failed the rule or were not found.
			// Keys go through toString, so any numeric key type maps to Long.
			pks.forEach(e -> ids.remove(Long.valueOf(e.toString())));
			unauthorizedDataIds.addAll(ids);
		}

		if (unauthorizedDataIds.isEmpty()) {
			return packResult(new ArrayList<>(0));
		}
		// 构造失败原因，获取单据编码
		List<String> messages = new ArrayList<>(10);
		// The failing ids are paged again with the same page size to look up their numbers.
		size = unauthorizedDataIds.size();
		totalPage = size % pageSize > 0 ? size / pageSize + 1 : size / pageSize;
		for (int pageNo = 1; pageNo <= totalPage; pageNo++) {
			int fromIndex = (pageNo - 1) * pageSize, toIndex = Math.min(pageNo * pageSize, size);
			List<Long> ids = new ArrayList<Long>(unauthorizedDataIds.subList(fromIndex, toIndex));
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			// try-with-resources closes each page's DataSet before the next page is queried.
			try (DataSet ds = QueryServiceHelper.queryDataSet("PermissionValidatorHelper.checkDataRule", entityKey,
					"number", filters, "")) {
				// A message is built only for ids that have a row here, so an unauthorized id with
				// no matching record adds none and cannot by itself make isMatch false.
				for (Row row : ds) {
					String number = row.getString("number");
					String msg = ResManager.loadKDString("%1$s：很抱歉，您没有“%2$s”操作所需的数据规则权限，请联系管理员。",
							"PermissionValidatorHelper_0", SYSTEM_TYPE);
					messages.add(String.format(msg, number, opMsg));
				}
			}

		}

		return packResult(messages);
	}

	/**
	 * Asks the permission service for the current user's data-rule filter on this entity and
	 * permission item within the given organizations; callers treat a null result as a pass.
	 */
	private static QFilter getDataRuleFilter(String appId, String entityKey, String permItemId, List<Long> orgIds) {
		long currUserId = RequestContext.get().getCurrUserId();
		PermissionService service = ServiceFactory.getService(PermissionService.class);
		return service.getDataRuleWithoutDim(currUserId, appId, entityKey, permItemId, orgIds);
	}

	private static Set<Long> selectMatchDataRuleIds(QFilter dataRuleFilter, String entityNumber) {
		DynamicObjectCollection objs = QueryServiceHelper.query(entityNumber, "id", new QFilter[] { dataRuleFilter });
		return objs.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * isMatch is true exactly when the list is empty, and the same list object is stored under
	 * messages.
	 */
	private static Map<String, Object> packResult(List<String> messages) {
		Map<String, Object> res = new HashMap<String, Object>(16);
		res.put("isMatch", messages.isEmpty());
		res.put("messages", messages);
		return res;
	}

	/**
	 * 构造弹出参数
	 */
	public static FormShowParameter buildFormShowParameter(List<String> messages) {
		// The messages travel under the errorMsg custom parameter to a modal, untitled form opened
		// in ADDNEW status.
		Map<String, Object> customParams = new HashMap<String, Object>(1);
		customParams.put("errorMsg", messages);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_operationresult");
		parameter.setCustomParams(customParams);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.ADDNEW);
		parameter.setShowTitle(false);
		return parameter;
	}

	/**
	 * 检测该操作是否有对应的权限，如果没有，报错并显示提示。
	 * 
	 * @return 是否通过检测
	 */
	public static boolean checkFuncPerm(String dimOrg, long createOrg, String appId, String entityNumber,
			String permItemId, String opName, IFormView view) {
		long userId = RequestContext.get().getCurrUserId();
		// The caption is read before the check so the error text can name the entity; it is
		// fetched even when the check passes.
		String caption = FormMetadataCache.getFormConfig(entityNumber).getCaption().getLocaleValue();
		// Only a result of 1 counts as granted; any other value shows the error and returns false.
		boolean hasFunction = 1 == PermissionServiceHelper.checkPermission(userId, dimOrg, createOrg, appId,
				entityNumber, permItemId);
		if (!hasFunction) {
			String msg = ResManager.loadKDString("您没有“%1$s”的“%2$s”操作的功能权限。", "AbstractBaseDataPreValidator_0",
					SYSTEM_TYPE);
			view.showErrorNotification(String.format(msg, caption, opName));
			return false;
		}
		return true;
	}

}
