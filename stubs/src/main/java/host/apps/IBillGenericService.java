// Stand-in for the purchase app's generic bill service: clears auto-created bill numbers on delivery rows.
package host.apps;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import host.Outside;

public class IBillGenericService {
    /** Blanks materialentry.autorecbillno of the delivery rows holding one of the numbers. */
    public void clearSaloutEntryAutoRecBillno(Set<String> numbers) {
        Outside.record("purchase", "clearSaloutEntryAutoRecBillno", numbers);
        DynamicObject[] bills = BusinessDataServiceHelper.load("scp_saloutstock", "id",
                new QFilter[] {new QFilter("materialentry.autorecbillno", "in", numbers)});
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                if (numbers.contains(row.getString("autorecbillno"))) {
                    row.set("autorecbillno", "");
                }
            }
        }
        SaveServiceHelper.save(bills);
    }
}
