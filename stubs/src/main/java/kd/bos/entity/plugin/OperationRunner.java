// Host stand-in: the host's operation engine. Runs the op plug-ins and validators the metadata
// registers for an entity's operation, in the platform's order: onPreparePropertys,
// onAddValidators, the must-input check of save and submit, each validator's validate (a delete's
// reference check last; errors go into the result, failed rows drop out),
// beforeExecuteOperationTransaction, beginOperationTransaction, the store write,
// endOperationTransaction, afterExecuteOperationTransaction.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.Meta;
import host.Plugins;
import host.Store;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;

public final class OperationRunner {
    private OperationRunner() {
    }

    public static OperationResult execute(String entity, String opKey, DynamicObject[] rows, OperateOption option) {
        OperationResult result = new OperationResult();
        JSONObject op = Meta.operations(entity).get(opKey);
        if (op == null) {
            result.setSuccess(false);
            result.setMessage("no operation " + opKey + " on " + entity);
            return result;
        }
        String type = op.getString("type");
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType entityType = Meta.type(entity);
        try {
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String name : Meta.names(op, "plugins")) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Plugins.create(name);
                p.init(entityType, opKey, opt, result);
                plugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));

            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            for (String name : Meta.names(op, "validators")) {
                add.addValidator((AbstractValidator) Plugins.create(name));
            }
            plugins.forEach(p -> p.onAddValidators(add));
            if ("delete".equals(type) && entityType instanceof BasedataEntityType) {
                add.addValidator(new ReferenceCheck());
            }

            ExtendedDataEntity[] all = new ExtendedDataEntity[rows.length];
            for (int i = 0; i < rows.length; i++) {
                all[i] = new ExtendedDataEntity(rows[i], i, 0);
            }
            if ("save".equals(type) || "submit".equals(type)) {
                all = mustInput(entity, opKey, all, result);
            }
            ValidateContext context = new ValidateContext(result.getValidateResult());
            for (AbstractValidator v : add.getValidators()) {
                if (v.getEntityKey() == null) {
                    v.setEntityKey(entity);
                }
                v.setOperateKey(opKey);
                v.setOption(opt);
                v.setValidateContext(context);
                v.setDataEntities(all.clone());
                v.validate();
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (ExtendedDataEntity e : all) {
                if (!result.getValidateResult().getErrorDataIndexs().contains(e.getDataEntityIndex())) {
                    valid.add(e);
                }
            }
            // No row left fails the operation; a "donothing" operation may run on none.
            if (valid.isEmpty() && !(rows.length == 0 && "donothing".equals(type))) {
                result.setSuccess(false);
                return result;
            }

            BeforeOperationArgs before = new BeforeOperationArgs(opKey, valid);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            DynamicObject[] data = before.getValidExtDataEntities().stream().map(ExtendedDataEntity::getDataEntity)
                    .toArray(DynamicObject[]::new);
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            // The rows are written one at a time with no transaction around the writes. An
            // exception from a later row, or from an endOperationTransaction handler, therefore
            // leaves the earlier rows stored and their ids in the result. The platform runs the
            // steps from beginOperationTransaction through endOperationTransaction inside one
            // database transaction and rolls it back when one of them fails.
            for (DynamicObject row : data) {
                write(entity, type, row);
                result.addSuccessPkId(row.getPkValue());
            }
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
            AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (ReflectiveOperationException | RuntimeException e) {
            result.setSuccess(false);
            OperateErrorInfo info = new OperateErrorInfo();
            info.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            result.addErrorInfo(info);
        }
        return result;
    }

    /**
     * The must-input check of save and submit: a row that leaves empty a field its metadata marks
     * "mustinput" is refused, naming the field, and goes no further; the rows left.
     */
    private static ExtendedDataEntity[] mustInput(String entity, String opKey, ExtendedDataEntity[] rows, OperationResult result) {
        JSONObject def = Meta.def(entity);
        JSONObject fields = def == null ? null : def.getJSONObject("fields");
        List<ExtendedDataEntity> left = new ArrayList<>();
        for (ExtendedDataEntity row : rows) {
            boolean filled = true;
            for (String name : fields == null ? new JSONObject().keySet() : fields.keySet()) {
                Object spec = fields.get(name);
                if (!(spec instanceof JSONObject) || !((JSONObject) spec).getBooleanValue("mustinput")) {
                    continue;
                }
                Object value = row.getDataEntity().get(name);
                if (value == null || value.toString().trim().isEmpty()) {
                    OperateErrorInfo info = new OperateErrorInfo(opKey, ErrorLevel.Error, row.getBillPkId());
                    info.setMessage("请填写“" + Meta.type(entity).getProperty(name).getDisplayName() + "”。");
                    result.getValidateResult().addError(row.getDataEntityIndex(), info);
                    filled = false;
                }
            }
            if (filled) {
                left.add(row);
            }
        }
        return left.toArray(new ExtendedDataEntity[0]);
    }

    /** The store write of each operation type: set the status or enable field (a saved or submitted row
     *  also gets its master and tree fields), keep or remove the row. */
    private static void write(String entity, String type, DynamicObject row) {
        switch (type) {
            case "delete":
                Store.remove(entity, row.getPkValue());
                return;
            case "submit":
                saved(entity, row);
                mark(row, "status", "B");
                break;
            case "audit":
                mark(row, "status", "C");
                break;
            case "unaudit":
                mark(row, "status", "A");
                break;
            case "enable":
                mark(row, "enable", "1");
                break;
            case "disable":
                mark(row, "enable", "0");
                break;
            case "save":
                saved(entity, row);
                if (row.getDataEntityType().getProperty("status") != null && row.get("status") == null) {
                    row.set("status", "A");
                }
                break;
            default:
                return;
        }
        Store.put(entity, row);
    }

    /**
     * A new row is its own master: a row without a master id takes its own id (given here if it has none).
     * A tree row's long number is its parent's, the delimiter and its number, its level the parent's plus
     * one, and its stored parent is no leaf.
     */
    private static void saved(String entity, DynamicObject row) {
        if (row.getDataEntityType().getProperty("masterid") != null && row.getLong("masterid") == 0
                && !BaseDataCommonService.isOtherMasterIdType(entity)) {
            if (row.getLong("id") == 0) {
                row.set("id", Store.newId());
            }
            row.set("masterid", row.getPkValue());
        }
        if (!(row.getDataEntityType().getProperty("parent") instanceof ParentBasedataProp)
                || row.getDataEntityType().getProperty("longnumber") == null) {
            return;
        }
        Object parentId = Store.key(row.get("parent"));
        DynamicObject parent = parentId == null ? null : Store.get(entity, parentId);
        if (parent == null) {
            row.set("longnumber", row.getString("number"));
            mark(row, "level", 1);
            return;
        }
        row.set("longnumber", parent.getString("longnumber") + BaseDataCommonService.getLongNumberDLM(entity)
                + row.getString("number"));
        mark(row, "level", parent.getInt("level") + 1);
        if (parent.getDataEntityType().getProperty("isleaf") != null && parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            Store.put(entity, parent);
        }
    }

    /**
     * The delete's reference check: a row no earlier validator refused fails when a row of another entity
     * refers to it; the option "ignorerefentityids" leaves the entities it names out, "checkrefentityids"
     * looks only at those it names.
     */
    private static final class ReferenceCheck extends AbstractValidator {
        @Override
        public void validate() {
            BaseDataCheckRefrence check = new BaseDataCheckRefrence();
            check.getIgnoreRefEntityIds().addAll(entityIds("ignorerefentityids"));
            check.getCheckRefEntityIds().addAll(entityIds("checkrefentityids"));
            List<ExtendedDataEntity> rows = new ArrayList<>();
            for (ExtendedDataEntity e : dataEntities) {
                if (!getValidateContext().getValidateResults().getErrorDataIndexs().contains(e.getDataEntityIndex())) {
                    rows.add(e);
                }
            }
            Map<Object, BaseDataCheckRefrenceResult> refs = check.checkRef((BasedataEntityType) Meta.type(entityKey),
                    rows.stream().map(e -> e.getDataEntity().getPkValue()).toArray());
            for (ExtendedDataEntity e : rows) {
                BaseDataCheckRefrenceResult ref = refs.get(Store.key(e.getDataEntity().getPkValue()));
                if (ref != null) {
                    addErrorMessage(e, "referenced by " + ref.getRefenceKey() + ", not deleted");
                }
            }
        }

        private List<String> entityIds(String variable) {
            String ids = getOption().getVariableValue(variable);
            return ids == null ? new ArrayList<>() : Arrays.asList(ids.trim().split("\\s*,\\s*"));
        }
    }

    private static void mark(DynamicObject row, String field, Object value) {
        if (row.getDataEntityType().getProperty(field) != null) {
            row.set(field, value);
        }
    }
}
