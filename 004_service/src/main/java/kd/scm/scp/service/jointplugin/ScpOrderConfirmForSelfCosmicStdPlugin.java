/*
 * Writes the confirmed status back to purchase orders. Each row carries its order id, read from
 * the material entry under the alias "pobillid", and rows are grouped on that alias.
 * assembleJointParam collects the distinct order ids and targets the order-confirmation update
 * method of the purchase service with a status and id list.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 订单确认后回写采购订单的确认状态
 */
public final class ScpOrderConfirmForSelfCosmicStdPlugin extends AbstractCustomParamPlugin {


	/**
	 * The alias "pobillid" lets both the grouping key and assembleJointParam read the entry's
	 * order id under one short name.
	 */
	@Override
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<>(1);
		propertys.add("materialentry.pobillid pobillid");
		return propertys;
	}
	/**
	 * 重写获取分组key方法
	 * **/
	@Override
	protected Set<String> getGroupKeys() {
		Set<String> groupKey = new HashSet<>(1);
		groupKey.add("pobillid");
		return groupKey;
	}

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		ScMultiCosmicStdParamArgs scMultiParamArgs = new ScMultiCosmicStdParamArgs();
		scMultiParamArgs.setCloudId("scmc");
		scMultiParamArgs.setAppId("pm");
		scMultiParamArgs.setServiceName("PmSupColService");
		scMultiParamArgs.setMethodName("upOrderConfirmStatus");
		Set<Long> confirmIdSet = new HashSet<>();
		// Blank or null ids are skipped. Any other value must parse as a long, or Long.parseLong
		// throws NumberFormatException. Rows "5", "5", " " give {5}.
		for (DynamicObject bill : dynamicObjects) {
			String poBillId = bill.getString("pobillid");
			if (poBillId != null && !poBillId.trim().isEmpty()) {
				confirmIdSet.add(Long.parseLong(poBillId));
			}
		}
		// A list copy of the set is sent, in no defined order.
		List<Long> confirmIds = new ArrayList<>(confirmIdSet);
		Map<String,Object> confirmMap = new HashMap<>(2);
		// Every collected id gets the single CONFIRM status value.
		confirmMap.put("status", ConfirmStatusEnum.CONFIRM.getVal());
		confirmMap.put("ids",confirmIds);
		scMultiParamArgs.setParamMap(confirmMap);
		return scMultiParamArgs;
	}
}
