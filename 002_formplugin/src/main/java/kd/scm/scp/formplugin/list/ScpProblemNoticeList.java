/*
 * Guards the list's feedback operation so it runs on no more than one selected problem notice.
 * After it succeeds, the first returned id is opened in scp_problemnotice in edit mode in a new
 * main tab, with a "feedback" custom param. beforeDoOperation cancels the operation on a bad
 * selection, so afterDoOperation only sees runs that passed that check.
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

public class ScpProblemNoticeList extends ScpCoreListPlugin{

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base plugin's checks run first; any other operation key falls through untouched.
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case "feedback":
                // 如果选择的数据大于一条，则取消操作
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
                // A null key array or more than one key cancels. An empty selection still passes
                // this check.
                if (primaryKeyValues == null || primaryKeyValues.length > 1) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("一次只能选择单个质量问题通知反馈。", "ScpProblemNoticeList_1",
                                    "scm-scp-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey){
            case "feedback":
                // Nothing opens unless a result exists, it reports success and there is at least
                // one success id.
                if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
                    List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
                    if (CollectionUtils.isEmpty(successPkIds)) {
                        return;
                    }
                    // Only the first success id is used; it is cast to Long for the form
                    // parameter.
                    Object primaryId = args.getOperationResult().getSuccessPkIds().get(0);
                    Map<String, Object> params = new HashMap<>(8);
                    // The opened bill reads this "feedback" param from its custom params.
                    params.put("feedback", "feedback");
                    this.getView().showForm(BillFormUtil.assembleShowBillFormParam("scp_problemnotice", ShowType.MainNewTabPage,
                            OperationStatus.EDIT, (Long)primaryId, params, null));
                }
                break;
        }
    }
}
