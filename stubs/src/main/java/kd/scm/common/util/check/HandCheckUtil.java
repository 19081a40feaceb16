// Stand-in for the vendor module's hand-check helpers: write-back of check bills to their source rows.
package kd.scm.common.util.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ParamUtil;

import host.Values;

public class HandCheckUtil {
    /** Recomputes the source rows of the check bills; on delete or unaudit the bills passed no longer count. */
    public static void writeBackSrcBill(DynamicObject[] checkBills, String op, String entryKey, String suffix) {
        Set<Long> excluded = "delete".equals(op) || "unaudit".equals(op) ? CheckTotals.ids(checkBills) : new HashSet<>();
        for (Map.Entry<String, Set<Long>> e : CheckTotals.sources(checkBills, entryKey, suffix).entrySet()) {
            CheckTotals.recompute(e.getKey(), e.getValue(), excluded);
        }
    }

    private static final String DETAILS = "handcheck_details_";
    private static final String GROUPS = "handcheck_groups";

    /** A bill parameter of the check (e.g. maxchecksumdata, maxcheckdata); 10000 when the script sets none. */
    public static Integer getMaxCheckRow(String entityKey, String paramKey) {
        BigDecimal max = Values.toDecimal(ParamUtil.getBillParam(entityKey, paramKey));
        return max == null ? 10000 : max.intValue();
    }

    /**
     * Matches the details with the sales-side rows of their order lines: each detail takes, in turn, what is left
     * delivered (or returned) on its order line (outqty, outtaxamount, outbillno); the rest is its difference
     * (diffqty, diffamt), checkstatus "1" without one, else "2". The details are cached per check group with the
     * suffix on every field, and each summary row (sumentryentity, by groupkey) gets its group's out amount,
     * difference and status.
     */
    public static void buildMatchData(AbstractFormDataModel model, IPageCache cache, List<DynamicObject> details,
            DynamicObjectCollection relations, String entryKey, String[] groupKeys, String suffix) {
        build(model, cache, details, relations, groupKeys, suffix);
    }

    /** The same without matching: every detail counts as delivered as received, checkstatus "1". */
    public static void buildUnMatchData(AbstractFormDataModel model, IPageCache cache, List<DynamicObject> details, String entryKey,
            String[] groupKeys, String suffix) {
        build(model, cache, details, null, groupKeys, suffix);
    }

