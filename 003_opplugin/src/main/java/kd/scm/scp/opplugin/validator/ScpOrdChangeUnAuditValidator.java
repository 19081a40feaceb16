/*
 * Refuses the unaudit of an order change whose confirmation status equals the CONFIRM or REJECT
 * value of ConfirmStatusEnum. preparePropertys loads the bill number, the confirmation status and
 * the related order number that validate reads. Each refused bill gets one error naming both
 * numbers.
 */
package kd.scm.scp.opplugin.validator;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 订单变更单反审核校验：采购方已确认或已打回的变更单不允许反审核
 * <p>
 * 变更单提交即审核并进入采购方审批流程，确认状态为待确认；采购方处理后确认状态变为已确认或已打回，
 * 此时变更已生效或已结束，不能再撤回。仍在审批中的变更单可以反审核，由操作插件终止其流程。
 */
public final class ScpOrdChangeUnAuditValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("billno");
        // 确认状态
        propertys.add("cfmstatus");
        // 关联订单编号
        propertys.add("pobillno");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String cfmStatus = bill.getString("cfmstatus");
            // Confirmed and rejected are the purchaser's final answers; every other status,
            // blank included, may still be withdrawn.
            if (ConfirmStatusEnum.CONFIRM.getVal().equals(cfmStatus)
                    || ConfirmStatusEnum.REJECT.getVal().equals(cfmStatus)) {
                String pobillno = bill.getString("pobillno");
                this.addErrorMessage(extendedDataEntity, MessageFormat.format(
                        ResManager.loadKDString("变更单{0}（订单{1}）已被采购方确认或打回，不能反审核。",
                                "ScpOrdChangeUnAuditValidator_0", "scm-scp-opplugin", new Object[0]),
                        bill.getString("billno"), pobillno == null ? "" : pobillno));
            }
        }
    }
}
