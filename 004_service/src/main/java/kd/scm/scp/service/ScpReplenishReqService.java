/*
 * Converts replenishment requirements (pur_replenishreq) into purchase orders (pm_purorderbill)
 * and, in reverse, deletes linked orders and resets the requirements. replenishReqToPmOrder pushes
 * and saves the orders, then replaces the requirement attachments with copies from
 * scp_replenishreq. replenishReqDeletePmOrder finds downstream orders through the business-flow
 * tracker and deletes those with billstatus A. It then resets the requirements whose order was
 * deleted or missing. The push method reports failure by throwing KDBizException, while the delete
 * method returns succed false with a message.
 */
package kd.scm.scp.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 补货需求单下推及删除采购订单服务
 *
 */
public final class ScpReplenishReqService {

	/**
	 * 补货需求单下推采购订单
	 * @param  paramMap  参数key
	 *         selectedRowList 选中行
	 *         idList 补货需求单ID
	 * @return resultMap
	 */
	public Map<String, Object> replenishReqToPmOrder(Map<String, Object> paramMap) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("succed", Boolean.TRUE);
		List<ListSelectedRow> selectedRowList = (List<ListSelectedRow>) paramMap.get("selectedRowList");
		List<Long> idList=(List<Long>) paramMap.get("idList");
		// The push uses the selected rows only; idList is used afterwards for the attachment work
		// and must list the same requirements.
		PushArgs pushArgs = new PushArgs();

		pushArgs.setSourceEntityNumber("pur_replenishreq");
		pushArgs.setTargetEntityNumber("pm_purorderbill");
		// Asks for a conversion report, so that a failed push carries a message for the exception
		// below.
		pushArgs.setBuildConvReport(true);
		pushArgs.setSelectedRows(selectedRowList);
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
		MainEntityType mainType = EntityMetadataCache.getDataEntityType("pm_purorderbill");
		// Fills referenced base data into the converted objects, so the saved orders hold complete
		// references rather than bare ids.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {

