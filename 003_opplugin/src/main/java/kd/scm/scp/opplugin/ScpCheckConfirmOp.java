/*
 * When check bills are confirmed, at the end of the transaction, a bill's invoice status is set to
 * A if any entryentity1 row's cumulative invoiced quantity differs from its inbound quantity. All
 * bills are then passed to the SRM store data trace.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * 	采购对账单 确认
 *
 */
public class ScpCheckConfirmOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();	
		filds.add("invstatus");
		filds.add("entryentity1.suminvqty1");
		filds.add("entryentity1.inqty1");
	}
	
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for(DynamicObject dyn : dataEntities) {
			DynamicObjectCollection materialentry = dyn.getDynamicObjectCollection("entryentity1");
			boolean flag = false;
			for(DynamicObject entry : materialentry) {
				// compareTo ignores scale, so 5 and 5.00 count as equal.
				if(entry.getBigDecimal("suminvqty1").compareTo(entry.getBigDecimal("inqty1"))!=0) {
					flag = true;
					break;
				}
			}
			// 存在累计开票数量与入库数量不一致的分录
			if(flag) {
				// Bills whose rows all match keep their current invstatus; this code never resets
				// it.
				dyn.set("invstatus", "A");
			}
		}
		// SRM数据中心数据保存
		SRMStoreDataTraceHelper.saveStoreData(dataEntities);
	}

}
