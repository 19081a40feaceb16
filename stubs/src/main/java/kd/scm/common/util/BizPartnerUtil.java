// Stand-in for the vendor module's business-partner helpers: the current user's partners from bos_bizpartneruser.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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

    /** The same restriction in filter-map form. */
    public static Map<String, Map<String, Object>> assembleBizPartner() {
        Map<String, Object> in = new HashMap<>();
        in.put("in", getBizPartnerIds());
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        filterMap.put("supplier.bizpartner", in);
        return filterMap;
    }

    /** The suppliers (bd_supplier) of the current user's business partners; empty when none. */
    public static List<Long> getSupplierByUserOfBizPartner() {
        List<Long> ids = new ArrayList<>();
        Set<Long> partners = getBizPartnerIds();
        if (!partners.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("bd_supplier", "id", new QFilter[] {new QFilter("bizpartner", "in", partners)})) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /** The business partner of a supplier; null when it has none. */
    public static Long getBizPartnerBySupplier(Long supplierId) {
        DynamicObject row = QueryServiceHelper.queryOne("bd_supplier", "bizpartner", new QFilter[] {new QFilter("id", "=", supplierId)});
        return row == null || row.getLong("bizpartner") == 0L ? null : row.getLong("bizpartner");
    }
}
