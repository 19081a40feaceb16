package kd.scm.scp.service.scpsaloutstock;

import static kd.scm.scp.service.ScriptRun.all;
import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.scp.business.ScpScDataHandleHelper;

/** Delivery audit/unaudit to the other ERP; audit auto-creates receipts or acceptances, unaudit deletes them. */
class DeliveryAuditTest {
    private static final String ACCEPT = "'linetype':{'id':2,'acceptance':true}";
    private static final String DATA = "'data':{'pm_purorderbill':[{'id':9001,'billentry':[{'id':9101},{'id':9102},{'id':9103}]},"
            + "{'id':9002,'billentry':[{'id':9201}]}],"
            + "'scp_order':[{'id':5001,'billstatus':'C','cfmstatus':'B','logstatus':'C','materialentry':[{'id':5101,'pobillid':'9001','poentryid':'9101',"
            + "'qty':10,'sumoutstockqty':0,'sumoutstockbaseqty':0}]},{'id':5002,'billstatus':'C','cfmstatus':'B','logstatus':'B','materialentry':[{'id':5201,"
            + "'pobillid':'9002','poentryid':'9201','qty':3,'sumoutstockqty':0,'sumoutstockbaseqty':0}]}],"
            + "'scp_saloutstock':[{'id':7001,'billno':'DL-1','billstatus':'C','org':{'id':100,'number':'O1'},'materialentry':["
            + "{'id':7101,'pobillid':'9001','poentryid':'9101','qty':6,'basicqty':6},"
            + "{'id':7102,'pobillid':'9001','poentryid':'9102','qty':4,'basicqty':4," + ACCEPT + "},"
            + "{'id':7103,'pobillid':'9001','poentryid':'9103','qty':2,'basicqty':2,'entrystatus':'B'}]},"
            + "{'id':7002,'billno':'DL-2','billstatus':'C','org':{'id':100,'number':'O1'},'materialentry':["
            + "{'id':7201,'pobillid':'9002','poentryid':'9201','qty':1,'basicqty':1},{'id':7202,'pobillid':'9002','poentryid':'9201','qty':2,'basicqty':2}]}"
            + "%s]%s}";
    private static final String PARAMS = "'params':{'eae607fb000143ac.isautoreceive':true,'eae607fb000143ac.isautoaccept':true,%s}";
    private static final String AUTO = "{'handle':'scpsaloutstocktautoreceive','entity':'scp_saloutstock','ids':[%s]}";

    private static String script(String params, String moreBills, String moreData, String steps) {
        return "{" + String.format(PARAMS, params) + "," + String.format(DATA, moreBills, moreData) + ",'steps':[" + steps + "]}";
    }

    @Test
    void auditSendsCreatesAndUnauditDeletes() {
        String printed = run(script("'jointchannels':'self,eas'", "", "", "{'handle':'saloutstockaudit','entity':'scp_saloutstock','ids':[7001,7002]},"
                + String.format(AUTO, "7001,7002") + ",{'operate':'unaudit','entity':'scp_saloutstock','ids':[7002]}"));
        assertFalse(printed.contains("error:") || printed.contains("failed"), printed);
        // other ERP: the linked orders by logistics status, then the unaudit
        assertTrue(printed.contains("\"allReceiptBillid\":[\"9001\"]") && printed.contains("\"partialReciptBillid\":[\"9002\"]"), printed);
        assertTrue(printed.contains("{\"action\":\"doSaloutStockUnAudit\""), printed);
        // the receipt run takes only receipt rows not in status B, the acceptance run only acceptance rows
        assertEquals(1, all("im_purreceivebill").size(), printed);
        DynamicObject receipt = all("im_purreceivebill").get(0);
        assertEquals(1, receipt.getDynamicObjectCollection("billentry").size());
        assertEquals("7101", row(receipt, "billentry").getString("srcsysbillentryid"));
        assertEquals(1, all("pm_puracceptbill").size());
        assertEquals("7102", row(all("pm_puracceptbill").get(0), "billentry").getString("soubillentryid"));
        // the two rows of DL-2 on one order row made two receipts (two passes); its unaudit deleted both
        assertTrue(printed.matches("(?s).*clearSaloutEntryAutoRecBillno\",\"request\":\\[\"im_purreceivebill-\\d+\",\"im_purreceivebill-\\d+\"\\].*"), printed);
        assertEquals("A", bill("scp_saloutstock", 7002).getString("billstatus"));
    }

    /**
     * The audit of a delivery writes its quantities to the order rows; the joint audit names the order by what was delivered.
     * A saved delivery counts as related, not delivered, and a row removed from it no longer counts.
     */
    @Test
    void auditWritesDeliveredQuantitiesToTheOrder() {
        String printed = run(script("'jointchannels':'self,eas'", ",{'id':7003,'billno':'DL-3','billstatus':'B','materialentry':[{'id':7301,"
                + "'pobillid':'9001','poentryid':'9101','qty':3,'basicqty':3}]},{'id':7004,'billno':'DL-4','billstatus':'A','materialentry':[{'id':7401,"
                + "'pobillid':'9001','poentryid':'9101','qty':1,'basicqty':1},{'id':7402,'pobillid':'9002','poentryid':'9201','qty':2,'basicqty':2}]}", "",
                "{'operate':'audit','entity':'scp_saloutstock','ids':[7003]},{'handle':'saloutstockaudit','entity':'scp_saloutstock','ids':[7003]},"
                        + "{'operate':'save','entity':'scp_saloutstock','ids':[7004]},{'open':'scp_saloutstock','pk':7004},"
                        + "{'select':'materialentry','rows':[1]},{'operation':'deleteentry','options':{'entry':'materialentry'}},{'operation':'save'}"));
        // with DL-1, 9 of 10 delivered: the order is partly delivered, which the other ERP takes
        assertTrue(printed.contains("\"partialReciptBillid\":[\"9001\"]") && !printed.contains("failed"), printed);
        DynamicObject orderRow = row(bill("scp_order", 5001), "materialentry");
        assertEquals("9 10", num(orderRow, "sumoutstockqty") + " " + num(orderRow, "relateoutstockqty"));
        // DL-2's 3 on the second order, no longer DL-4's removed 2
        assertEquals("3", num(row(bill("scp_order", 5002), "materialentry"), "relateoutstockqty"), printed);
    }

