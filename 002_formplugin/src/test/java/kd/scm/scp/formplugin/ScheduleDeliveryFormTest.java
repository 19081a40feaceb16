package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Delivery schedules and their matching to orders, run through their forms as the start runs them. */
class ScheduleDeliveryFormTest {
    /**
     * This leaves the data object open. Each script adds its own data entries, then closes data
     * with "]}," before 'steps'.
     */
    private static final String USER = "'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],";

    private static String run(String script) {
        // Wraps user, data and steps into one script object.
        return ScriptRun.run("{" + USER + script + "}");
    }

    private static DynamicObject row(long bill, int index) {
        // Reads the stored bill, so it shows what the steps saved rather than the form's values.
        return Store.load("scp_scheduledelivery", bill).getDynamicObjectCollection("materialentry").get(index);
    }

    /** The delivery bill that the deliver opened. */
    private static DynamicObject opened(String printed) {
        // find() takes the first delivery bill opened in edit status; later ones are ignored.
        Matcher made = Pattern.compile("form: \\{\"formId\":\"scp_saloutstock\",\"pk\":(\\d+),\"status\":\"EDIT\"").matcher(printed);
        assertTrue(made.find(), printed);
        return Store.load("scp_saloutstock", Long.valueOf(made.group(1)));
    }

    /** The order and quantity of each row of the delivery bill that the deliver opened. */
    private static String deliveredOrders(String printed) {
        StringBuilder rows = new StringBuilder();
        // stripTrailingZeros prints 6.00 as "6", so the result compares as plain text, e.g. "PO-1
        // 6;PO-2 6;".
        opened(printed).getDynamicObjectCollection("materialentry").forEach(r -> rows.append(r.getString("pobillno")).append(' ')
                .append(r.getBigDecimal("qty").stripTrailingZeros().toPlainString()).append(';'));
        return rows.toString();
    }

    private static String schedule(long id, String... rows) {
        // The billno takes the last digit of the id, e.g. 3000007003 gives DS-3.
        return "{'id':" + id + ",'billno':'DS-" + id % 10 + "','billstatus':'C','org':{'id':100},'supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'materialentry':[" + String.join(",", rows) + "]}";
    }

    /** A schedule row of material 700 (unit and base unit 10 unless given) due on 2027-01-10, promised in full when confirmed (B). */
    private static String line(long id, String status, int qty, String more) {
        // Only a confirmed row (B) starts with a promise, equal to its quantity.
        int promised = "B".equals(status) ? qty : 0;
        // Keys in more come after the defaults, so 'seq' or 'unit' given there repeats one. The
        // tests rely on the later value (row 7103 in unit 11).
        return "{'id':" + id + ",'seq':" + id % 10 + ",'material':{'id':700},'unit':{'id':10},'basicunit':{'id':10},'entryrcvorg':{'id':100},'qty':" + qty
                + ",'deliverydate':'2027-01-10','promisestatus':'" + status + "','entrystatus':'A','promiseqty':" + promised + ",'promisebasicqty':"
                + promised + ",'sumoutstockqty':0,'relateoutstockbasicqty':0,'srcbillid':''," + more + "}";
    }

    @Test
    void supplierFeedsBackAndConfirmsThePromise() {
        // Unit 11 converts to unit 10 at 10/1, so a promise of 3 becomes 30 base. Delivery 6001
        // points at row 7101, which the hyperlink on row 0 lists.
        String printed = run("'scp_saloutstock':[{'id':6001,'billno':'SO-1','billstatus':'C','supplier':{'id':300,'bizpartner':{'id':400}},"
                + "'materialentry':[{'id':6101,'qty':2,'dsentryid':'7101'}]}],"
                + "'bd_measureunitconv':[{'id':1,'material':{'id':700},'srcunit':{'id':11},'desunit':{'id':10},'numerator':10,'denominator':1}],"
                + "'scp_scheduledelivery':[" + schedule(7001, line(7101, "B", 2, "'seq':1"),
                        line(7102, "A", 5, "'seq':2"), line(7103, "A", 4, "'unit':{'id':11}"), line(7104, "A", 3, "'seq':4")) + "]},"
                + "'steps':[{'open':'scp_scheduledelivery','pk':7001},{'select':'materialentry','rows':[1,2]},{'click':'barfeedback'},"
                + "{'set':'promiseqty','value':0},{'click':'barconfirm'},"
                + "{'set':'promiseqty','value':5,'row':1},{'set':'promiseqty','value':3,'row':2},{'click':'barconfirm'},"
                + "{'hyperlink':'relateoutstockqty','row':0,'grid':'materialentry'}]");
        // feedback fills in the promise of rows that hold none yet; a ticked row without a promise is refused
        assertTrue(printed.contains("第（2）行确认数量和确认到货日期不能为空。"), printed);
        // the promise of 3 boxes is 30 in the base unit and misses the schedule (D); the row that meets it is confirmed
        assertEquals("30", row(7001, 2).getBigDecimal("promisebasicqty").stripTrailingZeros().toPlainString());
        // 30 base against the row's 4 units (40 base) falls short, giving D.
        assertEquals("D", row(7001, 2).getString("promisestatus"));
        assertEquals("B", row(7001, 1).getString("promisestatus"));
        // a row not ticked loses the promise that feedback filled in
        assertEquals(0, row(7001, 3).getBigDecimal("promiseqty").signum());
        assertEquals("A", row(7001, 3).getString("promisestatus"));
        // the delivered quantity of a row lists the delivery bills made from it
        assertTrue(printed.contains("list scp_saloutstock: [\"6001 SO-1 C\"]"), printed);
    }

