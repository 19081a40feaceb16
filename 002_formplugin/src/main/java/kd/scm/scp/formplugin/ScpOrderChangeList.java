/*
 * List logic for order-change bills. The list filter first drops any query filter whose text
 * mentions both billstatus and origin. It then restricts rows to the purchasing and receiving
 * organizations found in the current business person's scopes. When a row opens, a record whose
 * origin is "1" is shown in the scp_promisedatechange form instead of the order-change form.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.scp.common.util.ScpBizPersonUtil;

/**
 * 单据列表插件
 */
public class ScpOrderChangeList extends ScpCoreListPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// The list is changed in place, so the entries removed and added here shape the list's
		// query.
		List<QFilter> filterArrayList = e.getQFilters();

		setBillStatusFilter(filterArrayList);
		
		// 增加业务员组织范围过滤
		DynamicObjectCollection bizpersons = ScpBizPersonUtil.getOrgScopeList(new String[] {"purorgscope", "rcvorgscope"});
		// Sets drop duplicate organizations, and ids of 0 are skipped. For example, purorgscope
		// values 100, 0 and 100 yield {100}.
		Set<Long> purorgscopes = new HashSet<>();
		Set<Long> rcvorgscopes = new HashSet<>();
		for (DynamicObject bizperson : bizpersons) {
			Long purorgscope = bizperson.getLong("purorgscope");
			if (!purorgscope.equals(0L))
				purorgscopes.add(purorgscope);
			
			Long rcvorgscope = bizperson.getLong("rcvorgscope");
			if (!rcvorgscope.equals(0L))
				rcvorgscopes.add(rcvorgscope);
		}
		// An empty set adds no filter, leaving that organization unrestricted.
		if(purorgscopes.size() > 0)
			filterArrayList.add(new QFilter("org", QCP.in, purorgscopes));
		
		if(rcvorgscopes.size() > 0)
			filterArrayList.add(new QFilter("rcvorg", QCP.in, rcvorgscopes).or(new QFilter("materialentry.entryrcvorg",QCP.in, rcvorgscopes)));
	}

	public void setBillStatusFilter(List<QFilter> filterArrayList) {
		if (null == filterArrayList) {
			return;
		}
		for (int i = 0; i < filterArrayList.size(); i++) {

			// Matching is done on the filter's string form, so an entry is removed when its text
			// contains both words.
			if (filterArrayList.get(i).toString().contains("billstatus")
					&& filterArrayList.get(i).toString().contains("origin")) {
				filterArrayList.remove(i);
			}
		}

	}

	/**
	 * 打开订单时，要根据同源订单的来源是订单变更还是订单确认，打开对应界面
	 * 
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();

		// Only scp_ordchange rows are checked; other forms open as requested.
		if ("scp_ordchange".equals(parameter.getFormId())) {
			//查询订单变更的来源
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_ordchange", "id,origin", new QFilter[]{new QFilter("id", QCP.equals, parameter.getPkId())});
			String origin = dynamicObject.getString("origin");
			// Origin "1" redirects the opening to the promise-date change form with its own
			// caption. Any other origin opens the order-change form.
			if("1".equals(origin)) {
				parameter.setFormId("scp_promisedatechange");
				parameter.setCaption(ResManager.loadKDString("订单变更", "ScpOrderChangeList_0", "scm-scp-formplugin", new Object[0]));
			}
		}

	}

}