			@Override
			public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {

				BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
			}

		};
		if (result.isSuccess()) {
			List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
			OperationResult opResult = SaveServiceHelper.saveOperate("pm_purorderbill", targetData.toArray(new DynamicObject[0]),operateOption);
			// A save that reports success but stores no order is also treated as failure. Each
			// error or validation message is appended on its own line.
			if (!opResult.isSuccess() || opResult.getSuccessPkIds().size() <= 0) {
				StringBuilder validMessage = new StringBuilder(opResult.getMessage()).append("\r\n");
				opResult.getAllErrorOrValidateInfo().forEach(row -> validMessage.append(row.getMessage()).append("\r\n"));
				throw new KDBizException(validMessage.toString());
			}else {
				// Releases the conversion result only after the save succeeded.
				result.release(refDataProvider, mainType);
				// 删除采购方补货需求单上之前的附件
				AttachmentUtil.deleteAttachements("pur_replenishreq", idList, "attachmentpanel");
				// 复制附件到采购方补货需求单上
				for (Long replenId : idList) {
					// Each requirement id is used as both source and target id, so a
					// scp_replenishreq record must share its id with the pur_replenishreq record.
					AttachmentUtil.copyAttachment("scp_replenishreq", replenId, "attachmentpanel",
							"pur_replenishreq", replenId, "attachmentpanel");

				}
			}
		} else {
			throw new KDBizException(result.getMessage());
		}
		return resultMap;
	}

	/**
	 * 下游订单删除
	 */
	public Map<String, Object> replenishReqDeletePmOrder(Map<String, Object> paramMap) {
		Map<String, Object> resultMap = new HashMap<String, Object>(3);
		resultMap.put("succed", Boolean.TRUE);
		// The value is cast to List, so the caller must pass a List even though only Collection
		// methods are used.
		Collection<Long> idList = (List<Long>) paramMap.get("idList");
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("pur_replenishreq",
				"orderstatus,entryentity.ordernum",
				new QFilter[] { new QFilter("id", "in", idList) });
		// Returns downstream bill ids grouped by entity number; only the purchase order group is
		// used.
		Map<String, HashSet<Long>> pur_replenishreq = BFTrackerServiceHelper.findTargetBills("pur_replenishreq",
				idList.toArray(new Long[0]));
		HashSet<Long> orderIds = pur_replenishreq.get("pm_purorderbill");
		// With no linked orders the method does nothing and returns succed true.
		if (null != orderIds && orderIds.size() > 0) {
			//找到订单中来源单据ID和对应订单的状态、订单ID
			Map<String, String> reqId_billstatus = new HashMap(1024);
			Map<String, Long> reqId_IDstatus = new HashMap(1024);
			QFilter qFilter = new QFilter("id", "in", orderIds);
			DynamicObject[] pmorders = BusinessDataServiceHelper.load("pm_purorderbill",
					"billstatus,billentry.srcbillid", qFilter.toArray());
			for (DynamicObject order : pmorders) {
				DynamicObjectCollection entrys = order.getDynamicObjectCollection("billentry");
				for (DynamicObject entry : entrys) {
					// Keys are requirement ids taken from each order entry's srcbillid. If several
					// orders point to one requirement, the last loaded order decides its status
					// and id.
					reqId_billstatus.put(entry.getString("srcbillid"), order.getString("billstatus"));
					reqId_IDstatus.put(entry.getString("srcbillid"), order.getLong("id"));
				}
			}
			Collection<Long> pmOrderIDSet = new HashSet(1024);
			Collection<DynamicObject> resetBills = new HashSet<>(dynamicObjects.length);
			//找出下游订单不存在或为暂存状态的需求单对应的订单ID
			for (DynamicObject billEntity : dynamicObjects) {
				String billstatus = reqId_billstatus.get(billEntity.getString("id"));
				// Orders in a status other than "A" are left in place, and so is their requirement.
				if (null == billstatus || billstatus.equals("A")) {
					resetBills.add(billEntity);
				}
				if ("A".equals(billstatus)) {
					pmOrderIDSet.add(reqId_IDstatus.get(billEntity.getString("id")));
				}
			}
			// Resets happen only inside this branch. If no linked order is in status A, even
			// requirements with no order are not reset.
			if (pmOrderIDSet.size() > 0) {
				OperateOption option = OperateOption.create();
				// isStrict is false and ishasright true for this delete.
				option.setVariableValue("isStrict", String.valueOf(Boolean.FALSE));
				option.setVariableValue("ishasright", String.valueOf(true));
				// 删除下游订单
				OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "pm_purorderbill",
						pmOrderIDSet.toArray(),  option);
				if (!deleteResult.isSuccess()) {
					// 下游订单删除失败
					String msg = ExceptionUtil.getErrorInfoDetails(deleteResult.getAllErrorOrValidateInfo());
					// Falls back to a localized message when the error details are empty.
					if (StringUtils.isEmpty(msg)) {
						msg = ResManager.loadKDString("下游订单删除失败，请联系采购员",
								"ScpReplenishreqUnauditPlugin_1", "scm-scp-opplugin", new Object[0]);
					}
					// On failure no requirement is reset and no exception is thrown.
					resultMap.put("succed", Boolean.FALSE);
					resultMap.put("message", msg);
				} else {
					// Runs only after a successful delete. Each requirement whose order was deleted or
					// is missing is reset to order status "A" and has its order numbers cleared.
					for (DynamicObject bill:resetBills) {
						bill.set("orderstatus","A");
						DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
						for (DynamicObject entry:entrys) {
							entry.set("ordernum",null);
						}
					}
					// Writes the reset requirements through the SRM store trace helper.
					SRMStoreDataTraceHelper.updateStoreData(resetBills.toArray(new DynamicObject[0]));
				}
			}
		}
		return resultMap;
	}

}