    private static String order(long id, long row, int qty, int delivered) {
        // The audit day comes from the last digit of the id. delivered fills all the delivered
        // fields, so qty − delivered is what is left.
        return "{'id':" + id + ",'billno':'PO-" + id % 10 + "','billstatus':'C','cfmstatus':'B','auditdate':'2026-11-0" + id % 10 + "',"
                + "'supplier':{'id':300,'bizpartner':{'id':400}},'materialentry':[{'id':" + row + ",'material':{'id':700},'unit':{'id':10},"
                + "'basicunit':{'id':10},'entrystatus':'A','qty':" + qty + ",'basicqty':" + qty + ",'relateoutstockqty':" + delivered
                + ",'relateoutstockbaseqty':" + delivered + ",'sumoutstockbaseqty':" + delivered + ",'sumrefundqty':0,'sumrefundbaseqty':0}]}";
    }

    private static String source(long order, long row) {
        // Links a schedule row to an order row; the ids are given as strings.
        return "'srcbillid':'" + order + "','srcentryid':'" + row + "','srcbillno':'PO-" + order % 10 + "'";
    }

    @Test
    void deliverPushesTheConfirmedRowsOfAnOrderOrOpensTheMatchForm() {
        String deliver = "{'click':'bardeliver','operation':'deliver','view':'scp_scheduledelivery'}";
        // 7102 is unconfirmed (A). 7101 delivers 5 of PO-1, and delivering it again finds the
        // draft, answered "no". PO-2 has 6 of 6 delivered. The rows of 3000007003 have no source,
        // so they open the match form.
        String printed = run("'scp_order':[" + order(5001, 5101, 10, 0) + "," + order(5002, 5201, 6, 6) + "],'scp_scheduledelivery':["
                + schedule(7001, line(7101, "B", 5, source(5001, 5101)), line(7102, "A", 3, source(5001, 5101))) + ","
                + schedule(7002, line(7201, "B", 2, source(5002, 5201))) + ","
                + schedule(3000007003L, line(3000007301L, "B", 3, "'seq':1"), line(3000007302L, "B", 2, "'seq':2")) + "]},"
                + "'steps':[{'open':'scp_scheduledelivery','pk':7001},{'select':'materialentry','rows':[1]}," + deliver + ","
                + "{'select':'materialentry','rows':[0]}," + deliver + ",{'select':'materialentry','rows':[0],'view':'scp_scheduledelivery'}," + deliver
                + ",{'answer':'closed','action':'deliveryPushEdit','data':'no'},{'close':true,'view':'scp_scheduledelivery'},"
                + "{'open':'scp_scheduledelivery','pk':7002},{'select':'materialentry','rows':[0]}," + deliver + ",{'close':true},"
                + "{'open':'scp_scheduledelivery','pk':3000007003},{'select':'materialentry','rows':[0,1]}," + deliver + "]");
        // a row the supplier has not confirmed is refused
        assertTrue(printed.contains("Warning: 确认状态不是供应商已确认，无法执行发货。"), printed);
        // a confirmed row of an order becomes a delivery bill, which opens; delivering it again offers that draft
        DynamicObject delivered = opened(printed).getDynamicObjectCollection("materialentry").get(0);
        assertEquals("5 7101 PO-1", delivered.getBigDecimal("qty").stripTrailingZeros().toPlainString() + " " + delivered.get("dsentryid") + " "
                + delivered.get("pobillno"));
        assertTrue(printed.contains("\"params\":{\"message\":\"订单PO-1已存在草稿状态的发货单，请及时处理。"), printed);
        // an order that has nothing left to deliver stops the deliver
        assertTrue(printed.contains("tip: 你选择的数据已全部生成发货单或确认发货，请发货查询后处理。"), printed);
        // rows with no order go to the match form
        assertTrue(printed.contains("\"params\":{\"matchdeliverentryids\":\"[3000007301,3000007302]\"}"), printed);
    }

