/*
 * Shows the quantity and amount columns of a list as absolute values. For each loaded row it
 * replaces eight materialentry fields with their absolute values, so -5 is shown as 5. It does the
 * same to the summary totals of the fields with the same bare names. Each field is checked against
 * the row's entity type before use, so a list that does not load a given field is left unchanged
 * for that field. Only the values handed to the list change; the superclass still loads and sums
 * the stored values.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.SummaryResult;
import kd.bos.mvc.list.ListDataProvider;

/**
 * The same eight fields are handled in getData under the "materialentry." prefix and in
 * getSummaryResults under their bare names, so a field added to one list should be added to the
 * other.
 */
class ScpReturnListProvider extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        // An empty page goes back unchanged.
        if (rows.isEmpty()) {
            return rows;
        }
        for (DynamicObject row : rows) {
            // The property lookup uses each row's own entity type; when the list does not load the
            // field, the lookup finds nothing and the field is skipped.
            IDataEntityProperty qtyproperty = row.getDataEntityType().getProperties().get("materialentry.qty");
            if (Objects.nonNull(qtyproperty)) {
                BigDecimal qty = row.getBigDecimal("materialentry.qty");
                // The row is rewritten in place, so a stored -3 is shown as 3 on this page.
                row.set("materialentry.qty", qty.abs());
            }
            IDataEntityProperty basicqtyproperty = row.getDataEntityType().getProperties().get("materialentry.basicqty");
            if (Objects.nonNull(basicqtyproperty)) {
                BigDecimal basicqty = row.getBigDecimal("materialentry.basicqty");
                row.set("materialentry.basicqty", basicqty.abs());
            }
            IDataEntityProperty asstqtyproperty = row.getDataEntityType().getProperties().get("materialentry.asstqty");
            if (Objects.nonNull(asstqtyproperty)) {
                BigDecimal asstqty = row.getBigDecimal("materialentry.asstqty");
                row.set("materialentry.asstqty", asstqty.abs());
            }
            IDataEntityProperty unmatchqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchqty");
            if (Objects.nonNull(unmatchqtyproperty)) {
                BigDecimal unmatchqty = row.getBigDecimal("materialentry.unmatchqty");
                row.set("materialentry.unmatchqty", unmatchqty.abs());
            }
            IDataEntityProperty unmatchbaseqtyproperty = row.getDataEntityType().getProperties().get("materialentry.unmatchbaseqty");
            if (Objects.nonNull(unmatchbaseqtyproperty)) {
                BigDecimal unmatchbaseqty = row.getBigDecimal("materialentry.unmatchbaseqty");
                row.set("materialentry.unmatchbaseqty", unmatchbaseqty.abs());
            }
            IDataEntityProperty locamountproperty = row.getDataEntityType().getProperties().get("materialentry.locamount");
            if (Objects.nonNull(locamountproperty)) {
                BigDecimal locamount = row.getBigDecimal("materialentry.locamount");
                row.set("materialentry.locamount", locamount.abs());
            }
            IDataEntityProperty loctaxproperty = row.getDataEntityType().getProperties().get("materialentry.loctax");
            if (Objects.nonNull(loctaxproperty)) {
                BigDecimal loctax = row.getBigDecimal("materialentry.loctax");
                row.set("materialentry.loctax", loctax.abs());
            }
            IDataEntityProperty loctaxamountproperty = row.getDataEntityType().getProperties().get("materialentry.loctaxamount");
            if (Objects.nonNull(loctaxamountproperty)) {
                BigDecimal loctaxamount = row.getBigDecimal("materialentry.loctaxamount");
                row.set("materialentry.loctaxamount", loctaxamount.abs());
            }
        }

        return rows;
    }


    @Override
    public List<SummaryResult> getSummaryResults() {
        // Totals come from the superclass over the stored values, and the absolute value is then
        // taken of the total; for example, rows of -2 and -3 total -5, shown as 5.
        List<SummaryResult> summaryResults = super.getSummaryResults();
        for (SummaryResult summaryResult : summaryResults) {
            String fieldName = summaryResult.getFieldName();
            // Summary field names have no "materialentry." prefix, unlike the row property names
            // above.
            if (
                "qty".equals(fieldName)
                || "basicqty".equals(fieldName)
                || "asstqty".equals(fieldName)
                || "unmatchqty".equals(fieldName)
                || "unmatchbaseqty".equals(fieldName)
                || "locamount".equals(fieldName)
                || "loctax".equals(fieldName)
                || "loctaxamount".equals(fieldName)
            )
            {
                NumberPrecision numberPrecision = summaryResult.getNumberPrecision();
                BigDecimal result = numberPrecision.getResult();
                // A null total is left as it is.
                if (result != null) {
                    numberPrecision.setResult(result.abs());
                    // The changed precision object is set back on the summary so the new result is
                    // used.
                    summaryResult.setNumberPrecision(numberPrecision);
                }
            }

        }
        return summaryResults;
    }

}
