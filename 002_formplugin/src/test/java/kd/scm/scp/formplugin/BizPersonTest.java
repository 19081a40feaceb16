package kd.scm.scp.formplugin;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.run;
import static kd.scm.scp.service.ScriptRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Business persons, enabled and disabled by the partner's administrator, their user picked and changed; the business filter. */
class BizPersonTest {

    /**
     * The supplier id is the partner id minus 100, matching bd_supplier 300 → 400 and 301 → 401.
     * Every person's user is 1001.
     */
    private static String person(int id, int partner) {
        return "{'id':" + id + ",'name':'P" + id + "','enable':'1','user':{'id':1001,'$entity':'bos_user'},"
                + "'supplier':{'id':" + (partner - 100) + ",'bizpartner':{'id':" + partner + "}},'bizpartner':{'id':" + partner + "}}";
    }

    @Test
    void administratorDisablesPartnersPersonsAndTheUserPickOffersThePartnersUsers() {
        // User 1002 is the administrator of partner 400 (isadmin '1'). Step numbers count from 1
        // in the order of the steps array: 3 is the first disable, 6 the second, 8 the user pick,
        // 9 the supplier pick, 10 the VMI list. Only order 5001 carries the business type the VMI
        // filter keeps.
        String printed = run("{'user':{'id':1002,'org':100},'data':{'bos_bizpartneruser':["
                + "{'id':9001,'user':{'id':1001},'bizpartner':{'id':400},'isadmin':'0'},{'id':9002,'user':{'id':1002},'bizpartner':{'id':400},'isadmin':'1'}],"
                + "'bos_user':[{'id':1001,'name':'Ann','phone':'111'},{'id':1003,'name':'Bob','phone':'333'},{'id':1004,'name':'Zed','phone':'444'}],"
                + "'pur_supuser':[{'bizpartner':{'id':400},'user':{'id':1003,'phone':'333'}},{'bizpartner':{'id':401},'user':{'id':1004,'phone':'444'}}],"
                + "'bd_supplier':[{'id':300,'bizpartner':{'id':400}},{'id':301,'bizpartner':{'id':401}}],"
                + "'scp_bizperson':[" + person(9101, 400) + "," + person(9102, 400) + "," + person(9103, 401) + "],"
                + "'scp_order':[{'id':5001,'billno':'PO-VMI','billstatus':'C','businesstype':{'id':688852433954466816},'supplier':{'id':300,'bizpartner':{'id':400}}},"
                + "{'id':5002,'billno':'PO-STD','billstatus':'C','businesstype':{'id':1},'supplier':{'id':300,'bizpartner':{'id':400}}}]},"
                + "'steps':[{'open':'scp_bizperson','list':true,'params':{'isPurchaser':'true'}},{'select':'list','ids':[9101,9103]},"
                + "{'click':'tbldisable','operation':'disable'},{'open':'scp_bizperson','list':true},{'select':'list','ids':[9101,9102]},"
                + "{'click':'tbldisable','operation':'disable'},{'open':'scp_bizperson'},{'f7':'user','value':1003},{'f7':'supplier'},"
                + "{'open':'scp_order','list':true,'params':{'menuType':'VMI'}}]}");
        // a person of a partner the user does not administer stops the whole disable
        assertTrue(step(printed, 3).contains("message: 您不是供应商管理员，不允许启用/禁用协同业务员") && !step(printed, 3).contains("success"), printed);
        // The selection mixed 9103 of partner 401 with 9101, so neither was disabled by that step.
        assertEquals("1", bill("scp_bizperson", 9103).getString("enable"));
        // the partner's own list, and its persons disabled
        assertTrue(step(printed, 4).contains("list scp_bizperson: [9101,9102]"), printed);
        // 9101 is disabled by the second selection, which holds only partner 400's persons.
        assertEquals("0", bill("scp_bizperson", 9101).getString("enable"));
        // on a new person the pick lists the users bound to the partner alone, and the picked user fills the person's contact
        assertTrue(step(printed, 8).contains("list bos_user: [1003]") && step(printed, 8).contains("phone = 333"), printed);
        // and the supplier pick lists the partner's suppliers alone
        assertTrue(step(printed, 9).contains("list bd_supplier: [300]"), printed);
        // the business filter narrows a list opened from the VMI menu to VMI bills
        assertTrue(step(printed, 10).contains("list scp_order: [\"5001 PO-VMI C\"]"), printed);
    }
}