    @Test
    void scheduleRowsMatchedToOrdersAreDelivered() {
        // In order() 'B' appears only as cfmstatus, so this replace makes PO-2 unconfirmed and
        // leaves the other statuses alone.
        String orders = order(3000005001L, 3000005101L, 10, 0) + "," + order(3000005002L, 3000005201L, 6, 0).replace("'B'", "'A'");
        String deliver = "{'select':'materialentry','rows':[0],'view':'scp_scheduledelivery'},"
                + "{'click':'bardeliver','operation':'deliver','view':'scp_scheduledelivery'}";
        // The schedule needs 12, and the orders have 10 and 6. A match of 5 is refused and 6 + 6
        // is accepted. The first confirmdeliver asks to confirm PO-2, and after Yes the second one
        // delivers.
        String printed = run("'scp_order':[" + orders + "],"
                + "'scp_scheduledelivery':[" + schedule(3000007001L, line(3000007101L, "B", 12, "'seq':1")) + "]},"
                + "'steps':[{'open':'scp_scheduledelivery','pk':3000007001}," + deliver + ",{'click':'matchorder'},"
                + "{'select':'entryentity1','rows':[0]},{'click':'modifymatch'},{'set':'matchorderbasicqty3','value':5,'row':0},{'click':'confirmmatch'},"
                + "{'set':'matchorderbasicqty3','value':6,'row':0},{'set':'matchorderbasicqty3','value':6,'row':1},{'click':'confirmmatch'},"
                + "{'click':'confirmdeliver'},{'answer':'Yes'},{'click':'confirmdeliver'}," + deliver + "]");
        // an edited match must add up to the quantity to deliver
        assertTrue(printed.contains("matchorderbasicqty3的累计值必须等于currencydeliverbasicqty2。"), printed);
        // the unconfirmed order is agreed first, then one delivery bill delivers 6 of each order and opens
        assertTrue(printed.contains("订单编号如下：PO-2 [YesNo, callback confirmOrderStatus]"), printed);
        assertEquals("B", Store.load("scp_order", 3000005002L).getString("cfmstatus"));
        assertEquals("PO-1 6;PO-2 6;", deliveredOrders(printed));
        // closing the match form released the schedule row: a new deliver opens it again
        assertEquals(3, printed.split("\"formId\":\"scp_schedulematchdelivery\"", -1).length, printed);
    }

    @Test
    void openMatchFormsShareTheOrdersWithoutClaimingARowTwice() {
        // (ids of their own: the forms left open keep their rows locked and their orders claimed in this process)
        String orders = order(4000005001L, 4000005101L, 10, 0) + "," + order(4000005002L, 4000005201L, 6, 0);
        // The schedules need 12, 4 and 6; the orders hold 10 and 6. The first form claims 10 + 2,
        // leaving 4 of PO-2 for the others.
        String printed = run("'scp_order':[" + orders + "],'scp_scheduledelivery':[" + schedule(4000007001L, line(4000007101L, "B", 12, "'seq':1")) + ","
                + schedule(4000007002L, line(4000007201L, "B", 4, "'seq':1")) + "," + schedule(4000007003L, line(4000007301L, "B", 6, "'seq':1")) + "]},"
                + "'steps':[" + matchForm(4000007001L) + "," + matchForm(4000007002L) + ",{'select':'entryentity1','rows':[0]},{'click':'modifymatch'},"
                + "{'set':'matchorderbasicqty3','value':6,'row':1},{'click':'confirmmatch'},{'click':'previewschedule'},{'close':true},{'answer':'Yes'}," + matchForm(4000007003L) + ",{'click':'confirmdeliver'}]");
        // the first form holds 10 of PO-1 and 2 of PO-2; the second, confirmed and previewed again, gave its 4 of PO-2 back once
        assertEquals("PO-2 4;", deliveredOrders(printed), printed);
        // editing its match, the second form may take no more of PO-2 than the 4 the first form left free
        assertTrue(printed.contains("matchorderbasicqty3[1] = 4"), printed);
    }

    private static String matchForm(long schedule) {
        // Opens the schedule, ticks row 0, delivers and opens the order match.
        return "{'open':'scp_scheduledelivery','pk':" + schedule + "},{'select':'materialentry','rows':[0]},"
                + "{'click':'bardeliver','operation':'deliver'},{'click':'matchorder'}";
    }

    @Test
    void theObsoleteLayoutsShowTheirTip() {
        String printed = run("'scp_deliveryschedule':[{'id':7001,'billno':'DS-1','billstatus':'C'}]},"
                + "'steps':[{'open':'scp_deliveryschedule','pk':7001},{'close':true},{'open':'scp_deliveryschedule','list':true}]");
        String tip = "tip: 本表单属于布局，无法承载完整的表单功能，已迁移至【交货计划】菜单。";
        // The −1 limit keeps trailing empty parts, so a tip ending the output is still counted.
        // Part count − 1 gives 2: one tip for the form, one for the list.
        assertEquals(2, printed.split(tip, -1).length - 1, printed);
    }
}
