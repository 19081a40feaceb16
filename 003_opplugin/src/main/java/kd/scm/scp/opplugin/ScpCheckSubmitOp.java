/*
 * Submit operation for check bills. It only adds ScpCheckMatchQtyValidator after the base
 * validators, so submission proceeds only for bills that pass the entry matching-quantity check.
 */
package kd.scm.scp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.scp.opplugin.validator.ScpCheckMatchQtyValidator;

/**
 * 采购对账单提交操作
 */
public final class ScpCheckSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ScpCheckMatchQtyValidator()); // 校验分录匹配数量
    }
}
