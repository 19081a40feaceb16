// Stand-in for the quotation app's inquiry service: the inquiries waiting for the current supplier user's quote.
package host.apps;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

public class IQuoInquiryService {
    /** {"ids1": ids of the audited inquiries (quo_inquiry) that invite one of the user's suppliers (entryentity.supplier)}. */
    public Map<String, Set<Long>> getInquiryTodoInfos() {
        Set<Long> ids = new LinkedHashSet<>();
        List<Long> suppliers = BizPartnerUtil.getSupplierByUserOfBizPartner();
        if (!suppliers.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query("quo_inquiry", "id", new QFilter[] {new QFilter("billstatus", "=", "C"),
                new QFilter("entryentity.supplier", "in", suppliers)})) {
                ids.add(row.getLong("id"));
            }
        }
        Map<String, Set<Long>> result = new HashMap<>();
        result.put("ids1", ids);
        return result;
    }
}
