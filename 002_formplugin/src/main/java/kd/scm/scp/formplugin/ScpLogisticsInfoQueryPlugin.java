/*
 * Supplier-side logistics query over order, sales-out and receipt bills, built on a generic
 * logistics query base class. On opening it loads the initial data unless the page cache shows
 * that the query button was already pressed, and pressing "bar_querystart" sets that flag and
 * loads data for the query. Each entity is limited to the orgs the user has permission for, and
 * records named through custom parameters are added to the loaded data. Clicking a row of
 * "entryentity" asks for the tracking of that row's carrier and logistics bill number and fills
 * the logistics display.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.util.CollectionUtils;
import kd.scm.common.util.OrgUtil;

/**
 * @Description 物流信息查询供应商端插件
 */
public final class ScpLogisticsInfoQueryPlugin extends ScpGenericLogisticsInfoQueryPlugin implements RowClickEventListener {

    @Override
    public void initialize(){
        super.initialize();
    }
    @Override
    public String[] getEntityKeys() {
        // Entity numbers whose bills the base class queries.
        return new String[]{"scp_order", "scp_saloutstock", "scp_receive"};
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations itemClick and entryRowClick would receive no events from the
        // toolbar and the grid.
        this.addItemClickListeners("tbmain");
        EntryGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "isclickquery" flag is absent or "0" until a query click sets it to "1"; once it is
        // "1", the initial data load is skipped.
        String isClick = getPageCache().get("isclickquery");
        if (isClick == null || "0".equals(isClick)) {
            this.allotInitDynamicData();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_querystart":
                // The flag is set before loading, so a later afterCreateNewData on this page does
                // not reload the initial data.
                getPageCache().put("isclickquery", "1");
                this.allotClickDynamicData();
                break;
            default:
                break;
        }
    }

    @Override
    protected void beforeAllotDynamicDataWithData(List<DynamicObject> data) {
        super.beforeAllotDynamicData();
        Map<String,Object> customParams  = getView().getFormShowParameter().getCustomParams();
        Object findKey = customParams.get("orderfindstockentrykey");
        // Extra records are added only when the opener passed "orderfindstockentrykey", whose
        // value names the entity, and "orderfindstockid" holds the list of ids to fetch.
        if(!ObjectUtils.isEmpty(findKey) && data != null){
            String entrykey = (String)findKey;
            List<Long> ids =(List<Long>) customParams.get("orderfindstockid");
            Map<String, Map<String, Object>> filterMap = new HashMap<>();
            Map<String, Object> idMap = new HashMap<>();
            // Filter maps have the shape field to operator to value; here it reads id in the
            // passed ids.
            idMap.put("in", ids);
            filterMap.put("id", idMap);
            data.addAll(InfoQueryUtil.queryDynamicData(entrykey, InfoQueryUtil.assembleSelectFlied(entrykey), filterMap));
        }

    }

    @Override
    protected Map<String, Map<String, Object>> buildCommonFilter(String entityKey) {
        Map<String, Map<String, Object>> commonFilter = new HashMap<>(16);
        Map<String, Object> orgMap = new HashMap<>(10);
        // Each entity gets an "org in" filter with the orgs the current user has permission for on
        // that entity.
        List<Long> orglist = OrgUtil.getUserHasPermissionOrgs(entityKey);
        orgMap.put("in",orglist);
        commonFilter.put("org", orgMap);
        return commonFilter;
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid grid = (EntryGrid) evt.getSource();
        IDataModel model = grid.getModel();
        String entryKey = grid.getKey();
        if("entryentity".equals(entryKey)){
            // Only the first selected row is used, so the grid needs at least one selected row
            // when clicked.
            int[] selectedRows = grid.getEntryState().getSelectedRows();
            DynamicObjectCollection col = model.getEntryEntity(entryKey);
            if(CollectionUtils.isNotEmpty(col)){
                DynamicObject dynamicObject = col.get(selectedRows[0]);
                if(dynamicObject != null){
                    Map<String,Object> queryLogMap =  new HashMap<>(10);
                    DynamicObject logsupplier = dynamicObject.getDynamicObject("logsupplier");
                    if(logsupplier != null){
                        // "com" carries the carrier's number and "num" the logistics bill number;
                        // without a carrier only "num" is sent.
                        queryLogMap.put("com",logsupplier.get("number"));
                    }
                    queryLogMap.put("num",dynamicObject.get("logbillno"));
                    this.allotLogDynamicData(this.queryLogData(queryLogMap));
                }
            }
        }
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
    }

}
