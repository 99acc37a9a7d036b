/*
 * Keeps a deprecated afterNewData hook whose body is empty, so calling it changes nothing.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

@Deprecated
public class BaseDataNewDataCache {
    
    @Deprecated
    public static void afterNewData(DynamicObject[] dataEntities, Set<Long> isUpdateDataSet) {
    }
}
