/*
 * Drives the reconciliation forms end to end through ScriptRun.run, which takes a script of the
 * signed-in user, the stored bills per entity and a list of UI steps, and returns the printed
 * trace of those steps. Assertions then read that trace, whole or per step through ScriptRun.step,
 * whose index is 1-based, and inspect the resulting bills through Store, open views through Forms
 * and the hand-check lock through AppCache. The static helpers build bill literals with
 * String.format, so each test seeds only the rows its rule needs. Every test passes its own data
 * to its own run.
 */
package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Forms;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IPageCache;

/** Reconciliation through its forms, as the start runs it: check center, hand check, order check, check bill, split and push. */
class CheckFormsTest {
    /**
     * Signed-in user 1001 in org 100; every script here begins with it so the partner binding
     * below applies.
     */
    private static final String USER = "'user':{'id':1001,'org':100},";
    /**
     * Binds user 1001 to partner 400 and puts suppliers 300 and 301 under that partner. The
     * trailing comma lets more entity arrays follow inside 'data'.
     */
    private static final String PARTNER = "'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
            + "'bd_supplier':[{'id':300,'bizpartner':{'id':400}},{'id':301,'bizpartner':{'id':400}}],";

    /** An audited in-stock bill of one row of the supplier on the order row. */
    private static String inStock(long id, long supplier, String poEntry, int qty) {
        // Row id is the bill id with a 1 appended ('%d1'), so bill 3001 has row 30011, the
        // srcentryid1 used by the check bill seeded below. Bill number is IN- plus id % 10 (3001
        // gives IN-1). Tax amount is 11.3 × qty (qty 2 gives 22.6). sumcheckqty starts at 0, so
        // nothing is checked yet.
        return String.format("{'id':%d,'billno':'IN-%d','billstatus':'C','billdate':'2026-12-05','org':{'id':100},'supplier':{'id':%d},"
                + "'curr':{'id':1,'$entity':'bd_currency'},'materialentry':[{'id':%d1,'material':{'id':700},'qty':%d,'price':10,"
                + "'taxprice':11.3,'taxamount':%s,'taxrate':13,'settlesup':{'id':%d,'$entity':'bd_supplier'},'entrysettleorg':{'id':100},"
                + "'ischeckorinvoice':false,'sumcheckqty':0,'suminvoiceqty':0,'pobillno':'PO-%s','poentryid':'%s'}]}",
                id, id % 10, supplier, id, qty, new BigDecimal("11.3").multiply(new BigDecimal(qty)), supplier, poEntry, poEntry);
    }

    /** An audited delivery of the supplier on the order row. */
    private static String delivery(long id, long supplier, String poEntry, int qty) {
        // Same 11.3 × qty amount as inStock, so a delivery of equal quantity on the same order row
        // matches its receipt. A smaller quantity leaves a difference.
        return String.format("{'id':%d,'billno':'SO-%d','billstatus':'C','tarbilltype':'1','supplier':{'id':%d},'materialentry':[{'id':%d1,"
                + "'poentryid':'%s','material':{'id':700},'qty':%d,'taxamount':%s}]}", id, id % 10, supplier, id, poEntry, qty,
                new BigDecimal("11.3").multiply(new BigDecimal(qty)));
    }

    /**
     * Wraps comma-joined bill literals as one entity array inside 'data', with a trailing comma
     * for the next entity.
     */
    private static String stores(String entity, String bills) {
        return "'" + entity + "':[" + bills + "],";
    }

