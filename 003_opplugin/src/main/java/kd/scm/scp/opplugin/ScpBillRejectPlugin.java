/*
 * Handles the reject operation for these bills. It asks the framework to load the order-link,
 * log-status, material-entry and reject fields. When the operation key is rejectreason, it stamps
 * the current user and time on each bill before the transaction. After the transaction it passes
 * the bills to the offset-joint helper's reject handling.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.scp.business.ScpSalOutStockOffsetJointHelper;

/**
 * 执行销售出库单打回进销关联插件类
 */
public class ScpBillRejectPlugin extends AbstractOperationServicePlugIn {


	private static Log log = LogFactory.getLog(ScpBillRejectPlugin.class);

	private static final String POBILLNO = "pobillno"; // 执行单号

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only fields added here are loaded onto the data entities, so rejecter and rejectdate
		// must be listed for the stamping below to have fields to write to.
		List<String> filds = e.getFieldKeys();
		filds.add(POBILLNO);// 执行单号
		filds.add("logstatus"); // 日志状态
		filds.add("rowlogstatus"); // 日志行状态
		filds.add("pobillid");// 执行单Id
		filds.add("billno");
		filds.add("supplier");
		filds.add("person");
		filds.add("poentryid");
		filds.add("srcbilltype");
		filds.add("srcbillid");
		filds.add("materialentry");
		filds.add("qty");
        filds.add("rejecter");
        filds.add("rejectdate");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 打回时记录打回人和打回日期
		String key = e.getOperationKey();
		DynamicObject[] objs = e.getDataEntities();
		// Stamping happens only for the rejectreason key; other operation keys bound to this
		// plugin pass through unchanged but still reach the reject helper after the transaction.
		if ("rejectreason".equalsIgnoreCase(key)) {
		    for(DynamicObject dynamicObject : objs){
		        dynamicObject.set("rejecter", RequestContext.get().getCurrUserId());
		        dynamicObject.set("rejectdate", TimeServiceHelper.now());
		    }
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	    // Runs after the operation's transaction, so the helper receives the bills with the
	    // rejecter and reject date already set.
	    ScpSalOutStockOffsetJointHelper.executeOrderReject(e.getDataEntities());
	}
	
}
