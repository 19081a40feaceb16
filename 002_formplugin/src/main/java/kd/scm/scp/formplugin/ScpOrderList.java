/*
 * Handles a list of supplier orders (entity scp_order) by checking and adjusting list operations
 * before they run, and opening follow-up forms after they succeed. beforeDoOperation sets
 * selection limits for each operation key, drops orders with bill status D through ifColse, and
 * for push operations asks ScpOrderBillHelper which rows can be shipped and may confirm orders
 * automatically. When outbound bills already exist, their IDs go into the page cache under
 * salOutStockBillIds and a confirm page opens; closedCallBack reads them back and opens them.
 * afterDoOperation runs only for successful results and opens outbound bill lists or order forms.
 * setFilter adds business-person restrictions to every list query.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AutoPushSalOutUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;
import kd.scm.scp.common.util.ScpSupInitiateChangeUtil;
import kd.scm.scp.formplugin.formhelper.ScpOrderFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 描述: 订单列表插件。
 */
public class ScpOrderList extends ScpCoreListPlugin {

    /**
     * Only delegates to the parent; this plugin adds no setup of its own.
     */
    @Override
    public void initialize() {
        super.initialize();

    }


    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // When ApiConfigUtil.hasCQScmConfig() returns false, the change-initiation and
        // accept-apply toolbar items are hidden; otherwise their visibility is left as the parent
        // and layout set it.
        if(!ApiConfigUtil.hasCQScmConfig()){
            this.getView().setVisible(Boolean.FALSE, "bar_initiatechange");
            this.getView().setVisible(Boolean.FALSE, "tblacceptapply");
        }
    }

    /**
     * 前置操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs){
        super.beforeDoOperation(beforeDoOperationEventArgs);
        // The event source must be an AbstractOperate, because the operation key read from it
        // drives every branch below.
        AbstractOperate source = (AbstractOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        beforeDoOperationEventArgs.getCancelMessage();
        // Both push keys share one path: drop closed orders, check the selected entry rows with
        // the helper, and either cancel, show a confirm page, or auto-confirm and let the push
        // continue.
        if("push".equals(operateKey) || "push2".equals(operateKey)) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            // Confirmation status codes that trigger the automatic agreeorder call further down.
            Set<String> status = new HashSet<>(2);
            status.add("A");
            status.add("E");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            // Only orders whose bill status is not D remain; if none remain, the push is cancelled
            // in the else branch at the end.
            List<Object> sucpks = ifColse(pks);

            if (!sucpks.isEmpty()) {
                // Groups the selected entry IDs by order ID. For example, selected rows (order 1,
                // entry 10), (1, 11), (2, 20) give {1: [10, 11], 2: [20]}; LinkedHashMap keeps
                // orders in the order they were first seen. Every selected row is grouped,
                // including rows of orders that ifColse dropped.
                Map<Long, Collection<Long>> checkMap = new LinkedHashMap<>();
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                for (ListSelectedRow listSelectedRow : selectedRows) {
                    Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                    Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();

                    Collection<Long> checkEntryIds = checkMap.get(Long.valueOf(primaryKeyValue.toString()));
                    if (checkEntryIds == null) {
                        checkEntryIds = new HashSet<>(20);
                    }
                    checkEntryIds.add(Long.valueOf(entryPrimaryKeyValue.toString()));
                    checkMap.put(Long.valueOf(primaryKeyValue.toString()), checkEntryIds);
                }
                // 校验所选订单行是否可以发货
                Map<String, Object> result = ScpOrderBillHelper.verifyOrderRowCanStock(checkMap);
                IFormView mainView = this.getView().getMainView();
                Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
                Object resulMessage = result.get("message");
                // 返回了已存在的出库单，需要跳出确认页面展示
                if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
                    beforeDoOperationEventArgs.setCancel(true);
                    // 出库单ID存入pageCache，确认后打开出库单
                    getPageCache().put("salOutStockBillIds", StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]), ","));
                    showConfirmPage(resulMessage.toString());
                } else if (!(Boolean) result.get("succed")) {
                    beforeDoOperationEventArgs.setCancel(true);
                    // The tip is set on the main view, and sendFormAction pushes that pending
                    // action to the client; the same pair is used in the success branch.
                    if (mainView != null && resulMessage != null) {
                        mainView.showTipNotification(resulMessage.toString(), Integer.valueOf(Integer.parseInt("12000")));
                        this.getView().sendFormAction(mainView);
                    }
                } else {
                    if (mainView != null && resulMessage != null) {
                        mainView.showTipNotification(resulMessage.toString(), Integer.valueOf(Integer.parseInt("12000")));
                        this.getView().sendFormAction(mainView);
                    }
                    // When at least one remaining order has confirmation status A or E, agreeorder
                    // runs on all remaining orders, not only those. If it fails, the push is
                    // cancelled.
                    if (QueryServiceHelper.exists("scp_order", new QFilter[] { new QFilter("id", "in", sucpks).and(
                            new QFilter("cfmstatus", "in", status)) })) {
                        OperationResult confirmResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order", sucpks.toArray(),
                                OperateOption.create());
                        if (!confirmResult.isSuccess()) {
                            beforeDoOperationEventArgs.setCancel(true);
                        }
                    }
                }

            } else {
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (operateKey.equals("batchpush")) {
            // The batch push triggers the automatic outbound generation and does not cancel the
            // operation, so the framework still runs batchpush afterwards.
            AutoPushSalOutUtil.autoPushToSalOut();
        }
        // 执行进度反馈校验
        if (operateKey.equals("execprogress")) {
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();

            if (pks.length > 1){
                this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择单个订单反馈", "ScpOrderList_13", "scm-scp-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        }
        // 发起变更权限判断，发起变更最多只能选择一个订单
        if(operateKey.equals("initiatechange")){
            String vaildMessage = ScpSupInitiateChangeUtil.permissionValid();
            if(StringUtils.isNotBlank(vaildMessage)){
                this.getView().showErrorNotification(vaildMessage);
                beforeDoOperationEventArgs.setCancel(true);
            }
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();

            if (pks.length > 1){
                this.getView().showErrorNotification(ResManager.loadKDString("一次只能选择单个订单进行变更", "ScpOrderList_14", "scm-scp-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        }

        // Multiple selections are rejected. The first selected order is then loaded, and bill
        // status D or Z also cancels the upload, as the message reports it closed or voided.
        if("uploadfile".equals(operateKey)){
            BillList list = (BillList) this.getView().getControl("billlistap");
            //获取单据主键ID
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            if(pks.length>1){
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString(
                        "一次只能选择单个订单上传附件。",
                        "ScpOrderList_15", "scm-scp-formplugin", new Object[0]));

            }
            DynamicObject scpOrder = BusinessDataServiceHelper.loadSingle(pks[0], "scp_order");
            String billStatus = scpOrder.getString("billstatus");
            if("D".equals(billStatus) || "Z".equals(billStatus)){
                beforeDoOperationEventArgs.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "订单已关闭/已作废，不能上传附件。", "ScpOrderList_16",
                        "scm-scp-formplugin", new Object[0]));
            }
        }


        // 联查下游单据
        if ("acceptapplytrackdown".equals(operateKey)
                || "saltrackdown".equals(operateKey)) {
            // The lookup runs while the operation itself is left uncancelled.
            trackDown(operateKey);
        }

        // 补货申请单下推
        if ("acceptapplypush".equals(operateKey)) {
            // Same closed-order filtering and auto-confirm pattern as push, but without the row
            // shipping check, and it runs the confirm operation instead of agreeorder.
            Set<String> status = new HashSet<>(2);
            status.add("A");
            status.add("E");
            BillList list = (BillList) this.getView().getControl("billlistap");
            Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
            List<Object> sucpks = ifColse(pks);
            if (sucpks.isEmpty()) {
                beforeDoOperationEventArgs.setCancel(true);
            } else if (QueryServiceHelper.exists("scp_order", new QFilter[] { new QFilter("id", "in", sucpks).and(
                    new QFilter("cfmstatus", "in", status)) })) {
                // 自动确认
                OperationResult confirmResult = OperationServiceHelper.executeOperate("confirm", "scp_order", sucpks.toArray(),
                        OperateOption.create());
                if (!confirmResult.isSuccess()) {
                    beforeDoOperationEventArgs.setCancel(true);
                }
            }
        }

    }

    // 联查下游单据
    private void trackDown(String operateKey) {
        BillList list = (BillList) this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        // Selected primary keys must be Long values, because each key is cast directly before the
        // helper builds the downstream lookup.
        if (pks == null || pks.length == 0) {
            return;
        }
        List<Long> pksList = new ArrayList<>(8);
        for (Object o : pks) {
            pksList.add((Long) o);
        }

        ScpOrderFormHelper.trackDown(getView(), operateKey, pksList);

    }

    /**
     * 展示二次确认的页面
     * @param message 二次确认的文字描述
     */
    private void showConfirmPage(String message) {
        // The callback ID orderPushList ties this page to the branch in closedCallBack. The
        // message is the helper's text explaining the existing outbound bills.
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("param", "orderPushList");
        customMap.put("message",message);
        this.getView().showForm(ScpBillFormHelper.assembleDraftBillConfirm(customMap,new CloseCallBack(this, "orderPushList")));
    }

    /**
     * 子页面关闭回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        // Reacts only when the confirm page returns "enter" under action orderPushList; any other
        // close is ignored apart from the parent's handling.
        String actionId = callBackEvent.getActionId();
        Object enter = callBackEvent.getReturnData();
        // 发货确认弹窗回调，确认后打开已存在的销售出库单
        if(enter!=null && "enter".equals(enter.toString()) && "orderPushList".equals(actionId)){
            String salOutBillIds = getPageCache().get("salOutStockBillIds");
            // Rebuilds the IDs cached by beforeDoOperation, so "5,7" becomes [5, 7], and opens
            // those outbound bills through ScpSaloutStockFormHelper.
            List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
            List<Long> salOutStockBillIds = new ArrayList<Long>(billIdList.size());
            billIdList.forEach(t -> salOutStockBillIds.add(Long.valueOf(Long.parseLong(t))));
            this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
        }
    }

    /**
     * Returns the IDs of the given orders whose bill status is not D, in query order. Closed
     * orders are left out and their bill numbers are collected with a trailing space each. A
     * message is shown only when every order found is closed. For example, with three orders of
     * which one is D, two IDs come back silently; with all three D, the list is empty and the
     * message names all three. IDs not found in scp_order are left out with no message.
     */
    protected List<Object> ifColse(Object[] objects) {
        DynamicObjectCollection traceColl = QueryServiceHelper.query("scp_order", "billno,billstatus,id",
                new QFilter[]{new QFilter("id", "in", objects)});
        boolean ifcolse = false;
        List<Object> pks = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dobj : traceColl) {
            Object billno = dobj.getString("billno");
            Object id = dobj.get("id");
            Object billstatus = dobj.getString("billstatus");
            if("D".equals(billstatus.toString())){
                sb.append(billno).append(' ');
                ifcolse=true;
            }else{
                pks.add(id);
            }
        }
        if(ifcolse && pks.size()==0){
            this.getView().showMessage(ResManager.loadKDString("已关闭的订单无法进行此操作", "ScpOrderList_5", "scm-scp-formplugin", new Object[0]),
                    ResManager.loadKDString(MessageFormat.format("订单：{0}，已关闭不能发货".toString(), sb),"ScpOrderList_1",
                            "scm-scp-formplugin", new Object[0]), MessageTypes.Default);
        }
        return pks;
    }

    /**
     * Only delegates to the parent; no listeners are added here.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The framework's filter list is changed in place, so the business-person filters are
        // added after whatever the parent set.
        List<QFilter> filterArrayList= event.getQFilters();
        // 增加单据员业务人员权限
        filterArrayList.addAll(ScpBillOfBizPersonFilter.orderFilter());
    }


    /**
     * 消息框确认回调函数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The cached billIdList entry is split before the callback ID is checked, so it has to be
        // present whenever a message box of this view closes.
        String billIds = (String) getPageCache().get("billIdList");
        List<String> billIdList = Arrays.asList(billIds.split(","));
        String callBackId= messageBoxClosedEvent.getCallBackId();

        // Only a Yes on the salconfirm box opens the outbound bill list for the cached order IDs.
        if ("salconfirm".equals(callBackId)) {
            // 确认后打开销售出库单列表
            if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
                openDealPage("scp_saloutstock", billIdList);
            }
        }
    }

    /**
     * Opens the list of the given bill form in a new main tab, filtered to bills whose material
     * entries reference any of the given order IDs through pobillid; the custom parameter map is
     * left empty.
     */
    protected void openDealPage(String pageKey, List<String> billIdList) {
        Map<String, Object> paramMap = new HashMap<>();
        ListShowParameter listpar = new ListShowParameter();
        listpar.setBillFormId(pageKey);
        listpar.setCustomParams(paramMap);
        listpar.getListFilterParameter().setFilter(new QFilter("materialentry.pobillid", "in", billIdList));
        listpar.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(listpar);
    }

    /**
     * 物流状态名称
     * @param logstatus 物流状态编码
     */
    protected String logStatus(String logstatus) {
        // Maps a logistics status code from A to G to its localized label and any other code to an
        // empty string; a null code throws, since switching on a null String fails.
        switch (logstatus) {
            case "A":
                return ResManager.loadKDString("待发货", "ScpOrderList_6", "scm-scp-formplugin", new Object[0]);
            case "B":
                return ResManager.loadKDString("部分发货", "ScpOrderList_7", "scm-scp-formplugin", new Object[0]);
            case "C":
                return ResManager.loadKDString("待收货", "ScpOrderList_8", "scm-scp-formplugin", new Object[0]);
            case "D":
                return ResManager.loadKDString("部分收货", "ScpOrderList_9", "scm-scp-formplugin", new Object[0]);
            case "E":
                return ResManager.loadKDString("已收货", "ScpOrderList_10", "scm-scp-formplugin", new Object[0]);
            case "F":
                return ResManager.loadKDString("部分入库", "ScpOrderList_11", "scm-scp-formplugin", new Object[0]);
            case "G":
                return ResManager.loadKDString("已入库", "ScpOrderList_12", "scm-scp-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        // Push operations are fully handled before they run, so they return here before the
        // success check.
        if("push".equals(operateKey) || "push2".equals(operateKey) || "batchpush".equals(operateKey)) {
            return;
        }

        // Each case below runs only when an operation result exists and reports success.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                // Undoing a delivery takes two queries. First, find order entries among the
                // selection that have shipped quantity above zero on orders in logistics status B
                // or C, and collect their distinct poentryid values. Second, find outbound entries
                // for those IDs with zero check, receipt and inbound quantity, and collect their
                // distinct pobillid values. Those bills are then opened.
                case "bar_undelivery":
                    StringBuilder message = new StringBuilder();
                    BillList billList = (BillList) getView().getControl("billlistap");
                    // 选择的订单分录
                    Object[] entryPrimaryKeyValues = billList.getSelectedRows().getEntryPrimaryKeyValues();
                    // 查询已发货的订单分录，打开关联的销售出库单
                    List<String> billEntryIdList = new ArrayList<>();
                    String alias = "scp_order";
                    try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), alias,
                            "billno,materialentry.poentryid poentryid,cfmstatus,logstatus",
                            new QFilter[]{new QFilter("materialentry.id", "in", entryPrimaryKeyValues)
                                    .and(new QFilter("materialentry.sumoutstockqty", ">", BigDecimal.ZERO))
                                    //防止点击未发货状态
                                    .and(new QFilter("logstatus", "in", new String[]{"B", "C"}))},
                            "id")) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            String poentryid = row.getString("poentryid");
                            // Duplicate entry IDs are skipped with a linear list lookup; an empty
                            // ID is ignored.
                            if (!poentryid.isEmpty() && !billEntryIdList.contains(poentryid)) {
                                billEntryIdList.add(poentryid);
                            }
                        }
                    }
                    if (!billEntryIdList.isEmpty()) {
                        String salOutStock = "scp_saloutstock";
                        List<String> poBillPks = new ArrayList<String>(billEntryIdList.size());
                        try (DataSet dataSet1 = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                                salOutStock, "materialentry.poentryid poentryid,materialentry.pobillid pobillid",
                                new QFilter[]{new QFilter("materialentry.poentryid", "in", billEntryIdList)
                                        // 检验数量为0
                                        .and(new QFilter("materialentry.sumcheckqty", "<=", BigDecimal.ZERO))
                                        // 收货数量为0
                                        .and(new QFilter("materialentry.SumReceiptQty", "<=", BigDecimal.ZERO))
                                        // 入库数量为0
                                        .and(new QFilter("materialentry.suminstockqty", "<=", BigDecimal.ZERO))},
                                "id")) {
                            while (dataSet1.hasNext()) {
                                Row row = dataSet1.next();
                                String pobillid = row.getString("pobillid");
                                String poentryid = row.getString("poentryid");
                                // Only outbound rows whose poentryid came from the first query
                                // contribute, and each order ID is added once, so two entries of
                                // order 9 give a single "9".
                                if (!poentryid.isEmpty() && billEntryIdList.contains(poentryid) && !poBillPks.contains(pobillid)) {
                                    poBillPks.add(pobillid);
                                }
                            }
                        }
                        if (!poBillPks.isEmpty()) {
                            // The opened outbound list is filtered by the collected order IDs, so
                            // it shows every outbound bill that references those orders.
                            openDealPage("scp_saloutstock", poBillPks);
                        } else {
                            // Reached when shipped entries exist but none of their outbound rows
                            // has all three quantities at zero or below.
                            getView().showMessage(ResManager.loadKDString("存在以下订单不符合规则，请确认是否继续？", "ScpOrderList_4", "scm-scp-formplugin", new Object[0]));
                        }
                    } else {
                        // Reached when no selected entry passed the first query.
                        message.append(ResManager.loadKDString("选择的所有订单分录未发货、订单物流状态不满足部分发货或者全部发货，无需撤销发货。", "ScpOrderList_0", "scm-scp-formplugin", new Object[0])).append('\n');
                        getView().showMessage(message.toString());
                    }
                    break;
                //供应商执行进度反馈
                case "execprogress":
                    doExecProgress();
                    break;
                case "initiatechange":
                    // All selected orders are loaded but only the first is passed on;
                    // beforeDoOperation has already rejected multiple selections.
                    ScpSupInitiateChangeUtil.initiateChangeOp(getScpOrder()[0], this.getView());
                    break;
                case "uploadfile":
                    BillList list = (BillList) this.getView().getControl("billlistap");
                    //获取单据主键ID
                    Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
                    // Opens the first selected order in edit status in a new tab, flagging
                    // uploadfile=view so the order form can tell it was opened for attachment
                    // upload.
                    Long id = Long.parseLong(pks[0].toString());
                    Map<String,Object> paramMap = new HashMap(1);
                    paramMap.put("uploadfile","view");
                    BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("scp_order",
                            ShowType.MainNewTabPage, OperationStatus.EDIT, id, paramMap, null );
                    this.getView().showForm(showParam);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 执行进度反馈
     */
    private void doExecProgress() {
        // Same opening pattern as uploadfile, but with the execprogress=view flag; it relies on
        // beforeDoOperation having limited the selection to one order.
        BillList list = (BillList) this.getView().getControl("billlistap");
        //获取单据主键ID
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        Long id = Long.parseLong(pks[0].toString());
        Map<String,Object> paramMap = new HashMap(1024);
        paramMap.put("execprogress","view");
        //新建页面显示对象
        BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam("scp_order",
                ShowType.MainNewTabPage, OperationStatus.EDIT, id, paramMap, null );
        this.getView().showForm(showParam);

    }


    private DynamicObject[] getScpOrder(){
        // Loads only the ID and the entry logistics status of each selected order, which is all
        // the change-initiation helper receives.
        BillList list = (BillList)this.getView().getControl("billlistap");
        Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
        DynamicObject[] scpOrders = BusinessDataServiceHelper.load("scp_order", "id,materialentry.rowlogstatus", new QFilter[]{new QFilter("id", "in", pks)});
        return scpOrders;
    }

}
