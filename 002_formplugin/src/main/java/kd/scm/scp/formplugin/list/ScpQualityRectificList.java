/*
 * Cancels the list's feedback operation when more than one quality rectification bill is selected.
 * After a successful run, the first success id opens in scp_qualityrectific in edit mode on a new
 * main tab, with a "feedback" custom param. The two handlers act only on the "feedback" key and do
 * nothing for other operations.
 */
package kd.scm.scp.formplugin.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.util.BillFormUtil;
import kd.scm.scp.formplugin.ScpCoreListPlugin;

/**
 * @Deccription: 质量整改单列表插件
 */
public final class ScpQualityRectificList extends ScpCoreListPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The parent plugin sees the event before the selection check below.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "feedback":
                // 如果选择的数据大于一条，则取消操作
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // Cancels for a null key array or for two or more keys. Zero selected keys does
                // not trigger the tip.
                if (primaryKeyValues == null || primaryKeyValues.length > 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("一次只能处理单个质量整改单。",
                                    "ScpQualityRectificList_1", "scm-scp-formplugin", new Object[0]));
                    // Cancelling here means afterDoOperation is not reached for this run.
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "feedback":
                // Requires a non-null successful result, and the empty check below also requires
                // at least one success id.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                    if (CollectionUtils.isEmpty(successPkIds)) {
                        return;
                    }
                    // Takes the first id only; the cast to Long assumes the primary key is a Long.
                    Object primaryId = args.getOperationResult().getSuccessPkIds().get(0);
                    Map<String, Object> params = new HashMap<>(8);
                    // A marker the opened bill can read from its custom params.
                    params.put("feedback", "feedback");
                    this.getView().showForm(BillFormUtil.assembleShowBillFormParam("scp_qualityrectific", ShowType.MainNewTabPage,
                            OperationStatus.EDIT, (Long) primaryId, params, null));
                }
                break;
        }
    }
}
