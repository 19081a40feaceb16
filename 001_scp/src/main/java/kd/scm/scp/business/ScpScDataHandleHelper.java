/*
 * Carries out purchase order confirm, unconfirm and reject, and delivery note audit and unaudit,
 * for a batch of bills. Each exec method branches on the scconsistencyservice flag. When it is
 * true, the bills go to ScDataHandleServiceHelper.executeHandle under a fixed action key.
 * Otherwise the configured integration decides: with the CQ config, statuses are written through
 * ScpPmStatusUtil.updatePmStatus; with the EAS or XK config, the matching doExecuteCosmic method
 * posts a billtype/action/data map through ApiUtil and reads the "IsSuccess" flag from the JSON
 * reply. The two delivery note methods load the linked orders and update their confirm status
 * before they branch. The only shared state is the static logger.
 */
package kd.scm.scp.business;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.helper.scdatahandle.ScDataHandleResult;
import kd.scm.common.helper.scdatahandle.ScDataHandleServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.OrderUtil;
import kd.scm.common.util.SaloutUtil;
import kd.scm.scp.common.util.ScpPmStatusUtil;

public final class ScpScDataHandleHelper {

    /**
     * Used by every remote method; failures are logged at info level and turned into a failed
     * result rather than rethrown, except in the unaudit call.
     */
    private static Log log = LogFactory.getLog(ScpScDataHandleHelper.class);

    /**
     * 执行确认
     *
     * @param dynamicObjects
     * @return
     */
    public static ScDataHandleResult execOrderConfirm(DynamicObject[] dynamicObjects, Boolean scconsistencyservice) {
        ScDataHandleResult scDataHandleResult = null;;
        // The Boolean is unboxed here, so a null flag throws NullPointerException; passing true
        // hands the whole confirm to the consistency service under the key "orderconfirm".
        if(scconsistencyservice){
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderconfirm",dynamicObjects);
        }else{
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            // The start time is set only on this local path. With neither the CQ nor the EAS/XK
            // config present, this default success result is returned and nothing is changed.
            scDataHandleResult.setStartTime(TimeServiceHelper.now());
            if(ApiConfigUtil.hasCQScmConfig()){
                //变更订单物流状态和采购订单确认状态
                List<String> allowLogisticsStatus = new ArrayList<String>();
                // The allowed logistics statuses handed to updatePmStatus are the blank value and
                // CONFIRM; reject and delivery unaudit add PARTOUTSTOCK to this list.
                allowLogisticsStatus.add("");
                allowLogisticsStatus.add(LogisticsStatusEnum.CONFIRM.getVal());
                ScpPmStatusUtil.updatePmStatus(dynamicObjects, ConfirmStatusEnum.CONFIRM.getVal(), allowLogisticsStatus);
            }else if(ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()){
                // The default success result is discarded and replaced by the remote call's
                // result.
                scDataHandleResult = doExecuteCosmicOrderConfirm(dynamicObjects);
            }
        }
        return scDataHandleResult;
    }

