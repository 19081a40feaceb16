package kd.scm.scp.formplugin.ext;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * SCP 手工对账扩展点默认实现：不加过滤、不加字段、不改分组，对账单不额外填值
 */
public class ScpHandCheckSupportImpl implements IScpHandCheckSupport {

    /** No extra filters on the source entity. */
    @Override
    public Map<String, Map<String, Object>> getFilterMap(Map<String, Object> params, String entityKey) {
        // Every method here returns an immutable empty collection. A caller that wants to add to a
        // result must copy it first.
        return Collections.emptyMap();
    }

    /** No extra fields are copied into the check bill entry. */
    @Override
    public void putCheckEntryFields(DynamicObject checkEntry, DynamicObject detail) {
        // nothing to add by default
    }

    /** No extra fields are copied into the check bill head. */
    @Override
    public void putCheckHeadFields(DynamicObject checkBill, DynamicObject detail) {
        // nothing to add by default
    }

    /** No extra group fields, per entity. */
    @Override
    public Map<String, List<String>> getExtendCheckGroups() {
        return Collections.emptyMap();
    }

    /** No default group field is removed. */
    @Override
    public List<String> removeCheckGroups() {
        // An empty list keeps every default group field.
        return Collections.emptyList();
    }

    /** No extra detail fields. */
    @Override
    public List<String> getExtendFields() {
        return Collections.emptyList();
    }

    /** No extra fields per entity. */
    @Override
    public Map<String, List<String>> getEntityExtendFieldsMap() {
        return Collections.emptyMap();
    }

    /** No check-center fields are passed on to the hand-check form. */
    @Override
    public List<String> getExtendParams() {
        return Collections.emptyList();
    }

    /** No parameters are derived from the check-center values. */
    @Override
    public Map<String, Object> getParamsMap(Map<String, Object> values) {
        return Collections.emptyMap();
    }
}
