/*
 * Runs one scripted session for supplier user 1001 and checks both what its steps print and the
 * bills left behind. The session appeals a claim, lists the claim's versions, answers a problem
 * notice and a quality rectification, and then appeals a second claim. `step(printed, n)` counts
 * the script's steps from one, so the asserted indexes shift if a step is added or removed before
 * them. The `bos_bizpartneruser` row ties user 1001 to partner 400, which is the partner in
 * `SUPPLIER` on every seeded bill.
 */
package kd.scm.scp.formplugin;

import static kd.scm.scp.service.ScriptRun.bill;
import static kd.scm.scp.service.ScriptRun.run;
import static kd.scm.scp.service.ScriptRun.step;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The supplier's claim appeal with its versions, problem notice feedback and rectification feedback. */
class QualityFeedbackTest {
    private static final String SUPPLIER = "'supplier':{'id':300,'bizpartner':{'id':400}}";

    /**
     * Builds an audited claim bill with confirm status A, splicing `rows` in as raw `claimentity`
     * content. For example, `claim(8004, "CL-1", "2", 1, false, "")` gives version 1 of CL-1,
     * marked not current and with no rows.
     */
    private static String claim(int id, String no, String origin, int version, boolean current, String rows) {
        return "{'id':" + id + ",'billno':'" + no + "','billstatus':'C','origin':'" + origin + "','cfmstatus':'A','version':" + version
                + ",'versionstatus':" + current + "," + SUPPLIER + ",'claimentity':[" + rows + "]}";
    }

    @Test
    void supplierAppealsAClaimAndFeedsBackOnNoticesAndRectifications() {
        // Steps 1–3 tick two claims at once and must be refused. Steps 4–8 appeal 8001 alone with
        // a statement and a file. Step 10 lists its versions, the problem notice feedback follows,
        // and steps 16–22 work on the rectification. The last steps appeal 8003, which was seeded
        // with one buyer-side row.
        String printed = run("{'user':{'id':1001,'org':100},'data':{'bos_bizpartneruser':[{'id':9001,'user':{'id':1001},'bizpartner':{'id':400}}],"
                + "'scp_claim':[" + claim(8001, "CL-1", "2", 2, true, "") + "," + claim(8004, "CL-1", "2", 1, false, "") + ","
                + claim(8003, "CL-3", "1", 1, true, "{'claimexplain':'first','claimant':{'id':1009},'claimattachment':[]}") + "],"
                + "'scp_problemnotice':[{'id':8201,'billno':'PN-1','billstatus':'C'," + SUPPLIER + ",'materialentry':["
                + "{'feedbackstatus':'A','feedbackdesc':''},{'feedbackstatus':'B','feedbackdesc':'done'}]}],"
                + "'scp_qualityrectific':[{'id':8301,'billno':'QR-1','billstatus':'C','icastatus':'C','pcastatus':'A','verifystatus':'A',"
                + SUPPLIER + ",'recteamentry':[],'rectmentry':[],'reccauseentry':[{'casource':'1','suspiciousreason':'worn tool'},{'casource':'2','suspiciousreason':'buyer'}],"
                + "'recfmentry':[],'receventry':[],'recpmentry':[]}]},"
                + "'steps':[{'open':'scp_claim','list':true},{'select':'list','ids':[8001,8003]},{'operation':'claimexe'},"
                + "{'select':'list','ids':[8001]},{'operation':'claimexe'},{'set':'claimstatement','value':'we disagree'},"
                + "{'upload':'claimattr','files':[{'name':'proof.pdf','url':'http://files/proof.pdf','uid':'u1'}]},"
                + "{'operation':'submitclaimexe'},{'close':true},{'operation':'historyversion'},"
                + "{'open':'scp_problemnotice','list':true},{'select':'list','ids':[8201]},{'operation':'feedback'},"
                + "{'set':'feedbackdesc','value':'fixed','row':0},{'operation':'comfirmfeedback'},"
                + "{'open':'scp_qualityrectific','pk':8301},{'operation':'feedback'},{'operation':'comfirmfeedback'},"
                + "{'set':'fmdescribe','value':'new tool','row':0},{'operation':'comfirmfeedback'},"
                + "{'select':'reccauseentry','rows':[0,1]},{'operation':'deleteentry','options':{'entry':'reccauseentry'}},"
                + "{'open':'scp_claim','list':true},{'select':'list','ids':[8003]},{'operation':'claimexe'},{'set':'claimstatement','value':'again'},"
                + "{'operation':'submitclaimexe'}]}");
        // one claim at a time; the first appeal is added as the claim's row with its attachment and the user as claimant, for the buyer to answer
        assertTrue(step(printed, 3).contains("tip: 一次只能处理单个索赔单的申诉。") && !step(printed, 3).contains("form:"), printed);
        // Claim 8001 was seeded with confirm status A and no rows, so the status and the row read
        // below come only from the appeal.
        DynamicObject claim = bill("scp_claim", 8001);
        assertEquals("G", claim.getString("cfmstatus"));
        DynamicObjectCollection rows = claim.getDynamicObjectCollection("claimentity");
        assertEquals("we disagree", rows.get(rows.size() - 1).getString("claimexplain"));
        assertEquals(1, rows.get(rows.size() - 1).getDynamicObjectCollection("claimattachment").size());
        // The claimant is the scripted user, not anyone named in the seed.
        assertEquals(1001L, rows.get(rows.size() - 1).getLong("claimant.id"));
        // its versions, the current one first
        assertTrue(step(printed, 10).contains("list scp_claim: [\"8001 CL-1 C\",\"8004 CL-1 C\"]"), printed);
        // Row 0 was seeded with feedback status A and an empty description. Row 1 already had
        // feedback and is left as seeded.
        assertEquals("fixed", bill("scp_problemnotice", 8201).getDynamicObjectCollection("materialentry").get(0).getString("feedbackdesc"));
        // a permanent measure without its description is refused, then stored once described
        assertTrue(step(printed, 18).contains("(D5)"), printed);
        // `recfmentry` is seeded empty, so a row 0 exists here only once the feedback steps have
        // added it.
        assertEquals("new tool", bill("scp_qualityrectific", 8301).getDynamicObjectCollection("recfmentry").get(0).getString("fmdescribe"));
        // rows the buyer entered stay
        assertTrue(step(printed, 22).contains("tip: 只能删除创建来源为供应商的成员。") && !step(printed, 22).contains("rows deleted"), printed);
        // a later appeal is added after the claim's rows, which keep their claimant
        rows = bill("scp_claim", 8003).getDynamicObjectCollection("claimentity");
        // The two rows are joined into one string so that a failure shows both. The first row is
        // the seeded one (claimant 1009, "first") and the last is the scripted appeal (1001,
        // "again").
        assertEquals("1009 first, 1001 again", rows.get(0).getLong("claimant.id") + " " + rows.get(0).getString("claimexplain") + ", "
                + rows.get(rows.size() - 1).getLong("claimant.id") + " " + rows.get(rows.size() - 1).getString("claimexplain"), printed);
    }
}
