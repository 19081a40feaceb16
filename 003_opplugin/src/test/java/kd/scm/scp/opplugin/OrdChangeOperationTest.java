/*
 * With the pur_ordchange workflow parameter on, submits two draft change bills, then unaudits one
 * of them and one already audited with cfmstatus B. Submit is expected to audit the bill, set its
 * confirmation status, stamp the user and enter workflow. Unaudit is expected to end 9001's
 * process and refuse 9003 with ScpOrdChangeUnAuditValidator's message.
 */
package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The order change is audited on submit and enters its workflow; unaudit ends the process, and is refused once the purchaser has answered. */
class OrdChangeOperationTest {
    @Test
    void submitAuditsAndUnauditChecksTheAnswer() {
        String printed = ScriptRun.run("{'user':{'id':1001},'params':{'workflow.pur_ordchange':true},'data':{'scp_ordchange':["
                + "{'id':9001,'billno':'OCH-1','billstatus':'A','pobillno':'PO-1'},"
                + "{'id':9002,'billno':'OCH-2','billstatus':'A','pobillno':'PO-2'},"
                + "{'id':9003,'billno':'OCH-3','billstatus':'C','cfmstatus':'B','pobillno':'PO-3'}]},"
                + "'steps':[{'operate':'submit','entity':'scp_ordchange','ids':[9001,9002]},"
                + "{'operate':'unaudit','entity':'scp_ordchange','ids':[9001,9003]}]}");
        assertEquals("C", bill("scp_ordchange", 9002).getString("billstatus"));
        assertEquals("A", bill("scp_ordchange", 9002).getString("cfmstatus"));
        // cfm holds the script user's id, 1001.
        assertEquals(1001L, bill("scp_ordchange", 9002).getLong("cfm"));
        assertTrue(printed.contains("{\"bill\":\"9002\",\"operation\":\"intoworkflow\",\"entity\":\"pur_ordchange\"}"), printed);
        assertEquals("A", bill("scp_ordchange", 9001).getString("billstatus"));
        // step(printed, 2) isolates the log of the second step, the unaudit, so the process-end
        // line is proved to come from unaudit and not from submit.
        assertTrue(ScriptRun.step(printed, 2).contains("workflow process ended: {\"bill\":\"9001\"}"), printed);
        assertTrue(printed.contains("Error: 变更单OCH-3（订单PO-3）已被采购方确认或打回，不能反审核。"), printed);
        // The refused bill keeps its audited status.
        assertEquals("C", bill("scp_ordchange", 9003).getString("billstatus"));
    }
}
