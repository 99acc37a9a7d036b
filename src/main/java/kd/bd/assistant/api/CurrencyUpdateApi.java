/*
 * Changes an existing currency record found by id. After the modify permission check and the
 * parameter checks, it loads the record and overwrites only the fields supplied. It rejects any
 * attempt to change amtprecision and validates priceprecision with the shared checks. It then
 * stamps the modify time and writes the record back; exceptions are logged and returned as
 * failures that carry their message.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Desc:币别信息修改Api
 * @Param:id 必填
 * @Param:number 非必填
 * @Param:name 非必填
 * @Param:priceprecision 非必填
 * @Param:sign 非必填
 */
public class CurrencyUpdateApi extends AbstractCurrencyApi {

    private static final Log logger = LogFactory.getLog(CurrencyUpdateApi.class);
    /**
     * Same value as the inherited constant, which this declaration hides within this class.
     */
    private static final String NUMBER = "number";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            // 获取登录用户id
            long currUserId = RequestContext.get().getCurrUserId();
            if (!PermissionServiceHelper.checkPermission(currUserId, "base", ENTITY_NAME, "4715a0df000000ac")) {
                return ApiResult.fail(ResManager.loadKDString("您没有“币种”的“修改”操作的功能权限。", "CurrencyUpdateApi_NoPermission", "bos-bd-formplugin"));
            }
            // 初始化实体操作对象
            ORM orm = ORM.create();
            if (null == params) {
                return ApiResult.fail(ResManager.loadKDString("参数不能为空", "CurrencyUpdateApi_0", "bos-bd-formplugin"));
            }
            // 参数
            Object id = params.get("id");
            if (null == id || "".equals(id)) {
                return ApiResult.fail(ResManager.loadKDString("请输入id。", "CurrencyUpdateApi_5", "bos-bd-formplugin"));
            }
            // 修改币别
            DynamicObject currency = orm.getById(ENTITY_NAME, id);
            if (null == currency) {
                return ApiResult.fail(ResManager.loadKDString("id不存在。", "CurrencyUpdateApi_1", "bos-bd-formplugin"));
            }
            // Unlike the save API, this step does not skip an empty string; it writes it to the
            // field.
            if (null != params.get(NUMBER)) {
                currency.set(NUMBER, params.get(NUMBER));
            }
            if (null != params.get(NAME)) {
                currency.set(NAME, params.get(NAME));
            }
            Object amtprecision = params.get("amtprecision");
            // Any non-null amtprecision rejects the whole request; number and name already set
            // above stay in memory only, because the return comes before update.
            if (null != amtprecision) {
                return ApiResult.fail(ResManager.loadKDString("不支持更新金额精度，请移除amtprecision参数", "CurrencyUpdateApi_8", "bos-bd-formplugin"));
            }
            // 单价精度
            Object priceprecision = params.get("priceprecision");
            if (null != priceprecision) {
                if (!isNumber(priceprecision)) {
                    return ApiResult.fail(ResManager.loadKDString("priceprecision参数类型错误。", "CurrencyUpdateApi_3", "bos-bd-formplugin"));
                }
                // Bounds are inclusive, so 10 passes and 11 fails; a value too large for int makes
                // parseInt throw and reaches the general failure.
                if (!isInRange(Integer.parseInt(priceprecision.toString()), 0, 10)) {
                    return ApiResult.fail(ResManager.loadKDString("priceprecision参数超出数值范围[0,10]", "CurrencyUpdateApi_7", "bos-bd-formplugin"));
                }
                currency.set("priceprecision", priceprecision);
            }
            //　币种符号
            if (null != params.get("sign")) {
                currency.set("sign", params.get("sign"));
            }
            // Set just before update, so the stored modification time changes with each successful
            // call.
            currency.set("modifytime", new Date());
            orm.update(currency);
            return ApiResult.success(currency);
        } catch (Exception e) {
            logger.error("修改币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("修改币种信息失败: %s", "CurrencyUpdateApi_4", "bos-bd-formplugin"), e.getMessage()));
        }
    }

}