    /**
     * Check center: refuses a start after the end, then opens the hand check for type '3' and the
     * order-check list for type '2'.
     */
    @Test
    void checkCenterChecksTheDatesThenOpensTheHandCheckOrTheOrderCheckList() {
        // The replace puts supplier 399 of partner 499 ahead of the partner's own suppliers, so
        // step 2 shows that the picker leaves it out. CK-1 already checked 2 of in-stock row
        // 30011.
        String printed = ScriptRun.run("{" + USER + "'data':{" + PARTNER.replace("],'bd_supplier':[", "],'bd_supplier':[{'id':399,'bizpartner':{'id':499}},")
                + stores("scp_instock", inStock(3001, 300, "P1", 2) + "," + inStock(3003, 300, "P1", 3))
                + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C','entryentity1':[{'id':8101,'poentryid1':'P1','pobillno1':'PO-P1','srcentryid1':30011,'qty1':2}]}],"
                + "'scp_order':[{'id':5001,'billno':'PO-P1','billstatus':'C','cfmstatus':'B','billdate':'2026-12-01','org':{'id':100},'settleorg':{'id':100},"
                + "'supplier':{'id':300,'bizpartner':{'id':400}},'materialentry':[{'id':5101,'poentryid':'P1','qty':5,'taxamount':56.5}]}]},"
                + "'steps':[{'open':'scp_checkcenter'},{'f7':'suppliersingle'},{'set':'checktype','value':'3'},{'set':'datefrom','value':'2026-12-20'},"
                + "{'set':'dateto','value':'2026-12-12'},{'click':'btn_startcheck'},{'set':'datefrom','value':'2026-12-01'},"
                + "{'click':'btn_startcheck'},{'open':'scp_checkcenter'},{'set':'checktype','value':'2'},{'set':'dateto','value':'2026-12-12'},"
                + "{'click':'btn_startcheck'}]}");
        // the supplier picker lists the user's partner's suppliers alone
        assertTrue(ScriptRun.step(printed, 2).contains("list bd_supplier: [300,301]"), printed);
        // Step 6 is the first btn_startcheck, taken while the start date is after the end date.
        String refused = ScriptRun.step(printed, 6);
        // The message says the start may not be later than the end, and no form line follows, so
        // nothing opened.
        assertTrue(refused.contains("不能晚于") && !refused.contains("form:"), printed);
        // Both in-stock bills share the supplier and order row P1, and the hand check starts with
        // one summary row.
        assertTrue(printed.contains("\"formId\":\"scp_handcheck\"") && printed.contains("rows added: sumentryentity 1"), printed);
        assertTrue(printed.contains("list scp_ordercheck: [\"") && printed.contains(" PO-P1 C\"]"), printed);
        // the order row received twice: each of its rows holds what was checked of its own receipt, so not all is checked
        DynamicObject orderCheck = Store.all("scp_ordercheck").get(0);
        // Row of 3001 carries the 2 checked in CK-1 ("2 D") and row of 3003 nothing ("0 A"), so
        // the head status is C rather than fully checked.
        assertEquals("C: 2 D, 0 A", orderCheck.getString("checkstatus") + ": " + orderCheck.getDynamicObjectCollection("entryentity").stream()
                .map(r -> r.getBigDecimal("checkqty").stripTrailingZeros().toPlainString() + " " + r.getString("status")).collect(Collectors.joining(", ")));
    }

