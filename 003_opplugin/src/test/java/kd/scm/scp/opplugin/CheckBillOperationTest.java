package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The reconciliation bill (scp_check) from save to unconfirm. */
class CheckBillOperationTest {
    /**
     * Steps run in order, and later asserts read the state after all of them. 8004 is deleted
     * without having been saved in this script, which is why PO-2 is still in the data when the
     * order check is recomputed.
     */
    private static final String SCRIPT = "{'user':{'id':1001},'data':{"
            + "'scp_instock':[{'id':7001,'materialentry':[{'id':7101,'qty':10},{'id':7102,'qty':5,'suminvoiceqty':2}]}],"
            + "'scp_return':[{'id':7201,'materialentry':[{'id':7211,'qty':-2}]}],"
            + "'scp_invoice':[{'id':6001,'checkbillno':'CK-3','entryentity1':[{'id':6101,'srcentryid1':7102,'qty1':2}]}],"
            + "'scp_ordercheck':[{'id':9001,'entryentity':[{'id':9101,'pobillno':'PO-1','poentryid':'5101','checkqty':7},"
            + "{'id':9102,'pobillno':'PO-2','poentryid':'5201','checkqty':9}]}],"
            + "'scp_check':[{'id':8001,'billno':'CK(26)-1(已打回)','supplier':{'id':300},'entryentity1':["
            + "{'id':8101,'srcbilltype1':'scp_instock','srcbillid1':7001,'srcentryid1':7101,'pobillno1':'PO-1','poentryid1':5101,'qty1':4,'price1':10,'unmatchqty1':10},"
            + "{'id':8102,'srcbilltype1':'scp_instock','srcbillid1':7001,'srcentryid1':7102,'pobillno1':'PO-1','poentryid1':5101,'qty1':2,'unmatchqty1':5},"
            + "{'id':8103,'srcbilltype1':'scp_return','srcbillid1':7201,'srcentryid1':7211,'pobillno1':'PO-1','poentryid1':5101,'qty1':-2,'unmatchqty1':-2}]},"
            + "{'id':8002,'billno':'CK-2','entryentity1':[{'id':8201,'srcbilltype1':'scp_instock','srcentryid1':7101,'pobillno1':'PO-1','qty1':3}]},"
            + "{'id':8003,'billno':'CK-3','entryentity1':[{'id':8301,'srcbilltype1':'scp_instock','srcentryid1':7102,'qty1':2.5,'inqty1':2.5,'unmatchqty1':3}]},"
            + "{'id':8004,'billno':'CK-4','checksource':'1','entryentity1':[{'id':8401,'srcbilltype1':'scp_instock','srcentryid1':7101,'pobillno1':'PO-2','qty1':1}]}]},"
            + "'steps':[{'operate':'save','entity':'scp_check','ids':[8001,8002,8003]},"
            + "{'operate':'submit','entity':'scp_check','ids':[8001]},"
            + "{'operate':'submit','entity':'scp_check','ids':[8001],'options':{'ignorewarn':'true'}},"
            + "{'operate':'audit','entity':'scp_check','ids':[8001]},"
            + "{'operate':'delete','entity':'scp_check','ids':[8002,8004]},"
            + "{'operate':'rejectreason','entity':'scp_check','ids':[8001]},"
            + "{'operate':'unaudit','entity':'scp_check','ids':[8001]},"
            + "{'operate':'confirm','entity':'scp_check','ids':[8003]},"
            + "{'operate':'unconfirm','entity':'scp_check','ids':[8003]}]}";

    @Test
    void checkBillFromSaveToUnconfirm() {
        String printed = ScriptRun.run(SCRIPT);
        // save: unmatched amounts, invoiced quantity from the stored invoices, the "please confirm" notice
        assertEquals("100", num(row("scp_check", 8001, "entryentity1", 0), "unmatchamount1"));
        assertTrue(printed.contains("\"tplScene\":\"scpcheckconfirm\""), printed);
        // submit warns that the invoiceable quantity changed (5 - 2 invoiced), and goes on when warnings are ignored
        assertTrue(printed.contains("Warning: 第2行：可开票数量已从5变成3。"), printed);
        // audit: checked quantities on the source rows of both source types, then the data handle
        assertEquals("-2", num(row("scp_return", 7201, "materialentry", 0), "sumcheckqty"));
        // a source row holds what the stored checks on it hold: 2 audited here, 2.5 on CK-3
        assertEquals("4.5", num(row("scp_instock", 7001, "materialentry", 1), "sumcheckqty"));
        assertTrue(printed.contains("data handle purcheckaudit: [8001]"), printed);
        // delete: the source row no longer counts the deleted checks; the order check of PO-1 is recomputed
        // from the audited check, PO-2 (only on a check with checksource 1) is left alone
        assertEquals("4", num(row("scp_instock", 7001, "materialentry", 0), "sumcheckqty"));
        assertNull(bill("scp_check", 8002));
        // PO-1 row 5101 on the audited check: 4 + 2 - 2 = 4, replacing the stored 7.
        assertEquals("4", num(row("scp_ordercheck", 9001, "entryentity", 0), "checkqty"));
        assertEquals("9", num(row("scp_ordercheck", 9001, "entryentity", 1), "checkqty"));
        // reject stamps the rejecter and the marker; unaudit strips only the marker, the number's own brackets stay
        assertEquals("CK(26)-1", bill("scp_check", 8001).getString("billno"));
        assertEquals(1001L, bill("scp_check", 8001).getLong("rejecter"));
        assertEquals("A", bill("scp_check", 8001).getString("billstatus"));
        // confirm: 2 of 2.5 invoiced is not fully invoiced; the "view" notice is sent
        assertEquals("A", bill("scp_check", 8003).getString("invstatus"));
        assertTrue(printed.contains("\"tplScene\":\"scpcheckquery\""), printed);
        // unconfirm is refused for an invoiced row
        assertTrue(printed.contains("Error: 对账单CK-3第1行已开票，不能反确认。"), printed);
    }
}
