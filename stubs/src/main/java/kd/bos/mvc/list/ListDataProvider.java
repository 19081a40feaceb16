// Stand-in for the host platform's list data provider: loads the rows of a list from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListDataProvider {
    private String entityId;
    private QFilter[] filters;
    private String orderBy;

    /** What the list asks for: set by the list before it loads. */
    public void setQuery(String entityId, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.filters = filters.toArray(new QFilter[0]);
        this.orderBy = orderBy;
    }

    /** The rows (one per bill: id, billno, billstatus); one page holds them all. */
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        return QueryServiceHelper.query(entityId, "id,billno,billstatus", filters, orderBy);
    }

    public List<SummaryResult> getSummaryResults() {
        return new ArrayList<>();
    }
}
