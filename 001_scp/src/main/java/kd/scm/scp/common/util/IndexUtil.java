package kd.scm.scp.common.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 供应商协同首页指标：当前供应商近 6 个月的订单金额、订单数和收款金额
 * <p>
 * Each map holds the months "yyyy-MM" from the oldest to the current one, every month present
 * (zero when nothing happened), so a chart can use the keys as its x axis in order. Only bills of
 * the suppliers linked to the current user count, and only audited ones (billstatus "C").
 * </p>
 */
public final class IndexUtil {

    /** Number of months shown, the current one included. */
    private static final int MONTHS = 6;

    private static final String AUDIT = "C";

    private IndexUtil() {
    }

    /**
     * Order amount per month: the sum of the entry tax-included amounts (materialentry.taxamount)
     * of scp_order, by bill date.
     */
    public static Map<String, BigDecimal> assembleOrderAmount() {
        Map<String, BigDecimal> result = emptyMonths();
        // The query returns one row per entry, so an order's monthly amount is the sum of its
        // entries' tax amounts.
        DynamicObjectCollection rows = queryLastMonths("scp_order", "billdate,materialentry.taxamount taxamount");
        for (DynamicObject row : rows) {
            addAmount(result, row.getDate("billdate"), row.getBigDecimal("taxamount"));
        }
        return result;
    }

    /**
     * Number of scp_order bills per month, by bill date; values are Integers.
     */
    public static Map<String, Object> assembleOrderCount() {
        // Ids are kept in sets, so a bill returned more than once is still counted once.
        Map<String, Set<Object>> ids = new LinkedHashMap<>();
        for (String month : emptyMonths().keySet()) {
            ids.put(month, new HashSet<>());
        }
        DynamicObjectCollection rows = queryLastMonths("scp_order", "id,billdate");
        for (DynamicObject row : rows) {
            Set<Object> monthIds = ids.get(month(row.getDate("billdate")));
            // A null bill date, or one outside the six month keys, is skipped.
            if (monthIds != null) {
                monthIds.add(row.get("id"));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Object>> entry : ids.entrySet()) {
            result.put(entry.getKey(), Integer.valueOf(entry.getValue().size()));
        }
        return result;
    }

    /**
     * Amount to be received per month. The project keeps no payment bill, so the amount the
     * supplier has invoiced stands for it: the head tax-included amount (sumtaxamount) of audited
     * scp_invoice bills, by bill date.
     */
    public static Map<String, BigDecimal> assemblePaymentAmount() {
        Map<String, BigDecimal> result = emptyMonths();
        DynamicObjectCollection rows = queryLastMonths("scp_invoice", "billdate,sumtaxamount");
        for (DynamicObject row : rows) {
            addAmount(result, row.getDate("billdate"), row.getBigDecimal("sumtaxamount"));
        }
        return result;
    }

    private static DynamicObjectCollection queryLastMonths(String entityKey, String selectFields) {
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        // With no linked supplier every month stays zero, and no query runs.
        if (suppliers == null || suppliers.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter filter = new QFilter("supplier", "in", suppliers);
        filter = filter.and(new QFilter("billstatus", "=", AUDIT));
        // The window runs from the first day of the month five months back up to, but not
        // including, the first day of next month. That is six whole months: a call in month 7
        // covers months 2 to 7.
        filter = filter.and(new QFilter("billdate", ">=", firstDayOfMonth(-(MONTHS - 1))));
        filter = filter.and(new QFilter("billdate", "<", firstDayOfMonth(1)));
        return QueryServiceHelper.query(entityKey, selectFields, new QFilter[] { filter });
    }

    private static void addAmount(Map<String, BigDecimal> result, Date billDate, BigDecimal amount) {
        String month = month(billDate);
        // Null amounts and months outside the map are ignored, so the key set stays fixed at six.
        if (month != null && amount != null && result.containsKey(month)) {
            result.put(month, result.get(month).add(amount));
        }
    }

    /** The last MONTHS months, oldest first, each with zero. */
    private static Map<String, BigDecimal> emptyMonths() {
        Map<String, BigDecimal> months = new LinkedHashMap<>();
        // i runs from 5 down to 0, so the oldest month goes in first and the LinkedHashMap keeps
        // that order for the chart.
        for (int i = MONTHS - 1; i >= 0; i--) {
            months.put(month(firstDayOfMonth(-i)), BigDecimal.ZERO);
        }
        return months;
    }

    /** First day, 00:00, of the month that lies offset months from the current one. */
    private static Date firstDayOfMonth(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(TimeServiceHelper.now());
        // The day is set to 1 before months are added, so a call on the 31st never skips or
        // repeats a shorter month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.MONTH, offset);
        return calendar.getTime();
    }

    private static String month(Date date) {
        // SimpleDateFormat is not thread-safe, so a new one is made on each call. It formats in
        // the default time zone, as the Calendar above does.
        return date == null ? null : new SimpleDateFormat("yyyy-MM").format(date);
    }
}
