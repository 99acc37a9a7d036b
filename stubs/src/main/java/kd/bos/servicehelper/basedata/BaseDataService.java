// Host stand-in: BaseDataService, base-data services; no base-data filters are cached here, so
// clearing them does nothing.
package kd.bos.servicehelper.basedata;

public class BaseDataService {

    public void clearBaseDataFilterCache(String entity, long orgId) {
    }
}
