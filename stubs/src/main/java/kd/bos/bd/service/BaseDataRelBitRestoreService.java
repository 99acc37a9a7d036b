// Host stand-in: BaseDataRelBitRestoreService, restores an entity's org relation bitmaps; there are
// none here, so it does nothing.
package kd.bos.bd.service;

public class BaseDataRelBitRestoreService {
    private final String entity;

    public BaseDataRelBitRestoreService(String entity) {
        this.entity = entity;
    }

    public void relBitRestore() {
    }
}
