// Host stand-in: BaseDataBitMapUpgradeService, moves an entity's use ranges to bitmaps; here that
// is the model upgrade of the entity's control strategy configs (CtrlStrategyConfigService.upgradeModel).
package kd.bos.bd.service;

import kd.bos.dataentity.entity.DynamicObject;

public class BaseDataBitMapUpgradeService {

    public void handleBitMapUpgrade(String entity) {
        CtrlStrategyConfigService service = new CtrlStrategyConfigService();
        for (DynamicObject config : CtrlStrategyConfigService.configs(entity)) {
            service.upgradeModel(config.getPkValue());
        }
    }
}
