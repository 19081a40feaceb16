package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.num;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The acceptance application form and list: amounts against the order, sign-out and revoke. */
class AcceptApplyFormTest {
    /**
     * The %d fields are qty and taxamount, and the %s field is ispresent. Price and tax price are
     * both 10 at rate 0.
     */
    private static final String ROW = "'qty':%d,'price':10,'taxprice':10,'taxrate':0,'taxamount':%d,'poentryid':'P1','ispresent':%s";

    @Test
    void amountsAgainstTheOrderSignOutAndRevoke() {
        // The order row has 100 with 30 already accepted, so 70 remain. Row 2 set to 75 goes past
        // that, and OK keeps it: 75 per unit × qty 3 = 225.
        String printed = ScriptRun.run("{" + SupplierData.USER + "'data':{" + SupplierData.PARTNER
                + "'scp_order':[{'id':5001,'billno':'PO-1','materialentry':[{'id':5101,'poentryid':'P1','taxamount':100,'sumapaccepttaxamount':30}]}],"
                + "'scp_accept_apply':[{'id':6501,'billno':'AA-1','billstatus':'A','tarbilltype':'2','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'materialentry':[{'id':6601," + String.format(ROW, 5, 50, false) + ",'note':'lot 1'},{'id':6602," + String.format(ROW, 1, 10, true) + "},"
                + "{'id':6603," + String.format(ROW, 1, 10, false) + "}]},"
                + "{'id':6502,'billno':'AA-2','billstatus':'B','tarbilltype':'2','supplier':{'id':300,'bizpartner':{'id':400}}},"
                + "{'id':6503,'billno':'SO-3','billstatus':'B','tarbilltype':'1','supplier':{'id':300,'bizpartner':{'id':400}}}]},"
                + "'steps':[{'open':'scp_accept_apply','pk':6501},{'set':'taxamount','value':90,'row':0},"
                + "{'answer':'Cancel','callback':'checktax_amount_action'},{'set':'taxamount','value':75,'row':2},{'answer':'OK','callback':'checktax_amount_action'},"
                + "{'set':'qty','value':3,'row':2},"
                + "{'set':'note','value':'lot 2','row':2},{'operation':'signout'},{'answer':'Yes','callback':'checkstatus'},"
                + "{'open':'scp_accept_apply','list':true},{'select':'list','ids':[6502]},{'operation':'revoke'}]}");
        // more than the order leaves (100 - 30) asks first, and Cancel takes the amount back
        assertTrue(printed.contains("[OKCancel, callback checktax_amount_action]"), printed);
        // Cancel returns row 0 to its earlier 50.
        assertEquals("50", num(row("scp_accept_apply", 6501, "materialentry", 0), "taxamount"));
        // OK keeps the amount, its price recalculated (75), which the quantity then multiplies;
        // signing out the draft submits it
        assertEquals("225", num(row("scp_accept_apply", 6501, "materialentry", 2), "taxamount"));
        // Signing out the draft moves it from A to B.
        assertEquals("B", bill("scp_accept_apply", 6501).getString("billstatus"));
        // the list shows acceptance applications alone; revoke takes a submitted one back to draft
        assertTrue(printed.contains("list scp_accept_apply: [\"6501 AA-1 B\",\"6502 AA-2 B\"]"), printed);
        // SO-3 has tarbilltype '1', so the list leaves it out. Only 6502 was selected for revoke.
        assertEquals("A", bill("scp_accept_apply", 6502).getString("billstatus"));
    }
}
