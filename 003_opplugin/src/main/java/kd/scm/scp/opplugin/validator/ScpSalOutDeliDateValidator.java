/*
 * Rejects a sales outbound bill whose expected delivery date falls on a calendar day before its
 * business date. preparePropertys adds billdate and delidate to the property set, and validate
 * compares those two dates for each bill.
 */
package kd.scm.scp.opplugin.validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public final class ScpSalOutDeliDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Date billDate = dataEntity.getDate("billdate");
            Date deliDate = dataEntity.getDate("delidate");
            // A bill that is missing either date is not checked at all.
            if (billDate != null && deliDate != null) {
                // Converting in the default zone drops the time of day, so a delivery on the same
                // day as the bill passes. For example, billdate 10:00 and delidate 08:00 on the
                // same day become equal LocalDates.
                LocalDate localBillDate = billDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                LocalDate localDeliDate = deliDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                if (localBillDate.isAfter(localDeliDate)) {
                    // The error is added as fatal, and it is added only when the business day is
                    // strictly after the delivery day.
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString("预计到货日期不能早于业务日期。", "ScpSalOutDeliDateValidator_0",
                            "scm-scp-opplugin"));
                }
            }

        }
    }

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("billdate");
        propertys.add("delidate");
        return propertys;
    }
}