    private static void build(IDataModel model, IPageCache cache, List<DynamicObject> details, DynamicObjectCollection relations,
            String[] groupKeys, String suffix) {
        Map<String, BigDecimal[]> left = new HashMap<>();
        Map<String, Set<String>> outBills = new HashMap<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject r : relations == null ? new DynamicObjectCollection() : relations) {
            BigDecimal qty = CommonUtil.getBigDecimalPro(r.get("outqty"));
            String line = r.getString("poentryid") + (qty.signum() < 0 ? "-" : "+");
            if (seen.add(r.getString("outentryid"))) {
                BigDecimal[] l = left.computeIfAbsent(line, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                l[0] = l[0].add(qty.abs());
                l[1] = l[1].add(CommonUtil.getBigDecimalPro(r.get("outtaxamount")).abs());
                outBills.computeIfAbsent(line, k -> new LinkedHashSet<>()).add(r.getString("outbillno"));
            }
        }
        Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (DynamicObject d : details) {
            Map<String, Object> m = new LinkedHashMap<>();
            d.getValues().forEach((k, v) -> m.put(k + suffix, Values.plain(v)));
            String group = HandCheckImpl.groupKey(d, groupKeys);
            m.put("groupkey" + suffix, group);
            BigDecimal qty = CommonUtil.getBigDecimalPro(d.get("qty"));
            BigDecimal amount = CommonUtil.getBigDecimalPro(d.get("taxamount"));
            BigDecimal outQty = qty;
            BigDecimal outAmount = amount;
            if (relations != null) {
                String line = d.getString("poentryid") + (qty.signum() < 0 ? "-" : "+");
                BigDecimal[] l = left.getOrDefault(line, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                BigDecimal take = l[0].min(qty.abs());
                BigDecimal takeAmount = take.signum() == 0 ? BigDecimal.ZERO
                        : take.compareTo(l[0]) == 0 ? l[1] : l[1].multiply(take).divide(l[0], 2, RoundingMode.HALF_UP);
                l[0] = l[0].subtract(take);
                l[1] = l[1].subtract(takeAmount);
                outQty = qty.signum() < 0 ? take.negate() : take;
                outAmount = qty.signum() < 0 ? takeAmount.negate() : takeAmount;
                m.put("outbillno" + suffix, String.join(",", outBills.getOrDefault(line, new LinkedHashSet<>())));
            }
            m.put("outqty" + suffix, outQty);
            m.put("outtaxamount" + suffix, outAmount);
            m.put("diffqty" + suffix, qty.subtract(outQty));
            m.put("diffamt" + suffix, amount.subtract(outAmount));
            boolean same = qty.compareTo(outQty) == 0 && amount.compareTo(outAmount) == 0;
            m.put("checkstatus" + suffix, same ? "1" : "2");
            m.put("cfmqty" + suffix, qty);
            m.put("cfmamt" + suffix, amount);
            groups.computeIfAbsent(group, k -> new ArrayList<>()).add(m);
        }
        groups.forEach((group, rows) -> cache.put(DETAILS + group, JSON.toJSONStringWithDateFormat(rows, DateUtil.DATETIME)));
        cache.put(GROUPS, JSON.toJSONString(new ArrayList<>(groups.keySet())));
        for (DynamicObject sum : model.getEntryEntity("sumentryentity")) {
            List<Map<String, Object>> rows = groups.get(sum.getString("groupkey"));
            if (rows == null) {
                continue;
            }
            BigDecimal out = BigDecimal.ZERO;
            BigDecimal diff = BigDecimal.ZERO;
            String status = "1";
            for (Map<String, Object> row : rows) {
                out = out.add((BigDecimal) row.get("outtaxamount" + suffix));
                diff = diff.add((BigDecimal) row.get("diffamt" + suffix));
                status = "2".equals(row.get("checkstatus" + suffix)) ? "2" : status;
            }
            sum.set("outtaxamount", out);
            sum.set("diffamt", diff);
            sum.set("checkstatus", status);
        }
    }

    /** The cached details of all check groups. */
    public static List<Map<String, Object>> getAllDetailCache(IPageCache cache) {
        List<Map<String, Object>> all = new ArrayList<>();
        String groups = cache.get(GROUPS);
        for (Object group : groups == null ? new JSONArray() : JSON.parseArray(groups)) {
            all.addAll(getDetailCache(cache, String.valueOf(group)));
        }
        return all;
    }

    /** The cached details of one check group (texts that are dates come back as dates). */
    public static List<Map<String, Object>> getDetailCache(IPageCache cache, String groupKey) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String text = cache.get(DETAILS + groupKey);
        for (Object o : text == null ? new JSONArray() : JSON.parseArray(text)) {
            Map<String, Object> row = new LinkedHashMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> row.put(String.valueOf(k),
                    v instanceof String && Values.isDateText((String) v) ? Values.toDate(v) : v));
            rows.add(row);
        }
        return rows;
    }

    /** Writes the details into the grid "materialentryentity" + suffix (all of them, or those with a difference). */
    public static void fillMatchData(IDataModel model, List<Map<String, Object>> details, String suffix, boolean all) {
        String entryKey = "materialentryentity" + suffix;
        model.deleteEntryData(entryKey);
        List<String> fields = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
        TableValueSetter rows = new TableValueSetter();
        int row = 0;
        for (Map<String, Object> detail : details) {
            if (!all && "1".equals(detail.get("checkstatus" + suffix))) {
                continue;
            }
            for (Map.Entry<String, Object> e : detail.entrySet()) {
                if (fields.isEmpty() || fields.contains(e.getKey())) {
                    rows.set(e.getKey(), e.getValue(), row);
                }
            }
            row++;
        }
        model.beginInit();
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(entryKey, rows);
        model.endInit();
    }

    /** Derives what the details of that source bill type lack: confirmed quantity and amount from the received ones. */
    public static void buildVirtualData(List<Map<String, Object>> details, String entityKey, String suffix) {
        for (Map<String, Object> d : details) {
            if (entityKey.equals(d.get("srcbilltype" + suffix))) {
                d.putIfAbsent("cfmqty" + suffix, d.get("qty" + suffix));
                d.putIfAbsent("cfmamt" + suffix, d.get("taxamount" + suffix));
            }
        }
    }

    /** {succed, message}: refused when a detail's source row is already checked or invoiced. */
    public static Map<String, Object> getVerifyRowMessage(List<DynamicObject> details, String suffix) {
        Map<String, Set<String>> rowsByType = new LinkedHashMap<>();
        for (DynamicObject d : details) {
            rowsByType.computeIfAbsent(d.getString("srcbilltype" + suffix), k -> new LinkedHashSet<>()).add(d.getString("entryid" + suffix));
        }
        Set<String> done = new HashSet<>();
        rowsByType.forEach((type, ids) -> {
            if (!type.trim().isEmpty()) {
                for (DynamicObject r : QueryServiceHelper.query(type, "materialentry.id id,materialentry.sumcheckqty checked,"
                        + "materialentry.ischeckorinvoice done,materialentry.suminvoiceqty invoiced",
                        new QFilter[] {new QFilter("materialentry.id", "in", ids)})) {
                    if (r.getBigDecimal("checked").signum() != 0 || r.getBoolean("done") || r.getBigDecimal("invoiced").signum() != 0) {
                        done.add(r.getString("id"));
                    }
                }
            }
        });
        List<Integer> refused = new ArrayList<>();
        for (int i = 0; i < details.size(); i++) {
            if (done.contains(details.get(i).getString("entryid" + suffix))) {
                refused.add(i + 1);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("succed", refused.isEmpty());
        result.put("message", refused.isEmpty() ? "" : "rows " + refused + " are already checked or invoiced");
        return result;
    }
}
