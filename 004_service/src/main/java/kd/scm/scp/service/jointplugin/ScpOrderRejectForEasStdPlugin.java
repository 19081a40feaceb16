/*
 * Builds the ISC request that reports rejected orders to EAS through the doOrderReject facade
 * service. getProperty loads only billno, and assembleJointParam gathers the distinct numbers of
 * the given orders into a data, billtype, action and code map stored under the custom key data.
 */
package kd.scm.scp.service.jointplugin;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 订单退回EAS标准插件类
 */
public final class ScpOrderRejectForEasStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet(1);
        propertys.add("billno");
        return propertys;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        // The ISC link and source numbers come from the plugin's data channel info, and
        // modifyIscJointParamArgs then applies the facade service address to the same args object.
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        multiCosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());
        String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doOrderReject";
        MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, getScDataChannelInfo(), facdeService);
        //订单编号集合
        Set<String> billnoSet = new HashSet(1024);
        // Duplicate bill numbers collapse in the set, so two rows from one order send that number
        // once.
        for (DynamicObject bill : dynamicObjects) {
            billnoSet.add(bill.getString("billno"));
        }
        //传给EAS的参数
        Map<String, Object> param = new HashMap(16);
        Map<String, Object> dataMap = new HashMap(16);
        dataMap.put("billno", billnoSet);
        dataMap.put("cmfstatus", "2");
        param.put("data", dataMap);
        //类型
        param.put("billtype", "scp_order");
        //行为
        param.put("action", "reject");
        //返回状态标识
        param.put("code", "200");
        // The whole param map, not just dataMap, is stored under key data, so the payload nests as
        // data, then data, then billno.
        multiCosmicIscParamArgs.putCustomMap("data", param);
        return multiCosmicIscParamArgs;
    }
}
