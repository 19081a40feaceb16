package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Invoice bookkeeping, its write-backs and the calls to the invoice cloud and the paper-invoice service. */
class InvoiceOperationTest {
    /**
     * All invoice rows point at instock row 7101 and order row 5101, so their quantities add up on
     * the same two rows.
     */
    private static final String ROWS = "'entryentity1':[{'id':%d,'srcbilltype1':'scp_instock','srcentryid1':7101,'poentryid1':5101,'qty1':%d}]";
    /**
     * Steps are numbered from 1 for ScriptRun.step: save, submit, audit IV-3, audit IV-1, unaudit
     * IV-4, delete IV-4, print, cancel, cancel.
     */
    private static final String SCRIPT = "{'data':{"
            + "'scp_order':[{'id':5001,'materialentry':[{'id':5101,'qty':10}]}],"
            + "'scp_instock':[{'id':7001,'materialentry':[{'id':7101,'qty':10}]}],"
            + "'scp_check':[{'id':8001,'billno':'CK-1','entryentity1':[{'id':8101,'srcentryid1':7101,'qty1':10,'invoiceid1':'6004'}],"
            + "'entryentity2':[{'id':8201,'invoiceid2':'6001'},{'id':8202,'invoiceid2':'6004'}]}],"
            + "'scp_invoice':[{'id':6001,'billno':'IV-1(已打回)','checkbillno':'CK-1','invoicecode':'044001','invoiceno':'778','invoicedate':'2026-12-10',"
            + String.format(ROWS, 6101, 4) + ",'entryentity':[{'id':6111,'invcode':'044001','invoicetype':{'id':1,'number':'01'},'invsource':'1','invserialnum':'SN1'}]},"
            + "{'id':6002,'billno':'IV-2','entryentity':[{'id':6211,'invoicetype':{'id':26,'number':'26'}},{'id':6212,'invoicetype':{'id':1,'number':'01'}}]},"
            + "{'id':6003,'billno':'IV-3','billstatus':'B','entryentity':[{'id':6311,'invcode':'9','invno':'9','invsource':'1'}]},"
            + "{'id':6004,'billno':'IV-4','billstatus':'C','checkbillno':'CK-1','invoiceid':'6004'," + String.format(ROWS, 6401, 3)
            + ",'entryentity':[{'id':6411,'invcode':'044004','invsource':'1','invserialnum':'SN4'}]}]},"
            + "'steps':[{'operate':'save','entity':'scp_invoice','ids':[6001,6002]},"
            + "{'operate':'submit','entity':'scp_invoice','ids':[6001,6002]},"
            + "{'operate':'audit','entity':'scp_invoice','ids':[6003]},"
            + "{'operate':'audit','entity':'scp_invoice','ids':[6001]},"
            + "{'operate':'unaudit','entity':'scp_invoice','ids':[6004]},"
            + "{'operate':'delete','entity':'scp_invoice','ids':[6004]},"
            + "{'operate':'paperprint','entity':'scp_invoice','ids':[6001]},"
            + "{'operate':'papercancel','entity':'scp_invoice','ids':[6001]},"
            + "{'operate':'papercancel','entity':'scp_invoice','ids':[6001]}]}";

    @Test
    void invoiceFromSaveToPaperCancel() {
        String printed = ScriptRun.run(SCRIPT);
        // submit: the code is required on row 2 only (type 26 is exempt); the marker is stripped
        assertTrue(printed.contains("Error: 开票单IV-2第2行，请填写发票代码。"), printed);
        assertFalse(printed.contains("开票单IV-2第1行"), printed);
        // IV-2 was refused at submit, so it stays A.
        assertEquals("A", bill("scp_invoice", 6002).getString("billstatus"));
        // audit: a cloud row without serial number is refused by the invoice cloud and cancels the audit
        assertEquals("B", bill("scp_invoice", 6003).getString("billstatus"));
        // IV-1 audits and stays with the purchaser as cfmstatus A.
        assertEquals("A", bill("scp_invoice", 6001).getString("cfmstatus"));
        assertEquals("IV-1", bill("scp_invoice", 6001).getString("billno"));
        // audited invoices count on the source and order rows; the unaudited IV-4 no longer does
        assertEquals("4", num(row("scp_instock", 7001, "materialentry", 0), "suminvoiceqty"));
        assertEquals("4", num(row("scp_order", 5001, "materialentry", 0), "suminvoiceqty"));
        // delete: the check forgets IV-4 (row link, invoice entry, invoiced quantity); the cloud copy is deleted
        assertNull(bill("scp_invoice", 6004));
        assertNull(row("scp_check", 8001, "entryentity1", 0).get("invoiceid1"));
        // Check entry 8202 for invoice 6004 is removed, and 8201 for 6001 stays.
        assertEquals(1, bill("scp_check", 8001).getDynamicObjectCollection("entryentity2").size());
        // 4 from IV-1 remain after IV-4's 3 are taken off.
        assertEquals("4", num(row("scp_check", 8001, "entryentity1", 0), "suminvqty1"));
        assertTrue(printed.contains("\"action\":\"deleteInvoice\",\"request\":{\"billno\":\"IV-4\""), printed);
        // paper invoice: printed, cancelled (code and number cleared), a second cancel has nothing to cancel
        assertEquals("", bill("scp_invoice", 6001).getString("invoicecode"));
        assertNull(bill("scp_invoice", 6001).get("invoicedate"));
        // the second cancel sends the cleared code and number, and the plug-in cancels with what the service answered
        String cancel = ScriptRun.step(printed, 9);
        assertTrue(cancel.contains("{\"fpdm\":\"\",\"kpzl\":\"2\",\"fphm\":\"\"}")
                && cancel.contains("result: {\"success\":false,\"successPkIds\":[],\"message\":\"发票代码或号码为空\""), cancel);
    }
}
