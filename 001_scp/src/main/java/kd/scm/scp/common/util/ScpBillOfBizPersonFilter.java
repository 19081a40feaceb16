package kd.scm.scp.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 协同业务员单据过滤：按当前用户（协同业务员 scp_bizperson）的采购组织、收货组织范围过滤单据
 * <p>
 * The scopes come from ScpBizPersonUtil.getOrgScopeList, as in the list plug-ins that filter inline.
 * A user who is no business person, or whose records set no scope, gets an empty list, so the bills
 * are then not narrowed by organisation. Each call returns a new list.
 */
public final class ScpBillOfBizPersonFilter {

    private static final String PURORGSCOPE = "purorgscope";

    private static final String RCVORGSCOPE = "rcvorgscope";

    private ScpBillOfBizPersonFilter() {
    }

    /**
     * 采购订单过滤：表头 org 为采购组织，收货组织在表头 rcvorg 或分录 entryrcvorg
     *
     * @return 过滤条件集合
     */
    public static List<QFilter> orderFilter() {
        // Orders have no entry purchase-org field here, so the purchase scope matches the header
        // org only.
        return assembleOrgScopeFilter("org", null, "rcvorg", "materialentry.entryrcvorg");
    }

    /**
     * 发货单（销售出库单）过滤：purorg 为采购组织，org 为收货组织，分录上各有对应字段
     *
     * @return 过滤条件集合
     */
    public static List<QFilter> salOutStockFilter() {
        return assembleOrgScopeFilter("purorg", "materialentry.entrypurorg", "org", "materialentry.entryrcvorg");
    }

    /**
     * A bill matches a scope on its header field or, where given, on any entry row's field. Scope
     * ids of 0 (no value) are left out, and a scope kind with no ids adds no filter.
     */
    private static List<QFilter> assembleOrgScopeFilter(String purOrgField, String entryPurOrgField,
                                                        String rcvOrgField, String entryRcvOrgField) {
        // Sets drop orgs repeated across several records or scope rows.
        Set<Long> purOrgScopes = new HashSet<>(8);
        Set<Long> rcvOrgScopes = new HashSet<>(8);
        for (DynamicObject bizPerson : ScpBizPersonUtil.getOrgScopeList(PURORGSCOPE, RCVORGSCOPE)) {
            long purOrgScope = bizPerson.getLong(PURORGSCOPE);
            if (purOrgScope != 0L) {
                purOrgScopes.add(purOrgScope);
            }
            long rcvOrgScope = bizPerson.getLong(RCVORGSCOPE);
            if (rcvOrgScope != 0L) {
                rcvOrgScopes.add(rcvOrgScope);
            }
        }
        List<QFilter> qFilters = new ArrayList<>(2);
        // The two scopes are separate list items, so a caller that ANDs the list needs both the
        // purchase and the receiving org to match.
        if (!purOrgScopes.isEmpty()) {
            qFilters.add(orFilter(purOrgField, entryPurOrgField, purOrgScopes));
        }
        if (!rcvOrgScopes.isEmpty()) {
            qFilters.add(orFilter(rcvOrgField, entryRcvOrgField, rcvOrgScopes));
        }
        return qFilters;
    }

    /**
     * This matches a bill whose header org, or any entry row's org, is in orgIds. With no entry
     * field, only the header is checked.
     */
    private static QFilter orFilter(String field, String entryField, Set<Long> orgIds) {
        QFilter qFilter = new QFilter(field, "in", orgIds);
        if (entryField != null) {
            qFilter.or(new QFilter(entryField, "in", orgIds));
        }
        return qFilter;
    }
}
