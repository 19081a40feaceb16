package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import host.Launcher;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Reconciliation through its forms, as the start runs it: check center, hand check, order check, check bill, split and push. */
class CheckFormsTest {
    private static final String USER = "'user':{'id':1001,'org':100},";
    private static final String PARTNER = "'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
            + "'bd_supplier':[{'id':300,'bizpartner':{'id':400}},{'id':301,'bizpartner':{'id':400}}],";

    private static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    /** An audited in-stock bill of one row of the supplier on the order row. */
    private static String inStock(long id, long supplier, String poEntry, int qty) {
        return String.format("{'id':%d,'billno':'IN-%d','billstatus':'C','billdate':'2026-12-05','org':{'id':100},'supplier':{'id':%d},"
                + "'curr':{'id':1,'$entity':'bd_currency'},'materialentry':[{'id':%d1,'material':{'id':700},'qty':%d,'price':10,"
                + "'taxprice':11.3,'taxamount':%s,'taxrate':13,'settlesup':{'id':%d,'$entity':'bd_supplier'},'entrysettleorg':{'id':100},"
                + "'ischeckorinvoice':false,'sumcheckqty':0,'suminvoiceqty':0,'pobillno':'PO-%s','poentryid':'%s'}]}",
                id, id % 10, supplier, id, qty, new BigDecimal("11.3").multiply(new BigDecimal(qty)), supplier, poEntry, poEntry);
    }

    private static String stores(String entity, String bills) {
        return "'" + entity + "':[" + bills + "],";
    }

    @Test
    void checkCenterChecksTheDatesThenOpensTheHandCheckOrTheOrderCheckList() {
        String printed = run("{" + USER + "'data':{" + PARTNER + stores("scp_instock", inStock(3001, 300, "P1", 2))
                + "'scp_order':[{'id':5001,'billno':'PO-P1','billstatus':'C','cfmstatus':'B','billdate':'2026-12-01','org':{'id':100},"
                + "'settleorg':{'id':100},'supplier':{'id':300,'bizpartner':{'id':400}},'materialentry':[{'id':5101,'poentryid':'P1','qty':2}]}]},"
                + "'steps':[{'open':'scp_checkcenter'},{'set':'checktype','value':'3'},{'set':'datefrom','value':'2026-12-20'},"
                + "{'set':'dateto','value':'2026-12-12'},{'click':'btn_startcheck'},{'set':'datefrom','value':'2026-12-01'},"
                + "{'click':'btn_startcheck'},{'open':'scp_checkcenter'},{'set':'checktype','value':'2'},{'set':'dateto','value':'2026-12-12'},"
                + "{'click':'btn_startcheck'}]}");
        String refused = printed.substring(printed.indexOf("== step 5"), printed.indexOf("== step 6"));
        assertTrue(refused.contains("不能晚于") && !refused.contains("form:"), printed);
        assertTrue(printed.contains("\"formId\":\"scp_handcheck\"") && printed.contains("rows added: sumentryentity 1"), printed);
        assertTrue(printed.contains("list scp_ordercheck: [\"") && printed.contains(" PO-P1 C\"]"), printed);
    }

