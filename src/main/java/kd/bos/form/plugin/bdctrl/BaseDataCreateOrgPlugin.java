/*
 * Keeps the creating organization, use organization, org field and control strategy of a base-data
 * form consistent across the new, copy, bind, operation and import flows. For forms opened
 * interactively, the organization comes from this page's cache, the parent page's cache, the show
 * parameter, the model or the request context, and is written into the model with the org field
 * locked. For imports, initImportData runs once per batch. It resolves every row's creating
 * organization to an id, finds the creating orgs of existing records that match the unique keys,
 * fills record ids for update rows, and loads control strategies and disabled orgs.
 * beforeImportData and afterImportData then read these batch caches row by row, so initImportData
 * must run before them.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 设置创建组织
 * 
 */
public class BaseDataCreateOrgPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(BaseDataCreateOrgPlugin.class);

    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String PRO_CREATEORG = "createOrg";

    private static final String PRO_USEORG = "useOrg";

    private static final String PRO_ORG = "org";

    private static final String PRO_ORG_ID = "org.id";

    private static final String ENTITY_BOS_ORG = "bos_org";

    private static final String NEW_FLAG = "newFlag";

    private static final String PRO_SRC_ORG = "_src_create_org_";

    /**
     * Maps an organization number to its id. It is rebuilt for each import batch by the three
     * resolve methods. Rows resolved by id, name or number all end up keyed by number here, and
     * beforeImportData and afterImportData look up a row's org through the number in its createorg
     * map.
     */
    private Map<Object, Long> numberOrgMap = null;
    /**
     * Ids of organizations allowed to create data for this entity and app. It is loaded only while
     * still null, so later batches on the same plugin instance reuse the first result.
     */
    private Set<Long> createOrgs = null;

    /**
     * Maps the id of an existing record to its stored creating org. afterImportData prefers this
     * value over the imported org, so an updated record keeps its original creator.
     */
    private Map<Long, Long> dataCreateOrgMap = null;

    /**
     * Control strategy per organization, keyed by the org id as a string. It is batch-loaded for
     * all resolved import orgs and read in afterImportData.
     */
    private Map<String, String> ctrlStrategyMap = null;

    /**
     * Orgs that are frozen or disabled in this entity's control view. New rows whose creating org
     * is in this set are cancelled.
     */
    private Set<Long> disableOrgIds = null;

    /**
     * The subset of ids supplied in import rows that already exist in the entity table. It is
     * never null after initImportData, even when no row carries an id.
     */
    private Set<Long> existDataIds = null;

    /**
     * Built at the end of initImportData and used only for rows that beforeImportData treats as
     * new data.
     */
    private BaseDataImportValidator importValidator = null;

    /**
     * Chooses the organization for a new record. With a parent page, the order is: newOrgValue in
     * this page cache, then the control-view operation org in this page cache, then "createOrg" in
     * the parent page's cache, then getCreateOrgId. Without a parent page, the order is the
     * model's existing createorg, then the request context's current org. Use org and create org
     * always start out equal.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        String createOrg;
        String useorg;
        if (StringUtils.isNotBlank(parentPageId)) {
            String newOrgValue = this.getPageCache().get("newOrgValue");
            if (StringUtils.isEmpty(newOrgValue)) {
                useorg = createOrg = this.getView().getPageCache().get("bos_bd_ctrl_view_op_org");
                if (StringUtils.isBlank(useorg)) {
                    IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                    String orgIdStr = pageCache.get("createOrg");
                    useorg = createOrg = orgIdStr;
                }
            } else {
                createOrg = useorg = newOrgValue;
                // Clearing newFlag makes the private overload write createOrg and srccreateorg
                // again, because it writes them only while newFlag is null.
                this.getPageCache().put("newFlag", (String)null);
            }

            // Falls back only when createOrg is null. An empty string taken from a cache skips
            // this step and is later filtered out by the length check below.
            if (null == createOrg) {
                useorg = createOrg = this.getCreateOrgId();
            }
        } else {
            if (this.getModel().getValue("createorg") != null && this.getModel().getValue("createorg") instanceof DynamicObject) {
                useorg = createOrg = ((DynamicObject)this.getModel().getValue("createorg")).getPkValue().toString();
            } else {
                useorg = createOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
            }
        }

        // getCreateOrgId may return null. In that case useOrg is left untouched and no org
        // initialization happens.
        if (useorg != null) {
            this.getModel().setValue("useOrg", useorg);
        }

        // An empty string is excluded here because the overload parses it with Long.parseLong,
        // which would throw on empty input.
        if (createOrg != null && createOrg.length() > 0) {
            this.afterCreateNewData(createOrg);
        }

    }

    /**
     * Returns the show parameter's use org only when the model has no real createorg (null, or a
     * DynamicObject with id 0), the show parameter is a BaseShowParameter, and that org is one the
     * user may create data under. In every other case it returns null.
     */
    private String getCreateOrgId() {
        Object createOrg = this.getModel().getValue("createorg");
        if ((null == createOrg || createOrg instanceof DynamicObject && 0L == ((DynamicObject)createOrg).getLong("id")) && this.getView().getFormShowParameter() instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter)this.getView().getFormShowParameter();
            Long useOrgId = baseShowParameter.getUseOrgId();
            if (useOrgId != 0L && this.getCreateOrgIds().contains(useOrgId)) {
                return useOrgId.toString();
            }
        }

        return null;
    }

    /**
     * Resolves the app number to an app id through AppMetadataCache. If that lookup throws, it
     * falls back to the entity's own app id. A blank app number leaves appId null for the
     * create-org query.
     */
    private Set<Long> getCreateOrgIds() {
        String entity = this.getView().getEntityId();
        String appId = null;
        String appNumber = this.getView().getFormShowParameter().getAppId();
        if (!StringUtils.isBlank(appNumber)) {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);

            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }

        return new HashSet(BaseDataServiceHelper.getCreateOrgList(entity, appId));
    }

    /**
     * createOrg and srccreateorg are written only on the first call of a new-data cycle, as
     * tracked by newFlag. The org field is written and disabled on every call. The control
     * strategy is looked up for this entity and org and applied only when it is non-blank.
     */
    private void afterCreateNewData(String createOrg) {
        String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
        long createOrgId = Long.parseLong(createOrg);
        // A null newFlag means the creating org has not been set yet. The new and saveandnew
        // operations and the newOrgValue path clear it, so the next new record is initialized
        // again.
        if (this.getPageCache().get("newFlag") == null) {
            this.getPageCache().put("newFlag", "true");
            this.getModel().setValue("createOrg", createOrgId);
            this.setSrcCreateOrg(createOrgId);
        }

        this.getModel().setValue("org", createOrgId);
        this.getView().setEnable(false, new String[]{"org"});
        String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, String.valueOf(createOrgId));
        if (StringUtils.isNotBlank(ctrlStrategy)) {
            this.setCtrlStrategy(ctrlStrategy);
        }

    }

    /**
     * 设置原创建组织属性
     * @param orgId
     */
    private void setSrcCreateOrg(Object orgId) {
        // Writes only if the model defines srccreateorg. Any error is logged and swallowed so that
        // the caller's org setup carries on.
        try {
            if (null != this.getModel().getProperty("srccreateorg")) {
                this.getModel().setValue("srccreateorg", orgId);
            }
        } catch (Exception e) {
            logger.error("设置原创建组织属性异常...", e);
        }

    }

    /**
     * Runs once per import batch before any row event. The order of the init calls matters: org
     * resolution fills ids into each row's createorg map, which initOriginalData reads. The
     * strategy map and the disabled orgs both need numberOrgMap to be filled first.
     */
    public void initImportData(InitImportDataEventArgs e) {
        String entity = this.getView().getEntityId();
        String appId = null;
        String appNumber = null;
        // API clients supply the app number in the import option "appid". Form clients take it
        // from the show parameter.
        if ("api".equalsIgnoreCase(RequestContext.get().getClient())) {
            appNumber = null == e.getOption().get("appid") ? null : e.getOption().get("appid").toString();
            logger.info("initImportData from api ,appNumber:" + appNumber);
        } else {
            appNumber = this.getView().getFormShowParameter().getAppId();
        }

        if (!StringUtils.isBlank(appNumber)) {
            // Same app-id resolution as getCreateOrgIds, including the fallback to the entity's
            // app id when the lookup throws.
            MainEntityType met = EntityMetadataCache.getDataEntityType(entity);

            try {
                appId = AppMetadataCache.getAppInfo(appNumber).getId();
            } catch (Exception ex) {
                appId = met.getAppId();
            }
        }

        if (null == this.createOrgs) {
            this.createOrgs = new HashSet(BaseDataServiceHelper.getCreateOrgList(entity, appId));
        }

        // Reset for each batch so that orgs from a previous import never satisfy this batch's
        // number lookups.
        this.numberOrgMap = new HashMap(16);
        this.initImportCreateOrgInfo(e);
        this.initOriginalData(e, entity);
        this.initExistDataIds(e);
        // Values may repeat when several rows share an org. The result is keyed by the org id as a
        // string, which is how afterImportData reads it.
        this.ctrlStrategyMap = BaseDataServiceHelper.getBdCtrlStrgyBatch(entity, new ArrayList(this.numberOrgMap.values()));
        this.disableOrgIds = this.getDisableOrgIds();
        this.importValidator = new BaseDataImportValidator(e, entity);
    }

    /**
     * Checks one row just before import. Rows without createorg are cancelled with a message. Rows
     * whose org number did not resolve are cancelled without one, since initImportData already
     * recorded why. A row becomes an update only when its id already exists and the import type
     * allows modification; otherwise it goes through the new-data checks and is marked for
     * srccreateorg.
     */
    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> dataMap = e.getSourceData();
        Object createOrg = dataMap.get("createorg");
        if (createOrg == null) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("请填写创建组织信息。", "BaseDataCreateOrgPlugin_0", "bos-bd-formplugin", new Object[0]));
        } else {
            Map<String, Object> orgMap = (Map)createOrg;
            String orgNumber = (String)orgMap.get("number");
            // Org rows resolved by id or name had their number written back during init, so the
            // number lookup works for every resolution path.
            Long createOrgId = this.numberOrgMap.get(orgNumber);
            if (!StringUtils.isBlank(orgNumber) && null != createOrgId) {
                Object importType = e.getOption().get("importtype");
                String entity = this.getView().getEntityId();
                boolean isNewData = true;
                Object dataId = dataMap.get("id");
                if (null != dataId) {
                    // Only these two import types count as modifying existing data.
                    boolean containModifyOp = "overridenew".equals(importType) || "override".equals(importType);
                    // Converted to Long so the lookup in the Set<Long> can match. A non-numeric id
                    // throws NumberFormatException here.
                    dataId = Long.valueOf(dataId.toString());
                    // An existing id under import type "new" leaves isNewData true. For example,
                    // id 100 exists and importtype is "new": the row goes through the
                    // disabled-org, allowed-org and validator checks as new data.
                    boolean exists = this.existDataIds.contains(dataId);
                    if (exists && containModifyOp) {
                        isNewData = false;
                    } else if (exists && StringUtils.isBlank(importType)) {
                        // With no import type, an existing record can only be updated if
                        // queryBaseData for the row's creating org returns it. An empty result
                        // cancels the row.
                        isNewData = false;
                        QFilter filter = new QFilter("id", "=", dataId);
                        DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(entity, createOrgId, filter, "id");
                        if (CollectionUtils.isEmpty(collection)) {
                            e.setCancel(true);
                            String number = Objects.toString(dataMap.get("number"), "");
                            e.setCancelMessage(String.format(ResManager.loadKDString("当前组织无%1$s数据的使用权，不能更新内码为'%2$s'的数据。", "BaseDataCreateOrgPlugin_5", "bos-bd-formplugin", new Object[0]), number, dataId));
                            return;
                        }
                    }
                }

                if (isNewData) {
                    // Checked only for new data. Updates to existing records under a frozen or
                    // disabled org are not blocked here.
                    if (!CollectionUtils.isEmpty(this.disableOrgIds) && this.disableOrgIds.contains(createOrgId)) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("组织“%s”为禁用/封存状态。", "BaseDataCreateOrgPlugin_10", "bos-bd-formplugin", new Object[0]), orgNumber));
                        return;
                    }

                    if (!this.createOrgs.contains(createOrgId)) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("找不到有权创建的业务组织，请检查功能权限或控制规则是否配置正确。", "BaseDataCreateOrgPlugin_1", "bos-bd-formplugin", new Object[0]));
                        return;
                    }

                    this.importValidator.importNewDataValidate(e, createOrgId);
                    // Marks the row so that afterImportData also writes srccreateorg. Update rows
                    // never get this key.
                    dataMap.put("_src_create_org_", Boolean.TRUE);
                }

            } else {
                e.setCancel(true);
            }
        }
    }

    /**
     * Sets useOrg to the row's resolved org. createOrg is replaced by the stored creator of the
     * existing record when one is known. For example, the row org number resolves to 10 and record
     * 55 was created by org 20: useOrg becomes 10, while createOrg and org become 20.
     */
    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        Map<String, Object> dataMap = e.getSourceData();
        Map<String, Object> orgMap = (Map)dataMap.get("createorg");
        if (null == orgMap) {
            return;
        }

        String orgNumber = (String)orgMap.get("number");
        Long createOrg = this.numberOrgMap.get(orgNumber);
        Long useOrg = createOrg;
        if (null != useOrg) {
            this.getModel().setValue("useOrg", useOrg);
        }

        Object dataId = dataMap.get("id");
        if (dataId != null) {
            // The lookup matches only when the row's id is a Long, as ImportDataInfo.setId stores
            // it. When the id is unknown, the imported org stays the creating org.
            Long org = this.dataCreateOrgMap.get(dataId);
            if (org != null) {
                createOrg = org;
            }
        }

        if (createOrg != null) {
            this.getModel().setValue("createOrg", createOrg);
            if (dataMap.containsKey("_src_create_org_")) {
                this.setSrcCreateOrg(createOrg);
            }

            this.getModel().setValue("org", createOrg);
            this.getView().setEnable(false, new String[]{"org"});
            Object strategy = dataMap.get("ctrlstrategy");
            // Applies a strategy only to records not loaded from the database and only when the
            // row itself carries no ctrlstrategy. The strategy is looked up by the use org, not by
            // the creating org.
            if (!this.getModel().getDataEntity().getDataEntityState().getFromDatabase() && !StringUtils.isNotBlank(strategy)) {
                String useOrgCtrlStrategy = this.ctrlStrategyMap.get(String.valueOf(useOrg));
                if (StringUtils.isNotBlank(useOrgCtrlStrategy)) {
                    this.setCtrlStrategy(useOrgCtrlStrategy);
                }
            }
        }

    }

    /**
     * Sets the copied record's orgs from the same sources as afterCreateNewData, minus newOrgValue
     * and getCreateOrgId. It always overwrites useOrg, createOrg, org and srccreateorg together,
     * with no newFlag check.
     */
    @Override
    public void afterCopyData(EventObject e) {
        Object value = this.getModel().getValue("createorg");
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        String useOrg;
        if (StringUtils.isNotBlank(parentPageId)) {
            useOrg = this.getView().getPageCache().get("bos_bd_ctrl_view_op_org");
            if (StringUtils.isBlank(useOrg)) {
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                String orgIdStr = pageCache.get("createOrg");
                useOrg = orgIdStr;
            }
        } else {
            // This is the createorg carried over from the copied record, read before it is
            // overwritten below.
            if (value instanceof DynamicObject) {
                useOrg = ((DynamicObject)value).getPkValue().toString();
            } else {
                useOrg = Long.toString(RequestContext.getOrCreate().getOrgId());
            }
        }

        String entityName = this.getModel().getDataEntity().getDataEntityType().toString();
        if (useOrg != null) {
            this.getModel().setValue("useOrg", useOrg);
            this.getModel().setValue("createOrg", useOrg);
            this.getModel().setValue("org", useOrg);
            this.setSrcCreateOrg(useOrg);
        }

        // Called even when useOrg is null. The strategy is applied only if a non-empty value comes
        // back.
        String ctrlSgy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, useOrg);
        if (ctrlSgy != null && ctrlSgy.length() > 0) {
            this.setCtrlStrategy(ctrlSgy);
        }

    }

    /**
     * The strategy string may be comma-separated. A single element is written as given; otherwise
     * the first non-empty element is written. For example, ",b,c" splits into ["", "b", "c"] and
     * writes "b". "a," splits into ["a"], because split drops trailing empties, so the whole "a,"
     * is written.
     */
    private void setCtrlStrategy(String ctrlSgy) {
        String[] ctrlStrategyArr = ctrlSgy.split(",");
        if (ctrlStrategyArr.length <= 1) {
            this.getModel().setValue("ctrlstrategy", ctrlSgy);
        } else {
            for (int i = 0; i < ctrlStrategyArr.length; ++i) {
                String ctr = ctrlStrategyArr[i];
                if (StringUtils.isNotEmpty(ctr)) {
                    this.getModel().setValue("ctrlstrategy", ctr);
                    return;
                }
            }
        }

    }

    /**
     * A "createorg" custom parameter from the opener is parsed as a Long and set before binding. A
     * non-numeric value throws NumberFormatException.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object createOrgId = this.getView().getFormShowParameter().getCustomParam("createorg");
        Optional.ofNullable(createOrgId).ifPresent((orgId) -> this.getModel().setValue("createorg", Long.valueOf(orgId.toString())));
    }

    /**
     * Applies only to forms opened from a parent page. It aligns useOrg with the cached
     * control-view org, or with the parent's createOrg.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        if (!StringUtils.isBlank(parentPageId)) {
            IPageCache cache = this.getView().getPageCache();
            String useOrg = cache.get("bos_bd_ctrl_view_op_org");
            if (StringUtils.isBlank(useOrg)) {
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                String orgIdStr = pageCache.get("createOrg");
                useOrg = orgIdStr;
            }

            if (StringUtils.isNotEmpty(useOrg)) {
                Object org = this.getModel().getValue("useOrg");
                Long orgId = Long.valueOf(useOrg);
                // useOrg can be held as a raw Long or as a DynamicObject. Each form is compared
                // against the cached id.
                boolean changed = org instanceof Long && !Objects.equals(orgId, org) || org instanceof DynamicObject && !Objects.equals(orgId, ((DynamicObject)org).getPkValue());
                if (null == org || changed) {
                    this.getModel().setValue("useOrg", orgId);
                    // Marks the model clean so that this programmatic sync does not count as a
                    // user change.
                    this.getModel().setDataChanged(false);
                }
            }

            // The init flag is consumed once: the model is marked clean and the flag is reset to
            // false, so later binds keep real changes.
            if (Boolean.parseBoolean(cache.get("bos_bd_ctrl_view_init"))) {
                this.getModel().setDataChanged(false);
                cache.put("bos_bd_ctrl_view_init", Boolean.FALSE.toString());
            }

        }
    }

    /**
     * Resolves the operation's metadata type through oriOperationKey, falling back to the operate
     * key. For new, it clears newFlag so the next afterCreateNewData sets the creating org again.
     * For unaudit, enable, disable and delete, it passes the current org to the operation as the
     * "createOrg" option variable.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        if (beforeDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate)beforeDoOperationEventArgs.getSource();
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(this.getModel().getDataEntityType().getName(), opKey);
            String opType = (String)opMap.get("type");
            String useOrgID = (String)this.getView().getFormShowParameter().getCustomParam("useorgId");
            // The custom parameter "useorgId" takes priority. The model's useOrg is used only when
            // that parameter is absent; if useOrg is null too, useOrgID stays null.
            if (null == useOrgID && null != this.getModel().getValue("useOrg")) {
                if (this.getModel().getValue("useOrg") instanceof Long) {
                    useOrgID = this.getModel().getValue("useOrg").toString();
                } else if (this.getModel().getValue("useOrg") instanceof DynamicObject) {
                    useOrgID = ((DynamicObject)this.getModel().getValue("useOrg")).getPkValue().toString();
                }

                // Reached only when useOrg holds neither a Long nor a DynamicObject. The createorg
                // of the model is then used instead.
                if (null == useOrgID) {
                    DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
                    useOrgID = null != createorg ? createorg.getPkValue().toString() : null;
                }
            }

            if (StringUtils.equalsIgnoreCase(opType, "new")) {
                this.getPageCache().put("newFlag", (String)null);
            } else if (StringUtils.equalsIgnoreCase(opType, "unaudit")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if (StringUtils.equalsIgnoreCase(opType, "enable")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if (StringUtils.equalsIgnoreCase(opType, "disable")) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            } else if ("delete".equalsIgnoreCase(operate.getType())) {
                operate.getOption().setVariableValue("createOrg", useOrgID);
            }
        }

    }

    /**
     * After saveandnew, clears newFlag so the record created next gets its creating org
     * initialized again.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (afterDoOperationEventArgs.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
            String opKey = operate.getOption().getVariableValue("oriOperationKey", operate.getOperateKey());
            Map<String, Object> opMap = EntityMetadataCache.getDataEntityOperate(this.getModel().getDataEntityType().getName(), opKey);
            String opType = (String)opMap.get("type");
            if (StringUtils.equalsIgnoreCase(opType, "saveandnew")) {
                this.getPageCache().put("newFlag", (String)null);
            }
        }

    }

    /**
     * 创建组织导入信息
     */
    private static class ImportCreateOrg {
        /**
         * 数据索引
         */
        private int index;

        /**
         * 创建组织导入字段
         */
        private String importProp;

        /**
         * 组织名称
         */
        private String name;

        /**
         * 组织编码
         */
        private String number;

        /**
         * 组织ID
         */
        private Long id;

        /**
         * 组织导入信息
         */
        private Map<String, Object> orgMap;

        /**
         * Keeps a reference to the row's own createorg map, so setOrgProperty writes into the
         * source row. setId must run before setImportProp, which checks the id.
         */
        ImportCreateOrg(int index, Map<String, Object> orgMap) {
            this.index = index;
            this.setId(orgMap);
            this.name = (String) orgMap.get("name");
            this.number = (String) orgMap.get("number");
            this.orgMap = orgMap;
            this.setImportProp(orgMap);
        }

        /**
         * A blank id leaves the id null, so the org is resolved by number or name instead. A
         * non-numeric id throws NumberFormatException.
         */
        final void setId(Map<String, Object> orgMap) {
            Object param = orgMap.get("id");
            if (StringUtils.isBlank(param)) {
                return;
            }
            this.id = Long.valueOf(param.toString());
        }

        /**
         * Priority is id, then number, then name, then the map's own "importprop". For example,
         * {number: "X", name: "Y"} resolves by number. Callers send every value other than id or
         * number to the name lookup.
         */
        final void setImportProp(Map<String, Object> orgMap) {
            if (null != id) {
                this.importProp = "id";
            } else if (StringUtils.isNotBlank(this.number)) {
                this.importProp = "number";
            } else if (StringUtils.isNotBlank(this.name)) {
                this.importProp = "name";
            } else {
                this.importProp = (String) orgMap.get("importprop");
            }
        }

        /**
         * Writes resolved values back into the import row, which is how initOriginalData later
         * finds org.get("id").
         */
        void setOrgProperty(String property, Object value) {
            this.orgMap.put(property, value);
        }
    }

    /**
     * 导入数据信息
     */
    private static class ImportDataInfo {
        /**
         * 导入数据行
         */
        private int index;

        /**
         * 一行唯一属性值ID
         */
        private Long id;

        /**
         * 创建组织ID
         */
        private Long orgId;

        /**
         * 导入数据
         */
        private Map<String, Object> data;

        /**
         * 唯一键是否包含ID
         */
        private boolean uniqueKeysContainsId;

        /**
         * 是否需要校验使用权
         */
        private boolean needValidateUseRight;

        /**
         * 是否校验过使用权
         */
        private boolean wasValidate;

        /**
         * KEY：数据请求的业务字段（可能是组合字段，格式为字段名.属性名）
         * VALUE：导入数据行的请求业务字段的值（可以为字段属性值，ID 或者基础资料/组织内码）
         */
        private Map<String, Object> fieldValueMap = new HashMap<>(16);

        /**
         * 现有唯一键（因为有些字段为字段.属性，所以需要使用一个重新生成的 uniqueKey）
         */
        private List<String> uniqueKeys = new ArrayList<>(10);

        ImportDataInfo(int index, Long orgId, Map<String, Object> data, boolean needValidateUseRight) {
            this.index = index;
            this.orgId = orgId;
            this.data = data;
            this.needValidateUseRight = needValidateUseRight;
        }

        /**
         * Stores the id in the row map as well, so beforeImportData sees it as the target record.
         */
        void setId(Long dataId) {
            this.id = dataId;
            this.data.put("id", dataId);
        }

        /**
         * Removes the id from both places, so beforeImportData treats the row as having no target
         * record.
         */
        void removeId() {
            this.id = null;
            this.data.remove("id");
        }
    }

    /**
     * 初始化所有导入存在的数据的 ID
     *
     * @param e 事件对象
     */
    private void initExistDataIds(InitImportDataEventArgs e) {
        // Only rows with a non-blank id are collected. Each id must be numeric, or Long.parseLong
        // throws.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<Long> dataIds = sourceDataList.stream()
                .filter(source -> StringUtils.isNotBlank(source.get("id")))
                .mapToLong(v -> Long.parseLong(v.get("id").toString()))
                .boxed()
                .collect(Collectors.toList());

        // Created before the empty check so that beforeImportData always has a set to query.
        this.existDataIds = new HashSet<>(dataIds.size());
        if (dataIds.isEmpty()) {
            return;
        }

        String entity = this.getView().getEntityId();
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", dataIds)};

        // Try-with-resources closes the DataSet even if the row callback throws.
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entity, "id", filters)) {
            ds.forEach(r -> this.existDataIds.add(r.getLong("id")));
        }
    }

    /**
     * 初始化导入创建组织信息
     *
     * @param e 初始导入数据事件参数
     */
    private void initImportCreateOrgInfo(InitImportDataEventArgs e) {
        // Groups rows by how their org is identified, so each group needs only one query. Rows
        // without createorg get their cancel message here, keyed by row index.
        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        Map<String, List<ImportCreateOrg>> orgNameMap = new HashMap<>(16);
        Map<String, List<ImportCreateOrg>> orgNumberMap = new HashMap<>(16);
        Map<Long, List<ImportCreateOrg>> orgIdMap = new HashMap<>(16);
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> fieldMap = sourceDataList.get(i);
            Object createOrg = fieldMap.get("createorg");
            if (null == createOrg) {
                e.addCancelMessage(i, 0, 0, ResManager.loadKDString("请填写创建组织信息。", "BaseDataCreateOrgPlugin_0", "bos-bd-formplugin", new Object[0]));
            } else {
                ImportCreateOrg importOrg = new ImportCreateOrg(i, (Map)createOrg);
                // 根据不同的组织属性分类
                if ("id".equals(importOrg.importProp)) {
                    orgIdMap.computeIfAbsent(importOrg.id, k -> new ArrayList<>(16)).add(importOrg);
                } else if ("number".equals(importOrg.importProp)) {
                    orgNumberMap.computeIfAbsent(importOrg.number, k -> new ArrayList<>(16)).add(importOrg);
                } else {
                    orgNameMap.computeIfAbsent(importOrg.name, k -> new ArrayList<>(16)).add(importOrg);
                }
            }
        }

        // The three resolvers run in this order, and each adds number-to-id entries to
        // numberOrgMap.
        String selectFields = "id, name, number";
        // 按ID请求组织数据
        this.initImportCreateOrgById(e, orgIdMap, selectFields);
        // 按名称请求组织数据
        this.initImportCreateOrgByName(e, orgNameMap, selectFields);
        // 按编码请求组织数据
        this.initImportCreateOrgByNumber(e, orgNumberMap, selectFields);
    }

    /**
     * Resolves all id-identified orgs with one IN query. If nothing comes back, every row gets a
     * not-found message built with its id. Otherwise, found orgs write their name and number into
     * the row maps, and unknown ids are cancelled row by row.
     */
    private void initImportCreateOrgById(InitImportDataEventArgs e, Map<Long, List<ImportCreateOrg>> orgIdMap, String selectFields) {
        if (orgIdMap.isEmpty()) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", orgIdMap.keySet())};
        DynamicObjectCollection collection = QueryServiceHelper.query(ENTITY_BOS_ORG, selectFields, filters);
        if (CollectionUtils.isEmpty(collection)) {
            this.addCancelMessage(e, orgIdMap, ResManager.loadKDString("ID为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_9", "bos-bd-formplugin", new Object[0]));
            return;
        }

        Map<Long, String> numberMap = new HashMap<>(16);
        Map<Long, String> nameMap = new HashMap<>(16);
        collection.forEach(r -> {
            long dataId = r.getLong("id");
            String number = r.getString("number");
            // Recorded by number because beforeImportData looks orgs up by number only.
            this.numberOrgMap.put(r.getString("number"), dataId);
            numberMap.put(dataId, number);
            nameMap.put(dataId, r.getString("name"));
        });

        for (Map.Entry<Long, List<ImportCreateOrg>> entry : orgIdMap.entrySet()) {
            Long id = entry.getKey();
            List<ImportCreateOrg> value = entry.getValue();
            String number = numberMap.get(id);
            if (null != number) {
                for (ImportCreateOrg importOrg : value) {
                    importOrg.setOrgProperty("name", nameMap.get(id));
                    importOrg.setOrgProperty("number", number);
                }
            } else {
                String msg = String.format(ResManager.loadKDString("ID为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_9", "bos-bd-formplugin", new Object[0]), id);
                for (ImportCreateOrg data : value) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            }
        }
    }

    /**
     * Resolves name-identified orgs with one query. A name matching exactly one org number gets
     * its id and number written into the rows. A name matching several numbers is ambiguous and is
     * cancelled. For example, name "N" with numbers {"01","02"} is cancelled, while {"01"}
     * resolves to the id of "01".
     */
    private void initImportCreateOrgByName(InitImportDataEventArgs e, Map<String, List<ImportCreateOrg>> orgNameMap, String selectFields) {
        if (CollectionUtils.isEmpty(orgNameMap)) {
            return;
        }

        QFilter[] filters = new QFilter[]{new QFilter("name", "in", orgNameMap.keySet())};
        DynamicObjectCollection dataArr = QueryServiceHelper.query(ENTITY_BOS_ORG, selectFields, filters);
        if (dataArr.isEmpty()) {
            this.addCancelMessage(e, orgNameMap, ResManager.loadKDString("名称为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_2", "bos-bd-formplugin", new Object[0]));
            return;
        }

        Map<String, Set<String>> nameNumMap = new HashMap<>(16);
        for (DynamicObject org : dataArr) {
            String name = org.getString("name");
            String number = org.getString("number");
            nameNumMap.computeIfAbsent(name, k -> new HashSet<>(16)).add(number);
            // Every matched org is registered, including the ones behind an ambiguous name.
            this.numberOrgMap.put(number, org.getLong("id"));
        }

        for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNameMap.entrySet()) {
            String name = entry.getKey();
            List<ImportCreateOrg> value = entry.getValue();
            Set<String> numbers = nameNumMap.get(name);
            if (null != numbers && numbers.size() == 1) {
                String number = numbers.iterator().next();
                Long orgId = this.numberOrgMap.get(number);
                for (ImportCreateOrg org : value) {
                    org.setOrgProperty("id", orgId);
                    org.setOrgProperty("number", number);
                }
            } else {
                String msg;
                if (CollectionUtils.isEmpty(numbers)) {
                    msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_2", "bos-bd-formplugin", new Object[0]), name);
                } else {
                    msg = String.format(ResManager.loadKDString("名称为“%1$s”的组织存在重复数据，请使用组织编码执行导入操作。", "BaseDataCreateOrgPlugin_3", "bos-bd-formplugin", new Object[0]), name);
                }
                for (ImportCreateOrg data : value) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            }
        }
    }

    /**
     * Resolves number-identified orgs with one IN query. Each row gets its id and name written
     * back. Numbers absent from the result are cancelled with a not-found message.
     */
    private void initImportCreateOrgByNumber(InitImportDataEventArgs e, Map<String, List<ImportCreateOrg>> orgNumberMap, String selectFields) {
        if (CollectionUtils.isEmpty(orgNumberMap)) {
            return;
        }
        QFilter[] filters = new QFilter[]{new QFilter("number", "in", orgNumberMap.keySet())};
        DynamicObjectCollection dataArr = QueryServiceHelper.query(ENTITY_BOS_ORG, selectFields, filters);
        if (dataArr.isEmpty()) {
            this.addCancelMessage(e, orgNumberMap, ResManager.loadKDString("编码为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_4", "bos-bd-formplugin", new Object[0]));
            return;
        }

        Map<String, String> numberNameMap = new HashMap<>(dataArr.size());
        for (DynamicObject org : dataArr) {
            String number = org.getString("number");
            this.numberOrgMap.put(number, org.getLong("id"));
            numberNameMap.put(number, org.getString("name"));
        }

        for (Map.Entry<String, List<ImportCreateOrg>> entry : orgNumberMap.entrySet()) {
            String number = entry.getKey();
            Long orgId = this.numberOrgMap.get(number);
            if (null == orgId) {
                String msg = String.format(ResManager.loadKDString("编码为“%1$s”的组织不存在。", "BaseDataCreateOrgPlugin_4", "bos-bd-formplugin", new Object[0]), number);
                for (ImportCreateOrg data : entry.getValue()) {
                    e.addCancelMessage(data.index, 0, 0, msg);
                }
            } else {
                String name = numberNameMap.get(number);
                for (ImportCreateOrg org : entry.getValue()) {
                    org.setOrgProperty("id", orgId);
                    org.setOrgProperty("name", name);
                }
            }
        }
    }

    /**
     * Used when a whole resolve query returns nothing. Every key is formatted into the template's
     * first placeholder, and every row under that key is cancelled.
     */
    private void addCancelMessage(InitImportDataEventArgs e, Map<?, List<ImportCreateOrg>> orgMap, String msgTpl) {
        for (Map.Entry<?, List<ImportCreateOrg>> entry : orgMap.entrySet()) {
            String msg = String.format(msgTpl, entry.getKey());
            List<ImportCreateOrg> value = entry.getValue();
            for (ImportCreateOrg data : value) {
                e.addCancelMessage(data.index, 0, 0, msg);
            }
        }
    }

    /**
     * 初始化
     *
     * @param e 初始化导入数据事件信息
     * @param entity 实体信息
     */
    private void initOriginalData(InitImportDataEventArgs e, String entity) {
        // Builds one ImportDataInfo per row and finds the creating orgs of existing records. Then,
        // for update imports only, it fills in each row's target record id.
        Map<String, Object> option = e.getOption();
        Object importType = option.get("importtype");

        // 获取导入选择的唯一键

        Set<String> uniqueKeys = getUniqueKeys(option, importType);
        // 如果导入属性为空，按多组织使用默认值处理
        Set<String> keys;
        // Empty for "new" imports or when no key fields are given. The default key is masterid for
        // entities of that master-id type, otherwise number.
        if (uniqueKeys.isEmpty()) {
            String defaultKey = BaseDataCommonService.isOtherMasterIdType(entity) ? "masterid" : "number";
            keys = new HashSet<>(Collections.singletonList(defaultKey));
        } else {
            keys = new HashSet<>(uniqueKeys);
        }

        List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        List<ImportDataInfo> dataInfoList = new ArrayList<>(sourceDataList.size());
        for (int i = 0; i < sourceDataList.size(); i++) {
            Map<String, Object> dataMap = sourceDataList.get(i);
            Map<String, Object> org = (Map<String, Object>) dataMap.get("createorg");
            ImportDataInfo importDataInfo;
            // A row has an org id here either from the import itself or from the name or number
            // resolution that ran earlier.
            if (null == org || null == org.get("id")) {
                // 没有组织信息的数据，前面校验创建组织信息的时候，已经提示信息了
                importDataInfo = new ImportDataInfo(i, null, dataMap, false);
            } else {
                Long orgId = Long.valueOf(org.get("id").toString());
                // Any import type other than "new" needs the use right checked, including a blank
                // one.
                importDataInfo = new ImportDataInfo(i, orgId, dataMap, !"new".equals(importType));
            }
            dataInfoList.add(importDataInfo);
        }
        this.initOriginalData(entity, keys, dataInfoList, e);

        // 如果当前点击了更新，需要查找到每行导入数据的 ID 填充，方便查询是否有数据使用权。
        if (StringUtils.isNotBlank(importType) && !"new".equals(importType) && !dataInfoList.isEmpty()) {
            // Uses the selected uniqueKeys rather than the defaulted keys, so only explicitly
            // chosen key fields drive the id matching.
            this.fillUpdateDataIds(dataInfoList, entity, uniqueKeys, e);
        }
    }

    /**
     * Reads the comma-separated "KeyFields" option, and blank entries are dropped. API clients
     * with no key fields default to "id". For a "new" import the result is always empty.
     */
    private Set<String> getUniqueKeys(Map<String, Object> option, Object importType) {
        Object keyFields = option.get("KeyFields");
        if (StringUtils.isBlank(keyFields) && "api".equalsIgnoreCase(RequestContext.get().getClient())) {
            keyFields = "id";
        }

        Set<String> uniqueKeys = new HashSet<>(16);
        if (null != keyFields) {
            String[] keyArr = StringUtils.split(keyFields.toString(), String.valueOf(','));
            Set<String> collect = Arrays.stream(keyArr).collect(Collectors.toSet());
            collect.removeIf(StringUtils::isBlank);

            // 导入为新增时，没有数据属性
            if (!"new".equals(importType)) {
                uniqueKeys.addAll(collect);
            }
        }

        return uniqueKeys;
    }

    /**
     * 根据数据唯一属性查询已有数据的创建组织
     * @param entity 实体标识
     * @param keys 数据唯一属性
     * @param dataInfoList 组织数据属性集合
     * @param event 导入事件
     */
    private void initOriginalData(String entity, Set<String> keys, List<ImportDataInfo> dataInfoList, InitImportDataEventArgs event) {


        // KEY：数据请求的业务字段（可能是组合字段，格式为字段名.属性名）
        // VALUE：导入数据请求的业务字段的值的集合（可以为字段属性值，ID 或者基础资料/组织内码）
        BillEntityType dt = (BillEntityType)this.getView().getModel().getDataEntityType();
        // Besides collecting filter values, this also fills each row's fieldValueMap. Rows whose
        // values cannot be parsed are removed from dataInfoList, which shrinks the list that
        // fillUpdateDataIds receives.
        Map<String, Set<Object>> filterValueMap = this.initImportField(keys, dataInfoList, dt, event);

        QFilter filter = null;

        // 各字段的值条件以 or 组合
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            Set<Object> value = entry.getValue();
            if (CollectionUtils.isEmpty(value)) {
                continue;
            }
            if (null == filter) {
                filter = new QFilter(entry.getKey(), "in", value);
            } else {
                filter = filter.or(new QFilter(entry.getKey(), "in", value));
            }
        }

        this.dataCreateOrgMap = new HashMap(16);

        // 获取所有关键字段对应数据的创建组织 Id
        // select id,createorg ... where name in (...) or number in (...)
        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), entity, "id,createorg", new QFilter[]{filter})) {
            for (Row row : ds) {
                this.dataCreateOrgMap.put(row.getLong("id"), row.getLong("createorg"));
            }
        }
    }

    /**
     * Groups the rows that need a use-right check by their creating org. For each org it runs one
     * queryBaseData with an AND filter over the unique keys, then matches every row in the group
     * against the returned records.
     */
    private void fillUpdateDataIds(List<ImportDataInfo> dataInfoList, String entity, Set<String> uniqueKeys, InitImportDataEventArgs e) {
        BillEntityType dt = (BillEntityType)this.getView().getModel().getDataEntityType();

        Map<Long, List<ImportDataInfo>> updateDataMap = new HashMap<>(16);
        for (ImportDataInfo dataInfo : dataInfoList) {
            if (dataInfo.needValidateUseRight) {
                updateDataMap.computeIfAbsent(dataInfo.orgId, k -> new ArrayList<>(16)).add(dataInfo);
            }
        }

        // 获取需要根据时间类型字段属性
        Set<String> timeTypeFields = new HashSet<>(uniqueKeys.size());
        // Time and datetime keys are collected so that error messages show the raw imported text
        // rather than the converted value.
        for (String uniqueKey : uniqueKeys) {
            DynamicProperty field = dt.getProperty(uniqueKey);
            if (field instanceof TimeProp || field instanceof DateTimeProp) {
                timeTypeFields.add(uniqueKey);
            }
        }

        Object importType = e.getOption().get("importtype");

        // 按组织批量获取使用权信息
        for (Map.Entry<Long, List<ImportDataInfo>> entry : updateDataMap.entrySet()) {
            Long orgId = entry.getKey();
            List<ImportDataInfo> value = entry.getValue();
            // "id" is always selected because the matched record's id is what gets filled into the
            // row.
            Set<String> fields = new HashSet<>(Collections.singleton("id"));
            QFilter filter = this.getUseRightFilter(uniqueKeys, dt, value, fields);

            String selectFields = String.join(String.valueOf(','), fields);
            DynamicObjectCollection collection = BaseDataServiceHelper.queryBaseData(entity, orgId, filter, selectFields);

            for (ImportDataInfo dataInfo : value) {
                this.eachFillDataId(importType, dataInfo, e, collection, timeTypeFields);
            }
        }
    }

    /**
     * Builds the row's key values in uniqueKeys order and compares them with each returned record
     * at the same keys. The comparison is delegated to BaseDataImportValidator.equals. If the keys
     * include id, the first match is enough. Otherwise a second match makes the row ambiguous: its
     * id is removed and the row is cancelled.
     */
    private void eachFillDataId(Object importType, ImportDataInfo dataInfo, InitImportDataEventArgs e, DynamicObjectCollection collection, Set<String> timeTypeFields) {
        Object[] importValueArr = new Object[dataInfo.uniqueKeys.size()];
        for (int i = 0; i < dataInfo.uniqueKeys.size(); i++) {
            importValueArr[i] = dataInfo.fieldValueMap.get(dataInfo.uniqueKeys.get(i));
        }

        for (DynamicObject data : collection) {
            Object[] dbValueArr = new Object[importValueArr.length];
            for (int i = 0; i < dataInfo.uniqueKeys.size(); i++) {
                dbValueArr[i] = data.get(dataInfo.uniqueKeys.get(i));
            }
            if (!BaseDataImportValidator.equals(importValueArr, dbValueArr)) {
                continue;
            }

            // 数据有值，那么直接返回。是新增还是更新，等到执行新增或者更新的导入时，在 beforeImportData 中执行判断
            Long dataId = data.getLong("id");
            // A match means the org can see the record. Whether the row becomes an insert or an
            // update is decided later, in beforeImportData.
            dataInfo.wasValidate = true;
            if (dataInfo.uniqueKeysContainsId) {
                dataInfo.id = dataId;
                return;
            }

            // 导入属性导入时，当按照普通字段导入时，要检查唯一键是否存在多条记录
            if (null == dataInfo.id) {
                // First match: the row now targets this record. For example, with key {number},
                // one returned record with number "X" sets the id; a second such record cancels
                // the row.
                dataInfo.setId(dataId);
            } else {
                dataInfo.removeId();
                String msg = String.format(ResManager.loadKDString("组织%1$s存在多条数据%2$s的记录信息。", "BaseDataCreateOrgPlugin_7", "bos-bd-formplugin", new Object[0]), this.getImportOrgTips(dataInfo), this.packErrorMsg(dataInfo, timeTypeFields));
                e.addCancelMessage(dataInfo.index, 0, 0, msg);
                return;
            }
        }

        // 如果是更新，但是没有找到 ID，提示
        boolean invalidData = dataInfo.id == null || dataInfo.uniqueKeysContainsId && !dataInfo.wasValidate;
        if ("override".equals(importType) && invalidData) {
            String msg = String.format(ResManager.loadKDString("组织%1$s无数据%2$s的使用权，或者数据不存在。", "BaseDataCreateOrgPlugin_8", "bos-bd-formplugin", new Object[0]), this.getImportOrgTips(dataInfo), this.packErrorMsg(dataInfo, timeTypeFields));
            e.addCancelMessage(dataInfo.index, 0, 0, msg);
        }
    }

    /**
     * Returns the createorg value under the row's own "importprop" key, for example the org number
     * when it was imported by number.
     */
    private String getImportOrgTips(ImportDataInfo dataInfo) {
        Object createOrg = dataInfo.data.get("createorg");
        if (null == createOrg) {
            return "";
        }
        Map<String, Object> orgMap = (Map) createOrg;
        String importProp = (String) orgMap.get("importprop");
        return (String) orgMap.get(importProp);
    }

    /**
     * Joins key=value pairs with a full-width comma, such as "number=X，name=Y". Basedata keys
     * appear as field.prop.
     */
    private String packErrorMsg(ImportDataInfo dataInfo, Set<String> timeTypeFields) {
        StringJoiner joiner = new StringJoiner("，");
        for (String uniqueKey : dataInfo.uniqueKeys) {
            if (timeTypeFields.contains(uniqueKey)) {
                // 对于时间类型属性，因为值会有转换类型问题，此处保存原始值
                joiner.add(uniqueKey + "=" + dataInfo.data.get(uniqueKey));
            } else {
                joiner.add(uniqueKey + "=" + dataInfo.fieldValueMap.get(uniqueKey));
            }
        }
        return joiner.toString();
    }

    /**
     * 将导入数据，整理成查询使用权的 QFilter
     *
     * @param uniqueKeys 唯一属性
     * @param dt 单据类型
     * @param collection 导入数据信息
     * @param selectFields 查询属性集合
     * @return QFilter
     */
    private QFilter getUseRightFilter(Set<String> uniqueKeys, BillEntityType dt, Collection<ImportDataInfo> collection, Set<String> selectFields) {
        // 数据过滤条件，如果有多个属性，组装成 and 表达式
        Map<String, Set<Object>> filterValueMap = new HashMap<>(16);
        // Also fills each row's uniqueKeys list in the same order as the select fields, which
        // eachFillDataId relies on. Each row is visited once, because the rows are already grouped
        // by org.
        for (ImportDataInfo dataInfo : collection) {
            for (String key : uniqueKeys) {
                // Only sets the flag. The id still goes through the normal field handling below.
                if ("id".equals(key)) {
                    dataInfo.uniqueKeysContainsId = true;
                }
                if ("createorg".equals(key)) {
                    selectFields.add("createorg");
                    // The creating org is compared by the id resolved in initImportField.
                    Object orgId = dataInfo.fieldValueMap.get("createorg");
                    filterValueMap.computeIfAbsent("createorg", k -> new HashSet<>(16)).add(orgId);
                    dataInfo.uniqueKeys.add("createorg");
                    continue;
                }
                DynamicProperty fieldProperty = dt.getProperty(key);
                if (fieldProperty instanceof BasedataProp) {
                    Map<String, Object> data = (Map<String, Object>) dataInfo.data.get(key);
                    if (null == data) {
                        continue;
                    }

                    // 获取基础资料属性拼接后属性名称
                    String importType = (String) data.get("importprop");
                    if (StringUtils.isBlank(importType)) {
                        // Must build the same "field.prop" name as initImportField, or the value
                        // lookup below finds nothing.
                        importType = data.containsKey("number") ? "number" : "name";
                    }
                    String field = key + "." + importType;
                    selectFields.add(field);
                    filterValueMap.computeIfAbsent(field, k -> new HashSet<>(16));
                    dataInfo.uniqueKeys.add(field);

                    Object value = dataInfo.fieldValueMap.get(field);
                    if (null != value) {
                        filterValueMap.get(field).add(value);
                    }
                } else {
                    dataInfo.uniqueKeys.add(key);
                    selectFields.add(key);
                    Object value = dataInfo.fieldValueMap.get(key);
                    filterValueMap.computeIfAbsent(key, k -> new HashSet<>(16));
                    if (null != value) {
                        filterValueMap.get(key).add(value);
                    }
                }
            }
        }


        QFilter filter = null;
        // Each key's IN condition is combined with AND, so a record must match every key.
        for (Map.Entry<String, Set<Object>> entry : filterValueMap.entrySet()) {
            if (null == filter) {
                filter = new QFilter(entry.getKey(), "in", entry.getValue());
            } else {
                filter.and(new QFilter(entry.getKey(), "in", entry.getValue()));
            }
        }
        return filter;
    }

    /**
     * 初始化导入字段
     *
     * @param keys 唯一键
     * @param collection 导入数据行数据信息
     * @param dt 实体类
     * @param event 导入数据初始化事件
     * @return 导入字段及属性值
     */
    private Map<String, Set<Object>> initImportField(Set<String> keys, List<ImportDataInfo> collection, BillEntityType dt, InitImportDataEventArgs event) {
        // KEY：数据请求的业务字段（可能是组合字段，格式为字段名.属性名）
        // VALUE：导入数据请求的业务字段的值的集合（可以为字段属性值，ID 或者基础资料/组织内码）
        Map<String, Set<Object>> fieldValueMap = new HashMap<>(16);

        // 主要通过将数据属性值写入 Map 集合，后面根据 Map 集合执行查询组织的使用权
        Iterator<ImportDataInfo> iterator = collection.iterator();
        // An explicit iterator is used so that rows failing value conversion can be removed during
        // the loop.
        while (iterator.hasNext()) {
            ImportDataInfo dataInfo = iterator.next();
            for (String key : keys) {
                // The creating org is stored as its resolved Long id, so it compares equal to the
                // createorg id column.
                if ("createorg".equals(key)) {
                    Map<String, Object> org = (Map<String, Object>) dataInfo.data.get("createorg");
                    fieldValueMap.computeIfAbsent("createorg", k -> new HashSet<>(16));
                    if (null != org && null != org.get("id")) {
                        Long orgId = Long.valueOf(org.get("id").toString());
                        fieldValueMap.get("createorg").add(orgId);
                        dataInfo.fieldValueMap.put("createorg", orgId);
                    }
                    continue;
                }
                DynamicProperty fieldProperty = dt.getProperty(key);
                if (fieldProperty instanceof BasedataProp) {
                    Map<String, Object> json = (Map<String, Object>) dataInfo.data.get(key);
                    if (null == json) {
                        continue;
                    }
                    String importType = (String)json.get("importprop");
                    if (StringUtils.isBlank(importType)) {
                        // A basedata cell without "importprop" is matched by number when it has
                        // one, otherwise by name.
                        importType = json.containsKey("number") ? "number" : "name";
                    }
                    String field = key + "." + importType;
                    Object value = json.get(importType);
                    fieldValueMap.computeIfAbsent(field, k -> new HashSet<>(16)).add(value);
                    // 用于后续判断属性值是否重复
                    dataInfo.fieldValueMap.put(field, value);
                    // Stored under both the dotted name and the bare key. Other code reads either
                    // form.
                    dataInfo.fieldValueMap.put(key, value);
                } else {
                    Object v = dataInfo.data.get(key);
                    try {
                        // Converts the raw cell into the property's typed value. On failure the
                        // row is logged, cancelled with the column and value, excluded from
                        // use-right checks and dropped from the list.
                        Object value = BaseDataImportValidator.getImportFieldValue(v, key, fieldProperty);
                        fieldValueMap.computeIfAbsent(key, k -> new HashSet<>(16)).add(value);
                        // 用于后续判断属性值是否重复
                        dataInfo.fieldValueMap.put(key, value);
                    } catch (Exception e) {
                        String msg = String.format(ResManager.loadKDString("导入数据列解析异常， 列为【%1$s】，值为【%2$s】。", "BaseDataCreateOrgPlugin_6", "bos-bd-formplugin", new Object[0]), key, v);
                        logger.error(msg, e);
                        // 这块使用权校验中去除一条无法解析的数据，并把异常信息写入错误信息中
                        dataInfo.needValidateUseRight = false;
                        event.addCancelMessage(dataInfo.index, 0, 0, msg);
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return fieldValueMap;
    }

    /**
     * 根据控制视图获取禁用或封存的组织ID集合
     *
     * @return 禁用的组织Id 集合
     */
    private Set<Long> getDisableOrgIds() {
        // Returns an empty set when the entity has no control view or no import orgs resolved.
        // Otherwise it queries the org structure for resolved orgs in that view that are frozen or
        // whose org is disabled.
        Set<Long> result = new HashSet<Long>(16);
        String entityId = this.getModel().getDataEntityType().getName();
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityId);
        if (Objects.isNull(ctrlView)) {
            return result;
        }

        if (numberOrgMap.isEmpty()) {
            return result;
        }
        long viewId = ctrlView.getLong("id");

        Set<Long> dataCreateOrgIds = new HashSet<>(this.numberOrgMap.values());
        QFilter orgFilter = new QFilter("org.id", "in", dataCreateOrgIds);
        orgFilter.and("view.id", "=", viewId);
        // The status condition is built separately so that frozen and disabled are ORed with each
        // other, while still being required together with the org-and-view filter.
        QFilter statusFilter = new QFilter("isfreeze", "=", Boolean.TRUE);
        statusFilter.or("org.enable", "=", Boolean.FALSE);

        try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "bos_org_structure", "org.id",
                new QFilter[]{orgFilter, statusFilter})) {
            for (Row row : ds) {
                Long disableOrgId = row.getLong("org.id");
                result.add(disableOrgId);
            }
        }
        return result;
    }
}
