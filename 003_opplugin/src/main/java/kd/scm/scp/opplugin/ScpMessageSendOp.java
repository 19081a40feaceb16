/*
 * Sends a supplier notification for each selected row after save, audit, confirm or agreecheck
 * completes. The operation key chooses the template scene and the localized title and content.
 * These go into one map, which is passed with the row's data to MessageSendUtil.supplierSend.
 * billno, person, org and supplier are loaded for that call, and any other key sends nothing.
 */
package kd.scm.scp.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.scm.common.util.MessageSendUtil;

public class ScpMessageSendOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("person");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("supplier");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
		// One map is shared by all rows. Each case overwrites title, content and tplScene before
		// sending, so every row of one operation gets the same values.
		Map<String, String> extraMap = new HashMap<>();
		for (ExtendedDataEntity entity : selectedRows) {
			DynamicObject dynamicObject = entity.getDataEntity();
			StringBuilder content = new StringBuilder();
			switch (e.getOperationKey()) {
			// Save and audit tell the supplier that reconciliation is done and should be
			// confirmed, using the scpcheckconfirm scene.
			case "save":
			case "audit":
				extraMap.put("title", ResManager.loadKDString("已完成对账，请及时对账确认。", "ScpMessageSendOp_0", "scm-scp-opplugin", new Object[0]));
				content.append(ResManager.loadKDString("已完成对账，请及时登录系统进行对账确认。", "ScpMessageSendOp_1", "scm-scp-opplugin", new Object[0]));
				extraMap.put("content", content.toString());
				extraMap.put("tplScene", "scpcheckconfirm");
				MessageSendUtil.supplierSend(dynamicObject, extraMap);
				break;
			case "confirm":
			// Confirm and agreecheck send the viewing notice under the scpcheckquery scene
			// instead.
			case "agreecheck":
				extraMap.put("tplScene", "scpcheckquery");
				extraMap.put("title", ResManager.loadKDString("已完成确认，请查看。", "ScpMessageSendOp_2", "scm-scp-opplugin", new Object[0]));
				content.append(ResManager.loadKDString("已完成对账，请及时登录系统进行对账查看。", "ScpMessageSendOp_3", "scm-scp-opplugin", new Object[0]));
				extraMap.put("content", content.toString());
				MessageSendUtil.supplierSend(dynamicObject, extraMap);
				break;
			default:
				break;
			}
		}

	}
}
