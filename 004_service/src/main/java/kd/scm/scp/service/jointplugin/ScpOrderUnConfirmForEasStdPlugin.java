/*
 * Builds the ISC request that tells EAS that orders are being unconfirmed. getProperty loads only
 * billno. assembleJointParam fills in the channel's ISC link and source numbers, sets the facade
 * service through modifyIscJointParamArgs, and nests the distinct bill numbers with the UNCONFIRM
 * status inside a param map stored under the custom key data. When info logging is on, it then
 * logs the args as JSON.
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
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;

/**
 * 订单反确认EAS标准插件类
 */
public final class ScpOrderUnConfirmForEasStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet(1);
        propertys.add("billno");
        return propertys;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        //传给EAS的参数
        Map<String, Object> param = new HashMap(16);
        Map<String, Object> dataMap = new HashMap(16);
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        // Link and source numbers must be set before modifyIscJointParamArgs runs, since that
        // helper receives the same args object together with the channel info.
        multiCosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());
        String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doOrderConfirm";
        MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, getScDataChannelInfo(), facdeService);

        //订单编号集合
        Set<String> billnoSet = new HashSet(1024);
        // Bill numbers are deduplicated by the set; a null billno is kept as a single null entry,
        // because HashSet accepts null.
        for (DynamicObject bill : dynamicObjects) {
            billnoSet.add(bill.getString("billno"));
        }
        dataMap.put("billno", billnoSet);
        // billtype, action and code sit at the top of param, while the status travels inside
        // dataMap next to the bill numbers.
        dataMap.put("cmfstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
        param.put("data", dataMap);
        //类型
        param.put("billtype", "scp_order");
        //行为
        param.put("action", "unconfirm");
        //返回状态标识
        param.put("code", "200");
        // param goes under custom key data, so the payload nests as data, then data, then billno
        // and cmfstatus.
        multiCosmicIscParamArgs.putCustomMap("data", param);
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderUnConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
        return multiCosmicIscParamArgs;
    }

}
