/*
 * Runs audit, reject, unconfirm and initiate change on ten purchase orders built by order(), with
 * two orders linked to existing change bills. Checks the stored rows and the per-step successPkIds
 * and messages printed in the log.
 */
package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The purchase order's audit, reject, unconfirm validator and initiate-change validator. */
class OrderOperationTest {
    /**
     * billno uses id % 100, so order 5009 becomes PO-9, the number quoted in the initiate-change
     * message.
     */
    private static String order(long id, String status, String cfm, String row) {
        return String.format("{'id':%d,'billno':'PO-%d','billstatus':'%s','cfmstatus':'%s','materialentry':[%s]}", id, id % 100, status, cfm, row);
    }

    @Test
    void auditRejectUnconfirmAndInitiateChange() {
        // Unconfirm: 5003 and 5004 are reached by DL-1 and AA-1 through poentryid and srcbillid,
        // so only 5005 succeeds. Initiate change succeeds only for 5006, whose linked change 9002
        // has cfmstatus B. The refusals arrive in id order: 5007 (linked to 9001, cfmstatus A),
        // 5008 (billstatus B), 5009 (row status E), and 5010 (no link, cfmstatus D), which gets
        // the same pending-change text as 5007.
        String printed = ScriptRun.run("{'user':{'id':1001},'data':{'scp_order':["
                + order(5001, "B", "A", "{'id':5101},{'id':5102,'pobillid':4001,'pobillno':'EXT-1','poentryid':4101}") + ","
                + order(5002, "C", "A", "{'id':5201}") + "," + order(5003, "C", "B", "{'id':5301,'poentryid':5301}") + ","
                + order(5004, "C", "B", "{'id':5401,'poentryid':5401}") + "," + order(5005, "C", "B", "{'id':5501,'poentryid':5501}") + ","
                + order(5006, "C", "B", "{'id':5601,'rowlogstatus':'A'}") + "," + order(5007, "C", "B", "{'id':5701}") + ","
                + order(5008, "B", "A", "{'id':5801}") + ","
                + order(5009, "C", "B", "{'id':5901,'rowlogstatus':'E','material':{'id':700,'number':'M01','name':'bolt'}}") + ","
                + order(5010, "C", "D", "{'id':6001}") + "],"
                + "'scp_saloutstock':[{'id':6101,'billno':'DL-1','tarbilltype':'1','materialentry':[{'id':6111,'poentryid':5301,'srcbillid':5003}]}],"
                + "'scp_accept_apply':[{'id':6201,'billno':'AA-1','tarbilltype':'2','materialentry':[{'id':6211,'poentryid':5401,'srcbillid':5004}]}],"
                + "'scp_ordchange':[{'id':9001,'cfmstatus':'A'},{'id':9002,'cfmstatus':'B'}]},"
                + "'links':[{'source':'scp_order','sourceId':5007,'target':'scp_ordchange','targetId':9001},"
                + "{'source':'scp_order','sourceId':5006,'target':'scp_ordchange','targetId':9002}],"
                + "'steps':[{'operate':'audit','entity':'scp_order','ids':[5001]},"
                + "{'operate':'rejectreason','entity':'scp_order','ids':[5002]},"
                + "{'operate':'unconfirm','entity':'scp_order','ids':[5003,5004,5005]},"
                + "{'operate':'initiatechange','entity':'scp_order','ids':[5006,5007,5008,5009,5010]}]}");
        // audit fills the blank order links of a row with the order itself and keeps the others
        assertEquals(5001L, row("scp_order", 5001, "materialentry", 0).getLong("pobillid"));
        // Row 5101's blank links become the order's own id 5001, number PO-1 and the row's own id
        // 5101.
        assertEquals("PO-1", row("scp_order", 5001, "materialentry", 0).getString("pobillno"));
        assertEquals(5101L, row("scp_order", 5001, "materialentry", 0).getLong("poentryid"));
        // Row 5102 already had links, so EXT-1 is kept.
        assertEquals("EXT-1", row("scp_order", 5001, "materialentry", 1).getString("pobillno"));
        // reject: rejected, rejecter stamped
        assertEquals("C", bill("scp_order", 5002).getString("cfmstatus"));
        // The rejecter is the script user, 1001.
        assertEquals(1001L, bill("scp_order", 5002).getLong("rejecter"));
        // unconfirm is refused for orders with a delivery or an acceptance application downstream
        assertTrue(printed.contains("\"successPkIds\":[5005],\"messages\":[\"Error: 存在下游单据：scp_saloutstockDL-1\","
                + "\"Error: 存在下游单据：scp_accept_applyAA-1\"]"), printed);
        // initiate change: refused while a change is pending; each refusal lands on the order at fault
        assertTrue(printed.contains("\"successPkIds\":[5006],\"messages\":[\"Error: 订单已有进行中的变更单，请先处理\",\"Error: 单据状态不为已审核\","
                + "\"Error: [PO-9，M01，bolt]：全部收货，不能发起交期变更\",\"Error: 订单已有进行中的变更单，请先处理\"]"), printed);
    }
}
