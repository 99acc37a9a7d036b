// Host stand-in: BaseDataDeleteValidator, the host's own check of the new model; the new model's use
// relations are not kept here, so it finds nothing to refuse.
package kd.bos.bd.validator;

import kd.bos.entity.validate.AbstractValidator;

public class BaseDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
