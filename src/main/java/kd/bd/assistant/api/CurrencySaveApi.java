/*
 * Creates a new currency record from request parameters. A system custom parameter decides whether
 * the caller's add permission is checked. The method then builds an empty record and lets
 * validateParm copy the required number and name into it, collecting a message for each one that
 * is missing. It validates and copies the optional precisions and sign, sets fixed defaults, and
 * inserts the record only when no message was collected. Any exception is logged and returned as a
 * failure that carries its message.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Desc:币别信息保存Api
 * @Param:number 必填
 * @Param:name 必填
 * @Param:amtprecision 非必填
 * @Param:priceprecision 非必填
 * @Param:sign 非必填
 */

public class CurrencySaveApi extends AbstractCurrencyApi {
    private static final Log logger = LogFactory.getLog(CurrencySaveApi.class);

    /**
     * System custom parameter key that decides whether the permission check below runs.
     */
    private static final String CUSTOMPARAM_KEY_CHECK_PERMISSION = "CHECK_PERMISSION_SAVECURRENCY";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            // 是否校验权限
            boolean checkPermission = PermCommonUtil.hasEnabledSomethingBySysCustomParam(CUSTOMPARAM_KEY_CHECK_PERMISSION, true);
            if (checkPermission) {
                // 获取登录用户id
                long currUserId = RequestContext.get().getCurrUserId();
                boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "base", ENTITY_NAME, "47156aff000000ac");
                if (!hasPermission) {
                    return ApiResult.fail(ResManager.loadKDString("您没有“币种”的“新增”操作的功能权限。", "CurrencySaveApi_NoPermission", "bos-bd-formplugin"));
                }
            }
            // 初始化实体操作对象
            ORM orm = ORM.create();
            // 创建币别
            DynamicObject currency = orm.newDynamicObject(ENTITY_NAME);
            if (null == params) {
                return ApiResult.fail(ResManager.loadKDString("参数不能为空", "CurrencySaveApi_0", "bos-bd-formplugin"));
            }
            // 校验获取入参
            String errorMsg = validateParm(params, currency);
            // 金额精度
            Object amtprecision = params.get("amtprecision");
            if (null != amtprecision) {
                if (!isNumber(amtprecision)) {
                    return ApiResult.fail(ResManager.loadKDString("amtprecision参数类型错误。", "CurrencySaveApi_1", "bos-bd-formplugin"));
                }
                // A value that matches the pattern but exceeds the int range, such as
                // "99999999999", makes parseInt throw and ends in the general failure below.
                if (!isInRange(Integer.parseInt(amtprecision.toString()), 0, 4)) {
                    return ApiResult.fail(ResManager.loadKDString("amtprecision参数超出数值范围[0,4]", "CurrencyUpdateApi_6", "bos-bd-formplugin"));
                }
                // Stores the parameter as given, such as the string "+2", not the parsed int.
                currency.set("amtprecision", amtprecision);
            }
            // 单价精度
            Object priceprecision = params.get("priceprecision");
            if (null != priceprecision) {
                if (!isNumber(priceprecision)) {
                    return ApiResult.fail(ResManager.loadKDString("priceprecision参数类型错误。", "CurrencySaveApi_2", "bos-bd-formplugin"));
                }
                if (!isInRange(Integer.parseInt(priceprecision.toString()), 0, 10)) {
                    return ApiResult.fail(ResManager.loadKDString("priceprecision参数超出数值范围[0,10]", "CurrencyUpdateApi_7", "bos-bd-formplugin"));
                }
                currency.set("priceprecision", priceprecision);
            }
            //　币种符号
            if (null != params.get("sign")) {
                currency.set("sign", params.get("sign"));
            }
            // 默认值
            currency.set("enable", "1");
            currency.set("status", "C");
            currency.set("createtime", new Date());
            // Only a blank message leads to the insert; otherwise the joined messages are
            // returned, for example both prompts when number and name are missing.
            if (StringUtils.isBlank(errorMsg)) {
                orm.insert(currency);
            } else {
                return ApiResult.fail(errorMsg);
            }
            return ApiResult.success(currency);
        } catch (Exception e) {
            logger.error("保存币别信息失败...", e);
            return ApiResult.fail(String.format(ResManager.loadKDString("保存币种信息失败: %s", "CurrencySaveApi_3", "bos-bd-formplugin"), e.getMessage()));
        }
    }

    /**
     * Copies number and name into the record as a side effect; an empty string counts as missing,
     * and the returned text is empty when both are present.
     */
    private String validateParm(Map<String, Object> params, DynamicObject currency) {

        StringBuilder msg = new StringBuilder();
        // 必填参数
        if (null == params.get(NUMBER) || "".equals(params.get(NUMBER))) {
            msg.append(ResManager.loadKDString("请输入number。", "CurrencySaveApi_4", "bos-bd-formplugin"));
        } else {
            currency.set(NUMBER, params.get(NUMBER));
        }

        if (null == params.get(NAME) || "".equals(params.get(NAME))) {
            msg.append(ResManager.loadKDString("请输入name。", "CurrencySaveApi_5", "bos-bd-formplugin"));
        } else {
            currency.set(NAME, params.get(NAME));
        }
        return msg.toString();
    }

}
