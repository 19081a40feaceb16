// Stand-in for the vendor module's parameter reads: the script's "params" (keys "<entity or app>.<key>", per organisation "<app>.<orgId>.<key>").
package kd.scm.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import host.Session;

public class ParamUtil {
    /** A bill parameter of an entity; null when the script sets none. */
    public static Object getBillParam(String entityNumber, String key) {
        return Session.params.get(entityNumber + "." + key);
    }

    /** An app parameter as a Boolean; false, the default, when the script sets none. */
    public static Boolean getBooleanParam(String appId, String key) {
        Object v = Session.params.get(appId + "." + key);
        return v != null && Boolean.valueOf(v.toString());
    }

    /** The app parameters set for one organisation. */
    public static Map<String, Object> getSysParameter(String appId, String orgId) {
        Map<String, Object> map = new HashMap<>();
        String prefix = appId + "." + orgId + ".";
        Session.params.forEach((k, v) -> {
            if (k.startsWith(prefix)) {
                map.put(k.substring(prefix.length()), v);
            }
        });
        return map;
    }

    /** A parameter's value for each organisation, by organisation id; the app-level value where none is set for one. */
    public static Map<String, String> getParam(String appId, String key, Collection<String> orgIds) {
        Map<String, String> map = new HashMap<>();
        for (String org : orgIds) {
            Object v = Session.params.getOrDefault(appId + "." + org + "." + key, Session.params.get(appId + "." + key));
            map.put(org, v == null ? null : v.toString());
        }
        return map;
    }

    public static Object getParam(String appId, String key) {
        return Session.params.get(appId + "." + key);
    }

    /** An app parameter; null when the script sets none. */
    public static Object getParamObj(String appId, String key) {
        return getParam(appId, key);
    }
}
