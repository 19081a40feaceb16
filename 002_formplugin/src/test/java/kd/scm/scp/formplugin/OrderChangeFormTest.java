package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The order change list and the supplier's promise-date change form. */
class OrderChangeFormTest {
    /**
     * The bill number takes the id's last digit. The partner is the supplier plus 100, so supplier
     * 300 gives the user's partner 400.
     */
    private static String change(long id, String origin, long org, long supplier, String rows) {
        return String.format("{'id':%d,'billno':'CHG-%d','billstatus':'A','origin':'%s','org':{'id':%d},'supplier':{'id':%d,"
                + "'bizpartner':{'id':%d}},'materialentry':[%s]}", id, id % 10, origin, org, supplier, supplier + 100, rows);
    }

    @Test
    void listOpensSupplierChangesWhosePromiseDatesSetTheChangeType() {
        // 7003 is in org 200, outside the scope of 100. 7004 belongs to supplier 301, whose
        // partner is 401. Row 0 moves from 12-20 to 12-25 against an old date of 12-20. Row 1,
        // typed '1', is set back to its old date of 12-21.
        String printed = ScriptRun.run("{" + SupplierData.USER + "'data':{" + SupplierData.PARTNER
                + "'scp_bizperson':[{'id':9101,'user':{'id':1001},'enable':'1','status':'C','purorgscope':{'id':100},'supplier':{'id':300}}],"
                + "'scp_ordchange':[" + change(7001, "1", 100, 300, "{'id':7101,'promiseday':'2026-12-20','promisedayold':'2026-12-20'},"
                + "{'id':7102,'promiseday':'2026-12-22','promisedayold':'2026-12-21','chgtype':'1'}") + ","
                + change(7002, "2", 100, 300, "{'id':7201}") + "," + change(7003, "1", 200, 300, "{'id':7301}") + ","
                + change(7004, "1", 100, 301, "{'id':7401}") + "]},"
                + "'steps':[{'open':'scp_ordchange','list':true},{'hyperlink':'billno','row':0},"
                + "{'set':'promiseday','value':'2026-12-25','row':0},{'set':'promiseday','value':'2026-12-21','row':1},"
                + "{'operation':'save'},{'operation':'submit'},{'close':true},{'open':'scp_promisedatechange','pk':7004}]}");
        // the list keeps the user's partner and purchase-org scope; a change the supplier started opens its own form
        assertTrue(printed.contains("list scp_ordchange: [\"7001 CHG-1 A\",\"7002 CHG-2 A\"]"), printed);
        // List row 0 is 7001, which has origin 1.
        assertTrue(printed.contains("\"formId\":\"scp_promisedatechange\",\"pk\":7001"), printed);
        // a date off the old one is a time change; back on it, none; the submit audits the change at once
        assertEquals("C", ScriptRun.bill("scp_ordchange", 7001).getString("billstatus"));
        assertEquals("1", row("scp_ordchange", 7001, "materialentry", 0).getString("chgtype"));
        // Row 1's change type was '1' in the data and is now cleared.
        assertNull(row("scp_ordchange", 7001, "materialentry", 1).get("chgtype"));
        // another supplier's change does not open
        assertTrue(printed.contains("not opened: scp_promisedatechange"), printed);
    }
}
