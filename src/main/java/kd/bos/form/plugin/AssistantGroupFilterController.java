/*
 * Adds the assistant data group filter built by AssistantLisUtil.getGroupF7ListFilter in two
 * cases. For fuzzy search in a basedata field, the filter is built against that field's own view.
 * For an F7 list, it is built against the parent page, found by parent page id without plugins.
 */
package kd.bos.form.plugin;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 辅助资料F7维度组过滤
 */
public class AssistantGroupFilterController extends AbstractBasedataController {

	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent evt) {

		ListShowParameter parameter = evt.getListShowParameter();
		Object source = evt.getSource();
		BasedataControllerSourceEnum sourceEnum = evt.getSourceEnum();
		// Any other source or source kind adds no filter.
		if(source instanceof BasedataEdit && (sourceEnum == BasedataControllerSourceEnum.FUZZY)){
			//模糊过滤
			IFormView parentView = ((BasedataEdit) source).getView();
			QFilter filter = AssistantLisUtil.getGroupF7ListFilter(parameter, parentView);
			if(null != filter) {
				evt.addQFilter(filter);
			}
		} else if(source instanceof BillList && sourceEnum == BasedataControllerSourceEnum.F7) {
			IFormView view = ((BillList) source).getView();
			String parentViewPageId = parameter.getParentPageId();
			// No filter is added without a list view or a parent page id, and none when the util
			// returns null.
			if(null != view && StringUtils.isNotBlank(parentViewPageId)) {
				IFormView parentView = view.getViewNoPlugin(parentViewPageId);
				QFilter filter = AssistantLisUtil.getGroupF7ListFilter(parameter, parentView);
				if(null != filter) {
					evt.addQFilter(filter);
				}
			}
		}
	}
}
