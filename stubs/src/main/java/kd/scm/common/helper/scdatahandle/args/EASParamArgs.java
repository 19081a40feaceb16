// Stand-in for the vendor module's data-handle call to the other ERP's facade.
package kd.scm.common.helper.scdatahandle.args;

public class EASParamArgs extends HandleArgs {
    private String facade;
    private String method;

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
}
