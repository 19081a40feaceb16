/*
 * Checks, before a delivery schedule is saved, that each material row's promised quantity stays
 * within what the referenced sales order line can still deliver. A first pass sums the row
 * quantities of every schedule in the batch by source order line id, skipping rows that have none.
 * One query then reads each referenced order line's order quantity plus refund quantity and its
 * scheduled quantity, and derives an available quantity by adding the batch total back. A second
 * pass compares each referencing row's promised quantity against that figure less the batch's
 * other rows on the same order line, and records one row-numbered error per failing row.
 */
package kd.scm.scp.opplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 交付日程维度的承诺数量需要小于等于最新的销售订单剩余可交付数量
 */
public final class ScpScheduleDeliverPromiseQtyValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] rowDataEntity = this.getDataEntities();
        // 以交付日程的源单行id做为汇总，累计本次交付日程参照同一订单行的排程数量
        Map<Long, BigDecimal> scheduleQtyMap = new HashMap<>(1024);
        for (ExtendedDataEntity dataEntity : rowDataEntity) {
            //当前交付日程
            DynamicObject data = dataEntity.getDataEntity();
            //交付日程中的材料明细
            DynamicObjectCollection rows = data.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                String srcEntryIdString = row.getString("srcentryid");
                //如果源单行id为空，说明这个交付计划不参照销售订单
                if (srcEntryIdString == null || srcEntryIdString.trim().isEmpty() || "0".equals(srcEntryIdString.trim())) {
                    continue;
                }
                Long srcEntryId = Long.parseLong(srcEntryIdString);
                BigDecimal stepQty = scheduleQtyMap.get(srcEntryId);
                //当前交付日程参与排程的数量
                BigDecimal qty = row.getBigDecimal("qty");
                if (stepQty != null) {
                    stepQty = stepQty.add(qty);
                } else {
                    stepQty = qty;
                }
                scheduleQtyMap.put(srcEntryId, stepQty);
            }
        }
        // When no row references an order line, no query runs and nothing is checked.
        if (!scheduleQtyMap.isEmpty()) {
            //订单的明细id和（可交付-已排程+本次汇总排程数量）的对应关系
            Map<Long, BigDecimal> orderQtyMap = new HashMap<>(1024);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order", "materialentry.id entryid,( materialentry.qty + materialentry.sumrefundqty ) orderqty,materialentry.scheduleqty scheduleqty", new QFilter[]{new QFilter("materialentry.id", "in", scheduleQtyMap.keySet())}, "id")) {
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    //订单的明细id
                    Long entryid = row.getLong("entryid");
                    //本次交付日程汇总的排程数量
                    BigDecimal qty = scheduleQtyMap.get(entryid);
                    //可交付数量
                    BigDecimal orderqty = row.getBigDecimal("orderqty");
                    //已参与排程数量
                    BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
                    // （可交付-已排程+本次汇总排程数量）
                    BigDecimal availableQty = orderqty.subtract(scheduleqty.subtract(qty));
                    orderQtyMap.put(entryid, availableQty);
                }
            }
            for (ExtendedDataEntity dataEntity : rowDataEntity) {
                //当前交付日程
                DynamicObject data = dataEntity.getDataEntity();
                //交付日程中的材料明细
                DynamicObjectCollection rows = data.getDynamicObjectCollection("materialentry");
                // One-based position within materialentry; skipped rows still advance it, so the
                // number in the message matches the row's position in the entry.
                int i = 1;
                for (DynamicObject row : rows) {
                    //交货期承诺数量
                    BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                    //当前交付日程参与排程的数量
                    BigDecimal qty = row.getBigDecimal("qty");
                    String srcEntryIdString = row.getString("srcentryid");
                    //不参照销售订单的行不校验
                    if (srcEntryIdString == null || srcEntryIdString.trim().isEmpty() || "0".equals(srcEntryIdString.trim())) {
                        i++;
                        continue;
                    }
                    Long srcEntryId = Long.parseLong(srcEntryIdString);
                    //本次同一订单行汇总的排程数量
                    BigDecimal scheduleqty = scheduleQtyMap.get(srcEntryId);
                    //（可交付-已排程+本次汇总排程数量）的数值
                    BigDecimal ordereqty = orderQtyMap.get(srcEntryId);
                    // The limit is the available quantity less the batch's other rows on the same
                    // order line. With available 50, batch total 30 and this row's qty 10, the
                    // limit is 50 - (30 - 10) = 30, so a promise of 35 fails.
                    if (promiseqty.compareTo(ordereqty.subtract(scheduleqty.subtract(qty))) > 0) {
                        this.addErrorMessage(dataEntity, MessageFormat.format(
                                ResManager.loadKDString("第{0}行，确认数量或者同一订单行汇总确认数量超过订单最大可交货数量。", "ScpScheduleDeliverPromiseQtyValidator_0", "scm-scp-opplugin", new Object[0]), i));
                    }
                    i++;
                }

            }
        }
    }
}
