/*
 * List plugin for outbound shipment bills. It narrows the list with the shared business-person
 * shipment filter, leaves out initial bills, and sends the revoke toolbar button through a
 * list-level revoke helper. beforeItemClick runs first and can cancel a multi-row revoke when
 * automatic receiving is on. itemClick then revokes the selected rows, shows the result and
 * refreshes the list.
 */
package kd.scm.scp.formplugin;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

/**
 * 对外出货单列表
 * 
 */
public final class ScpSaloutStockListPlugin extends ScpCoreListPlugin {

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {

		super.beforeShowBill(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent e) {
		super.beforeItemClick(e);
		String key = e.getItemKey();
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		// Only selections of more than one row are checked here, so a single selected row always
		// passes this check.
		if (pks != null && pks.length > 1) {
			boolean isAutoReceive = getIsAutoReceive();
			if (isAutoReceive && "bar_revoke".equals(key)) {
				this.getView().showTipNotification(ResManager.loadKDString("采购方已启动自动收货功能，不允许批量撤销发货，请选择一张单进行操作",
						"ScpSaloutStockListPlugin_1", "scm-scp-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// 先判断是否是撤销操作
		if ("bar_revoke".equals(evt.getItemKey())) {
			// 先对列表进行判断是否可以撤销
			IListView listView = (IListView) this.getView();
			// 列表的单据标识
			String entityNumber = listView.getBillFormId();

			Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
			// When the result is null, nothing is shown and the list is not refreshed.
			OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues, entityNumber);
			if (operationResult != null) {
				// 显示操作结果
				listView.showOperationResult(operationResult);
				listView.invokeOperation("refresh");
			}

		}
	}

	/*
	 * 出货单只显示供货商是自己的单据 (non-Javadoc)
	 * @see kd.bos.list.plugin.AbstractListPlugin#setFilter(kd.bos.form.events.SetFilterEvent)
	 */
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 取到所有的过滤条件
		List<QFilter> filterArrayList = e.getQFilters();
		// 直接拿取公共部分
		filterArrayList.addAll(ScpBillOfBizPersonFilter.salOutStockFilter());

		// 排除期初
		QFilter qf = new QFilter("tarbilltype", "<>", "2");
		filterArrayList.add(qf);
	}

	/**
	 * 判断采购协同平台参数是否启动自动收货
	 */
	private static Boolean getIsAutoReceive() {
		// Reads isautoreceive from the platform parameter with this fixed key. The value is
		// compared through its string form, so only text equal to true (in any case) gives true,
		// and a missing value gives false.
		Object isAutoReceive = ParamUtil.getParamObj("eae607fb000143ac", "isautoreceive");
		if (isAutoReceive != null) {
			return Boolean.valueOf(String.valueOf(isAutoReceive));
		}

		return false;
	}

}
