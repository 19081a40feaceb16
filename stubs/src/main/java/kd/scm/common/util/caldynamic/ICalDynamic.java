// Stand-in for the vendor module's price, tax and amount calculator of bill rows.
package kd.scm.common.util.caldynamic;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICalDynamic {
    void calEntryUnmatchAmt(DynamicObject bill, String entryKey);

    void calEntryUnmatchAmount(DynamicObject bill, String entryKey);

    void calByEntryActCheckTaxAmountChange(DynamicObject bill, String entryKey, String suffix);

    void calByEntryActCheckAmountChange(DynamicObject bill, String entryKey, String suffix);

    void calByEntryActQtyChange(DynamicObject bill, String entryKey, String suffix);

    void proChanged(DynamicObject bill, String entryKey, String fieldKey, int rowIndex);

    void proChanged(DynamicObject bill, String entryKey, String fieldKey, String suffix, int rowIndex);

    void calSum(DynamicObject bill, String entryKey);
}