    @Test
    void checkBillHyperlinksAndSplitRefusals() {
        String printed = run("{" + USER + "'data':{" + PARTNER + stores("scp_order", "{'id':5001,'billno':'PO-1'}")
                + stores("scp_instock", "{'id':3001,'billno':'IN-1'}")
                + stores("scp_saloutstock", "{'id':6001,'billno':'SO-1','tarbilltype':'1','supplier':{'id':300,'bizpartner':{'id':400}}},"
                        + "{'id':6002,'billno':'SO-2','tarbilltype':'1','supplier':{'id':300,'bizpartner':{'id':400}}}")
                + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'sumtaxamount':32.6,'entryentity1':[{'id':8101,'inbillno1':'IN-1','pobillno1':'PO-1','outbillno1':'SO-1,SO-2',"
                + "'srcbilltype1':'scp_instock','taxamount1':22.6,'invoiceid1':' '},{'id':8102,'outbillno1':'SO-9','taxamount1':10,'invoiceid1':'K1'}]},"
                + "{'id':8002,'billno':'CK-2','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'sumtaxamount':10,'entryentity1':[{'id':8201,'taxamount1':10,'invoiceid1':'K2'}]}]},"
                + "'steps':[{'open':'scp_check','pk':8001},{'hyperlink':'inbillno1','row':0},{'view':'scp_check','hyperlink':'pobillno1','row':0},"
                + "{'view':'scp_check','hyperlink':'outbillno1','row':0},{'view':'scp_check','hyperlink':'outbillno1','row':1},"
                + "{'view':'scp_check','operation':'splitcheck'},{'open':'scp_check','list':true},{'select':'list','ids':[8002]},"
                + "{'operation':'splitcheck'},{'select':'list','ids':[8001,8002]},{'operation':'splitcheck'}]}");
        assertTrue(printed.contains("{\"formId\":\"scp_instock\",\"pk\":3001") && printed.contains("{\"formId\":\"scp_order\",\"pk\":5001"), printed);
        // two delivery bills open as their list, a missing one is reported
        assertTrue(printed.contains("list scp_saloutstock: [\"6001 SO-1 \",\"6002 SO-2 \"]") && printed.contains("单据SO-9不存在。"), printed);
        // the split opens the invoice info with the uninvoiced amount; a fully invoiced bill or two bills are refused
        assertTrue(printed.contains("\"formId\":\"scp_invoiceinfo\"") && printed.contains("\"unInvoicedTaxAmount\":22.6"), printed);
        assertTrue(printed.contains("已全部生成开票单，无法下推。") && printed.contains("只能选择一张单据生成开票单。"), printed);
    }

    @Test
    void pushToInvoiceGroupsTheUninvoicedRowsAndTotalsTheInvoice() {
        String row = "{'id':%d,'srcbilltype1':'scp_instock','srcentryid1':'%d','qty1':%s,'inqty1':%s,'unmatchqty1':%s,'suminvqty1':%s,"
                + "'taxrate1':13,'taxprice1':%s,'taxamount1':%s,'actchecktaxprice':%s,'actchecktaxamount':%s,'acttaxprice1':%s,"
                + "'dctrate1':%s,'invoiceid1':'%s'}";
        run("{" + USER + "'data':{" + PARTNER + "'scp_check':[{'id':8001,'billno':'CK-1','billstatus':'C','cfmstatus':'B',"
                + "'supplier':{'id':300,'bizpartner':{'id':400}},'curr':{'id':1,'$entity':'bd_currency','priceprecision':2},"
                + "'sumtaxamount':361.6,'entryentity1':["
                + String.format(row, 8101, 3101, 2, 2, 2, 0, 11.3, 22.6, 11.3, 22.6, 11.3, 0, " ") + ","
                + String.format(row, 8102, 3102, 10, 10, 10, 0, 22.6, 226, 22.6, 226, 24, 10, " ") + ","
                + String.format(row, 8103, 3103, 1, 1, 0, 1, 113, 113, 113, 113, 113, 0, "OLDKEY") + "],"
                + "'entryentity2':[{'id':8151,'invoiceid2':'OLDKEY','invoiceamt':113,'entrystatus2':'A'}]}]},"
                + "'steps':[{'open':'scp_check','pk':8001},{'operation':'splitcheck'},{'operation':'pushtoinvoice'}]}");
        DynamicObject invoice = Store.all("scp_invoice").get(0);
        // the row already invoiced stays with its invoice; the two others make the new one, and the head totals both
        assertEquals("OLDKEY", Store.load("scp_check", 8001L).getDynamicObjectCollection("entryentity1").get(2).getString("invoiceid1"));
        assertEquals(2, invoice.getDynamicObjectCollection("entryentity1").size());
        BigDecimal rows = BigDecimal.ZERO;
        for (DynamicObject r : invoice.getDynamicObjectCollection("entryentity1")) {
            rows = rows.add(r.getBigDecimal("taxamount1"));
        }
        assertEquals(0, rows.compareTo(invoice.getBigDecimal("sumtaxamount")), invoice.toString());
        assertEquals(0, new BigDecimal("205.66").compareTo(rows), invoice.toString());
    }
}
