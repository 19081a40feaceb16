/*
 * Validates the ship operation against the promised quantity on each selected schedule entry row.
 * Once the shipped total reaches the promise, the row is rejected.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpBillTypeHelper;

/**
 * 发货数量校验:已发货数量超过确认数量时不允许发货
 */
public class ScpDeliveryScheduleDeliverPromiseQtyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {

        Set<String> propertys = super.preparePropertys();
        propertys.add("materialentry.seq");
        // 已确认数量（主数量）
        propertys.add("promiseqty");
        // 已确认数量（基本数量）
        propertys.add("promisebasicqty");
        // 发货单汇总数量（主数量）
        propertys.add("sumoutstockqty");
        // 发货单汇总数量（基本数量）
        propertys.add("sumoutstockbaseqty");
        // 关联欠交所发货数量（主数量）
        propertys.add("relateoutstockqty");
        // 关联欠交所发货数量（基本数量）
        propertys.add("relateoutstockbasicqty");

        return propertys;
    }

    @Override
    public void validate() {

        String value = this.getOption().getVariableValue("bos_listselectedrowcollection");
        // The selected entry ids come from the list selection in the option. Each data entity is
        // an entry row because of getEntityKey.
        Set<Long> selectRowIds = ScpBillTypeHelper.assembleSelectRowIds(value);
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The message is loaded once through ResManager and reused for every failing row.
        String errorMessage = ResManager.loadKDString("已发货数量小于确认数量时才能发货。", "ScpDeliveryScheduleDeliverPromiseQtyValidator_0", "scm-scp-opplugin", new Object[0]);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            // 只校验选中行
            Long entryId  = row.getLong("id");
            if (!selectRowIds.contains(entryId)) {
                continue;
            }

            // 已确认数量
            BigDecimal promiseqty = row.getBigDecimal("promiseqty");
            // 已发货数量
            BigDecimal sumoutstockqty = row.getBigDecimal("sumoutstockqty");
            // The error is raised once the shipped quantity reaches the promised quantity; a
            // promise of zero or less skips the check.
            if (promiseqty.compareTo(BigDecimal.ZERO) > 0 && sumoutstockqty.compareTo(promiseqty) >= 0) {
                // With promiseqty 10, a sumoutstockqty of 9 passes, while 10 or 12 fails. With
                // promiseqty 0 the row passes whatever was shipped.
                this.addMessage(extendedDataEntity, errorMessage);
            }
        }
    }

    @Override
    public String getEntityKey() {
        // Validation runs per materialentry row rather than per bill.
        return "materialentry";
    }
}
