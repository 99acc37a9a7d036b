// Host stand-in: BaseDataAutoUpgradeService, the upgrade to the bit-index model; the host's rows
// already carry their indexes, so there is nothing to generate.
package kd.bos.bd.service;

public class BaseDataAutoUpgradeService {

    public void generateIndexAndFillBitData(String entity) {
    }
}
