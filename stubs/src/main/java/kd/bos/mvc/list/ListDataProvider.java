// Stand-in for the host platform's list data provider: loads the rows of a list from the store.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import host.Host;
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

    /** The rows: id, billno, billstatus and the list's columns (listcolumns.<entity>; one row per entry row where they name entry fields); one page holds them all. */
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        String columns = Host.setting("listcolumns." + entityId);
        return QueryServiceHelper.query(entityId, "id,billno,billstatus" + (columns == null ? "" : "," + columns), filters, orderBy);
    }

    public List<SummaryResult> getSummaryResults() {
        return new ArrayList<>();
    }
}
