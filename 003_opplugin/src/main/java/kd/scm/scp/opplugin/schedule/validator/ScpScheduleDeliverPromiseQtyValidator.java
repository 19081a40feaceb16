/*
 * Checks that promised quantities on schedule rows stay within what the source purchase order rows
 * can still deliver. It first sums the submitted qty per source order entry across all bills. It
 * then queries scp_order once for those entries to get each line's available quantity, and finally
 * tests each row's promiseqty against that figure. Rows without a source entry id are skipped in
 * both passes. Each data entity is read as a whole bill, and its materialentry rows are walked.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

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
 * 订单关联计划，所有的计划行确认数量求和不能超过订单可供货数.
 */
public final class ScpScheduleDeliverPromiseQtyValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        // 上游订单行ID
        propertys.add("srcentryid");
        // 发货通知数量（主数量）
        propertys.add("qty");
        // 已确认数量（主数量）
        propertys.add("promiseqty");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] rowDataEntity = getDataEntities();
        // The map is keyed by source order entry id, and each value is the total qty of all
        // submitted rows pointing at that entry; for example, rows of 4 and 6 on the same entry
        // give 10.
        Map<Long, BigDecimal> scheduleQtyMap = new HashMap<Long, BigDecimal>(1024);
        // 汇总提交的数据中计划所有行将要发货的数量
        for (ExtendedDataEntity dataEntity : rowDataEntity) {
            DynamicObject data  = dataEntity.getDataEntity();
            DynamicObjectCollection rows = data.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                // A blank id or 0 means the row has no source order entry.
                String srcEntryIdString = row.getString("srcentryid");
                // 没有上游订单的行直接跳过
                if (srcEntryIdString == null || srcEntryIdString.trim().isEmpty() || "0".equals(srcEntryIdString.trim())) {
                    continue;
                }
                // 有上游订单的行统计，将要发运的数量
                Long srcEntryId = Long.parseLong(srcEntryIdString);
                BigDecimal stepQty = scheduleQtyMap.get(srcEntryId);
                BigDecimal qty = row.getBigDecimal("qty");
                if (stepQty != null) {
                    stepQty = stepQty.add(qty);
                } else {
                    stepQty = qty;
                }
                scheduleQtyMap.put(srcEntryId, stepQty);
            }
        }

        // 没有上游行直接返回，什么都不需要管
        if (scheduleQtyMap.isEmpty()) {
            // With no linked rows there is nothing to query or check.
            return;
        }

        // 根据收集到的上游订单行，查询订单还可以交货的数量
        Map<Long, BigDecimal> orderQtyMap = new HashMap<Long, BigDecimal>(1024);
        // One query covers all collected entry ids. orderqty is the entry's qty plus sumrefundqty,
        // and scheduleqty is read as stored.
        DataSet dataSet = QueryServiceHelper.queryDataSet("", "scp_order",
                "materialentry.id entryid,( materialentry.qty + materialentry.sumrefundqty ) orderqty,materialentry.scheduleqty scheduleqty",
                new QFilter[]{new QFilter("materialentry.id", "in", scheduleQtyMap.keySet())},
                "id");
        try {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // As a trace, orderqty 100, scheduleqty 30 and a submitted total of 10 give an
                // available quantity of 100 - (30 - 10) = 80, which is stored per entry.
                Long entryid = row.getLong("entryid");
                // 本次提交到【将要发货的数量】
                BigDecimal qty = scheduleQtyMap.get(entryid);
                // 采购订单的可交货数量
                BigDecimal orderqty = row.getBigDecimal("orderqty");
                // 采购订单上的，历史已经交货的数量
                BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
                // 采购订单还可以发货的数量
                BigDecimal availableQty = orderqty.subtract(( scheduleqty).subtract(qty));
                // 保存上游订单行还可以发货的数量
                orderQtyMap.put(entryid, availableQty);
            }
        } finally {
            if (dataSet != null) {
                // The data set is closed in finally, so it is also closed when reading a row
                // throws.
                dataSet.close();
            }
        }

        // 遍历计划行，校验上游订单行是否可发货
        String promiseqtyErrMsg    = ResManager.loadKDString("第{0}行，确认数量或者同一订单行汇总确认数量超过订单最大可交货数量。", "ScpScheduleDeliverPromiseQtyValidator_0", "scm-scp-opplugin", new Object[0]);
        for (ExtendedDataEntity dataEntity : rowDataEntity) {
            DynamicObject data  = dataEntity.getDataEntity();
            DynamicObjectCollection rows = data.getDynamicObjectCollection("materialentry");
            // The counter restarts at 1 for each bill and grows for every row, skipped or not, so
            // the message shows the row's position in its bill.
            int i = 1;
            for (DynamicObject row : rows) {
                // 确认数量
                BigDecimal promiseqty = row.getBigDecimal("promiseqty");
                // 发货数量
                BigDecimal qty = row.getBigDecimal("qty");
                // 上游订单行号
                String srcEntryIdString = row.getString("srcentryid");
                // 没有上游订单的行不校验
                if (srcEntryIdString != null && !srcEntryIdString.trim().isEmpty() && !"0".equals(srcEntryIdString.trim())) {
                    Long srcEntryId = Long.parseLong(srcEntryIdString);

                    // 本次提交中同一订单行的汇总数量
                    BigDecimal scheduleqty = scheduleQtyMap.get(srcEntryId);
                    // 上游订单行还可以发货的数量
                    BigDecimal ordereqty = orderQtyMap.get(srcEntryId);
                    // The limit is the available quantity minus (batch total - this row's qty).
                    // Continuing the trace with a total of 10 and a row qty of 4, the limit is 80
                    // - 6 = 74, so promiseqty 75 fails and 74 passes.
                    if (promiseqty.compareTo(ordereqty.subtract(( scheduleqty).subtract(qty))) > 0) {
                        // MessageFormat fills {0} with the row counter, so the third row reports
                        // 3.
                        this.addErrorMessage(dataEntity, MessageFormat.format(promiseqtyErrMsg, i));
                    }
                }
                i++;
            }
        }
    }
}
