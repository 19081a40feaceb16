/*
 * Runs the auto-receive data handle on delivery bills and checks which receipts and acceptance
 * bills appear in the store. A second run adds delete steps and checks that those bills are gone
 * and the delivery rows' bill numbers are cleared. The second test switches the global receipt
 * flag off and gives each of four orgs its own settings.
 */
package kd.scm.scp.service.jointplugin;

import static kd.scm.scp.service.ScriptRun.all;
import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.row;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Delivery order lines auto-create and delete the buyer's receipts and acceptances (joint scenes). */
class OrderLineStockBillTest {
    private static final String ORDERS = "'pm_purorderbill':[{'id':9001,'billentry':[{'id':9101,'qty':10},{'id':9102,'qty':4}]}],";
    /**
     * The trailing %s takes more steps, so one data set serves both the create run and the
     * create-then-delete run. The parameter keys are used as they stand; per-org keys put the org
     * id before the last part.
     */
    private static final String SCRIPT = "{'params':{'eae607fb000143ac.isautoreceive':true,'eae607fb000143ac.isautoaccept':true},"
            + "'data':{" + ORDERS + "'scp_saloutstock':["
            + "{'id':7001,'billno':'DL-1','org':{'id':100},'materialentry':[{'id':7101,'pobillid':'9001','poentryid':'9101','qty':6,'basicqty':6,"
            + "'linetype':{'id':1,'acceptance':false}}]},"
            + "{'id':7002,'billno':'DL-2','org':{'id':100},'materialentry':[{'id':7201,'pobillid':'9001','poentryid':'9102','qty':4,'note':'n',"
            + "'linetype':{'id':2,'acceptance':true}}]}]},"
            + "'steps':[{'handle':'scpsalstockautoreceive','entity':'scp_saloutstock','ids':[7001,7002]}%s]}";

    @Test
    void receiptsAndAcceptancesAreCreatedThenDeleted() {
        String printed = run(String.format(SCRIPT, ""));
        assertFalse(printed.contains("error:") || printed.contains("failed"), printed);
        DynamicObject receipt = all("im_purreceivebill").get(0);
        DynamicObject accept = all("pm_puracceptbill").get(0);
        assertEquals(1, all("im_purreceivebill").size());
        // Row 7101's line type is not acceptance, so it yields the receipt, whose row names
        // delivery row 7101. Row 7201 is an acceptance line and yields the acceptance bill, which
        // records delivery bill id 7002 and copies the note into entrycomment.
        assertEquals("7101", row(receipt, "billentry").getString("srcsysbillentryid"));
        assertEquals(7002L, row(accept, "billentry").getLong("soubillid"));
        assertEquals("n", row(accept, "billentry").getString("entrycomment"));
        // the numbers of the new bills are written back on the delivery rows
        assertEquals(receipt.getString("billno"), row(bill("scp_saloutstock", 7001), "materialentry").getString("autorecbillno"));
        assertEquals(accept.getString("billno"), row(bill("scp_saloutstock", 7002), "materialentry").getString("autorecbillno"));

        // The delete handle runs once per delivery, in two separate steps.
        printed = run(String.format(SCRIPT, ",{'handle':'scpsalstockdeletereceive','entity':'scp_saloutstock','ids':[7001]},"
                + "{'handle':'scpsalstockdeletereceive','entity':'scp_saloutstock','ids':[7002]}"));
        assertFalse(printed.contains("error:") || printed.contains("failed"), printed);
        assertTrue(all("im_purreceivebill").isEmpty() && all("pm_puracceptbill").isEmpty(), printed);
        assertEquals("", row(bill("scp_saloutstock", 7001), "materialentry").getString("autorecbillno"));
        assertEquals("", row(bill("scp_saloutstock", 7002), "materialentry").getString("autorecbillno"));
    }

    /**
     * Receipts are made only where the org's bill type is the receipt bill (or unset) and its own or the global auto receipt is
     * on; an org set to receipt notices passes the create and delete scenes without a receipt.
     */
    @Test
    void orgParametersDecideOnReceipts() {
        // Global auto receipt is off. Org 100 has its own flag on with bill type inbill, org 200
        // its flag on with no type, org 300 no settings, and org 400 its flag on with
        // receiptnotice. Delivery 7200 is received twice, once together with 7300.
        String script = "{'params':{'eae607fb000143ac.isautoreceive':false,'eae607fb000143ac.100.autocreatebilltype':'inbill',"
                + "'eae607fb000143ac.100.isautoreceive':true,'eae607fb000143ac.200.isautoreceive':true,'eae607fb000143ac.400.isautoreceive':true,"
                + "'eae607fb000143ac.400.autocreatebilltype':'receiptnotice'},'data':{" + ORDERS
                + "'scp_saloutstock':[%s]},'steps':[{'handle':'scpsalstockautoreceive','entity':'scp_saloutstock','ids':[7100]},"
                + "{'handle':'scpsalstockautoreceive','entity':'scp_saloutstock','ids':[7200,7300]},"
                + "{'handle':'scpsalstockautoreceive','entity':'scp_saloutstock','ids':[7200]},"
                + "{'handle':'scpsalstockautoreceive','entity':'scp_saloutstock','ids':[7400]},"
                + "{'handle':'scpsalstockdeletereceive','entity':'scp_saloutstock','ids':[7400]}]}";
        StringBuilder bills = new StringBuilder();
        // Builds bills 7100 to 7400 with orgs 100 to 400, each with one row of quantity 1 on order
        // row 9101; for org 2 the format gives id 7200, org 200 and row 7201.
        for (int org = 1; org <= 4; org++) {
            bills.append(org > 1 ? "," : "").append(String.format("{'id':7%d00,'org':{'id':%d00},'materialentry':[{'id':7%d01,"
                    + "'pobillid':'9001','poentryid':'9101','qty':1,'basicqty':1}]}", org, org, org));
        }
        String printed = run(String.format(script, bills));
        assertFalse(printed.contains("failed"), printed);
        // Only org 200's delivery makes a receipt, and the second 7200 step adds none, so the
        // count stays at one.
        assertEquals(1, all("im_purreceivebill").size(), printed);
        assertEquals("7200", row(all("im_purreceivebill").get(0), "billentry").getString("srcsysbillid"));
    }
}
