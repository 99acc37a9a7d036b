// Host stand-in: ILicenseService, the organisation mode of the tenant (a mode, not a licence gate).
package kd.bos.license.api;

public interface ILicenseService {
    boolean isSingleOrgManageMode();
}
