/*
 * Opens scp_main in a new tab when the supplier label or the supplier panel in the personal-center
 * widget is clicked.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;

/**
 * description: 
 *     个人中心供应商
 **/
public class WidgetPCShowSCPPlugin extends BaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("labelap_scp","flexpanelap_scp");
    }

    @Override
    public void click(EventObject evt) {
        openNewTab("scp_main");
    }
}
