// Stand-in for the vendor module's multi-system joint framework: runs the joint plug-ins of a scene for the channels the script enables.
package kd.scm.common.helper.multisystemjoint.param.plugin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.ScDataChannelInfo;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicStdParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import host.Erp;
import host.Host;

public final class JointPluginRunner {
    private JointPluginRunner() {
    }

    /**
     * For each joint plug-in registered for the scene (joint.<scene>) whose channel is enabled: rows, enable check,
     * the call (a micro-service here, or the other ERP), callback; failures are merged into the result.
     */
    public static void run(String scene, DynamicObject[] bills, ScDataHandleResult result) {
        if (bills.length == 0) {
            return;
        }
        String entity = bills[0].getDataEntityType().getName();
        Long[] pks = Arrays.stream(bills).map(b -> host.Store.id(b.getPkValue())).toArray(Long[]::new);
        ScDataChannelInfo channel = new ScDataChannelInfo(Erp.linkNumber(), Erp.sourceNumber());
        for (String cls : Host.registered("joint." + scene)) {
            String simple = cls.substring(cls.lastIndexOf('.') + 1);
            if (!Erp.channelEnabled(Host.setting("joint." + scene + "." + simple + ".channel"))) {
                continue;
            }
            MultiDataHandleResult callResult = new MultiDataHandleResult();
            try {
                AbstractCustomParamPlugin plugin = (AbstractCustomParamPlugin) Host.instantiate(cls);
                plugin.setContext(entity, channel);
                List<DynamicObject> rows = plugin.getDynamicObjects(pks);
                if (plugin instanceof AbstractLinkEntityCustomParamPlugin) {
                    rows = ((AbstractLinkEntityCustomParamPlugin) plugin).getRefDynamicObjects(rows);
                }
                if (rows == null || rows.isEmpty() || !Boolean.TRUE.equals(plugin.verifyEnable(rows))) {
                    continue;
                }
                ScMultiParamArgs args = plugin.assembleJointParam(rows);
                if (args == null || args instanceof ScMultiCosmicIscParamArgs && ((ScMultiCosmicIscParamArgs) args).getMethod() == null) {
                    continue;
                }
                send(args, callResult);
                plugin.callBack(callResult);
            } catch (RuntimeException e) {
                callResult.setSuccess(false);
                callResult.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            if (!callResult.isSuccess()) {
                result.setSuccess(false);
                result.setMessage(result.getMessage() == null ? callResult.getMessage() : result.getMessage() + "\n" + callResult.getMessage());
            }
        }
    }

    private static void send(ScMultiParamArgs args, MultiDataHandleResult result) {
        if (args instanceof ScMultiCosmicStdParamArgs) {
            ScMultiCosmicStdParamArgs std = (ScMultiCosmicStdParamArgs) args;
            Object ret = DispatchServiceHelper.invokeBizService(std.getCloudId(), std.getAppId(), std.getServiceName(), std.getMethodName(),
                    std.getParamMap());
            result.setSuccess(!(ret instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) ret).get("succed"))));
            result.setMessage(SerializationUtils.toJsonString(ret));
            return;
        }
        ScMultiCosmicIscParamArgs isc = (ScMultiCosmicIscParamArgs) args;
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("facade", isc.getFacade());
        request.put("iscLinkNumber", isc.getIscLinkNumber());
        request.put("iscSourceNumber", isc.getIscSourceNumber());
        request.put("data", isc.getCustomMap().get("data"));
        String answer = Erp.call("other ERP", isc.getMethod(), request, isc.getCustomMap().get("data"));
        Map<?, ?> reply = JSON.parseObject(answer);
        // a failure says so (IsSuccess false) with the ERP's message (KDMsg)
        result.setSuccess(!Boolean.FALSE.equals(reply.get("IsSuccess")));
        // the integration flow hands the facade's answer back as a JSON string
        result.setMessage(result.isSuccess() ? JSON.toJSONString(answer) : String.valueOf(reply.get("KDMsg")));
    }

}
