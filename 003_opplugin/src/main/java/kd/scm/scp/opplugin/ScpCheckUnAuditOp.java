/*
 * Handles the send-back (unaudit) of check bills in two steps. Before the transaction, each valid
 * bill gets a blank cfmstatus and has a localized bracketed suffix removed from its bill number.
 * After the transaction, the processed bills are reloaded from pur_check with their material-entry
 * source links and passed to the shared data-handle service under the purcheckunaudit key.
 * onPreparePropertys loads the two fields that the first step writes.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;

/**
 * 打回后处理
 */
public class ScpCheckUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("cfmstatus");
		filds.add("billno");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		List<ExtendedDataEntity> extendObjs = e.getValidExtDataEntities();
		String billNo = "";
		for (ExtendedDataEntity extendedDataEntity : extendObjs) {
			DynamicObject obj = extendedDataEntity.getDataEntity();
			// The status is set to a single space, not to null or an empty string.
			obj.set("cfmstatus", " ");
			billNo = obj.getString("billno");
			String suffix = ResManager.loadKDString("已打回","ScpCheckUnAuditOp_0","scm-scp-opplugin",new Object[0]);
			// Only the bracketed form is removed. With suffix S, "CK001(S)" becomes "CK001", while
			// a bare S without brackets stays in the number.
			if (billNo.contains(suffix)) {
				billNo = billNo.replaceAll("\\("+suffix+"\\)", "");
			}
			obj.set("billno", billNo);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		ArrayList<Object> pkList = new ArrayList<>();
		for (DynamicObject dataEntity:dataEntities) {
			pkList.add(dataEntity.getPkValue());
		}
		// Reloads by primary key instead of reusing the operation's entities, so the handler
		// receives the material-entry source fields listed below.
		QFilter filter = new QFilter("id", "in", pkList);
		String selectFields = "id,billno,billstatus,materialentry.poentryid,materialentry.srcbilltype,"
				+ "materialentry.srcbillid,materialentry.srcentryid";
		DynamicObject[] pur_checks = BusinessDataServiceHelper.load("pur_check", selectFields, filter.toArray());
		ScDataHandleServiceHelper.executeHandle("purcheckunaudit", pur_checks);
	}

}
