// Stand-in for the vendor module's line type helper.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class LineTypeUtil {
    /** Whether the row's line type is an acceptance line. */
    public static boolean isLineTypeacceptance(DynamicObject row) {
        DynamicObject lineType = row.getDynamicObject("linetype");
        return lineType != null && lineType.getBoolean("acceptance");
    }
}
