/*
 * Shows a supplier inventory board: a grid of pur_stock rows limited to the user's business
 * partners and to the orgs where the user has purchase permission, optionally narrowed by a
 * material search. initData builds that query and dealEntry/initEntry rebuild the grid; creation,
 * the refresh button, the refreshdata operation and the search box all go through it. Editing
 * inventoryqty in a row writes the new quantity and time back to the matching pur_stock record and
 * appends a scp_inventorylog_record entry, which the updatelog hyperlink then shows in the log
 * form. The exportdata operation writes the selected rows to an xlsx file.
 */
package kd.scm.scp.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;

/**
 * @description 供应商库存看板
 */
public class ScpInventoryPanelPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Used only to record IO failures during export.
     */
    private static final Log log = LogFactory.getLog(ScpInventoryPanelPlugin.class);

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject selectRow = entryentity.get(rowIndex);
        switch (fieldName) {
            case "updatelog"://查看库存更新记录
                long material = selectRow.getLong("material.id");
                long supplier = selectRow.getLong("supplier.id");
                long org = selectRow.getLong("org.id");
                Map<String, Object> paramMap = new HashMap<>(2);
                paramMap.put("supplier", supplier);
                paramMap.put("material", material);
                paramMap.put("org",org);
                OpenFormUtil.openDynamicPage(this.getView(), "scp_inventory_log", ShowType.Modal, paramMap, null);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a filter for bills with billstatus C whose material entry has status A and whose row
     * logistics status is one of five values: confirmed, partly or fully out of stock, partly
     * received, or partly in stock.
     */
    private QFilter initQfilter() {
        QFilter invqFilter = new QFilter("billstatus", QCP.equals, "C");
        invqFilter.and(new QFilter("materialentry.entrystatus", QCP.equals, "A"));
        HashSet<String> logisticsStatusSet = new HashSet<>();
        logisticsStatusSet.add(LogisticsStatusEnum.CONFIRM.getVal());
        logisticsStatusSet.add(LogisticsStatusEnum.PARTOUTSTOCK.getVal());
        logisticsStatusSet.add(LogisticsStatusEnum.ALLOUTSTOCK.getVal());
        logisticsStatusSet.add(LogisticsStatusEnum.PARTRECIPT.getVal());
        logisticsStatusSet.add(LogisticsStatusEnum.PARTINSTOCK.getVal());
        invqFilter.and(new QFilter("materialentry.rowlogstatus", QCP.in, logisticsStatusSet));
        return invqFilter;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = getControl("searchap");
        search.addEnterListener(this::searchByMaterial);
        EntryGrid billList = getControl("entryentity");
        billList.addHyperClickListener(this);

        //按钮监听
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.initData(null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "barrefresh":
                this.initData(null);
                break;
            case "barexport":
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        switch (operateKey){
            case "refreshdata":
                this.initData(null);
                break;
            case "exportdata":
                try {
                    this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在引出中。", "ScpInventoryPanelPlugin_0", "scm-scp-formplugin", new Object[0])));
                    export();
                } catch (Exception ex) {
                    // The exception is passed on unchanged; the finally block still runs first, so
                    // the mask never stays up after a failure.
                    throw ex;
                } finally {
                    this.getView().hideLoading();
                }
            break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        switch (name) {
            case "inventoryqty"://改变物料的库存数量
                // Only the first change is read; its row index locates the edited grid row.
                ChangeData changeData = changeSet[0];
                int rowIndex = changeData.getRowIndex();
                DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
                DynamicObject dynamicObject = entryentity.get(rowIndex);
                long orgId = dynamicObject.getLong("org.id");
                long materialId = dynamicObject.getLong("material.id");
                long supplierId = dynamicObject.getLong("supplier.id");
                QFilter orgFilter = new QFilter("org.id", QCP.equals, orgId);
                QFilter materialFilter = new QFilter("material.id", QCP.equals, materialId);
                QFilter supplierFilter = new QFilter("supplier.id", QCP.equals, supplierId);
                // The three conditions are joined, so the record must match org, material and
                // supplier together. If none matches, nothing is saved and no log or message
                // appears.
                DynamicObject purStock = BusinessDataServiceHelper.loadSingle("pur_stock", new QFilter[]{orgFilter.and(materialFilter).and(supplierFilter)});
                if (purStock != null) {
                    BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
                    BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                    // A negative value only raises a tip and returns before either save.
                    if (BigDecimal.ZERO.compareTo(newValue) > 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("不可以输入小于零的数。", "ScpInventoryPanelPlugin_17", "scm-scp-formplugin", new Object[0]));
                        return;
                    }
                    // The same timestamp goes to the grid row, the stock record and, below, the
                    // log entry, so all three show one update time.
                    purStock.set("inventoryqty", changeSet[0].getNewValue());
                    Date now = TimeServiceHelper.now();
                    model.setValue("updatetime", now, rowIndex);
                    purStock.set("updatetime", now);
                    // The stock record is saved before the log entry is built, so a failure while
                    // logging still leaves the quantity stored.
                    SaveServiceHelper.save(new DynamicObject[]{purStock});

                    // A cell that was empty before is taken as zero.
                    if (oldValue == null) {
                        oldValue = BigDecimal.ZERO;
                    }

                    //更新库存日志记录
                    DynamicObject inventoryLog = BusinessDataServiceHelper.newDynamicObject("scp_inventorylog_record");
                    //构建操作描述片段
                    String operation;
                    //字符串格式化，使用占位符
                    if (model.getValue("unit", rowIndex) != null) {
                        // With a unit, both numbers are stripped of trailing zeros and printed
                        // without exponent, each followed by the unit name. For example, 12.500
                        // becomes "12.5" and 100.00 becomes "100" rather than "1E+2".
                        DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
                        String unitName = unit.getString("name");
                        operation = String.format(ResManager.loadKDString("库存数量从%1$s%2$s变成了%3$s%4$s", "ScpInventoryPanelPlugin_1", "scm-scp-formplugin", new Object[0]), oldValue.stripTrailingZeros().toPlainString(), unitName, newValue.stripTrailingZeros().toPlainString(), unitName);
                    } else {
                        // Without a unit the old and new values are written unrounded.
                        operation = String.format(ResManager.loadKDString("库存数量从%1$s变成了%2$s", "ScpInventoryPanelPlugin_2", "scm-scp-formplugin", new Object[0]), oldValue, newValue);
                    }
                    // The log entry stores the raw ids, the current user as modifier and the
                    // shared timestamp. The log form later filters on these supplier, material and
                    // org ids.
                    inventoryLog.set("org", orgId);
                    inventoryLog.set("supplier", supplierId);
                    inventoryLog.set("material", materialId);
                    inventoryLog.set("operation", operation);
                    inventoryLog.set("modifier", RequestContext.get().getCurrUserId());
                    inventoryLog.set("updatetime", now);

                    SaveServiceHelper.save(new DynamicObject[]{inventoryLog});
                    // Success is shown only after both saves have returned.
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ScpInventoryPanelPlugin_3", "scm-scp-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The base filter is bizpartner in the user's partner ids and org in the orgs with full
     * purchase permission. A non-empty set of search terms adds (material name contains any term
     * OR material number contains any term). A null or empty set adds no material condition.
     * Results are sorted by updatetime ascending and handed to dealEntry.
     */
    private void initData(HashSet<String> materialFilters) {
        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();
        QFilter filter = new QFilter("bizpartner", "in", idSet);
        List<Long> permissionOrgs = OrgUtil.getUserHasAllPurPermissionOrgs();
        filter.and("org", "in", permissionOrgs);
        if(null != materialFilters && materialFilters.size() > 0){
            QFilter materialNameFilter = getSearchFilter("material.name", materialFilters);
            QFilter materialNumFilter = getSearchFilter("material.number", materialFilters);
            // Both filters are non-null whenever the set is non-empty, which the check above
            // already ensures.
            if(null != materialNameFilter && null != materialNumFilter){
                filter = filter.and(materialNameFilter.or(materialNumFilter));
            }
        }
        DynamicObjectCollection newInventoryData = QueryServiceHelper.query("pur_stock", "org,material,supplier,inventoryqty,orderqty,unit,updatetime", new QFilter[]{filter}, "updatetime");
        dealEntry(newInventoryData);
    }

    /**
     * Builds one contains-match per term on the given field, joined with OR. For example,
     * {"bolt","nut"} on material.name gives name like %bolt% or name like %nut%. An empty set
     * returns null.
     */
    private QFilter getSearchFilter(String name, java.util.HashSet<String> materialFilters){
        QFilter qFilter = null;
        for(String key : materialFilters){
            if(qFilter == null){
                qFilter = new QFilter(name, QCP.like, "%" + key + "%");
            }else{
                qFilter.or(new QFilter(name, QCP.like, "%" + key + "%"));
            }
        }
        return qFilter;
    }

    /**
     * Collects the values of every search field whose names include materialname or material into
     * a set, which also merges duplicate terms, then reloads. A null field list reloads
     * unfiltered. Fields without values are skipped. If no field matches, the set stays empty and
     * initData applies no material condition.
     */
    public void searchByMaterial(SearchEnterEvent searchEnterEvent) {
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        if(searchFields == null){
            this.initData(null);
            return;
        }
        HashSet<String> materialFilters = new HashSet<>(1);
        for (Map<String, Object> searchField : searchFields) {
            List<String> fieldNames = (List<String>) searchField.get("fieldName");
            List<String> values = (List<String>) searchField.get("value");
            if(CollectionUtils.isEmpty(values)){
                continue;
            }
            if(fieldNames.contains("materialname") || fieldNames.contains("material")){
                materialFilters.addAll(values);
            }
        }
        this.initData(materialFilters);
    }

    /**
     * An empty result clears the grid, so a search with no hits shows no rows rather than the
     * previous ones.
     */
    private void dealEntry(DynamicObjectCollection inventorys) {
        if (!inventorys.isEmpty()) {
            this.initEntry(inventorys);
        } else {
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Clears the grid, then copies each query row into the value setter at the running index. Only
     * entry properties whose names are among the seven queried columns are copied. Reference
     * values are stored by primary key so the grid resolves them itself. All rows are created in
     * one batch.
     */
    private void initEntry(DynamicObjectCollection inventorys) {
        this.getModel().deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter();

        DataEntityPropertyCollection properties = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
        // Property names come from the grid's entry type, so a queried column is filled only if
        // the entry also has a property of that name.
        List<String> props = (List<String>) properties.stream().map(x -> {
            return x.getName();
        }).collect(Collectors.toList());
        List<String> allProsList = new ArrayList<>();
        allProsList.add("org");
        allProsList.add("material");
        allProsList.add("supplier");
        allProsList.add("inventoryqty");
        allProsList.add("orderqty");
        allProsList.add("unit");
        allProsList.add("updatetime");
        int index = 0;
        // The flag turns true on the first copied value and is never reset, so from then on every
        // query row advances the index.
        boolean isAddIndex = false;
        for (DynamicObject dyn : inventorys) {
            for (String key : props) {
                if (allProsList.contains(key)) {
                    Object o = dyn.get(key);
                    if (o instanceof DynamicObject) {
                        vs.set(key, ((DynamicObject) o).getPkValue(), index);
                        isAddIndex = true;
                    } else {
                        vs.set(key, dyn.get(key), index);
                        isAddIndex = true;
                    }
                }
            }
            if (isAddIndex) {
                index++;
            }
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", vs);
        //分录翻回第一页
        EntryGrid entryGrid = this.getControl("entryentity");
        // The grid goes back to page 1, so a reload never leaves the user on a page past the new
        // row count.
        entryGrid.setPageIndex(1);
    }

    /**
     * @description 导出excle
     **/
    private void export() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length < 1) {
            view.showMessage(ResManager.loadKDString("请选择至少一条数据进行导出", "ScpInventoryPanelPlugin_4", "scm-scp-formplugin", new Object[0]));
            return;
        }
        try {
            ExcelDataEntity excelDataEntity = new ExcelDataEntity();
            excelDataEntity.createSheet();
            excelDataEntity.setFileName(ResManager.loadKDString("供应商库存看板.xlsx", "ScpInventoryPanelPlugin_5", "scm-scp-formplugin", new Object[0]));
            // The key list must be set before the body is written, because setEexclBody reads it
            // back to decide each row's cells.
            this.setColumn(excelDataEntity);
            setExcelHeader(excelDataEntity);
            setEexclBody(excelDataEntity, model, selectRows);
            excelDataEntity.setExcelHeaderStyle(1, 4);
            excelDataEntity.setDataFormatForNumberic(0, 1, 1, selectRows.length);
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            log.warn(e);
            view.showMessage(ResManager.loadKDString("导出失败。", "ScpInventoryPanelPlugin_6", "scm-scp-formplugin", new Object[0]));
        }
    }

    /**
     * 设置列名
     */
    public void setColumn(ExcelDataEntity column) {
        // The ten keys line up by position with the ten titles in setExcelHeader; reordering one
        // list without the other shifts headers over the wrong data.
        List<String> columnList = new ArrayList<>();
        columnList.add("seq");
        columnList.add("org");
        columnList.add("material");
        columnList.add("materialname");
        columnList.add("model");
        columnList.add("supplier");
        columnList.add("orderqty");
        columnList.add("inventoryqty");
        columnList.add("unit");
        columnList.add("updatetime");
        column.setColumnKeyList(columnList);
    }

    /**
     * 设置表头
     */
    private static void setExcelHeader(ExcelDataEntity excelDataEntity) throws IOException {
        // Titles follow the key order from setColumn: sequence, org, material number, material
        // name, model, supplier, order quantity, inventory quantity, unit, update time.
        List<String> columnTitle = new ArrayList<>();
        columnTitle.add(ResManager.loadKDString("序号", "ScpInventoryPanelPlugin_7", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("组织", "ScpInventoryPanelPlugin_16", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("物料编码", "ScpInventoryPanelPlugin_8", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("物料名称", "ScpInventoryPanelPlugin_9", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("规格型号", "ScpInventoryPanelPlugin_10", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("供应商", "ScpInventoryPanelPlugin_11", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("订单数量", "ScpInventoryPanelPlugin_12", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("库存数量", "ScpInventoryPanelPlugin_13", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("计量单位", "ScpInventoryPanelPlugin_14", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("更新时间", "ScpInventoryPanelPlugin_15", "scm-scp-formplugin", new Object[0]));
        excelDataEntity.setExcelHeader(columnTitle);
    }

    /***
     * 设置表体数据
     * @param selectRows 选定分录行数数组
     * ***/
    private static void setEexclBody(ExcelDataEntity excelDataEntity, IDataModel model, int[] selectRows) throws IOException {
        // Rows go to sheet 0 from row 1, below the header, in the order of the selection array.
        // The counter numbers the written rows, so gaps collapse: selected grid rows {3, 7} become
        // sheet rows 1 and 2.
        List<String> columnKeyList = excelDataEntity.getColumnKeyList();
        int index = 0;
        for (int i : selectRows) {
            List<String> rowData = getRowDataByIndex(model, columnKeyList, i);
            excelDataEntity.createRow(0, index + 1);
            excelDataEntity.setRowValue(0, rowData, index + 1);
            index++;
        }
    }


    /**
     * @return java.util.List<java.lang.String>
     * @description 获取行实体数据
     */
    private static List<String> getRowDataByIndex(IDataModel model, List<String> columnKeyList, int i) {
        // Turns one grid row into strings, one per column key, so the list length always equals
        // the key count. materialname and model read name and modelnum from the material
        // reference; a missing material gives an empty string. updatetime is formatted as
        // yyyy-MM-dd HH:mm:ss. Other references give their name, except material, which gives its
        // number. Missing values become empty strings.
        List<String> rowData = new ArrayList<>(columnKeyList.size());
        Object val;
        DynamicObject dyObj = model.getEntryRowEntity("entryentity", i);
        for (String column : columnKeyList) {
            val = "";
            if (column.equals("materialname")) {
                if (null != dyObj.get("material")) {
                    val = ((DynamicObject) dyObj.get("material")).get("name");
                }
                rowData.add(String.valueOf(val));
            } else if (column.equals("model")) {
                //规格型号
                if (null != dyObj.get("material")) {
                    val = ((DynamicObject) dyObj.get("material")).get("modelnum");
                }
                rowData.add(String.valueOf(val));
            } else if (column.equals("updatetime")) {
                //更新时间
                if (null != dyObj.get("updatetime")) {
                    Date updatetime = dyObj.getDate("updatetime");
                    // A new formatter is made per call, since SimpleDateFormat instances are not
                    // thread-safe.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    val = simpleDateFormat.format(updatetime);
                }
                rowData.add(val.toString());
            } else {
                Object columnVal = dyObj.get(column);
                if (columnVal == null) {
                    val = "";
                } else if (columnVal instanceof DynamicObject) {
                    val = ((DynamicObject) columnVal).get("name");
                    if ("material".equals(column)) {
                        val = ((DynamicObject) columnVal).get("number");
                    }
                } else if (columnVal instanceof BigDecimal) {
                    // A zero quantity is exported as an empty cell; for example, an orderqty of
                    // 0.00 leaves the cell blank.
                    if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
                        val = "";
                    } else {
                        val = columnVal;
                    }
                } else {
                    val = columnVal;
                }
                if (val instanceof BigDecimal) {
                    // The scale is the unit's precision when a unit is set, otherwise 2; values
                    // with more decimal places than that are rounded half up.
                    int scale = 2;
                    if (null != dyObj.getDynamicObject("unit")) {
                        scale = dyObj.getDynamicObject("unit").getInt("precision");
                    }
                    // Example: 3.14159 with unit precision 3 becomes 3.142, and with no unit
                    // becomes 3.14; 5 with precision 2 is padded to 5.00.
                    val = ((BigDecimal) val).setScale(scale, RoundingMode.HALF_UP);
                }
                rowData.add(String.valueOf(val));
            }
        }
        return rowData;
    }
}
