/*
 * Builds an invoice plan for one settlement bill and, on the pushtoinvoice operation, turns that
 * plan into pushed-down invoice bills. The bill is found by the billid custom parameter and loaded
 * with its instock entries (entryentity1) and invoice entries (entryentity2). On open, or after
 * the split dialog returns, matchInvoice(true) groups the bill's unlinked instock rows into
 * invoices in memory only, and buildData shows the bill's open invoice entries as form rows, each
 * with its instock sub-rows. The split options from the dialog reach the grouping through the page
 * cache. On push, matchInvoice(false) copies the form rows back into the bill, closes its invoice
 * entries, saves it and pushes it to scp_invoice, restoring a pre-change clone of the bill if the
 * push or the save fails.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.LowTimer;

public class ScpCheckInfoPlugin extends AbstractFormPlugin implements HyperLinkClickListener  {
    /**
     * Receives the timings of matchInvoice and buildData.
     */
    private static Log log = LogFactory.getLog(ScpCheckInfoPlugin.class);
    //操作-拆单
    private static final String ACTION_SPLITCHECK = "action_splitcheck";
    /**
     * Action id of the split dialog's close callback; closedCallBack only rebuilds data when the
     * returned action id matches it.
     */
    private static final String AUTOAPLIT = "autosplit";
    //入库分录
    private static final String INSTOCK_ENTRY = "entryentity1";
    //入库分录后缀
    private static final String INSTOCK_ENTRY_SUFFIX = "1";
    //入库分录后缀字符
    private static final char INSTOCK_ENTRY_SUFFIX_CHAR = '1';
    //发票分录
    private static final String INVOICE_ENTRY = "entryentity2";
    //发票子分录
    private static final String INSTOCK_SUBENTRY = "instocksubentry";

    /**
     * Registers the split button and the save button as click targets. It also listens for
     * hyperlink clicks on the instock sub-entry grid, but only when that control exists on the
     * form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_autosplit","btn_save");
        EntryGrid saloutGrid=this.getView().getControl(INSTOCK_SUBENTRY);
        if (saloutGrid!=null){
            saloutGrid.addHyperClickListener(this);
        }
    }

    /**
     * Builds the invoice rows as soon as the form is created, then clears the changed flag so the
     * generated rows do not count as user edits.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
        getModel().setDataChanged(false);
    }

    /**
     * The split dialog gets this form's own custom parameters, so it sees the same billid and
     * other values.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 自动拆单：打开拆单初始化界面
        if ("btn_autosplit".equals(((Control) evt.getSource()).getKey())) {
            FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("scp_checksplit",
                    this.getView().getFormShowParameter().getCustomParams(), new CloseCallBack(this, AUTOAPLIT), ShowType.Modal);
            this.getView().showForm(param);
        }
    }

    /**
     * Each non-null value returned by the split dialog is stored in the page cache as a string
     * under its own key. getCheckCols later reads invSeq from there, and getInvoiceDataMap reads
     * sumTaxAmount and upAmount. Since initData reloads the bill from the database, every new
     * split starts from the stored bill rather than from an earlier in-memory split.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if (AUTOAPLIT.equals(closedCallBackEvent.getActionId()) && null != returnData) {
            // 拆单参数放入页面缓存，重新构造发票分录
            IPageCache cache = this.getPageCache();
            for (Map.Entry<String, Object> data : returnData.entrySet()) {
                if (null != data.getValue()) {
                    cache.put(data.getKey(), data.getValue().toString());
                }
            }
            initData();
            getModel().setDataChanged(false);
        }
    }

    /**
     * 初始化数据
     */
    private void initData(){
        // In split mode matchInvoice only changes the loaded bill in memory, and buildData then
        // renders it. Nothing is built when there is no billid or the bill is not found.
        Map<String,DynamicObject> map = matchInvoice(true);
        DynamicObject currDynamicObject = map.get("currDynamicObject");
        if (currDynamicObject == null){
            return;
        }
        buildData(currDynamicObject);
    }

    /**
     * 获取结算单
     */
    public DynamicObject getScpCheckData(Object billid) {
        // The selection covers the header fields plus both entry collections, so the returned bill
        // can be edited and saved whole. The load filters id with an "in" condition and returns
        // the first match, or null when none is found.
        String selectfields = DynamicObjectUtil.getSelectfields("scp_check",false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,"scp_check","entryentity1",false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,"scp_check","entryentity2",false);
        Map<String,Map<String,Object>> paramMap = new HashMap<>(1);
        Map<String,Object> idMap = new HashMap<>(1);
        idMap.put("in",billid);
        paramMap.put("id",idMap);
        DynamicObject[] dynamicObjs = ORMUtil.load("scp_check", selectfields,paramMap);
        if(dynamicObjs.length==0){
            return null;
        }
        return dynamicObjs[0];
    }

    /**
     * 获取结算单结算明细分录（扁平分录）
     */
    private DynamicObjectCollection getCheckCols(Object billId){
        // Unlike getScpCheckData, this runs a flat query: each row carries the header fields plus
        // one entryentity1 row, and that entry's id is aliased as entryid so getInvoiceDataMap can
        // identify it.
        String selectFields = DynamicObjectUtil.getSelectfields("scp_check",false);
        selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields,"scp_check","entryentity1",true);
        StringBuilder selectFieldsSb = new StringBuilder();
        selectFieldsSb.append(selectFields).append(',').append(INSTOCK_ENTRY).append(".id entryid");
        QFilter filter = new QFilter("id","=",billId);
        //排序
        StringBuilder orderBysSb = new StringBuilder();
        // Rows are always ordered first by taxamount1. When the split dialog supplied invSeq, its
        // fields follow as further sort keys; for example "billno,material" gives
        // "entryentity1.taxamount1,entryentity1.inbillno1,entryentity1.material1". This order
        // decides how getInvoiceDataMap fills the invoices.
        String invSeq = this.getPageCache().get("invSeq");
        if (null == invSeq) {
            orderBysSb.append(INSTOCK_ENTRY).append('.').append("taxamount").append(INSTOCK_ENTRY_SUFFIX_CHAR);
        } else {
            invSeq = getFieldOrderBys(invSeq,INSTOCK_ENTRY,INSTOCK_ENTRY_SUFFIX);
            orderBysSb.append(INSTOCK_ENTRY).append('.').append("taxamount")
                    .append(INSTOCK_ENTRY_SUFFIX_CHAR).append(',').append(invSeq);
        }
        DynamicObjectCollection cols= QueryServiceHelper.query("scp_check",
                selectFieldsSb.toString(),new QFilter[]{filter},orderBysSb.toString());
        return cols;
    }

    /**
     * 获取结算方案数据
     */
    public DynamicObject getSchemeData(long schemeId){
        // Reads id, number and invupamount of one scp_chkscheme record by id, returning whatever
        // the single-record query yields.
        String selectFields="id,number,invupamount";
        Map<String,Object> filterMap = new HashMap<>();
        filterMap.put("id",schemeId);
        DynamicObject returnData = null;
        returnData=ORMUtil.queryOneByPro("scp_chkscheme",selectFields,filterMap);
        return returnData;
    }

    /**
     * 操作之前
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The pushtoinvoice key runs the whole save-and-push flow here, before the operation
        // itself goes on.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key){
            case "pushtoinvoice":
                pushToInvoice();
                break;
            default:
                break;
        }
    }

    /**
     * 当手工录入了发票信息，需要将该发票与对应单据进行关联
     */
    private void matchAndSetInvoiceData(DynamicObject currDynamicObject){
        // Used in push mode: the form's invoice rows become new entryentity2 entries on the loaded
        // bill, taking the user's code, number, amount and note, and stamped with today's date.
        DynamicObjectCollection cols = currDynamicObject.getDynamicObjectCollection(INVOICE_ENTRY);
        DynamicObjectCollection invoiceEntryCols = getModel().getEntryEntity("entryentity");
        // Maps each sub-row's entryid2 (an instock entry pk as a string) to invoicekey2. If a pk
        // shows up under several invoice rows, the last one read wins.
        Map<String,String> entryId_invoiceKeyMap = new HashMap<>();
        if(invoiceEntryCols.size()>0) {
            for (DynamicObject invoiceEntry : invoiceEntryCols) {
                DynamicObject newCol = ORMUtil.newDynamicObject(cols.getDynamicObjectType());
                newCol.set("invoicecode",invoiceEntry.get("invoicecode"));
                newCol.set("invoiceno",invoiceEntry.get("invoiceno"));
                newCol.set("invoicedate",new Date());
                newCol.set("invoiceamt",invoiceEntry.get("invoiceamt"));
                newCol.set("note2",invoiceEntry.get("note"));
                newCol.set("invoiceid2",invoiceEntry.get("invoicekey"));
                newCol.set("entrystatus2", BillEntryStatusEnum.COMMON.getVal());
                cols.add(newCol);
                DynamicObjectCollection details = invoiceEntry.getDynamicObjectCollection(INSTOCK_SUBENTRY);
                for (DynamicObject detail : details) {
                    // The key is the instock entry pk written as a string by buildDetailData, so
                    // the lookup below compares it with getPkValue().toString().
                    entryId_invoiceKeyMap.put(detail.getString("entryid2"),detail.getString("invoicekey2"));
                }
            }
        }
        // Only instock rows listed in some form sub-row get a new invoiceid1; the rest keep their
        // stored link.
        DynamicObjectCollection instockCols = currDynamicObject.getDynamicObjectCollection(INSTOCK_ENTRY);
        for (DynamicObject instockCol : instockCols) {
            String invoiceKey = entryId_invoiceKeyMap.get(instockCol.getPkValue().toString());
            if (null != invoiceKey){
                instockCol.set("invoiceid1",invoiceKey);
            }
        }
    }

    /**
     * 将扁平分录的数据与结算单结算明细中的发票信息进行关联
     */
    private Map<String,DynamicObject> matchInvoice (boolean isSplit) {
        // Returns a map that may hold currDynamicObject and, in push mode,
        // backUpCurrDynamicObject. Callers must check currDynamicObject for null, because it is
        // missing when there is no billid and null when the bill is not found.
        LowTimer timer = new LowTimer();
        Map<String,DynamicObject> map = new HashMap<>();
        // 结算单
        DynamicObject currDynamicObject = null;
        // 结算单备份
        DynamicObject backUpCurrDynamicObject = null;
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object billId = customParams.get("billid");
        //结算单ID为null，直接返回
        if (null == billId) {
            return map;
        }
        // The bill is reloaded from the database on every call, so changes made in an earlier call
        // that were never saved are not carried over.
        currDynamicObject = getScpCheckData(billId);
        map.put("currDynamicObject",currDynamicObject);
        //结算单数据为null，直接返回
        if (currDynamicObject == null) {
            return map;
        }
        // 拆单时只构造界面数据，不保存结算单，无需备份
        if (!isSplit){
            // 下推失败时用备份回写结算单
            backUpCurrDynamicObject = (DynamicObject) OrmUtils.clone(currDynamicObject, false, true);
            // The clone is taken before any change, so pushDown2ScpInvoice can write back the bill
            // exactly as it was loaded.
            map.put("backUpCurrDynamicObject",backUpCurrDynamicObject);
        }
        // 判断是否需要拆单
        if (isSplit) {
            //获取结算明细分录数据
            DynamicObjectCollection cols = getCheckCols(billId);
            // The flat rows drive the grouping, while invoice ids and new invoice entries are
            // written onto the loaded bill object.
            createInvoiceEntry(cols,isSplit,currDynamicObject);
        } else {
            matchAndSetInvoiceData(currDynamicObject);
        }
        // In push mode this also sets CLOSED on the entries matchAndSetInvoiceData just added with
        // COMMON status. As a result, every invoice entry of the saved bill ends up closed.
        closeInvoiceEntry(isSplit,currDynamicObject);
        log.info("###matchInvoice时间:"+timer.msValue());
        return map;
    }

    /**
     * 生成发票分录
     * 发票id相同的分录确认为一张发票，根据发票信息将它们聚合
     */
    private void createInvoiceEntry(DynamicObjectCollection cols, boolean isSplit,DynamicObject currDynamicObject){
        //结算单发票分录
        DynamicObjectCollection invoiceCols = currDynamicObject.getDynamicObjectCollection(INVOICE_ENTRY);
        //按发票id和对应entryid集合的map
        Map<String,List<Object>> invoiceKey_entryIdMap = getInvoiceDataMap(cols);
        //结算单入库明细分录
        DynamicObjectCollection instockCols = currDynamicObject.getDynamicObjectCollection(INSTOCK_ENTRY);
        // One new invoice entry is added per group. Its amount is the sum of actchecktaxamount
        // over the bill's instock rows whose pk is in the group, and each of those rows gets the
        // group key as invoiceid1. The groups are walked in HashMap order, so the new entries need
        // not follow the order in which groups were filled.
        for (Map.Entry<String, List<Object>> data : invoiceKey_entryIdMap.entrySet()) {
            List<Object> entryIdList = data.getValue();
            //含税总金额
            BigDecimal sumInvoiceAmt = BigDecimal.ZERO;
            for (DynamicObject instockCol : instockCols) {
                if (entryIdList.contains(instockCol.getPkValue())) {
                    sumInvoiceAmt = sumInvoiceAmt.add(instockCol.getBigDecimal("actchecktaxamount"));
                    instockCol.set("invoiceid1",data.getKey());
                }
            }
            // The new entry takes its type from the existing invoice collection, so it can be
            // added to that collection.
            DynamicObject newCol = ORMUtil.newDynamicObject(invoiceCols.getDynamicObjectType());
            newCol.set("invoicedate",new Date());
            newCol.set("invoiceamt",sumInvoiceAmt);
            newCol.set("invoiceid2",data.getKey());
            newCol.set("entrystatus2", BillEntryStatusEnum.COMMON.getVal());
            invoiceCols.add(newCol);
        }
        // Renumbers the seq of the invoice entries after the additions.
        DynamicObjectUtil.setBillEntrySeq(currDynamicObject,INVOICE_ENTRY);
    }

    /**
     * 获取按发票聚合的分录数据
     */
    private Map<String,List<Object>> getInvoiceDataMap(DynamicObjectCollection cols){
        // The cap per invoice comes from the split dialog's cached values. When the cached
        // sumTaxAmount is zero, the unInvoicedTaxAmount custom parameter becomes both the total
        // and the cap. When only upAmount is zero, the cap falls back to sumTaxAmount.
        // sumTaxamount has no other use here.
        IPageCache cache=this.getPageCache();
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 待开票金额
        BigDecimal sumTaxamount =CommonUtil.getBigDecimalPro(cache.get("sumTaxAmount"));
        // 票面含税总金额
        BigDecimal upAmount=CommonUtil.getBigDecimalPro(cache.get("upAmount"));;
        if (sumTaxamount.compareTo(BigDecimal.ZERO)==0){
            sumTaxamount=CommonUtil.getBigDecimalPro(customParams.get("unInvoicedTaxAmount"));
            upAmount=sumTaxamount;
        }
        if (upAmount.compareTo(BigDecimal.ZERO)==0){
            upAmount=sumTaxamount;
        }
        //已匹配上发票的入库单分录entryid集合
        List<Object> matchedEntryIdList = new ArrayList<>();
        //按发票id和对应entryid集合的map
        Map<String,List<Object>> invoiceKey_entryIdList = new HashMap<>();
        //当前发票id
        String currInvoiceKey = CommonUtil.getUniqueKey();
        //当前发票含税金额
        BigDecimal currInvoiceAmt = BigDecimal.ZERO;
        // With a cap of 100 and unlinked rows of 60, 30, 50 and 120 in query order, the result is
        // invoice A with 60 and 30 (90). Adding 50 would make 140, so B starts with 50. Adding 120
        // to B would exceed the cap, so C starts and takes 120 even though that alone is over the
        // cap.
        for (int i = 0; i < cols.size(); i++) {
            DynamicObject col = (DynamicObject) cols.get(i);
            Object entryId = col.get("entryid");
            String invoiceId = col.getString("invoiceid1");
            // Rows that already carry an invoiceid1 are left out. matchedEntryIdList keeps an
            // entry id that appears in several query rows from being placed more than once.
            if ((invoiceId.isEmpty() || invoiceId.trim().length() <= 0 ) && !matchedEntryIdList.contains(entryId)) {
                // Rows fill the invoices in query order. A row that would take the current invoice
                // past the face amount cap starts a new one; an invoice with no rows takes any row.
                BigDecimal amount = CommonUtil.getBigDecimalPro(col.get("actchecktaxamount"));
                if (invoiceKey_entryIdList.containsKey(currInvoiceKey) && currInvoiceAmt.add(amount).compareTo(upAmount) > 0) {
                    currInvoiceKey = CommonUtil.getUniqueKey();
                    currInvoiceAmt = BigDecimal.ZERO;
                }
                currInvoiceAmt = currInvoiceAmt.add(amount);
                // The list for a fresh key is created when its first row arrives. This is why
                // containsKey above is false for an empty invoice.
                List<Object> curEntryIdList = invoiceKey_entryIdList.get(currInvoiceKey);
                if (null == curEntryIdList) {
                    curEntryIdList = new ArrayList<>();
                    curEntryIdList.add(entryId);
                    matchedEntryIdList.add(entryId);
                    invoiceKey_entryIdList.put(currInvoiceKey, curEntryIdList);
                } else {
                    invoiceKey_entryIdList.get(currInvoiceKey).add(entryId);
                    matchedEntryIdList.add(entryId);
                }
            }
        }
        return invoiceKey_entryIdList;
    }

    /**
     * 下推开票时，将结算单发票分录全部关闭
     */
    private void closeInvoiceEntry(boolean isSplit,DynamicObject currDynamicObject){
        // Split mode leaves the statuses unchanged, so buildData still shows the entries that were
        // just created.
        if (isSplit){
            return;
        }
        // buildData skips entries with CLOSED status, so this hides them from the invoice rows
        // once the form is rebuilt.
        DynamicObjectCollection cols = currDynamicObject.getDynamicObjectCollection(INVOICE_ENTRY);
        for (DynamicObject invoiceEntry : cols) {
            invoiceEntry.set("entrystatus2", BillEntryStatusEnum.CLOSED.getVal());
        }
    }

    /**
     * 获得排序
     * selectFields转换成orders：entryentity1.a1,entryentity1.a2
     */
    private String getFieldOrderBys(String selectFields,String entryKey,String suffix){
        // A null field list gives an empty string. Otherwise each comma-separated name is prefixed
        // with the entry key and given the suffix.
        StringBuilder orderBysKeySB = new StringBuilder();
        if (null == selectFields) {
            return orderBysKeySB.toString();
        }
        String[] groupKeys = selectFields.split(",");
        int i = 0;
        for (String groupKey : groupKeys) {
            // i counts the names already written, so a comma goes before every name except the
            // first.
            if (orderBysKeySB.length() > 0 && i != 0) {
                orderBysKeySB.append(',');
            }
            // The dialog's billno and billdate name header fields; here they are mapped to the
            // entry's inbillno and inbilldate columns.
            if ("billno".equals(groupKey)) {
                orderBysKeySB.append(entryKey).append('.').append("inbillno").append(suffix);
            } else if ("billdate".equals(groupKey)) {
                orderBysKeySB.append(entryKey).append('.').append("inbilldate").append(suffix);
            } else {
                orderBysKeySB.append(entryKey).append('.').append(groupKey).append(suffix);
            }
            i++;
        }
        return orderBysKeySB.toString();
    }

    /**
     * 自动下推开票单
     */
    private void pushToInvoice(){
        // Only the bill's invoice entries and invoice links are changed, and the bill is saved
        // before the push.
        Map<String,DynamicObject> map = matchInvoice(false);
        DynamicObject currDynamicObject = map.get("currDynamicObject");
        if (currDynamicObject != null){
            // The push receives only bill and entry keys, so the bill is saved first for the
            // pushed data to include the new invoice links.
            SaveServiceHelper.save(currDynamicObject.getDataEntityType(),new Object[] {currDynamicObject});
            pushDown2ScpInvoice(currDynamicObject,map.get("backUpCurrDynamicObject"));
        }
        // The form closes whether the push succeeded, failed or never ran.
        this.getView().close();
    }

    /**
     * 结算单下推到开票单
     */
    private void pushDown2ScpInvoice(DynamicObject checkBill,DynamicObject backUpCurrDynamicObject) {
        // Set when either the push or the invoice save fails. The bill is then replaced by its
        // backup at the end.
        boolean isReset = false;
        PushArgs pushArgs = new PushArgs();
        // 源单标识
        pushArgs.setSourceEntityNumber("scp_check");
        // 目标单标识
        pushArgs.setTargetEntityNumber("scp_invoice");
        pushArgs.setBuildConvReport(true);
        List<ListSelectedRow> selectedRowList = new ArrayList<>();

        //结算单入库分录
        DynamicObjectCollection cols = checkBill.getDynamicObjectCollection(INSTOCK_ENTRY);
        // Every instock entry of the bill is selected for the push, whether or not it was linked
        // to an invoice.
        for (DynamicObject col : cols) {
            ListSelectedRow row = new ListSelectedRow();
            //设置源单主表主键
            row.setPrimaryKeyValue(checkBill.getPkValue());
            //设置源单分录标识
            row.setEntryEntityKey(INSTOCK_ENTRY);
            //设置源单分录数据包主键
            row.setEntryPrimaryKeyValue(col.getPkValue());
            selectedRowList.add(row);
        }

        //设置源单选中行
        pushArgs.setSelectedRows(selectedRowList);
        // 下推
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        //转换后的对象类型
        MainEntityType targetEntityType = EntityMetadataCache.getDataEntityType("scp_invoice");
        // Fills reference data for the loaded target bills, and is handed back to release once
        // they are saved.
        IRefrencedataProvider refDataProvider=new IRefrencedataProvider() {
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
                BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
            }
        };
        if (result.isSuccess()) {
            List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, targetEntityType);
            for (DynamicObject invoice : targetData) {
                DynamicObjectCollection invoiceEntry = invoice.getDynamicObjectCollection("entryentity1");
                DynamicObject curr = invoice.getDynamicObject("curr");
                // Rounding uses the currency's price precision, or 2 decimal places when the
                // invoice has no currency.
                int scale = 2;
                if(null!=curr) {
                    scale = curr.getInt("priceprecision");
                }
                BigDecimal sumtaxamount = BigDecimal.ZERO;
                // Each row is recalculated from its actual settled tax-included price and amount,
                // using its own discount rate and tax rate given in percent.
                for (DynamicObject entry : invoiceEntry) {
                    // 实际结算含税单价
                    BigDecimal actchecktaxprice = entry.getBigDecimal("actchecktaxprice");
                    // 实际结算含税金额
                    BigDecimal actchecktaxamount = entry.getBigDecimal("actchecktaxamount");
                    // Rows whose actual settled price already equals the pushed price keep their
                    // amounts and still count in sumtaxamount.
                    if (actchecktaxprice.compareTo(entry.getBigDecimal("acttaxprice1")) == 0){
                        sumtaxamount = sumtaxamount.add(entry.getBigDecimal("taxamount1"));
                        continue;
                    }
                    BigDecimal one = BigDecimal.ONE;
                    BigDecimal hundred = new BigDecimal("100");
                    BigDecimal dctrate1 = entry.getBigDecimal("dctrate1");
                    // The list price is grossed up from the settled price by the discount; for
                    // example 113 with a 10 percent discount at scale 2 gives 113 / 0.9 = 125.56.
                    entry.set("taxprice1",actchecktaxprice.divide(one.subtract(dctrate1.divide(hundred)), scale, RoundingMode.HALF_UP));
                    BigDecimal taxrate = entry.getBigDecimal("taxrate1");
                    // The untaxed price is the taxed price divided by (1 + taxrate/100), rounded
                    // half-up to the currency price precision.
                    entry.set("price1",entry.getBigDecimal("taxprice1").divide(one.add(taxrate.divide(hundred)), scale, RoundingMode.HALF_UP));
                    // The discount is taken from the actual settled tax-included amount, the tax is
                    // the part of the discounted tax-included amount; for example 226 with a 10
                    // percent discount and 13 percent tax gives discount 22.6, taxamount 203.4,
                    // tax 23.4 and amount 180.
                    entry.set("dctamount1",actchecktaxamount.multiply(dctrate1.divide(hundred)));
                    entry.set("taxamount1",actchecktaxamount.subtract(entry.getBigDecimal("dctamount1")));
                    // Only price1, taxprice1 and tax1 are rounded here. dctamount1 and taxamount1
                    // keep the scale that the multiplication gives them.
                    entry.set("tax1",entry.getBigDecimal("taxamount1").multiply(taxrate).divide(hundred.add(taxrate), scale, RoundingMode.HALF_UP));
                    entry.set("amount1",entry.getBigDecimal("taxamount1").subtract(entry.getBigDecimal("tax1")));
                    entry.set("actprice1",entry.get("price1"));
                    entry.set("acttaxprice1",actchecktaxprice);
                    sumtaxamount = sumtaxamount.add(entry.getBigDecimal("taxamount1"));
                }
                // The header total is the sum of the rows' tax-included amounts.
                invoice.set("sumtaxamount",sumtaxamount);
            }
            // The pushed bills are saved through the save operation. The conversion result is then
            // released, whether the save worked or not.
            OperationResult opResult = SaveServiceHelper.saveOperate("scp_invoice",targetData.toArray(new DynamicObject[0]),null);
            result.release(refDataProvider,targetEntityType);
            // Only a successful save opens the new invoices; on failure the message shows the
            // operation's error text.
            if (opResult.isSuccess()){
                openInvoicePage(opResult.getSuccessPkIds());
            } else {
                isReset = true;
                this.getView().showMessage(ResManager.loadKDString("自动下推开票单保存失败。",
                        "ScpCheckInfoPlugin_0", "scm-scp-formplugin", new Object[0]), opResult.getMessage(), MessageTypes.Default);
            }
        } else {
            isReset = true;
            this.getView().showMessage(ResManager.loadKDString("自动下推开票单失败。",
                    "ScpCheckInfoPlugin_1", "scm-scp-formplugin", new Object[0]), result.getMessage(), MessageTypes.Default);
        }
        // The bill saved in pushToInvoice is deleted by pk, and the clone taken before any change
        // is saved in its place. This undoes the closed entries and the new invoice links; the
        // refresh then reloads the form.
        if (isReset){
            DeleteServiceHelper.delete(checkBill.getDataEntityType(),new Object[]{checkBill.getPkValue()});
            SaveServiceHelper.save(new DynamicObject[]{backUpCurrDynamicObject});
            this.getView().invokeOperation("refresh");
        }

    }

    /**
     * 打开下推生成的开票单页面
     */
    private void openInvoicePage (List<Object> successPkIds) {
        // A null list opens nothing.
        if(successPkIds == null) {
            return;
        }
        // With several invoices, their bill numbers are loaded for the message and the invoice
        // list is opened. A single invoice is opened directly for editing in a new tab.
        if(successPkIds.size() > 1) {
            Map<String,Map<String,Object>> paramMap = new HashMap<>(1);
            Map<String,Object> idMap = new HashMap<>(1);
            idMap.put("in",successPkIds);
            paramMap.put("id",idMap);
            DynamicObject[] objs = ORMUtil.load("scp_invoice", "id,billno", paramMap);
            this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("生成了{0}张开票单。","ScpCheckInfoPlugin_2", "scm-scp-formplugin", new Object[0]),
                    successPkIds.size()), MessageFormat.format(ResManager.loadKDString("单据编号为：{0}","ScpCheckInfoPlugin_3", "scm-scp-formplugin", new Object[0]),
                    DynamicObjectUtil.getBillPro2Str(objs, "billno")), MessageTypes.Default);
            FormShowParameter params = BillFormUtil.assembleShowListFormParam("scp_invoice",null,null);
            this.getView().showForm(params);
        } else {
            // Casts the first pk to Long, as the bill show parameter expects.
            this.getView().showForm(BillFormUtil.assembleShowBillFormParam("scp_invoice", ShowType.MainNewTabPage, OperationStatus.EDIT, (Long) successPkIds.get(0), null, null));
        }
    }

    /**
     * 构造数据
     */
    public void buildData(DynamicObject currDynamicObject) {
        // Rebuilds the whole invoice grid: old rows are cleared, and one row is created for each
        // invoice entry that is not CLOSED.
        LowTimer timer = new LowTimer();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("entryentity");
        //获取已导入的发票分录
        DynamicObjectCollection invoiceCols = currDynamicObject.getDynamicObjectCollection(INVOICE_ENTRY);
        // Deleting first keeps i in step with the index of each created row.
        model.deleteEntryData("entryentity");
        int i = 0;
        for (DynamicObject invoiceCol : invoiceCols) {
            String entryStatus = invoiceCol.getString("entrystatus2");
            if (BillEntryStatusEnum.CLOSED.getVal().equals(entryStatus)){
                continue;
            }
            model.createNewEntryRow("entryentity");
            String invoiceKey = invoiceCol.getString("invoiceid2");
            // Row i is selected before buildDetailData runs, so the sub-rows it writes belong to
            // this invoice row.
            entryGrid.selectRows(i);
            model.setValue("invoiceamt",invoiceCol.get("invoiceamt"),i);
            model.setValue("invoicedate",new Date(),i);
            model.setValue("invoicekey",invoiceKey,i);
            // The currency comes from the bill header and is set only when the bill has one.
            if(null!=currDynamicObject.getDynamicObject("curr")) {
                model.setValue("curr", currDynamicObject.getDynamicObject("curr").getPkValue(), i);
            }
            buildDetailData(invoiceKey,currDynamicObject);
            i++;
        }
        log.info("###buildData构造时间："+timer.msValue());
    }

    /**
     * 构造入库明细分录数据
     */
    public void buildDetailData(String invoiceKey,DynamicObject currDynamicObject) {
        // Target fields are the sub-entry's own properties except id and seq, so only columns that
        // exist on the sub-entry are set.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<String> properties = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(INSTOCK_SUBENTRY).getDynamicObjectType());
        Map<String,String> propertiesMap = new HashMap<>();
        for (String property : properties) {
            if (!"id".equals(property) && !"seq".equals(property)) {
                propertiesMap.put(property, property);
            }
        }
        //清空【入库明细】分录
        model.deleteEntryData(INSTOCK_SUBENTRY);
        DynamicObjectCollection saleCols = currDynamicObject.getDynamicObjectCollection(INSTOCK_ENTRY);
        TableValueSetter ts = new TableValueSetter();
        int i = 0;
        // Each instock entry linked to invoiceKey through invoiceid1 becomes one sub-row, and i is
        // that row's index in the batch.
        for (DynamicObject salCol : saleCols) {
            Map<String, Object> salColMap = DynamicObjectUtil.object2MapByQuery(salCol);
            String salInvoiceKey = salCol.getString("invoiceid1");
            if (!salInvoiceKey.equals(invoiceKey)) {
                continue;
            }
            for (Map.Entry<String, Object> salColEntry : salColMap.entrySet()) {
                // 入库分录字段后缀1映射为入库明细分录字段后缀2
                String proKey = salColEntry.getKey().replace(INSTOCK_ENTRY_SUFFIX_CHAR, '2');
                // The field name is mapped by replacing every '1' with '2', so inbillno1 becomes
                // inbillno2. Only names the sub-entry has are kept.
                if (null != propertiesMap.get(proKey)) {
                    ts.set(proKey, salColEntry.getValue(), i);
                }
            }
            // The sub-row's price and amount are overwritten with the actual settled values.
            // entryid2 and invoicekey2 record the link that matchAndSetInvoiceData later reads
            // back.
            ts.set("taxprice2",salColMap.get("actchecktaxprice"),i);
            ts.set("taxamount2",salColMap.get("actchecktaxamount"),i);
            ts.set("entryid2",salCol.getPkValue(),i);
            ts.set("invoicekey2",salInvoiceKey,i);
            i++;
        }
        //【入库明细】分录创建新行
        model.batchCreateNewEntryRow(INSTOCK_SUBENTRY,ts);
    }

    /**
     * 分录超链接事件
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked cell's text is treated as a bill number. The field decides which bill type
        // is opened.
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObject rowEntity = getModel().getEntryRowEntity(INSTOCK_SUBENTRY, rowIndex);
        String billNo = rowEntity.getString(fieldName);
        String entityKey = null;
        if("pobillno2".equals(fieldName)) {
            entityKey = "scp_order";
        } else if("outbillno2".equals(fieldName)) {
            entityKey = "scp_saloutstock";
        } else if("inbillno2".equals(fieldName)) {
            // An instock bill number is looked up first among receipts, then among instock bills.
            if (QueryServiceHelper.exists("scp_receipt", new QFilter[]{new QFilter("billno","=",billNo)})) {
                entityKey = "scp_receipt";
            } else if(QueryServiceHelper.exists("scp_instock", new QFilter[]{new QFilter("billno","=",billNo)})) {
                entityKey = "scp_instock";
            }
        }
        Map<String,Object> uniqueMap = new HashMap<>(1);
        uniqueMap.put("billno",billNo);
        // The bill is opened read-only in a new tab, and only when a record with that number is
        // found.
        DynamicObject dynamicObject = ORMUtil.querySingleByPro(entityKey, "id,billno", uniqueMap);
        if (dynamicObject != null){
            BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(entityKey, ShowType.MainNewTabPage, OperationStatus.VIEW, dynamicObject.getLong("id"), null, null);
            this.getView().showForm(showParam);
        }
    }

}
