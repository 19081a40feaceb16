/*
 * During write-back from an invoice, updates the status of the closed source row. When the invoice
 * row is marked as received, auditing sets the source entrystatus1 to B and unauditing sets it
 * back to A.
 */
package kd.scm.scp.opplugin.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;

public class ScpInvoiceWriteBackPlugin extends AbstractWriteBackPlugIn {

	@Override
	public void preparePropertys(PreparePropertysEventArgs e)  {
		super.preparePropertys(e);
		// Loads these fields so afterCloseRow can read ispresent1 and set entrystatus1.
		e.getFieldKeys().add("entryentity1.ispresent1");
		e.getFieldKeys().add("entryentity1.entrystatus1");
	}
	
	@Override
	public void afterCloseRow(AfterCloseRowEventArgs e) {
		super.afterCloseRow(e);
		DynamicObject targetActiveRow = e.getTargetActiveRow();
		DynamicObject srcActiveRow = e.getSrcActiveRow();
		//当前发票是否己到票
		Boolean ispresent = targetActiveRow.getBoolean("ispresent1");
		//当前操作,审核时传入“audit”,反审核时传入“unaudit”
		String opType = getOpType();
		//已到票且审核时将分录状态更新为B
		if(ispresent&&"audit".equalsIgnoreCase(opType)) {
			// Any other operation type, or an invoice row not marked as received, leaves the
			// source status unchanged.
			srcActiveRow.set("entrystatus1", "B");
		}else if(ispresent&&"unaudit".equalsIgnoreCase(opType)) {
			//已到票且反审核时将分录状态更新为A
			srcActiveRow.set("entrystatus1", "A");
		}
		
	}
}
