/*
 * Registers ScpCheckUnComfirmValidator for this operation. It also adds entryentity1.suminvqty1 to
 * the loaded fields, so that value is present on the bills the operation checks.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.scp.opplugin.validator.ScpCheckUnComfirmValidator;

public class ScpCheckUnComfirmOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		List<String> filds = e.getFieldKeys();
		filds.add("entryentity1.suminvqty1");
	}
	
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {

		e.addValidator(new ScpCheckUnComfirmValidator());
	}
}
