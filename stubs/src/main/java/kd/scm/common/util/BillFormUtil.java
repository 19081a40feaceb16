// Stand-in for the vendor module's show-parameter builders of forms, bills and lists, and small form helpers.
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillFormUtil {
    /** A dynamic form with a copy of the custom params (may be null), the callback (may be null) and the show type. */
    public static FormShowParameter assembleShowDynamicFormParam(String formId, Map<String, Object> customParams, CloseCallBack closeCallBack,
            ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        fill(parameter, customParams, closeCallBack, showType);
        return parameter;
    }

    /** The list of an entity; a "billno" custom param is how callers narrow it. */
    public static ListShowParameter assembleShowListFormParam(String entityKey, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityKey);
        fill(parameter, customParams, closeCallBack, ShowType.MainNewTabPage);
        return parameter;
    }

    /** A bill: the stored one of the id (no id or 0 = a new bill); no status means EDIT for a stored bill, ADDNEW for a new one. */
    public static BillShowParameter assembleShowBillFormParam(String formId, ShowType showType, OperationStatus status, Object pkId,
            Map<String, Object> customParams, CloseCallBack closeCallBack) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        Long id = host.Store.id(pkId);
        if (id != null) {
            parameter.setPkId(id);
        }
        parameter.setStatus(status != null ? status : id != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        fill(parameter, customParams, closeCallBack, showType);
        return parameter;
    }

    private static void fill(FormShowParameter parameter, Map<String, Object> customParams, CloseCallBack closeCallBack, ShowType showType) {
        if (customParams != null) {
            parameter.setCustomParams(new HashMap<>(customParams));
        }
        if (closeCallBack != null) {
            parameter.setCloseCallBack(closeCallBack);
        }
        parameter.getOpenStyle().setShowType(showType);
    }

    /** Activates a page of the tab control, when the form has that control. */
    public static void activeTab(IFormView view, String tabKey, String tabPageKey) {
        Tab tab = view.getControl(tabKey);
        if (tab != null) {
            tab.activeTab(tabPageKey);
        }
    }

    /** The filter map of the logistics forms' params: "pkidcoll" (ids) gives {"id": {"in": ids}}. */
    public static Map<String, Map<String, Object>> assembleFormParamMap(Map<String, Object> customParams) {
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Object ids = customParams == null ? null : customParams.get("pkidcoll");
        if (ids != null) {
            List<Object> list = ids instanceof Collection ? new ArrayList<>((Collection<?>) ids)
                    : ids instanceof Object[] ? Arrays.asList((Object[]) ids) : Arrays.asList(ids);
            Map<String, Object> in = new HashMap<>();
            in.put("in", list);
            filterMap.put("id", in);
        }
        return filterMap;
    }

    /** The bill of the single selected list row; null when none or several bills are selected. */
    public static DynamicObject getSelectData(IFormView listView, String entityKey) {
        Set<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow row : ((IListView) listView).getSelectedRows()) {
            ids.add(host.Store.id(row.getPrimaryKeyValue()));
        }
        return ids.size() == 1 ? BusinessDataServiceHelper.loadSingle(ids.iterator().next(), entityKey) : null;
    }
}
