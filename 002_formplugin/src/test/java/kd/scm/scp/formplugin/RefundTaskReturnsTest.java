/*
 * Three independent scripts, each with its own seed data. Confirming purchase requests writes a
 * confirm status back to the refund applications linked to them. The `scp_ordertosalout` task
 * turns what confirmed orders have left to deliver into a delivery bill. The return and
 * return-receipt lists print stored negative quantities and amounts as positive values, with
 * totals. Assertions read the printed output or the stored bills.
 */
package kd.scm.scp.formplugin;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Jobs 6 to 8: the refund confirm write-back, the order-to-delivery task and the return lists. */
class RefundTaskReturnsTest {

    /**
     * The links pair the refund applications and the requests one to one: 4101→4201, 4102→4202 and
     * 4103→4203. Request 4202 is seeded already confirmed (B), and the second step confirms 4201 a
     * second time.
     */
    @Test
    void confirmingRequestsConfirmsTheirRefundApplicationsOnce() {
        String printed = run("{'user':{'id':1001,'org':100},'data':{"
                + "'pm_purrefundapplybill':[{'id':4101,'cfmstatus':'A'},{'id':4102,'cfmstatus':'A'},{'id':4103,'cfmstatus':'A'}],"
                + "'pur_request':[{'id':4201,'cfmstatus':'A'},{'id':4202,'cfmstatus':'B'},{'id':4203,'cfmstatus':'A'}]},"
                + "'links':[{'source':'pm_purrefundapplybill','sourceId':4101,'target':'pur_request','targetId':4201},"
                + "{'source':'pm_purrefundapplybill','sourceId':4102,'target':'pur_request','targetId':4202},"
                + "{'source':'pm_purrefundapplybill','sourceId':4103,'target':'pur_request','targetId':4203}],"
                + "'steps':[{'operate':'confirm','entity':'pur_request','ids':[4201,4202,4203]},{'operate':'confirm','entity':'pur_request','ids':[4201]}]}");
        // a request confirmed before, here or earlier, leaves its application alone
        assertTrue(printed.contains("{\"ids\":[4101,4103],\"status\":\"B\"}"), printed);
        // The first and last positions agree only when the name is printed at most once, so the
        // repeated confirm of 4201 must not start a second write-back.
        assertEquals(printed.indexOf("upRefundConfirmStatus"), printed.lastIndexOf("upRefundConfirmStatus"), printed);
        assertEquals("B", bill("pm_purrefundapplybill", 4103).getString("cfmstatus"));
        assertEquals("A", bill("pm_purrefundapplybill", 4102).getString("cfmstatus"));
    }

    /**
     * Order 5001 is confirmed and has three rows. Row 5101 has 10 ordered and 4 delivered, leaving
     * 6. Row 5102 has 2 of 2 delivered, leaving nothing. Row 5103 is already named by the draft
     * delivery bill 6001. Order 5002 is unconfirmed (A), so it contributes nothing.
     */
    @Test
    void theTaskPushesWhatConfirmedOrdersHaveLeftToDeliver() {
        String supplier = "'supplier':{'id':300,'bizpartner':{'id':400}}";
        run("{'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
                + "'scp_order':[{'id':5001,'billno':'PO-1','billstatus':'C','cfmstatus':'B'," + supplier + ",'materialentry':["
                + "{'id':5101,'material':{'id':700},'qty':10,'sumoutstockqty':4},{'id':5102,'material':{'id':701},'qty':2,'sumoutstockqty':2},"
                + "{'id':5103,'material':{'id':702},'qty':5,'sumoutstockqty':0}]},"
                + "{'id':5002,'billno':'PO-2','billstatus':'C','cfmstatus':'A'," + supplier + ",'materialentry':[{'id':5201,'qty':3,'sumoutstockqty':0}]}],"
                + "'scp_saloutstock':[{'id':6001,'billstatus':'A','materialentry':[{'id':6101,'srcentryid':'5103'}]}]},"
                + "'steps':[{'task':'scp_ordertosalout'}]}");
        // one delivery bill, for the confirmed order's open row alone: the row with a draft delivery bill is left out
        assertEquals(2, Store.all("scp_saloutstock").size());
        // Index 0 is the seeded bill 6001, so the bill made by the task is at index 1.
        assertEquals(1, Store.all("scp_saloutstock").get(1).getDynamicObjectCollection("materialentry").size());
        DynamicObject row = Store.all("scp_saloutstock").get(1).getDynamicObjectCollection("materialentry").get(0);
        assertEquals(5101L, row.getLong("srcentryid"));
        // The expected 6 is 10 ordered minus 4 delivered. `compareTo` ignores scale, so 6 and 6.00
        // both pass.
        assertEquals(0, new BigDecimal(6).compareTo(row.getBigDecimal("qty")));
    }

    /**
     * Only some fields are seeded, as negatives, and the rest print as 0. The totals add the
     * absolute row values: qty 5+2=7, unmatchqty 4+2=6 and loctaxamount 50+20=70.
     */
    @Test
    void returnListsShowQuantitiesAndAmountsAsPositive() {
        String printed = run("{'user':{'id':1001,'org':100},'data':{"
                + "'scp_return':[{'id':4301,'billno':'RT-1','billstatus':'C','materialentry':[{'qty':-5,'basicqty':-5,'unmatchqty':-4,'loctaxamount':-50},"
                + "{'qty':-2,'basicqty':-2,'unmatchqty':-2,'loctaxamount':-20}]}],"
                + "'scp_return_receipt':[{'id':4401,'billno':'RR-1','billstatus':'C','materialentry':[{'qty':-3,'basicqty':-3,'asstqty':-1}]}]},"
                + "'steps':[{'open':'scp_return','list':true},{'open':'scp_return_receipt','list':true}]}");
        // The closing quote ends the row's printed text, so `loctaxamount=50` cannot match a
        // longer number such as 500.
        assertTrue(printed.contains("4301 RT-1 C materialentry.qty=5 materialentry.basicqty=5 materialentry.asstqty=0 "
                + "materialentry.unmatchqty=4 materialentry.unmatchbaseqty=0 materialentry.locamount=0 materialentry.loctax=0 materialentry.loctaxamount=50\""), printed);
        assertTrue(printed.contains("materialentry.qty=2 ") && printed.contains("materialentry.loctaxamount=20\""), printed);
        assertTrue(printed.contains("totals scp_return: {\"qty\":7,\"basicqty\":7,\"unmatchqty\":6,\"loctaxamount\":70}"), printed);
        assertTrue(printed.contains("4401 RR-1 C materialentry.qty=3 materialentry.basicqty=3 materialentry.asstqty=1 "), printed);
        assertTrue(printed.contains("totals scp_return_receipt: {\"qty\":3,\"basicqty\":3,\"asstqty\":1}"), printed);
    }
}
