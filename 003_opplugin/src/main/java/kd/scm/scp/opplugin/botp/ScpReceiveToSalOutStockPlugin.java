/*
 * After a conversion produces sales outbound bills, walks each target bill of entity
 * scp_saloutstock, runs the shared quantity calculation on every material entry row, then adds the
 * rows' qty to the bill's sumqty. Bills without material entries are left as converted.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 供应商到货单关联销售出库
 */
public class ScpReceiveToSalOutStockPlugin extends AbstractConvertPlugIn {
    /**
     * 转换后重算分录数量并合计销售出库数量
     *
     * @param e
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet endDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] endDataEntitys = endDataEntitySet.FindByEntityKey("scp_saloutstock");
        // One calculator instance is created and reused for every bill and row in this conversion.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (ExtendedDataEntity endDataEntity : endDataEntitys) {
            DynamicObject outStock = endDataEntity.getDataEntity();
            // 合计销售出库数量
            outStock.get("settleorg");
            // The total starts from the sumqty already on the bill and the rows are added to it,
            // so with sumqty 0 and rows of 3 and 5 the result is 8.
            BigDecimal sumqty = outStock.getBigDecimal("sumqty");
            DynamicObjectCollection items = outStock.getDynamicObjectCollection("materialentry");
            if (items == null || items.isEmpty()) {
                continue;
            }

            for (int row = 0; row < items.size(); row++) {
                // Every row goes through this call before the summing loop below, so the sum reads
                // qty after these calls.
                iCalDynamic.proChanged(outStock, "materialentry", "qty", row);
            }

            for (DynamicObject item : items) {
                sumqty = sumqty.add(item.getBigDecimal("qty"));
            }
            outStock.set("sumqty", sumqty);
        }
    }

    /**
     * Fills delidate with the current time and org with the request's org id, each only when that
     * field is null.
     */
    private void setDefaultValue(DynamicObject outStock) {
        if (outStock.get("delidate") == null) {
            outStock.set("delidate", new Date());
        }
        if (outStock.get("org") == null) {
            outStock.set("org", RequestContext.get().getOrgId());
        }
    }
}
