/*
 * Supplies list behavior for supplier-side bills. When the list is opened with custom parameters,
 * it presets the date range and status filters and limits rows to the passed bill numbers. After a
 * successful logquery or inputdellog operation, it opens the matching log form for the selected
 * rows. Rows are fetched through MateriaListDataProvider instead of the default provider.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.provider.MateriaListDataProvider;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;

/**
 * <p>业务事务性列表类</p>
 * 
 *
 */
public class ScpCoreListPlugin extends AbstractListPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Without show parameters no defaults are set.
        if (null == showParam) {

            return;
        }
        Map<String, Object> customeParams = showParam.getCustomParams();
        // 获取对账单传递的参数
        Object fromdate = customeParams.get("fromdate");
        Object todate = customeParams.get("todate");
        Object billstatus = customeParams.get("billstatus");
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            String fieldName = commonFilterColumn.getFieldName();
            if ("billdate".equals(fieldName)) {
                // The date range is preset only when both ends were passed.
                if (null != fromdate && null != todate) {
                    commonFilterColumn.setDefaultValues(new Object[] { fromdate, todate });
                }
                continue;
            }
            if ("billstatus".equals(fieldName) && billstatus != null) {
                // The statuses arrive as one comma-separated string, e.g. "A,C" becomes the two
                // defaults A and C.
                Object[] billstatuss=billstatus.toString().split(",");
                commonFilterColumn.setDefaultValues(billstatuss);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void contextMenuClick(ContextMenuClickEvent e) {

        super.contextMenuClick(e);
        e.getMenuKey();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The shared helper adjusts the platform filters first; the bill-number condition is added
        // to the list it returns.
        List<QFilter> qFilters = ScpCoreListFilterHelper.setFilter(e.getQFilters());
        FormShowParameter showParam = this.getView().getFormShowParameter();
        if (null == showParam) {

            return;
        }
        Map<String, Object> customeParams = showParam.getCustomParams();
        // 获取对账单传递的参数
        Object billNo = customeParams.get("billno");
        if (null != billNo) {
            // A comma-separated value such as "B1,B2" is split by CommonUtil.str2objs into the
            // values of a billno in-condition.
            Object[] billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            qFilters.add(new QFilter("billno", "in", billNoObjs));
        }
    }
    
    
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		AbstractOperate eventSource = (AbstractOperate) afterDoOperationEventArgs.getSource();
		String operateKey = eventSource.getOperateKey();
        // Failed operations, or ones without a result, open nothing.
        if (null == afterDoOperationEventArgs.getOperationResult()) {
            return;
        }
        if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
		IListView listView = (IListView) this.getView();
		// The keys of all selected rows go into pkidcoll, so the log form covers every selected
		// bill.
		Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
		String entryId = listView.getBillFormId();
        Map<String, Object> customFilter = new HashMap<>(2);
        customFilter.put("pkidcoll", primaryKeyValues);
        customFilter.put("ENTRY_KEY", entryId);
		FormShowParameter param = null;
		switch (operateKey) {
		case "logquery":// 日志查询
            customFilter.put("isFromSupplier", Boolean.TRUE);
			// Invoices use their own log query form; every other bill, orders included, opens
			// scp_logquery.
			if ("scp_invoice".equals(entryId)) {
                param = BillFormUtil.assembleShowDynamicFormParam("scp_invlogquery", customFilter, null,ShowType.MainNewTabPage);
			} else if("scp_order".equals(entryId)){
                param = BillFormUtil.assembleShowDynamicFormParam("scp_logquery", customFilter, null,ShowType.MainNewTabPage);
			}else {
                param = BillFormUtil.assembleShowDynamicFormParam("scp_logquery", customFilter, null,ShowType.MainNewTabPage);
			}
			this.getView().showForm(param);
			break;
		case "inputdellog":
			// An empty selection gets an error notification instead of a form.
			if (null == primaryKeyValues || primaryKeyValues.length <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先选择一条记录","ScpCoreListPlugin_0","scm-scp-formplugin"));
				return;
			}
            customFilter.put("pkidcoll", primaryKeyValues);
			customFilter.put("ENTRY_KEY", entryId);
            customFilter.put("isFromSupplier", Boolean.TRUE);
			if ("scp_invoice".equals(entryId)) {
                param = BillFormUtil.assembleShowDynamicFormParam("scp_invloginfo", customFilter, null, ShowType.NonModal);
			} else {
                // No close callback is registered, so this list does not refresh when the log form
                // closes.
                param = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilter, null,ShowType.NonModal);
			}
			this.getView().showForm(param);
			break;

		}
	}

    /**
     * <p>物料品种信息列表界面重写物料数据提供器</p>
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Every list using this plugin gets its rows from MateriaListDataProvider; the superclass
        // method is not called.
        args.setListDataProvider(new MateriaListDataProvider());
    }


}
