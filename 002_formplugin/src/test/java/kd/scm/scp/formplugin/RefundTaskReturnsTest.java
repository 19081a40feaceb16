package kd.scm.scp.formplugin;

import static kd.scm.scp.formplugin.JobScript.bill;
import static kd.scm.scp.formplugin.JobScript.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Jobs 6 to 8: the refund confirm write-back, the order-to-delivery task and the return lists. */
class RefundTaskReturnsTest {

    @Test
    void confirmingRequestsConfirmsTheirRefundApplicationsOnce() {
        String printed = run("{'user':{'id':1001,'org':100},'data':{"
                + "'pm_purrefundapplybill':[{'id':4101,'cfmstatus':'A'},{'id':4102,'cfmstatus':'A'},{'id':4103,'cfmstatus':'A'}],"
                + "'pur_request':[{'id':4201,'cfmstatus':'A'},{'id':4202,'cfmstatus':'B'},{'id':4203,'cfmstatus':'A'}]},"
                + "'links':[{'source':'pm_purrefundapplybill','sourceId':4101,'target':'pur_request','targetId':4201},"
                + "{'source':'pm_purrefundapplybill','sourceId':4102,'target':'pur_request','targetId':4202},"
                + "{'source':'pm_purrefundapplybill','sourceId':4103,'target':'pur_request','targetId':4203}],"
                + "'steps':[{'operate':'confirm','entity':'pur_request','ids':[4201,4202,4203]}]}");
        // a request confirmed before leaves its application alone
        assertTrue(printed.contains("{\"ids\":[4101,4103],\"status\":\"B\"}"), printed);
        assertEquals("B", bill("pm_purrefundapplybill", 4103).getString("cfmstatus"));
        assertEquals("A", bill("pm_purrefundapplybill", 4102).getString("cfmstatus"));
    }
}
