/*
 * Drives the audit and unaudit data handles on replenishment requirements: audit makes the buyer's
 * purchase orders and unaudit deletes them. Each test reads the orders left in the store and the
 * requirements' orderstatus and row ordernum. For the xk channel it also reads the printed
 * requests.
 */
package kd.scm.scp.service.scporder;

import static kd.scm.scp.service.ScriptRun.all;
import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.row;
import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/** The replenishment requirement creates and deletes the buyer's purchase order. */
class ReplenishReqTest {
    /**
     * Two requirements, each with orderstatus B and ordernum x on every row; only 8001 has a
     * supplier, and only its first row has a material.
     */
    private static final String REQS = "'scp_replenishreq':[{'id':8001,'billno':'RR-1','orderstatus':'B','supplier':{'id':300,'number':'S01'},"
            + "'entryentity':[{'id':8101,'material':{'id':700,'number':'M01'},'qty':5,'ordernum':'x'},{'id':8102,'qty':2,'ordernum':'x'}]},"
            + "{'id':8002,'billno':'RR-2','orderstatus':'B','entryentity':[{'id':8201,'qty':7,'ordernum':'x'}]}]";
    /**
     * Both are audited, then 8001 alone is unaudited; the %s slot appends further steps.
     */
    private static final String STEPS = "'steps':[{'handle':'replenishreqaudit','entity':'scp_replenishreq','ids':[8001,8002]},"
            + "{'handle':'replenishrequnaudit','entity':'scp_replenishreq','ids':[8001]}%s]}";

    @Test
    void requirementCreatesAndDeletesTheOrder() {
        String printed = run("{'data':{" + REQS + "}," + String.format(STEPS, ""));
        assertFalse(printed.contains("error:") || printed.contains("failed"), printed);
        // one order per requirement; that of RR-1 is deleted again and RR-1 can be pushed anew
        assertEquals(1, all("pm_purorderbill").size(), printed);
        DynamicObject order = all("pm_purorderbill").get(0);
        assertEquals(8002L, row(order, "billentry").getLong("srcbillid"));
        // The order left was made from 8002 and is a draft in status A.
        assertEquals("A", order.getString("billstatus"));
        assertEquals("A", bill("scp_replenishreq", 8001).getString("orderstatus"));
        // Unaudit resets 8001: its orderstatus goes back to A and ordernum is removed from its
        // row, while 8002 keeps B.
        assertNull(row(bill("scp_replenishreq", 8001), "entryentity").get("ordernum"));
        assertEquals("B", bill("scp_replenishreq", 8002).getString("orderstatus"));
    }

    /** Unaudit deletes draft orders alone: a requirement whose order is audited keeps it, one with no order of its own is reset. */
    @Test
    void deleteKeepsAuditedOrdersAndTheirRequirements() {
        // Dropping the last character of REQS reopens the list so that requirement 8003 can be
        // added. Order 9500 is a draft made from 8001, 9600 is audited (C) and names 8002 in its
        // row, and the links also tie 8003 to 9600.
        String printed = run("{'params':{'jointchannels':'self'},'data':{" + REQS.substring(0, REQS.length() - 1) + ",{'id':8003,'orderstatus':'B',"
                + "'entryentity':[{'id':8301,'qty':1,'ordernum':'y'}]}],'pm_purorderbill':[{'id':9500,'billstatus':'A','billentry':[{'id':9501,'srcbillid':'8001'}]},"
                + "{'id':9600,'billstatus':'C','billentry':[{'id':9601,'srcbillid':'8002'}]}]},'links':["
                + "{'source':'pur_replenishreq','sourceId':8001,'target':'pm_purorderbill','targetId':9500},"
                + "{'source':'pur_replenishreq','sourceId':8002,'target':'pm_purorderbill','targetId':9600},"
                + "{'source':'pur_replenishreq','sourceId':8003,'target':'pm_purorderbill','targetId':9600}],"
                + "'steps':[{'handle':'replenishrequnaudit','entity':'scp_replenishreq','ids':[8001,8002,8003]}]}");
        assertFalse(printed.contains("failed"), printed);
        // Only draft 9500 is deleted. 8001 goes to A, 8002 keeps B and ordernum x, and 8003 is set
        // to A; 8003 is linked to 9600, though 9600's row names 8002.
        assertEquals(1, all("pm_purorderbill").size());
        assertEquals("A", bill("scp_replenishreq", 8001).getString("orderstatus"));
        assertEquals("B", bill("scp_replenishreq", 8002).getString("orderstatus"));
        assertEquals("x", row(bill("scp_replenishreq", 8002), "entryentity").getString("ordernum"));
        assertEquals("A", bill("scp_replenishreq", 8003).getString("orderstatus"));
    }

    /** Cloud ERP: one order for the batch, its number on every requirement; deleting it twice fails the second time, which keeps RR-2 as it was. */
    @Test
    void cloudErpOrderCreateAndDelete() {
        // With the xk channel, both requirements are audited and 8001 is unaudited, then 8002 is
        // unaudited in an extra step.
        String printed = run("{'params':{'jointchannels':'xk'},'data':{" + REQS + "},"
                + String.format(STEPS, ",{'handle':'replenishrequnaudit','entity':'scp_replenishreq','ids':[8002]}"));
        assertTrue(printed.contains("{\"action\":\"doAddPurchaseOrder_VMI\""), printed);
        // The order number P1 is written on 8002's row and is later the number named in the delete
        // request.
        assertEquals("P1", row(bill("scp_replenishreq", 8002), "entryentity").getString("ordernum"));
        assertTrue(printed.contains("\"Numbers\":[\"P1\"]"), printed);
        assertEquals("A", bill("scp_replenishreq", 8001).getString("orderstatus"));
        assertEquals("B", bill("scp_replenishreq", 8002).getString("orderstatus"));
    }
}
