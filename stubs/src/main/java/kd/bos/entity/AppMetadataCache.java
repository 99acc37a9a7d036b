// Host stand-in: AppMetadataCache, apps by number, from bos_devportal_bizapp rows in the store.
package kd.bos.entity;

import host.Query;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {
    /** The app with this number (or id), or null when the store holds none. */
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : Query.find("bos_devportal_bizapp", new QFilter[] {new QFilter("number", "=", appNumber).or("id", "=", appNumber)})) {
            return new AppInfo(app.getString("id"), app.getString("number"), app.getString("bizcloud"));
        }
        return null;
    }
}
