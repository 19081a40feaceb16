/*
 * Splits the sales outbound bills being deleted into those whose lines are ordinary receipt lines
 * and those whose lines are acceptance lines. It queues one remote call per group so that the
 * receipt bills or acceptance bills generated from them are removed too. For each group, the
 * target bill ids and the automatic receipt numbers go into a two-entry parameter map, which is
 * handed to the handle-param proxy as a CosmicParamArgs. The EAS and XK paths instead call a
 * helper directly and copy its success flag and message into the handle result.
 */
package kd.scm.scp.service.scpsaloutstock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.common.util.LineTypeUtil;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 * <p>删除销售出库单的同时删除收货单</p>
 */
public final class ScpDeleteReceiveBillPlugin extends AbstractDataHandlePlugin {

    /**
     * Entity queried for acceptance bills whose entry rows point back at the outbound bills
     * through their source-bill id.
     */
    private static final String PM_PURACCEPTBILL = "pm_puracceptbill";

    private static final String IM_PURRECEIVEBILL = "im_purreceivebill";

    @Override
    public void assembleCosmicHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // The bills come from the major data parameters of the proxy, not from the method
        // argument.
        DynamicObject[] dynamicObjects = this.getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        List<DynamicObject> listReceiveBills = new ArrayList<>(8);
        List<DynamicObject> listAcceptBills = new ArrayList<>(8);
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection materialentry = dynamicObject.getDynamicObjectCollection("materialentry");
            // Only the first material row decides a bill's group, because the break leaves the
            // loop after it. A bill that mixes line types goes wholly to the group of its first
            // row, and a bill with no material rows goes to neither group and gets no delete call.
            for (DynamicObject row : materialentry) {
                // 获取行类型，判断是否验收行行类型
                boolean lineTypeacceptance = LineTypeUtil.isLineTypeacceptance(row);
                if (!lineTypeacceptance) {
                    listReceiveBills.add(dynamicObject);
                } else {
                    listAcceptBills.add(dynamicObject);
                }
                break;
            }
        }
        // Each group is sent only when it is non-empty, and the receipt call is queued before the
        // acceptance call.
        if (!CollectionUtils.isEmpty(listReceiveBills)) {
            this.salOutStockDeleteReceive(listReceiveBills.toArray(new DynamicObject[0]));
        }
        if (!CollectionUtils.isEmpty(listAcceptBills)) {
            this.salOutStockDeleteAccept(listAcceptBills.toArray(new DynamicObject[0]));
        }

    }

    /**
     * Acceptance path: the target entity is the acceptance bill, and the call goes to the
     * acceptance service of the pur app instead of the scp receipt service.
     */
    private void salOutStockDeleteAccept(DynamicObject[] dynamicObjects) {
        // 要删除的验收单id
        Set<Long> recBillIds = assembleStdCleanAutoReceive(dynamicObjects, PM_PURACCEPTBILL);
        // 组装收货单单据编号
        Set<String> acceptBillNos = assembleStdAutoReceiveBillNo(dynamicObjects);
        // 封装参数
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        // The keys are the same as in the receipt path, although the ids here come from acceptance
        // bills.
        toStockParamMap.put("imReceiveBillIds", recBillIds);
        toStockParamMap.put("imReceiveBillNo", acceptBillNos);
        CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
        cosmicParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
        // 单据云
        cosmicParamArgs.setCloudId("scm");
        // 应用
        cosmicParamArgs.setAppId("pur");
        // 对方服务实现类
        cosmicParamArgs.setServiceName("IPurAcceptApplyToPuracceptbillService");
        // 对方方法
        cosmicParamArgs.setMethodName("acceptApplyDelPuracceptbill");
        cosmicParamArgs.setParamMap(toStockParamMap);
        // The outbound bills travel with the call alongside the collected ids and numbers.
        cosmicParamArgs.setDynamicObjects(dynamicObjects);
        this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs);
    }

    /**
     * 组装采购组织to采购标准销售出库单清理自动的收货单Id
     *
     * @param targetEntity     目标单据实体编码
     * @param dynamicObjects   目标业务单据
     * @return                 收货单id
     */
    public static Set<Long> assembleStdCleanAutoReceive(final DynamicObject[] dynamicObjects,
        final String targetEntity) {
        Set<Long> imReceiveBillIds = new HashSet<>(dynamicObjects.length);
        Set<Long> salOutBillIds = new HashSet<>(dynamicObjects.length);
        // Duplicate outbound ids collapse in the set, so each bill appears once in the query
        // filter.
        for (DynamicObject bill : dynamicObjects) {
            Long billId = bill.getLong("id");
            salOutBillIds.add(billId);
        }
        // With no bills the query is skipped and an empty set is returned.
        if (!salOutBillIds.isEmpty()) {
            // Matches target bills with any entry whose source-bill id is one of the outbound ids.
            // A target bill linked from several entries is still added once, because ids go into a
            // set. The trace id of the current request serves as the data set's algorithm key, and
            // try-with-resources closes the set even if reading fails.
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), targetEntity,
                    "id", new QFilter("billentry.soubillid", "in", salOutBillIds).toArray(), "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    imReceiveBillIds.add(row.getLong("id"));
                }
            }
        }
        return imReceiveBillIds;
    }

    /**
     * 获取收货单单据编号
     * @param dynamicObjects   销售出库单
     * @return                 收货单单据编号
     */
    public static Set<String> assembleStdAutoReceiveBillNo(final DynamicObject[] dynamicObjects) {
        Set<String> imReceiveBillIds = new HashSet<>(dynamicObjects.length);
        for (DynamicObject bill : dynamicObjects) {
            DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : dynamicObjectCollection) {
                // 查询收货单编号
                String autorecbillno = row.getString("autorecbillno");
                // Blank or whitespace-only numbers are skipped, but a kept number is stored
                // untrimmed, so " R1" and "R1" would count as two numbers.
                if (!autorecbillno.trim().isEmpty()) {
                    imReceiveBillIds.add(autorecbillno);
                }
            }
        }
        return imReceiveBillIds;
    }

    /**
     * Receipt path: the ids and numbers come from ScpSalOutStockBillHelper rather than the static
     * methods above, and the call targets the scp app's receipt service.
     */
    private void salOutStockDeleteReceive(DynamicObject[] dynamicObjects) {
        // 要删除的收货单id
        Set<Long> recBillIds = ScpSalOutStockBillHelper.assembleStdCleanAutoReceive(dynamicObjects);
        // 组装收货单单据编号
        Set<String> recBillNos = ScpSalOutStockBillHelper.assembleStdAutoReceiveBillNo(dynamicObjects);
        // 封装参数
        Map<String, Object> toStockParamMap = new HashMap<>(2);
        toStockParamMap.put("imReceiveBillIds", recBillIds);
        toStockParamMap.put("imReceiveBillNo", recBillNos);
        CosmicParamArgs cosmicParamArgs = new CosmicParamArgs();
        cosmicParamArgs.setDataServiceId(this.getScHandleParamProxy().getMajorDataParamArgs().getDataServiceId());
        // 单据云
        cosmicParamArgs.setCloudId("scm");
        // 应用
        cosmicParamArgs.setAppId("scp");
        // 对方服务实现类
        cosmicParamArgs.setServiceName("IPurSalOutStockToReceive");
        // 对方方法
        cosmicParamArgs.setMethodName("salOutStockDeleteReceive");
        cosmicParamArgs.setParamMap(toStockParamMap);
        cosmicParamArgs.setDynamicObjects(dynamicObjects);
        this.getScHandleParamProxy().putDataHandleArgs(cosmicParamArgs);
    }

    @Override
    public void assembleEASHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // 获取目标单据对象数组
        DynamicObject[] dynamicObjects = assembleHandleArgs.getDynamicObjects();
        // An empty result map leaves the handle result as it was. Otherwise, success is read from
        // the "succed" entry, and a missing "message" entry becomes the text "null" through
        // String.valueOf.
        Map<String, Object> resultMap = ScpSalOutStockBillHelper.cleanAutoTrdStockBill(dynamicObjects,
                "KD_SRM_PUR_SALOUTSTOCK_RECEIVE_DELETE(CQ-EAS)");
        if (!resultMap.isEmpty()) {
            this.getScDataHandleResult().setSuccess((Boolean) resultMap.get("succed"));
            this.getScDataHandleResult().setMessage(String.valueOf(resultMap.get("message")));
        }
    }

    @Override
    public void assembleXKHandleArgs(AssembleHandleArgs assembleHandleArgs) {
        // 获取目标单据对象数组
        DynamicObject[] dynamicObjects = assembleHandleArgs.getDynamicObjects();
        // Works the same as the EAS path and differs only in the tag string passed to the helper.
        Map<String, Object> resultMap = ScpSalOutStockBillHelper.cleanAutoTrdStockBill(dynamicObjects,
                "KD_SRM_PUR_SALOUTSTOCK_RECEIVE_DELETE(CQ-XK)");
        if (!resultMap.isEmpty()) {
            this.getScDataHandleResult().setSuccess((Boolean) resultMap.get("succed"));
            this.getScDataHandleResult().setMessage(String.valueOf(resultMap.get("message")));
        }
    }
}
