/*
 * On the rejectreason operation, before the transaction, stamps each check bill with the current
 * user and time as rejecter and reject date, and appends the localized reject marker to its
 * number. ScpCheckAuditOp strips that marker again on audit.
 */
package kd.scm.scp.opplugin;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.TimeServiceHelper;

public class ScpCheckRejectOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("rejecter");
        filds.add("rejectdate");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		String key = e.getOperationKey();
		DynamicObject[] objs = e.getDataEntities();
		
		// Other operation keys bound to this plugin change nothing.
		if("rejectreason".equalsIgnoreCase(key)) {
		    for (DynamicObject dynamicObject : objs) {
		        dynamicObject.set("rejecter", RequestContext.get().getCurrUserId());
		        // The number is then formatted into the localized {0}(已打回) pattern, so CK-001
		        // becomes CK-001(已打回); a bill rejected twice gets the marker twice.
		        dynamicObject.set("rejectdate", TimeServiceHelper.now());
		        // 采购对账单打回时，编号加已打回标识
		        dynamicObject.set("billno", MessageFormat.format(
		                ResManager.loadKDString("{0}(已打回)", "ScpCheckRejectOp_0", "scm-scp-opplugin", new Object[0])
		                , dynamicObject.get("billno")));
            }
		}
	}

}
