/*
 * Blocks a replenishment request if any entry row has more quantity confirmed and already ordered
 * than was requested. For each bill, every row in entryentity must have confirmqty plus orderedqty
 * between zero and qty, inclusive. Each row outside that range adds one message naming the row's
 * seq and its material's name.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ScpReplenishreqSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billEntity = entity.getDataEntity();
            DynamicObjectCollection entrys = billEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                BigDecimal qty = entry.getBigDecimal("qty");
                BigDecimal confirmqty = entry.getBigDecimal("confirmqty");
                BigDecimal orderedqty = entry.getBigDecimal("orderedqty");
                BigDecimal sumQty = confirmqty.add(orderedqty);
                DynamicObject material = entry.getDynamicObject("material");
                // Example: qty 10, confirmqty 6 and orderedqty 3 give 9, which passes. With
                // confirmqty 8 the sum is 11, which fails, and so does a negative sum such as -1.
                if(sumQty.compareTo(BigDecimal.ZERO) >= 0 && sumQty.compareTo(qty) <= 0){
                    continue;
                }
                String msg = ResManager.loadKDString("分录行{0}:{1}确认数量超出可订货数量；",
                        "ScpReplenishreqSubmitValidator_1", "scm-scp-opplugin");
                // MessageFormat fills {0} with the row's seq and {1} with the material name.
                this.addMessage(entity, MessageFormat.format(msg, entry.getInt("seq"), material.getString("name")));
            }
        }
    }
}
