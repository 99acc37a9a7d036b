// Host stand-in: IBaseDataCtrlStrategyConfigService, the extension point asked before the control
// strategy form saves; an answer of FALSE keeps the platform from saving.
package kd.bos.bd.ext;

import kd.bos.form.IFormView;

public interface IBaseDataCtrlStrategyConfigService {
    Boolean beforeSaveStrategyConfig(IFormView view);
}
