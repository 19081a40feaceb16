package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 描述: 【物流】物流信息查询通用插件
 * <p>
 * The grid "entryentity" lists the logistics lines of bills, one row per line; the grid
 * "trackentryentity" lists the tracking steps of the selected line, as the logistics tracking
 * service returns them.
 * </p>
 */
public abstract class ScpGenericLogisticsInfoQueryPlugin extends AbstractFormPlugin {

    /**
     * This is the name of the custom parameter whose value is the bill key, not a bill key itself.
     */
    protected static final String ENTRY_KEY = "ENTRY_KEY";
    protected static final String PKID_COLL = "pkidcoll";
    protected static final String ENTRY_ENTITY = "entryentity";
    protected static final String TRACK_ENTRY_ENTITY = "trackentryentity";

    /**
     * @return the bill keys that the query button searches
     */
    public abstract String[] getEntityKeys();

    /**
     * Fills the grid with the logistics lines of the bills the opener passed: ENTRY_KEY names
     * the bill and pkidcoll holds their ids. Without them the grid starts empty.
     */
    protected void allotInitDynamicData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<DynamicObject> data = new ArrayList<>();
        Object entryKey = customParams.get(ENTRY_KEY);
        // The opener may pass an array, a collection or one bare id. All three become a list.
        List<Object> ids = toList(customParams.get(PKID_COLL));
        // Both parameters are needed. Without them no query runs, and the grid is still cleared
        // below.
        if (entryKey != null && !ids.isEmpty()) {
            String entityKey = entryKey.toString();
            Map<String, Map<String, Object>> filterMap = this.buildCommonFilter(entityKey);
            Map<String, Object> idMap = new HashMap<>(1);
            idMap.put("in", ids);
            // This is put after buildCommonFilter, so it replaces any id filter a subclass
            // returned. The partner filter goes last and overrides any field of the same name.
            filterMap.put("id", idMap);
            filterMap.putAll(BizPartnerUtil.assembleBizPartner());
            data.addAll(InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), filterMap));
        }
        this.beforeAllotDynamicDataWithData(data);
        this.allotDynamicData(data);
    }

    /**
     * Query button: searches every bill of getEntityKeys() by the head fields billno and
     * logbillno (both equal); a blank field does not filter.
     */
    protected void allotClickDynamicData() {
        Object billNo = this.getModel().getValue("billno");
        Object logBillNo = this.getModel().getValue("logbillno");
        List<DynamicObject> data = new ArrayList<>();
        // Each bill gets a fresh map from buildCommonFilter, so the billno filters put below never
        // leak from one bill key to the next.
        for (String entityKey : this.getEntityKeys()) {
            Map<String, Map<String, Object>> filterMap = this.buildCommonFilter(entityKey);
            // Values are trimmed and matched with "=", so a partial number finds nothing.
            if (billNo != null && !billNo.toString().trim().isEmpty()) {
                Map<String, Object> billNoMap = new HashMap<>(1);
                billNoMap.put("=", billNo.toString().trim());
                filterMap.put("billno", billNoMap);
            }
            if (logBillNo != null && !logBillNo.toString().trim().isEmpty()) {
                Map<String, Object> logBillNoMap = new HashMap<>(1);
                logBillNoMap.put("=", logBillNo.toString().trim());
                filterMap.put("logentryentity.logbillno", logBillNoMap);
            }
            filterMap.putAll(BizPartnerUtil.assembleBizPartner());
            data.addAll(InfoQueryUtil.queryDynamicData(entityKey, InfoQueryUtil.assembleSelectFlied(entityKey), filterMap));
        }
        // The hook may add or remove rows in this list before it is shown.
        this.beforeAllotDynamicDataWithData(data);
        this.allotDynamicData(data);
    }

    /**
     * Hook run before the grid is filled. Does nothing here.
     */
    protected void beforeAllotDynamicData() {
    }

    /**
     * Hook run before the grid is filled, with the rows about to be shown; a subclass may add or
     * remove rows in place. Runs {@link #beforeAllotDynamicData()} here.
     */
    protected void beforeAllotDynamicDataWithData(List<DynamicObject> data) {
        this.beforeAllotDynamicData();
    }

    /**
     * Filters every query of the given bill gets, as field → (operator → value). The map
     * returned must be modifiable. None here.
     */
    protected Map<String, Map<String, Object>> buildCommonFilter(String entityKey) {
        // Callers put and putAll into this map, so an immutable map would throw
        // UnsupportedOperationException.
        return new HashMap<>(4);
    }

    /**
     * Asks the logistics tracking service for the steps of one shipment.
     *
     * @param param "com": carrier number (may be absent), "num": logistics bill number
     * @return the steps, each a map with "time" and "context"; empty when nothing is known or
     *         the service fails (the failure is shown as a tip)
     */
    @SuppressWarnings("unchecked")
    protected List<Map<String, Object>> queryLogData(Map<String, Object> param) {
        Object num = param.get("num");
        // Without a logistics number the service is not called at all.
        if (num == null || num.toString().trim().isEmpty()) {
            return Collections.emptyList();
        }
        try {
            Object result = DispatchServiceHelper.invokeBizService("scm", "pbd", "IPbdLogisticsTrackService",
                    "queryLogisticsTrack", param);
            // Any other result, null included, falls through to the empty list. The cast is
            // unchecked, so the elements are not verified to be maps.
            if (result instanceof List) {
                return (List<Map<String, Object>>) result;
            }
        } catch (RuntimeException exception) {
            // An unreachable tracking service is reported, and the grid stays empty.
            this.getView().showTipNotification(
                    ResManager.loadKDString("物流轨迹查询暂不可用。", "ScpGenericLogisticsInfoQueryPlugin_0", "scm-scp-formplugin")
                            + exception.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Shows the tracking steps in the track grid, replacing what it held.
     */
    protected void allotLogDynamicData(List<Map<String, Object>> logData) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Old steps are removed even when no new ones come back, so a line without steps shows an
        // empty grid.
        model.deleteEntryData(TRACK_ENTRY_ENTITY);
        if (logData != null && !logData.isEmpty()) {
            TableValueSetter vs = new TableValueSetter();
            // Row indexes start at 0 and follow the order the service returned the steps in.
            int row = 0;
            for (Map<String, Object> step : logData) {
                vs.set("tracktime", step.get("time"), row);
                vs.set("trackcontext", step.get("context"), row);
                row++;
            }
            model.batchCreateNewEntryRow(TRACK_ENTRY_ENTITY, vs);
        }
        this.getView().updateView(TRACK_ENTRY_ENTITY);
    }

    /**
     * Replaces the rows of the logistics grid with the given rows, binding each grid field from
     * the value of the same name.
     */
    private void allotDynamicData(List<DynamicObject> data) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // The track grid is cleared too, because its steps belonged to a line of the rows being
        // replaced.
        model.deleteEntryData(TRACK_ENTRY_ENTITY);
        model.deleteEntryData(ENTRY_ENTITY);
        if (!data.isEmpty()) {
            // The bound names come from the grid's own entry type, so a value whose name the grid
            // lacks is not shown.
            List<String> properties = DynamicObjectUtil.getEntryentityProperties(
                    model.getEntryEntity(ENTRY_ENTITY).getDynamicObjectType());
            model.batchCreateNewEntryRow(ENTRY_ENTITY, DynamicFormUtil.batchBindData(data, properties, ""));
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    /**
     * Returns a new modifiable list. Null gives an empty list, and any other single object becomes
     * a one-element list.
     */
    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Object[]) {
            Collections.addAll(list, (Object[]) value);
        } else if (value instanceof java.util.Collection) {
            list.addAll((java.util.Collection<?>) value);
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