    /**
     * cosmic同步确认
     * @param dynamicObjects
     * @return
     */
    @Deprecated
    public static ScDataHandleResult doExecuteCosmicOrderConfirm(DynamicObject[] dynamicObjects) {
        ScDataHandleResult scDataHandleResult = new ScDataHandleResult();
        Map<String, Object> param = new HashMap<String, Object>();
        Set<String> billnoSet = ScpOrderBillHelper.getBillNoSetOfConfirmStatus(dynamicObjects, ConfirmStatusEnum.CONFIRM.getVal());
        // "500" is a sentinel for "no usable reply". It survives when the bill number set is empty
        // or the call throws, and both cases end as a failure, so confirming an empty batch
        // reports failure.
        String msg = "500";
        if (billnoSet.size() > 0) {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("billno", billnoSet);
            // The confirm status is sent as the literal "3", while unconfirm sends the enum value.
            dataMap.put("cmfstatus", "3");
            param.put("data", dataMap);
            param.put("billtype", "scp_order");
            param.put("action", "confirm");
            param.put("code", "200");
            log.info(param.toString());
            try {
                msg = ApiUtil.purOrderConfirm(param);
            }catch(Exception ex){
                log.info("订单确认失败"+ ExceptionUtil.getStackTrace(ex));
            }
            log.info("确认返回"+msg);
        }
        // There are three outcomes. A sentinel gives a failure with a localized message. A
        // non-empty reply is parsed for IsSuccess. An empty reply leaves the result as created.
        if ("500".equals(msg)) {
            // 确认接口通讯失败
            scDataHandleResult.setSuccess(false);
            scDataHandleResult.setMessage(ResManager.loadKDString("确认失败，请联系管理员。", "ScpBillConfirmPlugin_0", "scm-scp-opplugin", new Object[0]));
        } else if (!"500".equals(msg) && msg.length() > 0) {
            try {
                Map<String, Object> errorMap = JSONObject.parseObject(msg, Map.class);
                // A reply that is not JSON, or that lacks IsSuccess, throws at this cast; the
                // catch below reports that as a failure too.
                boolean IsSuccess = (Boolean) errorMap.get("IsSuccess");
                if (!IsSuccess) {
                    scDataHandleResult.setSuccess(false);
                    scDataHandleResult.setMessage(ResManager.loadKDString("确认失败，请联系管理员。",
                            "ScpBillConfirmPlugin_0", "scm-scp-opplugin", new Object[0]));
                }
            } catch (Exception ex) {
                log.info("订单确认失败" + ExceptionUtil.getStackTrace(ex));
                scDataHandleResult.setSuccess(false);
                scDataHandleResult.setMessage(ResManager.loadKDString("确认失败，请联系管理员。",
                        "ScpBillConfirmPlugin_0", "scm-scp-opplugin", new Object[0]));
            }
        }
        return scDataHandleResult;
    }

    /**
     * 执行反确认
     *
     * @param dynamicObjects
     */
    public static ScDataHandleResult execOrderUnConfirm(DynamicObject[] dynamicObjects, Boolean scconsistencyservice) {
        ScDataHandleResult scDataHandleResult = null;;
        if(scconsistencyservice){
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderunconfirm",dynamicObjects);
        }else{
            scDataHandleResult = new ScDataHandleResult();
            scDataHandleResult.setSuccess(true);
            if(ApiConfigUtil.hasCQScmConfig()){
                //变更订单物流状态和采购订单确认状态
                List<String> allowLogisticsStatus = new ArrayList<String>();
                allowLogisticsStatus.add("");
                allowLogisticsStatus.add(LogisticsStatusEnum.CONFIRM.getVal());
                ScpPmStatusUtil.updatePmStatus(dynamicObjects, ConfirmStatusEnum.UNCONFIRM.getVal(), allowLogisticsStatus);
            }else if(ApiConfigUtil.hasEASScmConfig() || ApiConfigUtil.hasXKScmConfig()){
                scDataHandleResult = doExecuteCosmicOrderUnConfirm(dynamicObjects);
            }
        }
        return scDataHandleResult;
    }

