/*
 * Drives reconciliation-to-invoice conversions through ScriptRun, which takes a script of seed
 * data and steps and returns the printed log. Assertions read both that log and the bills stored
 * afterwards. The first test pushes and saves invoices, then submits, audits and unaudits them,
 * and checks the quantities and entry statuses written back to the check rows. The second test
 * only pushes under the write-off parameter and inspects the target bill as printed in the log.
 */
package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Reconciliation bill to invoice with both convert plug-ins, and the invoice's write-back to the check rows. */
class CheckToInvoiceConversionTest {
    /**
     * Placeholders are row id, source entry id, quantity, in-stock quantity, unmatched quantity,
     * invoiced quantity, and a tail of extra fields. Every row is priced 10 net and 11.3
     * tax-inclusive at rate 13, is marked present and has entry status A.
     */
    private static final String ROW = "{'id':%d,'srcbilltype1':'scp_instock','srcentryid1':%d,'qty1':%s,'inqty1':%s,'unmatchqty1':%s,'suminvqty1':%s,"
            + "'price1':10,'taxprice1':11.3,'taxrate1':13,'ispresent1':true,'entrystatus1':'A'%s}";

    /**
     * qty fills both quantity and in-stock quantity, so the two always match; extra must be empty
     * or start with a comma to keep the JSON valid.
     */
    private static String checkRow(long id, long src, String qty, String unmatched, String invoiced, String extra) {
        return String.format(ROW, id, src, qty, qty, unmatched, invoiced, extra);
    }

    @Test
    void pushSaveAuditAndUnauditInvoices() {
        // The first push converts rows 8101 and 8103 of CK-1 and all of CK-2. Rows 8103 and 8111
        // have 6 of 6 invoiced, so only 8101 converts, and CK-2 yields the "all invoiced" report.
        // The second push converts 8102. The assertions expect the saved invoices under ids
        // 1000001 and 1000003.
        String printed = ScriptRun.run("{'data':{'bd_biztype':[{'id':140,'number':'140'},{'id':110,'number':'110'},{'id':120,'number':'120'}],"
                + "'scp_instock':[{'id':7001,'materialentry':[{'id':7101,'qty':10,'suminvoiceqty':4},{'id':7102,'qty':5},{'id':7103,'qty':6}]}],"
                + "'scp_check':[{'id':8001,'billno':'CK-1','taxtype':'1','entryentity1':["
                + checkRow(8101, 7101, "10", "10", "0", ",'invoiceid1':'INV-A','businesstype_in1':{'id':120,'$entity':'bd_biztype'}") + ","
                + checkRow(8102, 7102, "5", "0", "0", ",'businesstype_in1':{'id':140,'$entity':'bd_biztype'}") + ","
                + checkRow(8103, 7103, "6", "6", "6", "") + "],"
                + "'entryentity2':[{'id':8201,'invoiceid2':'INV-A','invoicecode':'044001','invoiceno':'778'}]},"
                + "{'id':8002,'billno':'CK-2','entryentity1':[" + checkRow(8111, 7103, "6", "6", "6", "") + "]}]},"
                + "'steps':[{'push':'scp_invoice','source':'scp_check','ids':[8001,8002],'entries':{'8001':[8101,8103]},'save':true},"
                + "{'push':'scp_invoice','source':'scp_check','ids':[8001],'entries':{'8001':[8102]},'save':true},"
                + "{'operate':'submit','entity':'scp_invoice','ids':[1000001,1000003]},"
                + "{'operate':'audit','entity':'scp_invoice','ids':[1000001,1000003]},"
                + "{'operate':'unaudit','entity':'scp_invoice','ids':[1000003]}]}");
        // fully invoiced rows are not converted
        assertTrue(printed.contains("conversion report: CK-2: 您所选的分录已全部开票"), printed);
        // Only 8101 is left in the first invoice because fully invoiced 8103 was dropped.
        assertEquals(1, bill("scp_invoice", 1000001).getDynamicObjectCollection("entryentity1").size());
        // the invoice takes the check's number and invoice data, the invoiceable quantity (10 - 4 invoiced)
        // and the business type by goods / not goods
        DynamicObject invoice = bill("scp_invoice", 1000001);
        assertEquals("CK-1", invoice.getString("checkbillno"));
        assertEquals("044001", invoice.getString("invoicecode"));
        // 6 is source row 7101's quantity 10 minus its 4 already invoiced, not the check row's
        // quantity of 10.
        assertEquals("6", num(invoice, "sumqty"));
        // 6 × 11.3 = 67.8.
        assertEquals("67.8", num(invoice, "sumtaxamount"));
        // Check row 8101 carries type 120, yet the invoice row gets 110; row 8102's type 140 is
        // kept on the second invoice.
        assertEquals(110L, row("scp_invoice", 1000001, "entryentity1", 0).getLong("businesstype_in1"));
        assertEquals(140L, row("scp_invoice", 1000003, "entryentity1", 0).getLong("businesstype_in1"));
        // 8102 has nothing invoiced, so its full quantity of 5 converts, even with an unmatched
        // quantity of 0 and no write-off parameter set.
        assertEquals("5", num(row("scp_invoice", 1000003, "entryentity1", 0), "qty1"));
        // saved invoices count on the check rows; audit marks the present rows B, unaudit takes them back to A
        assertEquals("6", num(row("scp_check", 8001, "entryentity1", 0), "suminvqty1"));
        // 8101's invoice 1000001 stays audited, so the row is B; 8102's invoice 1000003 was
        // audited and then unaudited, so that row is back to A.
        assertEquals("B", row("scp_check", 8001, "entryentity1", 0).getString("entrystatus1"));
        assertEquals("A", row("scp_check", 8001, "entryentity1", 1).getString("entrystatus1"));
    }

