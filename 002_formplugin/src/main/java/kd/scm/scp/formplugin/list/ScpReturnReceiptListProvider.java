/*
 * Shows the quantity and amount columns of a return-receipt list as absolute values, on each page
 * of rows and in the summary totals. The same eight fields are handled in both methods. getData
 * uses their entry-qualified keys, while getSummaryResults matches the bare field names. Values
 * are changed in the objects returned by the parent provider before they reach the list.
 */
package kd.scm.scp.formplugin.list;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.list.ListDataProvider;

class ScpReturnReceiptListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int rowIndex, int pageSize) {
        DynamicObjectCollection rows = super.getData(rowIndex, pageSize);
        // An empty page is returned unchanged.
        if(rows.isEmpty())
            return rows;

        for (DynamicObject row : rows) {
            // The property exists only when the column is loaded in this list, so absent columns
            // are skipped, not read.
            IDataEntityProperty qtyproperty = row.getDataEntityType().getProperties().get("materialentry.qty");
            if (Objects.nonNull(qtyproperty)) {
                BigDecimal qty = (BigDecimal)row.getBigDecimal("materialentry.qty");
                // The value in the row is replaced, so -3.5 is shown as 3.5.
                row.set("materialentry.qty", qty.abs());
            }
            IDataEntityProperty basicqtyproperty = row.getDataEntityType().getProperties().get("materialentry.basicqty");
            if (Objects.nonNull(basicqtyproperty)) {
                BigDecimal basicqty = (BigDecimal)row.getBigDecimal("materialentry.basicqty");
                row.set("materialentry.basicqty", basicqty.abs());
            }
            IDataEntityProperty asstqtyproperty = row.getDataEntityType().getProperties().get("materialentry.asstqty");
            if (Objects.nonNull(asstqtyproperty)) {
                BigDecimal asstqty = (BigDecimal)row.getBigDecimal("materialentry.asstqty");
                row.set("materialentry.asstqty", asstqty.abs());
            }
            IDataEntityProperty unmatchqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchqty");
            if (Objects.nonNull(unmatchqtyproperty)) {
                BigDecimal unmatchqty = (BigDecimal)row.getBigDecimal("materialentry.unmatchqty");
                row.set("materialentry.unmatchqty", unmatchqty.abs());
            }
            IDataEntityProperty unmatchbaseqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchbaseqty");
            if (Objects.nonNull(unmatchbaseqtyproperty)) {
                BigDecimal unmatchbaseqty = (BigDecimal)row.getBigDecimal("materialentry.unmatchbaseqty");
                row.set("materialentry.unmatchbaseqty", unmatchbaseqty.abs());
            }
            // The three local-currency amount fields get the same sign removal as the quantities.
            IDataEntityProperty locamountproperty = row.getDataEntityType().getProperties().get("materialentry.locamount");
            if (Objects.nonNull(locamountproperty)) {
                BigDecimal locamount = (BigDecimal)row.getBigDecimal("materialentry.locamount");
                row.set("materialentry.locamount", locamount.abs());
            }
            IDataEntityProperty loctaxproperty = row.getDataEntityType().getProperties().get("materialentry.loctax");
            if (Objects.nonNull(loctaxproperty)) {
                BigDecimal loctax = (BigDecimal)row.getBigDecimal("materialentry.loctax");
                row.set("materialentry.loctax", loctax.abs());
            }
            IDataEntityProperty loctaxamountproperty = row.getDataEntityType().getProperties().get("materialentry.loctaxamount");
            if (Objects.nonNull(loctaxamountproperty)) {
                BigDecimal loctaxamount = (BigDecimal)row.getBigDecimal("materialentry.loctaxamount");
                row.set("materialentry.loctaxamount", loctaxamount.abs());
            }
        }

        return rows;
    }

    @Override
    public List<SummaryResult> getSummaryResults() {
        // The parent computes the totals first; abs is then applied to each finished total, not to
        // each row value before summing.
        List<SummaryResult> summaryResults = super.getSummaryResults();

        Iterator iterator = summaryResults.iterator();

        while(iterator.hasNext()) {
            SummaryResult summaryResult = (SummaryResult)iterator.next();
            String fieldName = summaryResult.getFieldName();
            // Summary field names have no "materialentry." prefix, unlike the keys used in
            // getData.
            if ("qty".equals(fieldName) || "basicqty".equals(fieldName) || "asstqty".equals(fieldName) || "unmatchqty".equals(fieldName) || "unmatchbaseqty".equals(fieldName) || "locamount".equals(fieldName) || "loctax".equals(fieldName) || "loctaxamount".equals(fieldName)) {
                NumberPrecision numberPrecision = summaryResult.getNumberPrecision();
                BigDecimal result = (BigDecimal)numberPrecision.getResult();
                // A summary with no result is left as it is.
                if (result != null) {
                    numberPrecision.setResult(result.abs());
                    // The changed precision object is set back on the summary result.
                    summaryResult.setNumberPrecision(numberPrecision);
                }
            }
        }

        return summaryResults;
    }
}
