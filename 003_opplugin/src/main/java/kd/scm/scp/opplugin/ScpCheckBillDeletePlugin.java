/*
 * On the delete operation, inside the transaction, reverses the effects of these check bills.
 * Invoice amounts and quantities are written back with the delete flag, and entryentity1 rows are
 * written back to their source bills. Order check data is then updated from the purchase order
 * numbers of bills whose checksource is not 1. Any other operation key leaves the bills untouched,
 * and an empty selection cancels the operation.
 */
package kd.scm.scp.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 删除采购对账单：回写发票金额及数量、回写源单，并更新订单对账数据
 */
public class ScpCheckBillDeletePlugin extends AbstractOperationServicePlugIn {

    private static final String SALES_ENTRYENTITY = "materialentry"; // 销售对账单
    private static final String PUR_ENTRYENTITY = "entryentity1"; // 采购对账单

    private static final String PUR_ENTRYENTITY_SUFFIX = "1";
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount"; // 价税合计
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";
    
    /**
     * Decides which bills feed the order check update; bills whose value is the string 1 are left
     * out.
     */
    private static final String CHECKSOURCE = "checksource";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();	
		filds.add(CHECKSOURCE);
		
		// 销售对账单
		filds.add(SALES_ENTRYENTITY + "." + QTY);
		filds.add(SALES_ENTRYENTITY + "." + TAXAMOUNT);
		filds.add(SALES_ENTRYENTITY + "." + SRCBILLTYPE);
		filds.add(SALES_ENTRYENTITY + "." + SRCBILLID);
		filds.add(SALES_ENTRYENTITY + "." + SRCENTRYID);
		// 采购对账单
		filds.add(PUR_ENTRYENTITY + "." + "actchecktaxamount");
		filds.add(PUR_ENTRYENTITY + "." + QTY + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + TAXAMOUNT + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + SRCBILLTYPE + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + SRCBILLID + PUR_ENTRYENTITY_SUFFIX);
		filds.add(PUR_ENTRYENTITY + "." + SRCENTRYID + PUR_ENTRYENTITY_SUFFIX);
		filds.add("entryentity1.pobillno1");
		filds.add("entryentity1.qty1");
		filds.add("entryentity1.srcbilltype1");
		filds.add("entryentity1.srcentryid1");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	    String key = e.getOperationKey();
		DynamicObject[] checkObjs = e.getDataEntities();
		if("delete".equalsIgnoreCase(key)) {
			// An empty batch cancels before any write-back runs.
			if(checkObjs.length == 0) {
				e.setCancelOperation(true); 
				return;
			}
			
			// 回写发票金额及数量
            RelateInvoiceWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(checkObjs),
                    RelateInvoiceWriteBackUtil.DEL_OP, "from_check_op");

			// Runs after the invoice write-back and over all bills, including those with
			// checksource 1, which are excluded only from the order update below.
			HandCheckUtil.writeBackSrcBill(checkObjs, "delete", PUR_ENTRYENTITY, PUR_ENTRYENTITY_SUFFIX);
			// 统计采购订单分录对账数量，根据订单更新核对状态
			List<DynamicObject> checkObjList = new ArrayList<>();
			for (DynamicObject checkObj : checkObjs) {
				String checkSource = checkObj.getString(CHECKSOURCE);
				if(!"1".equals(checkSource)) {
					checkObjList.add(checkObj);
				}
			}
			// Collects pobillno1 from the entryentity1 rows of the remaining bills, which is why
			// entryentity1.pobillno1 is among the prepared fields.
			List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[0]), PUR_ENTRYENTITY, "pobillno1");
			// The operation key, here delete, is passed along so the order check data is updated
			// for a deletion.
			OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, key);			
		}
	}
}