    /**
     * Hand check: a group with a difference is refused, the export is complete, a matching group
     * becomes one check bill, and the supplier lock blocks a second session.
     */
    @Test
    void handCheckRefusesADifferenceAndMakesOneCheckBillPerSelectedGroup() {
        // P1 and P2 of supplier 300 are received and delivered in equal quantities. P3 of supplier
        // 301 has 5 received against 4 delivered. Row 1 is selected first and refused, row 0 is
        // checked.
        String printed = ScriptRun.run("{" + USER + "'data':{" + PARTNER
                + stores("scp_instock", inStock(3001, 300, "P1", 2) + "," + inStock(3002, 300, "P2", 3) + "," + inStock(3003, 301, "P3", 5))
                + stores("scp_saloutstock", delivery(6001, 300, "P1", 2) + "," + delivery(6002, 300, "P2", 3) + "," + delivery(6003, 301, "P3", 4))
                + "},'steps':[{'open':'scp_checkcenter'},{'set':'checktype','value':'1'},{'set':'dateto','value':'2026-12-12'},"
                + "{'click':'btn_startcheck'},{'select':'sumentryentity','rows':[1]},{'click':'tocheck'},"
                + "{'select':'sumentryentity','rows':[0]},{'click':'export'},{'click':'tocheck'},{'view':'scp_handcheck','click':'recheck'},"
                + "{'answer':'Yes'}]}");
        // The refusal names the differing row after the separator.
        assertTrue(printed.contains("所选明细数据存在差异，无法生成对账单。 / 第1行有差异。"), printed);
        // the export has a title and a value under every column, a detail without goods included
        String export = printed.substring(printed.indexOf("file download: ") + 15);
        // The download line is JSON up to the end of its line; 15 is the length of the "file
        // download: " prefix.
        JSONObject file = JSON.parseObject(export.substring(0, export.indexOf('\n')));
        // The first two rows of the first sheet must each hold as many cells as there are columns.
        int columns = file.getJSONArray("columns").size();
        assertEquals(columns, file.getJSONArray("sheets").getJSONArray(0).getJSONArray(0).size(), export);
        assertEquals(columns, file.getJSONArray("sheets").getJSONArray(0).getJSONArray(1).size(), export);
        // Only the selected group of supplier 300 became a check bill.
        assertEquals(1, Store.all("scp_check").size());
        DynamicObject check = Store.all("scp_check").get(0);
        assertTrue(printed.contains("{\"formId\":\"scp_check\",\"pk\":" + check.getPkValue()), printed);
        assertEquals(300L, check.getDynamicObject("supplier").getPkValue());
        assertEquals(2, check.getDynamicObjectCollection("entryentity1").size());
        // 22.6 (P1, qty 2) + 33.9 (P2, qty 3) = 56.5.
        assertEquals(0, new BigDecimal("56.5").compareTo(check.getBigDecimal("sumtaxamount")));
        // the checked rows are written back to their in-stock rows, the refused group's are not
        assertEquals(0, new BigDecimal(3).compareTo(Store.load("scp_instock", 3002L).getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("sumcheckqty")));
        // Refused group of supplier 301 is left unchecked.
        assertEquals(0, Store.load("scp_instock", 3003L).getDynamicObjectCollection("materialentry").get(0).getBigDecimal("sumcheckqty").signum());
        // a recheck goes back to the check center with the same conditions
        assertTrue(ScriptRun.step(printed, 11).contains("{\"formId\":\"scp_checkcenter\",\"showType\":\"MainNewTabPage\",\"params\":{")
                && ScriptRun.step(printed, 11).contains("closed: scp_handcheck"), printed);
        // while another session holds the supplier, no check bill is made
        AppCache.get("scm_handchecklock").put("300_scm_handcheck", "isExist_Flag");
        // The key is the supplier id plus a suffix in the "scm_handchecklock" cache, planted
        // before the run. Removing it in finally keeps the lock from leaking into other runs that
        // share the cache.
        try {
            // Opens the hand check directly with its type and date range, skipping the check
            // center.
            printed = ScriptRun.run("{" + USER + "'data':{" + PARTNER + stores("scp_instock", inStock(3001, 300, "P1", 2))
                    + stores("scp_saloutstock", delivery(6001, 300, "P1", 2)) + "},'steps':[{'open':'scp_handcheck','params':{'checktype':'1',"
                    + "'startdate':'2026-12-01 00:00:00','enddate':'2026-12-12 23:59:59'}},{'select':'sumentryentity','rows':[0]},{'click':'tocheck'}]}");
        } finally {
            AppCache.get("scm_handchecklock").remove("300_scm_handcheck");
        }
        // No check bill exists here, because this run's store holds only its own data.
        assertTrue(printed.contains("所选择的单据有人正在生成对账单"), printed);
        assertEquals(0, Store.all("scp_check").size());
    }

