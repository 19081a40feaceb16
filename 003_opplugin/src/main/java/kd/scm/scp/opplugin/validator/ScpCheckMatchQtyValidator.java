/*
 * Compares each row's stored unmatched quantity with the quantity still available for matching,
 * and reports rows where the two differ. It only runs for a fixed set of operation keys or types.
 * It works in two passes. The first groups the srcentryid1 values by srcbilltype1 into a map, and
 * ScpAvailableStockBasicQtyHelper turns that map into available quantities. The second pass looks
 * up each row's srcentryid1 in the result and compares it. preparePropertys lists the fields these
 * passes read.
 */
package kd.scm.scp.opplugin.validator;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;

/**
 * 校验系统匹配数量变更
 */
public final class ScpCheckMatchQtyValidator extends AbstractValidator {
    @Override
    public void validate() {

        // 判断操作行为
        String operateType = getOperateType();
        String operateKey = getOperateKey();
        Collection<String> operateKeys = new HashSet<>(16);
        operateKeys.add("agreecheck");
        operateKeys.add("confirm");
        operateKeys.add("submit");

        Collection<String> operateTypes = new HashSet<>(16);
        operateTypes.add("submit");
        operateTypes.add("statusconvert");
        operateTypes.add("audit");

        // Either test is enough to proceed. For example, an operation with key "save" but type
        // "audit" is still checked.
        if (!operateKeys.contains(operateKey) && !operateTypes.contains(operateType)) {
            return;
        }

        // 获取单据数据包
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        Map<String, Collection<Long>> checkData = new HashMap<>(1024);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            // 行数据
            DynamicObject row = extendedDataEntity.getDataEntity();

            // 单据类型1
            String srcBillType = row.getString("srcbilltype1");

            // A set already stored for this bill type is reused, so all entry ids of one type end
            // up in a single set.
            Collection<Long> stepSrcEntryIds = checkData.get(srcBillType);
            if (stepSrcEntryIds == null) {
                stepSrcEntryIds = new HashSet<>(1024);
            }

            String srcEntryId = row.getString("srcentryid1");
            // The set is only put into the map when there is an id to add. A bill type whose rows
            // all have empty srcentryid1 never gets an entry. Non-empty ids must parse as long
            // values.
            if (!srcEntryId.isEmpty()) {
                stepSrcEntryIds.add(Long.parseLong(srcEntryId));
                checkData.put(srcBillType, stepSrcEntryIds);
            }
        }

        // 可匹配数量集合
        Map<String, BigDecimal> matchAvailableBasicQty = new HashMap<>(1024);
        // The helper's result is copied into a local map that the second pass reads by the
        // srcentryid1 string.
        matchAvailableBasicQty.putAll(ScpAvailableStockBasicQtyHelper.assembleAvailableMatchQty(checkData));

        BigDecimal availableQty = null;
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {

            // 行数据
            DynamicObject row = extendedDataEntity.getDataEntity();

            // 未匹配数量
            BigDecimal unMatchQty = row.getBigDecimal("unmatchqty1");
            String srcEntryId = row.getString("srcentryid1");
            String seq = row.getString("seq");

            // 该来源分录的可匹配数量
            availableQty = matchAvailableBasicQty.getOrDefault(srcEntryId, BigDecimal.ZERO);

            // A row whose srcentryid1 is missing from the result, including an empty one, is
            // compared against zero. compareTo ignores scale, so 10 and 10.00 match. If
            // unmatchqty1 is 10 and 8 is available, the row reports a change from 10 to 8. The
            // report uses addMessage rather than addErrorMessage.
            if (availableQty.compareTo(unMatchQty) != 0) {
                this.addMessage(extendedDataEntity,
                    ResManager.loadKDString("第{0}行：可开票数量已从{1}变成{2}。",
                            "ScpCheckMatchQtyValidator_0", "scm-scp-opplugin",
                            new Object[] {seq, unMatchQty.toPlainString(), availableQty.toPlainString()}));
            }
        }
    }

    /**
     * Used only to build the "entryentity1.seq" property path in preparePropertys.
     */
    public String getEntityKey() {
        return "entryentity1";
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add(this.getEntityKey() + ".seq");
        propertys.add("linetype1");
        propertys.add("jointdatachannelid1");
        propertys.add("srcbilltype1");
        propertys.add("srcentryid1");
        propertys.add("unmatchqty1");
        return propertys;
    }
}
