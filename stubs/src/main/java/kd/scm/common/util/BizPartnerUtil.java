// Stand-in for the vendor module's business-partner helpers: the current user's partners from bos_bizpartneruser.
package kd.scm.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerUtil {
    /** The business partners the current user belongs to. */
    public static Set<Long> getBizPartnerIds() {
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_bizpartneruser", "bizpartner",
                new QFilter[] {new QFilter("user", "=", RequestContext.get().getCurrUserId())})) {
            ids.add(row.getLong("bizpartner"));
        }
        return ids;
    }

    /** Bills whose supplier belongs to one of the current user's business partners. */
    public static QFilter assembleQFilterBizPartner() {
        return new QFilter("supplier.bizpartner", "in", getBizPartnerIds());
    }
}
