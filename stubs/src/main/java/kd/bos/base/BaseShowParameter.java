// Host stand-in: BaseShowParameter, opens a base-data form for a use org.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

public class BaseShowParameter extends BillShowParameter {
    private long useOrgId;

    public long getUseOrgId() {
        return useOrgId;
    }

    public void setUseOrgId(long useOrgId) {
        this.useOrgId = useOrgId;
    }

    public FormConfig getFormConfig() {
        return getFormId() == null ? null : FormMetadataCache.getFormConfig(getFormId());
    }
}
