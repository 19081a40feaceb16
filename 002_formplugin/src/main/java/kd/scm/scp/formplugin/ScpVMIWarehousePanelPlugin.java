/*
 * Bill plugin for the per-warehouse VMI panel of one material at one receiving org. It reads the
 * material, the org and some display values from the custom parameters of the form show parameter.
 * It then builds inventory filters and loads rows in multi-warehouse mode through
 * ScpVMIPanelService. Next it fills fields on that same collection, copies the properties that
 * match the entry into new entry rows, and colors the status column.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.BizPartnerUtil;

public class ScpVMIWarehousePanelPlugin extends AbstractBillPlugIn {

    private ScpVMIPanelService scpVMIPanelService = new ScpVMIPanelService();

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initEntry();
    }

    private void initEntry() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        Object material = param.get("material");
        Object recorg = param.get("recorg");
        Object materialnumber = param.get("materialnumber");
        Object materialname = param.get("materialname");
        Object invorgname = param.get("invorgname");
        IDataModel model = this.getModel();
        model.setValue("materialnumber", materialnumber);
        model.setValue("materialname", materialname);
        model.setValue("invorgname", invorgname);
        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();
        // material and recorg must be present and hold numeric text. A missing value throws on
        // toString, and non-numeric text throws from parseLong.
        QFilter invqFilter = new QFilter("recorg.id", "=", Long.parseLong(recorg.toString()));
        invqFilter.and(new QFilter("material.id", "=", Long.parseLong(material.toString())));
        // Inventory is limited to the business partner ids returned by BizPartnerUtil.
        invqFilter.and(new QFilter("bizpartner", "in", idSet));
        Set<Long> materialIdSet = new HashSet<>();
        materialIdSet.add(Long.parseLong(material.toString()));
        List<Long> orgIdList = new ArrayList<Long>();
        orgIdList.add(Long.parseLong(recorg.toString()));
        // 增加参数公共过滤条件的查询语句
        QFilter commaterialQfilter = new QFilter("status", "=", "C");
        commaterialQfilter.and(new QFilter("enable", "=", "1"));
        commaterialQfilter.and(new QFilter("entryentity.entryusestatus", "=", "1"));
        DynamicObjectCollection imInv = scpVMIPanelService.newinitImInventory(invqFilter, true, materialIdSet, orgIdList, commaterialQfilter);
        initEntryData(imInv);
    }

    private void initEntryData(DynamicObjectCollection pur_iminventorys) {
        // Existing entry rows are cleared first, so loading again does not add duplicate rows.
        this.getModel().deleteEntryData("entryentity");
        // These three calls run before the copy, so the values they set on the collection reach
        // the grid.
        scpVMIPanelService.doDealMinMaxQty(pur_iminventorys, true);

        scpVMIPanelService.doDealQtyFiled(pur_iminventorys);

        scpVMIPanelService.doDealStatus(pur_iminventorys);
        TableValueSetter vs = new TableValueSetter();
        // These are the names of the entry's properties. A source property is copied only when its
        // name, or its name without .id, is in this list.
        DataEntityPropertyCollection properties = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
        List<String> props = properties.stream().map(x -> x.getName()).collect(Collectors.toList());

        if (pur_iminventorys.size() > 0) {
            int index = 0;
            Boolean isAddIndex = false;
            for (int i = 0; i < pur_iminventorys.size(); i++) {
                DynamicObject dyn = (DynamicObject) pur_iminventorys.get(i);
                DataEntityPropertyCollection properties1 = ((DynamicObject) pur_iminventorys.get(0)).getDataEntityType().getProperties();
                for (IDataEntityProperty pro : properties1) {
                    String name = pro.getName();
                    if (props.contains(name) || props.contains(name.replace(".id", ""))) {
                        if (name.contains(".id")) {
                            // Reference ids are written under the base name plus _id; for example,
                            // a source property x.id becomes x_id in the current row.
                            vs.set(name.replace(".id", "") + "_id",
                                    dyn.get(name), index);
                        } else {
                            vs.set(name, dyn.get(name), index);
                        }
                        isAddIndex = true;
                    }
                }
                // isAddIndex is not reset between rows. Once any property has matched, every later
                // row moves index forward, so each source row gets its own target row.
                if (isAddIndex) {
                    index++;
                }
            }
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entryentity", vs);
        // Coloring runs after the batch create so that setStatusColor reads the new rows.
        scpVMIPanelService.setStatusColor(getView(), "status");
    }

}
