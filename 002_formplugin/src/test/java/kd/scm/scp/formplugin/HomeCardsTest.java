package kd.scm.scp.formplugin;

import static kd.scm.scp.service.ScriptRun.run;
import static kd.scm.scp.service.ScriptRun.step;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The home cards, charts of the last six months and the to-do tiles, for the user's supplier alone. */
class HomeCardsTest {

    /**
     * The bizpartner id is the supplier id plus 100, so supplier 300 maps to the user's partner
     * 400 and 301 maps to 401. Each order has one row carrying its whole tax amount.
     */
    private static String order(int id, String status, String confirm, String date, int supplier, int amount) {
        return "{'id':" + id + ",'billstatus':'" + status + "','cfmstatus':'" + confirm + "','logstatus':'B','billdate':'" + date
                + "','supplier':{'id':" + supplier + ",'bizpartner':{'id':" + (supplier + 100) + "}},'materialentry':[{'taxamount':" + amount + "}]}";
    }

    @Test
    void chartsAndTilesCountTheAuditedBillsOfTheUsersSupplier() {
        // Only 5001 (October, 10000) and 5002 (December, 5000) are audited and belong to the user.
        // 5003 is a draft and 5004 belongs to supplier 301. Step numbers count from the first
        // open.
        String printed = run("{'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
                + "'bd_supplier':[{'id':300,'bizpartner':{'id':400}},{'id':301,'bizpartner':{'id':401}}],"
                + "'scp_order':[" + order(5001, "C", "A", "2026-10-05", 300, 10000) + "," + order(5002, "C", "B", "2026-12-01", 300, 5000) + ","
                + order(5003, "A", "A", "2026-12-02", 300, 90000) + "," + order(5004, "C", "A", "2026-12-02", 301, 70000) + "],"
                + "'scp_invoice':[{'billstatus':'C','billdate':'2026-11-10','sumtaxamount':8000,'supplier':{'id':300}}],"
                + "'quo_message':[{'billstatus':'A','remark':'hello','supplier':{'id':300,'bizpartner':{'id':400}}},"
                + "{'billstatus':'A','remark':'other','supplier':{'id':301,'bizpartner':{'id':401}}}]},"
                + "'steps':[{'open':'scp_dealamountreport'},{'open':'scp_mydealreport'},{'open':'scp_myreceivereport'},"
                + "{'open':'scp_main_mob'},{'click':'scp_order'},{'open':'scp_notify'},{'click':'moremessage'}]}");
        // amounts in ten thousands, by month; the draft and the other supplier's order are left out
        assertTrue(step(printed, 1).contains("[\"2026-07\",\"2026-08\",\"2026-09\",\"2026-10\",\"2026-11\",\"2026-12\"],\"订单金额\":[0,0,0,1,0,0.5]"), printed);
        // The second chart counts the two orders, one in October and one in December. The third
        // shows the November invoice, 8000 / 10000 = 0.8.
        assertTrue(step(printed, 2).contains(":[0,0,0,1,0,1]") && step(printed, 3).contains(":[0,0,0,0,0.8,0]"), printed);
        // Only 5001 is audited, awaiting confirmation and the user's.
        assertTrue(step(printed, 4).contains("tobeconfirm = 1"), printed);
        // the tiles open their lists; the messages are the user's partner's alone, the more link opens their list
        assertTrue(step(printed, 5).contains("\"formId\":\"scp_order_m_list_uc\""), printed);
        // Of the two messages, only the one for partner 400 is added.
        assertTrue(step(printed, 6).contains("rows added: entryentity 1") && step(printed, 7).contains("\"list\":\"quo_message\""), printed);
    }
}
