/*
 * Backs the edit form of the acceptance application bill. It keeps the materialentry rows and the
 * bill totals recalculated through one ICalDynamic calculator, and it guards the tax-inclusive
 * amount of each row. After data binds, each row's positive taxamount is cached in the page cache.
 * If a taxamount edit makes ScpBillUtil report that the row exceeds the source order, an OK/Cancel
 * prompt defers the recalculation to confirmCallBack, which can restore the cached value. Closing
 * the form removes the cache. Signing out a draft is replaced by a submit prompt, and a successful
 * revoke is followed by unaudit or unsubmit.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.common.util.ScpBillUtil;

public class ScpAcceptApplyEditPlugin extends ScpCoreBillEditPlugin implements IConfirmCallBack, EntryGridBindDataListener {
    private static final String CHECKTAX_AMOUNT_ACTION = "checktax_amount_action";// 历史累计价税超过源单金额的确认动作
    private static final String CHECKSTATUS = "checkstatus";//签收时检查单据状态
    /**
     * Created once per plugin instance, and shared by every row and total recalculation in this
     * form.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        IDataModel model = getModel();
        // Removing a row changes the sums, so the materialentry totals are recomputed from the
        // remaining rows.
        iCalDynamic.calSum(model.getDataEntity(true), "materialentry");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Follow-up operations run only for a non-null, successful result.
        if (null != args.getOperationResult() && args.getOperationResult().isSuccess()) {
            if ("revoke".equals(operateKey)) {//撤销成功后，已审核则反审核，否则撤销提交
                String billstatus = getModel().getDataEntity(true).getString("billstatus");
                // The status is read after the revoke: an audited bill is unaudited, and any other
                // status is unsubmitted.
                if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                    getView().invokeOperation("unaudit");
                } else {
                    getView().invokeOperation("unsubmit");
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The cache is filled right after binding, so it holds the amounts as loaded, before any
        // user edit.
        initTaxAmountMap();
        this.setIsPersentUnable("materialentry", "ispresent", "taxamount");
    }

    /**
     * 支持历史累计价税合计超过源单的金额时，记住数据库初始值
     */
    public void initTaxAmountMap() {
        String pageId = this.getView().getPageId();
        Map<String, Object> taxaMountmap = new HashMap<>(8);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        Long pkValue = (Long) dataEntity.getPkValue();
        DynamicObjectCollection cols = getModel().getEntryEntity("materialentry");
        for (int i = 0; i < cols.size(); i++) {
            BigDecimal taxamount = ((DynamicObject) cols.get(i)).getBigDecimal("taxamount");
            Long id = ((DynamicObject) cols.get(i)).getLong("id");
            String poentryId = ((DynamicObject) cols.get(i)).getString("poentryid");
            // The key joins the entry id and poentryid with no separator; for example, id 12 and
            // poentryid "345" give "12345". getInitTaxAmount and confirmCallBack build the key the
            // same way.
            String key = String.valueOf(id) + poentryId;
            // Rows whose amount is zero or negative are not stored, so Cancel has no initial value
            // to restore for them.
            if (taxamount.compareTo(BigDecimal.ZERO) > 0) {
                taxaMountmap.put(key, taxamount.toString());
            }
        }
        // Stored as JSON under page id + bill pk + "taxamount", with amounts as decimal strings so
        // no precision is lost.
        this.getView().getPageCache().put(pageId + pkValue + "taxamount", JSON.toJSONString(taxaMountmap));
    }

    /**
     * 取初始值
     *
     * @param id 分录id与源订单分录id拼接的键
     * @return 缓存的初始价税合计，没有时为null
     */
    private BigDecimal getInitTaxAmount(String id) {
        BigDecimal ret = null;
        String pageId = this.getView().getPageId();
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        String strMap = this.getView().getPageCache().get(pageId + pkValue + "taxamount");
        // Returns null when the cache entry is absent or empty, when the key is missing, or when
        // its value is null.
        if (!StringUtils.isEmpty(strMap)) {
            Map<String, Object> map = JSON.parseObject(strMap);
            if (CollectionUtils.isEmpty(map) || !map.containsKey(id)) {
                return ret;
            }
            Object taxAmountObj = map.get(id);
            if (taxAmountObj != null) {
                // The String cast matches initTaxAmountMap, which stores each amount via toString.
                ret = new BigDecimal((String) taxAmountObj);
            }
        }
        return ret;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        releasInitMap();
        // The form then closes without checking for unsaved data changes.
        e.setCheckDataChange(false);
    }

    /**
     * 关闭界面时，释放缓存
     */
    private void releasInitMap() {
        String pageId = this.getView().getPageId();
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // A "note" entry under the same page and pk prefix is cleared as well.
        this.getView().getPageCache().remove(pageId + pkValue.toString() + "taxamount");
        this.getView().getPageCache().remove(pageId + pkValue.toString() + "note");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        IDataModel dataModel = getModel();
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();// 改变行
            int currentRowIndex = dataModel.getEntryCurrentRowIndex("materialentry");// 当前行
            // A negative index (a header field) is skipped; otherwise the grid selection moves to
            // the changed row when it is not already current.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = this.getControl("materialentry");
                grid.selectRows(rowIndex, true);
            }
            if ("taxamount".equals(property.getName())) {//价税合计变更了
                //价税合计与源单比较
                if (ScpBillUtil.compareTaxAmountAndSumAmount(getModel().getDataEntity(true), rowIndex)) {
                    // The confirm dialog is asynchronous, so the row index is kept in the page
                    // cache for confirmCallBack, and the row is recalculated there rather than
                    // here.
                    this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
                    this.getView().showConfirm(ResManager.loadKDString("累计价税合计将大于源订单金额，请确认是否超额。", "ScpAcceptApplyEditPlugin_1", "scm-scp-formplugin"),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ScpAcceptApplyEditPlugin.CHECKTAX_AMOUNT_ACTION));
                } else {
                    // Within the source amount, the row and the totals are recalculated at once.
                    iCalDynamic.proChanged(dataEntity, "materialentry", property.getName(), rowIndex);
                    iCalDynamic.calSum(dataEntity, "materialentry");
                    this.getView().updateView();
                }
            } else if ("qty".equals(property.getName())) {
                // Quantity uses the overload that also takes the bill name. The row's basic
                // quantity is then updated, and the sums are computed once after the loop.
                iCalDynamic.proChanged(dataEntity, "materialentry", property.getName(), "scp_accept_apply", rowIndex);
                ScpBillUtil.updateEntryBasicQtyByLineIndex(getModel().getEntryRowEntity("materialentry", rowIndex));
            }
        }
        // One total recalculation and one view refresh cover every changed quantity row.
        if ("qty".equals(property.getName())) {
            iCalDynamic.calSum(dataEntity, "materialentry");
            this.getView().updateView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate operate = (FormOperate) e.getSource();
        if ("signout".equals(operate.getOperateKey())) {
            final Object billstatus = getModel().getValue("billstatus");
            // On a draft ("A") bill, signout is cancelled and the user is asked to submit instead.
            if ("A".equals(billstatus)) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("验收申请单处于草稿状态，提交申请后才生效，是否确认提交申请？",
                        "ScpAcceptApplyEditPlugin_2", "scm-scp-formplugin"),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CHECKSTATUS));
            }
        }
    }

    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        final String callBackId = messageBoxClosedEvent.getCallBackId();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        if (callBackId.equals(ScpAcceptApplyEditPlugin.CHECKTAX_AMOUNT_ACTION)) {
            // An OK/Cancel box yields either answer, and both lead to recalculation; any other
            // result is ignored.
            boolean cancel = messageBoxClosedEvent.getResult().equals(MessageBoxResult.Cancel);
            if (cancel || messageBoxClosedEvent.getResult().equals(MessageBoxResult.OK)) {
                Object index = this.getPageCache().get("rowIndex");
                int rowIndex = 0;
                // If no index was cached, the current materialentry row is used instead.
                if (null == index) {
                    rowIndex = getModel().getEntryCurrentRowIndex("materialentry");
                } else {
                    rowIndex = Integer.parseInt(index.toString());
                }
                //弹出确认框，若用户选择取消，则把历史累计价税合计字段校验前的值回写，不需要执行保存
                DynamicObject entryObj = getModel().getEntryRowEntity("materialentry", rowIndex);
                // If the row no longer exists, the callback ends without recalculating.
                if (entryObj == null) {
                    return;
                }
                Long id = entryObj.getLong("id");
                String poentryId = entryObj.getString("poentryid");
                String key = String.valueOf(id) + poentryId;
                BigDecimal taxAmount = this.getInitTaxAmount(key);
                BigDecimal newtaxamount = CommonUtil.getBigDecimalPro(entryObj.getBigDecimal("taxamount"));
                // On Cancel the amount is only lowered back to the cached initial value, never
                // raised. A null cached value leaves the row untouched; OK keeps the new amount.
                if (cancel && null != taxAmount && newtaxamount.compareTo(taxAmount) > 0) {
                    entryObj.set("taxamount", taxAmount);
                }
                // The row and totals are recalculated for either answer, because the deferred
                // recalculation of the change happens here.
                iCalDynamic.proChanged(dataEntity, "materialentry", "taxamount", rowIndex);
                iCalDynamic.calSum(dataEntity, "materialentry");
                this.getView().updateView();
            }
        } else if (CHECKSTATUS.equals(callBackId)) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                // Yes submits the bill and closes the form only if the submit succeeds, so a
                // failed submit leaves the form open.
                OperationResult result = this.getView().invokeOperation("submit");
                if (result.isSuccess()) {
                    this.getView().close();
                }
            } else {
                // Any answer other than Yes closes the form without submitting.
                this.getView().close();
            }
        }
    }
}
