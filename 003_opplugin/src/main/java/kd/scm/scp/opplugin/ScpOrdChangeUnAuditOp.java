/*
 * Unaudits order changes. ScpOrdChangeUnAuditValidator is added to check the request. Inside the
 * transaction, every change has its confirm status reset to A. Changes still in an approval
 * process are collected and taken out of workflow through the pur_ordchange outworkflow operation.
 * That result is only logged, so a failed workflow exit does not stop the unaudit.
 */
package kd.scm.scp.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.scp.opplugin.validator.ScpOrdChangeUnAuditValidator;

public class ScpOrdChangeUnAuditOp extends AbstractOperationServicePlugIn {

	private Log log = LogFactory.getLog(ScpOrdChangeUnAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("cfmstatus");
		// 关联订单编号
		fieldKeys.add("pobillno");
		fieldKeys.add("origin");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		List<AbstractValidator> validators = e.getValidators();
		validators.add(new ScpOrdChangeUnAuditValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 变更单反审核逻辑：终止审批流中的变更单的流程
		DynamicObject[] dataEntities = e.getDataEntities();
		// A set keeps each id once even if the same change appears twice.
		Set<Long> workFlowPurOrderIdSet = new HashSet<>();
		for (DynamicObject dynamicObject : dataEntities) {
			// 判断变更单是否在审批流中
			if (WorkflowServiceHelper.inProcess(dynamicObject.getString("id"))) {
				workFlowPurOrderIdSet.add(dynamicObject.getLong("id"));
			}
			// The reset applies to every change, whether or not it was in a process.
			dynamicObject.set("cfmstatus", "A");
		}

		OperateOption option = OperateOption.create();
		option.setVariableValue("isStrict", "false");
		// Runs non-strict and is called even when the set is empty, in which case no ids are
		// passed.
		OperationResult operationResult = OperationServiceHelper.executeOperate("outworkflow", "pur_ordchange",
				workFlowPurOrderIdSet.toArray(), option);

		log.info("@@@ScpOrdChangeUnAuditOp:工作流终止:" + operationResult.getMessage());

	}

}
