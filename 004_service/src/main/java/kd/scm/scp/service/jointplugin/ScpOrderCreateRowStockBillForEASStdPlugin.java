/*
 * Acts as an EAS-side plugin that turns on only when every organization in the batch has automatic
 * purchase receipt generation enabled. Its assembleJointParam returns null, and its callBack
 * defers wholly to the base class.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpAutoStockBillHelper;

public final class ScpOrderCreateRowStockBillForEASStdPlugin  extends AbstractCustomParamPlugin {

	/**
	 * Org ids are deduplicated before the helper reports a flag per org. The result is true only
	 * if every flag is true, and also when the map is empty.
	 */
	@Override
	protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
		Boolean isAutoReceive = Boolean.FALSE;
		Collection<Long> unitOrgIds = new HashSet<>(16);
		for (DynamicObject bill : dynamicObjects) {
			unitOrgIds.add(bill.getLong("org.id"));
		}
		//校验是否开启自动生成采购入库单
		Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
		isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> row);
		return isAutoReceive;
	}


	/**
	 * No parameters are assembled; null is returned for any list.
	 */
	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> list) {
		return null;
	}

	/**
	 * The result is handed unchanged to the base class handling.
	 */
	@Override
	public void callBack(MultiDataHandleResult scDataHandleResult) {
		super.callBack(scDataHandleResult);
	}
}
