// Stand-in for the vendor module's check of which outside ERP is configured: the script's "scmconfig" parameter (CQ, EAS or XK).
package kd.scm.common.util;

import host.Session;

public class ApiConfigUtil {
    private static boolean is(String name) {
        Object v = Session.params.get("scmconfig");
        return v != null && v.toString().equalsIgnoreCase(name);
    }

    public static boolean hasCQScmConfig() {
        return is("CQ");
    }

    public static boolean hasEASScmConfig() {
        return is("EAS");
    }

    public static boolean hasEASConfig() {
        return is("EAS");
    }

    public static boolean hasXKScmConfig() {
        return is("XK");
    }
}
