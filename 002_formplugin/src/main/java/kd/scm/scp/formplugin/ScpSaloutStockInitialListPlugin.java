/*
 * Limits the initial-stock outbound list to the org scopes of the current business person and then
 * to initial bills only. setFilter first runs the parent's filters and then adds its own
 * conditions to the event's filter list as separate entries.
 */
package kd.scm.scp.formplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.scp.common.util.ScpBizPersonUtil;

/**
 * 期初列表
 *
 */
public final class ScpSaloutStockInitialListPlugin extends ScpCoreListPlugin {

	@Override
	public void initialize() {

	}

	/*
	 * 列表过滤条件
	 * (non-Javadoc)
	 * @see kd.bos.list.plugin.AbstractListPlugin#setFilter(kd.bos.form.events.SetFilterEvent)
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 取到所有的过滤条件
		List<QFilter> filterArrayList = e.getQFilters();

		// 取到所有的业务人员组织范围集合
		DynamicObjectCollection bizpersons = ScpBizPersonUtil.getOrgScopeList("purorgscope", "rcvorgscope");
		Set<Long> purorgscopes = new HashSet<>();
		Set<Long> rcvorgscopes = new HashSet<>();
		Long purorgscope;
		Long rcvorgscope;
		for (DynamicObject bizperson : bizpersons) {
			purorgscope = bizperson.getLong("purorgscope");
			// A zero id is skipped, so it never enters the IN list.
			if (!purorgscope.equals(0L)) {
				purorgscopes.add(purorgscope);
			}
			rcvorgscope = bizperson.getLong("rcvorgscope");
			if (!rcvorgscope.equals(0L)) {
				rcvorgscopes.add(rcvorgscope);
			}
		}
		// A scope condition is added only when at least one id was collected, so an empty set
		// leaves the list unfiltered by that scope. A bill matches when its header org or any
		// entry-level org is in the set.
		if (purorgscopes.size() > 0) {
			filterArrayList.add(new QFilter("purorg", "in", purorgscopes)
				.or(new QFilter("materialentry.entrypurorg", "in", purorgscopes)));
		}

		if (rcvorgscopes.size() > 0) {
			filterArrayList.add(new QFilter("org", "in", rcvorgscopes)
				.or(new QFilter("materialentry.entryrcvorg", "in", rcvorgscopes)));
		}

		// 只显示期初单据
		filterArrayList.add(new QFilter("isinitial", "=", "1"));
	}
}
