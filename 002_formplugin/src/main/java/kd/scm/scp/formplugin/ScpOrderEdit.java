/*
 * Supplier-side order edit form plugin that drives toolbar state from the confirmation status and
 * switches the material grid into and out of an execution-schedule editing mode. It checks order
 * rows before a push to sales outbound, with a confirmation dialog when outbound bills already
 * exist, and mirrors supplier attachment uploads and removals to an external purchase-order
 * service and an attachment sync. The page cache carries state between callbacks: "uploadfile"
 * marks that the attachment layout was already applied, "focus" stops the grid from refocusing
 * after a user edit, and "salOutStockBillIds" passes ids from beforeDoOperation to closedCallBack.
 * The "execprogress" custom parameter decides which mode afterBindData restores, and
 * afterDoOperation removes it when that mode ends.
 */
package kd.scm.scp.formplugin;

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
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.AutoPushSalOutUtil;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.util.ScpSupInitiateChangeUtil;
import kd.scm.scp.formplugin.formhelper.ScpOrderFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 订单的编辑插件
 *
 * @see ScpCoreBillEditPlugin
 */
public class ScpOrderEdit extends ScpCoreBillEditPlugin implements UploadListener {

    @Override
    public void registerListener(EventObject e) {
        // The super call comes first so the base plugin's listeners stay registered; this adds the
        // plugin as upload listener on the supplier attachment panel, which is what makes
        // afterUpload and afterRemove fire.
        super.registerListener(e);
        AttachmentPanel filePanel = this.getControl("supattachmentpanel");
        filePanel.addUploadListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Marks the freshly bound model as unchanged, so the field and toolbar adjustments below
        // are not seen as user edits.
        this.getModel().setDataChanged(false);
        String status = (String) this.getModel().getValue("cfmstatus");
        // Toolbar enablement follows the confirmation status; setBarStatus ignores a null status
        // and any value other than A, B or C.
        setBarStatus(status);

        BasedataEdit textEdit = this.getControl("material");
        DynamicObject businesstype = this.getModel().getDataEntity().getDynamicObject("businesstype");
        // Material is optional only for the goods business type recognised by MalNewOrderUtils;
        // every other business type, including a missing one, makes it mandatory.
        if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
            textEdit.setMustInput(false);
        } else {
            textEdit.setMustInput(true);
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The presence of the "execprogress" parameter, not its value, opens the form in
        // schedule-editing mode: the normal buttons are hidden, save and cancel schedule are
        // shown, and editable rows are highlighted in light yellow.
        if (null != customParams.get("execprogress")) {
            doExecEnableBtn(false);
            setEntryFieldsStatus(true, "#FFFACD");
        }
        else {
            // In normal mode the schedule save and cancel buttons are hidden, and the schedule
            // columns are locked with a white background.
            this.getView().setVisible(false, "bar_execsche", "bar_cancelexec");
            setEntryFieldsStatus(false, "#ffffff");
        }

        // 确认状态为A时承诺日期可编辑
        if ("A".equals(this.getModel().getDataEntity().getString("cfmstatus"))) {
            this.getView().setEnable(Boolean.TRUE, -1, new String[] {"promiseday"});
        }

        // 附件初始化时收缩页面
        String uploadfile = getPageCache().get("uploadfile");
        // The layout collapses to the attachment section only on the first bind of a page opened
        // with "uploadfile". Storing the cache marker makes any later rebind, such as a refresh,
        // fall into the else branch and show the full layout.
        if (customParams.get("uploadfile") != null && StringUtils.isEmpty(uploadfile)) {
            this.getPageCache().put("uploadfile", "uploadfile");
            this.setContainerCollapse(true);
        }
        else {
            this.setContainerCollapse(false);
        }
        // Runs last so button visibility reflects the line types of the rows just bound.
        setPushVisiable();
    }

