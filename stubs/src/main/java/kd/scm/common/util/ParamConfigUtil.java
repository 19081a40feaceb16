// Stand-in for the vendor module's cached parameter switches: the script's parameter of that name, off when absent.
package kd.scm.common.util;

import host.Session;

public class ParamConfigUtil {
    public static boolean getCacheBooleanParamConfig(String key) {
        Object v = Session.params.get(key);
        return v != null && Boolean.parseBoolean(v.toString());
    }
}
