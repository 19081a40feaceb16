/*
 * Strips a localized returned marker from each invoice's bill number when the submit operation
 * runs. onPreparePropertys makes sure billno is loaded, and beforeExecuteOperationTransaction
 * rewrites it through getNumberStr on every valid entity before the transaction starts.
 */
package kd.scm.scp.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 发票提交预处理，动态加载单据编号
 *
 */
public class ScpInvoiceSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		// Requests billno so it is loaded on the entities that the hooks below read and write.
		filds.add("billno");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		List<ExtendedDataEntity> dataEntitys = e.getValidExtDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject data = dataEntity.getDataEntity();
			data.set("billno", getNumberStr(data));
		}
	}

	/**
	 * 发票提交时单据编号处理；描述:去除已打回字样
	 *
	 * @param data
	 * @return String
	 */
	private String getNumberStr(DynamicObject data) {
		// A missing number stays null, so set writes null back rather than failing on toString.
		if (data.get("billno") == null) {
			return null;
		}
		String billno = data.get("billno").toString();
		// Only the exact resource text under key ScpInvoiceSubmitOp_0 is removed, so a number
		// without that text is returned unchanged.
		billno = billno.replace(ResManager.loadKDString("(已打回)", "ScpInvoiceSubmitOp_0", "scm-scp-opplugin", new Object[0]), "");
		return billno;
	}

}
