// Stand-in for the vendor module's local-currency amounts of a row.
package kd.scm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ExchrateUtil {
    /**
     * Local-currency amounts of a row at its exchange rate (the row's entryexchrate, else the bill's
     * exchrate, else 1): locamount/loctax/loctaxamount(localSuffix) from amount/tax/taxamount(srcSuffix).
     */
    public static void setLocalPrice(DynamicObject row, String srcSuffix, String localSuffix, boolean withPrice) {
        BigDecimal rate = row.getBigDecimal("entryexchrate");
        if (rate.signum() == 0 && row.getParent() instanceof DynamicObject) {
            rate = ((DynamicObject) row.getParent()).getBigDecimal("exchrate");
        }
        if (rate.signum() == 0) {
            rate = BigDecimal.ONE;
        }
        for (String f : new String[] {"amount", "tax", "taxamount"}) {
            row.set("loc" + f + localSuffix, row.getBigDecimal(f + srcSuffix).multiply(rate).setScale(2, RoundingMode.HALF_UP));
        }
        if (withPrice) {
            for (String f : new String[] {"price", "taxprice"}) {
                row.set("loc" + f + localSuffix, row.getBigDecimal(f + srcSuffix).multiply(rate).setScale(6, RoundingMode.HALF_UP));
            }
        }
    }

    /** The same for one row of the bill's entry "entryentity" + entrySuffix, fields with the suffix, prices included. */
    public static void setLocalPrice(DynamicObject bill, int rowIndex, String suffix, String entrySuffix) {
        setLocalPrice(bill.getDynamicObjectCollection("entryentity" + entrySuffix).get(rowIndex), suffix, suffix, true);
    }
}
