/*
 * Seeds orders, delivery bills and a receipt, then runs save, unaudit and a receipt-to-delivery
 * push in one script and checks the log and the stored bills. Save covers the order-confirmation
 * and arrival-date checks. Unaudit covers ScpBillUnauditValidator along with the write-back that
 * clears logistics statuses and recounts each order row's delivered quantity. The push covers row
 * recalculation and the total quantity of the new delivery.
 */
package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The delivery bill's save validators, its unaudit and the receive-to-delivery conversion. */
class DeliveryOperationTest {
    /**
     * Appended inside a delivery row to give it entry status, material and units; only DL-4 and
     * DL-5, whose quantities take part in the recount, get them.
     */
    private static final String UNITS = ",'entrystatus':'A','material':{'id':700,'$entity':'bd_material'},"
            + "'unit':{'id':1,'$entity':'bd_measureunits'},'basicunit':{'id':1,'$entity':'bd_measureunits'}";

    @Test
    void saveUnauditAndConvertFromReceipt() {
        // Of the saved bills, only 6001 passes: 6002's order PO-2 has cfmstatus A, and 6003's
        // arrival date precedes its bill date. Of the unaudited bills, only 6006 is refused, since
        // its row has status E and no automatic receipt number; 6007 has the same status but
        // carries REC-1.
        String printed = ScriptRun.run("{'data':{'bd_material':[{'id':700}],'bd_measureunits':[{'id':1}],'scp_order':["
                + "{'id':5001,'billno':'PO-1','cfmstatus':'B','materialentry':[{'id':5101,'poentryid':5101,'qty':10,'sumoutstockqty':8,'sumoutstockbaseqty':8}]},"
                + "{'id':5002,'billno':'PO-2','cfmstatus':'A','materialentry':[{'id':5201,'poentryid':5201}]}],"
                + "'scp_saloutstock':[{'id':6001,'billno':'DL-1','billdate':'2026-12-01','delidate':'2026-12-03','materialentry':[{'id':6101,'poentryid':5101}]},"
                + "{'id':6002,'billno':'DL-2','materialentry':[{'id':6201,'poentryid':5201}]},"
                + "{'id':6003,'billno':'DL-3','billdate':'2026-12-01','delidate':'2026-11-30','materialentry':[{'id':6301,'poentryid':5101}]},"
                + "{'id':6004,'billno':'DL-4','billstatus':'C','logstatus':'C','materialentry':[{'id':6401,'poentryid':5101,'qty':3,'basicqty':3,'rowlogstatus':'C'" + UNITS + "}]},"
                + "{'id':6005,'billno':'DL-5','billstatus':'C','materialentry':[{'id':6501,'poentryid':5101,'qty':5,'basicqty':5" + UNITS + "}]},"
                + "{'id':6006,'billno':'DL-6','billstatus':'C','materialentry':[{'id':6601,'poentryid':5101,'rowlogstatus':'E'}]},"
                + "{'id':6007,'billno':'DL-7','billstatus':'C','materialentry':[{'id':6701,'poentryid':5101,'rowlogstatus':'E','autorecbillno':'REC-1'}]}],"
                + "'scp_receive':[{'id':4001,'materialentry':[{'id':4101,'poentryid':5101,'qty':2,'price':10},{'id':4102,'poentryid':5101,'qty':3,'price':10}]}]},"
                + "'steps':[{'operate':'save','entity':'scp_saloutstock','ids':[6001,6002,6003]},"
                + "{'operate':'unaudit','entity':'scp_saloutstock','ids':[6004,6006,6007]},"
                + "{'push':'scp_saloutstock','source':'scp_receive','ids':[4001],'save':true}]}");
        // save: the source order must be confirmed, the arrival date may not precede the bill date
        assertTrue(printed.contains("\"successPkIds\":[6001],\"messages\":[\"Error: 订单PO-2不是已确认状态，请确认订单后再发货。\","
                + "\"FatalError: 预计到货日期不能早于业务日期。\"]"), printed);
        // unaudit: refused for a received row unless its receipt was made automatically; log statuses cleared,
        // the order's delivered quantity recounted from the deliveries still audited
        assertTrue(printed.contains("Error: 发货单DL-6第1行物流状态为全部收货，已收货或入库，不能反审核。"), printed);
        // DL-7 is unaudited despite status E because its row names an automatic receipt.
        assertEquals("A", bill("scp_saloutstock", 6007).getString("billstatus"));
        // The cleared status is one space, which ScpBillUnauditValidator trims to "" and accepts.
        assertEquals(" ", row("scp_saloutstock", 6004, "materialentry", 0).getString("rowlogstatus"));
        // The seeded 8 is replaced by 5: DL-5 stays audited with 5, DL-6 stays audited with no
        // quantity, and the unaudited DL-4 and DL-7 no longer count.
        assertEquals("5", num(row("scp_order", 5001, "materialentry", 0), "sumoutstockqty"));
        // Only the two bills that passed validation reach the data handle.
        assertTrue(printed.contains("data handle saloutstockunaudit: [6004,6007]"), printed);
        // receive to delivery: rows recalculated, total quantity summed, saved
        assertEquals("5", num(bill("scp_saloutstock", 1000001), "sumqty"));
        // Second row: quantity 3 × price 10.
        assertEquals("30", num(row("scp_saloutstock", 1000001, "materialentry", 1), "amount"));
    }
}
