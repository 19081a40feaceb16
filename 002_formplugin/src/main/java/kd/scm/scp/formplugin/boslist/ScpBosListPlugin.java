/*
 * Base list plugin that listens to the "tabap" tab strip when that control exists. On each tab
 * switch it clears the row selection in "billlistap" and reloads it, so subclasses can filter rows
 * by the current tab.
 */
package kd.scm.scp.formplugin.boslist;

import java.util.EventObject;

import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

abstract class ScpBosListPlugin extends AbstractListPlugin implements TabSelectListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl("tabap");
		if (tab != null) {
			tab.addTabSelectListener(this);
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		BillList billlistap = this.getView().getControl("billlistap");
		billlistap.clearSelection();
		billlistap.refreshData(); 
	}
}
