/*
 * Builds the request that withdraws purchase orders created from replenishment request bills, in
 * one of two forms. The Cosmic form sends the bill ids to the scp service method
 * replenishReqDeletePmOrder. The XK form sends helper-built data to the EAS facade method
 * doDeletePurchaseOrder_VMI. Both read the major data objects from the handle parameter proxy and
 * register their args back on it. xkCallBack reads the XK reply: on success it resets each bill to
 * order status A, clears the order number on every entry line and stores the bills; on failure it
 * copies the reply's KDMsg into the result.
 */
package kd.scm.scp.service.scporder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.scp.business.ScpReplenishReqHelper;

/**
 * 要货需求单汇总-删除订单
 * Cosmic和XK组装参数不同，但基础数据一致
 */
public final class ScpReqDeleteOrderPlugin extends AbstractDataHandlePlugin {

    /**
     * Cosmic对接
     */
    @Override
    public void assembleCosmicHandleArgs(final AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // 封装为单据数据包
        CosmicParamArgs xkParam = new CosmicParamArgs();
        Map<String, Object> customParam = new HashMap<>(3);

        // Only header ids are sent, one per bill; entry lines are not listed as they are in the
        // create flow.
        List<Long> idList = new ArrayList<>(1024);
        for (DynamicObject replen : dynamicObjects) {
            idList.add(replen.getLong("id"));
        }
        customParam.put("idList", idList);
        xkParam.setCloudId("scm");
        xkParam.setAppId("scp");
        xkParam.setServiceName("IScpReplenishReqService");
        xkParam.setMethodName("replenishReqDeletePmOrder");
        xkParam.setParamMap(customParam);

        getScHandleParamProxy().putDataHandleArgs(xkParam);
    }

    /**
     * XK对接
     */
    @Override
    public void assembleXKHandleArgs(final AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // 封装为单据数据包
        XkParamArgs xkParam = new XkParamArgs();
        Map<String, Object> customParam = new HashMap<>(3);
        Map<String, Object> singleDataMap =  ScpReplenishReqHelper.assembleDeleteJointDataParamMap(Arrays.asList(dynamicObjects), new HashMap<>(8));
        // An empty map from the helper means no args are registered. The result is marked
        // successful with the message "success" directly.
        if(!singleDataMap.isEmpty()) {
            // The helper's keys are copied into the top level of the parameters, unlike the create
            // flow, which nests its data under Model.
            customParam.putAll(singleDataMap);
            customParam.put("code", "200");
            customParam.put("action", "doDeletePurchaseOrder_VMI");
            xkParam.setAction("facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade");
            xkParam.setMethod("doDeletePurchaseOrder_VMI");
            xkParam.setParamMap(customParam);
            getScHandleParamProxy().putDataHandleArgs(xkParam);
        } else {
            this.getScDataHandleResult().setSuccess(true);
            this.getScDataHandleResult().setMessage("success");
        }
    }

    @Override
    public void xkCallBack(final ScDataHandleResult scDataHandleResult) {
        String message = scDataHandleResult.getMessage();
        if (message != null && !message.isEmpty()) {
            Map<String, Object> messageMap = (Map) SerializationUtils.fromJsonString(message, Map.class);
            //撤单成功后置为待推送，分录集成单号信息清空
            if (!messageMap.isEmpty()) {
                Object isSuccess = messageMap.get("IsSuccess"); // 根据IsSuccess为True来判断做逻辑处理
                Object kdMsg = messageMap.get("KDMsg"); // IsSuccess为False时KDMsg为错误提示
                // With IsSuccess absent, the result keeps whatever success flag and message it
                // already had.
                if (isSuccess != null) {
                    if (Boolean.parseBoolean(isSuccess.toString())) {
                        scDataHandleResult.setSuccess(true);
                        DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            dynamicObject.set("orderstatus", "A");//待推送
                            DynamicObjectCollection cols = dynamicObject.getDynamicObjectCollection("entryentity");
                            for (DynamicObject row : cols) {
                                // Clearing ordernum undoes what the create callback wrote, which
                                // matches resetting the bill to the pending-push status.
                                row.set("ordernum", null);
                            }
                        }
                        // Persisted only on success; on failure the bills in memory are not
                        // touched.
                        SRMStoreDataTraceHelper.updateStoreData(dynamicObjects);
                    } else {
                        scDataHandleResult.setSuccess(false);
                        // String.valueOf turns a missing KDMsg into the text "null" rather than
                        // throwing.
                        scDataHandleResult.setMessage(String.valueOf(kdMsg));
                    }
                }
            }
        }
    }
}
