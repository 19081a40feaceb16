/*
 * Single-choice purchasing organization picker. It loads the org ids passed in "orgs", keeps those
 * matching the status, enable and purchase filter, and flags the row whose id equals
 * "defaultorgs". It also preselects the row of the user's current organization. afterCreateNewData
 * stores that row index in the page cache because the rows exist before the grid is bound, and
 * afterBindData reads the index back to tick the row. A click on "btnok" passes through
 * beforeClick, which cancels it when nothing is ticked, and then through click, which returns the
 * orgid of the first selected row and closes the form.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购组织单选界面插件
 */
public class ScpPurorgsPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        List<Long> orgs = (List<Long>) param.get("orgs");
        // "defaultorgs" must have a string form that parses as a long; a missing value becomes the
        // text "null", and parseLong throws.
        Long defaultorgs = Long.parseLong(String.valueOf(param.get("defaultorgs")));
        // 构造查询条件
        QFilter qFilter = new QFilter("id", "in", orgs);
        // Only organizations that match all three extra conditions and are also in the passed id
        // list become rows.
        qFilter.and("status", "=", "C")
                .and("enable", "=", "1")
                .and("fispurchase", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query(
                "bos_org", "id,number,name", qFilter.toArray());

        // Existing rows are removed so the batch below starts at row index 0 and the cached index
        // matches the grid.
        this.getModel().deleteEntryData("entryentity");
        // RequestContext.get().getOrgId()获取当前所在的组织id
        Long currencyOrgId = RequestContext.get().getOrgId();
        // Stays -1 when the current organization is not among the query results.
        int currencyIndex = -1;

        TableValueSetter vs = new TableValueSetter();

        for (int i = 0; i < query.size(); i++) {
            DynamicObject dyn = query.get(i);
            vs.set("number", dyn.getString("number"), i);
            vs.set("name", dyn.getString("name"), i);
            vs.set("orgid", dyn.getString("id"), i);
            // Several rows could carry the flag only if ids repeated; with unique ids at most one
            // row is marked as the default.
            if (defaultorgs.equals(dyn.getLong("id"))) {
                vs.set("isdefaulttoorg", true, i);
            }
            if (currencyOrgId.equals(dyn.getLong("id"))) {
                currencyIndex = i;
            }
        }

        //如果当前组织出现在列表中，则默认勾选;
        this.getPageCache().put("currencyIndex", String.valueOf(currencyIndex));

        // 批量创建分录行
        this.getModel().beginInit();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", vs);
        // Batch creation is wrapped by beginInit and endInit, so endInit must stay after
        // batchCreateNewEntryRow.
        this.getModel().endInit();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering "btnok" here is what routes its clicks to beforeClick and click below.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String currencyIndexString = this.getPageCache().get("currencyIndex");
        // Only null or empty text is skipped; a cached "-1" is parsed and passed to selectRows as
        // is.
        if (currencyIndexString != null && !currencyIndexString.isEmpty()) {
            EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
            grid.selectRows(Integer.parseInt(currencyIndexString));
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control srcCtrl = (Control) evt.getSource();
        if (srcCtrl.getKey().equals("btnok")) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                this.getView().showMessage(
                        ResManager.loadKDString("请选择至少一条数据", "ScpPurorgsPlugin_1", "scm-scp-formplugin", new Object[0])
                );
                // Cancelling stops the click from reaching the click handler, which relies on at
                // least one selected row.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        if (srcCtrl.getKey().equals("btnok")) {
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected index is used, so the picker returns a single organization
            // even if several rows are ticked.
            DynamicObject srcDyObj = this.getModel().getEntryRowEntity("entryentity", selectRows[0]);
            // 返回赋值
            Map<String, Object> returnData = new HashMap<>(8);
            // 单选,只返回orgid
            returnData.put("orgid", srcDyObj.getString("orgid"));
            this.getView().returnDataToParent(returnData);
            // The form closes right after its data is handed to the parent.
            this.getView().close();
        }
    }

}
