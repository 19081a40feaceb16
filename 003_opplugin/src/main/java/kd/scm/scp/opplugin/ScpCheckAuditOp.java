/*
 * Line-level audit for check bills. Inside the transaction, each bill's confirm status is reset to
 * unconfirmed and the reject marker is stripped from its number. The entryentity1 rows of all
 * bills are then aggregated per source entry and written back to their source bills through
 * BatchCheckUtil, once per source bill type. After the transaction, the bills are reloaded as
 * pur_check records with their id, number, status and materialentry source fields, and handed to
 * the purcheckaudit data handler.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 行审核
 */
public class ScpCheckAuditOp extends AbstractOperationServicePlugIn {

    private static final String SALES_ENTRYENTITY = "materialentry"; // 销售对账单
    private static final String PUR_ENTRYENTITY = "entryentity1"; // 采购对账单

    /**
     * Purchase-side keys are the shared names plus this suffix; for example qty becomes
     * entryentity1.qty1 in onPreparePropertys and qty1 when read from a row.
     */
    private static final String PUR_ENTRYENTITY_SUFFIX = "1";
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount"; // 价税合计
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();	
		filds.add("cfmstatus"); // 确认状态
		
		// 销售对账单
		filds.add(SALES_ENTRYENTITY + "." + QTY);
		filds.add(SALES_ENTRYENTITY + "." + TAXAMOUNT);
		filds.add(SALES_ENTRYENTITY + "." + SRCBILLTYPE);
		filds.add(SALES_ENTRYENTITY + "." + SRCBILLID);
		filds.add(SALES_ENTRYENTITY + "." + SRCENTRYID);
		// 采购对账单
		filds.add(PUR_ENTRYENTITY + "." + QTY + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + TAXAMOUNT + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + SRCBILLID + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + SRCENTRYID + PUR_ENTRYENTITY_SUFFIX);
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Every entity is copied into the list, so it is empty only when the operation has no
		// entities, and then the operation is cancelled before any write-back.
		List<DynamicObject> extendObjList = new ArrayList<>(e.getDataEntities().length);
		for(DynamicObject obj : e.getDataEntities()) {
			extendObjList.add(obj);
			// Every audited bill goes back to UNCONFIRM regardless of its prior confirm status.
			obj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
			// 去掉单据编号中的打回标识
			obj.set("billno", getNumberStr(obj));
		}
		if (extendObjList.size() == 0) {
			e.setCancelOperation(true); 
			return;
		}
		DynamicObject[] checkObjs = extendObjList.toArray(new DynamicObject[0]);
		// Only the purchase layout (entryentity1 with suffix 1) is written back here, with
		// isConvert passed as true.
		writeBackSrcBill(checkObjs, PUR_ENTRYENTITY, PUR_ENTRYENTITY_SUFFIX, true);
	}
	
	/**
	 * Sums absolute quantity and tax amount per source entry over all bills and writes them back
	 * once per source bill type.
	 */
	private void writeBackSrcBill(DynamicObject[] checkObjs, String entryKey, 
			String suffix, boolean isConvert) {
		// Holds the source bill id of each row whose quantity is negative; an id is added once per
		// such row, so it can repeat.
		List<Long> negativeBillIdList = new ArrayList<>(1024);
		List<Long> billIdList = new ArrayList<>();
		List<Long> entryIdList = new ArrayList<>();
		Map<Long, BigDecimal> confirmQtyMap = new HashMap<>();
		Map<Long, BigDecimal> confirmAmtMap = new HashMap<>();
		// 回写源单需要按单据类型调用，故收集单据类型
		Set<String> srcBillTypeSet = new HashSet<>();
		for (DynamicObject checkObj : checkObjs) {
			DynamicObjectCollection entrys = checkObj.getDynamicObjectCollection(entryKey);
			for (DynamicObject entry : entrys) {
				// Source ids are stored as strings on the row and parsed with Long.valueOf; a
				// non-numeric value throws NumberFormatException.
				String srcBillIdStr = entry.getString(SRCBILLID+suffix);
				String srcEntryIdStr = entry.getString(SRCENTRYID+suffix);
				srcBillTypeSet.add(entry.getString(SRCBILLTYPE+suffix));
				// The source bill id is collected before the entry id check, so rows without a
				// source entry still add to billIdList, and repeated bills are not deduplicated.
				if (srcBillIdStr != null && !srcBillIdStr.trim().isEmpty()) {
					billIdList.add(Long.valueOf(srcBillIdStr));
				}
				// Rows with no source entry id add nothing to the quantity and amount maps or to
				// the negative list.
				if (srcEntryIdStr == null || srcEntryIdStr.trim().isEmpty()) {
					continue;
				}
				Long srcEntryId = Long.valueOf(srcEntryIdStr);
				entryIdList.add(srcEntryId);
				// Quantities and tax amounts are summed as absolute values, and the sign survives
				// only through negativeBillIdList. Example: two rows on source entry 100 with qty
				// -2 and 3 and taxamount -20 and 30 give confirmQtyMap {100: 5} and confirmAmtMap
				// {100: 50}, and the -2 row adds its source bill id to the negative list.
				BigDecimal qty = CommonUtil.getBigDecimalPro(entry.get(QTY+suffix)).abs();
				if (CommonUtil.getBigDecimalPro(entry.get(QTY+suffix)).compareTo(BigDecimal.ZERO)<0) {
					negativeBillIdList.add(Long.valueOf(srcBillIdStr));
				}
				// Totals accumulate per source entry across all bills in checkObjs, not per bill.
				if (confirmQtyMap.get(srcEntryId) != null) {
					confirmQtyMap.put(srcEntryId, qty.add(confirmQtyMap.get(srcEntryId)));
				} else {
					confirmQtyMap.put(srcEntryId, qty);
				}
				BigDecimal taxAmount = CommonUtil.getBigDecimalPro(entry.get(TAXAMOUNT+suffix)).abs();
				if (confirmAmtMap.get(srcEntryId) != null) {
					confirmAmtMap.put(srcEntryId, taxAmount.add(confirmAmtMap.get(srcEntryId)));
				} else {
					confirmAmtMap.put(srcEntryId, taxAmount);
				}
			}
		}
		// Every call receives the same full lists and maps, so each distinct source bill type is
		// handed the rows of all types together.
		for(String srcBillType : srcBillTypeSet){
			BatchCheckUtil.writeBackSrcBill(srcBillType, billIdList, entryIdList, confirmQtyMap, confirmAmtMap,"audit",isConvert,negativeBillIdList);
		}
	}

	/**
	 * 解决对账单打回状态下，单号重复的问题
	 */
	private String getNumberStr(DynamicObject data) {
		// A missing number stays null instead of becoming the text null.
		if (data.get("billno") == null) {
			return null;
		}
		// Removes every occurrence of the localized reject marker that ScpCheckRejectOp appends;
		// for example CK-001(已打回) becomes CK-001, and a number without the marker is returned
		// unchanged.
		String billno = data.get("billno").toString();
		billno = billno.replace(ResManager.loadKDString("(已打回)","ScpCheckAuditOp_0", "scm-scp-opplugin", new Object[0]), "");
		return billno;
	}

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 重新加载采购对账单并执行审核后的数据处理
        DynamicObject[] dataEntities = e.getDataEntities();
        // Primary keys are collected so the handler gets freshly loaded pur_check objects rather
        // than the operation's own entities.
        ArrayList<Object> pkList = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities)
            pkList.add(dataEntity.getPkValue()); 
        QFilter filter = new QFilter("id", "in", pkList);
        String selectFields = "id" + "," + "billno" + ","
                + "billstatus" + "," 
                + SALES_ENTRYENTITY + "." + "poentryid" + "," 
                + SALES_ENTRYENTITY + "." + SRCBILLTYPE + "," 
                + SALES_ENTRYENTITY + "." + SRCBILLID + ","
                + SALES_ENTRYENTITY + "." + SRCENTRYID;
        // The reloaded objects carry only the fields named in selectFields: id, billno, billstatus
        // and the materialentry poentryid and source fields.
        DynamicObject[] pur_checks = BusinessDataServiceHelper.load("pur_check", selectFields, filter.toArray());
        ScDataHandleServiceHelper.executeHandle("purcheckaudit", pur_checks);
    }
}
