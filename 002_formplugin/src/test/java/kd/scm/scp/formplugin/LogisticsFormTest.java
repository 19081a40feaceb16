/*
 * Enters a logistics line on delivery bill 6002 through the form and checks that it reaches the
 * stored bill. It then runs the tracking query on bill 6001 against canned tracks passed in the
 * user params.
 */
package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** Logistics lines entered from a delivery bill onto its rows, and the tracking query. */
class LogisticsFormTest {
    /**
     * Shared head fields, ending in a comma so each bill goes on with its own fields.
     */
    private static final String BILL = "'billstatus':'C','tarbilltype':'1','org':{'id':100},'supplier':{'id':300,'bizpartner':{'id':400}},";

    @Test
    void linesSavedOntoTheBillAndTracked() {
        // Canned tracks keyed by carrier and number: SF with SF1003 has two, SF1002 one, and YT
        // also uses SF1003, so only carrier and number together pick a line's steps.
        String tracks = "'logistics.tracks':[{'com':'SF','num':'SF1003','context':'in'},{'com':'SF','num':'SF1003','context':'out'},"
                + "{'com':'SF','num':'SF1002','context':'in'},{'com':'YT','num':'SF1003','context':'in'}]";
        // The replace puts the tracks before the closing brace after each "false}" in the shared
        // user text. The first save has a delivery date of 12-03, before the 12-06 shipping date;
        // the second, with 12-08, passes.
        String printed = ScriptRun.run("{" + SupplierData.USER.replace("false}", "false," + tracks + "}")
                + "'data':{" + SupplierData.PARTNER
                + "'pbd_logisticssupplier':[{'id':8801,'number':'SF'},{'id':8802,'number':'YT'}],'scp_saloutstock':["
                + "{'id':6001,'billno':'SO-1'," + BILL + "'logentryentity':[{'id':6181,'logsupplier':{'id':8801,'number':'SF'},'logbillno':'SF1002',"
                + "'logdate':'2026-12-02'},{'id':6182,'logsupplier':{'id':8801,'number':'SF'},'logbillno':'SF1003','logdate':'2026-12-02'}]},"
                + "{'id':6002,'billno':'SO-2'," + BILL + "'materialentry':[{'id':6201}]}]},"
                + "'steps':[{'open':'scp_saloutstock','pk':6002},{'operation':'inputdellog'},{'operation':'newentry','options':{'entry':'logentryentity'}},"
                + "{'set':'logbillno','value':'YT998877','row':0},{'set':'logdate','value':'2026-12-06','row':0},"
                + "{'set':'logdelidate','value':'2026-12-03','row':0},{'click':'bar_save'},{'set':'logdelidate','value':'2026-12-08','row':0},"
                + "{'click':'bar_save'},{'close':true},{'answer':'Yes','callback':'close'},{'close':true},"
                + "{'open':'scp_saloutstock','pk':6001},{'operation':'logquery'},{'select':'entryentity','rows':[1]}]}");
        // a delivery before the shipping date is refused; the line then saved on the bill, its carrier matched by number
        assertTrue(printed.contains("message: 物流信息录入失败"), printed);
        DynamicObject line = bill("scp_saloutstock", 6002).getDynamicObjectCollection("logentryentity").get(0);
        assertEquals("YT998877", line.getString("logbillno"));
        // 8802 is the carrier numbered YT, the letters that open YT998877; no step sets the
        // carrier.
        assertEquals(8802L, line.getLong("logsupplier.id"));
        // the query lists the bill's lines and tracks the one clicked: the steps of its carrier and number
        assertTrue(printed.contains("rows added: entryentity 2"), printed);
        // Query row 1 is SF1003 with SF, and both of its tracks come back, while the YT track on
        // the same number does not.
        assertTrue(printed.contains("\"request\":{\"com\":\"SF\",\"num\":\"SF1003\"}") && printed.contains("rows added: trackentryentity 2"), printed);
    }
}
