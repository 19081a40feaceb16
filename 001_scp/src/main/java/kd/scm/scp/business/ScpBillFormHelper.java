/*
 * Builds client-side UI objects: a modal show parameter for the pbd_orderpushcmf form that carries
 * custom parameters and a close callback, and cell styles that tint chosen grid rows.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/*
 *
 *         描述:单据相关客户端模块类
 *
 */

public final class ScpBillFormHelper {

    /**
     * 初步确认 公用方法
     */
    public static FormShowParameter assembleDraftBillConfirm(Map<String, Object> customParam,
                                                             CloseCallBack closeCallBack) {
        // Only builds the parameter. The caller has to show the form, and the callback runs when
        // the modal closes.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pbd_orderpushcmf");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(customParam);
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }

    /**
     * 组装行选择背景色
     */
    public static ArrayList<CellStyle> assmbleCellStyle(Set<Integer> validSelectRows,
                                                               String[] setColorPro) {
        // One style is made per (row, field) pair, so 2 rows and 3 fields give 6 styles. Empty
        // inputs give an empty list.
        ArrayList<CellStyle> csList = new ArrayList<>();
        for (Integer integer : validSelectRows) {
            int row = integer;
            for (String pro : setColorPro) {
                CellStyle cs = new CellStyle();
                cs.setBackColor("#fffacd");
                cs.setForeColor("##000000");
                cs.setFieldKey(pro);
                cs.setRow(row);
                csList.add(cs);
            }
        }
        return csList;
    }


}
