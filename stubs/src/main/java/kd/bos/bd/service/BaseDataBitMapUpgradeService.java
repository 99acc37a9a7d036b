// Host stand-in: BaseDataBitMapUpgradeService, moves an entity's use ranges to bitmaps; there are no
// use ranges here, so it does nothing.
package kd.bos.bd.service;

public class BaseDataBitMapUpgradeService {

    public void handleBitMapUpgrade(String entity) {
    }
}
