// Stand-in for the host platform's list data provider: loads the rows of a list and their totals from the store.
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.NumberPrecision;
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

    /** The totals: the sums of the list's decimal columns over the stored rows, each under its field name (without its entry). */
    public List<SummaryResult> getSummaryResults() {
        Map<String, BigDecimal> sums = new LinkedHashMap<>();
        String columns = Host.setting("listcolumns." + entityId);
        for (DynamicObject row : QueryServiceHelper.query(entityId, "id" + (columns == null ? "" : "," + columns), filters, orderBy)) {
            row.getValues().forEach((k, v) -> {
                if (v instanceof BigDecimal) {
                    sums.merge(k.substring(k.lastIndexOf('.') + 1), (BigDecimal) v, BigDecimal::add);
                }
            });
        }
        List<SummaryResult> results = new ArrayList<>();
        sums.forEach((k, v) -> {
            NumberPrecision sum = new NumberPrecision();
            sum.setResult(v);
            results.add(new SummaryResult(k, sum));
        });
        return results;
    }
}
