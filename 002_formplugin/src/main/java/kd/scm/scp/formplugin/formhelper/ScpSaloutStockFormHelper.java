/*
 * Builds the show parameter for opening one or more bills of a form in a new main tab.
 * getShowParam fixes the form to scp_saloutstock, and getShowAcceptApplyParam accepts any form
 * key, so callers such as ScpOrderFormHelper reuse it for acceptance applications.
 */
package kd.scm.scp.formplugin.formhelper;

import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 *SCP销售出库界面帮助类
 *
 */
public final class ScpSaloutStockFormHelper {

    public static FormShowParameter getShowParam(List<Long> salOutStockBillIds) {
        FormShowParameter formShowParameter = getShowAcceptApplyParam(salOutStockBillIds, "scp_saloutstock");
        return formShowParameter;
    }

    /**
     * Returns null for a null or empty list, so callers must check the result before showing it.
     * One id, e.g. [7], gives a BillShowParameter of bill 7 in view mode. More ids, e.g. [7, 8],
     * give a ListShowParameter for entryKey filtered to id in (7, 8), with isOpenNewTab set.
     */
    public static FormShowParameter getShowAcceptApplyParam(List<Long> salOutStockBillIds, String entryKey) {
        FormShowParameter formShowParameter = null;
        if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
            if (salOutStockBillIds.size() > 1) {
                formShowParameter = new ListShowParameter();
                formShowParameter.setCustomParam("isOpenNewTab", true);
                ((ListShowParameter)formShowParameter).setBillFormId(entryKey);
                ((ListShowParameter)formShowParameter).getListFilterParameter().getQFilters()
                    .add(new QFilter("id", "in", salOutStockBillIds));
            } else {
                formShowParameter = new BillShowParameter();
                formShowParameter.setFormId(entryKey);
                ((BillShowParameter)formShowParameter).setPkId(salOutStockBillIds.get(0));
                ((BillShowParameter)formShowParameter).setBillStatus(BillOperationStatus.VIEW);
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        }

        return formShowParameter;
    }

}
