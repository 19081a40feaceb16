// Stand-in for the host platform's request context: the signed-in user and organisation of the run.
package kd.bos.context;

import host.Session;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    /**
     * Shared by all threads here, unlike the platform's per-thread context.
     */
    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Session.userId;
    }

    public String getUserId() {
        return String.valueOf(Session.userId);
    }

    public String getUserName() {
        return Session.userName;
    }

    public long getOrgId() {
        return Session.orgId;
    }

    public String getTraceId() {
        return "trace";
    }

    /** The business partner of the signed-in user (bos_bizpartneruser), null when none. */
    public Long getBizPartnerId() {
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bos_bizpartneruser", "bizpartner",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("user", "=", Session.userId)})) {
            return row.getLong("bizpartner");
        }
        return null;
    }
}
