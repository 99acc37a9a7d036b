// Host stand-in: ValidateResultCollection, the validators' errors and the rows they failed.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private final HashSet<Integer> errorDataIndexs = new HashSet<>();

    public void addError(int dataEntityIndex, OperateErrorInfo error) {
        errors.add(error);
        if (error.getLevel() != ErrorLevel.Warning) {
            errorDataIndexs.add(dataEntityIndex);
        }
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public HashSet<Integer> getErrorDataIndexs() {
        return errorDataIndexs;
    }
}
