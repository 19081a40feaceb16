/*
 * Drives the acceptance application bill list. It limits the rows to bills whose tarbilltype is
 * "2". After a successful revoke, it runs ScpBillRevokeHelper.revokeListBill on the selected
 * bills, shows the result and refreshes the list.
 */
package kd.scm.scp.formplugin;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.scm.scp.business.ScpBillRevokeHelper;

/**
* 描述 验收申请单列表插件。
*/
public final class ScpAcceptApplyListPlugin extends ScpCoreListPlugin{
    
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            if ("revoke".equals(operateKey)) {
                IListView listView = (IListView)this.getView();
                // The primary keys of all selected rows are revoked together; a null result shows
                // nothing and skips the refresh.
                Object[] pks = listView.getSelectedRows().getPrimaryKeyValues();
                OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(pks, "scp_accept_apply");
                if(operationResult != null){
                    listView.showOperationResult(operationResult);
                    //列表刷新
                    listView.invokeOperation("refresh");
                }
            }
        }
    }
    /**
     * 描述 给列表附加过滤条件
     * 
     * @param e 过滤事件
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filterArrayList = e.getQFilters();
        // The filter is added after the base class's setFilter, so it joins any filters already in
        // the list.
        QFilter qf = new QFilter("tarbilltype","=", "2");// 只显示目标单据类型为2的单据
        filterArrayList.add(qf);
    }
}
