/*
 * Runs the edit form of a check bill whose material rows live in the entry "entryentity1". When a
 * quantity, price or amount changes, the row is recalculated and the header "sumtaxamount" is
 * rebuilt from every row's "actchecktaxamount". Hyperlinks on that grid open the source bill for
 * the clicked number. After a successful "splitcheck" on a confirmed bill, buildParam gathers the
 * invoicing parameters and the "scp_invoiceinfo" form opens. setBarStatus shows "bar_split" only
 * while "cfmstatus" is confirmed, and it runs again after binding and after "confirm" or
 * "agreecheck".
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.common.util.ScpCheckDiscounttype;

public class ScpCheckEditPlugin extends ScpCoreBillEditPlugin implements HyperLinkClickListener {

    private static final String SPLITCHECK = "splitcheck";
    private static final String ACTION_SPLITCHECK = "action_splitcheck";
    private static final String SCP_INVOICEINFO = "scp_invoiceinfo";
    private static final String CFMSTATUS = "cfmstatus";
    private static final String BAR_SPLIT = "bar_split";
    private static final String MATERIAL_ENTRY = "entryentity1";
    /**
     * Calculator shared by every propertyChanged call; proChanged recalculates one row of
     * MATERIAL_ENTRY in dataEntity from the field that changed.
     */
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
    /**
     * Target key that showListForm gives the opened list so it shows in a new main tab.
     */
    public static final String TARGETKEY = "_submaintab_";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the split button matches the "cfmstatus" of the loaded bill.
        setBarStatus();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid headGrid = this.getView().getControl(MATERIAL_ENTRY);
        // Without this listener hyperLinkClick is never called for cells of the material grid.
        headGrid.addHyperClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The same data entity that the grid shows is passed to the calculator, so results are
        // written straight into the rows.
        DynamicObject dataEntity = model.getDataEntity(true);

        ChangeData[] changeSets = e.getChangeSet();
        // A change set can hold several rows, for example a batch fill, so each row is
        // recalculated by its own row index.
        for (ChangeData changeSet : changeSets) {
            int rowIndex = changeSet.getRowIndex();
            Object newValue = changeSet.getNewValue();
            Object oldValue = changeSet.getOldValue();
            switch (propertyName) {
                case "qty1":
                    iCalDynamic.proChanged(dataEntity, MATERIAL_ENTRY, "qty1", "1", rowIndex);
                    break;
                case "actchecktaxprice":
                case "actcheckprice":
                    // 校验核对
                    boolean checkIsCompliance = ScpCheckDiscounttype.checkIsCompliance(this.getView(), propertyName,
                            newValue, oldValue, "1", rowIndex);
                    // A price that fails the discount check skips recalculation for that row only;
                    // the other rows are still handled and the total below is still rebuilt.
                    if (!checkIsCompliance) {
                        continue;
                    }
                    iCalDynamic.proChanged(dataEntity, MATERIAL_ENTRY, propertyName, "1", rowIndex);
                    break;
                case "actchecktaxamount":
                    iCalDynamic.proChanged(dataEntity, MATERIAL_ENTRY, "actchecktaxamount", "1", rowIndex);
                    break;
                case "actcheckamount":
                    iCalDynamic.proChanged(dataEntity, MATERIAL_ENTRY, "actcheckamount", "1", rowIndex);
                    break;
                default:
                    break;
            }
        }

        // Refreshes the grid so recalculated row values show before they are summed.
        this.getView().updateView(MATERIAL_ENTRY);
        DynamicObjectCollection entryCol = model.getDataEntity(true).getDynamicObjectCollection(MATERIAL_ENTRY);
        BigDecimal sumAmount = BigDecimal.ZERO;
        // The sum runs over all rows, not only the changed ones; rows of 100 and 50.5 give 150.5,
        // and an empty entry gives zero.
        for (DynamicObject obj : entryCol) {
            sumAmount = sumAmount.add(obj.getBigDecimal("actchecktaxamount"));
        }
        model.setValue("sumtaxamount", sumAmount);

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {

        // The cast holds because this listener is registered only on the material entry grid.
        EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();

        String property = heperLinkEvent.getFieldName();
        String gridKey = grid.getKey();

        String val = null;
        String entityKey = null;
        if (gridKey.equals(MATERIAL_ENTRY)) {
            // The clicked cell's text is the bill number that is looked up next.
            val = (String) grid.getModel().getValue(property);
            // 超链接跳转到单据详情界面
            if ("inbillno1".equals(property)) {
                Object srcBillTypeObj = grid.getModel().getValue("srcbilltype1");
                // 有来源单据类型且不是收货单时按来源跳转；否则依次查找收货单、退货收货单、入库单、退货单
                if (null != srcBillTypeObj
                        && !"scp_receipt".equals(srcBillTypeObj.toString().replace("pur", "scp"))) {
                    // The key is built by replacing "pur" with "scp", so a source type of
                    // "pur_instock" opens "scp_instock".
                    entityKey = srcBillTypeObj.toString().replace("pur", "scp");
                } else {
                    // The lookups run in a fixed order and the first match wins; if none matches,
                    // entityKey stays null and showBillForm does nothing.
                    if (QueryServiceHelper.exists("scp_receipt",
                            new QFilter[] { new QFilter("billno", "=", val).and("isreturn", "=", "0") })) {
                        entityKey = "scp_receipt";
                    } else if (QueryServiceHelper.exists("scp_return_receipt",
                            new QFilter[] { new QFilter("billno", "=", val).and("isreturn", "=", "1") })) {
                        entityKey = "scp_return_receipt";
                    } else if (QueryServiceHelper.exists("scp_instock", new QFilter[] { new QFilter("billno", "=",
                            val) })) {
                        entityKey = "scp_instock";
                    } else if (QueryServiceHelper.exists("scp_return", new QFilter[] { new QFilter("billno", "=",
                            val) })) {
                        entityKey = "scp_return";
                    }
                }
            } else if ("pobillno1".equals(property)) {
                entityKey = "scp_order";
            }
            // This is a separate if, so "inbillno1" and "pobillno1" reach showBillForm; any other
            // linked field also goes there with a null key and returns at once.
            if ("outbillno1".equals(property)) {
                // 先查找销售出库单，找不到再查找销售退货单
                boolean isFindBill = assembleBill("scp_saloutstock", val, false);
                if (!isFindBill) {
                    assembleBill("scp_salreturn", val, true);
                }
            } else {
                showBillForm(val, entityKey);
            }
        }
    }

    /**
     * Finds bills of billKey by number and returns whether any exist; one match opens that bill
     * read-only in a new tab, several open a list with billno as a custom parameter, and none
     * optionally shows a message.
     */
    private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
        boolean isFindBill = true;
        Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>(1);
        Map<String, Object> billNoMap = new HashMap<String, Object>(1);
        Object[] billNoObjs = null;
        if (null != billNo) {
            // A cell can hold several numbers joined by commas; "A,B" becomes an "in" condition on
            // the values A and B.
            billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
            billNoMap.put("in", billNoObjs);
            params.put("billno", billNoMap);
        }
        DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
        if (cols == null || cols.size() == 0) {
            if (isShowMsg) {
                this.getView().showMessage(MessageFormat.format(
                        ResManager.loadKDString("单据{0}不存在。", "ScpCheckEditPlugin_0",
                                "scm-scp-formplugin", new Object[0]),
                        billNo));
            }
            // Returning false lets the caller try the next bill type, which is why only the last
            // try shows a message.
            isFindBill = false;
        } else {
            List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
            // 单一选中打开单据
            if (idList.size() == 1) {
                // 跳转单据界面
                BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(billKey, ShowType.MainNewTabPage,
                        OperationStatus.VIEW, idList.get(0), null, null);
                this.getView().showForm(showParam);
            } else {
                Map<String, Object> customeParam = new HashMap<String, Object>(1);
                customeParam.put("billno", billNo);
                // 拼装单据列表
                ListShowParameter listParam = BillFormUtil.assembleShowListFormParam(billKey, customeParam, null);
                this.getView().showForm(listParam);
            }
        }
        return isFindBill;
    }

    public void showBillForm(final Object val, final String entityKey) {
        // A missing number or key ends the call quietly; this is how unresolved links are ignored.
        if (val == null || entityKey == null || entityKey.isEmpty()) {
            return;
        }
        DynamicObject dynaObject = QueryServiceHelper.queryOne(entityKey, "id,billno",
                new QFilter[] { new QFilter("billno", "=", val) });
        if (dynaObject != null) {
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage,
                    OperationStatus.VIEW, ((Long) dynaObject.get("id")).longValue(), null, null));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("bar_revoke".equals(evt.getItemKey())) {
            String billstatus = this.getModel().getDataEntity(true).getString("billstatus");
            // An audited bill is undone with "unaudit"; in any other status the bill is withdrawn
            // with "unsubmit".
            if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                // 撤销操作。
                this.getView().invokeOperation("unaudit");
            } else {
                // 撤回操作。
                this.getView().invokeOperation("unsubmit");
            }
        }
    }

    /**
     * 功能：组装开票单需要参数。
     */
    private Map<String, Object> buildParam() {
        // Reads the open form's model, so the values include edits that are not yet saved.
        IDataModel model = this.getModel();
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("billid", this.getModel().getDataEntity().getPkValue());
        param.put("billno", model.getValue("billno"));
        if (model.getValue("curr") != null)
            param.put("curr", ((DynamicObject) model.getValue("curr")).getPkValue());
        if (model.getValue("chkscheme") != null)
            param.put("chkscheme", ((DynamicObject) model.getValue("chkscheme")).getPkValue());

        BigDecimal unInvoicedTaxAmount = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        DynamicObjectCollection entrys = model.getEntryEntity("entryentity1");
        for (DynamicObject entry : entrys) {
            String inventryId = entry.getString("invoiceid1");
            // A row counts as not yet invoiced when "invoiceid1" is empty or only spaces; rows of
            // 200 with no id and 300 with an id give 200.
            if (inventryId.isEmpty() || inventryId.trim().isEmpty()) {
                taxAmount = CommonUtil.getBigDecimalPro(entry.get("taxamount1"));
                unInvoicedTaxAmount = unInvoicedTaxAmount.add(taxAmount);
            }
        }
        param.put("unInvoicedTaxAmount", unInvoicedTaxAmount);
        // The header total is the one propertyChanged keeps in step with the rows.
        param.put("sumtaxamount", model.getValue("sumtaxamount"));

        return param;
    }

    public void showListForm(final String billFormId, final String filterParameter, final String formTypeId) {
        // A missing form id ends the call without opening anything.
        if (StringUtils.isEmpty(billFormId)) {
            // 参数有误
            return;
        }

        final ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        // 设置列表type
        parameter.setFormId(formTypeId);

        // 单据列表显示在新页签
        parameter.getOpenStyle().setTargetKey(TARGETKEY);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // 设置自定义参数 - 是否打开新的标签页
        parameter.setCustomParam("isOpenNewTab", true);
        if (null != filterParameter) {
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // filterParameter is a filter string; a null value opens the list without a preset
            // filter.
            listFilterParameter.setQFilter(filterParameter);
            parameter.setListFilterParameter(listFilterParameter);
        }
        this.getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        // Failed or result-less operations stop here, so none of the follow-ups below run.
        if (null == e.getOperationResult() || !e.getOperationResult().isSuccess()) {
            return;
        }
        Object cfmStatus;
        switch (operateKey) {
            case "splitcheck":
                cfmStatus = this.getModel().getValue(CFMSTATUS);
                // Invoicing is allowed only on a confirmed bill; otherwise the else branch shows a
                // message.
                if (null != cfmStatus && ConfirmStatusEnum.CONFIRM.getVal().equals(cfmStatus)) {
                    Map<String, Object> param = buildParam();
                    BigDecimal unInvoicedAmount = CommonUtil.getBigDecimalPro(param.get("unInvoicedTaxAmount"));
                    BigDecimal sumtaxamount = CommonUtil.getBigDecimalPro(param.get("sumtaxamount"));
                    // A zero header total is checked before the uninvoiced amount, so a bill with
                    // both at zero gets the zero-total message.
                    if (sumtaxamount.compareTo(BigDecimal.ZERO) == 0) {
                        this.getView().showMessage(
                                ResManager.loadKDString("对账单确认合计金额为0，无法开票。", "ScpCheckEditPlugin_2",
                                        "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    if (unInvoicedAmount.compareTo(BigDecimal.ZERO) == 0) {
                        this.getView().showMessage(
                                ResManager.loadKDString("已全部生成开票单，无法下推。", "ScpCheckEditPlugin_3",
                                        "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    // The parameters go to "scp_invoiceinfo", and closing it calls back this
                    // plugin with ACTION_SPLITCHECK.
                    this.getView()
                            .showForm(BillFormUtil.assembleShowDynamicFormParam(SCP_INVOICEINFO, param, new CloseCallBack(
                                    this,
                                    ACTION_SPLITCHECK), ShowType.MainNewTabPage));
                } else {
                    this.getView().showMessage(ResManager.loadKDString("单据未确认无法执行。", "ScpCheckEditPlugin_1",
                            "scm-scp-formplugin", new Object[0]));
                    return;
                }
                break;
            case "confirm":
            case "agreecheck":
                // These operations can change "cfmstatus", so the split button is evaluated again.
                setBarStatus();
                break;
            case "submit":
                BillModel billModel = (BillModel) this.getModel();
                // Reloads the saved bill by its primary key so values set while submitting show in
                // the form.
                billModel.load(billModel.getPKValue());
                this.getView().updateView("materialentry");
                break;
            default:
                break;
        }
    }

    /**
     * 功能：按钮可见性---确认后可拆分。
     */
    private void setBarStatus() {
        Object cfmStatus = this.getModel().getValue(CFMSTATUS);
        // Compares the text of the status without regard to case, so a confirmed value in either
        // case shows the button.
        if (cfmStatus != null && ConfirmStatusEnum.CONFIRM.getVal().equalsIgnoreCase(cfmStatus.toString())) {
            this.getView().setVisible(Boolean.TRUE, new String[] { BAR_SPLIT });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { BAR_SPLIT });
        }
    }
}
