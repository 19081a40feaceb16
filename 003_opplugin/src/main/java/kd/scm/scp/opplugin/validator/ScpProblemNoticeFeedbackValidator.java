/*
 * Allows feedback only on bills whose billstatus is "C" and that have at least one material row
 * with feedbackstatus "A". Each bill that breaks either rule gets exactly one error.
 */
package kd.scm.scp.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 验证反馈是否合法
 */
public class ScpProblemNoticeFeedbackValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 单据状态为已审核才能反馈
            String billStatus = bill.getString("billstatus");
            // When the status is not "C", the error is added and the rows are not inspected.
            if (!"C".equals(billStatus)) {
                this.addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("单据状态为已审核才能反馈。", "ScpProblemNoticeFeedbackValidator_1", "scm-scp-opplugin"));
            }
            // 反馈状态为待反馈才能反馈
            else {
                DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("materialentry");
                // The flag stays true until a row with "A" is found. An empty entry collection
                // leaves it true, so the bill fails.
                Boolean isFeedbackStatus = true;
                for (DynamicObject row : entryCol) {
                    // A为待反馈
                    String feedbackstatus = row.getString("feedbackstatus");
                    if ("A".equals(feedbackstatus)) {
                        isFeedbackStatus = false;
                    }
                }
                // True here means no row had "A", so there is nothing pending to feed back on.
                if (isFeedbackStatus) {
                    this.addErrorMessage(extendedDataEntity,
                            ResManager.loadKDString("反馈状态为待反馈才能反馈。", "ScpProblemNoticeFeedbackValidator_2", "scm-scp-opplugin"));
                }
            }
        }
    }
}
