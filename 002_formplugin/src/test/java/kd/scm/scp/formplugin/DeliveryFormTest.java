/*
 * Drives the delivery bill (scp_saloutstock) form and lists through ScriptRun scripts. Each test
 * builds one script of a user, seed records and steps, runs it, then checks the printed transcript
 * and the stored bills through the bill, row and num helpers. The steps of a script run in order
 * on shared state, so a later step sees what an earlier one saved.
 */
package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The delivery bill form: quantities against the order, sign-out, row close, revoke and a new bill's contact. */
class DeliveryFormTest {
    /**
     * Row template filled with the order row suffix, the last digit of the material id and the
     * unit id. (1,0,1) gives order row P1, material 700 and unit 1; (2,1,2) gives P2, material 701
     * and unit 2, which the seeded conversion turns into base unit 1 at 10 to 1.
     */
    private static final String ROW = "'checkstatus':'A','sumreceiptqty':0,'suminstockqty':0,'poentryid':'P%d','price':10,'taxprice':11.3,'taxrate':13,"
            + "'material':{'id':70%d},'basicunit':{'id':1},'unit':{'id':%d}";

    @Test
    void quantitiesSignOutRowCloseRevokeAndNewBill() {
        // Order row P1 allows 10 and has 4 out, so 12 on the bill's first row goes over what is
        // left. The session edits and signs out 6001, then closes both rows of 6002 and revokes
        // it, then opens a form with no pk, which makes a new bill.
        String printed = ScriptRun.run("{" + SupplierData.USER + "'data':{" + SupplierData.PARTNER
                + "'scp_bizperson':[{'id':9101,'masterid':9101,'user':{'id':1001},'status':'C','supplier':{'id':300}}],"
                + "'bd_measureunitconv':[{'id':8901,'material':{'id':701},'srcunit':{'id':2},'desunit':{'id':1},'numerator':10,'denominator':1}],"
                + "'scp_order':[{'id':5001,'billno':'PO-1','materialentry':[{'id':5101,'poentryid':'P1','basicqty':10,'sumoutstockbaseqty':4,'sumoutstockqty':4},"
                + "{'id':5102,'poentryid':'P2','basicqty':50,'sumoutstockbaseqty':20,'sumoutstockqty':2}]}],'scp_saloutstock':["
                + "{'id':6001,'billno':'SO-1','billstatus':'A','org':{'id':100},'materialentry':[{'id':6101,'qty':4,'basicqty':4,"
                + String.format(ROW, 1, 0, 1) + "},{'id':6102,'qty':2,'basicqty':20," + String.format(ROW, 2, 1, 2) + "}]},"
                + "{'id':6002,'billno':'SO-2','billstatus':'C','materialentry':[{'id':6201,'qty':1," + String.format(ROW, 1, 0, 1) + "},"
                + "{'id':6202,'qty':1," + String.format(ROW, 1, 0, 1) + "}]}]},"
                + "'steps':[{'open':'scp_saloutstock','pk':6001},{'set':'qty','value':12,'row':0},{'answer':'Cancel','callback':'checkqty_action'},"
                + "{'set':'qty','value':3,'row':1},{'click':'bar_checkclose'},{'operation':'signout'},{'answer':'Yes','callback':'checkstatus'},"
                + "{'open':'scp_saloutstock','pk':6002},{'select':'materialentry','rows':[0,1]},{'click':'bar_checkclose'},"
                + "{'click':'bar_revoke'},{'close':true},{'open':'scp_saloutstock'}]}");
        // more than the order leaves asks first; Cancel takes the quantity back with its base quantity and amounts
        assertTrue(printed.contains("[OKCancel, callback checkqty_action]"), printed);
        // Material 700 is entered in its base unit 1, so the base quantity is the restored
        // quantity itself.
        assertEquals("4", num(row("scp_saloutstock", 6001, "materialentry", 0), "basicqty"));
        // 40 is 4 at the untaxed price of 10, not at the taxed 11.3.
        assertEquals("40", num(row("scp_saloutstock", 6001, "materialentry", 0), "amount"));
        // boxes of 10 make the base quantity; signing out a draft submits it
        assertEquals("30", num(row("scp_saloutstock", 6001, "materialentry", 1), "basicqty"));
        // 7 is the first row's 4 plus the second row's 3 boxes, so the head total counts bill
        // quantities, not the 30 base units.
        assertEquals("7", num(bill("scp_saloutstock", 6001), "sumqty"));
        assertEquals("B", bill("scp_saloutstock", 6001).getString("billstatus"));
        // rows close only on an audited bill, whose revoke unaudits it
        assertTrue(printed.contains("tip: 只有单据状态为已审核的发货单才能进行关闭操作。"), printed);
        // Row 1 of 6002 was seeded with check status A; B is what the close sets.
        assertEquals("B", row("scp_saloutstock", 6002, "materialentry", 1).getString("checkstatus"));
        assertEquals("A", bill("scp_saloutstock", 6002).getString("billstatus"));
        // a new bill's contact is the user's business person
        assertTrue(printed.contains("value: contacter = 9101"), printed);
    }

