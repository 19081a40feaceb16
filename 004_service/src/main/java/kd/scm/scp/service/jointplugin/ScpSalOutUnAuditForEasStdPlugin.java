/*
 * Builds the request sent through ISC to the EAS facade when a sales-out bill is unaudited.
 * getProperty asks for each row's material entry purchase order entry id under the alias
 * poentryid, and getGroupKeys names that same alias as the grouping key. assembleJointParam reads
 * those ids and looks up the linked purchase order lines. It packs each line's bill status and
 * quantity into a custom "data" map on a ScMultiCosmicIscParamArgs, which it returns.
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
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.scp.business.ScpOrderBillHelper;

/**
 * 描述: 集成标准云平台（EAS），更新要货单出库数量/单据状态，逆向处理
 */
public final class ScpSalOutUnAuditForEasStdPlugin extends AbstractCustomParamPlugin {
    @Override
    protected Collection<String> getProperty() {
        // The query string aliases materialentry.poentryid to poentryid, the name that
        // getGroupKeys and assembleJointParam both read, so changing the alias means changing
        // both.
        Set<String> propertys = new HashSet<>(1);
        propertys.add("materialentry.poentryid poentryid");
        return propertys;
    }

    protected Set<String> getGroupKeys() {
        Set<String> groupKey = new HashSet<>(1);
        groupKey.add("poentryid");
        return groupKey;

    }

    @Override
    public ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // 组装云间集成参数对象（ScMultiCosmicIscParamArgs）
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        // 收集有效的采购订单分录ID（跳过空值和0）
        Set<String> linkValues = new HashSet<>(1024);
        for (DynamicObject data : dynamicObjects) {
            String poEntryId = data.getString("poentryid");
            // Skips ids that are null, empty or "0", so rows with no linked purchase order entry
            // add nothing to the lookup.
            if(poEntryId == null || poEntryId.isEmpty() || "0".equalsIgnoreCase(poEntryId)) {
                continue;
            }
            linkValues.add(poEntryId);
        }
        List<DynamicObject> linkOrders = ScpOrderBillHelper.getLinkOrder(linkValues);
        Map<String, Object> param = new HashMap<>(16);
        Map<String, Object> dataMap = new HashMap<>(16);

        // Std代理对象：
        // 云间集成，此处固定配置ISC（表示ISC的统一调用服务标识）
        multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
        // 云间集成，此处固定配置iscb（表示ISC的统一调用服务标识）
        multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
        // 当前数据集成链路标识
        multiCosmicIscParamArgs.setIscLinkNumber(getScDataChannelInfo().getIscLinkNumber());
        // 当前业务单据标识
        multiCosmicIscParamArgs.setIscSourceNumber(getScDataChannelInfo().getIscDataSourceNumber());

        // modifyIscJointParamArgs 修改统一调用服务的固定属性（为了组装统一调用的方法用）
        String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doSaloutStockUnAudit";
        MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, getScDataChannelInfo(),
                facdeService);
        // 构建数据体
        // billId数据体（储存采购订单ID和单据状态）
        Map<String, BigDecimal> poEntryId_qtyMap = new HashMap<>(1024);
        // Keyed by purchase order bill id, so when several linked lines share one bill, the
        // logstatus of the last line read wins. The quantity map is keyed by entry id and keeps
        // one qty per line: lines e1 and e2 of bill b give one billid entry for b but two
        // saloutqty entries.
        Map<String, String> pkValMap = new HashMap<>(1024);

        for (DynamicObject bill : linkOrders) {
            String poBillId = bill.getString("pobillid");
            String logStatus = bill.getString("logstatus");
            pkValMap.put(poBillId, logStatus);
            String poEntryId = bill.getString("poentryid");
            BigDecimal qty = bill.getBigDecimal("qty");
            poEntryId_qtyMap.put(poEntryId, qty);
        }
        // The payload nests as param{billtype, action, data{billid, saloutqty}} and is stored
        // under the custom key "data".
        dataMap.put("billid", pkValMap);
        dataMap.put("saloutqty", poEntryId_qtyMap);
        param.put("billtype", "scp_saloutstock");
        param.put("action", "unaudit");
        param.put("data", dataMap);
        // 自定义参数
        multiCosmicIscParamArgs.putCustomMap("data",param);
        // Serializes the whole args object only when info logging is on, which avoids the JSON
        // cost otherwise.
        if (logger.isInfoEnabled()) {
            logger.info("ScpOrderConfirmForEasPlugin#multiCosmicIscParamArgs:{}",
                SerializationUtils.toJsonString(multiCosmicIscParamArgs));
        }
        return multiCosmicIscParamArgs;
    }
}
