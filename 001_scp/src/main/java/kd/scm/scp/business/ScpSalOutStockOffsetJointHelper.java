/*
 * For each business scene, such as order confirm, order reject or delivery bill audit, decides
 * whether to run the registered data handler for a batch of bills or to return success at once.
 * The bills' system connector ids are gathered first, then the cached data execution schemes for
 * the scene are checked. The handler runs only when at least one connector lacks an enabled
 * scheme. Every public method follows this pattern with its own scene keys and returns a
 * ScDataHandleResult.
 */
package kd.scm.scp.business;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;

public final class ScpSalOutStockOffsetJointHelper {

    private static final Log log = LogFactory.getLog(ScpSalOutStockOffsetJointHelper.class);

    public static ScDataHandleResult executeOrderConfirm(DynamicObject[] orderBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("orderconfirm", getChannelIds(orderBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderconfirm", orderBills);
        } else {
            // When the handler is skipped, the result is a new ScDataHandleResult marked
            // successful with start time set to now; nothing else is filled in.
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    public static ScDataHandleResult executeOrderUnConfirm(DynamicObject[] orderBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("orderunconfirm", getChannelIds(orderBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderunconfirm", orderBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    public static ScDataHandleResult executeOrderReject(DynamicObject[] orderBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("orderreject", getChannelIds(orderBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderreject", orderBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    public static ScDataHandleResult executeSalOutAudit(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("saloutstockaudit", getChannelIds(salOutStockBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("saloutstockaudit", salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    public static ScDataHandleResult executeSalOutUnAudit(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("saloutstockunaudit", getChannelIds(salOutStockBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("saloutstockunaudit", salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    public static ScDataHandleResult executeAuditAutoCreateBill(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("scpsalstockautoreceive", getChannelIds(salOutStockBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("scpsaloutstocktautoreceive", salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    public static ScDataHandleResult executeUnAuditAutoDeleteBill(DynamicObject[] salOutStockBills) {
        ScDataHandleResult scDataHandleResult = null;
        if (verifyNeedOffset("scpsalstockdeletereceive", getChannelIds(salOutStockBills))) {
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("scpsaloutstockdeletereceive", salOutStockBills);
        } else {
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
        }
        return scDataHandleResult;
    }

    /**
     * 存在没有启用执行方案的系统连接器时，需要进行偏离
     *
     * @param defineScene 定义场景标识
     * @param channelIds  系统连接器集合
     * @return boolean 是否需要进行偏离
     */
    private static boolean verifyNeedOffset(String defineScene, Collection<String> channelIds) {
        Map<String, Boolean> channelEnableMap = new HashMap<>(channelIds.size());
        // Loads schemes for this scene and any of the given connectors. Disabled schemes are read
        // but not counted.
        Map<Object, DynamicObject> dataExecuteSchemeCacheMap = BusinessDataServiceHelper.loadFromCache("pbd_dataexecutescheme", new QFilter[] {
                new QFilter("executescene.number", "=", defineScene).and(new QFilter("executechannel.id", "in", channelIds))
        });
        if (!dataExecuteSchemeCacheMap.isEmpty()) {
            for (Map.Entry<Object, DynamicObject> entry : dataExecuteSchemeCacheMap.entrySet()) {
                DynamicObject entryValue = entry.getValue();
                //系统连接器id
                String executeChannel = entryValue.getString("executechannel.id");
                boolean enable = entryValue.getBoolean("enable");
                // The map is keyed by connector id, so several enabled schemes for one connector
                // count once.
                if (enable) {
                    channelEnableMap.put(executeChannel, true);
                }
            }
        }
        // 所有系统连接器都有启用的执行方案时，则不需要进行偏离
        return channelEnableMap.size() < channelIds.size();
    }

    /**
     * Gives one connector id per bill, deduplicated in a set. A bill uses the default connector
     * unless its materialentry type has jointdatachannelid and the first entry row holds a
     * non-empty value, which replaces the default. A bill with no rows keeps the default.
     */
    private static Collection<String> getChannelIds(DynamicObject[] dynamicObjects) {
        Collection<String> jointDataChannelIds = new HashSet<>(8);
        Map<Object, Object> logMap = new HashMap<>(8);
        //默认系统连接器
        String defaultJointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        for (DynamicObject bill : dynamicObjects) {
            String jointChannelId = defaultJointChannelId;
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            DynamicProperty jointChannelProperty = rows.getDynamicObjectType().getProperty("jointdatachannelid");
            //有些单据没有系统连接器
            if (jointChannelProperty != null) {
                try {
                    if (!rows.isEmpty()) {
                        DynamicObject row = rows.get(0);
                        Object jointChannelIdValue = jointChannelProperty.getValue(row);
                        //有些单据虽然包含系统连接器，但是没有存值
                        if (jointChannelIdValue != null && !"".equals(jointChannelIdValue)) {
                            jointChannelId = String.valueOf(jointChannelIdValue);
                        }
                    }
                } catch (RuntimeException runtimeException) {
                    // A failure while reading the value is stored in logMap under the bill's
                    // primary key, and the bill keeps the default connector.
                    logMap.put(bill.getPkValue(), runtimeException.getMessage());
                }
                jointDataChannelIds.add(jointChannelId);
            } else {
                jointDataChannelIds.add(jointChannelId);
            }
        }
        // The failure map is logged as JSON at info level on every call, as {} when nothing
        // failed.
        log.info("getChannelIds# logMap={}", JSON.toJSONString(logMap));
        return jointDataChannelIds;
    }
}
