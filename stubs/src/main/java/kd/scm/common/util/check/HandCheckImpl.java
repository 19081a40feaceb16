// Stand-in for the vendor module's hand-check data: in-stock (and return) rows of the store as flat detail rows, summed per check group.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import host.Outside;

public class HandCheckImpl implements Icheck {
    private static final String[] GROUPS = {"supplier", "curr", "settleorg"};
    /** Detail field to the source bill's field (materialentry.* are row fields). */
    private static final String[][] FIELDS = {{"billid", "id"}, {"billno", "billno"}, {"billdate", "billdate"}, {"invorg", "org"},
        {"curr", "curr"}, {"loccurr", "loccurr"}, {"exchrate", "exchrate"}, {"taxtype", "taxtype"}, {"businesstype_in", "businesstype"},
        {"entryid", "materialentry.id"}, {"settleorg", "materialentry.entrysettleorg"}, {"entrypurorg", "materialentry.entrypurorg"},
        {"material", "materialentry.material"}, {"materialname", "materialentry.materialname"}, {"materialdesc", "materialentry.materialdesc"},
        {"goods", "materialentry.goods"}, {"linetype", "materialentry.linetype"}, {"unit", "materialentry.unit"}, {"qty", "materialentry.qty"},
        {"price", "materialentry.price"}, {"taxprice", "materialentry.taxprice"}, {"amount", "materialentry.amount"},
        {"tax", "materialentry.tax"}, {"taxamount", "materialentry.taxamount"}, {"taxrate", "materialentry.taxrate"},
        {"taxrateid", "materialentry.taxrateid"}, {"discounttype", "materialentry.discounttype"}, {"dctrate", "materialentry.dctrate"},
        {"dctamount", "materialentry.dctamount"}, {"ispresent", "materialentry.ispresent"}, {"pobillno", "materialentry.pobillno"},
        {"pobillid", "materialentry.pobillid"}, {"poentryid", "materialentry.poentryid"}, {"actbillno", "materialentry.actbillno"},
        {"inputamount", "materialentry.inputamount"}};
    /** Amounts that a return counts against the in-stock ones. */
    private static final String[] SIGNED = {"qty", "amount", "tax", "taxamount"};

    private final Set<String> extendFields;
    private final Map<String, Set<String>> entityExtendFields;
    private final Map<String, Set<String>> extendGroups;
    private final Set<String> removeGroups;

    public HandCheckImpl() {
        this(new HashSet<>(), new HashMap<>(), new HashMap<>(), new HashSet<>());
    }

    public HandCheckImpl(Set<String> extendFields, Map<String, Set<String>> entityExtendFields, Map<String, Set<String>> extendGroups,
            Set<String> removeGroups) {
        this.extendFields = extendFields;
        this.entityExtendFields = entityExtendFields;
        this.extendGroups = extendGroups;
        this.removeGroups = removeGroups;
    }

    /** supplier, curr, settleorg and the extension groups, less the removed ones. */
    public String[] getCheckGroups() {
        Set<String> groups = new LinkedHashSet<>();
        for (String g : GROUPS) {
            groups.add(g);
        }
        extendGroups.values().forEach(groups::addAll);
        groups.removeAll(removeGroups);
        return groups.toArray(new String[0]);
    }

    /**
     * Detail rows: one per row of the entity's bills (and of the returns, scp_return, for scp_instock) under the
     * filter map, with the fields above plus srcbilltype and the extension fields; returns count negative. Summary
     * rows: one per check group with its fields, taxamount and cfmamt summed and checkperiod "latest:earliest"
     * bill date. A channel that is not this platform's own ("self") holds the data in another system: the request
     * goes there and no rows come back.
     */
    @Override
    public Map<String, Object> getData(String entityKey, Map<String, Map<String, Object>> filterMap, String jointChannelId) {
        DynamicObjectCollection details = new DynamicObjectCollection();
        DynamicObjectCollection sums = new DynamicObjectCollection();
        Map<String, Object> data = new HashMap<>();
        data.put("sum", sums);
        data.put("detail", details);
        if (!SystemJointChannelHelper.hasSpecJointType(jointChannelId, "self")) {
            Map<String, Object> request = new LinkedHashMap<>();
            request.put("entity", entityKey);
            request.put("filter", String.valueOf(filterMap));
            Outside.record("joint channel " + jointChannelId, "queryCheckData", request);
            return data;
        }
        for (String entity : "scp_instock".equals(entityKey) ? new String[] {entityKey, "scp_return"} : new String[] {entityKey}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, select(entity), ORMUtil.filters(filterMap))) {
                row.set("srcbilltype", entity);
                if ("scp_return".equals(entity)) {
                    for (String f : SIGNED) {
                        if (row.get(f) != null) {
                            row.set(f, CommonUtil.getBigDecimalPro(row.get(f)).abs().negate());
                        }
                    }
                }
                details.add(row);
            }
        }
        Map<String, DynamicObject> groups = new LinkedHashMap<>();
        Map<String, Date[]> periods = new HashMap<>();
        DynamicObjectType sumType = new DynamicObjectType("handchecksum");
        String[] groupFields = getCheckGroups();
        for (DynamicObject detail : details) {
            String key = groupKey(detail, groupFields);
            DynamicObject sum = groups.computeIfAbsent(key, k -> {
                DynamicObject s = new DynamicObject(sumType);
                for (String g : groupFields) {
                    s.set(g, detail.get(g));
                }
                s.set("loccurr", detail.get("loccurr"));
                s.set("taxtype", detail.get("taxtype"));
                s.set("taxamount", BigDecimal.ZERO);
                s.set("cfmamt", BigDecimal.ZERO);
                return s;
            });
            sum.set("taxamount", sum.getBigDecimal("taxamount").add(CommonUtil.getBigDecimalPro(detail.get("taxamount"))));
            sum.set("cfmamt", sum.getBigDecimal("taxamount"));
            Date date = detail.getDate("billdate");
            if (date != null) {
                Date[] p = periods.computeIfAbsent(key, k -> new Date[] {date, date});
                p[0] = date.before(p[0]) ? date : p[0];
                p[1] = date.after(p[1]) ? date : p[1];
            }
        }
        groups.forEach((key, sum) -> {
            Date[] p = periods.get(key);
            if (p != null) {
                sum.set("checkperiod", DateUtil.date2str(p[1], "yyyy-MM-dd") + ":" + DateUtil.date2str(p[0], "yyyy-MM-dd"));
            }
            sums.add(sum);
        });
        return data;
    }

    private String select(String entity) {
        StringBuilder b = new StringBuilder();
        for (String[] f : FIELDS) {
            b.append(f[1]).append(' ').append(f[0]).append(',');
        }
        b.append("scp_instock".equals(entity) || "scp_return".equals(entity) ? "materialentry.settlesup" : "supplier").append(" supplier");
        Set<String> extra = new LinkedHashSet<>(extendFields);
        extra.addAll(entityExtendFields.getOrDefault(entity, new HashSet<>()));
        for (String f : extra) {
            b.append(',').append(f.contains(".") ? f + " " + f.substring(f.lastIndexOf('.') + 1) : "materialentry." + f + " " + f);
        }
        return b.toString();
    }

    /** The key of a row's check group: each group field's value (a reference by its id) followed by "-". */
    static String groupKey(DynamicObject row, String[] groupKeys) {
        StringBuilder b = new StringBuilder();
        for (String g : groupKeys) {
            b.append(host.Values.plain(row.get(g))).append('-');
        }
        return b.toString();
    }
}
