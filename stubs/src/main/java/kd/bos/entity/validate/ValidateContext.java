// Host stand-in: ValidateContext, what the validators of one operation share.
package kd.bos.entity.validate;

public class ValidateContext {
    private final ValidateResultCollection validateResults;

    public ValidateContext(ValidateResultCollection validateResults) {
        this.validateResults = validateResults;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
