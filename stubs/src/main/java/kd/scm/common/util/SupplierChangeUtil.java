// Stand-in for the vendor module's supplier change: the supplier's business partner onto the bill.
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SupplierChangeUtil {
    /** On a form: the supplier's business partner into "bizpartner". */
    public static void supplierChange(IDataModel model, DynamicObject supplier) {
        model.setValue("bizpartner", host.Values.plain(stored(supplier).get("bizpartner")));
    }

    /** On a bill: the supplier's business partner into "bizpartner". */
    public static void supplierChangeBill(DynamicObject bill, DynamicObject supplier) {
        bill.set("bizpartner", stored(supplier).get("bizpartner"));
    }

    private static DynamicObject stored(DynamicObject supplier) {
        DynamicObject s = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
        return s == null ? supplier : s;
    }
}