    @Test
    void listRevokeHandsABillOfTheDefaultChannelToTheReceiptHandleBesideAnotherChannelsBill() {
        // Fields in order: id, billno suffix, id again as the prefix of the row id (6001 gives row
        // 60011) and the row's joint data channel. 6001 is on channel 20, 6002 on an empty one.
        String bill = "{'id':%d,'billno':'SO-%d','billstatus':'C','supplier':{'id':300,'bizpartner':{'id':400}},'materialentry':[{'id':%d1,'jointdatachannelid':'%s'}]}";
        // The replace puts defaultjointchannel 10 at the front of the user's params; the one
        // execute scheme for the receipt-delete scene is on channel 20.
        String printed = ScriptRun.run("{" + SupplierData.USER.replace("'params':{", "'params':{'defaultjointchannel':'10',") + "'data':{" + SupplierData.PARTNER
                + "'pbd_dataexecutescheme':[{'id':8701,'executescene':{'number':'scpsalstockdeletereceive'},'executechannel':{'id':20},'enable':true}],"
                + "'scp_saloutstock':[" + String.format(bill, 6001, 1, 6001, "20") + "," + String.format(bill, 6002, 2, 6002, "") + "]},"
                + "'steps':[{'open':'scp_saloutstock','list':true},{'select':'list','ids':[6001,6002]},{'click':'bar_revoke'}]}");
        // the default channel has no scheme of its own for the receipt delete, so the handle runs
        assertTrue(printed.contains("data handle scpsaloutstockdeletereceive: [6001,6002]"), printed);
    }

    @Test
    void listsRefuseABatchRevokeUnderAutoReceiptAndTheOpeningListShowsOpeningBillsInScope() {
        // Arguments in order: id, billno suffix, target bill type, opening flag, org, purchase org
        // and the row id prefix. 6002 has target type 2; 6003 and 6004 are opening bills, and only
        // 6004 is in org 200, outside the person's purchase-org scope of 100.
        String bill = "{'id':%d,'billno':'SO-%d','billstatus':'C','tarbilltype':'%s','isinitial':'%s','org':{'id':%d},'purorg':{'id':%d},"
                + "'supplier':{'id':300,'bizpartner':{'id':400}},'materialentry':[{'id':%d1}]}";
        // Every "false" in the shared user text becomes "true"; the refused batch revoke asserted
        // below depends on it.
        String printed = ScriptRun.run("{" + SupplierData.USER.replace("false", "true") + "'data':{" + SupplierData.PARTNER
                + "'scp_bizperson':[{'id':9101,'user':{'id':1001},'enable':'1','status':'C','purorgscope':{'id':100},'supplier':{'id':300}}],"
                + "'scp_saloutstock':[" + String.format(bill, 6001, 1, "1", "0", 100, 100, 6001) + "," + String.format(bill, 6002, 2, "2", "0", 100, 100, 6002)
                + "," + String.format(bill, 6003, 3, "1", "1", 100, 100, 6003) + "," + String.format(bill, 6004, 4, "1", "1", 200, 200, 6004) + "]},"
                + "'steps':[{'open':'scp_saloutstock','list':true},{'select':'list','ids':[6001,6003]},{'click':'bar_revoke'},"
                + "{'open':'scp_saloutstock_initial','list':true}]}");
        // acceptance applications stay off the delivery list; the buyer's auto receipt allows one revoke at a time
        assertTrue(printed.contains("list scp_saloutstock: [\"6001 SO-1 C\",\"6003 SO-3 C\"]"), printed);
        assertTrue(printed.contains("tip: 采购方已启动自动收货功能，不允许批量撤销发货"), printed);
        // 6001 stays audited because the batch revoke is refused.
        assertEquals("C", bill("scp_saloutstock", 6001).getString("billstatus"));
        // the opening list: opening bills of the person's purchase orgs
        assertTrue(printed.contains("list scp_saloutstock_initial: [\"6003 SO-3 C\"]"), printed);
    }
}