    /**
     * Row 8102 has unmatched quantity 0, so under the write-off parameter it is dropped. Row 8101
     * is amount-controlled (controlcriterion 1) and passes despite 5 of 5 invoiced.
     */
    @Test
    void writeOffAndAmountControlledRows() {
        // with the write-off parameter a row needs an unmatched quantity; an amount-controlled row passes even when
        // fully invoiced, and as the first row it makes the invoice count from the checked tax-inclusive amount
        String printed = ScriptRun.run("{'params':{'writeoffkey':true},'data':{"
                + "'scp_instock':[{'id':7001,'materialentry':[{'id':7101,'qty':5},{'id':7102,'qty':3},{'id':7103,'qty':2}]}],"
                + "'scp_check':[{'id':8001,'billno':'CK-1','taxtype':'2','entryentity1':["
                + checkRow(8101, 7101, "5", "5", "5", ",'linetype1':{'id':1,'controlcriterion':'1'},'actchecktaxamount':113") + ","
                + checkRow(8102, 7102, "3", "0", "0", "") + "," + checkRow(8103, 7103, "2", "2", "0", ",'actchecktaxamount':22.6") + "]}]},"
                + "'steps':[{'push':'scp_invoice','source':'scp_check','ids':[8001]}]}");
        // Limits the checks to the printed target bill between the two markers; if either marker
        // is absent, indexOf gives -1 and substring throws instead of an assertion failing.
        String target = printed.substring(printed.indexOf("target scp_invoice"), printed.indexOf("result:"));
        assertTrue(target.contains("\"srcentryid1\":7101") && target.contains("\"srcentryid1\":7103"), printed);
        assertTrue(!target.contains("\"srcentryid1\":7102"), printed);
        // 113 tax-inclusive at 13 percent splits into 113 / 1.13 = 100 net and 13 tax.
        assertTrue(target.contains("\"taxamount1\":113,\"tax1\":13,\"amount1\":100"), printed);
        // 135.6 = 113 + 22.6, the checked tax-inclusive amounts of rows 8101 and 8103.
        assertTrue(target.contains("\"sumtaxamount\":135.6"), printed);
    }
}
