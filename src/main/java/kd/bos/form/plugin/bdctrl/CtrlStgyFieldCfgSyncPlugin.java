/*
 * Operation service plugin with no overridden behavior; it only publishes an entity number
 * constant.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class CtrlStgyFieldCfgSyncPlugin extends AbstractOperationServicePlugIn {
    public static final String ENTITY_BDCTRLSTRTGY = "bd_bdctrlstrtgy";

}
