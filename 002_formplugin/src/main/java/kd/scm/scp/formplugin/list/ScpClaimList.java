/*
 * List plugin for claim bills on the supplier side, working in two modes set by the billno custom
 * parameter. Without billno, the list shows current versions of claims the partner may see. With
 * billno, it shows every version of that bill number, newest first, and hides the action buttons.
 * beforeDoOperation limits claim execution and history lookup to a single selection.
 * afterDoOperation then opens the claim for editing, or reopens this list in history mode with the
 * bill number it reads from pur_claim.
 */
package kd.scm.scp.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.scp.formplugin.ScpCoreListPlugin;

/**
 * 索赔单列表界面插件
 */
public class ScpClaimList extends ScpCoreListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // History mode, opened by the historyversion operation, hides the agree, execute and
        // history buttons so only read-only version browsing remains.
        if (null != customParams.get("billno")) {
            this.getView().setVisible(false, new String[] {"tblagreecfm", "tblclaimexe", "tblhistoryversion"});

        }

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        // Admits claims of origin 1 in any status, and claims of origin 2 only in status C, D or
        // E; the partner filter is then added on top.
        qFilters.add(new QFilter("origin", "=", "2")
            .and(new QFilter("billstatus", "in", new String[] {"C", "D", "E"}))
            .or(new QFilter("origin", "=", "1")));
        qFilters.add(BizPartnerUtil.assembleQFilterBizPartner());
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        Object billnoObj = param.get("billno");
        // Only rows with versionstatus true are shown in normal mode, so each claim appears once.
        if (null == billnoObj) {
            QFilter qf = new QFilter("versionstatus", "=", true);
            qFilters.add(qf);
        } else {
            String billno = (String)billnoObj;
            QFilter qf = new QFilter("billno", "=", billno);
            qFilters.add(qf);
            // In history mode all versions of the bill number match, and sorting by version
            // descending puts the latest first.
            e.setOrderBy("version desc");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        Object[] primaryKeyValues = listSelectedData.getPrimaryKeyValues();
        switch (operateKey) {
            case "claimexe":
                // Only a null key array or more than one selected key blocks the operation; an
                // empty array is not stopped here.
                if (primaryKeyValues == null || primaryKeyValues.length > 1) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("一次只能处理单个索赔单的申诉。", "ScpClaimList_1", "scm-scp-formplugin", new Object[0]));
                    args.setCancel(true);

                }
                break;
            case "historyversion":
                if (primaryKeyValues == null || primaryKeyValues.length > 1) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("一次只能查询单个索赔单的版本记录。", "ScpClaimList_2", "scm-scp-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 
     * 操作后事件
     * */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Nothing opens unless the operation succeeded and reported at least one successful key.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        if (CollectionUtils.isEmpty(successPkIds)) {
            return;
        }
        switch (operateKey) {
            case "claimexe":
                // Only the first successful key is used, matching the single-selection rule
                // enforced before the operation; the extra claim parameter is passed to the opened
                // edit form.
                Object primaryId = args.getOperationResult().getSuccessPkIds().get(0);
                Map<String, Object> params = new HashMap<>(8);
                params.put("claim", "claim");
                this.getView().showForm(BillFormUtil.assembleShowBillFormParam("scp_claim", ShowType.MainNewTabPage,
                    OperationStatus.EDIT, (Long)primaryId, params, null));
                break;
            case "historyversion":
                Map<String, Object> params1 = new HashMap<>(8);
                Object primaryId1 = successPkIds.get(0);
                QFilter qf = new QFilter("id", "=", primaryId1);
                // The bill number is read from pur_claim for the selected id and passed as billno,
                // which switches the reopened scp_claim list into history mode in afterBindData
                // and setFilter.
                DynamicObject queryOne = QueryServiceHelper.queryOne("pur_claim", "billno", new QFilter[] {qf});
                String billno = queryOne.getString("billno");
                params1.put("billno", billno);
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam("scp_claim", params1, null);
                this.getView().showForm(listParam);
            default:
                break;
        }

    }
}
