/*
 * Makes one check scheme the default. On the default operation for scp_chkscheme, every stored
 * scheme has its default flag set to 0 and saved, and then the first entity of the operation is
 * marked 1.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ORMUtil;

/**
 * 对账方案启用，默认插件.
 */
public class ScpChkSchemeDefaultPlugin extends AbstractOperationServicePlugIn {

	private static final String DEFAULT = "default";
	private static final String ENABLE = "enable";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add(DEFAULT);
		filds.add(ENABLE);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String key = e.getOperationKey();
		DynamicObject[] objs = e.getDataEntities();
		String entityType = null;
		// With no entities there is no type name to read, so the method returns before touching
		// any scheme.
		if (objs.length == 0) {
			return;
		}
		entityType = objs[0].getDataEntityType().getName();
		if (DEFAULT.equalsIgnoreCase(key) && entityType.equals("scp_chkscheme")) {
			// The query has no filter, so it loads every scheme, including the one being made
			// default. That scheme is reset here and marked again on objs[0] afterwards. Only
			// objs[0] is marked, so selecting several records still leaves one default.
			DynamicObject[] schemes = ORMUtil.query(entityType, "id,default", null);
			for (DynamicObject scheme : schemes) {
				scheme.set(DEFAULT, "0");
			}
			BusinessDataServiceHelper.save(schemes[0].getDataEntityType(), schemes);
			objs[0].set(DEFAULT, "1");
		}
	}
}
