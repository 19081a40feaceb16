package kd.scm.scp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 协同单据列表公共过滤：只显示当前用户所属商务伙伴（供应商）的单据
 * <p>
 * Every method adds to the list it is given and returns that same list, so the caller's own
 * filter list (for example the list event's) carries the conditions. A null list gives a new one.
 */
public final class ScpCoreListFilterHelper {

    private ScpCoreListFilterHelper() {
    }

    /**
     * 业务单据列表及单据打开时的交易伙伴过滤
     *
     * @param qFilters 过滤条件集合
     * @return 同一个集合，已加入交易伙伴过滤
     */
    public static List<QFilter> setFilter(List<QFilter> qFilters) {
        // A null list gets a fresh one; otherwise the caller's list is changed in place.
        List<QFilter> filters = qFilters == null ? new ArrayList<>(8) : qFilters;
        // An empty partner set yields an "in" with no values, so a user who belongs to no partner
        // sees no bills.
        filters.add(BizPartnerUtil.assembleQFilterBizPartner());
        // Calling this twice on the same list adds the partner condition twice.
        return filters;
    }

    /**
     * 对账单列表过滤
     *
     * @param qFilters 过滤条件集合
     * @return 同一个集合，已加入交易伙伴过滤
     */
    public static List<QFilter> setCheckListFilter(List<QFilter> qFilters) {
        // Check bills carry the supplier's partner like every other collaboration bill; the
        // purchaser-side status rules are added by the callers themselves.
        return setFilter(qFilters);
    }

    /**
     * 发票列表过滤
     *
     * @param qFilters 过滤条件集合
     * @return 同一个集合，已加入交易伙伴过滤
     */
    public static List<QFilter> setInvoiceFilter(List<QFilter> qFilters) {
        // Invoices use only the partner filter shared by all collaboration bills; no
        // invoice-specific condition is added.
        return setFilter(qFilters);
    }
}
