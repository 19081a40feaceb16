// Stand-in for the vendor SDK's extension point of the supplier hand check: extra filters, fields and groups, and values put on the check bills.
package kd.sdk.scm.scp.extpoint;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface IScpHandCheckSupport {
    /** Extra filters (filter-map form) on the source entity, from the check's parameters. */
    Map<String, Map<String, Object>> getFilterMap(Map<String, Object> params, String entityKey);

    void putCheckEntryFields(DynamicObject checkEntry, DynamicObject detail);

    void putCheckHeadFields(DynamicObject checkBill, DynamicObject detail);

    /** Extra group fields of the summary, by source entity. */
    Map<String, List<String>> getExtendCheckGroups();

    /** Default group fields to drop. */
    List<String> removeCheckGroups();

    /** Extra detail fields of every source entity. */
    List<String> getExtendFields();

    /** Extra detail fields, by source entity. */
    Map<String, List<String>> getEntityExtendFieldsMap();

    /** Fields of the check centre passed on to the hand check. */
    List<String> getExtendParams();

    Map<String, Object> getParamsMap(Map<String, Object> values);
}
