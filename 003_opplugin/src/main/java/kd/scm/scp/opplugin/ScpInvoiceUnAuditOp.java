/*
 * Handles invoice unaudit in two steps. Before the transaction, each valid invoice has its confirm
 * status cleared and the Chinese and English returned markers removed from its bill number. At the
 * end of the transaction, ScpWriteBackUtil rolls the invoiced quantity and amount back off the
 * linked orders. The entryentity1 fields loaded in onPreparePropertys hold the quantity, tax
 * amount and source links for that write-back.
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

public class ScpInvoiceUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("cfmstatus");
		filds.add("billno");
		filds.add("entryentity1.qty1");
		filds.add("entryentity1.taxamount1");
		filds.add("entryentity1.poentryid1");
		filds.add("entryentity1.srcbilltype1");
		filds.add("entryentity1.srcentryid1");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
		String billNo = "";
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			data.set("cfmstatus", "");
			billNo = data.getString("billno");
			// Each language's marker is checked and removed on its own, so a number that carries
			// both loses both.
			if (billNo.contains("已打回")) {
				billNo = billNo.replace("(已打回)", "");
			}
			if (billNo.contains("Rejected")) {
				billNo = billNo.replace("(Rejected)", "");
			}
			// The cleaned number is written back even when no marker was found, leaving such
			// numbers as they were.
			data.set("billno", billNo);
		}
	}

	/**
	 * 反审核单据后，回退订单上的发票数量和金额
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		// 发票单据集合
		DynamicObject[] invoiceObjects = e.getDataEntities();
		switch (operationKey) {
		case "unaudit":
			// Only the unaudit key writes back; any other key that reaches this plugin does
			// nothing here.
			ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), ScpWriteBackUtil.DEL_OP,
					ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
			break;
		default:
		}
	}

}
