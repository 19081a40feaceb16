// Stand-in for the vendor module's data-handle framework: runs the handle plug-ins of a scene and their calls.
package kd.scm.common.helper.scdatahandle.handleplugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.EASParamArgs;
import kd.scm.common.helper.scdatahandle.args.HandleArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import host.Erp;
import host.Host;

public final class DataHandleRunner {
    private DataHandleRunner() {
    }

    /** For each plug-in under handle.<scene>: assemble per enabled channel, run the queued calls, give ERP answers to the callbacks. */
    public static void run(String scene, DynamicObject[] bills, ScDataHandleResult result) {
        for (String cls : Host.registered("handle." + scene)) {
            AbstractDataHandlePlugin plugin = (AbstractDataHandlePlugin) Host.instantiate(cls);
            ScHandleParamProxy proxy = new ScHandleParamProxy(bills, Erp.linkNumber());
            plugin.setScHandleParamProxy(proxy);
            try {
                AssembleHandleArgs args = new AssembleHandleArgs(bills);
                if (Erp.channelEnabled("self")) {
                    plugin.assembleCosmicHandleArgs(args);
                }
                if (Erp.channelEnabled("eas")) {
                    plugin.assembleEASHandleArgs(args);
                }
                if (Erp.channelEnabled("xk")) {
                    plugin.assembleXKHandleArgs(args);
                }
                for (HandleArgs call : proxy.getCalls().values()) {
                    merge(result, call(plugin, call));
                }
            } catch (RuntimeException e) {
                ScDataHandleResult failed = new ScDataHandleResult();
                failed.setSuccess(false);
                failed.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
                merge(result, failed);
            }
            merge(result, plugin.getScDataHandleResult());
        }
    }

    private static ScDataHandleResult call(AbstractDataHandlePlugin plugin, HandleArgs call) {
        ScDataHandleResult r = new ScDataHandleResult();
        if (call instanceof CosmicParamArgs) {
            CosmicParamArgs c = (CosmicParamArgs) call;
            try {
                Object ret = DispatchServiceHelper.invokeBizService(c.getCloudId(), c.getAppId(), c.getServiceName(), c.getMethodName(),
                        c.getParamMap());
                if (ret instanceof Map && Boolean.FALSE.equals(((Map<?, ?>) ret).get("succed"))) {
                    r.setSuccess(false);
                    r.setMessage(String.valueOf(((Map<?, ?>) ret).get("message")));
                }
            } catch (RuntimeException e) {
                r.setSuccess(false);
                r.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            return r;
        }
        EASParamArgs e = (EASParamArgs) call;
        boolean xk = call instanceof XkParamArgs;
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("facade", e.getFacade());
        if (xk) {
            request.put("action", ((XkParamArgs) e).getAction());
        }
        request.put("paramMap", e.getParamMap());
        r.setMessage(Erp.call(xk ? "cloud ERP" : "other ERP", e.getMethod(), request, e.getParamMap()));
        if (xk) {
            plugin.xkCallBack(r);
        } else {
            plugin.easCallBack(r);
        }
        return r;
    }

    private static void merge(ScDataHandleResult into, ScDataHandleResult r) {
        if (!r.isSuccess()) {
            into.setSuccess(false);
            into.setMessage(into.getMessage() == null ? r.getMessage() : into.getMessage() + "\n" + r.getMessage());
        }
    }
}
