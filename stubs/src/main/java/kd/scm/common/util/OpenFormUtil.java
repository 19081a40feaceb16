// Stand-in for the vendor module's form opening helpers.
package kd.scm.common.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class OpenFormUtil {
    public static void openDynamicPage(IFormView view, String formId, ShowType showType, Map<String, Object> customParams,
            CloseCallBack closeCallBack) {
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(formId, customParams, closeCallBack, showType));
    }

    /** The entity's list, restricted by the filter (may be null), with the params. */
    public static void openListPage(IFormView view, String entityKey, ShowType showType, Map<String, Object> customParams, QFilter filter,
            CloseCallBack closeCallBack) {
        ListShowParameter parameter = BillFormUtil.assembleShowListFormParam(entityKey, customParams, closeCallBack);
        parameter.getOpenStyle().setShowType(showType);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        view.showForm(parameter);
    }
}