    /**
     * Order check: an order with a receipt difference is refused, and a matching one is pushed
     * through the named rule into one check bill.
     */
    @Test
    void orderCheckPushMakesAnAuditedUnconfirmedCheckBill() {
        // Order literal with the same '%d1' row id scheme as the in-stock bills.
        String order = "{'id':%d,'billno':'PO-%s','billstatus':'C','cfmstatus':'B','billdate':'2026-12-01','org':{'id':100},'settleorg':{'id':100},"
                + "'curr':{'id':1},'supplier':{'id':300,'bizpartner':{'id':400}},'materialentry':[{'id':%d1,'poentryid':'%s','material':{'id':700},"
                + "'qty':%d,'taxamount':%s}]}";
        // P1 is ordered 5 and received 2 + 3 = 5. P2 is ordered 5 and received only 3. Selecting
        // list row 1 alone is refused; selecting rows 0 and 1 pushes only the matching order.
        String printed = ScriptRun.run("{" + USER + "'data':{" + PARTNER + stores("scp_instock", inStock(3001, 300, "P1", 2) + "," + inStock(3002, 300, "P2", 3)
                + "," + inStock(3003, 300, "P1", 3))
                + stores("scp_order", String.format(order, 5001, "P1", 5001, "P1", 5, 56.5) + "," + String.format(order, 5002, "P2", 5002, "P2", 5, 56.5))
                + "},'steps':[{'open':'scp_checkcenter'},{'set':'checktype','value':'2'},{'set':'dateto','value':'2026-12-12'},"
                + "{'click':'btn_startcheck'},{'select':'list','rows':[1]},{'click':'tocheckbill'},{'select':'list','rows':[0,1]},"
                + "{'click':'tocheckbill'},{'operation':'confirm'},{'answer':'Yes'}]}");
        // an order received with a difference is refused; the other is pushed after the confirm, which names the rule
        assertTrue(printed.contains("没有符合条件（无差异或未对账）的订单"), printed);
        // Confirm dialog names the conversion rule before the push.
        assertTrue(printed.contains("按规则“scp_ordercheck -> scp_check”生成对账单"), printed);
        assertTrue(printed.contains("恭喜，已顺利生成1张对账单"), printed);
        DynamicObject check = Store.all("scp_check").get(0);
        // Pushed check bill is audited (C) but not yet confirmed (A).
        assertEquals("C", check.getString("billstatus"));
        assertEquals("A", check.getString("cfmstatus"));
        assertEquals("PO-P1", check.getDynamicObjectCollection("entryentity1").get(0).getString("pobillno1"));
        // the order row received in two in-stock rows is checked on each of them, which are written back
        assertEquals(0, new BigDecimal(2).compareTo(Store.load("scp_instock", 3001L).getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("sumcheckqty")));
        // Both receipts of order row P1 carry their own checked quantity: 2 on 3001 and 3 on 3003.
        assertEquals(0, new BigDecimal(3).compareTo(Store.load("scp_instock", 3003L).getDynamicObjectCollection("materialentry").get(0)
                .getBigDecimal("sumcheckqty")));
    }

