/*
 * After data binding, shows only a tip saying this form is a layout that has moved to another
 * menu, passing 12000 as the tip's display duration.
 */
package kd.scm.scp.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;

public final class ScpDeliveryScheduleEdit extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 显示tips
		this.getView().showTipNotification(ResManager.loadKDString("本表单属于布局，无法承载完整的表单功能，已迁移至【交货计划】菜单。", "", "", new Object[] {}), Integer.parseInt("12000"));
	}	
}
