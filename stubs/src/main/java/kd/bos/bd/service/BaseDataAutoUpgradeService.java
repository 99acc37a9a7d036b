// Host stand-in: BaseDataAutoUpgradeService, the upgrade of base data to the new control model:
// which entities can be upgraded (setting "upgradable", entity numbers listed); building the
// indexes and bitmaps of the new model has no data here and does nothing.
package kd.bos.bd.service;

import host.Host;

public class BaseDataAutoUpgradeService {

    public static boolean isAbleUpgradeModel(String entity) {
        return Host.listed("upgradable", entity);
    }

    public void generateIndexAndFillBitData(String entity) {
    }
}
