/*
 * Builds the request that pushes purchase order lines to an EAS receiving service through the
 * integration channel, and writes back the receipt bill numbers that come back. verifyEnable gates
 * the run on auto-receipt being enabled for every order organization. assembleJointParam collects
 * the source order and entry ids, looks up a BOTP rule from order to receive, and only when a rule
 * id exists builds per-line data grouped by source bill, adding status and rule fields. callBack
 * parses the service reply and passes it to the helper that records the receipt numbers.
 */
package kd.scm.scp.service.jointplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.scm.common.helper.multisystemjoint.MultiDataHandleResult;
import kd.scm.common.helper.multisystemjoint.business.MultiJointParamServiceProxyHelper;
import kd.scm.common.helper.multisystemjoint.param.ScMultiCosmicIscParamArgs;
import kd.scm.common.helper.multisystemjoint.param.ScMultiParamArgs;
import kd.scm.common.helper.multisystemjoint.param.plugin.AbstractCustomParamPlugin;
import kd.scm.common.service.botp.BotpService;
import kd.scm.common.service.botp.entity.BotpRule;
import kd.scm.common.service.botp.impl.EasBotpServiceImpl;
import kd.scm.common.util.ApiUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.business.ScpSalOutStockBillHelper;

/**
 * 说明:订单行创建标准单据<br>
 * eae607fb000143ac -- 采购订单参数标识
 */
public final class ScpOrderCreateStockBillForEASStdPlugin extends AbstractCustomParamPlugin {

