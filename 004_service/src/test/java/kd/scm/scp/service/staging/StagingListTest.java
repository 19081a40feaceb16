/*
 * Runs a scripted session through ScriptRun.run and checks the printed text for the to-do ids that
 * the staging list service gives for orders and checks. script builds one user, a link from that
 * user to business partner 400, six orders, four checks, and two steps that call getOrderTodoInfos
 * and then getCheckTodoInfos. bill builds each bill's text. The two tests differ only in the
 * user's permitted orgs.
 */
package kd.scm.scp.service.staging;

import static kd.scm.scp.service.ScriptRun.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The workbench to-do ids of orders and checks. */
class StagingListTest {
    /**
     * Ten days back, in ISO yyyy-MM-dd form, so the recent bills stay recent whenever the test
     * runs.
     */
    private static final String NEW = LocalDate.now().minusDays(10).toString();
    /**
     * Four months back; order 5003 carries this date and must not be listed.
     */
    private static final String OLD = LocalDate.now().minusMonths(4).toString();
    /**
     * Partner 400 is the one the script's bos_bizpartneruser row links to user 1001.
     */
    private static final String SUPPLIER = "'supplier':{'id':300,'bizpartner':{'id':400}}";

    /**
     * more is spliced in as raw text between billstatus and billdate, so it must be
     * comma-separated pairs without braces, for example "'cfmstatus':'A','logstatus':''".
     */
    private static String bill(long id, String billstatus, String more, String date, long org, String supplier) {
        return String.format("{'id':%d,'billstatus':'%s',%s,'billdate':'%s','org':{'id':%d},%s}", id, billstatus, more, date, org, supplier);
    }

    private static String script(String orgs) {
        // Partner 401 has no user link, so order 5005, which uses this supplier, is left out.
        String other = "'supplier':{'id':301,'bizpartner':{'id':401}}";
        return "{'user':{'id':1001,'org':100,'orgs':" + orgs + "},'data':{'bos_bizpartneruser':[{'id':1,'user':{'id':1001},'bizpartner':{'id':400}}],"
                + "'scp_order':[" + bill(5001, "C", "'cfmstatus':'A','logstatus':''", NEW, 100, SUPPLIER) + ","
                + bill(5002, "C", "'cfmstatus':'B','logstatus':'B'", NEW, 100, SUPPLIER) + ","
                + bill(5003, "C", "'cfmstatus':'A','logstatus':'A'", OLD, 100, SUPPLIER) + ","
                + bill(5004, "C", "'cfmstatus':'A','logstatus':'A'", NEW, 200, SUPPLIER) + ","
                + bill(5005, "C", "'cfmstatus':'A','logstatus':'A'", NEW, 100, other) + ","
                + bill(5006, "B", "'cfmstatus':'A','logstatus':'A'", NEW, 100, SUPPLIER) + "],"
                + "'scp_check':[" + bill(6001, "C", "'cfmstatus':'A','origin':'2','invstatus':'A'", NEW, 100, SUPPLIER) + ","
                + bill(6002, "C", "'cfmstatus':'A','origin':'1','invstatus':'A'", NEW, 100, SUPPLIER) + ","
                + bill(6003, "C", "'cfmstatus':'B','origin':'1','invstatus':'A'", NEW, 100, SUPPLIER) + ","
                + bill(6004, "C", "'cfmstatus':'B','origin':'1','invstatus':'C'", NEW, 100, SUPPLIER) + "]},"
                + "'steps':[{'service':'IScpStagingListService','method':'getOrderTodoInfos'},"
                + "{'service':'IScpStagingListService','method':'getCheckTodoInfos'}]}";
    }

    @Test
    void todoIdsOfOrdersAndChecks() {
        // Only org 100 is permitted here, which drops order 5004 in org 200; 5006 is dropped for
        // its billstatus B.
        String printed = run(script("[100]"));
        // audited bills of the user's partners in permitted orgs of the last three months only
        assertTrue(printed.contains("result: {\"unSend\":[5002],\"unConfirm\":[5001]}"), printed);
        // 6001 (cfmstatus A, origin 2) is listed under unConfirm and 6003 (cfmstatus B, invstatus
        // A) under unInvioce; 6002 (cfmstatus A, origin 1) and 6004 (invstatus C) appear in
        // neither list.
        assertTrue(printed.contains("result: {\"unInvioce\":[6003],\"unConfirm\":[6001]}"), printed);
    }

    /** A user with no permitted org sees nothing. */
    @Test
    void noPermittedOrgNoTodos() {
        String printed = run(script("[]"));
        // Both keys are still printed, each with an empty list.
        assertTrue(printed.contains("result: {\"unSend\":[],\"unConfirm\":[]}"), printed);
        assertTrue(printed.contains("result: {\"unInvioce\":[],\"unConfirm\":[]}"), printed);
    }
}
