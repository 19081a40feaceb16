// Stand-in for the vendor module's order reconciliation data (scp_ordercheck): checked quantities of the order rows.
package kd.scm.common.util.check;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.CommonUtil;

public class OrderCheckUtil {
    private static final String ORDER_ROW = "order row ";

    /**
     * Sets checkqty of the order reconciliation rows (entryentity) of these purchase orders to what the audited
     * check rows took of the row (see checkQty); status D (checked) when not zero, else A.
     */
    public static void updateOrderCheckDataByPoBillNo(List<String> poBillNos, String op) {
        if (poBillNos == null || poBillNos.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> checked = checked(poBillNos);
        DynamicObject[] orderChecks = BusinessDataServiceHelper.load("scp_ordercheck", "id",
                new QFilter[] {new QFilter("entryentity.pobillno", "in", poBillNos)});
        for (DynamicObject bill : orderChecks) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                if (!poBillNos.contains(row.getString("pobillno"))) {
                    continue;
                }
                BigDecimal qty = checkQty(checked, row);
                row.set("checkqty", qty);
                row.set("status", qty.signum() == 0 ? "A" : "D");
            }
        }
        SaveServiceHelper.save(orderChecks);
    }

    /**
     * (Re)builds the order reconciliation bills (the entity's, one per order, by billno) of the orders
     * (scp_order) matching the filter map: order head fields, one row per audited scp_instock row received on an order
     * row (by its poentryid) with that receipt's number (rcvno), row (srcbilltype, srcentryid), quantity and amount (qty,
     * taxamount, and as received settleqty, settleamount), one row with the order row's and nothing received where none
     * was, and what was checked of the row (checkqty, see checkQty; status D when not zero); head sums counting each order
     * row once and checkstatus A (nothing received), B (received differs from the order), C (no difference), D (every row checked).
     */
    public static void updateOrderCheckentry(String entityKey, Map<String, Map<String, Object>> filterMap) {
        DynamicObject[] orders = BusinessDataServiceHelper.load("scp_order", "id", ORMUtil.filters(filterMap));
        if (orders.length == 0) {
            return;
        }
        Map<String, DynamicObject> existing = new HashMap<>();
        List<String> billNos = new ArrayList<>();
        for (DynamicObject order : orders) {
            billNos.add(order.getString("billno"));
        }
        for (DynamicObject bill : BusinessDataServiceHelper.load(entityKey, "id", new QFilter[] {new QFilter("billno", "in", billNos)})) {
            existing.put(bill.getString("billno"), bill);
        }
        Map<String, List<DynamicObject>> receipts = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("scp_instock", "billno,materialentry.id entryid,materialentry.poentryid poentryid,materialentry.qty qty,"
                + "materialentry.taxamount taxamount", new QFilter[] {new QFilter("billstatus", "=", "C")})) {
            receipts.computeIfAbsent(r.getString("poentryid"), k -> new ArrayList<>()).add(r);
        }
        Map<String, BigDecimal> checked = checked(billNos);
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject order : orders) {
            DynamicObject bill = existing.getOrDefault(order.getString("billno"), BusinessDataServiceHelper.newDynamicObject(entityKey));
            for (String f : new String[] {"billno", "billdate", "billstatus", "org", "supplier", "curr", "settleorg"}) {
                bill.set(f, order.get(f));
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            rows.clear();
            BigDecimal orderAmount = BigDecimal.ZERO;
            BigDecimal settleAmount = BigDecimal.ZERO;
            boolean allChecked = true;
            for (DynamicObject line : order.getDynamicObjectCollection("materialentry")) {
                String poEntryId = line.getString("poentryid").trim().isEmpty() ? line.getString("id") : line.getString("poentryid");
                for (DynamicObject receipt : receipts.getOrDefault(poEntryId, Collections.singletonList(null))) {
                    DynamicObject row = rows.addNew();
                    row.set("pobillno", order.getString("billno"));
                    row.set("poentryid", poEntryId);
                    row.set("material", line.get("material"));
                    row.set("qty", receipt == null ? line.get("qty") : receipt.get("qty"));
                    row.set("taxamount", receipt == null ? line.get("taxamount") : receipt.get("taxamount"));
                    row.set("entrysettleorg", line.get("entrysettleorg") == null ? order.get("settleorg") : line.get("entrysettleorg"));
                    row.set("rcvno", receipt == null ? null : receipt.getString("billno"));
                    row.set("srcbilltype", receipt == null ? null : "scp_instock");
                    row.set("srcentryid", receipt == null ? null : receipt.getLong("entryid"));
                    row.set("settleqty", receipt == null ? BigDecimal.ZERO : CommonUtil.getBigDecimalPro(receipt.get("qty")));
                    row.set("settleamount", receipt == null ? BigDecimal.ZERO : CommonUtil.getBigDecimalPro(receipt.get("taxamount")));
                    BigDecimal checkQty = checkQty(checked, row);
                    row.set("checkqty", checkQty);
                    row.set("status", checkQty.signum() == 0 ? "A" : "D");
                    settleAmount = settleAmount.add(row.getBigDecimal("settleamount"));
                    allChecked &= checkQty.signum() != 0;
                }
                orderAmount = orderAmount.add(CommonUtil.getBigDecimalPro(line.get("taxamount")));
            }
            bill.set("srctype", settleAmount.signum() != 0 ? "1" : bill.get("srctype"));
            bill.set("sumtaxamount", orderAmount);
            bill.set("sumsettleamount", settleAmount);
            bill.set("sumdiffamount", orderAmount.subtract(settleAmount));
            bill.set("checkstatus", allChecked && !rows.isEmpty() ? "D" : settleAmount.signum() == 0 ? "A"
                    : orderAmount.compareTo(settleAmount) == 0 ? "C" : "B");
            bills.add(bill);
        }
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /** The qty1 sums of the audited check rows of these orders, by the in-stock row they took (srcentryid1) and by order row. */
    private static Map<String, BigDecimal> checked(List<String> poBillNos) {
        Map<String, BigDecimal> checked = new HashMap<>();
        for (DynamicObject r : QueryServiceHelper.query("scp_check", "entryentity1.poentryid1 poentryid,entryentity1.srcentryid1 srcentryid,"
                + "entryentity1.qty1 qty", new QFilter[] {new QFilter("entryentity1.pobillno1", "in", poBillNos).and(new QFilter("billstatus", "=", "C"))})) {
            BigDecimal qty = CommonUtil.getBigDecimalPro(r.get("qty"));
            checked.merge(ORDER_ROW + r.getString("poentryid"), qty, BigDecimal::add);
            if (!r.getString("srcentryid").trim().isEmpty()) {
                checked.merge(r.getString("srcentryid"), qty, BigDecimal::add);
            }
        }
        return checked;
    }

    /** What the audited check rows took of an order reconciliation row: of its own in-stock row, else (none received) of its order row. */
    private static BigDecimal checkQty(Map<String, BigDecimal> checked, DynamicObject row) {
        String inStockRow = row.getString("srcentryid");
        return checked.getOrDefault(inStockRow.trim().isEmpty() ? ORDER_ROW + row.getString("poentryid") : inStockRow, BigDecimal.ZERO);
    }
}
