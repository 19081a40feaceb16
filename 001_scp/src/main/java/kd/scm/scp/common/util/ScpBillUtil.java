/*
 * Static helpers for the material entries of supplier bills. They derive basic and auxiliary
 * quantities from the purchase quantity and unit, cap a line quantity at a cached value, and check
 * a line's basic quantity or tax-inclusive amount against what its scp_order line still allows.
 * The per-row checks take the bill and an entry index, read that row from the materialentry
 * collection, and match the order line through poentryid. updateEntryBasicQtyAll reuses the
 * single-row quantity update for rows whose basic quantity is zero.
 */
package kd.scm.scp.common.util;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;

public class ScpBillUtil {

    private ScpBillUtil() {
    }


    /**
     * 更新分录行的基本数量和辅助数量
     *
     * @param dynamicObject 分录行对象
     */
    public static void updateEntryBasicQtyByLineIndex(DynamicObject dynamicObject) {
        // 当前分录行对象
        if (dynamicObject == null)
            return;
        // 采购数量
        BigDecimal newQty = dynamicObject.getBigDecimal("qty");
        // 物料
        DynamicObject materialObj = dynamicObject.getDynamicObject("material");
        // 采购单位
        DynamicObject unitObj = dynamicObject.getDynamicObject("unit");
        // 基本单位
        DynamicObject basicUnitObj = dynamicObject.getDynamicObject("basicunit");
        // 辅助单位
        DynamicObject asstUnitObj = dynamicObject.getDynamicObject("asstunit");

        // Without a material no unit conversion is possible, so both quantities simply copy qty.
        if (materialObj == null) {
            dynamicObject.set("basicqty", newQty);
            dynamicObject.set("asstqty", newQty);
        }
        // The basic quantity needs material, purchase unit and basic unit; if any is missing,
        // basicqty keeps its old value. Matching unit primary keys skip conversion, e.g. qty 5 in
        // the basic unit gives basicqty 5.
        if (null != materialObj && null != unitObj && null != basicUnitObj) {
            BigDecimal basicQty = null;
            if (unitObj.getPkValue().equals(basicUnitObj.getPkValue())) {
                basicQty = newQty;
            } else {
                basicQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, basicUnitObj);
            }
            // A conversion that returns null is stored as zero rather than null.
            basicQty = (null == basicQty) ? BigDecimal.ZERO : basicQty;
            dynamicObject.set("basicqty", basicQty);
        }
        // Same steps for the auxiliary quantity; with no auxiliary unit, asstqty is left as it
        // was.
        if (null != materialObj && null != unitObj && null != asstUnitObj) {
            BigDecimal asstQty = null;
            if (unitObj.getPkValue().equals(asstUnitObj.getPkValue())) {
                asstQty = newQty;
            } else {
                asstQty = CommonUtil.getDesQtyConv(materialObj, unitObj, newQty, asstUnitObj);
            }
            asstQty = (null == asstQty) ? BigDecimal.ZERO : asstQty;
            dynamicObject.set("asstqty", asstQty);
        }
    }

    /**
     * 校验当前分录行的基本数量是否超过订单的可出库基本数量
     *
     * @param dynamicObject 单据对象
     * @param indexRow      分录行序号
     */

    public static boolean compareQtyAndSumQty(DynamicObject dynamicObject, int indexRow) {
        // Holds only this row's poentryid and basic quantity, the input the stock helper checks
        // against.
        Map<String, BigDecimal> coreEntryIdBasicQtyMap = new HashMap<>(1);
        DynamicObjectCollection materialDynamicCollection = dynamicObject.getDynamicObjectCollection("materialentry");
        if (materialDynamicCollection == null)
            return false;
        // indexRow must be a valid position in materialentry; it is not range-checked before get.
        DynamicObject entryDynamicObject = (DynamicObject) materialDynamicCollection.get(indexRow);
        if (entryDynamicObject == null)
            return false;
        Map<String, String> customParamMap = new HashMap<>(16);
        // Sent to the helper under valueproperty. The helper's result is read below as the
        // available basic quantity per poentryid.
        customParamMap.put("valueproperty", "sumoutstockbaseqty");

        String poentryid = entryDynamicObject.getString("poentryid");
        coreEntryIdBasicQtyMap.put(poentryid, entryDynamicObject.getBigDecimal("basicqty"));
        Map<String, BigDecimal> assembleOrderVerifyBasicQty = ScpAvailableStockBasicQtyHelper.assembleOrderVerifyBasicQty(coreEntryIdBasicQtyMap, customParamMap);
        // An empty result leaves nothing to compare, so the row is not reported as exceeding.
        if (assembleOrderVerifyBasicQty.isEmpty()) {
            return false;
        }
        BigDecimal availableBasicQty = assembleOrderVerifyBasicQty.get(poentryid);
        BigDecimal coreAvailableBasicQty = coreEntryIdBasicQtyMap.getOrDefault(poentryid, BigDecimal.ZERO);
        // True only when the available quantity is below the row's basic quantity, e.g. available
        // 8 against basicqty 10 gives true. A missing entry for this poentryid gives false.
        return availableBasicQty != null && availableBasicQty.compareTo(coreAvailableBasicQty) < 0;
    }

    /**
     * Loads one scp_order row whose material entry has the given poentryid, with aliased quantity,
     * amount and control-flag columns. The caller handles a null result.
     */
    private static DynamicObject getScpOrderObject(String poentryid) {
        QFilter filter = new QFilter("materialentry.poentryid", "=", poentryid);
        String selectFields = "materialentry.poentryid as poentryid," +
                "materialentry.sumoutstockqty as sumOutStockQty," +
                "materialentry.qty as qty," +
                "materialentry.iscontrolqty as iscontrolqty," +
                "materialentry.taxamount as taxamount," +
                "materialentry.iscontrolamountup as iscontrolamountup," +
                "materialentry.sumapaccepttaxamount as sumapaccepttaxamount";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_order", selectFields, new QFilter[]{filter});
        return dynamicObject;
    }

    /*
     * @param dynamicObject,cacheQty,indexRow 传入单据对象、缓存数量以及分录行序号，当前行数量大于缓存数量cacheQty时恢复为缓存数量
     */
    public static void resetQty(DynamicObject dynamicObject, BigDecimal cacheQty, int indexRow) {

        DynamicObjectCollection materialDynamicCollection = dynamicObject.getDynamicObjectCollection("materialentry");
        if (materialDynamicCollection == null)
            return;
        DynamicObject entryDynamicObject = (DynamicObject) materialDynamicCollection.get(indexRow);
        if (entryDynamicObject == null)
            return;
        BigDecimal newQty = CommonUtil.getBigDecimalPro(entryDynamicObject.getBigDecimal("qty"));
        // A null cacheQty disables the cap. Otherwise the quantity is only ever lowered, e.g. qty
        // 12 with cache 10 becomes 10, while qty 8 stays 8.
        if (null != cacheQty) {
            if (newQty.compareTo(cacheQty) > 0) {
                entryDynamicObject.set("qty", cacheQty);
            }
        }
    }

    /**
     * Remaining outbound quantity of an order line found by bill number and entry id: qty minus
     * sumoutstockqty, e.g. 100 minus 40 gives 60. It returns zero when no row or no qty is found.
     */
    @Deprecated
    public static BigDecimal getScpOrderOutStockQty(String billNo, Long materialId) {
        QFilter filter = new QFilter("billno", "=", billNo);
        filter.and("materialentry.id", "=", materialId);
        String selectFields = "materialentry.sumoutstockqty as sumOutStockQty," +
                "materialentry.qty as qty";
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_order", selectFields, new QFilter[]{filter});

        if (null == dynamicObject || dynamicObject.getBigDecimal("qty") == null) {
            return BigDecimal.ZERO;
        }
        return dynamicObject.getBigDecimal("qty").subtract(dynamicObject.getBigDecimal("sumoutstockqty"));
    }

    /*
     * 更新基本数量为0的分录行的基本单位数量
     * */
    public static void updateEntryBasicQtyAll(DynamicObjectCollection dynamicObjectCollection) {

        // Rows with a null basicqty are skipped. compareTo treats 0 and 0.00 alike, so either one
        // triggers a recompute from qty and units.
        for (DynamicObject dynamicObject : dynamicObjectCollection
        ) {
            BigDecimal basicQty = dynamicObject.getBigDecimal("basicqty");
            if (basicQty != null && (basicQty.compareTo(BigDecimal.ZERO) == 0)) {
                ScpBillUtil.updateEntryBasicQtyByLineIndex(dynamicObject);
            }

        }
    }

    /*
    @Param dynamicObject,indexRow  单据对象以及分录行序号
     校验当前行含税金额是否大于订单剩余金额（订单含税金额-已应付确认含税金额）
     订单行iscontrolamountup为true时不校验，直接返回false
     */
    public static boolean compareTaxAmountAndSumAmount(DynamicObject dynamicObject, int indexRow) {

        DynamicObjectCollection materialDynamicCollection = dynamicObject.getDynamicObjectCollection("materialentry");
        if (materialDynamicCollection == null)
            return false;

        DynamicObject entryDynamicObject = (DynamicObject) materialDynamicCollection.get(indexRow);
        if (entryDynamicObject == null)
            return false;
        BigDecimal taxAmount = entryDynamicObject.getBigDecimal("taxamount");
        String poentryid = entryDynamicObject.getString("poentryid");
        // Looks up the linked order line for its tax amount, the amount already accepted as
        // payable, and the upward-control flag.
        DynamicObject scpOrderObject = getScpOrderObject(poentryid);
        BigDecimal sumApAcceptTaxAmount = BigDecimal.ZERO;
        if (scpOrderObject != null) {
            // When iscontrolamountup is set on the order line, the check is skipped.
            if (scpOrderObject.getBoolean("iscontrolamountup")) {
                return false;
            }
            // The remaining amount is the order taxamount minus sumapaccepttaxamount, e.g. 100
            // minus 30 leaves 70.
            if (scpOrderObject.getBigDecimal("sumapaccepttaxamount") != null) {
                sumApAcceptTaxAmount = scpOrderObject.getBigDecimal("taxamount").subtract(scpOrderObject.getBigDecimal("sumapaccepttaxamount"));
            }


        }
        // If no order row or no accepted amount was found, the limit stays zero, so any positive
        // line amount counts as exceeding. With 70 remaining, a line amount of 80 returns true.
        return taxAmount.compareTo(sumApAcceptTaxAmount) > 0;


    }

}
