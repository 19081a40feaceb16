/*
 * On audit, sends each invoice to the invoice cloud through InvoiceCloudHelper.invoiceSave before
 * the transaction starts. If a response carries an error code other than 0000, the whole operation
 * is cancelled with the service's description. The bill number, org and entry fields are prepared
 * so they are loaded on the bills sent.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;

/**
 * 审核时调用接口保存到发票云
 */
public class ScpInvoiceCloudAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("billno");
		filds.add("org");
		filds.add("entryentity");
		filds.add("entryentity.invserialnum");
		filds.add("entryentity.invsource");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(null);
		String operationKey = e.getOperationKey();
		DynamicObject[] invoiceObjects = e.getDataEntities();
		switch (operationKey) {
			case "audit":
				for (DynamicObject bill : invoiceObjects) {
					InvoiceCloudResp queryInvoiceResp = InvoiceCloudHelper.invoiceSave(bill);
					// A null response is not treated as a failure. The loop stops at the first
					// failing bill, so the bills before it have already been sent even though the
					// operation is cancelled.
					if (queryInvoiceResp != null && !"0000".equals(queryInvoiceResp.getErrcode())) {
						e.setCancel(true);
						e.setCancelMessage(queryInvoiceResp.getDescription());
						return;
					}

				}
				break;
			default:
				break;
		}
	}

}
