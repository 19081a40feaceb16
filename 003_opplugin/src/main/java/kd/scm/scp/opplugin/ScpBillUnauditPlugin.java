/*
 * Handles unaudit of these bills across the operation's phases. ScpBillUnauditValidator is
 * registered first. Before the transaction the offset-joint helper removes the linked bills; a
 * failure cancels the operation with the helper's message, and the bill-level and row-level log
 * statuses are then blanked. At the end of the transaction a map from order entry id to base
 * quantity is built from the bills and passed to the source-order update, and after the
 * transaction the helper's unaudit handling runs.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;
import kd.scm.scp.opplugin.validator.ScpBillUnauditValidator;

/**
 * 执行销售出库单反审核出库撤销接口
 */

public class ScpBillUnauditPlugin extends AbstractOperationServicePlugIn {

	private static final String ENTRYENTITY = "materialentry";
	private static final String QTY = "qty";
	private static final String BASICQTY = "basicqty";
	private static final String POBILLID = "pobillid";
	private static final String POENTRYID = "poentryid";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add(QTY);
		filds.add(BASICQTY);
		filds.add(POBILLID);
		filds.add(POENTRYID);
		filds.add("logstatus"); // 日志状态
		filds.add("rowlogstatus"); // 日志行状态
		filds.add("autorecbillno");
		filds.add("billno");
		filds.add("businesstype");
		filds.add("dsentryid");
		filds.add("materialentry.material");
		filds.add("materialentry.unit");
		filds.add("materialentry.basicunit");
		filds.add("materialentry.linetype");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Validators run before beforeExecuteOperationTransaction, so bills this validator rejects
		// never reach the linked-bill deletion below.
		e.getValidators().add(new ScpBillUnauditValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 反审核时自动删除关联单据，失败则取消操作
		DynamicObject[] objs = e.getDataEntities();		
		ScDataHandleResult scDataHandleResult = ScpSalOutStockOffsetJointHelper.executeUnAuditAutoDeleteBill(objs);	
		// Cancelling only flags the operation; the loop below still runs and clears the log
		// statuses on every bill in objs.
		if (!scDataHandleResult.isSuccess()) {
			e.setCancel(true);
			e.setCancelMessage(scDataHandleResult.getMessage());
		}
		// Clearing logstatus on the bill and rowlogstatus on each materialentry row relies on
		// those three keys being added in onPreparePropertys.
		for (DynamicObject bill : objs) {
			bill.set("logstatus", " "); // 单据级日志
			DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection(ENTRYENTITY);
			for (DynamicObject row : dynamicObjectCollection) {
				row.set("rowlogstatus", " "); // 行级日志
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		//获取行poentryid->basicqty
		Map<String,BigDecimal> poEntryBasicQtyMap = ScpSalOutStockBillHelper.getPoEntryIdBasicQtyMap(e.getDataEntities(), BillStatusEnum.AUDIT);
		ScpOrderBillHelper.updateSrcOrderData(poEntryBasicQtyMap, BillStatusEnum.AUDIT);
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] objs = e.getDataEntities();
		// Runs only after the transaction, separately from the linked-bill deletion done before
		// it.
		ScpSalOutStockOffsetJointHelper.executeSalOutUnAudit(objs);
	}


}
