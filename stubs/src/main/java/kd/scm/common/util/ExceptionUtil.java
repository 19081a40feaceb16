// Stand-in for the vendor module's exception helpers.
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {
    public static String getStackTrace(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }

    /** The messages of an operation, one per line. */
    public static String getErrorInfoDetails(java.util.List<? extends kd.bos.entity.operate.result.IOperateInfo> infos) {
        StringBuilder b = new StringBuilder();
        for (kd.bos.entity.operate.result.IOperateInfo i : infos) {
            b.append(b.length() == 0 ? "" : "\n").append(i.getMessage());
        }
        return b.toString();
    }
}
