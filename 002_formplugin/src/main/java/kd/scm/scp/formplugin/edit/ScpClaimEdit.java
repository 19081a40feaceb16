/*
 * Edit plugin for the scp_claim bill that switches the page between a normal view and a supplier
 * claim mode. preOpenForm refuses to open a bill that does not exist or fails the trading partner
 * filter. The "claim" custom parameter carries the mode: init(true) adds a claimentity row, sets
 * the parameter, and shows the claim section with the submit and return buttons. init(false)
 * removes the parameter and restores the normal toolbar. A successful submit copies the statement,
 * attachments, current user and time into the last row, sets cfmstatus to G and saves, then leaves
 * claim mode and refreshes.
 */
package kd.scm.scp.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;

public final class ScpClaimEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Any non-null value selects claim mode. Because init(true) also sets the parameter, every
        // later bind of this page stays in claim mode until init(false) removes it.
        Object ClaimObj = customParams.get("claim");
        if (null != ClaimObj) {
            this.init(true) ;
        } else {
            this.init(false) ;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        if (formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            // 交易伙伴过滤
            List<QFilter> qFilters = new ArrayList<>(8);
            qFilters = ScpCoreListFilterHelper.setFilter(qFilters);
            // 单据id过滤
            if (pkId != null) {
                QFilter idfilter = new QFilter("id", "=", Long.parseLong(pkId.toString()));
                qFilters.add(idfilter);
            }
            Boolean isExists = QueryServiceHelper.exists("scp_claim", qFilters.toArray(new QFilter[0]));
            if (!isExists) {
                // 主动关闭界面并提示
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("数据不存在或不满足处理条件。", "ScpClaimEdit_1", "scm-scp-formplugin", new Object[0]));
            }
        }
    }

    // 供应商（submit供应商提交，return供应商退回）
    private void init(Boolean status) {
        if (status) {
            // submitclaimexe later fills the row added here, since it writes to the last
            // claimentity row.
            this.getModel().createNewEntryRow("claimentity");
            this.getView().getFormShowParameter().getCustomParams().put("claim", "claim");
        } else {
            this.getView().getFormShowParameter().getCustomParams().remove("claim");           
        }
        this.setVisiable(status);
        this.doFeedEnableBtn(status);
    }

    private void doFeedEnableBtn(Boolean status) {
        // Claim mode shows only submit and return; every other listed toolbar button is set to the
        // opposite visibility.
        this.getView().setVisible(status,
                new String[] {"bar_submitclaimexe", "bar_returnclaimexe" });
        this.getView().setVisible(!status, new String[] {"bar_agreecfm", "bar_claimexe", "bar_historyversion", "bar_print",
                "bar_refresh", "bar_close" });
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);

        if (null != afterDoOperationEventArgs.getOperationResult()
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Mode changes happen only for successful operations: "claimexe" enters claim mode,
            // while submit and return leave it and then refresh the page.
            switch (operateKey) {
                // 供应商提交
                case "submitclaimexe":
                    this.submitclaimexe();
                    this.init(false);
                    break;
                // 供应商退回
                case "returnclaimexe":
                    this.init(false);
                    break;
                // 供应商发起异议
                case "claimexe":
                    this.init(true);
                    break;
                // 历史版本
                case "historyversion":
                    // Opens the scp_claim list filtered by this bill's billno.
                    Map<String, Object> params = new HashMap<>(8);
                    String billno = dataEntity.getString("billno");
                    params.put("billno", billno);
                    // 跳转到异议单单据列表
                    ListShowParameter listParam = BillFormUtil.assembleShowListFormParam("scp_claim", params, null);
                    this.getView().showForm(listParam);
                default:
                    break;
            }
            if ("returnclaimexe".equals(operateKey) || "submitclaimexe".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }
        }
    }
    
    // 保存提交按钮
    private void submitclaimexe() {
    	IDataModel model = getModel();
        DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
        DynamicObjectCollection claimentity = dataEntity.getDynamicObjectCollection("claimentity");
        // 获取最后一行数据
        int createNewEntryRow = claimentity.getRowCount() - 1;
        String claimstatement = (String) dataEntity.getString("claimstatement");
        // 初始化附件
        AttachmentPanel attachmentPanel = this.getView().getControl("claimattr");
        List<Map<String, Object>> attachments = attachmentPanel.getAttachmentData();
        // 保存附件
        List<DynamicObject> saveTempAttachments = AttachmentFieldServiceHelper.saveAttachments("scp_claim", this.getView().getPageId(), attachments);
        DynamicObjectCollection attaFieldColl = ((DynamicObject) claimentity.get(createNewEntryRow)).getDynamicObjectCollection("claimattachment");
        // 添加附件到附件字段
        for (DynamicObject tempAtta : saveTempAttachments) {
            DynamicObject tempAttaFieldObj = new DynamicObject(attaFieldColl.getDynamicObjectType());
            tempAttaFieldObj.set("fbasedataId", tempAtta);
            attaFieldColl.add(tempAttaFieldObj);
        }
        ((DynamicObject) claimentity.get(createNewEntryRow)).set("claimattachment", attaFieldColl);
        ((DynamicObject) claimentity.get(createNewEntryRow)).set("claimexplain", claimstatement);
        // 发起人
        ((DynamicObject) claimentity.get(createNewEntryRow)).set("claimant_id", RequestContext.get().getCurrUserId());
        // 发起时间
        ((DynamicObject) claimentity.get(createNewEntryRow)).set("claimanttime", TimeServiceHelper.now());

        // 清空附件
        for (Map<String, Object> atta : attachments) {
            attachmentPanel.remove(atta);
        }
        // 供应商发起申诉后 买家可回复
        dataEntity.set("cfmstatus", "G");
        // Only the header object is saved here; the refresh in afterDoOperation then reloads the
        // page.
        SaveServiceHelper.save(new DynamicObject[] { dataEntity });   
    }


    private void setVisiable(boolean status) {
        this.getView().setVisible(status, new String[] {"fs_claiminfo"});
        this.getView().setVisible(status, new String[] {"claimattr" });
    }
    
}
