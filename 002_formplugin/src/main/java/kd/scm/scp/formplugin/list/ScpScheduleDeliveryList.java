/*
 * Handles a list page of delivery schedule rows: its toolbar buttons, hyperlink and row events,
 * and the follow-up of the "deliver" operation. Every toolbar handler starts from the selected
 * entry keys, parsed to Long values. For feedback, the page cache flag "feedback" is set before
 * "modify" is invoked, and beforeShowBill consumes that flag to open the bill in edit mode. For
 * deliver, beforeDoOperation puts the serialized selection into the operation options, and
 * afterDoOperation reloads the successfully processed bills and then opens a form, a confirm page
 * or a tip. The confirm page's draft bill ids travel through the page cache key
 * "salOutStockBillIds" to closedCallBack.
 */
package kd.scm.scp.formplugin.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;
import kd.scm.scp.common.util.StringPatternUtil;
import kd.scm.scp.formplugin.ScpCoreListPlugin;
import kd.scm.scp.formplugin.formhelper.ScpDeliverScheduleFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 交货计划单列表
 *
 */
public final class ScpScheduleDeliveryList extends ScpCoreListPlugin implements HyperLinkClickListener, RowClickEventListener {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the "relateoutstockqty" field is handled here. Its link opens a form built from the
        // clicked row's entry key, not from its bill key.
        super.billListHyperLinkClick(args);
        if ("relateoutstockqty".equals(args.getFieldName())) {
            // Cancelling the event stops the default hyperlink handling, so only the custom form
            // below is shown.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object entryPrimaryKeyValue = currentSelectedRowInfo.getEntryPrimaryKeyValue();
            FormShowParameter formShowParameter = ScpDeliveryScheduleHelper.assembleShowParameter(entryPrimaryKeyValue);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection listSelectedRows = ((ListView) this.getView()).getSelectedRows();
        // Holds the entry-level keys of the selection, parsed from their string form. Stays empty
        // when nothing is selected, and that empty list is still passed to the match and link
        // handlers.
        List<Long> selectRows = new ArrayList<>(156);
        if (listSelectedRows != null) {
            Object[] entryPrimaryKeyValues = listSelectedRows.getEntryPrimaryKeyValues();
            if (entryPrimaryKeyValues != null) {
                Arrays.stream(entryPrimaryKeyValues).forEach(row -> selectRows.add(Long.valueOf(row.toString())));
            }
        }
        // Each toolbar key uses either the bill keys or the entry keys built above.
        switch (itemKey) {
            case "barfeedback":
                // With a null selection the feedback button does nothing, not even the select-data
                // tip.
                if (listSelectedRows != null) {
                    Object[] primaryKeyValues = listSelectedRows.getPrimaryKeyValues();
                    // Counts bill keys, not entries. Several entries of one bill count as one, so
                    // they pass this single-bill rule.
                    if (primaryKeyValues.length == 1) {
                        OperationResult operationResultCheck = ScpDeliveryScheduleHelper.executeConfirmPromiseCheck(primaryKeyValues, listSelectedRows);
                        // Continues when the check fully succeeded or passed at least one key.
                        // Only when no key passes is the check result shown with the helper's
                        // operation name.
                        if (operationResultCheck.isSuccess() || (operationResultCheck.getSuccessPkIds().size() > 0)) {
                            // Must be set before "modify" runs, because beforeShowBill reads this
                            // flag when the bill form is about to open.
                            getPageCache().put("feedback", "true");
                            ((ListView) this.getView()).invokeOperation("modify");
                        } else {
                            getView().showOperationResult(operationResultCheck, ScpDeliveryScheduleHelper.getOpName());
                        }
                    } else if (primaryKeyValues.length > 1) {
                        this.getView().showTipNotification(ResManager.loadKDString("一次只能选择单个交货计划反馈。", "ScpDeliveryScheduleList_1", "scm-scp-formplugin", new Object[0]));
                    } else {
                        // Zero selected bills falls through to the generic "select data rows"
                        // message.
                        this.getView().showTipNotification(this.getMessage());
                    }
                }
                break;
            case "barmatchdeliver":
                // Passes the entry keys unchanged, even when the list is empty.
                this.getView().showForm(ScpDeliverScheduleFormHelper.getShowFormParameter(selectRows));
                break;
            case "barlinkstock":
                // Looks up sales outbound bills linked to the selected entries. An empty result
                // shows a tip instead of opening a form.
                List<Long> linkSalStockBillIds = ScpDeliveryScheduleHelper.getLinkSalStockBillIds(selectRows);
                if (!linkSalStockBillIds.isEmpty()) {
                    this.getView().showForm(ScpDeliverScheduleFormHelper.assembleShowParameter(linkSalStockBillIds));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无发货单可查看。", "ScpDeliveryScheduleList_4", "scm-scp-formplugin", new Object[0]));
                }
                break;
            // "bardeliver" does no work here. Delivery is handled by the "deliver" operation hooks
            // below.
            case "bardeliver":
            default:
                break;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only the "deliver" operation gets the selection attached.
        if ("deliver".equals(operateKey)) {
            ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
            // Serializes the whole selected row collection to JSON and stores it as an option
            // variable, making the list selection available to the operation.
            formOperate.getOption().setVariableValue("bos_listselectedrowcollection", SerializationUtils.toJsonString(listSelectedRows));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("deliver".equals(operateKey)) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A null or failed result ends the handling with no message from this method.
            if (operationResult != null && operationResult.isSuccess()) {
                ListSelectedRowCollection listSelectedRows = ((ListView) getView()).getSelectedRows();
                // A set, so a repeated entry key counts once. It is copied into a list where a
                // list is needed.
                Set<Long> selectRows = new HashSet<>(156);
                if (listSelectedRows != null) {
                    Object[] entryPrimaryKeyValues = listSelectedRows.getEntryPrimaryKeyValues();
                    if (entryPrimaryKeyValues != null) {
                        Arrays.stream(entryPrimaryKeyValues).forEach(row -> selectRows.add(Long.valueOf(row.toString())));
                    }
                }
                try {
                    // Reloads only the bills the operation reported as successful, as
                    // "pur_deliveryschedule" data, so failed bills take no part in the checks
                    // below.
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                            operationResult.getSuccessPkIds().toArray(), EntityMetadataCache.getDataEntityType("pur_deliveryschedule"));
                    // A mixed selection fails this check and falls to the "deliver sourced and
                    // unsourced schedules separately" tip.
                    if (ScpDeliveryScheduleHelper.verifyUniqueSourceBill(dynamicObjects, selectRows)) {
                        // Computed before the branch but used only in the source-order branch,
                        // where an empty set yields the "normal and confirmed rows only" tip.
                        Set<String> deliverEntryId = ScpDeliveryScheduleHelper.assembleCanDeliveryData(dynamicObjects, selectRows);
                        //没有来源订单类型单据
                        if (!ScpDeliveryScheduleHelper.verifySourceOrderBill(dynamicObjects, selectRows)) {
                            // Entries held by another user's delivery are filtered out. If none
                            // remain, nothing opens and a tip asks the user to retry later.
                            List<Long> unLockEntry = ScpDeliverScheduleFormHelper.getUnLockEntry(new ArrayList<>(selectRows));
                            if (!unLockEntry.isEmpty()) {
                                this.getView().showForm(ScpDeliverScheduleFormHelper.getShowFormParameter(unLockEntry));
                            } else {
                                this.getView().showTipNotification(
                                        ResManager.loadKDString("选择的所有分录行，正在被其他用户执行发货，暂无法处理，请稍后再试。", "ScpDeliveryScheduleList_5",
                                                "scm-scp-formplugin", new Object[0]),
                                        Integer.parseInt("8000"));
                            }
                        } else {//有来源订单类型单据
                            // The result map is read through three keys: "data" holds a set of
                            // draft bill ids, "message" a text and "succed" a Boolean.
                            Map<String, Object> result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(dynamicObjects, selectRows);
                            // 草稿状态的发货通知单
                            Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
                            Object checkMessage = result.get("message");
                            IFormView mainView = this.getView().getMainView();
                            // Draft bills take priority. Their ids are joined with commas, so
                            // {101, 102} becomes "101,102", and the confirm page opens instead of
                            // delivering.
                            if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
                                getPageCache().put("salOutStockBillIds", StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]), ","));
                                showConfirmPage(checkMessage.toString());
                            } else {
                                // Reached only when there are no draft bills. On failure the
                                // message goes to the main view, and the main view's actions are
                                // then sent through this view. Delivery stops even when there is
                                // no main view or message.
                                if (!(Boolean) result.get("succed")) {
                                    if (mainView != null && checkMessage != null) {
                                        mainView.showTipNotification(checkMessage.toString(), Integer.parseInt("12000"));
                                        this.getView().sendFormAction(mainView);
                                    }
                                    return;
                                }
                                //进入业务规则
                                if (!deliverEntryId.isEmpty()) {
                                    // Delivers only the entry ids chosen above, against the
                                    // reloaded bills.
                                    Map<String, Object> deliverResult = ScpDeliveryScheduleHelper.executeDeliver(dynamicObjects, deliverEntryId);
                                    Boolean succed = (Boolean) deliverResult.get("succed");
                                    if (succed) {
                                        List<Object> data = (List<Object>) deliverResult.get("data");
                                        if (data != null) {
                                            // One created bill opens directly in edit mode in a
                                            // new main tab. Several open a list filtered by "id
                                            // in" those bills. A null or empty list opens nothing.
                                            if (data.size() == 1) {
                                                BillShowParameter param = new BillShowParameter();
                                                param.setPkId(data.get(0));
                                                param.setBillStatus(BillOperationStatus.EDIT);
                                                param.setBillTypeId("scp_saloutstock");
                                                param.setFormId("scp_saloutstock");
                                                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                                this.getView().showForm(param);
                                            } else if (data.size() > 1) {
                                                ListShowParameter param = new ListShowParameter();
                                                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                                // Unlike the single-bill case, the list targets the
                                                // "_submaintab_" container and carries the
                                                // "isOpenNewTab" custom flag.
                                                param.getOpenStyle().setTargetKey("_submaintab_");
                                                // 获取过滤条件
                                                param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", data));
                                                // 声明当前列表所用的业务表单
                                                param.setBillFormId("scp_saloutstock");
                                                param.setCustomParam("isOpenNewTab", Boolean.TRUE);
                                                this.getView().showForm(param);
                                            }
                                        }
                                    } else {
                                        // A failed delivery with no message shows nothing.
                                        String deliverMessage = (String) deliverResult.get("message");
                                        if (deliverMessage != null) {
                                            this.getView().showTipNotification(deliverMessage, Integer.parseInt("8000"));
                                        }
                                    }
                                } else {
                                    getView().showTipNotification(
                                            ResManager.loadKDString("行状态为正常且已确认的分录才允许发货。", "ScpDeliveryScheduleList_6",
                                                    "scm-scp-formplugin", new Object[0]),
                                            Integer.parseInt("8000"));
                                }
                            }
                        }
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("来源订单和无来源的交货计划请分开发货。", "ScpDeliveryScheduleList_2", "scm-scp-formplugin", new Object[0]),
                                Integer.parseInt("8000"));
                    }
                } catch (KDException exception) {
                    showMsg(exception);
                }
            }
        }
    }

    private void showMsg(KDException exception) {
        // String.valueOf turns a null message into the text "null", so a message always exists.
        String message = String.valueOf(exception.getMessage());
        int lines = StringPatternUtil.getLines(message);
        // A one-line message becomes a short tip. A multi-line one becomes a message box with a
        // "delivery failed" title, so every line stays readable.
        if (lines <= 1) {
            this.getView().showTipNotification(message, Integer.parseInt("8000"));
        } else {
            String title = ResManager.loadKDString("发货失败", "ScpDeliveryScheduleList_3", "scm-scp-formplugin", new Object[0]);
            this.getView().showMessage(title, message, MessageTypes.Default);
        }
    }

    /**
     * The page title text travels in the custom map under "message".
     */
    private void showConfirmPage(String titleMessage) {
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("message", titleMessage);
        // The close callback carries the action id "deliveryPushList", which routes the confirm
        // page's result back to closedCallBack.
        this.getView().showForm(ScpBillFormHelper.assembleDraftBillConfirm(customMap, new CloseCallBack(this, "deliveryPushList")));
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Only the "enter" return value opens the draft bills. Any other return, or another action
        // id, does nothing here.
        if ("deliveryPushList".equals(actionId) && "enter".equals(returnData)) {
            // Relies on afterDoOperation having filled this key before the confirm page opened.
            String salOutBillIds = (String) getPageCache().get("salOutStockBillIds");
            // Reverses the join done in afterDoOperation: "101,102" splits into ["101", "102"] and
            // parses to [101L, 102L].
            List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
            List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
            billIdList.forEach(t -> salOutStockBillIds.add(Long.parseLong(t)));
            this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
        }
    }

    /**
     * The hyperlink click, the entry row double click and the single entry row click all run
     * "modify" with no feedback flag, so they open the bill normally.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        ((ListView) this.getView()).invokeOperation("modify");
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        ((ListView) this.getView()).invokeOperation("modify");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        ((ListView) this.getView()).invokeOperation("modify");
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The flag is consumed once: it is removed before the parameters are set, so a later
        // "modify" opens the bill without feedback mode unless the feedback button sets the flag
        // again.
        String feedback = (String) getPageCache().get("feedback");
        if ("true".equalsIgnoreCase(feedback)) {
            getPageCache().remove("feedback");
            e.getParameter().setCustomParam("feedback", "true");
            // Feedback always opens the bill in edit mode and passes "feedback" as a custom
            // parameter.
            e.getParameter().setBillStatus(BillOperationStatus.EDIT);
        }
    }

    private String getMessage() {
        // This message is used when a feedback selection holds no bill keys.
        return ResManager.loadKDString("请选择需要处理的数据行。", "ScpDeliveryScheduleList_0", "scm-scp-formplugin", new Object[0]);
    }

}
