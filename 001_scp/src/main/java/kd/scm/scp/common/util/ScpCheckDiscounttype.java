package kd.scm.scp.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 对账/开票单：按优惠方式校验核对单价
 */
public final class ScpCheckDiscounttype {

    private ScpCheckDiscounttype() {
    }

    /**
     * Checks a new actual check price (actchecktaxprice or actcheckprice) of one row of entry
     * "entryentity" + suffix against the row's discount.
     * <ul>
     * <li>A price may not be negative.</li>
     * <li>A row with a discount type (discounttype + suffix not blank) got its price by a
     * discount, so the new price may not exceed the price before discount (taxprice or price +
     * suffix).</li>
     * <li>A row with a discount rate (dctrate + suffix) of 100% or more can only be priced 0.</li>
     * </ul>
     * A refused price is put back to the old value, without firing the change again, and the
     * reason is shown as a tip.
     *
     * @return true when the new price may stand
     */
    public static boolean checkIsCompliance(IFormView view, String propertyName, Object newValue, Object oldValue,
            String suffix, int rowIndex) {
        IDataModel model = view.getModel();
        DynamicObject row = model.getEntryRowEntity("entryentity" + suffix, rowIndex);
        if (row == null || newValue == null) {
            return true;
        }
        // The string form of newValue must parse as a number, or BigDecimal throws
        // NumberFormatException.
        BigDecimal newPrice = new BigDecimal(newValue.toString());
        String message = null;
        if (newPrice.signum() < 0) {
            message = ResManager.loadKDString("核对单价不能为负数。", "ScpCheckDiscounttype_0", "scm-scp-common");
        } else {
            // With no base price, or one of zero or less, there is no upper limit on the new
            // price.
            String discountType = row.getString("discounttype" + suffix);
            BigDecimal dctRate = row.getBigDecimal("dctrate" + suffix);
            // Every property other than actchecktaxprice is compared against the pre-tax price
            // field.
            String basePriceField = "actchecktaxprice".equals(propertyName) ? "taxprice" : "price";
            BigDecimal basePrice = row.getBigDecimal(basePriceField + suffix);
            // The 100% rule is checked before the discount-type rule, so such a row gets this
            // message even when it also has a discount type. A rate of 100 with price 0 passes.
            if (dctRate != null && dctRate.compareTo(new BigDecimal("100")) >= 0 && newPrice.signum() != 0) {
                message = ResManager.loadKDString("折扣率为100%的行，核对单价只能为0。", "ScpCheckDiscounttype_1", "scm-scp-common");
            } else if (discountType != null && !discountType.trim().isEmpty() && basePrice != null
                    && basePrice.signum() > 0 && newPrice.compareTo(basePrice) > 0) {
                message = ResManager.loadKDString("有优惠的行，核对单价不能高于优惠前单价。", "ScpCheckDiscounttype_2", "scm-scp-common");
            }
        }
        if (message == null) {
            return true;
        }
        // Put the old price back without running the change handlers again.
        model.beginInit();
        model.setValue(propertyName, oldValue, rowIndex);
        model.endInit();
        // The value was set while init was on, so the cell is refreshed explicitly to show the
        // restored price.
        view.updateView(propertyName, rowIndex);
        view.showTipNotification(message);
        return false;
    }
}
