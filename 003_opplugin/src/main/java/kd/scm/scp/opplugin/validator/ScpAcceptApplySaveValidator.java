/*
 * Rejects the material entry rows of each bill that fail an amount-and-note rule, except rows
 * flagged as ispresent. Each failing row adds its own error to the bill it belongs to, naming that
 * row's seq, so one bill can collect several errors.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import org.apache.commons.lang.StringUtils;

/**
 * @Discription 验收申请保存校验器
 */
public final class ScpAcceptApplySaveValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        // Returns the superclass set unchanged, so no extra fields are requested for the checks
        // below.
        final Set<String> fileds = super.preparePropertys();
        return fileds;
    }

    @Override
    public void validate() {

        final ExtendedDataEntity[] rowDataEntity = this.getDataEntities();
        for (final ExtendedDataEntity extendedDataEntity : rowDataEntity) {
            final DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            final DynamicObjectCollection rectmentry = dataEntity.getDynamicObjectCollection("materialentry");
            for (final DynamicObject dy : rectmentry) {
                final String seq = dy.getString("seq");
                final Boolean ispresent = dy.getBoolean("ispresent");
                // 只校验非赠品的含税金额和备注
                if (true == ispresent) {
                    continue;
                }
                final BigDecimal taxamount = dy.getBigDecimal("taxamount");
                final String note = dy.getString("note");
                // 含税金额<>0且备注不为空 才能保存
                if (BigDecimal.ZERO.compareTo(taxamount) != 0 && !StringUtils.isBlank(note)) {
                    continue;
                }
                // The {0} placeholder is filled with the row's seq, giving one message per failing
                // row.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("验收申请分录第{0}行，非赠品行价税合计和备注不能为空。",
                    "ScpAcceptApplySaveValidator_0", "scm-scp-opplugin",
                    new Object[] {seq}));
            }
        }
    }
}
