// Stand-in for the vendor core module's reconciliation detail helper.
package kd.scm.sccore.business;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class CheckAvailableBasicQtyHelper {
    /** Return rows (negative quantity) keep the sign of their quantity on the unmatched quantity. */
    public static void assembleDetailBusinessDirect(Collection<DynamicObject> purDetailList) {
        for (DynamicObject row : purDetailList) {
            if (row.getBigDecimal("qty").signum() < 0 && row.getBigDecimal("unmatchqty").signum() > 0) {
                row.set("unmatchqty", row.getBigDecimal("unmatchqty").negate());
            }
        }
    }
}
