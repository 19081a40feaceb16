// Part of the host platform stand-in: the operation pipeline (plug-in events, validators, the operation's own effect, transaction).
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.operate.result.ValidateResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public final class Operations {
    /** The status a bill must have for an operation, and the status it gets. */
    private static final Map<String, String[]> STATUS = new LinkedHashMap<>();

    static {
        STATUS.put("save", new String[] {"A", "A"});
        STATUS.put("submit", new String[] {"A", "B"});
        STATUS.put("unsubmit", new String[] {"B", "A"});
        STATUS.put("audit", new String[] {"B", "C"});
        STATUS.put("unaudit", new String[] {"C", "A"});
        STATUS.put("delete", new String[] {"A", null});
    }

    private Operations() {
    }

    /** Runs an operation on bills given by id (loaded from the store) or as objects. */
    public static OperationResult execute(String key, String entity, Object[] billsOrIds, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        ValidateResult missing = new ValidateResult();
        for (Object o : billsOrIds == null ? new Object[0] : billsOrIds) {
            if (o instanceof DynamicObject) {
                bills.add((DynamicObject) o);
            } else {
                DynamicObject bill = Store.load(entity, o);
                if (bill == null) {
                    missing.addErrorInfo(new OperateErrorInfo(o, ErrorLevel.Error.name(), key,
                            "bill " + o + " of " + entity + " does not exist", null));
                } else {
                    bills.add(bill);
                }
            }
        }
        if (!missing.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(missing);
        }
        return run(key, entity, bills, !missing.getAllErrorInfo().isEmpty(), option == null ? OperateOption.create() : option, result);
    }

    private static OperationResult run(String key, String entity, List<DynamicObject> bills, boolean missing, OperateOption option,
            OperationResult result) {
        MainEntityType type = Host.type(entity);
        List<AbstractOperationServicePlugIn> plugins = Host.plugins("op." + entity + "." + key);
        String operateType = operateType(entity, key);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setContext(type, key, option, result);
            p.initialize(new InitOperationArgs(key));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(add);
        }
        for (Object v : Host.plugins("validator." + entity + "." + key)) {
            add.addValidator((AbstractValidator) v);
        }
        Set<Object> refused = new HashSet<>();
        statusCheck(key, operateType, bills, result, refused);
        Set<Object> statusRefused = new HashSet<>(refused);
        boolean ignoreWarnings = "true".equalsIgnoreCase(option.getVariableValue("ignorewarn", "false"));
        for (AbstractValidator v : add.getValidators()) {
            v.setOption(option);
            v.setOperateKey(key);
            v.setOperateType(operateType);
            if (v.getEntityKey() == null) {
                v.setEntityKey(entity);
            }
            v.initializeConfiguration();
            // every validator sees every bill whose status allows the operation
            List<ExtendedDataEntity> targets = targets(v.getEntityKey(), entity, bills, statusRefused);
            if (targets.isEmpty()) {
                continue;
            }
            v.setDataEntities(targets.toArray(new ExtendedDataEntity[0]));
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(vr);
                for (OperateErrorInfo info : vr.getAllErrorInfo()) {
                    if (!ErrorLevel.Warning.name().equals(info.getLevel()) || !ignoreWarnings) {
                        refused.add(Store.id(info.getPkValue()));
                    }
                }
            }
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!refused.contains(Store.id(bill.getPkValue()))) {
                valid.add(bill);
            }
        }
        result.setBillCount(bills.size());
        if (valid.size() < bills.size() || missing) {
            result.setSuccess(false);
        }
        if (valid.isEmpty()) {
            result.setSuccess(false);
            if (result.getMessage() == null || result.getMessage().isEmpty()) {
                result.setMessage(bills.isEmpty() && result.getValidateResult().isSuccess() ? "no bill to " + key : result.getValidateResult().getMessage());
            }
            return result;
        }
        DynamicObject[] data = valid.toArray(new DynamicObject[0]);
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    break;
                }
            }
            if (before.isCancel()) {
                return fail(result, before.getCancelMessage() == null ? key + " cancelled" : before.getCancelMessage());
            }
            data = before.getDataEntities();
        } catch (RuntimeException e) {
            return fail(result, message(e));
        }
        // The transaction here is a copy of the whole store taken before the transaction events
        // and put back on cancel or failure, where the platform rolls back a database transaction.
        Map<String, java.util.LinkedHashMap<Long, DynamicObject>> snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            if (begin.isCancelOperation()) {
                // the transaction is undone; the bills that passed validation are still reported (a validate-only run)
                Store.restore(snapshot);
                for (DynamicObject bill : data) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
                return result;
            }
            effect(key, entity, begin.getDataEntities(), option);
            if (STATUS.containsKey(operateType)) {
                Convert.sumBack(entity, begin.getDataEntities(), snapshot);
            }
            Convert.writeBack(entity, operateType, begin.getDataEntities());
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, begin.getDataEntities());
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
            data = end.getDataEntities();
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            return fail(result, message(e));
        }
        for (DynamicObject bill : data) {
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(key, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error.name(), key, message(e), null));
            result.setMessage(message(e));
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.getSuccessPkIds().clear();
        if (message != null) {
            result.setMessage(message);
            result.addErrorInfo(new OperateErrorInfo(null, ErrorLevel.Error.name(), "", message, null));
        }
        return result;
    }

    private static String message(Throwable e) {
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /** The operation type of a key: the built-in keys are their own type, others come from the host's settings. */
    public static String operateType(String entity, String key) {
        if (STATUS.containsKey(key)) {
            return key;
        }
        String t = Host.setting("optype." + entity + "." + key);
        return t == null ? Host.setting("optype." + key) != null ? Host.setting("optype." + key) : "donothing" : t;
    }

    private static void statusCheck(String key, String operateType, List<DynamicObject> bills, OperationResult result, Set<Object> refused) {
        String[] status = STATUS.get(operateType);
        if (status == null) {
            return;
        }
        ValidateResult vr = new ValidateResult();
        for (DynamicObject bill : bills) {
            String now = bill.getString("billstatus");
            now = now == null || now.trim().isEmpty() ? "A" : now;
            boolean ok = "save".equals(operateType) ? !"C".equals(now) && !"B".equals(now) : status[0].equals(now);
            if (!ok) {
                refused.add(Store.id(bill.getPkValue()));
                vr.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), ErrorLevel.Error.name(), key,
                        "bill " + bill.getString("billno") + " has status " + now + ", " + key + " needs " + status[0], null));
            }
        }
        if (!vr.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(vr);
        }
    }

    private static List<ExtendedDataEntity> targets(String entityKey, String entity, List<DynamicObject> bills, Set<Object> refused) {
        List<ExtendedDataEntity> list = new ArrayList<>();
        for (int i = 0; i < bills.size(); i++) {
            DynamicObject bill = bills.get(i);
            if (refused.contains(Store.id(bill.getPkValue()))) {
                continue;
            }
            if (entityKey.equals(entity) || !(bill.get(entityKey) instanceof DynamicObjectCollection)) {
                list.add(new ExtendedDataEntity(bill, i, 0));
            } else {
                DynamicObjectCollection rows = bill.getDynamicObjectCollection(entityKey);
                for (int r = 0; r < rows.size(); r++) {
                    list.add(new ExtendedDataEntity(rows.get(r), bill, i, r));
                }
            }
        }
        return list;
    }

    /**
     * The operation's own effect: save stores, submit/audit/unaudit/unsubmit set the status and store, delete removes;
     * an effect on an entry field ("entry.field:value") sets the rows that the operation's selected rows name
     * (option bos_listselectedrowcollection), every row when it names none.
     */
    private static void effect(String key, String entity, DynamicObject[] bills, OperateOption option) {
        String type = operateType(entity, key);
        String[] status = STATUS.get(type);
        if ("outworkflow".equals(key)) {
            for (DynamicObject bill : bills) {
                kd.bos.servicehelper.workflow.WorkflowServiceHelper.endProcess(String.valueOf(bill.getPkValue()));
            }
        }
        if (status == null) {
            String effect = Host.setting("opeffect." + entity + "." + key);
            if (effect != null || "update".equals(type)) {
                String selection = option.getVariableValue("bos_listselectedrowcollection", "");
                Set<Object> rows = new HashSet<>();
                for (Object id : selection.isEmpty() ? new Object[0]
                        : SerializationUtils.fromJsonString(selection, ListSelectedRowCollection.class).getEntryPrimaryKeyValues()) {
                    rows.add(Store.id(id));
                }
                for (DynamicObject bill : bills) {
                    for (String assign : effect == null ? new String[0] : effect.split(";")) {
                        String[] fv = assign.split(":", 2);
                        String[] field = fv[0].trim().split("\\.", 2);
                        for (DynamicObject target : field.length == 1 ? Collections.singletonList(bill) : bill.getDynamicObjectCollection(field[0])) {
                            if (target == bill || rows.isEmpty() || rows.contains(Store.id(target.getPkValue()))) {
                                target.set(field[field.length - 1], fv.length > 1 ? fv[1].trim() : null);
                            }
                        }
                    }
                    Store.saveChanges(entity, bill);
                }
            }
            return;
        }
        for (DynamicObject bill : bills) {
            if ("delete".equals(type)) {
                Store.delete(entity, bill.getPkValue());
                continue;
            }
            if (!"save".equals(type) || bill.getString("billstatus") == null || bill.getString("billstatus").trim().isEmpty()) {
                bill.set("billstatus", status[1]);
            }
            if ("save".equals(type)) {
                Store.save(entity, bill);
                if (bill.getString("billno").trim().isEmpty()) {
                    // a new bill gets its number as the platform's coding rule would give it
                    bill.set("billno", entity + "-" + bill.getPkValue());
                    Store.save(entity, bill);
                }
            } else {
                Store.saveChanges(entity, bill);
            }
        }
    }
}
