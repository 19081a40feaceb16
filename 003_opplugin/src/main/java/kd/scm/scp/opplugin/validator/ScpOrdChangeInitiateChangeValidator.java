/*
 * Decides whether each order may start a change. The order's billstatus must be "C". Its own
 * cfmstatus must not be "D", and none of its downstream scp_ordchange bills may still be pending.
 * Every material row's logistics status must also be empty or CONFIRM. Pending change bill ids are
 * gathered once for the whole batch: a BOTP tracker lookup finds the downstream bills, and a
 * cfmstatus query filters them. Each order is then traced again on its own, and its change bills
 * are intersected with that pending set. The first two checks end the order's validation on
 * failure. The row check can add one error per row.
 */
package kd.scm.scp.opplugin.validator;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;

/**
 * 订单发起变更操作校验器
 */
public class ScpOrdChangeInitiateChangeValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // The set removes duplicate order ids before they go to the tracker lookup.
        Set<Long> pkIdsSet = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            pkIdsSet.add(extendedDataEntity.getDataEntity().getLong("id"));
        }
        // 订单下游是否有进行中的变更单
        // 查询订单下游订单变更单
        Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper.findTargetBills("scp_order", pkIdsSet.toArray(new Long[0]));
        HashSet<Long> IdSet = targetDataMap == null ? null : targetDataMap.get("scp_ordchange");
        DynamicObjectCollection scpOrderChangeDynColl = QueryServiceHelper.query("scp_ordchange", "id,cfmstatus", new QFilter[]{new QFilter("id", "in", IdSet)});

        Set<Long> pendingIds = new HashSet<>();
        for (DynamicObject scpOrderChangeDyn : scpOrderChangeDynColl) {
            String cfmStatus = scpOrderChangeDyn.getString("cfmstatus");
            // Any downstream change bill whose cfmstatus is neither "B" nor "C" counts as in
            // progress for the order it came from.
            if (!"B".equals(cfmStatus) && !"C".equals(cfmStatus)) {
                pendingIds.add(scpOrderChangeDyn.getLong("id"));
            }
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 单据状态为已审核才能变更
            if (!"C".equals(dynamicObject.getString("billstatus"))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据状态不为已审核", "ScpOrdChangeInitiateChangeValidator_1", "scm-scp-opplugin"));
                // Skipping the remaining checks means an order that is not audited gets only this
                // one message.
                continue;
            }

            // 订单是否有进行中的变更单
            Map<String, HashSet<Long>> orderTargets = pendingIds.isEmpty() ? null : BFTrackerServiceHelper.findTargetBills("scp_order", new Long[]{dynamicObject.getLong("id")});
            HashSet<Long> changeIds = orderTargets == null ? null : orderTargets.get("scp_ordchange");
            // && binds tighter than ||, so cfmstatus "D" alone is enough. Otherwise the order
            // fails when its change ids overlap the pending ids. For example, {7, 9} against
            // pending {9} is not disjoint, so the order fails.
            if ("D".equals(dynamicObject.getString("cfmstatus")) || changeIds != null && !Collections.disjoint(changeIds, pendingIds)) {
                // An order whose own cfmstatus is "D", or with a pending change bill, already has a
                // change in progress.
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("订单已有进行中的变更单，请先处理", "ScpOrdChangeInitiateChangeValidator_4", "scm-scp-opplugin"));
                continue;
            }

            // 订单行物流状态为空或为确认状态时可变更交期，否则不允许发起交期变更
            DynamicObjectCollection materialEntryDynColl = dynamicObject.getDynamicObjectCollection("materialentry");

            for (DynamicObject materialEntry : materialEntryDynColl) {
                String rowLogisticsStatus = materialEntry.getString("rowlogstatus");
                // Rows with no logistics status or the CONFIRM status do not block the change.
                if (StringUtils.isEmpty(rowLogisticsStatus) || LogisticsStatusEnum.CONFIRM.getVal().equals(rowLogisticsStatus)) {
                    continue;
                }
                String number = "";
                String name = "";

                DynamicObject material = materialEntry.getDynamicObject("material");
                DynamicObject goods = materialEntry.getDynamicObject("goods");

                // The material's number and name are preferred, with goods as the fallback. If
                // both are null, empty strings appear in the message.
                if(material != null) {
                    number = material.getString("number");
                    name = material.getString("name");
                }
                else if(goods != null) {
                    number = goods.getString("number");
                    name = goods.getString("name");
                }


                // Each blocking row adds an error showing billno, item number, item name and the
                // display name that fromVal resolves for the row's status value.
                this.addErrorMessage(extendedDataEntity,
                        String.format(ResManager.loadKDString("[%1$s，%2$s，%3$s]：%4$s，不能发起交期变更", "ScpOrdChangeInitiateChangeValidator_3",
                                "scm-scp-opplugin"), dynamicObject.getString("billno"), number, name,
                                LogisticsStatusEnum.CONFIRM.fromVal(rowLogisticsStatus).getName()));
            }
        }
    }
}
