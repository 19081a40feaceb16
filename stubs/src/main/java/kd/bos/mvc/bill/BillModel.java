// Stand-in for the host platform's bill model: the form data model over one stored or new bill.
package kd.bos.mvc.bill;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;

public class BillModel extends AbstractFormDataModel {
    private final String entityId;

    public BillModel(String entityId, DynamicObject data) {
        super(entityId, data);
        this.entityId = entityId;
    }

    public Object getPKValue() {
        return getDataEntity().getPkValue();
    }

    /** Reloads the stored bill into the model; no events. */
    public void load(Object pk) {
        DynamicObject bill = Store.load(entityId, pk);
        if (bill != null) {
            setData(bill);
        }
    }
}
