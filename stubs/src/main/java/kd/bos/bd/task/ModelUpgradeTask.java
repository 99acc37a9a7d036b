// Host stand-in: ModelUpgradeTask, the host task that upgrades the data model of a control strategy
// config (its "config_pk") through CtrlStrategyConfigService.
package kd.bos.bd.task;

import java.util.Map;

import host.Jobs;
import kd.bos.bd.service.CtrlStrategyConfigService;

public class ModelUpgradeTask implements Jobs.Task {

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return new CtrlStrategyConfigService().upgradeModel(params.get("config_pk"));
    }
}
