/*
 * Runs invoice audit in two steps. Before the transaction, each valid invoice's cfmstatus is set
 * to A. At the end of the transaction, only for the audit key, the whole batch is passed to
 * ScpWriteBackUtil to write the invoiced quantity and amount back. The entryentity1 quantity,
 * amount and source fields are prepared so they are present on the entities handed to that call.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.ScpWriteBackUtil;

/**
 * 审核时更新确认状态，审核后回写发票数量和金额
 */
public class ScpInvoiceAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("cfmstatus");
		filds.add("entryentity1.qty1");
		filds.add("entryentity1.taxamount1");
		filds.add("entryentity1.poentryid1");
		filds.add("entryentity1.srcbilltype1");
		filds.add("entryentity1.srcentryid1");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			data.set("cfmstatus", "A");

		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] invoiceObjects = e.getDataEntities();
		// Any other operation key bound to this plugin skips the write-back. SAVE_OP and
		// UN_NEED_CLEAN_DATA select the helper's mode.
		switch (operationKey) {
			case "audit":
				ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), ScpWriteBackUtil.SAVE_OP,
						ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
				break;
			default:break;
		}
	}
}
