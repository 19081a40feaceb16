// Stand-in for the vendor module's exception trace: the host shows the warning.
package kd.scm.common.store;

import host.Host;

public class SRMStoreExceptionTraceHelper {
    public static void saveWarnData(Throwable e) {
        Host.show("warning", String.valueOf(e.getMessage()));
    }
}
