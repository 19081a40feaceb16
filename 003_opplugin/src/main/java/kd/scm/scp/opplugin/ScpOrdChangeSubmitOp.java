/*
 * Makes submitting an order change also audit it. At the start of the transaction, each change is
 * marked unconfirmed and stamped with the current user and time. After the transaction, the
 * successfully submitted ids are audited on scp_ordchange, and on success each one is passed to
 * the pur_ordchange workflow. If the audit fails or any step throws, the same ids are unsubmitted
 * and a KDBizException is raised.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.ExceptionUtil;

public class ScpOrdChangeSubmitOp extends AbstractOperationServicePlugIn {

	private static Log log = LogFactory.getLog(ScpOrdChangeSubmitOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("cfmstatus");
		fieldKeys.add("cfm");
		fieldKeys.add("cfmdate");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dynamicObject : dataEntities) {
			// Each submit resets confirmation, so an earlier confirmer and date are replaced by
			// the submitter and the current time.
			dynamicObject.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
			dynamicObject.set("cfm", RequestContext.get().getCurrUserId());
			dynamicObject.set("cfmdate", TimeServiceHelper.now());
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {

		DynamicObject[] objs = e.getDataEntities();

		// With no entities there is nothing to audit or revert.
		if (objs.length == 0) {
			return;
		}

		OperateOption option = OperateOption.create();
		// The follow-on audit runs non-strict. When this operation has an option, the caller's
		// ishasright value is carried over, defaulting to false.
		option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
		if (this.getOption() != null)
			option.setVariableValue("ishasright",
					this.getOption().getVariableValue("ishasright", String.valueOf(false)));

		boolean isUnSubmit = false;
		try {
			// 提交即审核
			OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "scp_ordchange",
					getOperationResult().getSuccessPkIds().toArray(), option);
			if (!auditResult.isSuccess()) {
				// Set before unsubmitting so that the catch block, reached by the throw below,
				// does not unsubmit the same ids a second time.
				isUnSubmit = true;
				log.info(auditResult.getMessage());
				OperationServiceHelper.executeOperate("unsubmit", "scp_ordchange",
						getOperationResult().getSuccessPkIds().toArray(), option);

				String message = auditResult.getMessage()
						+ ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo());
				throw new KDBizException(message);
			}
			log.info("提交即审核成功。");
			List<Object> successPkIds = getOperationResult().getSuccessPkIds();
			for (Object successPkId : successPkIds) {
				// Reached only after the audit succeeded. Each successful id is sent with the
				// intoworkflow event against pur_ordchange.
				WorkflowServiceHelper.tryTriggerProcess(successPkId.toString(), "intoworkflow", "pur_ordchange", null);
			}
		} catch (Exception ex) {
			// 出错时撤销提交
			if (!isUnSubmit) {
				OperationServiceHelper.executeOperate("unsubmit", "scp_ordchange",
						getOperationResult().getSuccessPkIds().toArray(), option);
			}
			// Every failure, including the audit rejection thrown above, surfaces as a
			// KDBizException that carries only the message text.
			throw new KDBizException(ex.getMessage());
		}

	}
}
