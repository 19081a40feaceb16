// Part of the host platform stand-in: conversion (push) by the rules of the host's settings, the links it leaves, and write-back on the target's operations.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

public final class Convert {
    /** A link from a source row to the target row made from it. */
    public static final class Link {
        public final String source;
        public final Long sourceBillId;
        public final Long sourceEntryId;
        public final String target;
        public final Long targetBillId;
        public final Long targetEntryId;

        public Link(String source, Long sourceBillId, Long sourceEntryId, String target, Long targetBillId, Long targetEntryId) {
            this.source = source;
            this.sourceBillId = sourceBillId;
            this.sourceEntryId = sourceEntryId;
            this.target = target;
            this.targetBillId = targetBillId;
            this.targetEntryId = targetEntryId;
        }
    }

    private static final List<Link> LINKS = new ArrayList<>();
    private static final Set<String> FIXED = new HashSet<>(Arrays.asList("id", "seq", "billno", "billstatus", "auditor", "auditdate"));

    private Convert() {
    }

    static synchronized void clear() {
        LINKS.clear();
    }

    public static synchronized void link(Link link) {
        LINKS.add(link);
    }

    /** The rule with this id (botp.<id>=source,target[,default]; botp.<id>.name, .entry=srcEntry:tgtEntry, .map=tgt:src,...). */
    public static ConvertRuleElement rule(String id) {
        String def = Host.setting("botp." + id);
        if (def == null) {
            return null;
        }
        String[] parts = def.split("\\s*,\\s*");
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setId(id);
        rule.setSourceEntityNumber(parts[0]);
        rule.setTargetEntityNumber(parts[1]);
        rule.setDefRule(parts.length > 2 && "default".equals(parts[2]));
        rule.setEnabled(!"false".equals(Host.setting("botp." + id + ".enabled")));
        String name = Host.setting("botp." + id + ".name");
        rule.setName(new LocaleString(name == null ? parts[0] + " -> " + parts[1] : name));
        return rule;
    }

    public static List<ConvertRuleElement> rules(String source, String target) {
        List<ConvertRuleElement> list = new ArrayList<>();
        for (String key : new java.util.TreeSet<>(Host.settings().stringPropertyNames())) {
            if (key.startsWith("botp.") && key.indexOf('.', 5) < 0) {
                ConvertRuleElement r = rule(key.substring(5));
                if (r.getSourceEntityNumber().equals(source) && r.getTargetEntityNumber().equals(target)) {
                    list.add(r);
                }
            }
        }
        return list;
    }

