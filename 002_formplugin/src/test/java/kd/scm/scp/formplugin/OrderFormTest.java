package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import host.Launcher;

class OrderFormTest {
    private static String order(long id, String cfm, long partner) {
        return String.format("{'id':%d,'billno':'PO-%d','billstatus':'C','cfmstatus':'%s','supplier':{'id':%d,'bizpartner':{'id':%d}},"
                + "'materialentry':[{'id':%d1,'material':{'id':700},'qty':3}]}", id, id % 10, cfm, partner - 100, partner, id);
    }

    @Test
    void orderButtonsFollowTheConfirmStatusAndTheListShowsThePartnersOrders() {
        String script = "{'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
                + "'scp_order':[" + order(5001, "A", 400) + "," + order(5002, "B", 400) + "," + order(5003, "B", 401) + "]},"
                + "'steps':[{'open':'scp_order','pk':5001},{'close':true},{'open':'scp_order','pk':5002},{'close':true},"
                + "{'open':'scp_order','list':true}]}";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(script.replace('\'', '"'));
        String printed = out.toString(StandardCharsets.UTF_8);
        String unconfirmed = printed.substring(0, printed.indexOf("== step 3"));
        String confirmed = printed.substring(printed.indexOf("== step 3"), printed.indexOf("== step 5"));
        // an order awaiting the supplier can be confirmed or rejected, a confirmed one only unconfirmed
        assertTrue(unconfirmed.contains("enable: true [bar_confirm]") && unconfirmed.contains("enable: false [bar_unconfirm]"), printed);
        assertTrue(confirmed.contains("enable: false [bar_confirm]") && confirmed.contains("enable: true [bar_unconfirm]"), printed);
        // the list shows the orders of the user's partner alone
        assertTrue(printed.contains("list scp_order: [\"5001 PO-1 C\",\"5002 PO-2 C\"]"), printed);
    }
}
