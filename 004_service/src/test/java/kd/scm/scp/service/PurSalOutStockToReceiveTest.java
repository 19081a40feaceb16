/*
 * Calls the receipt service by name from a script, then checks either the bill it made in the
 * store or the error it printed.
 */
package kd.scm.scp.service;

import static kd.scm.scp.service.ScriptRun.all;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** The receipt service pushes order rows to receipts or acceptances; it needs an enabled conversion rule between the two bills. */
class PurSalOutStockToReceiveTest {
    @Test
    void acceptanceTargetMakesAnAcceptanceBill() {
        // Only row 59102 of order 59001 is pushed. The salOutInfoMap keys carry that row id as a
        // suffix, and qty_59102 sets the pushed quantity to 1 rather than the order row's 3.
        run("{'data':{'pm_purorderbill':[{'id':59001,'billentry':[{'id':59101,'qty':5},{'id':59102,'qty':3}]}]},'steps':[{'service':"
                + "'IPurSalOutStockToReceive','method':'salOutStockToReceive','args':[{'sourceEntity':'pm_purorderbill','targetEntity':'pm_puracceptbill',"
                + "'pushOrderData':{'59001':[59102]},'salOutInfoMap':{'qty_59102':'1','soubillid_59102':'79001','soubillentryid_59102':'79101'},"
                + "'salOutEntryIds':{'$set':['79101']}}]}]}");
        DynamicObject accept = row(all("pm_puracceptbill").get(0), "billentry");
        assertEquals("59102 1", accept.getString("srcbillentryid") + " " + num(accept, "qty"));
    }

    @Test
    void noConversionRuleFailsTheReceipt() {
        String printed = run("{'steps':[{'service':'IPurSalOutStockToReceive','method':'salOutStockToReceive','args':[{'sourceEntity':'pm_purreqbill',"
                + "'targetEntity':'im_purreceivebill','pushOrderData':{},'salOutEntryIds':{'$set':[]}}]}]}");
        // The lack of a rule is not thrown to the test: the host prints it as error, followed by
        // the exception class and its escaped message.
        assertTrue(printed.contains("error: kd.bos.exception.KDException: \u65e0\u53ef\u7528\u7684\u8f6c\u6362\u89c4\u5219"), printed);
    }
}
