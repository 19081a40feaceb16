/*
 * Runs one script of four steps, each an operation on its own bill type, and reads the printed
 * result of each step: which bill ids passed, and the error or warning texts of the refused ones.
 * The replenishment submit is also checked a second way, by loading both requests from the store
 * and comparing their bill status.
 */
package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Acceptance application save, problem notice and quality rectification feedback, replenishment submit. */
class OtherValidatorsTest {
    @Test
    void validatorsRefuseTheBillsAtFault() {
        // Acceptance 8001 fails only on row 8013, which has neither a tax amount nor a present
        // flag; row 8012 lacks both amount and note but is marked present. Problem notice 8101 is
        // in bill status B and 8102's only row has feedback status B, while 8103 passes with its
        // second row still in A.
        String printed = ScriptRun.run("{'data':{'scp_accept_apply':["
                + "{'id':8001,'tarbilltype':'2','materialentry':[{'id':8011,'taxamount':10,'note':'ok'},{'id':8012,'ispresent':true},{'id':8013,'note':'x'}]},"
                + "{'id':8002,'tarbilltype':'2','materialentry':[{'id':8021,'taxamount':5,'note':'ok'}]}],"
                + "'scp_problemnotice':[{'id':8101,'billstatus':'B','materialentry':[{'id':8111,'feedbackstatus':'A'}]},"
                + "{'id':8102,'billstatus':'C','materialentry':[{'id':8121,'feedbackstatus':'B'}]},"
                + "{'id':8103,'billstatus':'C','materialentry':[{'id':8131,'feedbackstatus':'B'},{'id':8132,'feedbackstatus':'A'}]}],"
                + "'scp_qualityrectific':[{'id':8201,'icastatus':'A','rectmentry':[{'id':8211,'tmsource':'1','describe':'sorted'}]},"
                + "{'id':8202,'icastatus':'B','rectmentry':[{'id':8221,'tmsource':'1'},{'id':8222,'tmsource':'2'}]},"
                + "{'id':8203,'pcastatus':'A','recfmentry':[{'id':8231,'fmsource':'1','fmdescribe':'jig'}]},"
                + "{'id':8204,'verifystatus':'A','receventry':[{'id':8241,'evsource':'1'}]}],"
                + "'scp_replenishreq':[{'id':8301,'entryentity':[{'id':8311,'qty':10,'confirmqty':4,'orderedqty':5}]},"
                + "{'id':8302,'billstatus':'A','entryentity':[{'id':8321,'qty':10,'confirmqty':6,'orderedqty':5,'material':{'id':701,'name':'nut'}}]}]},"
                + "'steps':[{'operate':'save','entity':'scp_accept_apply','ids':[8001,8002]},"
                + "{'operate':'feedback','entity':'scp_problemnotice','ids':[8101,8102,8103]},"
                + "{'operate':'comfirmfeedback','entity':'scp_qualityrectific','ids':[8201,8202,8203,8204]},"
                + "{'operate':'submit','entity':'scp_replenishreq','ids':[8301,8302]}]}");
        assertTrue(printed.contains("\"successPkIds\":[8002],\"messages\":[\"Error: 验收申请分录第3行，非赠品行价税合计和备注不能为空。\"]"), printed);
        assertTrue(printed.contains("\"successPkIds\":[8103],\"messages\":[\"Error: 单据状态为已审核才能反馈。\",\"Error: 反馈状态为待反馈才能反馈。\"]"), printed);
        // every bill's pending stage is checked; rows made by the purchaser need no description
        assertTrue(printed.contains("\"successPkIds\":[8201],\"messages\":[\"Error: ICP阶段第1行，临时措施(D3)措施描述不能为空。\","
                + "\"Error: PCA阶段，原因分析(D4)不能为空。\",\"Error: 验证阶段第1行，执行验证(D6)验证描述不能为空。\","
                + "\"Error: 验证阶段，预防措施(D7)不能为空。\"]"), printed);
        // 8301 and 8302 both have qty 10 with 5 already ordered and differ only in confirmqty, 4
        // against 6. Only the row with 6 draws this warning, which names the row and the material
        // name, and its bill stays in status A.
        assertTrue(printed.contains("Warning: 分录行1:nut确认数量超出可订货数量；"), printed);
        assertEquals("B", bill("scp_replenishreq", 8301).getString("billstatus"));
        assertEquals("A", bill("scp_replenishreq", 8302).getString("billstatus"));
    }
}
