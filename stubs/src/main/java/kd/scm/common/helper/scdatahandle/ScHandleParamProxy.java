// Stand-in for the vendor module's queue of a data-handle plug-in's calls, with the bills it handles.
package kd.scm.common.helper.scdatahandle;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.HandleArgs;

public class ScHandleParamProxy {
    /** The bills handled and the data link they belong to. */
    public static class MajorDataParamArgs {
        private final DynamicObject[] dynamicObjects;
        private final String iscDataLinkNumber;

        public MajorDataParamArgs(DynamicObject[] dynamicObjects, String iscDataLinkNumber) {
            this.dynamicObjects = dynamicObjects;
            this.iscDataLinkNumber = iscDataLinkNumber;
        }

        public DynamicObject[] getDynamicObjects() {
            return dynamicObjects;
        }

        public String getDataServiceId() {
            return null;
        }

        public String getIscDataLinkNumber() {
            return iscDataLinkNumber;
        }
    }

    private final MajorDataParamArgs majorDataParamArgs;
    private final Map<String, HandleArgs> calls = new LinkedHashMap<>();

    public ScHandleParamProxy(DynamicObject[] bills, String iscDataLinkNumber) {
        this.majorDataParamArgs = new MajorDataParamArgs(bills, iscDataLinkNumber);
    }

    public MajorDataParamArgs getMajorDataParamArgs() {
        return majorDataParamArgs;
    }

    public void putDataHandleArgs(HandleArgs args) {
        putDataHandleArgs(args, null);
    }

    /** Queues a call; a later call of the same kind, service and method with the same suffix replaces it. */
    public void putDataHandleArgs(HandleArgs args, String suffix) {
        String key = args.getClass().getSimpleName();
        if (args instanceof CosmicParamArgs) {
            key += "/" + ((CosmicParamArgs) args).getServiceName() + "." + ((CosmicParamArgs) args).getMethodName();
        }
        calls.put(key + "/" + (suffix == null ? "" : suffix), args);
    }

    public Map<String, HandleArgs> getCalls() {
        return calls;
    }
}
