/*
 * Form plugin for base data records that controls which organization may create, edit, audit,
 * unaudit, enable, disable or delete a record. It does this by comparing the record's create
 * organization with the use organization, taken from the form's custom parameters or from the
 * model. When the form opens, preOpenForm copies the parent page's create organization into this
 * page's cache and checks add-new permission, and initialize limits the create-org picker.
 * Creating, copying and changing the create org or parent fill the control strategy from the
 * parent node or from the create organization's configuration. Before save or submit, copy-only
 * fields are cleared once, the use and create organizations are reconciled, and use org,
 * personalization flag and app number are passed to the operation as option variables.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.TreeBaseDataCommonService;
import kd.bos.bd.utils.BaseDataBusinessServiceUtils;
import kd.bos.bd.validator.BaseDataCreateOrgValidator;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料表单插件
 *基础资料控制插件
 * 1. 初始化根据【基础资料管控策略】授权的组织过滤创建组织
 * 2. 保存时判断，如果使用组织和创建组织不同时，禁止修改
 * 3. 新增时，默认填充关联的创建组织和使用组织
 *新增时，设置控制策略为父节点的控制策略
 *启用、禁用]时，取业务组织
 */
public class BaseDataFormPlugin extends AbstractFormPlugin {
    private static final Log log = LogFactory.getLog(BaseDataFormPlugin.class);
    private static final String CTRLSTRATEGY = "ctrlstrategy";
    private static final String CREATEORG = "createorg";
    public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
    /**
     * Custom-parameter key holding the use organization id as a string; read by the save,
     * item-click, add and tree checks, and rewritten when the create organization changes on a new
     * record.
     */
    public static final String USEORGID = "useorgId";
    /**
     * Custom-parameter key whose Boolean value, when true, lets a record of another create
     * organization be saved; it is forwarded to the operation as "1" or "0".
     */
    public static final String ISPERSONALIZEDATA = "isPersonalizeData";
    private static final String PARENT = "parent";
    private static final String NUMBER = "number";
    private static final String USE_ORG = "useOrg";
    /**
     * Option variable key set to "true" on save operations only.
     */
    private static final String BASE_DATA_SAVE = "base_date_save";
    /**
     * Big-object key in the parent page cache holding a JSON list of organization ids, read by the
     * delete check.
     */
    private static final String MULTI_ORG = "multi_org";
    private static final String IS_MULTI_USEORG = "isMultiUseOrg";
    /**
     * Set once from the license service in initialize; true when the license runs in
     * single-organization management mode.
     */
    boolean isSingleOrgManageMode=false;

    private static final String SUBMIT = "submit";

