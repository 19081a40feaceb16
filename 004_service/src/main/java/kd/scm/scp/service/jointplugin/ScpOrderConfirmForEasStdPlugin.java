/*
 * Builds the integration-platform call that confirms purchase orders in EAS from a batch of
 * confirmed bills. The base class loads only the properties named by getProperty, and those rows
 * reach assembleJointParam. That method fills an ISC parameter object with fixed cloud and app
 * ids, the channel's link and data-source numbers, and a facade service address. It then wraps the
 * unique bill numbers, a fixed status and fixed action fields into a nested map under "data".
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 确认采购订单下推eas的采购订单
 */
public final class ScpOrderConfirmForEasStdPlugin  extends AbstractCustomParamPlugin {


	/**
	 * Only billno is requested, because the payload below reads no other field from each bill.
	 */
	@Override
	protected Collection<String> getProperty() {
		Set<String> propertys = new HashSet<>(1);
		propertys.add("billno");
		return propertys;
	}

	@Override
	public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
		// Nested payload: param holds the outer fields, and dataMap becomes param's "data" entry.
		ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
		Map<String, Object> param = new HashMap<>(16);
		Map<String,Object> dataMap = new HashMap<>(16);
		multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
		multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
		//消息集成方案编码集
		multiCosmicIscParamArgs.setIscLinkNumber(this.getScDataChannelInfo().getIscLinkNumber());
		//消息集成业务单据集
		multiCosmicIscParamArgs.setIscSourceNumber(this.getScDataChannelInfo().getIscDataSourceNumber());
		// The facade address passed to the helper, together with the args and the current channel
		// info.
		String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doOrderConfirm";
		MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, getScDataChannelInfo(), facdeService);
		//处理单据编号
		Set<String> billnoSet = new HashSet<>(64);
		// Bill numbers go into a set, so duplicates collapse; rows A, A and B give {A, B}.
		for(DynamicObject bill:dynamicObjects){
			billnoSet.add(bill.getString("billno"));
		}
		dataMap.put("billno",billnoSet);
		//状态
		dataMap.put("cmfstatus","3");
		param.put("data",dataMap);
		param.put("billtype","scp_order");
		param.put("action","confirm");
		param.put("code","200");
		// The whole outer map is stored as the "data" custom entry of the args.
		multiCosmicIscParamArgs.putCustomMap("data",param);
		// The args are serialized to JSON only when info logging is on, so the serialization cost
		// is skipped otherwise.
		if (logger.isInfoEnabled()) {
			logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}",SerializationUtils.toJsonString(multiCosmicIscParamArgs));
		}
		return multiCosmicIscParamArgs;
	}
}
