/*
 * Returns currency records by optional id and number to a caller who is a super user or an admin
 * user. It checks permission first, parses id into a long, adds one equality filter for each
 * parameter supplied and loads the id and number fields of the matching records. Any exception is
 * logged and turned into a failure that carries its message.
 */
package kd.bd.assistant.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Desc:币别信息查询Api
 * @Param:id,number 均为选传参数，可传 可不传，也可同时传参查询
 */

public class CurrencyQueryApi extends AbstractCurrencyApi {

    private static final Log logger = LogFactory.getLog(CurrencyQueryApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            // 获取登录用户id
            long currUserId = RequestContext.get().getCurrUserId();
            boolean isSuperUser = getPermissionServiceHelper().isSuperUser(currUserId);
            boolean isSuperAdmin = getPermissionServiceHelper().isAdminUser(currUserId, "10");
            // Either flag is enough; a caller with neither gets a failure with code "-1" before
            // any parameter is read.
            if (!isSuperUser && !isSuperAdmin) {
                return ApiResult.fail("-1", "permission error");
            }
            // 参数
            long id = 0;
            boolean hasIdParam = false;
            try {
                // A missing or empty id is treated as absent, so no id filter is added; a value
                // such as "abc" ends the call with the id error below.
                if (null != params && null != params.get(ID) && !"".equals(params.get(ID))) {
                    id = Long.parseLong(String.valueOf(params.get(ID)));
                    hasIdParam = true;
                }
            } catch (NumberFormatException e) {
                return ApiResult.fail(ResManager.loadKDString("id参数错误，请录入合法的整型主键。", "CurrencyQueryApi_1", "bos-bd-formplugin"));
            }
            List<QFilter> list = new ArrayList<>();
            if (null != params && null != params.get(NUMBER) && !"".equals(params.get(NUMBER))) {
                list.add(new QFilter(NUMBER, "=", params.get(NUMBER)));
            }
            if (hasIdParam) {
                list.add(new QFilter(ID, "=", id));
            }
            DynamicObject[] currencies = BusinessDataServiceHelper.load(ENTITY_NAME,
                    "id,number",
                    list.size() > 0 ? list.toArray(new QFilter[0]) : null);
            return ApiResult.success(currencies);
        } catch (Exception e) {
            logger.error("查询币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("查询币种信息失败: %s", "CurrencyQueryApi_0", "bos-bd-formplugin"), e.getMessage()));
        }
    }

    private static PermissionServiceHelper getPermissionServiceHelper() {
        return (PermissionServiceHelper) PermServiceFactory.getService("PermissionServiceHelper");
    }

}