    /** Makes target bills (with ids, not saved) from the selected source rows, firing the registered convert plug-ins. */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        ConvertRuleElement rule = args.getRuleId() != null ? rule(args.getRuleId()) : null;
        if (rule == null) {
            for (ConvertRuleElement r : rules(src, tgt)) {
                if (r.isEnabled() && (rule == null || r.isDefRule() && !rule.isDefRule())) {
                    rule = r;
                }
            }
        }
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("no conversion rule from " + src + " to " + tgt);
            return result;
        }
        String[] entries = entries(rule.getId());
        List<AbstractConvertPlugIn> plugins = Host.plugins("convert." + src + "." + tgt);
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs();
        plugins.forEach(p -> p.beforeBuildRowCondition(condition));
        List<QFilter> filters = new ArrayList<>(condition.getCustQFilters());
        if (condition.getCustFilterExpression() != null && !condition.getCustFilterExpression().trim().isEmpty()) {
            filters.add(QFilter.of(condition.getCustFilterExpression()));
        }
        String ruleCondition = Host.setting("botp." + rule.getId() + ".condition");
        if (ruleCondition != null) {
            // the rule's own row condition, as its settings give it: only the rows that pass it convert
            filters.add(QFilter.of(ruleCondition));
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));

        Map<Object, Set<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            Set<Object> rows = selected.computeIfAbsent(Store.id(row.getPrimaryKeyValue()), k -> new LinkedHashSet<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                rows.add(Store.id(row.getEntryPrimaryKeyValue()));
            }
        }
        List<DynamicObject> flat = new ArrayList<>();
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        DynamicObjectType flatType = new DynamicObjectType(src);
        for (Map.Entry<Object, Set<Object>> e : selected.entrySet()) {
            DynamicObject bill = Store.load(src, e.getKey());
            if (bill == null) {
                result.getBillReports().add(new SourceBillReport(e.getKey(), null, "bill " + e.getKey() + " of " + src + " does not exist"));
                continue;
            }
            List<DynamicObject> single = new ArrayList<>();
            single.add(bill);
            Set<Object> passing = new HashSet<>();
            for (Object[] r : Query.run(single, entries[0] + ".id", filters.toArray(new QFilter[0]), null, 0).rows) {
                passing.add(Store.id(r[0]));
            }
            int before = flat.size();
            for (DynamicObject row : bill.getDynamicObjectCollection(entries[0])) {
                Long rowId = Store.id(row.getPkValue());
                if ((e.getValue().isEmpty() || e.getValue().contains(rowId)) && passing.contains(rowId)) {
                    flat.add(flatten(bill, entries[0], row, flatType, fields));
                }
            }
            if (flat.size() == before) {
                String desc = condition.getCustFilterDesc();
                result.getBillReports().add(new SourceBillReport(bill.getPkValue(), bill.getString("billno"),
                        desc == null ? "no row of bill " + bill.getString("billno") + " can be converted" : desc));
            }
        }
        if (flat.isEmpty()) {
            result.setSuccess(false);
            result.setMessage("nothing to convert from " + src + " to " + tgt);
            return result;
        }
        for (String f : query.getSrcFields()) {
            // a field the plug-ins asked for has its property even where no row holds a value
            flatType.register(f, null);
            fields.computeIfAbsent(f, flatType::getProperty);
        }
        AfterGetSourceDataEventArgs sourceData = new AfterGetSourceDataEventArgs(flat, fields);
        plugins.forEach(p -> p.afterGetSourceData(sourceData));

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        Map<Object, DynamicObject> targets = new LinkedHashMap<>();
        Map<String, String> map = mapping(rule.getId());
        for (DynamicObject row : flat) {
            DynamicObject target = targets.get(row.get("id"));
            if (target == null) {
                target = new DynamicObject(Host.type(tgt));
                target.set("id", Host.newId());
                target.set("billstatus", "A");
                // a new bill gets its number as the platform's coding rule would give it; a rule's map may set another
                target.set("billno", tgt + "-" + target.getPkValue());
                for (Map.Entry<String, Object> v : row.getValues().entrySet()) {
                    if (v.getKey().indexOf('.') < 0 && !FIXED.contains(v.getKey())) {
                        target.set(v.getKey(), v.getValue());
                    }
                }
                apply(map, target, row, src, false);
                targets.put(row.get("id"), target);
            }
            DynamicObject targetRow = target.getDynamicObjectCollection(entries[1]).addNew();
            targetRow.set("id", Host.newId());
            String prefix = entries[0] + ".";
            for (Map.Entry<String, Object> v : row.getValues().entrySet()) {
                String name = v.getKey().startsWith(prefix) ? v.getKey().substring(prefix.length()) : null;
                if (name != null && name.indexOf('.') < 0 && !FIXED.contains(name)) {
                    targetRow.set(name, v.getValue());
                }
            }
            apply(map, targetRow, row, src, true);
            link(new Link(Host.canonical(src), Store.id(row.get("id")), Store.id(row.get(prefix + "id")), tgt, Store.id(target.getPkValue()),
                    Store.id(targetRow.getPkValue())));
            // the purchase app's plug-in of a schedule's deliver: the custom parameter under the row's id lists the order rows it
            // delivers (<field>_<row id>: entryid_, and from a match billid_, billno_, matchorderbasicqty_); each after the first copies the row
            String rowId = String.valueOf(Store.id(row.get(prefix + "id")));
            JSONArray orders = JSON.parseArray(args.getCustomParams().getOrDefault(rowId, "[]"));
            for (int o = 0; o < orders.size(); o++) {
                DynamicObject orderRow = o == 0 ? targetRow : target.getDynamicObjectCollection(entries[1]).addNew();
                if (o > 0) {
                    targetRow.getValues().forEach((k, v) -> orderRow.set(k, FIXED.contains(k) ? orderRow.get(k) : v));
                    orderRow.set("id", Host.newId());
                    link(new Link(Host.canonical(src), Store.id(row.get("id")), Long.valueOf(rowId), tgt, Store.id(target.getPkValue()),
                            Store.id(orderRow.getPkValue())));
                }
                JSONObject order = orders.getJSONObject(o);
                orderRow.set("poentryid", order.getLong("entryid_" + rowId));
                if (order.containsKey("billid_" + rowId)) {
                    orderRow.set("pobillid", order.getLong("billid_" + rowId));
                    orderRow.set("pobillno", order.getString("billno_" + rowId));
                    orderRow.set("basicqty", order.getBigDecimal("matchorderbasicqty_" + rowId));
                    BigDecimal qty = CommonUtil.getDesQtyConv(orderRow.getDynamicObject("material"), orderRow.getDynamicObject("basicunit"),
                            orderRow.getBigDecimal("basicqty"), orderRow.getDynamicObject("unit"));
                    orderRow.set("qty", qty == null ? orderRow.getBigDecimal("basicqty") : qty);
                }
            }
        }
        int i = 0;
        // a rule that computes a row field (a quantity left) has the rows' amounts follow through the row calculation, and the sums
        boolean computed = map.entrySet().stream().anyMatch(m -> m.getKey().indexOf('.') > 0 && !m.getValue().startsWith("'") && m.getValue().matches(".*[-+].*"));
        for (DynamicObject target : targets.values()) {
            if (computed) {
                ICalDynamic cal = new CalDynamicFactory().createCal();
                cal.calByEntryActQtyChange(target, entries[1], "");
                cal.calSum(target, entries[1]);
            }
            set.add(tgt, new ExtendedDataEntity(target, i, 0));
            DynamicObjectCollection rows = target.getDynamicObjectCollection(entries[1]);
            for (int r = 0; r < rows.size(); r++) {
                set.add(entries[1], new ExtendedDataEntity(rows.get(r), target, i, r));
            }
            i++;
        }
        AfterConvertEventArgs converted = new AfterConvertEventArgs(set);
        plugins.forEach(p -> p.afterConvert(converted));
        result.getTargets().addAll(targets.values());
        return result;
    }

    private static String[] entries(String ruleId) {
        String e = Host.setting("botp." + ruleId + ".entry");
        String[] parts = (e == null ? "materialentry:materialentry" : e).split(":");
        return new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()};
    }

    /**
     * Target field to source field (or $billid, $entryid, $billno, $entity, a quoted fixed value, or an expression of source
     * fields such as "entry.qty-entry.sumoutstockqty" or "coalesce(rcvorg,org)"; none leaves it empty), by "tgt:src" pairs;
     * entry fields as "entry.field".
     */
    private static Map<String, String> mapping(String ruleId) {
        Map<String, String> map = new LinkedHashMap<>();
        String m = Host.setting("botp." + ruleId + ".map");
        if (m != null) {
            for (String pair : m.split(",(?![^()]*\\))")) {
                String[] kv = pair.trim().split(":", -1);
                if (kv.length == 2) {
                    map.put(kv[0].trim(), kv[1].trim());
                }
            }
        }
        return map;
    }

    private static void apply(Map<String, String> map, DynamicObject target, DynamicObject row, String src, boolean entryLevel) {
        for (Map.Entry<String, String> m : map.entrySet()) {
            boolean entryField = m.getKey().indexOf('.') > 0;
            if (entryField != entryLevel) {
                continue;
            }
            String field = entryField ? m.getKey().substring(m.getKey().indexOf('.') + 1) : m.getKey();
            Object value;
            switch (m.getValue()) {
                case "$billid":
                    value = row.get("id");
                    break;
                case "$billno":
                    value = row.get("billno");
                    break;
                case "$entity":
                    value = src;
                    break;
                case "":
                    value = null;
                    break;
                default:
                    if (m.getValue().startsWith("'")) {
                        value = m.getValue().replace("'", ""); // a fixed value
                        break;
                    }
                    value = m.getValue().startsWith("$entryid") ? row.get(m.getValue().substring(8) + ".id") : Expr.parse(m.getValue(), null, null).eval(row::get);
            }
            target.set(field, value);
        }
    }

    /** One source row as the conversion sees it: the header fields by name, the row's fields as "entry.field". */
    private static DynamicObject flatten(DynamicObject bill, String entry, DynamicObject row, DynamicObjectType type, Map<String, DynamicProperty> fields) {
        DynamicObject flat = new DynamicObject(type);
        for (Map.Entry<String, Object> v : bill.getValues().entrySet()) {
            if (!(v.getValue() instanceof DynamicObjectCollection)) {
                put(flat, v.getKey(), v.getValue(), fields);
            }
        }
        for (Map.Entry<String, Object> v : row.getValues().entrySet()) {
            if (!(v.getValue() instanceof DynamicObjectCollection)) {
                put(flat, entry + "." + v.getKey(), v.getValue(), fields);
            }
        }
        return flat;
    }

    private static void put(DynamicObject flat, String key, Object value, Map<String, DynamicProperty> fields) {
        flat.getValues().put(key, value);
        flat.getDynamicObjectType().register(key, value);
        fields.computeIfAbsent(key, k -> flat.getDynamicObjectType().getProperty(k));
    }

    /** The source row a target row was made from. */
    public static synchronized Long sourceRowOf(Long targetEntryId) {
        for (Link l : LINKS) {
            if (java.util.Objects.equals(l.targetEntryId, targetEntryId)) {
                return l.sourceEntryId;
            }
        }
        return null;
    }

    /** The stored target bills linked to these source bills, by target entity. */
    public static synchronized Map<String, HashSet<Long>> targets(String source, Object[] ids) {
        Set<Long> wanted = new HashSet<>();
        for (Object id : ids) {
            wanted.add(Store.id(id));
        }
        Map<String, HashSet<Long>> map = new LinkedHashMap<>();
        for (Link l : LINKS) {
            if (l.source.equals(Host.canonical(source)) && wanted.contains(l.sourceBillId) && Store.exists(l.target, l.targetBillId)) {
                map.computeIfAbsent(l.target, k -> new HashSet<>()).add(l.targetBillId);
            }
        }
        return map;
    }

    /** The source bills these target bills were made from, by source entity. */
    public static synchronized Map<String, HashSet<Long>> sources(String target, Object[] ids) {
        Set<Long> wanted = new HashSet<>();
        for (Object id : ids) {
            wanted.add(Store.id(id));
        }
        Map<String, HashSet<Long>> map = new LinkedHashMap<>();
        for (Link l : LINKS) {
            if (Host.canonical(l.target).equals(Host.canonical(target)) && wanted.contains(l.targetBillId) && Store.exists(l.source, l.sourceBillId)) {
                map.computeIfAbsent(l.source, k -> new HashSet<>()).add(l.sourceBillId);
            }
        }
        return map;
    }

    /** Runs the write-back plug-ins registered for the target entity on each linked row pair, then stores the source bills. */
    public static void writeBack(String target, String operateType, DynamicObject[] bills) {
        for (String key : Host.settings().stringPropertyNames()) {
            if (!key.startsWith("writeback." + target + ".")) {
                continue;
            }
            String source = key.substring(("writeback." + target + ".").length());
            List<AbstractWriteBackPlugIn> plugins = Host.plugins(key);
            Map<Long, DynamicObject> sources = new LinkedHashMap<>();
            for (DynamicObject bill : bills) {
                for (Object v : bill.getValues().values()) {
                    if (!(v instanceof DynamicObjectCollection)) {
                        continue;
                    }
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        for (Link l : linksOf(Store.id(bill.getPkValue()), Store.id(row.getPkValue()), source)) {
                            DynamicObject src = sources.computeIfAbsent(l.sourceBillId, id -> Store.load(source, id));
                            DynamicObject srcRow = src == null ? null : row(src, l.sourceEntryId);
                            if (srcRow == null) {
                                continue;
                            }
                            for (AbstractWriteBackPlugIn p : plugins) {
                                p.setOpType(operateType);
                                p.preparePropertys(new PreparePropertysEventArgs());
                                p.afterCloseRow(new AfterCloseRowEventArgs(row, srcRow));
                            }
                        }
                    }
                }
            }
            for (DynamicObject src : sources.values()) {
                if (src != null) {
                    Store.save(source, src);
                }
            }
        }
    }

    /**
     * The platform's write-back of quantities by a rule of the host's settings,
     * sumback.<entity>=<source>,<entry>.<key field>,<source field>:<field>[@<billstatus>],...: the source rows that the bills' rows
     * name by the key field, and those the stored bills named before the operation, hold the sums of the field over the stored
     * rows naming them (of the bills in that status alone where one is given); the orders' logistics status follows.
     */
    static void sumBack(String entity, DynamicObject[] bills, Map<String, LinkedHashMap<Long, DynamicObject>> before) {
        String rule = Host.setting("sumback." + Host.canonical(entity));
        if (rule == null) {
            return;
        }
        String[] parts = rule.split("\\s*,\\s*");
        String[] key = parts[1].split("\\.");
        Map<Long, DynamicObject> stored = before.getOrDefault(Host.canonical(entity), new LinkedHashMap<>());
        Set<String> named = new LinkedHashSet<>();
        for (DynamicObject bill : bills) {
            DynamicObject old = stored.get(Store.id(bill.getPkValue()));
            for (DynamicObject b : old == null ? new DynamicObject[] {bill} : new DynamicObject[] {bill, old}) {
                for (DynamicObject row : b.getDynamicObjectCollection(key[0])) {
                    if (row.getString(key[1]) != null && !row.getString(key[1]).trim().isEmpty()) {
                        named.add(row.getString(key[1]));
                    }
                }
            }
        }
        // the sums of each field over the stored rows of each key named, taken once
        Map<String, BigDecimal[]> sums = new HashMap<>();
        for (DynamicObject bill : Store.all(entity)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(key[0])) {
                if (!named.contains(row.getString(key[1]))) {
                    continue;
                }
                BigDecimal[] sum = sums.computeIfAbsent(row.getString(key[1]), k -> new BigDecimal[parts.length]);
                for (int i = 2; i < parts.length; i++) {
                    String[] field = parts[i].split("[:@]");
                    BigDecimal v = field.length < 3 || field[2].equals(bill.getString("billstatus")) ? Values.toDecimal(row.get(field[1])) : null;
                    sum[i] = v == null ? sum[i] : sum[i] == null ? v : sum[i].add(v);
                }
            }
        }
        DynamicObject[] sources = BusinessDataServiceHelper.load(parts[0], "id", new QFilter[] {new QFilter(parts[1], "in", named)});
        for (DynamicObject source : sources) {
            for (DynamicObject sourceRow : source.getDynamicObjectCollection(key[0])) {
                BigDecimal[] sum = named.contains(sourceRow.getString(key[1])) ? sums.getOrDefault(sourceRow.getString(key[1]), new BigDecimal[parts.length]) : null;
                for (int i = 2; sum != null && i < parts.length; i++) {
                    sourceRow.set(parts[i].split("[:@]")[0], sum[i] == null ? BigDecimal.ZERO : sum[i]);
                }
            }
        }
        OrderUtil.updateOrderCfmStatus(sources, new ArrayList<>(named));
    }

    private static synchronized List<Link> linksOf(Long targetBillId, Long targetEntryId, String source) {
        List<Link> list = new ArrayList<>();
        for (Link l : LINKS) {
            if (l.targetBillId.equals(targetBillId) && java.util.Objects.equals(l.targetEntryId, targetEntryId)
                    && l.source.equals(Host.canonical(source))) {
                list.add(l);
            }
        }
        return list;
    }

    private static DynamicObject row(DynamicObject bill, Long rowId) {
        for (Object v : bill.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (rowId != null && rowId.equals(Store.id(r.getPkValue()))) {
                        return r;
                    }
                }
            }
        }
        return null;
    }
}