    /** Row-split mode puts the rows of one delivery on one order row into one receipt, numbered in turn. */
    @Test
    void splitRowModeMakesOneReceiptPerDelivery() {
        String rows = "{'id':74%d1,'pobillid':'9001','poentryid':'9101','qty':%d,'basicqty':%d}";
        run(script("'splitstrategy':'splitrow'", ",{'id':7004,'billno':'DL-4','billstatus':'C','org':{'id':100,'number':'O1'},'materialentry':["
                + String.format(rows, 0, 1, 1) + "," + String.format(rows, 1, 2, 2) + "," + String.format(rows, 2, 3, 3) + "]}", "", String.format(AUTO, "7004")));
        assertEquals(1, all("im_purreceivebill").size());
        assertEquals("1:1 2:2 3:3", all("im_purreceivebill").get(0).getDynamicObjectCollection("billentry").stream()
                .map(r -> r.getInt("seq") + ":" + num(r, "qty")).collect(Collectors.joining(" ")));
        assertTrue(bill("scp_saloutstock", 7004).getDynamicObjectCollection("materialentry").stream()
                .allMatch(r -> !r.getString("autorecbillno").isEmpty()));
    }

    /** A receipt already audited cancels the delivery unaudit; the first row's line type picks what is deleted, if there is any. */
    @Test
    void unauditDeletionRules() {
        String printed = run(script("'x':1", ",{'id':7003,'billstatus':'C','materialentry':[{'id':7301,'pobillid':'9001','poentryid':'9102'," + ACCEPT
                + "},{'id':7302,'pobillid':'9001','poentryid':'9101'}]},{'id':7004,'billstatus':'C','materialentry':[{'id':7401,'pobillid':'9001',"
                + "'poentryid':'9102'," + ACCEPT + "}]}",
                ",'im_purreceivebill':[{'id':9801,'billno':'R-1','billstatus':'C','billentry':[{'id':9811,'srcsysbillid':'7002'}]},"
                        + "{'id':9802,'billno':'R-2','billstatus':'A','billentry':[{'id':9812,'srcsysbillid':'7003'}]}],"
                        + "'pm_puracceptbill':[{'id':9901,'billno':'A-1','billstatus':'A','billentry':[{'id':9911,'soubillid':7003}]}]",
                "{'operate':'unaudit','entity':'scp_saloutstock','ids':[7002]},{'handle':'scpsaloutstockdeletereceive','entity':'scp_saloutstock','ids':[7003]},"
                        + "{'operate':'unaudit','entity':'scp_saloutstock','ids':[7004]}"));
        assertEquals("C", bill("scp_saloutstock", 7002).getString("billstatus"));
        assertEquals("A", bill("scp_saloutstock", 7004).getString("billstatus"), printed);
        assertEquals(2, all("im_purreceivebill").size());
        assertTrue(all("pm_puracceptbill").isEmpty(), printed);
    }

    /** The cloud ERP gets the receipt rows unless its own integration flow does it. */
    @Test
    void cloudErpReceiptUnlessItsFlowIsOn() {
        String params = "'jointchannels':'xk','cloud ERP.rules':'XR-1'";
        String printed = run(script(params, "", ",'isc_service_flow':[{'id':1,'number':'KD_SRM_SCP_Salout2CKReceive(CQ-XK)','enable':true}]",
                String.format(AUTO, "7002")));
        assertFalse(printed.contains("doIerp2Receive"), printed);
        printed = run(script(params, "", "", String.format(AUTO, "7002")));
        assertTrue(printed.contains("\"botpNumber\":\"XR-1\""), printed);
        assertTrue(row(bill("scp_saloutstock", 7002), "materialentry").getString("autorecbillno").startsWith("R"), printed);
    }

    /** Without the consistency service, a failed reply of the other ERP to an order reject or a delivery audit comes back as a failed result. */
    @Test
    void directSyncReportsAFailedReply() {
        run("{'params':{'scmconfig':'EAS'},'data':{'scp_order':[{'id':5001,'billno':'PO-1','cfmstatus':'C'},{'id':5002,'billno':'PO-2','cfmstatus':'B'}],"
                + "'scp_saloutstock':[{'id':7001,'billno':'DL-1','materialentry':[{'id':7101,'pobillid':'9009','poentryid':'9909','qty':1}]}]},'steps':[]}");
        assertTrue(ScpScDataHandleHelper.execOrderReject(new DynamicObject[] {bill("scp_order", 5001)}, false).isSuccess());
        // the order is not in reject status, so the reply names no bill
        assertFalse(ScpScDataHandleHelper.execOrderReject(new DynamicObject[] {bill("scp_order", 5002)}, false).isSuccess());
        // the delivery row is on no order
        assertFalse(ScpScDataHandleHelper.execSalOutStockAudit(new DynamicObject[] {bill("scp_saloutstock", 7001)}, false).isSuccess());
    }
}
