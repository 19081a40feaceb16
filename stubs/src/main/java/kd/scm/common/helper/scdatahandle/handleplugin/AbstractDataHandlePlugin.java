// Stand-in for the vendor module's data-handle plug-in base: assembles calls per channel, then gets their callbacks.
package kd.scm.common.helper.scdatahandle.handleplugin;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScHandleParamProxy;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;

public abstract class AbstractDataHandlePlugin {
    protected Log logger = LogFactory.getLog(getClass());
    private ScHandleParamProxy scHandleParamProxy;
    private final ScDataHandleResult scDataHandleResult = new ScDataHandleResult();

    void setScHandleParamProxy(ScHandleParamProxy proxy) {
        this.scHandleParamProxy = proxy;
    }

    public ScHandleParamProxy getScHandleParamProxy() {
        return scHandleParamProxy;
    }

    public ScDataHandleResult getScDataHandleResult() {
        return scDataHandleResult;
    }

    public void assembleCosmicHandleArgs(AssembleHandleArgs args) {
    }

    public void assembleEASHandleArgs(AssembleHandleArgs args) {
    }

    public void assembleXKHandleArgs(AssembleHandleArgs args) {
    }

    public void easCallBack(ScDataHandleResult result) {
    }

    public void xkCallBack(ScDataHandleResult result) {
    }
}