    /**
     * 推送验收按钮/申请验收按钮显示/隐藏控制
     */
    private void setPushVisiable() {
        // With hasCQScmConfig, bar_push shows when any row is not an acceptance line type and
        // bar_acceptapply shows when any row is. Rows [acceptance, normal] show both, and an empty
        // entry hides both. Without that config only bar_acceptapply is hidden and bar_push keeps
        // its current visibility.
        DynamicObjectCollection materialentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry");
        if (ApiConfigUtil.hasCQScmConfig()) {
            //（存在非验收申请行类型，推送验收按钮显示）
            boolean isnotacceptance = Boolean.FALSE;
            Optional<DynamicObject> notacceptanceFindAny = materialentry.stream().filter(dy -> !LineTypeUtil.isLineTypeacceptance(dy)).findAny();
            if (notacceptanceFindAny.isPresent()) {
                isnotacceptance = Boolean.TRUE;
            }
            this.getView().setVisible(isnotacceptance, new String[] {"bar_push"});
            //（存在验收申请行类型，申请验收按钮显示）
            boolean isacceptance = Boolean.FALSE;
            Optional<DynamicObject> findAny = materialentry.stream().filter(dy -> LineTypeUtil.isLineTypeacceptance(dy)).findAny();
            if (findAny.isPresent()) {
                isacceptance = Boolean.TRUE;
            }
            this.getView().setVisible(isacceptance, new String[] {"bar_acceptapply"});
        }
        else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_acceptapply"});
        }
    }

    /**
     * A true flag gives the attachment-focused layout: support_page is hidden, sign_page enabled,
     * the six info panels collapsed and the attachment fieldset expanded. A false flag reverses
     * each of these.
     */
    private void setContainerCollapse(boolean flag) {
        this.getView().setVisible(!flag, new String[] {"support_page"});
        this.getView().setEnable(flag, new String[] {"sign_page"});

        Container pl_status = this.getView().getControl("pl_status");
        Container pl_baseinfo = this.getView().getControl("pl_baseinfo");
        Container pl_rejectinfo = this.getView().getControl("pl_rejectinfo");
        Container pl_orderinfo = this.getView().getControl("pl_orderinfo");
        Container pl_salinfo = this.getView().getControl("pl_salinfo");
        Container pl_loginfo = this.getView().getControl("pl_loginfo");
        Container fs_attachment = this.getView().getControl("fs_attachment");

        pl_status.setCollapse(flag);
        pl_baseinfo.setCollapse(flag);
        pl_rejectinfo.setCollapse(flag);
        pl_orderinfo.setCollapse(flag);
        pl_salinfo.setCollapse(flag);
        pl_loginfo.setCollapse(flag);
        fs_attachment.setCollapse(!flag);
    }

    /**
     * Each row's three schedule fields are enabled with the given status only when entrystatus is
     * A and rowlogstatus is A or B; other rows are always disabled. A false status therefore locks
     * every row. Example: rows 0 (B/A), 1 (A/A) and 2 (A/B) make rows 1 and 2 editable, and the
     * focus goes to row 1.
     */
    private void setEntryFieldsStatus(boolean status, String color) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCOl = dataEntity.getDynamicObjectCollection("materialentry");
        AbstractGrid grid = this.getView().getControl("materialentry");
        // Integer.MAX_VALUE is the sentinel for no eligible row; if it survives the loop, no cell
        // is focused.
        int index = Integer.MAX_VALUE;
        for (int i = 0; i < entryCOl.size(); i++) {
            DynamicObject row = entryCOl.get(i);
            String rowlogstatus = row.getString("rowlogstatus");
            String entrySytatus = row.getString("entrystatus");
            // 行业务状态为A且物流信息状态为A或B时才可编辑执行计划
            if ("A".equals(entrySytatus) && ("A".equals(rowlogstatus) || "B".equals(rowlogstatus))) {
                this.getView().setEnable(status, i, new String[] {"executeschedule", "scheduledetail", "executesdate"});
                // Since i only grows, this keeps the first eligible row, which is the lowest
                // index.
                if (index >= i) {
                    index = i;
                }
                // Colours are applied only when entering edit mode; leaving it just disables the
                // fields, and the caller passes white.
                if (status) {
                    ArrayList<CellStyle> csList = new ArrayList<>(1024);
                    setEntryFieldColor(csList, "executeschedule", i, color);
                    setEntryFieldColor(csList, "scheduledetail", i, color);
                    setEntryFieldColor(csList, "executesdate", i, color);
                    grid.setCellStyle(csList);
                }
            }
            else {
                this.getView().setEnable(false, i, new String[] {"executeschedule", "scheduledetail", "executesdate"});
            }
        }
        IPageCache pageCache = this.getPageCache();
        // The "focus" key is set by propertyChanged, so re-highlighting after a user edit does not
        // jump back to the first row. afterDoOperation clears the key when the schedule is saved
        // or cancelled.
        if (index != Integer.MAX_VALUE && status && null == pageCache.get("focus")) {
            grid.focusCell(index, "executeschedule");
        }
    }

    /**
     * Appends one background-colour style for a single field in row i; the caller sends the list
     * to the grid.
     */
    private void setEntryFieldColor(List<CellStyle> csList, String field, int i, String color) {
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(i);
        csList.add(cs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Editing any schedule field keeps the form in edit mode. The focus flag is written before
        // setEntryFieldsStatus runs, so the current cell is not refocused.
        if ("executeschedule".equals(property) || "scheduledetail".equals(property) || "executesdate".equals(property)) {
            IPageCache cache = this.getPageCache();
            cache.put("focus", "false");
            doExecEnableBtn(false);
            setEntryFieldsStatus(true, "#FFFACD");
        }
    }

    /**
     * A true status shows the normal toolbar and hides the schedule save and cancel buttons; a
     * false status does the opposite. The two groups are never visible together.
     */
    private void doExecEnableBtn(boolean status) {
        this.getView().setVisible(status, new String[] {"bar_confirm", "bar_confirm1", "bar_push", "bar_execprogress", "bar_loginput",
                "bar_logquery", "bar_track", "bar_print", "barrefresh", "bar_close", "bar_initiatechange", "bar_track1", "baruploadfile", "barunconfirm", "barbusinesstracking"});
        boolean enStatus = true;
        if (status) {
            enStatus = false;
        }
        this.getView().setVisible(enStatus, new String[] {"bar_execsche", "bar_cancelexec"});
    }

    /**
     * Supplies the base plugin's status tab with the lower-cased logistics status, for example "B"
     * becomes "b", and an empty string when it is null.
     */
    @Override
    protected String getStatusTabVal() {
        DynamicObject inquiryObject = this.getModel().getDataEntity();
        String logStatus = inquiryObject.getString("logstatus");
        return logStatus == null ? "" : logStatus.toLowerCase();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // 已关闭的订单，不进行确认、反确认、推销售
        if ((operateKey.equals("confirm") || operateKey.equals("unconfirm") || operateKey.equals("push") || operateKey.equals("push2"))
                && this.getModel().getValue("billstatus").equals("D")) {
            // On a closed order (billstatus D), confirm, unconfirm, push and push2 are cancelled
            // with a message, and the return skips every later branch.
            this.getView().showMessage(ResManager.loadKDString("已关闭的订单无法进行此操作", "ScpOrderEdit_0", "scm-scp-formplugin"),
                    ResManager.loadKDString(MessageFormat.format("订单：{0}，已关闭。", this.getModel().getValue("billno")), "ScpOrderEdit_1", "scm-scp-formplugin"), MessageTypes.Default);
            e.setCancel(true);
            return;
        }
        // The form's own agreeorder is cancelled and replaced by a direct run on scp_order using
        // the full entity. Success sets the toolbar to B and refreshes the view; on failure each
        // error or validation message is shown as a separate tip.
        if (operateKey.equals("agreeorder")) {
            e.setCancel(true);
            OperationResult operationResult = OperationServiceHelper.executeOperate("agreeorder", "scp_order",
                    new DynamicObject[] {this.getModel().getDataEntity(true)}, OperateOption.create());
            if (operationResult.isSuccess()) {
                this.setBarStatus("B");
                this.getView().updateView();
            }
            else {
                for (IOperateInfo errorInfo : operationResult.getAllErrorOrValidateInfo()) {
                    this.getView().showTipNotification(errorInfo.getMessage());
                }
            }
        }
        if (operateKey.equals("batchpush")) {
            // 批量推送至销售出库
            AutoPushSalOutUtil.autoPushToSalOut();
        }
        else if ("push".equals(operateKey) || "push2".equals(operateKey)) {
            // checkMap holds this order's id mapped to the entry row ids to check. Selected grid
            // rows are used when any are selected, otherwise every material row is used.
            Map<Long, Collection<Long>> checkMap = new LinkedHashMap<Long, Collection<Long>>();
            EntryGrid entryGrid = this.getView().getControl("materialentry");
            int[] rowIndexs = entryGrid.getSelectRows();
            Set<Long> selectRows = new HashSet<Long>(156);
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            if (rowIndexs.length > 0) {
                for (int rowIndex : rowIndexs) {
                    DynamicObject entryRow = this.getView().getModel().getEntryRowEntity("materialentry", rowIndex);
                    selectRows.add(entryRow.getLong("id"));
                }
            }
            else {
                for (DynamicObject row : dataEntity.getDynamicObjectCollection("materialentry")) {
                    selectRows.add(row.getLong("id"));
                }
            }
            checkMap.put(this.getModel().getDataEntity().getLong("id"), selectRows);
            // 推送验证
            Map<String, Object> result = ScpOrderBillHelper.verifyOrderRowCanStock(checkMap);
            Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
            Object message = result.get("message");
            IFormView mainView = this.getView().getMainView();
            // Existing outbound bills win over the succed flag. The push is cancelled, the ids are
            // cached comma-joined (for example "101,102"), and the dialog result is handled in
            // closedCallBack.
            if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
                e.setCancel(true);
                getPageCache().put("salOutStockBillIds", StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]), ","));
                showConfirmPage(message.toString());
            }
            else if (!(Boolean) result.get("succed")) {
                if (mainView != null && message != null) {
                    // The tip is raised on the main view with duration 12000. sendFormAction is
                    // needed to deliver that other view's pending action to the client.
                    mainView.showTipNotification(message.toString(), Integer.parseInt("12000"));
                    this.getView().sendFormAction(mainView);
                }
                e.setCancel(true);
            }
            else {
                // When the check passes, any message is still shown. agreeorder then runs on the
                // order's pk before the push continues, and the result of that call is not
                // inspected.
                if (mainView != null && message != null) {
                    mainView.showTipNotification(message.toString(), Integer.parseInt("12000"));
                    this.getView().sendFormAction(mainView);
                }
                OperationServiceHelper.executeOperate("agreeorder", "scp_order", new Object[] {this.getModel().getDataEntity().getPkValue()});
            }
        }
        else if ("uploadfile".equals(operateKey)) {
            // The upload operation switches to the attachment-focused layout before the operation
            // proceeds.
            this.setContainerCollapse(true);
        }
        if ("acceptapplytrackdown".equals(operateKey) || "saltrackdown".equals(operateKey)) {
            this.trackDown(operateKey);
        }
        if ("acceptapplypush".equals(operateKey)) {
            // Apply-for-acceptance first runs confirm on this order's pk, then lets the push
            // continue.
            OperationServiceHelper.executeOperate("confirm", "scp_order", new Object[] {this.getModel().getDataEntity().getPkValue()});
        }
        //发起变更操作：权限校验
        if ("initiatechange".equals(operateKey)) {
            // permissionValid returns a non-blank message when the current user may not initiate a
            // change; the message is shown and the operation cancelled.
            String validMessage = ScpSupInitiateChangeUtil.permissionValid();
            if (StringUtils.isNotBlank(validMessage)) {
                this.getView().showErrorNotification(validMessage);
                e.setCancel(true);
            }
        }
    }

    /**
     * 操作key为acceptapplytrackdown（下推申请验收）或saltrackdown（下推发货）时，按当前单据执行下查
     *
     * @param operateKey 操作key
     */
    private void trackDown(String operateKey) {
        // Wraps this single order's pk in a list for the shared helper. The cast requires the pk
        // to be a Long.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<Long> pksList = new ArrayList<>(8);
        pksList.add((Long) dataEntity.getPkValue());
        ScpOrderFormHelper.trackDown(this.getView(), operateKey, pksList);
    }

    /**
     * 展示消息确认框
     *
     * @param message 提示消息
     */
    private void showConfirmPage(String message) {
        // The "param" and "message" entries configure the shared confirmation page. The
        // "orderPushEdit" action id ties its close to closedCallBack.
        Map<String, Object> customMap = new HashMap<>(16);
        customMap.put("param", "orderPush");
        customMap.put("message", message);
        this.getView().showForm(ScpBillFormHelper.assembleDraftBillConfirm(customMap, new CloseCallBack(this, "orderPushEdit")));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent callBackEvent) {
        super.closedCallBack(callBackEvent);
        String actionId = callBackEvent.getActionId();
        Object enter = callBackEvent.getReturnData();
        // Only an "enter" return from the push confirmation continues. The cached id string is
        // split and parsed, for example "101,102" gives [101, 102], and the sales-outbound list is
        // opened for those bills.
        if (enter != null && "enter".equals(enter.toString()) && "orderPushEdit".equals(actionId)) {
            String salOutBillIds = getPageCache().get("salOutStockBillIds");
            List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
            List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
            billIdList.forEach(t -> {
                salOutStockBillIds.add(Long.parseLong(t));
            });
            this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Toolbar and mode changes happen only when an operation result exists and succeeded.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                // Each successful operation leaves a new confirmation status: confirm and
                // agreeorder give B, reject gives C, and unconfirm gives A.
                case "confirm":
                    setBarStatus("B");
                    break;
                case "agreeorder":
                    setBarStatus("B");
                    break;
                case "reject":
                    setBarStatus("C");
                    break;
                case "unconfirm":
                    setBarStatus("A");
                    break;
                case "execsche":
                case "cancelexec":
                    // Leaving schedule mode drops the focus flag and the "execprogress" parameter,
                    // so the next afterBindData takes the normal branch. The buttons are then
                    // restored and the schedule fields locked.
                    getPageCache().remove("focus");
                    this.getView().getFormShowParameter().getCustomParams().remove("execprogress");
                    doExecEnableBtn(true);
                    setEntryFieldsStatus(false, "#ffffff");
                    break;
                case "execprogress":
                    doExecEnableBtn(false);
                    // Entering schedule mode hides the normal buttons and highlights the editable
                    // rows, as afterBindData does when the page opens with "execprogress".
                    setEntryFieldsStatus(true, "#FFFACD");
                    break;
                // 发起变更明细信息
                case "initiatechange":
                    ScpSupInitiateChangeUtil.initiateChangeOp(this.getModel().getDataEntity(true), this.getView());
                    break;
                default:
                    break;
            }
            // The refresh comes after the switch, so "execprogress" is already removed when the
            // data is rebound.
            if ("cancelexec".equals(operateKey) || "execsche".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * With A, confirm and reject are enabled and unconfirm disabled. With B, only unconfirm is
     * enabled. With C, all three are disabled, and any other value leaves the toolbar unchanged.
     */
    private void setBarStatus(String status) {
        if (null == status) {
            return;
        }
        switch (status) {
            case "A":
                this.getView().setEnable(Boolean.TRUE, new String[] {"bar_confirm"});
                this.getView().setEnable(Boolean.TRUE, new String[] {"bar_reject"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_unconfirm"});
                break;
            case "B":
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_confirm"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_reject"});
                this.getView().setEnable(Boolean.TRUE, new String[] {"bar_unconfirm"});
                break;
            case "C":
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_confirm"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_reject"});
                this.getView().setEnable(Boolean.FALSE, new String[] {"bar_unconfirm"});
                break;
            default:
                break;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        List<Map<String, Object>> attachList = new ArrayList<>(1024);
        Map<String, Object> attachMap = new HashMap<>(1024);
        // Each uploaded url is a map describing one file. The maps are saved as temporary
        // attachments of pur_order under this order's pk, keyed by the supplier panel.
        Object[] urls = evt.getUrls();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
        for (Object url : urls) {
            Map<String, Object> attachDynMap = ((Map<String, Object>) url);
            attachList.add(attachDynMap);
        }
        attachMap.put("supattachmentpanel", attachList);
        AttachmentServiceHelper.saveTempAttachments("pur_order", dataEntity.getPkValue(), "scp", attachMap);

        // With hasCQScmConfig and at least one row, the upload is reported as type "A" using the
        // first row's pobillid. A missing or non-"true" success value counts as failure, since
        // String.valueOf(null) parses as false. On failure the attachments just saved are deleted
        // and the service message is shown.
        if (ApiConfigUtil.hasCQScmConfig() && entryCol.size() > 0) {
            Map<String, Object> paramMap = new HashMap<>(1024);
            // 获取采购订单id
            paramMap.put("orderBillId", entryCol.get(0).getLong("pobillid"));
            paramMap.put("type", "A");
            paramMap.put("attachmentList", attachList);
            String paramStr = SerializationUtils.toJsonString(paramMap);
            String result = (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "changeOrderBillAttachment", new Object[] {paramStr});
            Map<String, Object> resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
            if (!Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                // 删除附件
                deleteAttach(urls, dataEntity);
                StringBuilder strBuilder = new StringBuilder();
                String loadKDString = ResManager.loadKDString("附件上传失败:", "ScpOrderEdit_2", "scm-scp-formplugin");
                strBuilder.append(loadKDString);
                strBuilder.append(resultMap.get("message"));
                this.getView().showErrorNotification(strBuilder.toString());
            }
        }
        // With either hasEASScmConfig or hasXKScmConfig, attachsync runs on the pur_order pk with
        // isStrict set to "false".
        if (ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
            // 如果集成EAS或者XK，则需要执行附件同步操作
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("attachsync", "pur_order", new Object[] {dataEntity.getPkValue()}, option);
        }
        IPageCache pageCache = getPageCache();
        // Clears this page's temporary-attachment cache entry, whose key is "TampAttCache" plus
        // the page id.
        pageCache.remove("TampAttCache" + this.getView().getPageId());
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<Map<String, Object>> attachList = new ArrayList<>(1024);
        for (Object url : urls) {
            Map<String, Object> attachDynMap = ((Map<String, Object>) url);
            attachList.add(attachDynMap);
        }
        DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
        // Removal is reported as type "B". Here the platform attachment records are deleted only
        // after the service reports success; on failure they are kept and the error is shown.
        if (ApiConfigUtil.hasCQScmConfig() && entryCol.size() > 0) {
            Map<String, Object> paramMap = new HashMap<>(1024);
            // 获取采购订单id
            paramMap.put("orderBillId", entryCol.get(0).getLong("pobillid"));
            paramMap.put("type", "B");
            paramMap.put("attachmentList", attachList);
            String paramStr = SerializationUtils.toJsonString(paramMap);
            String result = (String) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "changeOrderBillAttachment", new Object[] {paramStr});
            Map<String, Object> resultMap = (Map<String, Object>) SerializationUtils.fromJsonString(result, Map.class);
            if (!Boolean.parseBoolean(String.valueOf(resultMap.get("success")))) {
                StringBuilder strBuilder = new StringBuilder();
                String loadKDString = ResManager.loadKDString("附件删除失败:", "ScpOrderEdit_3", "scm-scp-formplugin");
                strBuilder.append(loadKDString);
                strBuilder.append(resultMap.get("message"));
                this.getView().showErrorNotification(strBuilder.toString());
            }
            else {
                // 删除附件
                deleteAttach(urls, dataEntity);
            }
        }
        // In this branch the records are deleted without any service check before the sync runs.
        if (ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
            // 如果集成EAS或者XK，删除平台附件后执行附件同步操作
            deleteAttach(urls, dataEntity);
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("attachsync", "pur_order", new Object[] {dataEntity.getPkValue()}, option);
        }
    }

    private void deleteAttach(Object[] urls, DynamicObject dataEntity) {
        // The filter matches bos_attachment rows of pur_order on the supplier panel, with FInterID
        // equal to the order id as a string and FNUMBER in the uploaded files' uid values.
        // Duplicate uids collapse in the set.
        QFilter qFilters = new QFilter("fattachmentpanel", "=", "supattachmentpanel");
        qFilters.and(new QFilter("FInterID", "=", dataEntity.getString("id")));
        qFilters.and(new QFilter("FBillType", "=", "pur_order"));
        Set<String> attachIdset = new HashSet<>(1024);
        for (Object url : urls) {
            Map<String, Object> attachDynMap = ((Map<String, Object>) url);
            attachIdset.add(String.valueOf(attachDynMap.get("uid")));
        }
        QFilter attachfilter = new QFilter("FNUMBER", "in", attachIdset);
        qFilters.and(attachfilter);
        DeleteServiceHelper.delete("bos_attachment", qFilters.toArray());
    }

}
