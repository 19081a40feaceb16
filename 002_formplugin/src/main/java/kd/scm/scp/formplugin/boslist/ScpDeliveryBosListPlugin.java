/*
 * Filters the delivery list by the current "tabap" tab, relying on the base class to reload the
 * list on each switch. setFilter adds one custom QFilter chosen from the tab key, or none when the
 * key is not recognized.
 */
package kd.scm.scp.formplugin.boslist;

import java.math.BigDecimal;

import kd.bos.form.container.Tab;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;

public final class ScpDeliveryBosListPlugin extends ScpBosListPlugin {

	@Override
	public void clientCallBack(ClientCallBackEvent e){
		super.clientCallBack(e);
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter qFilter = getCustomFilter();
		if (null != qFilter) {
			e.getCustomQFilters().add(qFilter);
		}
	}
	
	

	/**
	 * A null or blank current tab counts as "topromise". For example, "todelivery" keeps rows
	 * whose promise status is B or D and whose outbound base quantity is still below the promised
	 * base quantity.
	 */
	private QFilter getCustomFilter() {
		QFilter qFilter = null;
		
		Tab tab = this.getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		String defaultTabKey = (currentTab != null && !currentTab.isEmpty()) ? currentTab
				: "topromise";
		switch (defaultTabKey) {
		case "topromise":
			qFilter = new QFilter("materialentry.promisestatus","in", new String[] { "A", "C" });
			break;
		case "todelivery":
			qFilter = new QFilter("materialentry.promisestatus","in", new String[] { "B", "D" })
					.and(QFilter.of("materialentry.sumoutstockbaseqty < materialentry.promisebasicqty"));
			break;
		case "havedelivery":
			qFilter = new QFilter("materialentry.sumoutstockbaseqty",">", BigDecimal.ZERO);
			break;
		default:
			break;
		}
		return qFilter;
	}
}
