// Stand-in for the vendor module's stock-bill helpers: receipt version, split strategy, and the push of order rows to receipts or acceptances.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Convert;
import host.Session;
import host.Store;

public class ScmcUtil {
    /** Delivery field (in the info keys) to the target row's field. */
    private static final Map<String, String> FIELDS = new HashMap<>();

    static {
        FIELDS.put("saloutNo", "srcsysbillno");
        FIELDS.put("saloutId", "srcsysbillid");
        FIELDS.put("saloutEntryId", "srcsysbillentryid");
    }

    /** Whether receipts are made the new way: the script's "receiptversion" parameter, on by default. */
    public static boolean checkReceiptVersion() {
        Object v = Session.params.get("receiptversion");
        return v == null || Boolean.parseBoolean(v.toString());
    }

    /** "splitrow" makes one receipt row per delivery row: the script's "splitstrategy" parameter. */
    public static String checkSplitStrategy() {
        Object v = Session.params.get("splitstrategy");
        return v == null ? "" : v.toString();
    }

    public static void putSplitStrategyMap(Map<String, Object> data) {
        data.put("splitstrategy", checkSplitStrategy());
    }

    /** Pushes the order rows and fills each target row from the "<field>_<order row id>" infos. */
    public static Map<String, Object> pushStockBill(ConvertRuleElement rule, Map<Long, Collection<Long>> pushOrderData,
            Map<String, String> salOutInfoMap) {
        return push(rule, pushOrderData, entryId -> {
            List<Map<String, String>> one = new ArrayList<>();
            one.add(salOutInfoMap);
            return one;
        });
    }

    /** As above, with one target row per delivery row of the order row. */
    public static Map<String, Object> pushStockBill(ConvertRuleElement rule, Map<Long, Collection<Long>> pushOrderData,
            LinkedHashMap<String, List<Map<String, String>>> rowSalOutInfoMap) {
        return push(rule, pushOrderData, entryId -> rowSalOutInfoMap.getOrDefault(entryId, new ArrayList<>()));
    }

    private static Map<String, Object> push(ConvertRuleElement rule, Map<Long, Collection<Long>> pushOrderData,
            java.util.function.Function<String, List<Map<String, String>>> infos) {
        Map<String, Object> result = new HashMap<>();
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(rule.getSourceEntityNumber());
        args.setTargetEntityNumber(rule.getTargetEntityNumber());
        args.setRuleId(rule.getId());
        List<ListSelectedRow> rows = new ArrayList<>();
        for (Map.Entry<Long, Collection<Long>> e : pushOrderData.entrySet()) {
            for (Long entryId : e.getValue()) {
                ListSelectedRow row = new ListSelectedRow(e.getKey());
                row.setEntryEntityKey("billentry");
                row.setEntryPrimaryKeyValue(entryId);
                rows.add(row);
            }
        }
        args.setSelectedRows(rows);
        ConvertOperationResult pushed = ConvertServiceHelper.push(args);
        if (!pushed.isSuccess()) {
            result.put("succed", Boolean.FALSE);
            result.put("message", pushed.getMessage());
            return result;
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (DynamicObject target : pushed.getTargets()) {
            List<DynamicObject> kept = new ArrayList<>();
            for (DynamicObject row : target.getDynamicObjectCollection("billentry")) {
                String entryId = String.valueOf(Convert.sourceRowOf(Store.id(row.getPkValue())));
                boolean first = true;
                for (Map<String, String> info : infos.apply(entryId)) {
                    if (!info.containsKey("qty_" + entryId)) {
                        continue;
                    }
                    // the first delivery row of the order row fills the pushed row, each further one a copy of it
                    DynamicObject copy = first ? row : Store.copy(row, row.getDynamicObjectType());
                    if (!first) {
                        copy.set("id", host.Host.newId());
                    }
                    first = false;
                    fill(copy, info, "_" + entryId);
                    copy.set("seq", kept.size() + 1);
                    kept.add(copy);
                }
            }
            target.getDynamicObjectCollection("billentry").clear();
            target.getDynamicObjectCollection("billentry").addAll(kept);
            if (!kept.isEmpty()) {
                target.set("billstatus", "A");
                targets.add(target);
            }
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        OperationResult saved = SaveServiceHelper.saveOperate(rule.getTargetEntityNumber(), targets.toArray(new DynamicObject[0]), option);
        result.put("succed", saved.isSuccess());
        result.put("message", saved.isSuccess() ? "" : saved.getMessage());
        return result;
    }

    private static void fill(DynamicObject row, Map<String, String> info, String suffix) {
        for (Map.Entry<String, String> e : info.entrySet()) {
            if (!e.getKey().endsWith(suffix)) {
                continue;
            }
            String name = e.getKey().substring(0, e.getKey().length() - suffix.length());
            String field = FIELDS.getOrDefault(name, name);
            String text = e.getValue();
            Object value = text;
            if (field.endsWith("qty")) {
                value = new BigDecimal(text);
            } else if (field.endsWith("date")) {
                value = host.Values.toDate(text);
            } else if ("soubillid".equals(field)) {
                value = Long.valueOf(text);
            }
            row.set(field, value);
        }
    }
}
