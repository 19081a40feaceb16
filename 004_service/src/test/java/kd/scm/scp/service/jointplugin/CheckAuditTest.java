package kd.scm.scp.service.jointplugin;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 4: the check audit runs the cloud ERP's check scene, whose plug-in sends nothing. */
class CheckAuditTest {
    @Test
    void checkAuditRunsTheCloudErpScene() {
        String printed = run("{'params':{'jointchannels':'xk'},'data':{'scp_check':[{'id':6001,'billno':'CK-1','billstatus':'B',"
                + "'materialentry':[{'id':6101,'poentryid':'9101','srcbilltype':'scp_saloutstock','srcbillid':'7001','srcentryid':'7101'}]}]},"
                + "'steps':[{'operate':'audit','entity':'scp_check','ids':[6001]}]}");
        assertTrue(printed.contains("data handle purcheckaudit: [6001]"), printed);
        assertFalse(printed.contains("failed") || printed.contains("error:") || printed.contains("request to cloud ERP"), printed);
        assertEquals("C", bill("scp_check", 6001).getString("billstatus"));
    }
}
