package kd.scm.scp.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import host.Launcher;
import host.Store;

class OrderOperationTest {
    private static final String SCRIPT = "{'data':{'scp_order':[{'id':5001,'billno':'PO-1','billstatus':'A',"
            + "'materialentry':[{'id':5101,'qty':10},{'id':5102,'qty':4}]}]},"
            + "'steps':[{'operate':'save','entity':'scp_order','ids':[5001]},{'operate':'submit','entity':'scp_order','ids':[5001]},"
            + "{'operate':'audit','entity':'scp_order','ids':[5001]},{'operate':'audit','entity':'scp_order','ids':[5999]},"
            + "{'operate':'unaudit','entity':'pur_order','ids':[5001]},{'operate':'submit','entity':'scp_order','ids':[5001]},"
            + "{'operate':'unaudit','entity':'scp_order','ids':[5001]}]}";

    @Test
    void saveSubmitAuditThroughTheHost() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true)).run(SCRIPT.replace('\'', '"'));
        String printed = out.toString();
        // audit of a bill that is not stored is reported, not thrown
        assertTrue(printed.contains("bill 5999 of scp_order does not exist"), printed);
        assertFalse(printed.contains("error:"), printed);
        // the order is read under its second key: unaudit as pur_order takes it back to A, submit to B,
        // and an unaudit of a submitted bill is refused
        assertEquals("B", Store.load("scp_order", 5001L).getString("billstatus"));
        assertTrue(printed.contains("unaudit needs C"), printed);
        assertEquals(2, Store.load("scp_order", 5001L).getDynamicObjectCollection("materialentry").size());
    }
}
