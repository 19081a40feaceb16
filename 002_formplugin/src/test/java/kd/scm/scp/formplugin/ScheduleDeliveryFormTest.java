package kd.scm.scp.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import host.Launcher;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Issue 12: delivery schedules and their matching to orders, run through their forms as the start runs them. */
class ScheduleDeliveryFormTest {
    private static final String USER = "'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],";

    private static String run(String script) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launcher(new PrintStream(out, true, StandardCharsets.UTF_8)).run(("{" + USER + script + "}").replace('\'', '"'));
        return out.toString(StandardCharsets.UTF_8);
    }

    private static DynamicObject row(long bill, int index) {
        return Store.load("scp_scheduledelivery", bill).getDynamicObjectCollection("materialentry").get(index);
    }

    /** A schedule row of material 700 (unit and base unit 10 unless given) due on 2027-01-10; srcbillid/srcentryid name its order. */
    private static String schedule(long id, String... rows) {
        return "{'id':" + id + ",'billno':'DS-" + id % 10 + "','billstatus':'C','org':{'id':100},'supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'materialentry':[" + String.join(",", rows) + "]}";
    }

    private static String line(long id, String status, int qty, String more) {
        return "{'id':" + id + ",'seq':" + id % 10 + ",'material':{'id':700},'unit':{'id':10},'basicunit':{'id':10},'qty':" + qty
                + ",'deliverydate':'2027-01-10','promisestatus':'" + status + "','entrystatus':'A','promiseqty':0,'sumoutstockqty':0," + more + "}";
    }

    @Test
    void supplierFeedsBackAndConfirmsThePromise() {
        String printed = run("'bd_measureunitconv':[{'id':1,'material':{'id':700},'srcunit':{'id':11},'desunit':{'id':10},'numerator':10,'denominator':1}],"
                + "'scp_scheduledelivery':[" + schedule(7001, line(7101, "B", 2, "'promiseqty':2,'promisedate':'2027-01-10'"),
                        line(7102, "A", 5, "'srcbillid':''"), line(7103, "A", 4, "'unit':{'id':11}"), line(7104, "A", 3, "'srcbillid':''")) + "]},"
                + "'steps':[{'open':'scp_scheduledelivery','pk':7001},{'select':'materialentry','rows':[1,2]},{'click':'barfeedback'},"
                + "{'set':'promiseqty','value':0},{'click':'barconfirm'},"
                + "{'set':'promiseqty','value':5,'row':1},{'set':'promiseqty','value':3,'row':2},{'click':'barconfirm'}]");
        // feedback focuses the first row open to it; a ticked row without a promise is refused
        assertTrue(printed.contains("第（2）行确认数量和确认到货日期不能为空。"), printed);
        // the promise of 3 boxes is 30 in the base unit and misses the schedule (D); the row that meets it is confirmed
        assertEquals("30", row(7001, 2).getBigDecimal("promisebasicqty").stripTrailingZeros().toPlainString());
        assertEquals("D", row(7001, 2).getString("promisestatus"));
        assertEquals(Boolean.TRUE, row(7001, 1).get("ismeets"));
        // a row not ticked loses the promise that feedback filled in
        assertEquals(0, row(7001, 3).getBigDecimal("promiseqty").signum());
        assertEquals("A", row(7001, 3).getString("promisestatus"));
    }

    @Test
    void theObsoleteLayoutsShowTheirTip() {
        String printed = run("'scp_deliveryschedule':[{'id':7001,'billno':'DS-1','billstatus':'C'}]},"
                + "'steps':[{'open':'scp_deliveryschedule','pk':7001},{'close':true},{'open':'scp_deliveryschedule','list':true}]");
        String tip = "tip: 本表单属于布局，无法承载完整的表单功能，已迁移至【交货计划】菜单。";
        assertEquals(2, printed.split(tip, -1).length - 1, printed);
    }
}