    /**
     * Check bill: price edits recompute amounts, hyperlinks open source bills, and splitting is
     * refused for fully invoiced bills or multiple selections.
     */
    @Test
    void checkBillHyperlinksAndSplitRefusals() {
        // CK-1 row 0 names two deliveries in one field and is uninvoiced. Row 1 names SO-9, which
        // is not stored, carries a discount and is invoiced as K1. CK-2's only row is invoiced.
        String printed = ScriptRun.run("{" + USER + "'data':{" + PARTNER + stores("scp_order", "{'id':5001,'billno':'PO-1'}")
                + stores("scp_instock", "{'id':3001,'billno':'IN-1'}")
                + stores("scp_saloutstock", "{'id':6001,'billno':'SO-1','tarbilltype':'1','supplier':{'id':300,'bizpartner':{'id':400}}},"
                        + "{'id':6002,'billno':'SO-2','tarbilltype':'1','supplier':{'id':300,'bizpartner':{'id':400}}}")
                + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'sumtaxamount':32.6,'entryentity1':[{'id':8101,'inbillno1':'IN-1','pobillno1':'PO-1','outbillno1':'SO-1,SO-2',"
                + "'srcbilltype1':'scp_instock','qty1':2,'taxrate1':13,'taxprice1':11.3,'taxamount1':22.6,'actchecktaxprice':11.3,"
                + "'actchecktaxamount':22.6,'invoiceid1':' '},{'id':8102,'outbillno1':'SO-9','qty1':1,'taxrate1':13,'taxprice1':10,"
                + "'taxamount1':10,'actchecktaxprice':10,'actchecktaxamount':10,'discounttype1':'A','invoiceid1':'K1'}]},"
                + "{'id':8002,'billno':'CK-2','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'sumtaxamount':10,'entryentity1':[{'id':8201,'taxamount1':10,'invoiceid1':'K2'}]}]},"
                + "'steps':[{'open':'scp_check','pk':8001},{'set':'actchecktaxprice','value':12.43,'row':0},"
                + "{'set':'actchecktaxprice','value':12,'row':1},{'hyperlink':'inbillno1','row':0},{'view':'scp_check','hyperlink':'pobillno1','row':0},"
                + "{'view':'scp_check','hyperlink':'outbillno1','row':0},{'view':'scp_check','hyperlink':'outbillno1','row':1},"
                + "{'view':'scp_check','operation':'splitcheck'},{'open':'scp_check','list':true},{'select':'list','ids':[8002]},"
                + "{'operation':'splitcheck'},{'select':'list','ids':[8001,8002]},{'operation':'splitcheck'}]}");
        // a checked price recalculates the row and the head; a discounted row refuses a price above the undiscounted one
        assertTrue(printed.contains("value: sumtaxamount = 34.86"), printed);
        // Row 1's price of 12 exceeds its undiscounted 10, so it is put back to 10 with the
        // message. The head becomes 12.43 × 2 = 24.86 plus 10, giving 34.86.
        assertTrue(printed.contains("actchecktaxprice[1] = 10") && printed.contains("有优惠的行，核对单价不能高于优惠前单价。"), printed);
        // Hyperlinks on the in-stock and order numbers open those bills by id.
        assertTrue(printed.contains("{\"formId\":\"scp_instock\",\"pk\":3001") && printed.contains("{\"formId\":\"scp_order\",\"pk\":5001"), printed);
        // two delivery bills open as their list, a missing one is reported
        assertTrue(printed.contains("list scp_saloutstock: [\"6001 SO-1 \",\"6002 SO-2 \"]") && printed.contains("单据SO-9不存在。"), printed);
        // the split opens the invoice info with the uninvoiced amount; a fully invoiced bill or two bills are refused
        assertTrue(printed.contains("\"formId\":\"scp_invoiceinfo\"") && printed.contains("\"unInvoicedTaxAmount\":24.86"), printed);
        // Splitting CK-2 alone hits the fully invoiced refusal, and selecting CK-1 and CK-2
        // together hits the one-bill refusal. The open invoice amount of 24.86 is row 0 alone,
        // since row 1 is invoiced.
        assertTrue(printed.contains("已全部生成开票单，无法下推。") && printed.contains("只能选择一张单据生成开票单。"), printed);
    }

    /**
     * Push to invoice: uninvoiced rows form one invoice, and a check bill with nothing open is
     * restored unchanged.
     */
    @Test
    void pushToInvoiceGroupsTheUninvoicedRowsAndTotalsTheInvoice() {
        // Check row literal; invoiceid1 ' ' marks an uninvoiced row in these fixtures.
        String row = "{'id':%d,'srcbilltype1':'scp_instock','srcentryid1':'%d','qty1':%s,'inqty1':%s,'unmatchqty1':%s,'suminvqty1':%s,"
                + "'taxrate1':13,'taxprice1':%s,'taxamount1':%s,'actchecktaxprice':%s,'actchecktaxamount':%s,'acttaxprice1':%s,"
                + "'dctrate1':%s,'invoiceid1':'%s'}";
        // On CK-1, row 8103 is already on invoice OLDKEY, and row 8102 has a 10% discount on a
        // checked price of 22.6. CK-3's only row has suminvqty1 equal to qty1, so it has nothing
        // left to invoice.
        ScriptRun.run("{" + USER + "'data':{" + PARTNER + "'bd_currency':[{'id':1,'priceprecision':2}],'scp_check':[{'id':8001,'billno':'CK-1',"
                + "'billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},'curr':{'id':1,'$entity':'bd_currency'},"
                + "'sumtaxamount':361.6,'entryentity1':["
                + String.format(row, 8101, 3101, 2, 2, 2, 0, 11.3, 22.6, 11.3, 22.6, 11.3, 0, " ") + ","
                + String.format(row, 8102, 3102, 10, 10, 10, 0, 22.6, 226, 22.6, 226, 24, 10, " ") + ","
                + String.format(row, 8103, 3103, 1, 1, 0, 1, 113, 113, 113, 113, 113, 0, "OLDKEY") + "],"
                + "'entryentity2':[{'id':8151,'invoiceid2':'OLDKEY','invoiceamt':113,'entrystatus2':'A'}]},"
                + "{'id':8003,'billno':'CK-3','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},'sumtaxamount':45.2,"
                + "'entryentity1':[" + String.format(row, 8301, 3501, 4, 4, 4, 4, 11.3, 45.2, 11.3, 45.2, 11.3, 0, " ") + "]}]},"
                + "'steps':[{'open':'scp_check','pk':8001},{'operation':'splitcheck'},{'operation':'pushtoinvoice'},"
                + "{'open':'scp_check','pk':8003},{'operation':'splitcheck'},{'operation':'pushtoinvoice'}]}");
        // Only invoice in the store (see the size check below), made from CK-1.
        DynamicObject invoice = Store.all("scp_invoice").get(0);
        // the row already invoiced stays with its invoice; the two others make the new one, linked both ways
        DynamicObjectCollection checkRows = Store.load("scp_check", 8001L).getDynamicObjectCollection("entryentity1");
        // Already invoiced row keeps its key.
        assertEquals("OLDKEY", checkRows.get(2).getString("invoiceid1"));
        assertTrue(!invoice.getString("invoiceid").trim().isEmpty(), invoice.toString());
        // New invoice key is written back to both rows it took, linking check and invoice.
        assertEquals(invoice.getString("invoiceid"), checkRows.get(0).getString("invoiceid1"));
        assertEquals(invoice.getString("invoiceid"), checkRows.get(1).getString("invoiceid1"));
        assertEquals(2, invoice.getDynamicObjectCollection("entryentity1").size());
        // a check whose rows are all invoiced makes no invoice and is put back as it was, under its own ids
        assertEquals(1, Store.all("scp_invoice").size());
        DynamicObjectCollection restored = Store.load("scp_check", 8003L).getDynamicObjectCollection("entryentity1");
        // Restored row keeps its original id 8301 and blank invoice key.
        assertEquals(8301L, restored.get(0).getPkValue());
        assertEquals(" ", restored.get(0).getString("invoiceid1"));
        // the head totals the rows
        BigDecimal rows = BigDecimal.ZERO;
        // Head must equal the sum of its row amounts.
        for (DynamicObject r : invoice.getDynamicObjectCollection("entryentity1")) {
            rows = rows.add(r.getBigDecimal("taxamount1"));
        }
        assertEquals(0, rows.compareTo(invoice.getBigDecimal("sumtaxamount")), invoice.toString());
        // Row 8101 contributes 22.6, so the discounted row holds 205.66 − 22.6 = 183.06.
        assertEquals(0, new BigDecimal("205.66").compareTo(rows), invoice.toString());
        // the discounted row's price is recovered to the currency's price precision
        assertEquals(0, new BigDecimal("25.11").compareTo(invoice.getDynamicObjectCollection("entryentity1").get(1).getBigDecimal("taxprice1")), invoice.toString());
    }

    /**
     * Auto split with a face amount cap of 50 on rows of 40, 20 and 25.
     */
    @Test
    void autoSplitStartsANewInvoiceWhereTheNextRowWouldPassTheFaceAmountCap() {
        // Only amounts and a blank invoice key matter here.
        String row = "{'id':%d,'taxamount1':%s,'actchecktaxamount':%s,'invoiceid1':' '}";
        // Scheme 9501 sets invupamount to 50. The rows total 85, which is over the cap, so at
        // least two invoices are needed.
        ScriptRun.run("{" + USER + "'data':{" + PARTNER + "'scp_chkscheme':[{'id':9501,'invupamount':50}],"
                + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'chkscheme':{'id':9501,'$entity':'scp_chkscheme'},'sumtaxamount':85,'entryentity1':[" + String.format(row, 8101, 40, 40) + ","
                + String.format(row, 8102, 20, 20) + "," + String.format(row, 8103, 25, 25) + "]}]},"
                + "'steps':[{'open':'scp_check','pk':8001},{'operation':'splitcheck'},{'click':'btn_autosplit'},"
                + "{'view':'scp_checksplit','operation':'autosplit'}]}");
        // Invoice amounts are sorted so the result does not depend on the order the invoices are
        // listed.
        String invoices = Forms.view("scp_invoiceinfo").getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.getBigDecimal("invoiceamt").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.joining(","));
        // rows go by amount: 20 and 25 make one invoice; 40 more would pass the cap of 50, so it starts the next
        assertEquals("40,45", invoices);
    }

    /**
     * Split dialog: a total above the uninvoiced amount is reset, and confirm returns the total,
     * cap and chosen field order to the invoice info form.
     */
    @Test
    void splitDialogKeepsItsTotalWithinTheUninvoicedAmountAndReturnsTheFieldOrder() {
        // With 248.6 uninvoiced and a cap of 1000, 300 is too much and 200 fits. Field rows 0 and
        // 4 are chosen for the invoice sequence.
        String printed = ScriptRun.run("{" + USER + "'data':{" + PARTNER + "'scp_chkscheme':[{'id':9501,'invupamount':1000}]},"
                + "'steps':[{'open':'scp_invoiceinfo','params':{'billno':'CK-1','unInvoicedTaxAmount':248.6,'chkscheme':9501}},"
                + "{'click':'btn_autosplit'},{'set':'sumtaxamount','value':300},{'set':'sumtaxamount','value':200},{'click':'invseq'},"
                + "{'select':'fieldentry','rows':[0,4]},{'operation':'confirm'},{'view':'scp_checksplit','operation':'autosplit'}]}");
        // Total of 300 is reset to the uninvoiced 248.6 before the message is shown.
        assertTrue(printed.contains("value: sumtaxamount = 248.6\nmessage: 本次开票总额不能大于未开票金额。"), printed);
        // Dialog's return value: the accepted total, the scheme's cap, no lower bound and the two
        // chosen fields joined by a comma.
        assertTrue(printed.contains("closed: scp_checksplit returning {\"sumTaxAmount\":200,\"upAmount\":1000,\"downAmount\":null,"
                + "\"invSeq\":\"billdate,project\"}"), printed);
        // the invoice info that opened the dialog keeps what it returned for its grouping
        IPageCache cache = Forms.view("scp_invoiceinfo").getPageCache();
        // Keys are read from the invoice info page cache and joined with | to compare in one
        // assertion.
        assertEquals("billdate,project|200|1000", cache.get("invSeq") + "|" + cache.get("sumTaxAmount") + "|" + cache.get("upAmount"));
    }
}
