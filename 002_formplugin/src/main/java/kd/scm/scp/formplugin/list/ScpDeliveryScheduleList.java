/*
 * When new data is created, it shows a tip that this layout form cannot hold the full form
 * functions and has moved to the delivery plan menu.
 */
package kd.scm.scp.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 交货计划列表插件
 * 
 */
public final class ScpDeliveryScheduleList extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The second argument is the display duration passed to showTipNotification, parsed from
        // the string "12000".
        this.getView().showTipNotification(
                ResManager.loadKDString("本表单属于布局，无法承载完整的表单功能，已迁移至【交货计划】菜单。", "", "", new Object[0]),
                Integer.parseInt("12000"));
    }
}
