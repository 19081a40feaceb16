/*
 * Fills an organization picker grid with the purchasing or inventory organizations the current
 * user has permission for, choosing between them by the "orgType" custom parameter. It then
 * re-ticks the rows whose names the caller passed in "selectdOrgs". On the "confirm" operation it
 * hands the names and org ids of the ticked rows back to the parent view. afterCreateNewData
 * builds the rows through fillEntryData, afterBindData selects them by position, and
 * setReturnDataToParent reads the selection back against the same "entryentity" rows, so row
 * positions link the grid selection to the data.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.util.OrgUtil;

/**
 * 采购组织|库存组织选择界面插件
 */
public class ScpOrgsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String orgType = (String) formShowParameter.getCustomParam("orgType");

        List<Long> ids;

        // An empty or absent orgType leaves the grid without rows, and any value other than
        // "purorg" or "invorg" falls through the empty default branch with the same result.
        if (StringUtils.isEmpty(orgType)) {
            return;
        }
        switch (orgType) {
            case "purorg":
                // 获取用户全部采购组织权限
                ids = OrgUtil.getUserHasAllPurPermissionOrgs();
                this.fillEntryData(ids);
                break;

            case "invorg":
                // 获取用户全部库存组织权限
                ids = OrgUtil.getUserHasAllInvPermissionOrgs();
                this.fillEntryData(ids);

                break;

            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid entryentity = this.getControl("entryentity");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        List<String> orgNameList = (List) formShowParameter.getCustomParam("selectdOrgs");
        List<Integer> selectedList = new ArrayList<>();
        if (orgNameList != null) {
            DynamicObjectCollection entrydatas = this.getModel().getEntryEntity("entryentity");

            for (DynamicObject entrydata : entrydatas) {
                // Rows are matched by display name, not by id, so every row whose name appears in
                // the list is ticked, including two organizations that share a name.
                if (orgNameList.contains(entrydata.get("name"))) {
                    int seq = (int) entrydata.get("seq");
                    // seq counts from 1 while selectRows takes indexes from 0, so a row with seq 3
                    // is selected as index 2.
                    selectedList.add(seq - 1);
                }
            }
        }
        // With no prior selection the array is empty and selectRows is still called with it.
        int[] selects= selectedList.stream().mapToInt(Integer::valueOf).toArray();
        // 勾选之前已选中的组织行
        entryentity.selectRows(selects , 0);
    }

    public void fillEntryData(List<Long> ids) {
        TableValueSetter vs = new TableValueSetter();

        // 构造查询条件
        QFilter filter = new QFilter("id", "in", ids);
        // The query sorts by number, so grid rows follow organization number rather than the order
        // of the permitted ids.
        DynamicObjectCollection purorgs = QueryServiceHelper.query("bos_org",
                "number,name,id", new QFilter[]{filter}, "number");

        // The loop index i becomes the entry row index, so the query result at position 0 fills
        // row 0, and so on.
        for (int i = 0; i < purorgs.size(); i++) {
            // 逐条给实体填充数据
            vs.set("number", purorgs.get(i).get("number"), i);
            vs.set("name", purorgs.get(i).get("name"), i);
            vs.set("orgid", purorgs.get(i).get("id"), i);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", vs);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // 确认时返回选中数据
        if ("confirm".equals(formOperate.getOperateKey())) {
            // Only the data is returned here; the operation itself is not cancelled.
            setReturnDataToParent();
        }
    }

    private void setReturnDataToParent() {
        HashMap<String, Object> returnData = new HashMap<>();
        EntryGrid entryentity = this.getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();

        DynamicObjectCollection entrydata = this.getModel().getEntryEntity("entryentity");

        List<String> nameList = new ArrayList<>(selectRows.length);
        List<String> orgidList = new ArrayList<>(selectRows.length);
        // Each selected grid index is read from the entry collection by position, which relies on
        // the grid rows and the model rows lining up one to one.
        for (int i : selectRows) {
            DynamicObject dynamicObject = entrydata.get(i);
            nameList.add(dynamicObject.getString("name"));
            // orgid is read as a string, so the parent receives the ids as strings in "orgidList",
            // in the same order as "orgNameList".
            orgidList.add(dynamicObject.getString("orgid"));
        }

        returnData.put("orgNameList", nameList);
        returnData.put("orgidList", orgidList);
        this.getView().returnDataToParent(returnData);
    }
}
