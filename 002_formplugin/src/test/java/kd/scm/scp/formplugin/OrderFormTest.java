package kd.scm.scp.formplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** The supplier's order form and list. */
class OrderFormTest {
    /**
     * The supplier id is the partner less 100. The single row's id is the bill id followed by 1,
     * so 5001 has row 50011.
     */
    private static String order(long id, String cfm, long partner) {
        return String.format("{'id':%d,'billno':'PO-%d','billstatus':'C','cfmstatus':'%s','org':{'id':100},'rcvorg':{'id':110},"
                + "'supplier':{'id':%d,'bizpartner':{'id':%d}},'materialentry':[{'id':%d1,'material':{'id':700},'qty':3}]}", id, id % 10, cfm, partner - 100, partner, id);
    }

    @Test
    void orderButtonsFollowTheConfirmStatusAndTheListShowsThePartnersOrders() {
        // 5001 awaits confirmation (A), 5002 is confirmed (B), and 5003 belongs to partner 401.
        String script = "{'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
                + "'scp_order':[" + order(5001, "A", 400) + "," + order(5002, "B", 400) + "," + order(5003, "B", 401) + "]},"
                + "'steps':[{'open':'scp_order','pk':5001},{'close':true},{'open':'scp_order','pk':5002},{'close':true},"
                + "{'open':'scp_order','list':true}]}";
        String printed = ScriptRun.run(script);
        // Steps 1–2 view 5001 and steps 3–4 view 5002, so the output is cut at those markers. A
        // missing marker makes indexOf return -1, and substring then throws.
        String unconfirmed = printed.substring(0, printed.indexOf("== step 3"));
        String confirmed = printed.substring(printed.indexOf("== step 3"), printed.indexOf("== step 5"));
        // an order awaiting the supplier can be confirmed or rejected, a confirmed one only unconfirmed
        assertTrue(unconfirmed.contains("enable: true [bar_confirm]") && unconfirmed.contains("enable: false [bar_unconfirm]"), printed);
        assertTrue(confirmed.contains("enable: false [bar_confirm]") && confirmed.contains("enable: true [bar_unconfirm]"), printed);
        // the list shows the orders of the user's partner alone
        assertTrue(printed.contains("list scp_order: [\"5001 PO-1 C\",\"5002 PO-2 C\"]"), printed);
    }

    @Test
    void closedOrdersRefuseAndPushesMakeOrOpenDeliveryBills() {
        // This replaces the closing "'qty':3}]" to add two rows. Row 50012 has 2 ordered, 1
        // already out, at price 5. Row 50013 has all 4 on delivery bills and none refunded.
        String threeRows = order(5001, "A", 400).replace("'qty':3}]", "'qty':3},{'id':50012,'material':{'id':701},'qty':2,'sumoutstockqty':1,'price':5},"
                + "{'id':50013,'material':{'id':702},'qty':4,'relateoutstockqty':4,'sumrefundqty':0}]");
        // 5003 becomes 'D', the closed order. Draft bill 6001 sources row 50021, the single row of
        // 5002, so pushing 5002 offers 6001. The person's orgs 100 and 110 match the orders' org
        // and rcvorg.
        String printed = ScriptRun.run("{" + SupplierData.USER + "'data':{" + SupplierData.PARTNER + "'scp_bizperson':[{'id':9601,'user':{'id':1001},'enable':'1','purorgscope':{'id':100},'rcvorgscope':{'id':110}}],"
                + "'scp_order':[" + threeRows + ","
                + order(5002, "B", 400) + "," + order(5003, "A", 400).replace("'billstatus':'C'", "'billstatus':'D'") + "],"
                + "'scp_saloutstock':[{'id':6001,'billno':'SO-1','billstatus':'A','tarbilltype':'1','materialentry':[{'id':6101,'srcentryid':'50021','dsentryid':' '}]}]},"
                + "'steps':[{'open':'scp_order','pk':5003},{'operation':'confirm'},{'operation':'push2'},{'close':true},"
                + "{'open':'scp_order','pk':5002},{'operation':'push'},{'answer':'closed','action':'orderPushEdit','data':'enter'},{'close':true},{'close':true},"
                + "{'open':'scp_order','pk':5001},{'select':'materialentry','rows':[1]},{'operation':'push'},{'close':true},"
                + "{'select':'materialentry','rows':[0,2]},{'operation':'push'},{'close':true},{'operation':'saltrackdown'},{'close':true},{'close':true},"
                + "{'open':'scp_order','list':true},{'select':'list','ids':[5003]},{'operation':'uploadfile'},{'operation':'acceptapplypush'}]}");
        // a closed order is neither confirmed (nor agreed by a push) nor given attachments
        assertTrue(printed.contains("message: 已关闭的订单无法进行此操作"), printed);
        // The refused confirm leaves 5003 awaiting the supplier.
        assertEquals("A", bill("scp_order", 5003).getString("cfmstatus"));
        assertTrue(printed.contains("tip: 订单已关闭/已作废，不能上传附件。"), printed);
        // nor pushed to an acceptance apply
        assertTrue(printed.contains("operation cancelled: acceptapplypush"), printed);
        // a draft delivery bill of the order rows is offered instead of a new one, and opens on enter
        assertTrue(printed.contains("\"formId\":\"pbd_orderpushcmf\""), printed);
        assertTrue(printed.contains("\"formId\":\"scp_saloutstock\",\"pk\":6001,\"status\":\"VIEW\""), printed);
        // otherwise the order is agreed and a delivery bill made of each ticked row
        assertEquals("B", bill("scp_order", 5001).getString("cfmstatus"));
        // Only bills whose first row came from order 5001 count, which leaves out the draft 6001.
        List<DynamicObject> made = Store.all("scp_saloutstock").stream()
                .filter(d -> "5001".equals(d.getDynamicObjectCollection("materialentry").get(0).getString("srcbillid"))).collect(Collectors.toList());
        // There is one bill per push: row 50012 alone, then rows 50011 and 50013.
        assertEquals(2, made.size());
        // The first push's bill is expected first in Store.all.
        assertEquals(List.of("50012"), made.get(0).getDynamicObjectCollection("materialentry").stream()
                .map(r -> r.getString("srcentryid")).collect(Collectors.toList()));
        // a fully delivered row is left out
        assertEquals(List.of("50011"), made.get(1).getDynamicObjectCollection("materialentry").stream()
                .map(r -> r.getString("srcentryid")).collect(Collectors.toList()));
        // the row takes what is left to deliver, at the order's price
        DynamicObject pushed = made.get(0).getDynamicObjectCollection("materialentry").get(0);
        // What is left on 50012 is 2 − 1 = 1, and at price 5 the amount is 5.
        assertEquals("1 5", ScriptRun.num(pushed, "qty") + " " + ScriptRun.num(pushed, "amount"));
        // the track-down lists both to the business person of the order's purchase and receiving orgs
        String list = printed.substring(printed.indexOf("list scp_saloutstock: "));
        // The track-down's list starts with the first bill made and also holds the second.
        assertTrue(list.startsWith("list scp_saloutstock: [\"" + made.get(0).getPkValue() + " ")
                && list.contains("\",\"" + made.get(1).getPkValue() + " "), printed);
    }
}
