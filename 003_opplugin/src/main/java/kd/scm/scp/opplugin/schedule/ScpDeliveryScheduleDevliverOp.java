/*
 * Prepares the entry fields and registers the validators for the delivery schedule ship operation.
 */
package kd.scm.scp.opplugin.schedule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.scp.opplugin.schedule.validator.ScpDeliveryScheduleDeliverEntryStatusValidator;
import kd.scm.scp.opplugin.schedule.validator.ScpDeliveryScheduleDeliverPromiseStatusValidator;

/**
 * 交货计划发货操作插件
 *
 */
public final class ScpDeliveryScheduleDevliverOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These fields are loaded with the bills so the entry rows carry them during validation
		// and the later phases.
		e.getFieldKeys().add("srcentryid");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("promiseqty");
		e.getFieldKeys().add("sumoutstockqty");
		e.getFieldKeys().add("entrystatus");
		e.getFieldKeys().add("promisestatus");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Both validators check only the rows selected in the list. The entry status check is
		// added first, then the promise status check.
		super.onAddValidators(e);
		
		// 行状态校验器
		e.getValidators().add(new ScpDeliveryScheduleDeliverEntryStatusValidator());
		// 确认状态校验器
		e.getValidators().add(new ScpDeliveryScheduleDeliverPromiseStatusValidator());
	}
}
