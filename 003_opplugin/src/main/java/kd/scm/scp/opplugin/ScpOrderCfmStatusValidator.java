/*
 * Blocks a document when any of its material rows points to a purchase order line whose order is
 * not yet confirmed. It first indexes every document by each non-blank poentryid on its
 * materialentry rows. It then runs one scp_order query for lines among those ids whose confirm
 * status is neither CONFIRM nor AUTOCONFIRM. Each returned line adds an error naming the order's
 * bill number to every document linked to it.
 */
package kd.scm.scp.opplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;

/**
 * 确认状态验证，是否确认才可以发货
 *
 */
public class ScpOrderCfmStatusValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] rowDataEntity = getDataEntities();
		// Maps each order line id to the documents that reference it. A document with two rows on
		// the same line is listed twice, so it gets that line's error twice.
		Map<String, List<ExtendedDataEntity>> poBillMap = new HashMap<>(1024);
		//校验订单行的确认状态
		for (ExtendedDataEntity dataEntity : rowDataEntity) {
			DynamicObject data = dataEntity.getDataEntity();
			//获取采购订单行信息
			DynamicObjectCollection entrys = data.getDynamicObjectCollection("materialentry");
			for (Iterator<DynamicObject> iterator = entrys.iterator(); iterator.hasNext();) {
				DynamicObject obj = iterator.next();
				String poentryid = obj.getString("poentryid");
				// Rows without an order link are never checked.
				if (StringUtils.isBlank(poentryid)) {
					continue;
				}
				if (!poBillMap.containsKey(poentryid)) {
					List<ExtendedDataEntity> checkData = new ArrayList<>(rowDataEntity.length);
					checkData.add(dataEntity);
					poBillMap.put(poentryid, checkData);
				} else {
					poBillMap.get(poentryid).add(dataEntity);
				}
			}
		}
		// Try-with-resources closes the DataSet once the rows have been read or an error is
		// thrown.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "scp_order",
				"billno,materialentry.poentryid poentryid",
				new QFilter[] { new QFilter("materialentry.poentryid", "in", poBillMap.keySet()).and(
						new QFilter("cfmstatus", "not in", new String[] {ConfirmStatusEnum.CONFIRM.getVal(), ConfirmStatusEnum.AUTOCONFIRM.getVal()})) },"id")){
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				String poentryid = row.getString("poentryid");
				String tempBillNo = row.getString("billno");
				List<ExtendedDataEntity> checkData = poBillMap.get(poentryid);
				// Lines returned under a key that is not in the map are skipped.
				if (checkData != null) {
					for (ExtendedDataEntity extendedDataEntity : checkData) {
						this.addErrorMessage(extendedDataEntity,
								MessageFormat.format(ResManager.loadKDString("订单{0}不是已确认状态，请确认订单后再发货。",
										"ScpSalOutSaveOp_0", "scm-scp-opplugin", new Object[0]), tempBillNo));
					}
				}
			}
		}
	}

}
