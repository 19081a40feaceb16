/*
 * Tailors the conversion of scp_check bills into scp_invoice bills. Before the source query runs,
 * it limits rows to lines that still have quantity left to invoice. When write-off is on, it also
 * requires a non-zero unmatched quantity, and lines whose line type has control criterion '1' are
 * always kept. After source rows load, it replaces each row's inqty1 and unmatchqty1 with the
 * quantity actually available. After conversion, it copies invoice details from the matching check
 * bill's entryentity2 row, recalculates entry amounts and totals the header.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;

public class ScpCheckToScpInvoicePlugin extends AbstractConvertPlugIn {
    /**
     * Entry collection and field suffix passed to the calculator and the local-price helper; entry
     * fields are read as base name plus suffix, so "tax" becomes "tax1".
     */
    private final static String PURENTRYKEY = "entryentity1";
    private final static String PURENTRYKEY_SUFFIX = "1";
    private final static String SUMTAX = "sumtax";
    private final static String SUMAMOUNT = "sumamount";
    private final static String SUM_TAXAMOUNT = "sumtaxamount";
    private final static String ENTRY_TAX = "tax";
    private final static String ENTRY_AMOUNT = "amount";
    private final static String ENTRY_QTY = "qty";
    private final static String SUMQTY = "sumqty";
    private final static String ENTRY_ACTCHECKTAXAMOUT = "actchecktaxamount";
    private final static Log log = LogFactory.getLog(ScpCheckToScpInvoicePlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        List<QFilter> qFilters = e.getCustQFilters();
        // Keeps a line when the absolute received quantity exceeds the absolute invoiced quantity.
        // For example, inqty1 10 with suminvqty1 4 passes, while 10 with 10 is dropped. Lines with
        // control criterion '1' pass regardless of quantity.
        QFilter qFilter = QFilter.of("(ABS(entryentity1.inqty1) > ABS(entryentity1.suminvqty1))  or (entryentity1.linetype1.controlcriterion='1')");
        // Message shown when the filter removes the rows the user selected.
        e.setCustFilterDesc(ResManager.loadKDString("您所选的分录已全部开票", "ScpCheckToScpInvoicePlugin_0", "scm-scp-opplugin", new Object[0]));
        e.setCustFilterExpression("  (ABS(entryentity1.inqty1) > entryentity1.suminvqty1)  or (entryentity1.linetype1.controlcriterion='1')");

        // The write-off filter is added as well as the quantity filter, and it replaces the
        // message and expression set above.
        boolean enableWriteOffFlag = ParamConfigUtil.getCacheBooleanParamConfig("writeoffkey");
        if (ApiConfigUtil.hasCQScmConfig() || enableWriteOffFlag) {
            // A line with unmatchqty1 of 0 is dropped unless its line type has control criterion
            // '1'.
            QFilter writeOffQFilter = QFilter.of("(entryentity1.unmatchqty1 !=0 and ABS(entryentity1.unmatchqty1) > ABS(entryentity1.suminvqty1))  or (entryentity1.linetype1.controlcriterion='1')");
            e.setCustFilterDesc(ResManager.loadKDString("您所选的分录已全部开票或未核销数量不等于0", "ScpCheckToScpInvoicePlugin_2", "scm-scp-opplugin", new Object[0]));
            e.setCustFilterExpression(" ((entryentity1.unmatchqty1 !=0) and (ABS(entryentity1.unmatchqty1) > entryentity1.suminvqty1)) or (entryentity1.linetype1.controlcriterion='1')");
            qFilters.add(writeOffQFilter);
        }

        qFilters.add(qFilter);

        log.info("qFilters.add( qtyQFilter )" + qFilters.toArray());

    }


    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These fields are added to the query so that afterGetSourceData finds their properties in
        // getFldProperties; without them those lookups would return null.
        e.addSrcField("entryentity1.srcbilltype1");
        e.addSrcField("entryentity1.srcentryid1");
        e.addSrcField("entryentity1.unmatchqty1");
        e.addSrcField("entryentity1.inqty1");
    }


    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        // Works in two passes over the same rows: first it groups source entry ids by source bill
        // type, then it applies the available quantities returned for those ids.
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicProperty srcBillType = fldProperties.get("entryentity1.srcbilltype1");
        DynamicProperty srcEntryId = fldProperties.get("entryentity1.srcentryid1");
        DynamicProperty inQty = fldProperties.get("entryentity1.inqty1");
        DynamicProperty unMatchQty = fldProperties.get("entryentity1.unmatchqty1");
        List<DynamicObject> sourceRows = e.getSourceRows();

        Map<String, Collection<Long>> checkData = new HashMap<>(16);
        Collection<Long> srcEntryIds = null;
        for (DynamicObject source : sourceRows) {
            // String.valueOf turns a missing bill type into the key "null", so such rows are
            // grouped together rather than skipped.
            String srcBillTypeValue = String.valueOf(srcBillType.getValue(source));
            srcEntryIds = checkData.get(srcBillTypeValue);
            if (srcEntryIds == null) {
                // Each bill type gets its own set, so a source entry id repeated across rows is
                // sent to the helper only once.
                srcEntryIds = new HashSet<>(1024);
            }
            // The source entry id must parse as a long; a non-numeric value throws here and stops
            // the conversion.
            srcEntryIds.add(Long.parseLong(srcEntryId.getValue(source).toString()));
            checkData.put(srcBillTypeValue, srcEntryIds);
        }
        //匹配可用库存基本单位数量
        if (!checkData.isEmpty()) {
            // Returns available base-unit quantities keyed by source entry id as a string, which
            // is why the lookup below uses toString on the id.
            Map<String, BigDecimal> availableMatchBasicQtyMap = ScpAvailableStockBasicQtyHelper.assembleAvailableMatchQty(checkData);
            BigDecimal availableUnMatchQty = BigDecimal.ZERO;
            BigDecimal stepQtyMap = null;
            for (DynamicObject source : sourceRows) {
                String srcEntryIdValue = srcEntryId.getValue(source).toString();
                stepQtyMap = availableMatchBasicQtyMap.get(srcEntryIdValue);
                //未核销数量为空或为0时取入库数量
                Object unMatchQtyValue = unMatchQty.getValue(source);
                Object inQtyValue = inQty.getValue(source);
                // Starts from unmatchqty1 and falls back to inqty1 when it is null or zero. For
                // example, unmatchqty1 0 and inqty1 5 gives 5; if the helper then returns 3 for
                // this entry, 3 wins; if it returns nothing or 0, 5 stays.
                if (unMatchQtyValue == null || ((BigDecimal) unMatchQtyValue).compareTo(BigDecimal.ZERO) == 0) {
                    availableUnMatchQty = (BigDecimal) inQtyValue;
                } else {
                    availableUnMatchQty = (BigDecimal) unMatchQtyValue;
                }
                if (stepQtyMap == null || stepQtyMap.compareTo(BigDecimal.ZERO) == 0) {
                } else {
                    //存在非0的可用数量时以其为准
                    availableUnMatchQty = stepQtyMap;
                }
                // Both fields get the same value so that later field mapping uses the available
                // quantity whichever field it reads.
                unMatchQty.setValue(source, availableUnMatchQty);
                inQty.setValue(source, availableUnMatchQty);
            }
        }
    }

    /**
     * @param e
     * @Description 单据转换结束后事件
     */
    public void afterConvert(AfterConvertEventArgs e) {
        // Gathers every generated scp_invoice so that all their check bills are loaded in one
        // query instead of one per invoice.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_invoice");
        List<String> checkBillNoList = new ArrayList<>(entitys.length);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject obj = entity.getDataEntity();
            checkBillNoList.add(obj.getString("checkbillno"));
        }
        DynamicObject[] checkObjs = getCheckBillByBillNo(checkBillNoList);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject invoiceObj = entity.getDataEntity();
            String checkBillNo = invoiceObj.getString("checkbillno");
            String invoiceKey = invoiceObj.getString("invoiceid");
            for (DynamicObject checkObj : checkObjs) {
                String billNo = checkObj.getString("billno");
                // An invoice with a null checkbillno matches no check bill, so it keeps its
                // converted invoice fields.
                if (null != checkBillNo && checkBillNo.equals(billNo)) {
                    setInvoiceData(invoiceObj, checkObj, invoiceKey);
                }
            }
            // A fresh calculator is created for each invoice.
            ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
            DynamicObjectCollection cols = invoiceObj.getDynamicObjectCollection("entryentity1");

            // Invoices without entryentity1 rows skip both recalculation and header totals.
            if (CollectionUtils.isEmpty(cols)) {
                continue;
            }
            boolean containTax = isContainTax(invoiceObj);
            // The first row's line type decides the mode for the whole invoice. Control criterion
            // '1' recalculates from the actual check tax-inclusive amount or the tax-exclusive
            // amount, depending on the tax type; any other criterion recalculates from quantity.
            DynamicObject linetypeDy = cols.get(0).getDynamicObject("linetype1");
            if (linetypeDy != null && "1".equals(linetypeDy.getString("controlcriterion"))) {
                if (containTax) {
                    iCalDynamic.calByEntryActCheckTaxAmountChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
                } else {
                    iCalDynamic.calByEntryActCheckAmountChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
                }
            } else {
                iCalDynamic.calByEntryActQtyChange(invoiceObj, PURENTRYKEY, PURENTRYKEY_SUFFIX);
            }
            // Totals are taken after recalculation so the header reflects the recalculated entry
            // values.
            setHeadData(invoiceObj, cols);
        }
    }


    protected boolean isContainTax(DynamicObject billDynamicObject) {
        // Returns true only for the two tax types listed; any other value, including a missing
        // taxtype, counts as not tax-inclusive.
        String taxType = billDynamicObject.getString("taxtype");
        return TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType);
    }


    /**
     * @param obj
     * @param cols
     * @Description 累计表头转化
     */
    private void setHeadData(DynamicObject obj, DynamicObjectCollection cols) {
        BigDecimal sumTaxAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumqty = BigDecimal.ZERO;

        for (DynamicObject dynamicObject : cols) {
            // Local-currency prices are set on each row while it is visited for the totals.
            ExchrateUtil.setLocalPrice(dynamicObject, PURENTRYKEY_SUFFIX, PURENTRYKEY_SUFFIX, true);
            sumTax = sumTax.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_TAX
                    + PURENTRYKEY_SUFFIX)));
            sumAmount = sumAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_AMOUNT
                    + PURENTRYKEY_SUFFIX)));
            // The tax-inclusive total is summed from actchecktaxamount, a field read without the
            // "1" suffix.
            sumTaxAmount = sumTaxAmount.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_ACTCHECKTAXAMOUT)));
            sumqty = sumqty.add(CommonUtil.getBigDecimalPro(dynamicObject.get(ENTRY_QTY
                    + PURENTRYKEY_SUFFIX)));
        }
        obj.set(SUMQTY, sumqty);
        obj.set(SUMTAX, sumTax);
        obj.set(SUM_TAXAMOUNT, sumTaxAmount);
        // The header amount is the tax-inclusive total minus total tax. For example, sumtaxamount
        // 113 and sumtax 13 give sumamount 100.
        obj.set(SUMAMOUNT, sumTaxAmount.subtract(sumTax));
    }

    /**
     * @param billNoList
     * @Description 按单据编号查询scp_check单据
     */
    private DynamicObject[] getCheckBillByBillNo(List<String> billNoList) {
        // Builds an "in" condition on billno over the collected check bill numbers.
        Map<String, Map<String, Object>> params = new HashMap<>(2);
        Map<String, Object> idMap = new HashMap<>(1);
        idMap.put("in", billNoList);
        params.put("billno", idMap);

        String selectfields = DynamicObjectUtil.getSelectfields("scp_check", false);
        // Adds the entryentity2 fields to the header fields so setInvoiceData can read each check
        // bill's invoice rows.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "scp_check", "entryentity2", false);
        return ORMUtil.load("scp_check", selectfields, params);
    }

    /**
     * @param invoiceObj
     * @param checkObj
     * @param invoiceKey
     * @Description 根据发票标识设置发票信息
     */
    private void setInvoiceData(DynamicObject invoiceObj, DynamicObject checkObj, String invoiceKey) {
        // Finds the check bill's entryentity2 row whose invoiceid2 equals the invoice's invoiceid.
        // The first match copies code, number, date and remark and returns, so later matching rows
        // are ignored.
        DynamicObjectCollection invoiceCols = checkObj.getDynamicObjectCollection("entryentity2");
        for (DynamicObject invoiceCol : invoiceCols) {
            String currInvoiceKey = invoiceCol.getString("invoiceid2");
            if (invoiceKey.equals(currInvoiceKey)) {
                invoiceObj.set("invoicecode", invoiceCol.getString("invoicecode"));
                invoiceObj.set("invoiceno", invoiceCol.getString("invoiceno"));
                invoiceObj.set("invoicedate", invoiceCol.get("invoicedate"));
                invoiceObj.set("remark", invoiceCol.get("note2"));
                return;
            }
        }
        //未匹配到发票信息时，为发票分录设置默认值
        DynamicObjectCollection invoiceEntryentityCols = invoiceObj.getDynamicObjectCollection("entryentity");
        for (DynamicObject invoiceCol : invoiceEntryentityCols) {
            setInvoiceDefaultValue(invoiceCol, invoiceObj);
        }
    }

    /**
     * Each default is written only when its header source is set; otherwise the row's existing
     * value stays as it is.
     */
    private void setInvoiceDefaultValue(DynamicObject invoiceCol, DynamicObject invoiceObj) {
        //收票单位字段设置默认为当前发票的收票单位
        DynamicObject org = invoiceObj.getDynamicObject("org");
        if (org != null) {
            // Receiving company is stored as the organization's ffirmname text, not as a
            // reference.
            String ffirmname = org.getString("ffirmname");
            invoiceCol.set("reccompany", ffirmname);
        }
        //发票币别字段设置默认为当前发票的币别
        DynamicObject curr = invoiceObj.getDynamicObject("curr");
        if (curr != null) {
            invoiceCol.set("invcurr", curr);
        }
        //开票单位字段设置默认为供应商
        DynamicObject bizpartner = invoiceObj.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            // Issuing company is stored as the partner's name text.
            String bizpartnerName = bizpartner.getString("name");
            invoiceCol.set("invcompany", bizpartnerName);
        }
    }

}
