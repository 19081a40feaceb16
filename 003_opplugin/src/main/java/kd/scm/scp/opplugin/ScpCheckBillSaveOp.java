/*
 * Save operation for check bills. Before the transaction, the unmatched amounts of each bill's
 * entryentity1 rows are recalculated by a calculator obtained from CalDynamicFactory. At the end
 * of the transaction, the saved bills are written back to related invoices with the add flag.
 */
package kd.scm.scp.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 采购对账单保存操作
 * <p>
 * 计算采购对账单金额
 */
public class ScpCheckBillSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("entryentity1" + "." + "qty1");
		e.getFieldKeys().add("entryentity1" + "." + "srcbilltype1");
		e.getFieldKeys().add("entryentity1" + "." + "srcentryid1");
		e.getFieldKeys().add("curr");
		e.getFieldKeys().add("entryentity1" + "." + "discounttype1");
		e.getFieldKeys().add("entryentity1" + "." + "dctrate1");
		e.getFieldKeys().add("entryentity1" + "." + "dctamount1");
	}

	/**
	 * 
	 * 事务结束时，金额回写给发票
	 * 
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] invoiceObjects = e.getDataEntities();

        // Uses the same utility and from_check_op source as the delete plugin, but with ADD_OP
        // instead of DEL_OP.
        RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects),
                RelateInvoiceWriteBackUtil.ADD_OP, "from_check_op");
	}

	/**
	 * 
	 * 事务提交前，计算分录未匹配金额
	 * 
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] invoiceObjects = e.getDataEntities();
		// One calculator instance is reused for every bill, and both entry calculations run on
		// entryentity1 before the save transaction executes.
		ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
		for (DynamicObject temp : invoiceObjects) {
			iCalDynamic.calEntryUnmatchAmt(temp, "entryentity1");
			iCalDynamic.calEntryUnmatchAmount(temp, "entryentity1");
		}
	}

}
