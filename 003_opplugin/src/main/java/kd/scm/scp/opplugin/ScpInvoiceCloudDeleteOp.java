/*
 * After a delete operation commits, asks InvoiceCloudHelper to remove each deleted invoice from
 * the invoice cloud, one by one. Other operation keys do nothing.
 */
package kd.scm.scp.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.invcloud.InvoiceCloudHelper;

/**
 * 发票删除 发票云也删除
 */
public class ScpInvoiceCloudDeleteOp extends AbstractOperationServicePlugIn {

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] invoiceObjects = e.getDataEntities();
		switch (operationKey) {
			case "delete":
				for (DynamicObject dynamicObject : invoiceObjects) {
					InvoiceCloudHelper.deleteInvoice(dynamicObject);
				}
				break;
			default:
				break;
		}
	}

}
