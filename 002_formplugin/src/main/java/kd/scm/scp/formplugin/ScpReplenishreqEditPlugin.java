/*
 * Builds a new replenishment request from the list of row maps passed in the custom parameter
 * "data". It first batch-loads the referenced materials, their purchase info and the requested
 * units, then copies the organization, partner and supplier from the first map. It then creates
 * one entry row per map, converting quantities to base and purchase units through
 * ScpVMIPanelService.getDesQtyConv. Later edits keep materialname in step with material, and copy
 * qty to confirmqty while recomputing baseqty. After submit or unaudit the bill is reloaded and
 * its status, audit fields and entries are redrawn.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * 补货申请单编辑界面插件
 */
public class ScpReplenishreqEditPlugin extends AbstractBillPlugIn {

    /**
     * One converter instance serves both row creation and the qty change handler.
     */
    private ScpVMIPanelService scpVMIPanelService = new ScpVMIPanelService();

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        // "data" must be a non-empty list of maps whose "material" and "unit" values print as
        // longs; an empty list fails at dataList.get(0), and a missing key fails at toString.
        List<Object> dataList = (List<Object>) param.get("data");

        Map<String, Object> dataMap;

        // 物料id字段集合
        Set<Long> materialIdSet = new HashSet<>(1024);
        // Sets drop duplicate ids, so each material and unit is queried once however many rows
        // repeat it.
        Set<Long> unitIdSet = new HashSet<>(1024);
        Object material;
        Object unit;
        for (Object data : dataList) {
            dataMap = (Map<String, Object>) data;
            material = dataMap.get("material");
            unit = dataMap.get("unit");
            unitIdSet.add(Long.parseLong(unit.toString()));
            materialIdSet.add(Long.parseLong(material.toString()));
        }

