/*
 * Handles the list of check bills. The revoke button passes every selected key to
 * ScpBillRevokeHelper, shows the result and refreshes the list. After a successful "splitcheck",
 * exactly one selected bill is loaded with its entries. It must be confirmed, with a nonzero total
 * and a nonzero uninvoiced amount, before the "scp_invoiceinfo" form opens with parameters from
 * buildParam. Closing that form refreshes the list, and setFilter hands the list filters to
 * ScpCoreListFilterHelper.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.scp.business.ScpBillRevokeHelper;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;

public class ScpCheckListPlugin extends ScpCoreListPlugin {

    private static final String SPLITCHECK = "splitcheck";
    private static final String ACTION_SPLITCHECK = "action_splitcheck";
    private static final String SCP_INVOICEINFO = "scp_invoiceinfo";

    private static final String SALES_ENTRY = "materialentry";
    private static final String INSTOCK_ENTRY = "entryentity1";
    private static final String INVOICE_ENTRY = "entryentity2";

    /**
     * Holds the bill loaded from the current selection in afterDoOperation; it is replaced on each
     * split.
     */
    private DynamicObject currDynamicObject = null;

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_revoke".equals(evt.getItemKey())) {
            IListView listView = (IListView) this.getView();
            String entityNumber = listView.getBillFormId();
            Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
            OperationResult operationResult = ScpBillRevokeHelper.revokeListBill(primaryKeyValues, entityNumber);
            // A null result from the helper leaves the list as it is: no message and no refresh.
            if (operationResult != null) {
                listView.showOperationResult(operationResult);
                listView.invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if (null == afterDoOperationEventArgs.getOperationResult()
                || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Only a successful "splitcheck" goes on to the checks below.
            return;
        }

        switch (operateKey) {
            case SPLITCHECK:
                Map<String, Object> param = null;
                // 单据状态判断
                currDynamicObject = getFirstSelectedRow(false);
                // Null means more than one row was selected, with the message already shown, or
                // that no bill was loaded.
                if (currDynamicObject == null) {
                    return;
                }
                String cfmStatus = currDynamicObject.getString("cfmstatus");
                // The status comes from the stored bill, so only a saved confirmation allows
                // invoicing.
                if (!ConfirmStatusEnum.CONFIRM.getVal().equals(cfmStatus)) {
                    this.getView().showMessage(
                            ResManager.loadKDString("单据未确认无法执行。", "ScpCheckListPlugin_0",
                                    "scm-scp-formplugin", new Object[0]));
                    return;
                }
                // 参数是否有效判断
                param = buildParam(currDynamicObject);
                // Both amounts come from the loaded bill: the uninvoiced sum from "entryentity1"
                // and the total from the saved header.
                BigDecimal unInvoicedAmount = CommonUtil.getBigDecimalPro(param.get("unInvoicedTaxAmount"));
                BigDecimal sumtaxamount = CommonUtil.getBigDecimalPro(param.get("sumtaxamount"));
                if (sumtaxamount.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showMessage(
                            ResManager.loadKDString("对账单确认合计金额为0，无法开票。", "ScpCheckEditPlugin_2",
                                    "scm-scp-formplugin", new Object[0]));
                    return;
                }
                if (unInvoicedAmount.compareTo(BigDecimal.ZERO) == 0) {
                    this.getView().showMessage(
                            ResManager.loadKDString("已全部生成开票单，无法下推。", "ScpCheckListPlugin_1",
                                    "scm-scp-formplugin", new Object[0]));
                    return;
                }
                // 拆分弹框
                currDynamicObject = getFirstSelectedRow(false);
                if (currDynamicObject != null) {
                    param = buildParam(currDynamicObject);
                    this.getView()
                            .showForm(BillFormUtil.assembleShowDynamicFormParam(SCP_INVOICEINFO, param, new CloseCallBack(
                                    this,
                                    ACTION_SPLITCHECK), ShowType.MainNewTabPage));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查询所选行数据
     */
    private DynamicObject getFirstSelectedRow(boolean getAllEntry) {
        // Loads the selected bill with header fields plus "materialentry" and "entryentity1", and
        // also "entryentity2" when getAllEntry is true.
        BillList list = this.getView().getControl("billlistap");
        Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
        // Invoicing works on one bill at a time, so a multiple selection shows a message and
        // returns null.
        if (objects.length > 1) {
            this.getView().showMessage(
                    ResManager.loadKDString("只能选择一张单据生成开票单。", "ScpCheckListPlugin_2",
                            "scm-scp-formplugin", new Object[0]));
            return null;
        }
        String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
        if (!getAllEntry) {
            selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", SALES_ENTRY, false);
            selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INSTOCK_ENTRY, false);
        } else {
            selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", SALES_ENTRY, false);
            selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INSTOCK_ENTRY, false);
            selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", INVOICE_ENTRY, false);
        }
        Map<String, Map<String, Object>> paramMap = new HashMap<String, Map<String, Object>>(1);
        Map<String, Object> idMap = new HashMap<String, Object>(1);
        // Loads by an "in" condition on the selected ids and returns the first bill loaded, or
        // null when nothing loads.
        idMap.put("in", objects);
        paramMap.put("id", idMap);
        DynamicObject[] dynamicObjs = ORMUtil.load("scp_check", selectfields, paramMap);
        if (dynamicObjs.length == 0)
            return null;
        return dynamicObjs[0];
    }

    /**
     * 功能描述：获取组装开票单需要参数
     */
    private Map<String, Object> buildParam(DynamicObject dynamicObj) {
        Map<String, Object> param = new HashMap<String, Object>();
        // Reads stored values from the loaded bill rather than a form model, so "sumtaxamount" is
        // the saved header total.
        param.put("billid", dynamicObj.getPkValue());
        param.put("billno", dynamicObj.getString("billno"));
        if (dynamicObj.get("curr") != null)
            param.put("curr", ((DynamicObject) dynamicObj.get("curr")).getPkValue());
        if (dynamicObj.get("chkscheme") != null)
            param.put("chkscheme", ((DynamicObject) dynamicObj.get("chkscheme")).getPkValue());

        BigDecimal unInvoicedTaxAmount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        DynamicObjectCollection entrys = dynamicObj.getDynamicObjectCollection("entryentity1");
        for (DynamicObject entry : entrys) {
            String inventryId = entry.getString("invoiceid1");
            // Rows whose "invoiceid1" is empty or only spaces count as uninvoiced; taxamount1
            // values of 80 (blank) and 120 (set) give 80.
            if (inventryId.isEmpty() || inventryId.trim().isEmpty()) {
                taxAmount = CommonUtil.getBigDecimalPro(entry.get("taxamount1"));
                unInvoicedTaxAmount = unInvoicedTaxAmount.add(taxAmount);
            }
        }
        param.put("unInvoicedTaxAmount", unInvoicedTaxAmount);

        param.put("sumtaxamount", dynamicObj.getBigDecimal("sumtaxamount"));
        return param;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_SPLITCHECK:
                // The list refreshes whenever the invoicing form closes, whether or not it
                // returned data, so invoice changes show.
                getView().invokeOperation("refresh");
                Object beginCheck_condition = closedCallBackEvent.getReturnData();
                if (null == beginCheck_condition)
                    return;
                break;
            default:
                break;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> filterArrayList = e.getQFilters();
        // The helper receives the list's own filter list, so filters it adds apply to this query.
        ScpCoreListFilterHelper.setCheckListFilter(filterArrayList);
    }
}
