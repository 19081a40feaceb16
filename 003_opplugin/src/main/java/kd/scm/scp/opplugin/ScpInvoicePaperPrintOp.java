/*
 * Issues paper invoices through PiaoZoneApiUtil before the operation's transaction, sending each
 * bill's invoice code and number with kpzl 2 and ylbz 0. The first reply whose errcode is not the
 * success code cancels the operation with that reply's description. Unlike the cancel plugin,
 * success changes no field on the bill.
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
 * 纸票开具
 */
public class ScpInvoicePaperPrintOp extends AbstractOperationServicePlugIn {

	/**
	 * The invoice date is prepared but is neither sent nor changed by this plugin.
	 */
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
			param = convert2PrintData(obj);
			Object data = PiaoZoneApiUtil.invoicePaperPrint(param);
			// A null or non-map reply is ignored, and the next bill is sent.
			if (null != data && data instanceof Map) {
				Map<String, Object> dataMap = (Map<String, Object>) data;
				if (!dataMap.get("errcode").equals("5011")) { //只有5011视为开具成功
					e.setCancel(true);
					e.setCancelMessage(String.valueOf(dataMap.get("description")));

					// Returns at once, so the bills after the failing one are never sent.
					return;
				}
			}
		}
	}

	/**
	 * 将单据转成纸票开具接口参数
	 *
	 * @param obj 单据
	 * @return 接口参数
	 *
	 */
	private Map<String, Object> convert2PrintData(DynamicObject obj) {
		Map<String, Object> param = new HashMap<>();
		param.put("fpdm", obj.get("invoicecode"));
		param.put("fphm", obj.get("invoiceno"));
		param.put("kpzl", "2");//开票种类
		param.put("ylbz", "0");//预览标志
		return param;
	}
}
