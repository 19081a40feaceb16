/*
 * Builds the ISC request that reports an audited delivery bill to EAS through the
 * doSaloutStockAudit facade service. Each input row supplies a linked purchase order entry id
 * through the poentryid alias, which is also the group key. assembleJointParam resolves those ids
 * to order rows with ScpOrderBillHelper.getLinkOrder. It sorts the order ids by logistics status,
 * records a quantity for each order entry, and nests everything in a param map under the custom
 * key data.
 */
package kd.scm.scp.service.jointplugin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpOrderBillHelper;

/**
 * 送货单审核EAS标准插件类
 */
public final class ScpSalOutAuditForEasStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Collection<String> getProperty() {
        Set<String> propertys = new HashSet(1);
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    @Override
    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<String>(1);
        groupKey.add("poentryid");
        return groupKey;
    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        //先查询对应关联的订单行，及订单物流状态
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : dynamicObjects) {
            String poEntryId = data.getString("poentryid");
            // Null, empty and 0 entry ids are skipped, so unlinked lines never reach the lookup;
            // for example, ids 11, 0 and 11 leave the set {11}.
            if (poEntryId == null || poEntryId.isEmpty() || "0".equalsIgnoreCase(poEntryId)) {
                continue;
            }
            linkValues.add(poEntryId);
        }
        List<DynamicObject> linkOrders = ScpOrderBillHelper.getLinkOrder(linkValues);
        //传给EAS的参数
        Map<String, Object> param = new HashMap(16);
        Map<String, Object> dataMap = new HashMap(16);
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        multiCosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
        multiCosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());
        String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doSaloutStockAudit";
        MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, getScDataChannelInfo(), facdeService);
        Map<String, BigDecimal> poEntryId_qtyMap = new HashMap(1024);
        //订单id对应的物流状态
        Set<String> allReciptIdSet = new HashSet(1024);
        Set<String> partialReciptIdSet = new HashSet(1024);
        // Each linked order row goes into at most one of the two id sets, chosen by logistics
        // status; rows with any other status land in neither set, but their quantity is still
        // recorded.
        for (DynamicObject bill : linkOrders) {
            String poBillId = bill.getString("pobillid");
            String logStatus = bill.getString("logstatus");
            if (LogisticsStatusEnum.ALLOUTSTOCK.getVal().equals(logStatus)) {
                allReciptIdSet.add(poBillId);
            } else if (LogisticsStatusEnum.PARTOUTSTOCK.getVal().equals(logStatus)) {
                partialReciptIdSet.add(poBillId);
            }
            String poEntryId = bill.getString("poentryid");
            BigDecimal qty = bill.getBigDecimal("qty");
            // Keyed by order entry id, so a later row with the same id overwrites the earlier
            // quantity.
            poEntryId_qtyMap.put(poEntryId, qty);
        }
        // billid and allReceiptBillid point to the same set object, so both hold only the ids of
        // fully out-stocked orders.
        dataMap.put("billid", allReciptIdSet);
        //订单已完全出库数据，和已部分出库数据
        dataMap.put("allReceiptBillid", allReciptIdSet);
        dataMap.put("partialReciptBillid", partialReciptIdSet);
        dataMap.put("saloutqty", poEntryId_qtyMap);
        // Unlike the order plugins, this param map carries no code entry, only billtype, action
        // and data.
        param.put("billtype", "scp_saloutstock");
        param.put("action", "audit");
        param.put("data", dataMap);
        multiCosmicIscParamArgs.putCustomMap("data", param);
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}", SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
        return multiCosmicIscParamArgs;
    }
}
