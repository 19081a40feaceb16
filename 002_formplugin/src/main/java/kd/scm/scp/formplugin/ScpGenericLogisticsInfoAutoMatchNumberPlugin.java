/*
 * Fills in the logistics company on a row when its logistics bill number is edited. A number
 * longer than five characters goes to ScpLogSupplierHelper, and a returned supplier id is written
 * to logsupplier; helper failures are shown as a tip.
 */
package kd.scm.scp.formplugin;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.scp.business.ScpLogSupplierHelper;

/**
 * 描述: 【物流】通用物流号自动匹配
 */
public final class ScpGenericLogisticsInfoAutoMatchNumberPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String proName = e.getProperty().getName();
        switch (proName) {
            case "logbillno":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // 物流单号长度超过5才进行匹配
                if (newValue != null && newValue.toString().length() > 5) {
                    try {
                        // 根据物流单号匹配物流公司
                        Long supplierComInfo = ScpLogSupplierHelper.assembleLogisticsSupplierInfo(newValue.toString());
                        if (supplierComInfo != null) {
                            // The row index comes from the change set, so the supplier is written
                            // to the row whose number changed. A null result leaves the current
                            // supplier as it is.
                            this.getModel().setValue("logsupplier", supplierComInfo, e.getChangeSet()[0].getRowIndex());
                        }
                    } catch (KDException exception) {
                        this.getView().showTipNotification(exception.getMessage(), Integer.parseInt("8000"));
                    }
                }
                break;
            default:
        }
    }
}
