/*
 * Makes a referenced base-data form follow the base-data control strategy of the organization it
 * is opened for, hiding or locking fields through BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy.
 * initialize registers this plugin on every entry grid, so the rules are applied after the header
 * binds, after an entry grid binds (only when entry field rule control is configured), and after a
 * successful personalized addnew or save. All of these paths go through
 * setControlVisibleAndEnable, which acts only when the form has a parent page. A trace id kept in
 * the thread cache stops the rules being applied twice in one request.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bd.service.CtrlStrategyConfigService;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * @Description: 基础资料管控策略对字段及操作权限的设置逻辑
 */
public class BdCtrlStrategyShowControlPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {
	private static final Log logger = LogFactory.getLog(BdCtrlStrategyShowControlPlugin.class);

	private static final String PRO_CREATEORG = "createOrg";
	private static final String PRO_ORG = "org";
	private static final String PRO_ID = "id";

	@Override
	public void initialize() {
		super.initialize();
		// A failure to read metadata or to register a listener is logged and swallowed, so the
		// form still opens without grid-level control.
		try {
			String billFormId  = this.getModel().getDataEntityType().getName();
			MainEntityType dt = EntityMetadataCache.getDataEntityType(billFormId);
			for (String key : dt.getAllEntities().keySet()) {
				Control control = this.getControl(key);
				if (control instanceof EntryGrid) {
					((EntryGrid)control).addDataBindListener(this);
				}
			}
		} catch (Exception e) {
			logger.error("设置分录加载控制监听异常...", e);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setControlVisibleAndEnable();
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// The thread cache computes the flag once per thread, so binding several grids in one
		// request queries the strategy config only once; the flag is true only when entry field
		// rule control is enabled and at least one entry unique field is configured.
		Boolean entryRuleEnable = (Boolean) ThreadCache.get("bos_bd_ctrl_entry_rule_enable", () ->{
			String billFormId  = this.getModel().getDataEntityType().getName();
			if (StringUtils.isNotBlank(billFormId)) {
				CtrlStrategyConfigService service = new CtrlStrategyConfigService();
				return service.isEnableEntryFieldRuleControl(billFormId) && !CollectionUtils.isEmpty(service.getEntryUniqueFieldConfig(billFormId));
			}
			return Boolean.FALSE;
		});
		if (Boolean.TRUE.equals(entryRuleEnable)) {
			setControlVisibleAndEnable();
		}
	}

	private void setControlVisibleAndEnable() {
		String parentPageId = getView().getFormShowParameter().getParentPageId();
		// A blank trace id becomes the text of Boolean.TRUE, so the comparison with the cached key
		// still has a non-blank value to match.
		String traceId = StringUtils.isBlank(RequestContext.get().getTraceId()) ? Boolean.TRUE.toString() : RequestContext.get().getTraceId();
		//在被其它单据调用情况下 且traceId改变了,才重新设置
		if (!StringUtils.isBlank(parentPageId) &&  !Objects.equals(traceId, ThreadCache.get("bos_bd_ctrl_visible_control"))) {
			boolean isPersonModify = getPersonModify();
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			// New records are handled only when the form was opened for a personalized
			// modification; edit, view and similar statuses are always handled.
			if (status != OperationStatus.ADDNEW || isPersonModify) {
				DynamicObject createOrg = (DynamicObject) this.getModel().getValue(PRO_CREATEORG);
				DynamicObject org = (DynamicObject) this.getModel().getValue(PRO_ORG);
				if (org != null && createOrg != null) {
					// The using organization is read first from this view's page cache and then
					// from the parent page's "createOrg" entry; if neither has one, nothing is
					// changed.
					String useOrg = this.getView().getPageCache().get("bos_bd_ctrl_view_op_org");
					if (StringUtils.isBlank(useOrg)) {
						IPageCache pageCache = SessionManager.getCurrent().getPageCache(parentPageId);
						useOrg = pageCache.get("createOrg");
					}
					if (useOrg == null || StringUtils.isBlank(useOrg)) {
						return;
					}
					String billFormId = this.getModel().getDataEntityType().getName();
					String masterIdPropName = BaseDataServiceHelper.getMasterIdPropName(billFormId);
					long useOrgId = Long.parseLong(useOrg);
					Object mstId = this.getModel().getValue(masterIdPropName);
					// The master id stays 0 when the master field holds neither a Long nor a
					// DynamicObject.
					Long masterId = 0L;
					if (mstId instanceof Long) {
						masterId = (Long)mstId;
					} else if (mstId instanceof DynamicObject) {
						masterId = (Long) ((DynamicObject)mstId).getPkValue();
					}
					Object id = this.getModel().getValue(PRO_ID);
					// For example, id 100 and master id 100 give false, while id 100 and master id
					// 50 give true; the check is false whenever either value is null.
					boolean notEquals = id != null && mstId != null && !id.equals(masterId);
					// Rules apply when the record is not its own master or when the using
					// organization differs from the creating one. For example, useOrg "200"
					// against createOrg id 100 applies them, while 100 against 100 with an equal
					// master does not.
					if (notEquals || useOrgId != createOrg.getLong(PRO_ID)) {
						DynamicObject originalData = BusinessDataServiceHelper.loadSingleFromCache(masterId, billFormId);
						if (originalData != null && originalData.getDynamicObject(PRO_CREATEORG) != null) {
							// The master record's creating organization replaces the value of the
							// "org" field; if the master cannot be loaded, the "org" field value
							// is used.
							org = originalData.getDynamicObject(PRO_CREATEORG);
						}
						BdCtrlStrtgyUtils.setVisibleByBdCtrlStrtgy(billFormId,org.getLong(PRO_ID), this.getView(), status);
						// The supplier form of get stores the current trace id under the key read
						// at the guard above, so later calls in the same request skip the work.
						ThreadCache.get("bos_bd_ctrl_visible_control", () -> traceId);
					}

				}
			}
		}
	}

	private boolean getPersonModify(){
		// Any value other than a Boolean under "isPersonalizedModify", including a missing key or
		// null parameters, counts as false.
		Map<String, Object> customParams = (Map)this.getView().getFormShowParameter().getCustomParams();
		if (customParams == null) {
			return false;
		} else {
			Object obj = customParams.get("isPersonalizedModify");
			if (!(obj instanceof Boolean)) {
				return false;
			} else {
				return (Boolean)obj;
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			if(operate.getType().equals("addnew") || operate.getType().equals("save")) {
				// The option variable defaults to "0", so only operations that explicitly mark
				// personalized data reapply the rules.
				Object isPersonalizeData = operate.getOption().getVariableValue("ispersonalizedata", "0");
				if("1".equals(isPersonalizeData)) {
					setControlVisibleAndEnable();
				}
			}
		}
	}

}