    /**
     * 同步反确认cosmic
     * @param dynamicObjects
     * @return
     */
    @Deprecated
    public static ScDataHandleResult doExecuteCosmicOrderUnConfirm(DynamicObject[] dynamicObjects) {
        ScDataHandleResult scDataHandleResult = new ScDataHandleResult();
        //调用接口，传输值为billno,cmfstatus
        Map<String, Object> param = new HashMap<String, Object>();
        // Unlike confirm, there is no check for an empty set here, so the remote call is made even
        // when no bill numbers qualify.
        Set<String> billnoSet = ScpOrderBillHelper.getBillNoSetOfConfirmStatus(dynamicObjects, ConfirmStatusEnum.UNCONFIRM.getVal());
        String msg = "500";
        Map<String, Object> dataMap = new HashMap<String, Object>(2);
        dataMap.put("billno", billnoSet);
        // The status is taken from ConfirmStatusEnum.UNCONFIRM instead of a literal.
        dataMap.put("cmfstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
        param.put("data", dataMap);
        param.put("billtype", "scp_order");
        param.put("action", "unconfirm");
        param.put("code", "200");
        try {
            // If this throws, msg keeps "500", and the branch below reports the unconfirm failure
            // message.
            msg = ApiUtil.purOrderUnConfirm(param);
        } catch (Exception ex) {
            log.info("订单反确认失败" + ExceptionUtil.getStackTrace(ex));
        }
        // A non-empty reply with IsSuccess false, or one that cannot be parsed, also yields a
        // failed result. An empty reply yields success.
        if ("500".equals(msg)) {
            // 反确认接口通讯失败
            scDataHandleResult.setSuccess(false);
            scDataHandleResult.setMessage(ResManager.loadKDString("反确认失败，请联系管理员。", "ScpOrderUnConfirmOp_0", "scm-scp-opplugin", new Object[0]));
        } else if (!"500".equals(msg) && msg.length() > 0) {
            try {
                Map<String, Object> errorMap = JSONObject.parseObject(msg, Map.class);
                boolean IsSuccess = (Boolean) errorMap.get("IsSuccess");
                if (!IsSuccess) {
                    scDataHandleResult.setSuccess(false);
                    scDataHandleResult.setMessage(ResManager.loadKDString("确认失败，请联系管理员。",
                            "ScpBillConfirmPlugin_0", "scm-scp-opplugin", new Object[0]));
                }
            } catch (Exception ex) {
                log.info("订单确认失败" + ExceptionUtil.getStackTrace(ex));
                scDataHandleResult.setSuccess(false);
                scDataHandleResult.setMessage(ResManager.loadKDString("反确认失败，请联系管理员。", "ScpOrderUnConfirmOp_0", "scm-scp-opplugin", new Object[0]));
            }
        }
        return scDataHandleResult;
    }

    /**
     * 执行打回
     *
     * @param dynamicObjects
     */
    public static ScDataHandleResult execOrderReject(DynamicObject[] dynamicObjects, Boolean scconsistencyservice) {
        // Stays null on the CQ branch and with no config, so callers must accept a null return.
        ScDataHandleResult scDataHandleResult = null;;
        if(scconsistencyservice){
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("orderreject",dynamicObjects);
        }else{
            if(ApiConfigUtil.hasCQScmConfig()){
                //变更订单物流状态和采购订单确认状态
                List<String> allowLogisticsStatus = new ArrayList<String>();
                allowLogisticsStatus.add("");
                allowLogisticsStatus.add(LogisticsStatusEnum.CONFIRM.getVal());
                // Reject also accepts PARTOUTSTOCK as an allowed logistics status, which confirm
                // and unconfirm do not.
                allowLogisticsStatus.add(LogisticsStatusEnum.PARTOUTSTOCK.getVal());
                ScpPmStatusUtil.updatePmStatus(dynamicObjects, ConfirmStatusEnum.REJECT.getVal(),allowLogisticsStatus);
            }else if(ApiConfigUtil.hasXKScmConfig() || ApiConfigUtil.hasEASScmConfig()){
                // Only this branch and the consistency-service branch assign a result.
                scDataHandleResult = doExecuteCosmicOrderReject(dynamicObjects);
            }
        }
        return scDataHandleResult;
    }

    /**
     * cosmic执行打回
     * @param dynamicObjects
     */
    @Deprecated
    public static ScDataHandleResult doExecuteCosmicOrderReject(DynamicObject[] dynamicObjects) {
        ScDataHandleResult scDataHandleResult = new ScDataHandleResult();
        //调用接口传输值为data ：billno,cmfstatus
        String msg = "";
        Map<String, Object> param = new HashMap<String, Object>(1);
        Map<String, Object> data = new HashMap<String, Object>(4);
        param.put("code", "200");
        param.put("action", "reject");
        param.put("billtype", "scp_order");
        data.put("cmfstatus", "2");
        // The bill numbers come from the same helper used by confirm and unconfirm, here filtered
        // with the REJECT status value.
        data.put("billno", ScpOrderBillHelper.getBillNoSetOfConfirmStatus(dynamicObjects, ConfirmStatusEnum.REJECT.getVal()));
        param.put("data", data);
        log.info(param.toString());
        try {
            msg = ApiUtil.purOrderReject(param);
            // On an explicit refusal, the raw reply text becomes the message. A reply without
            // IsSuccess throws at the unboxing and ends in the catch, which uses the exception
            // message.
            if (!(Boolean) JSONObject.parseObject(msg, Map.class).get("IsSuccess")) {
                scDataHandleResult.setSuccess(false);
                scDataHandleResult.setMessage(msg);
            }
        } catch (Exception ex) {
            log.info("订单打回失败" + ExceptionUtil.getStackTrace(ex));
            scDataHandleResult.setSuccess(false);
            scDataHandleResult.setMessage(ex.getMessage());
        }
        return scDataHandleResult;
    }

    /**
     * 执行发货单审核
     *
     * @param dynamicObjects
     */
    public static ScDataHandleResult execSalOutStockAudit(DynamicObject[] dynamicObjects, Boolean scconsistencyservice) {
        ScDataHandleResult scDataHandleResult = null;
        // The quantity map is keyed by order entry id, and its keys select the orders to load.
        // Example: two delivery lines on entries "e1" and "e2" give poEntryPks {"e1","e2"}.
        Map<String, Object> poEntryId_QtyMap = SaloutUtil.getPoEntryIdQtyMap(dynamicObjects);
        Set<String> poEntryPks = new HashSet<String>(poEntryId_QtyMap.keySet());
        // These are the order header and material entry fields loaded for the status update and
        // for the remote audit call.
        String seltcor = "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,"
                + "materialentry.srcbillid,materialentry.pobillid, materialentry.poentryid,materialentry.suminstockretqty,"
                + "materialentry.sumrecretqty,materialentry.sumoutstockqty,materialentry.sumreceiptqty,"
                + "materialentry.suminstockqty,materialentry.sumrefundqty,materialentry.entrystatus,"
                + "materialentry.rowlogstatus,materialentry.linetype,materialentry.taxamount,"
                + "materialentry.sumapaccepttaxamount,materialentry.sumaccepttaxamount,materialentry.relateapaccepttaxamount";
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(seltcor, poEntryPks);
        // The order confirm status is updated before the branch, so it happens on every path,
        // including the consistency service and the no-config case.
        OrderUtil.updateOrderCfmStatus(orders, new ArrayList<String>(poEntryPks));
        if(scconsistencyservice){
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("saloutstockaudit",dynamicObjects);
        }else{
            if(ApiConfigUtil.hasCQScmConfig()){
                // A null allowed-status list is passed here, whereas unaudit passes blank, CONFIRM
                // and PARTOUTSTOCK.
                ScpPmStatusUtil.updatePmStatus(dynamicObjects, ConfirmStatusEnum.CONFIRM.getVal(),null);
            }else if(ApiConfigUtil.hasXKScmConfig() || ApiConfigUtil.hasEASScmConfig()){
                // The loaded orders are passed in, so the remote call reuses them instead of
                // reading them again.
                scDataHandleResult = doExecuteCosmicSalOutStockAudit(dynamicObjects,orders);
            }
        }
        return scDataHandleResult;
    }

    /**
     * cosmic执行发货单审核
     * @param dynamicObjects
     */
    @Deprecated
    public static ScDataHandleResult doExecuteCosmicSalOutStockAudit(DynamicObject[] dynamicObjects,DynamicObject[] orders){
        ScDataHandleResult scDataHandleResult = new ScDataHandleResult();
        // Every failure, including building the request, is logged; it and a failed reply come back
        // as a failed result.
        try {
            Map<String, Object> param = new HashMap<String, Object>();
            Map<String, Object> dataMap = new HashMap<String, Object>();
            // The quantity map is rebuilt from the delivery notes so that it can be sent as
            // "saloutqty".
            Map<String, Object> poEntryId_qtyMap = SaloutUtil.getPoEntryIdQtyMap(dynamicObjects);

            //完全收货原始单id值
            Set<String> allReciptIdSet = OrderUtil.getPkValueSet(orders, true);
            //部分收货原始单id值
            Set<String> partialReciptIdSet = OrderUtil.getPkValueSet(orders, false);

            // "billid" and "allReceiptBillid" carry the same set of fully received order ids.
            dataMap.put("billid", allReciptIdSet);
            dataMap.put("allReceiptBillid", allReciptIdSet);//采购订单原始单
            dataMap.put("partialReciptBillid", partialReciptIdSet);
            dataMap.put("saloutqty", poEntryId_qtyMap);
            param.put("billtype", "scp_saloutstock");
            param.put("action", "audit");
            param.put("data", dataMap);
            // A reply without IsSuccess, or one that is not JSON, throws below and is caught as a
            // failure.
            String msg = ApiUtil.purSaloutAudit(param);
            if (!(Boolean) JSONObject.parseObject(msg, Map.class).get("IsSuccess")) {
                scDataHandleResult.setSuccess(false);
                scDataHandleResult.setMessage(msg);
            }
        } catch (Exception exep) {
            // Only the exception message is logged here, not the stack trace as in the order
            // methods.
            log.info("发货异常，请联系管理员,原因：" + exep.getMessage());
            scDataHandleResult.setSuccess(false);
            scDataHandleResult.setMessage(exep.getMessage());
        }
        return scDataHandleResult;
    }

    /**
     * 执行发货单反审核
     *
     * @param dynamicObjects
     */
    public static ScDataHandleResult execSalOutStockUnAudit(DynamicObject[] dynamicObjects, Boolean scconsistencyservice) {
        ScDataHandleResult scDataHandleResult = null;
        // This does the same lookup and confirm status update as audit, again before the branch,
        // so it applies on every path.
        Map<String, Object> poEntryId_QtyMap = SaloutUtil.getPoEntryIdQtyMap(dynamicObjects);
        Set<String> poEntryPks = new HashSet<String>(poEntryId_QtyMap.keySet());
        String seltcor = "billno,billstatus,logstatus,srctype,cfmstatus,materialentry.qty,materialentry.srcentryid,"
                + "materialentry.srcbillid,materialentry.pobillid, materialentry.poentryid,materialentry.suminstockretqty,"
                + "materialentry.sumrecretqty,materialentry.sumoutstockqty,materialentry.sumreceiptqty,"
                + "materialentry.suminstockqty,materialentry.sumrefundqty,materialentry.entrystatus,"
                + "materialentry.rowlogstatus,materialentry.linetype,materialentry.taxamount,"
                + "materialentry.sumapaccepttaxamount,materialentry.sumaccepttaxamount,materialentry.relateapaccepttaxamount";
        DynamicObject[] orders = OrderUtil.getOrdersByPoEntryIdS(seltcor, poEntryPks);
        OrderUtil.updateOrderCfmStatus(orders, new ArrayList<String>(poEntryPks));
        if(scconsistencyservice){
            scDataHandleResult = ScDataHandleServiceHelper.executeHandle("saloutstockunaudit",dynamicObjects);
        }else{
            if(ApiConfigUtil.hasCQScmConfig()){
                List<String> allowLogisticsStatus = new ArrayList<String>();
                allowLogisticsStatus.add("");
                allowLogisticsStatus.add(LogisticsStatusEnum.CONFIRM.getVal());
                allowLogisticsStatus.add(LogisticsStatusEnum.PARTOUTSTOCK.getVal());
                // Unaudit writes the CONFIRM value as the confirm status, with PARTOUTSTOCK among
                // the allowed logistics statuses.
                ScpPmStatusUtil.updatePmStatus(dynamicObjects, ConfirmStatusEnum.CONFIRM.getVal(),allowLogisticsStatus);
            }else if(ApiConfigUtil.hasXKScmConfig() || ApiConfigUtil.hasEASScmConfig()){
                // The unaudit call receives the loaded orders and the quantity map, not the
                // delivery notes themselves.
                scDataHandleResult = doExecuteCosmicSalOutStockUnAudit(orders,poEntryId_QtyMap);
            }
        }
        return scDataHandleResult;
    }

    /**
     * cosmic执行发货单反审核
     * @param orders
     * @param poEntryId_QtyMap
     */
    @Deprecated
    public static ScDataHandleResult doExecuteCosmicSalOutStockUnAudit(DynamicObject[] orders,Map<String, Object> poEntryId_QtyMap){
        ScDataHandleResult scDataHandleResult = new ScDataHandleResult();
        Map<String, Object> param = new HashMap<String, Object>();
        // When the orders yield no key map (null or empty), no call is made and a default result
        // is returned.
        Map<String, String> pkValMap = OrderUtil.getPKValueStr(orders);
        if (null != pkValMap && pkValMap.size() > 0) {
            Map<String, Object> dataMap = new HashMap<String, Object>();
            dataMap.put("billid", pkValMap);
            dataMap.put("saloutqty", poEntryId_QtyMap);
            param.put("billtype", "scp_saloutstock");
            param.put("action", "unaudit");
            param.put("data", dataMap);
            // No try block surrounds this call or the parse below, so a failing call, a malformed
            // reply or a missing IsSuccess propagates to the caller as an exception.
            String msg = ApiUtil.purSaloutUnaudit(param);
            // An explicit refusal returns a failed result whose message is the raw reply text.
            if (!(Boolean) JSONObject.parseObject(msg, Map.class).get("IsSuccess")) {
                scDataHandleResult.setSuccess(false);
                scDataHandleResult.setMessage(msg);
            }
        }
        return scDataHandleResult;
    }

}
