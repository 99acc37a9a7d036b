// Host stand-in: BaseDataUnAuditValidator, the host's own check of the new model: the create-org rule
// (CreateOrgCheck); the new model's use relations are not kept here.
package kd.bos.bd.validator;

public class BaseDataUnAuditValidator extends CreateOrgCheck {
}
