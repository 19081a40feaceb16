/*
 * A deprecated operation plugin whose three hooks are all empty, so attaching it to an operation
 * adds no fields, no checks and no behaviour.
 */
package kd.scm.scp.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

@Deprecated
public class ScpOrdChangeRejectPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
		
	}
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		
	}
}
