package kd.scm.scp.service;

import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The receipt service needs an enabled conversion rule between the two bills. */
class PurSalOutStockToReceiveTest {
    @Test
    void noConversionRuleFailsTheReceipt() {
        String printed = run("{'steps':[{'service':'IPurSalOutStockToReceive','method':'salOutStockToReceive','args':[{'sourceEntity':'pm_purreqbill',"
                + "'targetEntity':'im_purreceivebill','pushOrderData':{},'salOutEntryIds':{'$set':[]}}]}]}");
        assertTrue(printed.contains("error: kd.bos.exception.KDException: \u65e0\u53ef\u7528\u7684\u8f6c\u6362\u89c4\u5219"), printed);
    }
}
