// Stand-in for the vendor module's data-handle call to the cloud ERP.
package kd.scm.common.helper.scdatahandle.args;

public class XkParamArgs extends EASParamArgs {
    private String action;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
