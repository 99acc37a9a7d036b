/*
 * Validator built on AbstractValidator whose validate method adds no checks.
 */
package kd.bos.form.plugin.bdctrl.validator;

import kd.bos.entity.validate.AbstractValidator;

public class BaseDataPermValidator extends AbstractValidator {

    @Override
    public void validate() {
    }

}
