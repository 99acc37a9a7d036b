// Host stand-in: IBaseDataCtrlPlugin, an entity's base-data control plug-in: the filter it adds on the
// orgs offered.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {
    QFilter getExtendOrgQFilter();
}