        // 查询物料的基本信息集合
        QFilter qFilter = new QFilter("id", "in", materialIdSet);
        DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material",
                "modelnum,number,name,baseunit.number", qFilter.toArray());
        // Keyed by the id as text, so a material id of 1001 is looked up with "1001", the same
        // text material.toString() gives.
        Map<String, DynamicObject> materialMap = new HashMap<>(1024);
        for (DynamicObject material1 : materials) {
            materialMap.put(material1.getString("id"), material1);
        }

        // 查询物料的采购信息集合
        qFilter = new QFilter("masterid", "in", materialIdSet);
        DynamicObject[] materialsPurchase = BusinessDataServiceHelper.load("bd_materialpurchaseinfo",
                "masterid,purchaseunit.number", qFilter.toArray());
        Map<String, DynamicObject> materialsPurchaseMap = new HashMap<>(1024);
        for (DynamicObject materialpur : materialsPurchase) {
            // Keyed by the id of the master material, so a purchase record is found with the same
            // id text as the material map uses.
            materialsPurchaseMap.put(materialpur.getDynamicObject("masterid").getString("id"), materialpur);
        }

        qFilter = new QFilter("id", "in", unitIdSet);
        DynamicObject[] units = BusinessDataServiceHelper.load("bd_measureunits", "id,name,number", qFilter.toArray());

        Map<String, DynamicObject> unitMap = new HashMap<>(1024);
        for (DynamicObject unit1 : units) {
            unitMap.put(unit1.getString("id"), unit1);
        }

        // 对采购组织，供应商，BP赋值
        Map<String, Object> firstDataMap = (Map<String, Object>) dataList.get(0);
        model.setValue("org", firstDataMap.get("org"));
        RequestContext.get();
        model.setValue("bizpartner", firstDataMap.get("bizpartner"));
        model.setValue("supplier", firstDataMap.get("supplier"));

        // 清除分录数据
        this.getModel().deleteEntryData("entryentity");

        // 实例化分录填充对象
        TableValueSetter vs = new TableValueSetter();

        for (int i = 0; i < dataList.size(); i++) {
            dataMap = (Map<String, Object>) dataList.get(i);
            material = dataMap.get("material");
            // 补货组织
            Object recorg = dataMap.get("invorg");
            // 辅助属性信息
            Object auxpty = dataMap.get("auxpty");
            unit = dataMap.get("unit");
            Object qty = dataMap.get("qty");
            // 单位对象
            DynamicObject unitDyn = unitMap.get(unit.toString());
            materialIdSet.add(Long.parseLong(material.toString()));
            DynamicObject materialDyn = materialMap.get(material.toString());
            DynamicObject materialsPur = materialsPurchaseMap.get(materialDyn.getString("id"));
            // Delivery date is one day after the current server time, computed again for each row.
            Date date = DateUtil.addDays(TimeServiceHelper.getCurrentSystemTime(), 1);
            // The requested unit id is set first and stays only when the material has no purchase
            // info; otherwise the purchase unit below replaces it.
            vs.set("unit", unit, i);
            // Without a purchase record the row gets no base unit, baseqty, qty, confirmqty or
            // delivery date.
            if (null != materialsPur) {
                DynamicObject purchaseunit = materialsPur.getDynamicObject("purchaseunit");
                // 单位
                vs.set("unit", purchaseunit, i);
                vs.set("unit_id", purchaseunit.getPkValue(), i);
                DynamicObject baseUnitDyn = materialMap.get(material.toString()).getDynamicObject("baseunit");
                // 基本单位
                vs.set("baseunit", baseUnitDyn, i);
                vs.set("baseunit_id", baseUnitDyn.getPkValue(), i);
                // 将请求单位的数量转换为基本单位的数量，如'件'转成'个'
                BigDecimal baseqty = this.scpVMIPanelService.getDesQtyConv(Long.parseLong(material.toString()), unitDyn, new BigDecimal(qty.toString()), baseUnitDyn);
                vs.set("baseqty", baseqty, i);
                // 自动将基本单位转换成采购单位
                BigDecimal purQty = this.scpVMIPanelService.getDesQtyConv(Long.parseLong(material.toString()), baseUnitDyn, baseqty, purchaseunit);
                vs.set("qty", purQty, i);
                // confirmqty starts equal to the converted purchase quantity.
                vs.set("confirmqty", purQty, i);
                // 交货日期
                vs.set("deliverdate", date, i);
            }
            // 物料信息
            vs.set("material", materialDyn, i);
            vs.set("material_id", materialDyn.getPkValue(), i);
            // 物料名称
            String materialName = materialDyn.getString("name");
            vs.set("materialname", materialName, i);
            // 库存组织
            vs.set("invorg_id", recorg, i);
            // An auxiliary property that is null or an empty string is left unset.
            if (null != auxpty && !"".equals(auxpty)) {
                // 辅助属性
                vs.set("auxpty_id", auxpty, i);
            }
        }

        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch from the setter, with row i taking the values set at
        // index i.
        abstractFormDataModel.batchCreateNewEntryRow("entryentity", vs);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        if (name.equals("material")) {
            // Only the first entry of the change set is handled, so its row index is the row
            // refreshed.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object value = dataModel.getValue(name, rowIndex);
            if (null != value) {
                DynamicObject material = (DynamicObject) value;
                String materialName = material.getString("name");
                dataModel.setValue("materialname", materialName, rowIndex);
            }
        }

        if (name.equals("qty")) {
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            Object value = dataModel.getValue(name, rowIndex);
            if (null != value) {
                BigDecimal qty = new BigDecimal(value.toString());
                //将待确认数量与数量一致
                dataModel.setValue("confirmqty", qty, rowIndex);

                // 获取对应在字段
                DynamicObject material = (DynamicObject) dataModel.getValue("material", rowIndex);

                DynamicObject unit = (DynamicObject) dataModel.getValue("unit", rowIndex);

                // 基本单位
                DynamicObject baseunit = (DynamicObject) dataModel.getValue("baseunit", rowIndex);
                // 根据基本单位自动生成数量，如'件'转成'个'

                BigDecimal baseqty = this.scpVMIPanelService.getDesQtyConv(material.getLong("id"), unit, qty, baseunit);
                dataModel.setValue("baseqty", baseqty, rowIndex);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if ("submit".equals(operateKey) || "unaudit".equals(operateKey)) { //提交或反审核
            // 重新加载数据以刷新视图
            BillModel model = (BillModel) this.getModel();
            // Reloading by primary key brings in the values the server operation wrote, which the
            // views refreshed below then show.
            model.load(model.getPKValue());

            this.getView().updateView("billstatus");
            this.getView().updateView("auditor");//审核人
            this.getView().updateView("auditdate");//审核日期
            this.getView().updateView("entryentity");
        }
    }

}
