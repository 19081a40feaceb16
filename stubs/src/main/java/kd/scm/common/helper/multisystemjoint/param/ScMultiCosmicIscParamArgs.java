// Stand-in for the vendor module's arguments of a joint call to the other ERP through an integration flow.
package kd.scm.common.helper.multisystemjoint.param;

import java.util.LinkedHashMap;
import java.util.Map;

public class ScMultiCosmicIscParamArgs extends ScMultiParamArgs {
    private final ScMultiCosmicStdParamArgs stdDelegate = new ScMultiCosmicStdParamArgs();
    private String iscLinkNumber;
    private String iscSourceNumber;
    private String facade;
    private String method;
    private final Map<String, Object> customMap = new LinkedHashMap<>();

    public ScMultiCosmicStdParamArgs getStdDelegate() {
        return stdDelegate;
    }

    public String getIscLinkNumber() {
        return iscLinkNumber;
    }

    public void setIscLinkNumber(String iscLinkNumber) {
        this.iscLinkNumber = iscLinkNumber;
    }

    public String getIscSourceNumber() {
        return iscSourceNumber;
    }

    public void setIscSourceNumber(String iscSourceNumber) {
        this.iscSourceNumber = iscSourceNumber;
    }

    public String getFacade() {
        return facade;
    }

    public void setFacade(String facade) {
        this.facade = facade;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Map<String, Object> getCustomMap() {
        return customMap;
    }

    public void putCustomMap(String key, Object value) {
        customMap.put(key, value);
    }
}
