/*
 * Builds parameter maps for a system connector from replenishment request bills. The first is a
 * purchase order to create in the external ERP, with a header and entry lines copied from the
 * bills. The second holds the ERP order numbers to delete. Both methods only read the bills and
 * return new maps; neither calls the connector.
 */
package kd.scm.scp.business;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.TimeServiceHelper;

public final class ScpReplenishReqHelper {
    /**
     * 组装创建单据的连接器参数
     *
     * @param dynamicObjects 补货申请单据
     * @param customParamMap 追加的定制参数
     * @return 单个数据集合
     */
    public static Map<String, Object> assembleCreateJointDataParamMap(Collection<DynamicObject> dynamicObjects,
            Map<String, String> customParamMap) {
        // LinkedHashMap keeps the header keys in the order they are put.
        Map<String, Object> singleDataMap = new LinkedHashMap<>(8);
        singleDataMap.put("CQ_UserNumber", "");
        Map<String, Object> billTypeMap = new HashMap<>(1);
        Map<String, Object> purOrgMap = new HashMap<>(1);
        Map<String, Object> supplierMap = new HashMap<>(1);
        Map<String, Object> materialMap = null;
        Map<String, Object> unitMap = null;
        Map<String, Object> basicUnitMap = null;
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> entryDataListMap = new ArrayList<>(1024);
        Map<String, Object> entryDataMap = null;

        // Header keys and the shared bill type, organization and supplier maps are put again for
        // each bill, so with several bills they hold the last bill's values. Entry lines of all
        // bills collect in one list.
        for (DynamicObject bill : dynamicObjects) {
            // 单据编号
            String billNo = bill.getString("billno");
            singleDataMap.put("FSourceBillNo", billNo);
            // 单据状态
            singleDataMap.put("CQ_FDocumentStatus", "A");
            // 业务类型
            singleDataMap.put("FBusinessType", "VMICG");
            // 单据类型
            billTypeMap.put("FNumber", "CGDD07_SYS");
            singleDataMap.put("FBillTypeID", billTypeMap);
            // 采购组织
            purOrgMap.put("FNumber", bill.getString("org.number"));
            singleDataMap.put("FPurchaseOrgId", purOrgMap);
            // 供应商
            supplierMap.put("FNumber", bill.getString("supplier.number"));
            singleDataMap.put("FSupplierId", supplierMap);
            // 单据日期
            singleDataMap.put("FDate", sf.format(TimeServiceHelper.now()));

            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // Each line gets fresh nested maps, so lines never share material or unit maps.
                entryDataMap = new LinkedHashMap<>(64);
                // 物料编码
                materialMap = new HashMap<>(2);
                materialMap.put("FNumber", row.getString("material.number"));
                entryDataMap.put("FMaterialId", materialMap);
                // 采购单位
                unitMap = new HashMap<>(2);
                unitMap.put("FNumber", row.getString("unit.number"));
                entryDataMap.put("FUnitId", unitMap);
                // 基本单位
                basicUnitMap = new HashMap<>(2);
                basicUnitMap.put("FNumber", row.getString("baseunit.number"));
                entryDataMap.put("FBaseUnitId", basicUnitMap);
                // 数量
                entryDataMap.put("FQty", row.getBigDecimal("qty").toPlainString());
                // 基本单位数量
                entryDataMap.put("FBaseQty", row.getBigDecimal("baseqty").toPlainString());
                // 业务关联SRM分录id
                entryDataMap.put("F_CQ_BillEntryId", row.getString("id"));
                // The quantities above are sent as toPlainString text, so 1E+3 becomes 1000 rather
                // than exponent notation. Every line is tagged with the pur_replenishreq source
                // type.
                entryDataMap.put("FSrcBillTypeId", "pur_replenishreq");
                Date deliverdate = row.getDate("deliverdate");
                if (deliverdate != null) {
                    // Uses the same pattern as the bill date. The key is left out when the row has
                    // no delivery date.
                    entryDataMap.put("FDeliveryDate", sf.format(deliverdate));
                }
                entryDataListMap.add(entryDataMap);
            }
            singleDataMap.put("FPOOrderEntry", entryDataListMap);
        }
        return singleDataMap;
    }

    /**
     * 组装删除ERP采购单据服务的连接器参数
     *
     * @param dynamicObjects 单据,用来获取分录上的ERP采购单单号
     * @param customParamMap 追加的定制参数
     * @return Map<String,Object>，单个数据集合
     */
    public static Map<String, Object> assembleDeleteJointDataParamMap(Collection<DynamicObject> dynamicObjects,
            Map<String, String> customParamMap) {
        Map<String, Object> singleDataMap = new HashMap<>(8);
        // A set, so an order number shared by several rows or bills is sent once.
        Collection<String> erpOrderBillNos = new HashSet<>(8);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : rows) {
                // ERP采购单编号
                String orderNum = row.getString("ordernum");
                // Null and empty order numbers are skipped.
                if (orderNum != null && !orderNum.isEmpty()) {
                    erpOrderBillNos.add(orderNum);
                }
            }
        }
        // Numbers is put only when at least one number was found, so an empty returned map means
        // there is nothing to delete.
        if (!erpOrderBillNos.isEmpty()) {
            singleDataMap.put("Numbers", erpOrderBillNos);
        }
        return singleDataMap;
    }
}
