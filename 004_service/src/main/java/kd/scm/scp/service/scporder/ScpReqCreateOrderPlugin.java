/*
 * Turns selected replenishment request bills into a create-order request in one of two forms.
 * assembleCosmicHandleArgs targets the scp service method replenishReqToPmOrder with row
 * selections and header ids. assembleXKHandleArgs wraps a helper-built Model for the EAS facade
 * method doAddPurchaseOrder_VMI. Both read the same major data objects from the handle parameter
 * proxy and register their args back on it. xkCallBack later reads the XK reply and, on success,
 * writes the returned order number onto every entry line and stores the bills again.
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
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.args.AssembleHandleArgs;
import kd.scm.common.helper.scdatahandle.args.CosmicParamArgs;
import kd.scm.common.helper.scdatahandle.args.XkParamArgs;
import kd.scm.common.helper.scdatahandle.handleplugin.AbstractDataHandlePlugin;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.scp.business.ScpReplenishReqHelper;

/**
 * 要货需求单组装汇总-新增订单
 * Cosmic和XK组装参数不同，但基础数据一致
 */
public final class ScpReqCreateOrderPlugin extends AbstractDataHandlePlugin {

    /**
     * Cosmic对接参数组装
     */
    @Override
    public void assembleCosmicHandleArgs(final AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] dynamicObjects  = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // 封装为单据数据包
        CosmicParamArgs xkParam = new CosmicParamArgs();
        Map<String, Object> customParam = new HashMap<>(3);
        // Holds one selected row per entry line, while idList gets one id per header. For two
        // bills with three and one entry lines, the lists hold four rows and two ids.
        List<ListSelectedRow> selectedRowList = new ArrayList<>(1024);
        List<Long> idList = new ArrayList<>(1024);
        for (DynamicObject replen : dynamicObjects) {
            DynamicObjectCollection cols = replen.getDynamicObjectCollection("entryentity");
            for (DynamicObject col : cols) {
                ListSelectedRow row = new ListSelectedRow();
                // Each row carries the header key plus the entry key under entryentity, so the
                // target service can tell which entry line of which bill was picked.
                row.setPrimaryKeyValue(replen.getPkValue());
                row.setEntryEntityKey("entryentity");
                //明细也需要处理，明细单=单据，所以id用分录id
                row.setEntryPrimaryKeyValue(col.getPkValue());
                selectedRowList.add(row);
            }
            idList.add(replen.getLong("id"));
        }
        customParam.put("selectedRowList", selectedRowList);
        customParam.put("idList", idList);
        xkParam.setCloudId("scm");
        xkParam.setAppId("scp");
        xkParam.setServiceName("IScpReplenishReqService");
        xkParam.setMethodName("replenishReqToPmOrder");
        xkParam.setParamMap(customParam);

        getScHandleParamProxy().putDataHandleArgs(xkParam);
    }

    /**
     * XK对接参数组装
     */
    @Override
    public void assembleXKHandleArgs(final AssembleHandleArgs assembleHandleArgs) {
        DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
        // 封装为单据数据包
        XkParamArgs xkParam = new XkParamArgs();
        Map<String, Object> customParam = new HashMap<>(3);
        Map<String, Object> model = ScpReplenishReqHelper.assembleCreateJointDataParamMap(Arrays.asList(dynamicObjects), new HashMap<>(8));
        // 服务入参
        customParam.put("Model", model);
        customParam.put("code", "200");
        customParam.put("action", "doAddPurchaseOrder_VMI");
        xkParam.setAction("facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade");
        xkParam.setMethod("doAddPurchaseOrder_VMI");
        xkParam.setParamMap(customParam);

        getScHandleParamProxy().putDataHandleArgs(xkParam);
    }

    /**
     * XK集成回调
     */
    @Override
    public void xkCallBack(final ScDataHandleResult scDataHandleResult) {
        String message = scDataHandleResult.getMessage();
        if (message != null && !message.isEmpty()) {
            // The reply is read as a JSON object and keys are matched exactly, so IsSuccess and
            // KDBillNO must keep this casing.
            Map<String, Object> messageMap = (Map) SerializationUtils.fromJsonString(message, Map.class);
            Object billNO = null;
            if (!messageMap.isEmpty()) {
                Object isSuccess = messageMap.get("IsSuccess");
                if (isSuccess != null) {
                    // Boolean.parseBoolean accepts only "true" ignoring case. "True" counts as
                    // success, while "1" or "yes" leave billNO null so nothing is written.
                    if (Boolean.parseBoolean(isSuccess.toString())) {
                        billNO = messageMap.get("KDBillNO");
                    }
                }
            }
            // 回写单据编号信息
            if (null != billNO) {
                DynamicObject[] dynamicObjects = getScHandleParamProxy().getMajorDataParamArgs().getDynamicObjects();
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection cols = dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject row : cols) {
                        // The same order number goes onto every entry line of every bill in this
                        // batch.
                        row.set("ordernum", billNO);
                    }
                }
                // 新增订单号单号后要更新数据
                SRMStoreDataTraceHelper.updateStoreData(dynamicObjects);
            }

        }
    }
}
