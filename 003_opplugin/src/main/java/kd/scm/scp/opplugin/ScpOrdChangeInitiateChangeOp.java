/*
 * Guards the initiate-change operation on order changes by registering
 * ScpOrdChangeInitiateChangeValidator. It also loads the bill status, the confirm status and the
 * material entry's row status, material and goods, so these are present on the entities being
 * checked.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.scp.opplugin.validator.ScpOrdChangeInitiateChangeValidator;

public class ScpOrdChangeInitiateChangeOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("billstatus");
		fieldKeys.add("cfmstatus");
		fieldKeys.add("materialentry.rowlogstatus");
		fieldKeys.add("materialentry.material");
		fieldKeys.add("materialentry.goods");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ScpOrdChangeInitiateChangeValidator());
	}
}
