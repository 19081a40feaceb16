// Stand-in for the vendor module's common part of a data-handle call.
package kd.scm.common.helper.scdatahandle.args;

import java.util.Map;

public abstract class HandleArgs {
    private String dataServiceId;
    private Map<String, Object> paramMap;

    public String getDataServiceId() {
        return dataServiceId;
    }

    public void setDataServiceId(String dataServiceId) {
        this.dataServiceId = dataServiceId;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }
}
