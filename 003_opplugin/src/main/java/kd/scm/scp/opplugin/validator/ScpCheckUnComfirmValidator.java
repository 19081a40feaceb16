/*
 * Refuses the unconfirm of a reconciliation bill when any "entryentity1" row has a non-zero
 * accumulated invoiced quantity. preparePropertys loads the bill number and that quantity, which
 * validate reads. Each invoiced row adds its own error to the bill, so a bill with two invoiced
 * rows gets two messages.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 采购对账单反确认校验：分录已开票（累计开票数量不为0）时不允许反确认
 */
public final class ScpCheckUnComfirmValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("billno");
        // 累计开票数量
        propertys.add("entryentity1.suminvqty1");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String billno = bill.getString("billno");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity1");
            // Row numbers in the message are 1-based positions in the purchase entry; each
            // invoiced row gets its own error, and any one of them refuses the bill.
            int i = 1;
            for (DynamicObject row : rows) {
                BigDecimal sumInvQty = row.getBigDecimal("suminvqty1");
                // 已开票（含负数开票）的分录不允许反确认
                if (sumInvQty != null && sumInvQty.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(extendedDataEntity, MessageFormat.format(
                            ResManager.loadKDString("对账单{0}第{1}行已开票，不能反确认。",
                                    "ScpCheckUnComfirmValidator_0", "scm-scp-opplugin", new Object[0]),
                            billno, i));
                }
                i++;
            }
        }
    }
}
