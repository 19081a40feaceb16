package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.Launcher;
import host.Store;

class OrderFormTest {
    private static final String SCRIPT = "{'user':{'id':1001,'org':100},"
            + "'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
            + "'scp_order':[{'id':5001,'billno':'PO-1','billstatus':'C','cfmstatus':'A','supplier':{'id':300,'bizpartner':{'id':400}},"
            + "'materialentry':[{'id':5101,'material':{'id':700},'qty':10,'price':5}]},"
            + "{'id':5002,'billno':'PO-2','billstatus':'C','cfmstatus':'B','supplier':{'id':300,'bizpartner':{'id':400}},"
            + "'materialentry':[{'id':5201,'material':{'id':700},'qty':3}]}]},"
            + "'steps':[{'open':'scp_order','pk':5001},{'click':'bar_confirm','operation':'confirm'},"
            + "{'set':'qty','value':12,'row':0},{'close':true},{'answer':'No','callback':'close'},"
            + "{'open':'scp_order','list':true}]}";

    @Test
    void orderBillAndListOpenThroughTheirPlugins() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true)).run(SCRIPT.replace('\'', '"'));
        String printed = out.toString();
        // the order form shows the buttons of an unconfirmed order, then those of a confirmed one
        assertTrue(printed.contains("enable: false [bar_unconfirm]"), printed);
        assertTrue(printed.contains("value: qty[0] = 12"), printed);
        assertTrue(printed.contains("operation confirm: {\"success\":true,\"successPkIds\":[5001]}"), printed);
        assertTrue(printed.indexOf("enable: true [bar_unconfirm]") > printed.indexOf("operation confirm"), printed);
        // closing with an unsaved change asks first; the change was not saved
        assertTrue(printed.contains("Close without saving?"), printed);
        assertEquals(10, Store.load("scp_order", 5001L).getDynamicObjectCollection("materialentry").get(0).getInt("qty"));
        // the list shows the supplier's orders
        assertTrue(printed.contains("list scp_order: [\"5001 PO-1 C\",\"5002 PO-2 C\"]"), printed);
    }
}
