/*
 * List plugin that narrows the bill list to base data usable by the org picked in orgfield, and
 * reloads the list whenever that field changes to a new org. Registering as a filter listener in
 * initialize makes setFilter run on each list load, so the refresh triggered in propertyChanged
 * picks up the new org's filter.
 */
package kd.bos.form.plugin;

import kd.bos.bd.service.AbstractBaseDataService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class BaseDataCtrlServiceTestPlugin extends AbstractListPlugin implements SetFilterListener {

	// 表格
	private static final String BILL_LIST_AP = "billlistap";

	@Override
	public void initialize() {
		super.initialize();
		// 为列表添加setFilterListener
		BillList billList = this.getView().getControl(BILL_LIST_AP);
		billList.addSetFilterListener(this);
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		// 这里判断字段名，仅当变更组织字段时刷新单据列表
		if ("orgfield".equals(propName)) {

			BillList billList = this.getControl(BILL_LIST_AP);
			// 获取属性变化的数据包可以获取到最新值
			ChangeData[] changeData = e.getChangeSet();

			// Only a change whose first new value is an org object reloads the list; clearing the
			// field does not refresh it.
			if (changeData.length > 0 && changeData[0].getNewValue() instanceof DynamicObject) {
				// 重新加载单据列表
				billList.refresh();
				// 将列表的刷新动作发送到前端
				this.getView().sendFormAction(billList.getView());
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 其它过滤条件
		super.setFilter(e);

		BillList billList = this.getControl(BILL_LIST_AP);
		// The list's entity id selects the base data type the use-range filter is built for. With
		// no org selected, only the inherited filters apply. The filter is added only when the org
		// id is nonzero and a filter was returned.
		String entityId = billList.getEntityId();
		// 获取变更后的org对象
		DynamicObject org = (DynamicObject) this.getModel().getValue("orgfield");
		// 判空处理
		if (org == null) {
			return;
		}

		// 取到org对象的id值
		Long orgId = AbstractBaseDataService.getLongPropertyFromDynamicObject(org, "id");
		// 获取按使用组织过滤的QFilter
		QFilter useRangeFilter = BaseDataServiceHelper.getBaseDataFilterNoAudit(entityId, orgId);
		// orgId为0或useRangeFilter为null时不添加过滤
		if (orgId != 0 && null != useRangeFilter) {
			// 过滤器加过去
			e.getQFilters().add(useRangeFilter);
		}
	}

}
