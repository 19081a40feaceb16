/*
 * Cancels paper invoices through PiaoZoneApiUtil before the operation's transaction. Each bill's
 * code and number are sent with kpzl 2. On the accepted reply code, the bill's invoice code and
 * number are set to empty strings and its date to null. Any other code cancels the whole operation
 * with the service's description, and later bills are not sent.
 */
package kd.scm.scp.opplugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.piaozone.PiaoZoneApiUtil;

/**
 * 纸票作废
 */
public class ScpInvoicePaperCancelOp extends AbstractOperationServicePlugIn {

	private static final String INVOICECODE = "invoicecode";
	private static final String INVOICENO = "invoiceno";
	private static final String INVOICEDATE = "invoicedate";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add(INVOICECODE);
		filds.add(INVOICENO);
		filds.add(INVOICEDATE);
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		DynamicObject[] objs = e.getDataEntities();
		Map<String, Object> param = null;
		for (DynamicObject obj : objs) {
			param = convert2CancelData(obj);
			Object data = PiaoZoneApiUtil.invoicePaperCancel(param);
			// A null or non-map reply neither cancels the operation nor clears fields; the bill
			// keeps its values and the loop moves on.
			if (null != data && data instanceof Map) {
				Map<String, Object> dataMap = (Map<String, Object>) data;
				if (!dataMap.get("errcode").equals("6011")) {//只有6011视为作废成功
					e.setCancel(true);
					e.setCancelMessage(String.valueOf(dataMap.get("description")));
					// Bills earlier in the loop have already been sent, and their fields already
					// cleared on the entity, when a later bill stops the operation.
					return;
				} else {
					obj.set(INVOICECODE, "");
					obj.set(INVOICENO, "");
					obj.set(INVOICEDATE, null);

				}
			}
		}
	}

	/**
	 * 将数据转成作废接口要求的数据
	 *
	 * @param obj 单据行
	 * @return 接口数据
	 */
	private Map<String, Object> convert2CancelData(DynamicObject obj) {
		// Only the code and number are sent; the invoice date is loaded but is not part of the
		// request.
		Map<String, Object> param = new HashMap<>();
		param.put("fpdm", obj.get("invoicecode"));
		param.put("fphm", obj.get("invoiceno"));
		param.put("kpzl", "2");
		return param;
	}
}
