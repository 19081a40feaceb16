// Part of the host platform stand-in: the signed-in user, the current organisation and the app parameters of the run.
package host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Session {
    public static long userId;
    public static String userName;
    public static long orgId;
    /** The organisations the user may act for. */
    public static List<Long> orgs;
    /** App, bill and system parameters by key ("param.<app>.<key>" style keys are the script's). */
    public static Map<String, Object> params;

    static {
        reset();
    }

    private Session() {
    }

    public static void reset() {
        userId = 1L;
        userName = "user";
        orgId = 1L;
        orgs = new ArrayList<>();
        params = new HashMap<>();
    }
}
