/*
 * Refuses the unaudit of a delivery bill row by row. preparePropertys asks the platform to load
 * the bill number and, for each "materialentry" row, the logistics status and the automatic
 * receipt number; validate reads only these. validate then walks every row of every bill. A row is
 * refused when its trimmed status is outside the allowed set and it has no automatic receipt
 * number. Each refused row adds its own error to its bill, naming the bill, the row's 1-based
 * position and the status name, so one bill can collect several errors.
 */
package kd.scm.scp.opplugin.validator;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.LogisticsStatusEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 发货单反审核校验：明细行已收货或已入库时不允许反审核
 * <p>
 * 反审核会清空单据及明细的物流状态，并回退订单的发货数量；物流状态只能处于待发货、部分发货或待收货。
 * 由发货单自动生成的收货单（明细上有自动收货单号）在反审核时自动删除，这些行不在此校验。
 */
public final class ScpBillUnauditValidator extends AbstractValidator {

    private static final String ENTRYENTITY = "materialentry";

    @Override
    public Set<String> preparePropertys() {
        // Starts from the base set so the platform's own fields stay loaded; any field validate
        // reads must also be added here or it will not be loaded.
        Set<String> propertys = super.preparePropertys();
        propertys.add("billno");
        // 日志行状态（物流状态）
        propertys.add(ENTRYENTITY + ".rowlogstatus");
        // 自动收货单号
        propertys.add(ENTRYENTITY + ".autorecbillno");
        return propertys;
    }

    @Override
    public void validate() {
        // 可以反审核的行物流状态：空、待发货、部分发货、待收货
        Set<String> allowStatus = new HashSet<>(8);
        // The empty code is what a null, blank or space-only status becomes after the trim below,
        // so rows with no status pass. For example, the single space " " left by a cleared status
        // passes.
        allowStatus.add("");
        allowStatus.add(LogisticsStatusEnum.CONFIRM.getVal());
        allowStatus.add(LogisticsStatusEnum.PARTOUTSTOCK.getVal());
        allowStatus.add(LogisticsStatusEnum.ALLOUTSTOCK.getVal());

        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String billno = bill.getString("billno");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(ENTRYENTITY);
            // 1-based position of the row in the entry, used in the message.
            int i = 1;
            for (DynamicObject row : rows) {
                String rowLogStatus = row.getString("rowlogstatus");
                // Trimming lets a padded code match the enum values in the set.
                rowLogStatus = rowLogStatus == null ? "" : rowLogStatus.trim();
                // A receipt created automatically from this delivery is deleted by the unaudit
                // operation itself, so such a row is not refused for being received.
                if (!allowStatus.contains(rowLogStatus) && StringUtils.isBlank(row.getString("autorecbillno"))) {
                    LogisticsStatusEnum statusEnum = LogisticsStatusEnum.CONFIRM.fromVal(rowLogStatus);
                    // When fromVal finds no enum value, the raw trimmed code is shown in the
                    // message instead of a name.
                    String statusName = statusEnum == null ? rowLogStatus : statusEnum.getName();
                    this.addErrorMessage(extendedDataEntity, MessageFormat.format(
                            ResManager.loadKDString("发货单{0}第{1}行物流状态为{2}，已收货或入库，不能反审核。",
                                    "ScpBillUnauditValidator_0", "scm-scp-opplugin", new Object[0]),
                            billno, i, statusName));
                }
                // Counted for every row, passed or refused, so the number always matches the row's
                // position in the entry.
                i++;
            }
        }
    }
}
