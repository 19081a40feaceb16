package kd.scm.scp.common.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 协同业务员（scp_bizperson）工具
 */
public final class ScpBizPersonUtil {

    private ScpBizPersonUtil() {
    }

    /**
     * The org scopes of the current user's enabled business-person records.
     * <p>
     * Each named field is selected under its own name, so a caller reads e.g.
     * getLong("purorgscope") as the org id (0 when the record has none). A scope field that
     * holds several orgs gives one row per org.
     * </p>
     *
     * @param scopeFields scope fields of scp_bizperson, e.g. "purorgscope", "rcvorgscope"
     * @return one row per record (and scope org); empty when the user is no business person
     */
    public static DynamicObjectCollection getOrgScopeList(String... scopeFields) {
        // With no scope fields, only id is selected.
        StringBuilder selectFields = new StringBuilder("id");
        for (String field : scopeFields) {
            // Each field is aliased to its own name, for example "purorgscope purorgscope", so
            // callers read it by that plain name.
            selectFields.append(',').append(field).append(' ').append(field);
        }
        QFilter filter = new QFilter("user", "=", Long.valueOf(RequestContext.get().getCurrUserId()));
        // Disabled records are ignored; a user with no enabled record gets an empty collection.
        filter = filter.and(new QFilter("enable", "=", "1"));
        return QueryServiceHelper.query("scp_bizperson", selectFields.toString(), new QFilter[] { filter });
    }
}