    @Override
    public void initialize() {

        ILicenseService licenseService= (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        isSingleOrgManageMode=licenseService.isSingleOrgManageMode();

        // Registers toolbar clicks so beforeItemClick can veto status operations before they run.
        this.addItemClickListeners("tbmain");
        BasedataEdit bde = this.getControl(CREATEORG);
        // The create-org field may be missing from the layout, in which case no picker filter is
        // added.
        if (null != bde)
        {
            // Each time the create-org picker opens, its rows are limited to the ids returned by
            // getCreateOrgList for this entity and application.
            bde.addBeforeF7SelectListener(evt -> {
                String entity = getModel().getDataEntity().getDataEntityType().toString();
                MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
                String appNumber=getView().getFormShowParameter().getAppId();
                String appid=null;
                // appid stays null when the show parameter has no app number; when the app cache
                // lookup throws, the entity metadata's own app id is used instead.
                // beforeDoOperationNew resolves the id the same way.
                if (StringUtils.isBlank(appNumber) == false) {
                    try {
                        appid = AppMetadataCache.getAppInfo(appNumber).getId();
                    } catch (Exception ex) {
                        appid = met.getAppId();
                    }
                }

                List<Long> orgList=BaseDataServiceHelper.getCreateOrgList(entity,appid);
                evt.addCustomQFilter(new QFilter("id","in",orgList));
            });
        }
    }

    /**
     *
     *新增时，取父结点的控制策略
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs after the model builds a new record, so a tree node created under a parent starts
        // with the parent's strategy.
        setCtrlStrategyAsParent();
    }

    /**
     * 新增时，取父结点的控制策略
     *
     */
    private void setCtrlStrategyAsParent() {
        String entity = this.getModel().getDataEntityType().getName();
        // 树形新增时，设置上级的控制策略.
        if (BaseDataCommonService.isTreeType(this.getModel().getDataEntityType().getName())) {
            Long parentId = 0L;
            // Reading parent.id may throw or return null; both leave the strategy untouched, as
            // does a root node whose id is 0.
            try {
                parentId = (Long) this.getModel().getDataEntity().get("parent.id");
            } catch (Exception ex) {
                parentId = 0L;
            }
            if (parentId != null && parentId.longValue() != 0) {
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entity);

                String ctrlStrategy = obj.getString(CTRLSTRATEGY);
                // An empty parent strategy keeps whatever value the new record already had.
                if (StringUtils.isNotEmpty(ctrlStrategy)) {
                    getModel().setValue(CTRLSTRATEGY, ctrlStrategy);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see kd.bos.form.IFormPlugin#afterCopyData(java.util.EventObject)
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // The strategy is derived again from the copied record's parent, as for a new record.
        setCtrlStrategyAsParent();
        Object param = this.getView().getFormShowParameter().getCustomParam("iscopy");
        // The iscopy flag is parsed from its string form, so a missing parameter ("null") or any
        // value other than true leaves the three fields intact.
        if (Boolean.parseBoolean(String.valueOf(param)))
        {
            // These fields are cleared so the copy does not keep the source record's values;
            // restoreBitIndexOnCopyOperation clears them again at the first save.
            this.getModel().setValue("bitindex",null);
            this.getModel().setValue("sourcedata",null);
            this.getModel().setValue("srcindex",null);

        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate) args.getSource();

        // Dispatches on operation type: new and copy share the create-org check, delete has its
        // own, and save and submit share the reconciliation below; other types only reach the base
        // handler. "new" is compared ignoring case, "copy" and "delete" exactly.
        if ("new".equalsIgnoreCase(operate.getType())||operate.getType().equals("copy")) {
            beforeDoOperationNew(args);
        } else if (operate.getType().equals("delete")) {
            beforeDoOperationDelete(args);
        } else if ("save".equalsIgnoreCase(operate.getType())||SUBMIT.equalsIgnoreCase(operate.getType())) {
            // Runs before the organization checks, so a copied record's fields are cleared and the
            // first-save flag is set even if this save is then cancelled.
            restoreBitIndexOnCopyOperation();
            if(SUBMIT.equalsIgnoreCase(operate.getType())){
                operate.getOption().setVariableValue("new_submit",Boolean.TRUE.toString());
            }
            if("save".equalsIgnoreCase(operate.getType())){
                operate.getOption().setVariableValue(BASE_DATA_SAVE,Boolean.TRUE.toString());
            }
            // 修改校验使用组织和创建组织不同时，禁止修改的规则
            Object isPersonalizeData = this.getView().getFormShowParameter().getCustomParam(ISPERSONALIZEDATA);
            // 使用组织
            String useOrgID = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);

            // When the form was opened without a use-org parameter, the model's use-org value is
            // used instead.
            if (null == useOrgID && null != getModel().getValue(USE_ORG)) {
                useOrgID = ((DynamicObject) getModel().getValue(USE_ORG)).getPkValue().toString();
            }

            // Without a create org or a use org, both the reconciliation and the edit block are
            // skipped, and useOrgID may be forwarded as null.
            if (null != createOrg && StringUtils.isNotEmpty(useOrgID)) {
                String createOrgId = String.valueOf(createOrg.getPkValue());
                // 新增态保存时，使用组织同创建组织
                boolean isUpdate=this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
                FormShowParameter parameter = this.getView().getFormShowParameter();
                // For a record not yet stored, the use org follows the create org: the model field
                // and the custom parameter are both rewritten, and cacheFormShowParameter keeps
                // the changed parameter for later requests of this page. Example: createorg 100
                // with useorgId "200" becomes useorg 100 and useorgId "100".
                if(!isUpdate&&!Objects.equals(createOrgId,parameter.getCustomParam(USEORGID))){
                    getModel().setValue("useorg",createOrgId);
                    parameter.setCustomParam(USEORGID,createOrgId);
                    this.getView().cacheFormShowParameter();

                }
                // A stored record may only be saved by its create organization unless
                // personalization mode is on. Example: createorg 100, use org "200", record from
                // database, isPersonalizeData absent: the save is cancelled with a tip and a
                // cancel message.
                if (isUpdate&&!createOrgId.equals(useOrgID) && (null == isPersonalizeData || !(boolean) isPersonalizeData)) {
                    String msg = ResManager.loadKDString("不能修改非本组织创建的数据。", "BaseDataFormPlugin_2", BOS_BD_FORMPLUGIN);
                    getView().showTipNotification(msg);
                    args.setCancel(true);
                    args.setCancelMessage(msg);
                    return;
                }
            }

            // Passes the use org, the personalization flag and the app number to the operation as
            // option variables.
            operate.getOption().setVariableValue("useOrgID", useOrgID);

            if (null != isPersonalizeData && (boolean) isPersonalizeData) {
                operate.getOption().setVariableValue("isPersonalizeData", "1");

            } else {
                operate.getOption().setVariableValue("isPersonalizeData", "0");

            }
            String appNumber = this.getView().getFormShowParameter().getAppId();
            operate.getOption().setVariableValue("currbizappid", appNumber);
        }

        // Reached by every operation except a save or submit cancelled by the create-org rule,
        // which returns before the base handler runs.
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Operation keys are lowercased so the switch matches in any case; the checks are skipped
        // when the record has no create org or no use org can be found.
        String operationKey = evt.getOperationKey().toLowerCase();
        String useOrgID = (String)this.getView().getFormShowParameter().getCustomParam(USEORGID);
        DynamicObject createorg = (DynamicObject)this.getModel().getValue("createorg");
        if (null == createorg) {
            return;
        }
        if (null == useOrgID && null != this.getModel().getValue(USE_ORG)) {
            useOrgID = ((DynamicObject)this.getModel().getValue(USE_ORG)).getPkValue().toString();
        }
        if (null == useOrgID) {
            return;
        }
        String createorgId = String.valueOf(createorg.getPkValue());
        // Each of the four status operations is allowed only when the create org equals the use
        // org, and other keys pass through. Example: create org 100 with use org "100" allows
        // audit, while use org "200" cancels it with a tip.
        switch(operationKey) {
            case "unaudit":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，反审核失败。", "BaseDataUnAuditValidator_2", BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "audit":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("使用组织与创建组织相同才能审核。", "BaseDataFormPlugin_11", "bos-bd-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "disable":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，禁用失败。", "BaseDataDisableValidator_1", BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                break;
            case "enable":
                if (!createorgId.equals(useOrgID)) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织不是基础数据的创建组织，启用失败。", "BaseDataEnableValidator_1", BOS_BD_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                    return;
                }
        }
    }
    /**
     * 如果是复制打开的基础资料，在第一次保存时，将bitindex，sourcedata，srcindex清空
     *
     */
    private void restoreBitIndexOnCopyOperation() {
        // Unlike afterCopyData, only an actual Boolean true counts here; the string "true" does
        // not.
        Object param = this.getView().getFormShowParameter().getCustomParam("iscopy");
        boolean isCopy = false;
        if (param instanceof Boolean) {
            isCopy = (Boolean) param;
        }

        // The bd_was_save page-cache flag limits the clearing to the first save of a copied form;
        // later saves find "true" and skip it.
        String wasSave = this.getPageCache().get("bd_was_save");
        if (isCopy && !Boolean.parseBoolean(wasSave)) {
            this.getPageCache().put("bd_was_save", Boolean.TRUE.toString());

            DynamicObject dataEntity = getModel().getDataEntity();
            // If the copy has already been stored, the flag is still set but the fields are left
            // alone.
            if (null != dataEntity && dataEntity.getDataEntityState().getFromDatabase()) {
                return;
            }

            this.getModel().setValue("bitindex",null);
            this.getModel().setValue("sourcedata",null);
            this.getModel().setValue("srcindex",null);
            return;
        }
    }

    /**
     * 新增时，校验使用组织和创建组织
     * @param args
     *
     */
    private void beforeDoOperationNew(BeforeDoOperationEventArgs args) {

        String entity = this.getModel().getDataEntityType().getName();
        MainEntityType met = EntityMetadataCache.getDataEntityType(entity);
        String appNumber=getView().getFormShowParameter().getAppId();
        String appid=null;
        if (StringUtils.isBlank(appNumber)==false) {
            try {
                appid = AppMetadataCache.getAppInfo(appNumber).getId();

            } catch (Exception ex) {
                appid =met.getAppId();
            }
        }
        // A missing useorgId becomes 0, which triggers the select-use-org tip below; a present
        // value must be a numeric string, or parseLong throws.
        Long useOrgId = this.getView().getFormShowParameter().getCustomParam("useorgId")==null?0L: Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("useorgId"));
        List<Long> createOrgs = BaseDataServiceHelper.getCreateOrgList(entity,appid);

        // Checks run in this order: no creatable organization at all, then no use org, then a use
        // org outside the creatable list; each one cancels with its own tip.
        if (createOrgs.isEmpty()) {
            args.setCancel(true);
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("找不到有权创建%s的组织单元，请检查功能权限或者控制规则是否配置正确。", "BaseDataFormPlugin_10", BOS_BD_FORMPLUGIN),
                    met.getDisplayName()));
            return;
        }
        if(useOrgId.longValue() == 0L) {
            getView().showTipNotification(ResManager.loadKDString("请选择使用组织。", "BaseDataFormPlugin_3", BOS_BD_FORMPLUGIN));
            args.setCancel(true);
            return;
        }
        // Example: create orgs [100, 101] with use org 200 cancels the operation; use org 101
        // passes.
        if (!createOrgs.contains(useOrgId)&&createOrgs.size()>0) {
            //当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。
            getView().showTipNotification(
                    ResManager.loadKDString("当前组织不允许创建基础数据，请联系管理员在“基础数据管控策略”控制规则处添加为创建组织。",
                            "BaseDataFormPlugin_4", BOS_BD_FORMPLUGIN));
            args.setCancel(true);
        }
    }

    /**
     *
     * 删除时，校验是否是创建组织
     * @param args
     *
     */
    private void beforeDoOperationDelete(BeforeDoOperationEventArgs args) {
        // 获取创建组织
        DynamicObject createOrgObj = (DynamicObject) this.getModel().getValue(CREATEORG);
        // Without a parent page id or a create org, this check lets the delete through.
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();

        if (createOrgObj == null || StringUtils.isBlank(parentPageId)) {
            return;
        }
        String createOrg = createOrgObj.getPkValue().toString();

        IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
        if (null != pageCache) {
            // 多组织视图，删除时放行
            String multiOrgStr = pageCache.getBigObject(MULTI_ORG);
            if (StringUtils.isNotBlank(multiOrgStr)) {
                // When the parent page lists more than one organization, the delete is marked as a
                // multi-use-org delete and the create-org comparison is skipped; one org or an
                // empty list falls through.
                List<Long> multiOrgs = SerializationUtils.fromJsonStringToList(multiOrgStr, Long.class);
                if (!CollectionUtils.isEmpty(multiOrgs) && multiOrgs.size() > 1) {
                    FormOperate operate = (FormOperate) args.getSource();
                    // 标记为多使用组织删除
                    operate.getOption().setVariableValue(IS_MULTI_USEORG, "true");
                    return;
                }
            }

            // The org cached on this page by preOpenForm takes precedence over the parent page's
            // current createOrg value.
            String createOrgCache = this.getView().getPageCache().get("bos_bd_ctrl_view_op_org");
            if (StringUtils.isBlank(createOrgCache)) {
                createOrgCache = pageCache.get("createOrg");
            }
            // A null or "0" cached org lets the delete through; otherwise it must equal the
            // record's create org. Example: cached "200" with createorg 100 cancels, and the tip
            // names the record number.
            if (null != createOrgCache && !"0".equals(createOrgCache)
                    && !createOrg.equals(createOrgCache)) {
                args.setCancel(true);
                getView().showTipNotification(String.format(ResManager.loadKDString("当前业务组织不是编码%s基础数据的创建组织，不允许删除。", "BaseDataFormPlugin_6", BOS_BD_FORMPLUGIN), getModel().getValue(NUMBER)));
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        // A successful addnew or save clears the changed flag, so the form no longer treats its
        // data as modified.
        if (afterDoOperationEventArgs.getOperationResult() != null && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            if (operate.getType().equals("addnew") || operate.getType().equals("save")) {
                this.getModel().setDataChanged(false);
            }
        }

        if(operate.getType().equals("save")){
            // When the save reports a dataId other than the default "0", the record is loaded
            // again by that id and pushed into the model, which must be a BillModel for the cast
            // to succeed.
            String dataId = operate.getOption().getVariableValue("dataId", "0");
            if (!"0".equals(dataId)) {
                String entity = this.getModel().getDataEntity().getDataEntityType().toString();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(dataId, entity);
                ((BillModel) this.getModel()).push(dynamicObject);
                this.getView().updateView();
                // The flag is cleared again after the push and refresh, so the reloaded data does
                // not count as a change.
                this.getModel().setDataChanged(false);
            }
        }
    }

    /**
     **业务组织设置为控制策略中关联的创建组织，此处设置控制策略为关联创建组织的控制策略
     * @param e
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty pro = e.getProperty();
        String proName = pro.getName();
        if (CREATEORG.equalsIgnoreCase(proName)) {
            DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
            // Clearing the create org also clears the strategy, since there is no organization to
            // look one up for.
            if (createOrg == null) {
                getModel().setValue(CTRLSTRATEGY, null);
                return;
            }

            String orgId = String.valueOf(createOrg.getPkValue());
            // Only for records not yet stored: use org and srccreateorg follow the new create org,
            // and the useorgId parameter is updated and cached, so the save check later compares
            // against the same org. Stored records keep their use org.
            if(!getModel().getDataEntity().getDataEntityState().getFromDatabase()){
                getModel().setValue("useorg", orgId);
                getModel().setValue("srccreateorg",orgId);
                FormShowParameter parameter = this.getView().getFormShowParameter();
                parameter.setCustomParam(USEORGID,orgId);
                this.getView().cacheFormShowParameter();
            }
            String entityName = getModel().getDataEntity().getDataEntityType().toString();
            // Looks up the strategy configured for this entity and create org; null or empty keeps
            // the current strategy.
            String strategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName, orgId);
            if (strategy != null && !strategy.isEmpty()) {
               setCtrlStrgy(strategy);
            }

        } else if (PARENT.equalsIgnoreCase(proName)) {
            // Only the first entry of the change set is read.
            ChangeData changeData = e.getChangeSet()[0];

            Long parentId = (Long)changeData.getDataEntity().get("parent.id");
            // A chosen parent is validated first, and checkAddData may throw KDBizException, which
            // ends this handler. After that, the parent supplies its strategy.
            if (parentId != null) {
                this.checkAddData(parentId);
                this.setCtrlStrategyAsParent();
               return;
            } else {


                // When the parent is cleared, the strategy comes from the create org's configured
                // list. With several comma-separated values, the loop sets the first non-empty
                // one, so "1,2" ends as "1".
                DynamicObject createOrg = (DynamicObject) this.getModel().getValue(CREATEORG);
                if(null==createOrg||null==createOrg.getPkValue()){
                    return;
                }
                String entityName = getModel().getDataEntity().getDataEntityType().toString();
                String ctrlStrategy = BaseDataServiceHelper.getBdCtrlStrgy(entityName,
                        String.valueOf(createOrg.getPkValue()));
                if(StringUtils.isNotBlank(ctrlStrategy)){
                   String[] ctrlStrategyArr= ctrlStrategy.split(",");
                    for (String ctr : ctrlStrategyArr) {
                        if (StringUtils.isNotEmpty(ctr)) {
                            getModel().setValue(CTRLSTRATEGY, ctr);
                            break;
                        }
                    }
                }
            }
        }
    }

    private void setCtrlStrgy(String ctrlStrgy) {
        // In a comma-separated list the first non-empty entry is used, so "1,2" sets "1" and ",2"
        // sets "2"; a single entry is set as given.
        String[] ctrlStrgys = ctrlStrgy.split(",");
        if(ctrlStrgys.length>1){
            for (String ctr : ctrlStrgys) {
                if (StringUtils.isNotEmpty(ctr)) {
                    getModel().setValue(CTRLSTRATEGY, ctr);
                    return;
                }
            }
        }else{
            getModel().setValue(CTRLSTRATEGY, ctrlStrgy);
        }
    }

    /**
     *树形基础资料处理：
     * 1. 新增时，校验选择的上级，是否“不允许下级存在资料”。
     *2. 	“共享”管控策略下，所有层级的创建组织必须相同
     * @param parentId 父节点
     *
     */
    private void checkAddData(Long parentId) {

        String entity = this.getModel().getDataEntityType().getName();
        // Non-tree entities and the root id 0 need no check.
        if (!BaseDataCommonService.isTreeType(entity)) {
            return;
        }
        if (parentId == 0) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(parentId, entity);
        String number = obj.getString(NUMBER);
        long useOrgId = 0L;
        // The use org comes from the useorgId parameter and is 0 when blank; it is passed to
        // getCustomOrgInfo.
        if(StringUtils.isNotBlank((String)this.getView().getFormShowParameter().getCustomParam("useorgId"))){
            useOrgId= Long.parseLong((String)this.getView().getFormShowParameter().getCustomParam("useorgId"));
        }
        // When isAssignUnDetail is false, a parent with custom org info for this use org blocks
        // adding children, except for entities with versioning enabled; the message names the
        // first org returned.
        if (!TreeBaseDataCommonService.isAssignUnDetail(entity)){
            BaseDataCustomService service = new BaseDataCustomService(entity);
            Map<Long,String> customOrgInfo=service.getCustomOrgInfo(obj,useOrgId);

            // 无个性化除启用版本化资料
            if (!CollectionUtils.isEmpty(customOrgInfo)&&!BaseDataBusinessServiceUtils.isEnableVersion(entity)){
                String orgName=new ArrayList<>(customOrgInfo.values()).get(0);
                String errorMsg = String.format(ResManager.loadKDString("%1$s在组织：“%2$s”存在下级资料或个性化记录，不允许添加下级资料。", "BaseDataFormPlugin_1", BOS_BD_FORMPLUGIN), number,orgName);
                throw new KDBizException(errorMsg);
            }
        }

        // For strategy codes 5 and 6, the parent's create org must equal the current use org, or a
        // KDBizException stops the change.
        String strategy = obj.getString(CTRLSTRATEGY);
        if (StringUtils.isNotBlank(strategy) && ("5".equals(strategy) || "6".equals(strategy))) {

            // 校验所选父节点的创建组织是否为当前使用组织
            boolean isCurrentOrg = checkCreateOrgIsCurrentOrg(parentId);

            if (!isCurrentOrg) {
                throw new KDBizException(ResManager.loadKDString("“共享” 型策略下，所有层级的创建组织必须相同。", "BaseDataTreeListPlugin_1", "bos-bd-formplugin", new Object[0]));
            }
        }

    }

    /**
     * 新增时，校验是否当前使用组织
     * 增操作，校验所选父节点的创建组织 是否存在
     *
     * @param parentId  上级节点
     * @return          true表示是当前使用组织下的父节点，否则不是
     *
     */
    private boolean checkCreateOrgIsCurrentOrg(Long parentId) {
        // 获取使用组织
        String useOrgId = (String) this.getView().getFormShowParameter().getCustomParam(USEORGID);
        // Falls back to the model's use-org value when the form was opened without the parameter.
        if (null == useOrgId) {
            Object useOrg = getModel().getValue(USE_ORG);
            if (null != useOrg) {
                useOrgId = ((DynamicObject) useOrg).getPkValue().toString();
            }
        }
        // Without a use org, the check logs an error and returns false, which makes checkAddData
        // reject the parent.
        if (StringUtils.isBlank(useOrgId)) {
            log.error("业务组织为空...");
            return false;
        }

        // Asks whether the parent exists with a different create org; no such row gives true,
        // including when the parent id is not in the table at all. useOrgId must be numeric for
        // Long.valueOf.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", parentId)
                ,new QFilter(CREATEORG, "!=", Long.valueOf(useOrgId))
        };
        String entity = this.getModel().getDataEntityType().getName();
        return !QueryServiceHelper.exists(entity, filters);
    }

    /**
     * @param e
     *
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        // Only openings described by a BaseShowParameter are handled.
        if(!(e.getSource() instanceof BaseShowParameter)){
            return;
        }
        BaseShowParameter baseShowParameter =(BaseShowParameter)e.getSource();
        // 添加父页面的creteOrg到当前上下文
        try {
            String parentPageId = baseShowParameter.getParentPageId();
            String pageId = baseShowParameter.getPageId();
            // Marks this page's cache and copies the parent page's createOrg into it under
            // bos_bd_ctrl_view_op_org, which the delete check reads first. Any failure is logged
            // and does not stop the form from opening.
            IPageCache cache = SessionManager.getCurrent().getPageCache(pageId);
            cache.put("bos_bd_ctrl_view_init", Boolean.TRUE.toString());
            if (StringUtils.isNotBlank(parentPageId) && StringUtils.isNotBlank(pageId)) {
                IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
                String useOrg = pageCache.get("createOrg");
                if (StringUtils.isNotBlank(useOrg)) {
                    cache.put("bos_bd_ctrl_view_op_org", useOrg);
                }
            }
        } catch (Exception ex) {
            log.error("缓存父页面数据异常...", ex);
        }
        // 仅新增态时校验使用组织的新增权限
        long useOrgId = baseShowParameter.getUseOrgId();
        // The entity id comes from the form config when present, otherwise from the form id.
        String entityId= null !=baseShowParameter.getFormConfig()?
                baseShowParameter.getFormConfig().getEntityTypeId():baseShowParameter.getFormId();
        // Permission is checked only when opening in add-new status with a known entity and a
        // nonzero use org; a failed check cancels opening with the validator's message.
        if(BillOperationStatus.ADDNEW.getValue()==baseShowParameter.getBillStatus().getValue()&&!StringUtils.isEmpty(entityId)&&useOrgId!=0L){
            // 新增操作，校验新增权限
            String appNumber=baseShowParameter.getAppId();
            BaseDataResponse response = BaseDataCreateOrgValidator.validateNewPerm(entityId,appNumber,useOrgId);
            if (!response.isSuccess()) {
                e.setCancel(true);
                e.setCancelMessage(response.getErrorMsg());
            }
        }
    }
}
