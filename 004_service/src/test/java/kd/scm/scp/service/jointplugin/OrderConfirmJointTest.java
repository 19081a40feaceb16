/*
 * Runs the confirm and unconfirm data handles and a reject operation on supplier orders in one
 * script, with jointchannels naming four channels. It then checks the buyer's purchase orders in
 * the store for the self channel, and the printed requests for the other channels.
 */
package kd.scm.scp.service.jointplugin;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.row;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.util.DateUtil;

/** Order confirm / unconfirm / reject sent to each joint channel. */
class OrderConfirmJointTest {
    /**
     * Order 5001 links both rows to purchase order 9001, 5002 links its one row to 9002, and 5003
     * has empty links. 5001 and 5003 are confirmed in the same step, and 5002 is unconfirmed and
     * then rejected.
     */
    private static final String SCRIPT = "{'params':{'jointchannels':'self,eas,xk,remote'},'data':{"
            + "'pm_purorderbill':[{'id':9001,'billentry':[{'id':9101},{'id':9102}]},{'id':9002,'billentry':[{'id':9201}]}],"
            + "'scp_order':[{'id':5001,'billno':'PO-1','billstatus':'C','materialentry':["
            + "{'id':5101,'pobillid':'9001','poentryid':'9101','promiseday':'2026-12-05'},"
            + "{'id':5102,'pobillid':'9001','poentryid':'9102','promiseday':'2026-12-07'}]},"
            + "{'id':5002,'billno':'PO-2','billstatus':'C','materialentry':[{'id':5201,'pobillid':'9002','poentryid':'9201'}]},"
            + "{'id':5003,'billno':'PO-3','billstatus':'C','materialentry':[{'id':5301,'pobillid':'','poentryid':''}]}]},"
            + "'steps':[{'handle':'orderconfirm','entity':'scp_order','ids':[5001,5003]},"
            + "{'handle':'orderunconfirm','entity':'scp_order','ids':[5002]},{'operate':'reject','entity':'scp_order','ids':[5002]}]}";

    @Test
    void confirmUnconfirmAndRejectReachEachChannel() {
        String printed = run(SCRIPT);
        // Any printed error or failed result, from any channel or step, fails the test before the
        // stored bills are read.
        assertFalse(printed.contains("error:") || printed.contains("failed"), printed);
        // self: the buyer's order gets the confirm and logistics status and the promise dates;
        // the order row without an order link sends no id
        DynamicObject confirmed = bill("pm_purorderbill", 9001);
        assertEquals("B", confirmed.getString("cfmstatus"));
        assertEquals("A", confirmed.getString("logstatus"));
        // The first purchase order row, 9101, gets the promiseday of 5101, the order row whose
        // poentryid names it.
        assertEquals("2026-12-05", DateUtil.date2str(row(confirmed, "billentry").getDate("promisedate"), "yyyy-MM-dd"));
        assertTrue(printed.contains("\"ids\":[9001]"), printed);
        // unconfirm sets the order back, clearing the logistics status
        assertEquals("A", bill("pm_purorderbill", 9002).getString("cfmstatus"));
        assertEquals("", bill("pm_purorderbill", 9002).getString("logstatus"));
        // other ERP: confirm, unconfirm and reject, each with its own status
        assertTrue(printed.contains("\"cmfstatus\":\"3\"},\"billtype\":\"scp_order\",\"action\":\"confirm\""), printed);
        // Each action goes out with its own cmfstatus, and the unconfirm and reject requests name
        // order 5002 by its bill number PO-2.
        assertTrue(printed.contains("\"billno\":[\"PO-2\"],\"cmfstatus\":\"A\"},\"billtype\":\"scp_order\",\"action\":\"unconfirm\""), printed);
        assertTrue(printed.contains("{\"action\":\"doOrderReject\""), printed);
        assertTrue(printed.contains("\"billno\":[\"PO-2\"],\"cmfstatus\":\"2\"},\"billtype\":\"scp_order\",\"action\":\"reject\""), printed);
    }
}
