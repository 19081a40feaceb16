package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The delivery schedule's confirmpromise and deliver. */
class ScheduleDeliveryOperationTest {
    /**
     * The list-selection option names one entry row of one bill; the operation acts on the named
     * row and leaves the rest as they are.
     */
    private static String selected(long bill, long row) {
        return "{'bos_listselectedrowcollection':[{'primaryKeyValue':" + bill + ",'entryPrimaryKeyValue':" + row + "}]}";
    }

    /**
     * Every deliver step targets bill 7003 with one row, so each row gets its own result and
     * message.
     */
    private static String deliver(long row) {
        return ",{'operate':'deliver','entity':'scp_scheduledelivery','ids':[7003],'options':" + selected(7003, row) + "}";
    }

    @Test
    void confirmPromiseAndDeliver() {
        // Fields shared by the plan rows: all link to order row 5101, which has 12 ordered and 12
        // scheduled, and all carry the same scheduled date.
        String plan = "'srcbillid':5001,'srcentryid':5101,'promisestatus':'A','deliverydate':'2026-12-10',";
        // 7101 promises exactly its quantity and date. 7102 differs in date and is the selected
        // row. 7103 differs in quantity and is not selected. 7201 promises 3 on a row of 2. Of the
        // 7003 rows, 7301 has delivered 1 of 3; 7302, 7303 and 7304 each break one deliver rule.
        String printed = ScriptRun.run("{'data':{'scp_order':[{'id':5001,'cfmstatus':'A','materialentry':[{'id':5101,'qty':12,'scheduleqty':12}]}],"
                + "'scp_scheduledelivery':[{'id':7001,'materialentry':["
                + "{'id':7101," + plan + "'qty':6,'promiseqty':6,'promisedate':'2026-12-10'},"
                + "{'id':7102," + plan + "'qty':4,'promiseqty':4,'promisedate':'2026-12-15'},"
                + "{'id':7103," + plan + "'qty':2,'promiseqty':1,'promisedate':'2026-12-10'}]},"
                + "{'id':7002,'materialentry':[{'id':7201," + plan + "'qty':2,'promiseqty':3,'promisedate':'2026-12-10'}]},"
                + "{'id':7003,'materialentry':[{'id':7301,'entrystatus':'A','promisestatus':'B','promiseqty':3,'sumoutstockqty':1},"
                + "{'id':7302,'entrystatus':'B','promisestatus':'B'},{'id':7303,'entrystatus':'A','promisestatus':'A'},"
                + "{'id':7304,'entrystatus':'A','promisestatus':'B','promiseqty':3,'sumoutstockqty':3}]},"
                + "{'id':7004,'materialentry':[{'id':7401," + plan + "'qty':1,'promiseqty':1,'promisedate':'2026-12-11'}]}]},"
                + "'steps':[{'operate':'confirmpromise','entity':'scp_scheduledelivery','ids':[7004],'options':{'isOnlyValidator':'true'}},"
                + "{'operate':'confirmpromise','entity':'scp_scheduledelivery','ids':[7001],'options':" + selected(7001, 7102) + "},"
                + "{'operate':'confirmpromise','entity':'scp_scheduledelivery','ids':[7002]}"
                + deliver(7301) + deliver(7302) + deliver(7303) + deliver(7304) + "]}");
        // validate only: the bill passes and nothing is kept
        assertTrue(printed.contains("{\"success\":true,\"successPkIds\":[7004]}"), printed);
        // With isOnlyValidator, 7004 passes but the meets flag is never written.
        assertNull(row("scp_scheduledelivery", 7004, "materialentry", 0).get("ismeets"));
        // confirm: a row whose promise matches date and quantity meets the schedule; a selected row that does not is set D,
        // one not selected keeps its status; the order is agreed
        assertEquals(Boolean.TRUE, row("scp_scheduledelivery", 7001, "materialentry", 0).get("ismeets"));
        assertEquals("D", row("scp_scheduledelivery", 7001, "materialentry", 1).getString("promisestatus"));
        assertEquals("A", row("scp_scheduledelivery", 7001, "materialentry", 2).getString("promisestatus"));
        assertEquals("B", bill("scp_order", 5001).getString("cfmstatus"));
        // 3 promised on a row of 2 where the order line has no more room
        assertTrue(printed.contains("Error: 第1行，确认数量或者同一订单行汇总确认数量超过订单最大可交货数量。"), printed);
        // deliver: each selected row is checked for entry status, promise status and delivered quantity
        assertTrue(printed.contains("{\"success\":true,\"successPkIds\":[7003]}"), printed);
        // Row 7302, entry status B.
        assertTrue(printed.contains("Warning: 行状态不是正常，无法执行发货。"), printed);
        // Row 7303, promise status A.
        assertTrue(printed.contains("Warning: 确认状态不是供应商已确认，无法执行发货。"), printed);
        // Row 7304 has delivered 3 of its 3 promised, so nothing is left to deliver.
        assertTrue(printed.contains("Warning: 已发货数量小于确认数量时才能发货。"), printed);
    }
}
