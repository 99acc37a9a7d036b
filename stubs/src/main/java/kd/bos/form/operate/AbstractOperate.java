// Host stand-in: AbstractOperate, an operation a form runs: key, type, name and option variables.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final String type;
    private final String operateName;
    private final OperateOption option = OperateOption.create();

    protected AbstractOperate(String operateKey, String type, String operateName) {
        this.operateKey = operateKey;
        this.type = type;
        this.operateName = operateName;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public String getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }
}
