/*
 * Runs the check scheme's "default" operation on two schemes while a third is the current default,
 * and reads back the stored flags.
 */
package kd.scm.scp.opplugin;

import kd.scm.scp.service.ScriptRun;

import static kd.scm.scp.service.ScriptRun.bill;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The "default" operation of the check scheme. */
class ChkSchemeDefaultTest {
    @Test
    void firstSelectedSchemeBecomesTheOnlyDefault() {
        // 3003 comes first in ids, so it alone ends as default; 3002 stays 0 and the earlier
        // default 3001 is cleared.
        ScriptRun.run("{'data':{'scp_chkscheme':[{'id':3001,'default':'1'},{'id':3002,'default':'0'},{'id':3003,'default':'0'}]},"
                + "'steps':[{'operate':'default','entity':'scp_chkscheme','ids':[3003,3002]}]}");
        assertEquals("0", bill("scp_chkscheme", 3001).getString("default"));
        assertEquals("0", bill("scp_chkscheme", 3002).getString("default"));
        assertEquals("1", bill("scp_chkscheme", 3003).getString("default"));
    }
}
