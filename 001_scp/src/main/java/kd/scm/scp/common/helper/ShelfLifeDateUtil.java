package kd.scm.scp.common.helper;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.MaterialUtil;

/**
 * 保质期：生产日期与到期日期联动及校验
 * <p>
 * The shelf life comes from the material's inventory info in the bill's org: enableshelflifemgr,
 * shelflife and shelflifeunit ("day", "month" or "year"; days when blank). When the material
 * manages its shelf life, a new production date fills the expiry date of the row and a new
 * expiry date fills an empty production date. A date that does not fit gives a message, and the
 * caller clears it.
 * </p>
 */
public final class ShelfLifeDateUtil {

    private ShelfLifeDateUtil() {
    }

    /**
     * A production date was entered on a row.
     *
     * @param row      the entry row (material, proddate, duedate)
     * @param oldValue the previous production date
     * @param newValue the new production date
     * @param org      the bill's org, whose inventory info of the material applies
     * @param rowIndex the row's index
     * @return the reason the date is refused, or "" when it stands
     */
    public static String changeProduceDate(DynamicObject row, Date oldValue, Date newValue, DynamicObject org,
            int rowIndex) {
        // A missing row or a cleared date is not checked, and the empty result lets it stand.
        if (row == null || newValue == null) {
            return "";
        }
        // A future production date is refused first, even for a material that manages its shelf
        // life.
        if (newValue.after(TimeServiceHelper.now())) {
            return rowText(rowIndex) + ResManager.loadKDString("生产日期不能晚于当前日期。", "ShelfLifeDateUtil_0", "scm-scp-common");
        }
        DynamicObject info = shelfLifeInfo(row, org);
        // With shelf life managed, the expiry date is always recomputed and overwrites any entered
        // one, so the production-after-expiry check below applies only without it.
        if (info != null) {
            row.set("duedate", addShelfLife(newValue, info, 1));
            return "";
        }
        Date dueDate = row.getDate("duedate");
        if (dueDate != null && newValue.after(dueDate)) {
            return rowText(rowIndex) + ResManager.loadKDString("生产日期不能晚于到期日期。", "ShelfLifeDateUtil_1", "scm-scp-common");
        }
        return "";
    }

    /**
     * An expiry date was entered on a row.
     *
     * @param row      the entry row (material, proddate, duedate)
     * @param oldValue the previous expiry date
     * @param newValue the new expiry date
     * @param org      the bill's org, whose inventory info of the material applies
     * @param rowIndex the row's index
     * @return the reason the date is refused, or "" when it stands
     */
    public static String changeExpiryDate(DynamicObject row, Date oldValue, Date newValue, DynamicObject org,
            int rowIndex) {
        if (row == null || newValue == null) {
            return "";
        }
        Date prodDate = row.getDate("proddate");
        // Only an expiry date before the production date is refused; the same day passes.
        if (prodDate != null && newValue.before(prodDate)) {
            return rowText(rowIndex) + ResManager.loadKDString("到期日期不能早于生产日期。", "ShelfLifeDateUtil_2", "scm-scp-common");
        }
        // The production date is filled only when it is empty; an existing one is never
        // overwritten from the expiry date.
        if (prodDate == null) {
            DynamicObject info = shelfLifeInfo(row, org);
            if (info != null) {
                row.set("proddate", addShelfLife(newValue, info, -1));
            }
        }
        return "";
    }

    /** The material's inventory info when it manages a positive shelf life, else null. */
    private static DynamicObject shelfLifeInfo(DynamicObject row, DynamicObject org) {
        DynamicObject material = row.getDynamicObject("material");
        if (material == null || org == null) {
            return null;
        }
        Long materialId = Long.valueOf(material.getPkValue().toString());
        long orgId = Long.parseLong(org.getPkValue().toString());
        Map<Object, DynamicObject> infos = MaterialUtil.getMaterialInventoryinfo(Collections.singleton(materialId), orgId,
                "materialid,id,enableshelflifemgr,shelflife,shelflifeunit");
        // The returned map may be keyed by the raw pk or by a Long, so both keys are tried.
        DynamicObject info = infos == null ? null : infos.get(material.getPkValue());
        if (info == null && infos != null) {
            info = infos.get(materialId);
        }
        // When shelf life is not managed, or is zero or negative, nothing is filled and only the
        // plain date checks apply.
        if (info == null || !info.getBoolean("enableshelflifemgr") || info.getInt("shelflife") <= 0) {
            return null;
        }
        return info;
    }

    /**
     * sign 1 adds the shelf life and -1 subtracts it. Any unit other than year or month, blank or
     * null included, counts as days. Calendar clamps month ends: the 31st plus one month lands on
     * the last day of a shorter month.
     */
    private static Date addShelfLife(Date date, DynamicObject info, int sign) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int amount = sign * info.getInt("shelflife");
        String unit = info.getString("shelflifeunit");
        if ("year".equals(unit)) {
            calendar.add(Calendar.YEAR, amount);
        } else if ("month".equals(unit)) {
            calendar.add(Calendar.MONTH, amount);
        } else {
            calendar.add(Calendar.DAY_OF_MONTH, amount);
        }
        return calendar.getTime();
    }

    private static String rowText(int rowIndex) {
        // Row numbers are shown 1-based, so index 0 reads as row 1.
        return String.format(ResManager.loadKDString("第%s行：", "ShelfLifeDateUtil_3", "scm-scp-common"), rowIndex + 1);
    }
}