    @Override
    protected Boolean verifyEnable(List<DynamicObject> dynamicObjects) {
        Boolean isAutoReceive = Boolean.FALSE;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        for (DynamicObject bill : dynamicObjects) {
            // Ids go into a set, so orders sharing one organization are checked only once.
            unitOrgIds.add(bill.getLong("org.id"));
        }
        Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
        // The result is true only when every organization's flag is true: {1: true, 2: false}
        // gives false. An empty map also gives true, because allMatch on an empty stream is true.
        isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> {
            return row;
        });
        return isAutoReceive;
    }

    @Override
    public List<DynamicObject> getDynamicObjects(Long[] pkIds) {
        return super.loadDynamicObjects(pkIds);
    }

    @Override
    protected ScMultiParamArgs assembleJointParam(List<DynamicObject> dynamicObjects) {
        // The args object is returned even when no BOTP rule is found; in that case it carries no
        // custom data.
        ScMultiCosmicIscParamArgs multiCosmicIscParamArgs = new ScMultiCosmicIscParamArgs();
        // 定义更改的一些属性
        Map<String, String> org_IdMap = new HashMap<>(1024);
        // Receiving organization ids; these are later used to read the per-organization receipt
        // bill status parameter.
        Set<String> recOrgIdSet = new HashSet<>(1024);
        Set<String> entryIdSet = new HashSet<>(dynamicObjects.size());
        Set<String> billIdSet = new HashSet<>(dynamicObjects.size());
        // Holds the header extension fields of the bill being processed. It is cleared for each
        // bill so that values from one bill never carry into the next.
        Map<String, String> billMap = new HashMap<>(16);
        // Keyed by order line id, so each line gives exactly one entry.
        Map<String, Object> dataMap = new HashMap<>(8);
        // Extension field mapping shared by the header and line extension lookups below and sent
        // as extFieldSet.
        Map<String, String> autoExtEntryPro = ScpSalOutStockBillHelper.assembleAutoExtEntryPro();

        for (DynamicObject bill : dynamicObjects) {
            DynamicObject org = bill.getDynamicObject("org");
            // 收货单位组织
            if (org != null) {
                recOrgIdSet.add(org.getString("id"));
                org_IdMap.put(org.getString("number"), org.getString("id"));
            }
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String poBillId = row.getString("pobillid");//采购订单ID
                String poEntryId = row.getString("poentryid");//采购订单来源条目Id
                // Only rows that carry both a source order id and a source entry id are passed to
                // the rule lookup; the second pass skips the same rows.
                if (!poBillId.isEmpty() && !poEntryId.isEmpty()) {
                	entryIdSet.add(poEntryId);
                	billIdSet.add(poBillId);
                }
            }
        }

        // 获取BOTP对应关系
        Map<String, Object> customParam = new HashMap<>(3);
        customParam.put("srctype", "order");
        customParam.put("targetBillType", "receive");
        String botpNumber = null;
        BotpService botpService = new EasBotpServiceImpl();
        customParam.put("billId", billIdSet);
        customParam.put("entryId", entryIdSet);
        customParam.put("isclinknumber", getScDataChannelInfo().getIscLinkNumber());
      // The rule is looked up for the collected order and entry ids on this channel's integration
      // link.
      List<BotpRule> ruleList = botpService.getRuleList("order", "receive", customParam);
        if(ruleList != null && !ruleList.isEmpty()){
            // Only the first rule's id is used, even when several rules are returned.
            botpNumber = ruleList.get(0).getId();
        }
        
        // 存在BOTP规则时才构造接口数据
        if (botpNumber != null && !botpNumber.isEmpty()) {
            for (DynamicObject bill : dynamicObjects) {
                String billNo = bill.getString("billno");
                String billIdStr = bill.getString("id");
                // Clearing here makes the first qualifying row of each bill rebuild the header
                // values.
                billMap.clear();
                DynamicObject org = bill.getDynamicObject("org");
                // 收货单位组织
                if (org != null) {
                    // Adding the same ids again has no effect on the set or the map.
                    recOrgIdSet.add(org.getString("id"));
                    org_IdMap.put(org.getString("number"), org.getString("id"));
                }
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                	// A new map for each row, because each map is stored in dataMap and must not
                	// be shared.
                	Map<String, Object> billInfoMap = new HashMap<>(16);
                    String entryId = row.getString("id");//采购申请/订单单据行ID
                    String poBillId = row.getString("pobillid");//采购订单ID
                    String poEntryId = row.getString("poentryid");//采购订单来源条目Id
                    if (!poBillId.isEmpty() && !poEntryId.isEmpty()) {
                        billInfoMap.put("lot", row.getString("lot"));//批号
                        billInfoMap.put("suplot", row.getString("suplot"));//供应商批次
                        billInfoMap.put("srcEntryId", entryId);//采购申请/订单单据行ID
                        billInfoMap.put("qty", row.getBigDecimal("qty"));//订单数量
                        billInfoMap.put("billid", poBillId);//订单Id
                        billInfoMap.put("entryId", poEntryId);//采购订单来源条目Id
                        billInfoMap.put("srcBillNo", billNo);//采购申请单据编号/采购订单单据编号
                        billInfoMap.put("srcBillId", billIdStr);//采购申请单据id/采购订单单据id
                        billInfoMap.put("proddate", row.getDate("proddate")); //生产日期
                        // The production and due dates are each sent under two keys, proddate/mfg
                        // and duedate/exp.
                        billInfoMap.put("mfg", row.getDate("proddate")); //生产日期
                        billInfoMap.put("duedate", row.getDate("duedate"));//有效期至
                        billInfoMap.put("exp", row.getDate("duedate")); //有效期止
                        billInfoMap.put("unit", row.getDynamicObject("unit") == null ? "" : row.getDynamicObject("unit").getString("number"));//单位
                        billInfoMap.put("basicUnit", row.getDynamicObject("basicunit") == null ? "" : row.getDynamicObject("basicunit").getString("number"));//基本单位
                        billInfoMap.put("warehouse", row.getDynamicObject("warehouse") == null ? "" : row.getDynamicObject("warehouse").getString("number"));//仓库
                        billInfoMap.put("location", "");//仓位
                        billInfoMap.put("trace", row.getDynamicObject("trace") == null ? "" : row.getDynamicObject("trace").getString("number"));//跟踪号
                        billInfoMap.put("supplierlot", row.getString("suplot"));//供应商批次
                        // The header extension fields are built once per bill from its first
                        // qualifying row and cached in billMap. Later rows of the same bill reuse
                        // that bill's header values.
                        if(billMap.isEmpty()) {
                        billMap.putAll(ScpSalOutStockBillHelper.assembleAutoExtStockBill(bill, autoExtEntryPro));
                        billInfoMap.putAll(billMap);
                        }else {
                        	billInfoMap.putAll(billMap);
                        }
                        // Row extension values are added after the header values, so a key present
                        // in both takes the row's value.
                        billInfoMap.putAll(ScpSalOutStockBillHelper.assembleAutoExtStockBill(row, autoExtEntryPro));
                        billInfoMap.put("extFieldSet",autoExtEntryPro.values());
                        // The line is stored under its own row id, while srcBillId keeps its link
                        // to the owning bill for the grouping below.
                        dataMap.put(entryId, billInfoMap);//key是采购申请/订单单据行ID
                    }
                }
            }
            
            Map<String, Object> groupedData = new HashMap<>();
            // Regroups lines by source bill id: two lines of bill 100 become groupedData["100"] =
            // [line1, line2].
            dataMap.forEach((key, val) -> {
                Map<String, Object> data = (Map<String, Object>) val;
                String srcBillId = String.valueOf(data.get("srcBillId"));
                List<Map<String, Object>> list = (List<Map<String, Object>>) groupedData.get(srcBillId);
                if (list == null) {
                    list = new ArrayList<>();
                }
                list.add(data);
                groupedData.put(srcBillId, list);
            });
            // Reads the receipt bill status parameter for each receiving organization, keyed by
            // organization id.
            Map<String, String> paramMap = ParamUtil.getParam("eae607fb000143ac", "recbillstatus", recOrgIdSet);
            // Turns number→id into number→status. An organization with no value in paramMap ends
            // up with null.
            org_IdMap.replaceAll((k, v) -> paramMap.get(v));
            // groupedData mixes bill-id keys with these fixed keys, so a consumer must tell the
            // two kinds apart.
            groupedData.put("billstatus1", org_IdMap);
            //eas收货申请单单据状态
            groupedData.put("billstatus", ParamUtil.getParam("eae607fb000143ac", "recbillstatus"));
            groupedData.put("botpNumber", botpNumber);//表头botp规则

            // tobilltype:收货申请单(receive)，billtype:采购入库单(pur_outstock)
            Map<String, Object> param = new HashMap<>();
            param.put("tobilltype", "receive");
            param.put("billtype", "pur_outstock");//采购入库单
            param.put("data", groupedData);
            param.put("action", "receive");
            param.put("code", "200");
        	// Adds user number data for the orders to the request.
        	ApiUtil.putUserNUmberData(param,"scp_saloutstock",dynamicObjects.toArray(new DynamicObject[0]));
            
            multiCosmicIscParamArgs.getStdDelegate().setCloudId("isc");
            multiCosmicIscParamArgs.getStdDelegate().setAppId("iscb");
            multiCosmicIscParamArgs.setIscLinkNumber(this.getScDataChannelInfo().getIscLinkNumber());
            multiCosmicIscParamArgs.setIscSourceNumber(this.getScDataChannelInfo().getIscDataSourceNumber());
            String facdeService = "facade://com.kingdee.eas.scm.nsrm.app.BizDealFacade:doIerp2Receive";

            // The facade service address and channel info are applied to the args before the
            // payload is attached under data.
            MultiJointParamServiceProxyHelper.modifyIscJointParamArgs(multiCosmicIscParamArgs, this.getScDataChannelInfo(), facdeService);
            multiCosmicIscParamArgs.putCustomMap("data", param);
        }
        return multiCosmicIscParamArgs;
    }
    @Override
    public void callBack(MultiDataHandleResult scDataHandleResult) {
        String messageJsonString = scDataHandleResult.getMessage();
        if (messageJsonString != null) {
            Map<String, Object> messageMap = new HashMap<>();
            try {
                // The message is decoded twice: it is read first as a JSON string value, and that
                // string is then parsed into a map.
                String messageString = (String) SerializationUtils.fromJsonString(messageJsonString, Object.class);
                messageMap.putAll((Map<String, Object>) JacksonJsonUtil.fromJson(messageString, Map.class));
                if (!messageMap.isEmpty()) {
                    // The helper is called only when the parsed reply has content.
                    ScpAutoStockBillHelper.updateSalOutStockReceiptBillNO(messageMap);
                }
            } catch (Throwable throwable) {
                // Any failure is logged and swallowed, so a bad reply never fails the callback.
                logger.error(ExceptionUtil.getStackTrace(throwable));
            }
        }
    }
}
