/*
 * Lets users enter logistics rows (supplier, bill number, shipping date, delivery date, note) for
 * several business bills in one form and saves them back to those bills. allotDynamicData queries
 * the bills named by the show parameters and fills one entryentity row per bill, each with nested
 * logentryentity rows. The bill entity key is kept in the page cache under ENTRY_KEY for the later
 * save. On bar_save, beforeItemClick runs fitNullValue and cancels when validation fails.
 * Otherwise itemClick calls saveBillInfo, which merges the form rows into freshly loaded bills,
 * then the form is cleared and reloaded.
 */
package kd.scm.scp.formplugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.ORMUtil;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 描述: 【物流】单据列表-物流信息回录
 */
public class ScpGenericLogisticsInfoInputPlugin extends AbstractFormPlugin {

    /**
     * Key used both in the show parameters and in the page cache for the business bill entity key.
     */
    protected static final String ENTRY_KEY = "ENTRY_KEY";
    /**
     * entryentity holds one row per bill; logentryentity is its child entry holding that bill's
     * logistics rows.
     */
    protected static final String ENTRY_ENTITY = "entryentity";
    protected static final String LOG_ENTRY_ENTITY = "logentryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New form data is filled from the show parameters; the same method reloads the form after
        // a save.
        this.allotDynamicData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String evtItemKey = evt.getItemKey();
        switch (evtItemKey) {
            case "bar_save":
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // 保存单据
                String entryKey = this.getPageCache().get(ENTRY_KEY);
                // The entity key is read from the page cache because allotDynamicData stored it
                // there when the form was filled.
                this.saveBillInfo(dynamicObjectCollection, entryKey);
                // Both entries are emptied before the reload, because allotDynamicData writes
                // values starting at row index 0 and would otherwise write into the old rows.
                this.clearData();
                // 重新加载数据
                this.getView().updateView();
                this.allotDynamicData();
            default:
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before the toolbar action, so cancelling the event here keeps itemClick from
        // saving.
        String evtItemKey = evt.getItemKey();
        switch (evtItemKey) {
            case "bar_save":
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(ENTRY_ENTITY);
                // fitNullValue returns true when any logistics row fails validation, and it has
                // already shown the error text by then; the save is then cancelled.
                if (this.fitNullValue(dynamicObjectCollection)) {
                    //如果数据录入表体为空新增一行默认行
                    DynamicObjectCollection entryColl = this.getModel().getEntryEntity(LOG_ENTRY_ENTITY);
                    if (entryColl == null || entryColl.size() == 0) {
                        this.getModel().createNewEntryRow(LOG_ENTRY_ENTITY);
                    }
                    evt.setCancel(true);
                }
            default:
        }
    }

    /**
     * 描述: 【物流】判断界面物流信息是否全部填写
     */
    public boolean fitNullValue(DynamicObjectCollection dynamicObjectsParam) {
        // Checks each logistics row of each bill. logsupplier, logdate and logbillno must be
        // non-null and non-blank, and logdelidate must not be before logdate. Returns true and
        // shows one combined message when any bill has a problem. An empty collection, or bills
        // without logistics rows, add no message.
        Map<String, Object> messageMap = new HashMap<>();
        boolean returnFlag = false;
        // Messages are keyed by bill number, so if two form rows share a number, only the later
        // one's message is kept.
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            String billNo = dynamicObject.getString("billno");
            StringBuffer fitReturnResult = new StringBuffer();
            StringBuffer fitDataResult = new StringBuffer();
            StringBuffer fitDateResult = new StringBuffer();
            // 取物流信息集合中的物流行信息
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(LOG_ENTRY_ENTITY);
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                int index = 1;
                // 日期/必填标示
                boolean dateFlag = false;
                boolean mustInt = false;
                // 取物流行中的所有属性
                DataEntityPropertyCollection properties = dynamicObjectCollection.getDynamicObjectType().getProperties();
                for (DynamicObject logRow : dynamicObjectCollection) {
                    // 每一条物流行，开始校验时重置缓存
                    fitDataResult.setLength(0);
                    fitDateResult.setLength(0);
                    dateFlag = false;
                    mustInt = false;
                    // 取物流发货日期
                    Date logDate = logRow.getDate("logdate");

                    fitDataResult.append(MessageFormat.format(ResManager.loadKDString("第{0}行：",
                            "ScpGenericLogisticsInfoInputPlugin_0", "scm-scp-formplugin", new Object[0]), index));
                    for (IDataEntityProperty entityProperty : properties) {
                        String name = entityProperty.getName();
                        Object value = logRow.get(name);
                        switch (name) {
                            case "logsupplier":
                            case "logdate":
                            case "logbillno":
                                // The blank check trims the string form, so a value of only spaces
                                // counts as missing. Each missing field's display name is appended
                                // followed by '、'.
                                if (value == null || "".equals(value.toString().trim())) {
                                    fitDataResult.append(
                                            this.getModel()
                                                    .getProperty(name)
                                                    .getDisplayName()
                                                    .getLocaleValue()).append('、');
                                    mustInt = true;
                                }
                                break;
                            case "logdelidate":
                                // 实际交货日期不能早于物流发货日期
                                String deliDateName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                                String logDateName = this.getModel().getProperty("logdate").getDisplayName().getLocaleValue();
                                // This check runs only when both dates are present. Equal dates
                                // pass because before is strict.
                                if (value != null && logDate != null && ((Date) value).before(logDate)) {
                                    fitDateResult.append(MessageFormat.format(ResManager.loadKDString("{0}不能早于{1}",
                                            "ScpGenericLogisticsInfoInputPlugin_1", "scm-scp-formplugin", new Object[0]), deliDateName, logDateName));
                                    dateFlag = true;
                                }
                                break;
                            default:
                        }
                    }
                    // 至此，本物流行验证完毕
                    if (!dateFlag && !mustInt) {
                        fitDataResult.delete(fitDataResult.length() - 4, fitDataResult.length());
                    }
                    // Example: a row 2 missing the bill number, with a delivery date before the
                    // shipping date, yields the row prefix, the bill number's display name, the
                    // missing-fields text and then the date text. A row with only a date problem
                    // gets the prefix plus the date text. A row with neither flag adds nothing to
                    // fitReturnResult.
                    if (dateFlag && mustInt) {
                        fitReturnResult.append(
                                // 格式：第n行：字段、等字段未录入，日期提示
                                MessageFormat.format(ResManager.loadKDString("{0}等字段未录入，{1}",
                                        "ScpGenericLogisticsInfoInputPlugin_2", "scm-scp-formplugin", new Object[0]), fitDataResult, fitDateResult));
                    } else if (!dateFlag && mustInt) {
                        fitReturnResult.append(
                                // 格式：第n行：字段、等字段未录入
                                MessageFormat.format(ResManager.loadKDString("{0}等字段未录入",
                                        "ScpGenericLogisticsInfoInputPlugin_3", "scm-scp-formplugin", new Object[0]), fitDataResult));
                    } else if (!mustInt && dateFlag) {
                        fitReturnResult.append(fitDataResult).append(fitDateResult);
                    }
                    index++;
                }
            }
            if (fitReturnResult.length() > 0) {
                messageMap.put(billNo, fitReturnResult);
            }
        }

        // Each bill with problems adds a line headed by its bill number. The line order follows
        // HashMap iteration and is unspecified.
        StringBuilder stringBuffer = new StringBuilder();
        for (Map.Entry<String, Object> entry : messageMap.entrySet()) {
            returnFlag = true;
            stringBuffer.append(MessageFormat.format(ResManager.loadKDString("单据编号{0}：",
                    "ScpGenericLogisticsInfoInputPlugin_5", "scm-scp-formplugin", new Object[0]), entry.getKey())).append(entry.getValue()).append('\n').delete(stringBuffer.length(), stringBuffer.length());
        }

        if (stringBuffer.length() > 0) {
            returnFlag = true;
            this.getView().showMessage(ResManager.loadKDString("物流信息录入失败",
                    "ScpGenericLogisticsInfoInputPlugin_6", "scm-scp-formplugin", new Object[0]), stringBuffer.toString(), MessageTypes.Commit);
        }

        return returnFlag;
    }

    /**
     * 描述: 【物流】清除当前界面缓存信息
     */
    public void clearData() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData(LOG_ENTRY_ENTITY);
        model.deleteEntryData(ENTRY_ENTITY);
    }

    /**
     * 描述: 【物流】分配动态数据
     */
    protected void allotDynamicData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without custom parameters the form stays empty and no query runs.
        if (customParams.size() > 0) {
            Long timeData = System.currentTimeMillis();
            // 取业务单据标识并放入页面缓存
            String entryKey = this.assembleShowEntryKey(customParams);
            // 查询单据及其物流行数据
            DynamicObjectCollection dynamicObjectCollection = ORMUtil.queryDynamicObjectCollection(entryKey, this.assembleSelectFields(entryKey), this.assembleQueryFilterMap(customParams));
            HashSet<String> billNoSet = new HashSet<>();
            ArrayList<DynamicObject> headArrayList = new ArrayList<>();
            HashMap<String, ArrayList<DynamicObject>> entryListHashMap = new HashMap<>();
            // 按单号分组，准备单据数据和物流行数据
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String billNo = dynamicObject.getString("billno");
                ArrayList<DynamicObject> entryDynamicObjectList = new ArrayList<>();
                for (DynamicObject entryLog : dynamicObjectCollection) {
                    if (billNo.equals(entryLog.getString("billno"))) {
                        entryDynamicObjectList.add(entryLog);
                    }
                }
                entryListHashMap.put(billNo, entryDynamicObjectList);
                if (!billNoSet.contains(billNo)) {
                    headArrayList.add(dynamicObject);
                    billNoSet.add(billNo);
                }
            }
            // 通过处理完毕的数据进行赋值
            if (headArrayList.size() > 0) {
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
                // 当前界面提前准备属性
                List<String> propertiesEntity = DynamicObjectUtil.getEntryentityProperties(model.getEntityEntity(ENTRY_ENTITY).getDynamicObjectType());
                int rowCount = 0;
                EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
                // 取上级单据所有属性
                DataEntityPropertyCollection entityProperties = headArrayList.get(0).getDynamicObjectType().getProperties();
                for (DynamicObject dynamicObject : headArrayList) {
                    // 创建当前界面的单据行
                    model.createNewEntryRow(ENTRY_ENTITY);
                    // 开始业务数据上级单据属性值插入
                    for (IDataEntityProperty entityProperty : entityProperties) {
                        String proName = entityProperty.getName().toLowerCase();
                        Object value = entityProperty.getValue(dynamicObject);
                        // Null values are skipped, so the new row keeps its defaults for those
                        // fields.
                        if (propertiesEntity.contains(proName) && value != null) {
                            model.setValue(proName, value, rowCount);
                        }
                    }
                    // 拿到第一层单据行分录行子集合（二级集合）用于准备插入具体物流行
                    DynamicObjectCollection dynamicObjectCollectionUI = model.getEntryEntity(ENTRY_ENTITY, rowCount).getDynamicObjectCollection(LOG_ENTRY_ENTITY);
                    // 准备赋值当前分录行的属性
                    List<String> subPropertiesEntity = DynamicObjectUtil.getEntryentityProperties(dynamicObjectCollectionUI.getDynamicObjectType());

                    // 找到此单据行对应的物流行，写入进返回结果
                    if (null != entryListHashMap.get(dynamicObject.getString("billno")) &&
                            entryListHashMap.get(dynamicObject.getString("billno")).size() > 0) {
                        // Selecting the parent row makes the following logentryentity operations
                        // act on that bill's child rows. The existing child rows are removed, and
                        // the grouped lines are created in one batch.
                        grid.selectRows(rowCount);
                        model.deleteEntryData(LOG_ENTRY_ENTITY);
                        // 插入具体的物流
                        model.batchCreateNewEntryRow(LOG_ENTRY_ENTITY, DynamicFormUtil.batchBindData(
                                entryListHashMap.get(dynamicObject.getString("billno")), subPropertiesEntity, ""));
                    }
                    rowCount++;
                }
                // The first bill ends up selected, so its logistics rows are the ones shown.
                grid.selectRows(0);
            }
            Long timeData2 = System.currentTimeMillis();
        }


    }

    /**
     * 描述: 【物流】组装物流自定义传参
     *
     * @param showParameterMap 自定义参数
     */
    public Map<String, Map<String, Object>> assembleQueryFilterMap(Map<String, Object> showParameterMap) {
        // The form parameters become the query filter. putAll lets the business partner conditions
        // replace any filter on the same field.
        Map<String, Map<String, Object>> queryFilterMap = BillFormUtil.assembleFormParamMap(showParameterMap);
        queryFilterMap.putAll(BizPartnerUtil.assembleBizPartner());
        return queryFilterMap;
    }


    /**
     * 描述: 【物流】组装物流自定义传参（动态实体，查询字段）
     */
    public String assembleSelectFields(String billKey) {
        // Each select list aliases columns to the form's field names. logentryid carries the
        // logistics row key that saveBillInfo uses to tell updates from new rows, and billid
        // carries the bill key used to load the bills for saving. An unknown entity key returns
        // null.
        switch (billKey) {
            case "scp_order":
                return "id as billid,billno,billdate,org.id purorg,supplier.id as supplier,"
                        //分录字段，需要指定物流行的主键，否则之后分配进单据体无法赋值
                        + "logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
            case "scp_saloutstock":
                return "id as billid,billno,billdate,purorg.id purorg,org.id rcvorg,supplier.id supplier,"
                        + "logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
            case "scp_receive":
                return "id as billid,billno,billdate,org.id purorg,rcvorg.id rcvorg,supplier.id supplier,"
                        + "logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
            case "scp_invoice":
                return "id as billid,billno,billdate,purorg.id purorg,org.id org,supplier.id supplier,"
                        + "logentryentity.id as logentryid,logentryentity.logsupplier.id logsupplier,logentryentity.logbillno logbillno,logentryentity.logdate logdate,logentryentity.logdelidate logdelidate,logentryentity.lognote lognote";
            default:
                return null;
        }
    }

    /**
     * 描述: 【物流】初始化本地缓存当前业务单据绑定动态实体业务单据
     *
     * @param showParameterMap 自定义参数
     */
    public String assembleShowEntryKey(Map<String, Object> showParameterMap) {

        // A missing ENTRY_KEY parameter falls back to scp_order. Either way the key is cached, so
        // bar_save reloads the same entity.
        Object entryKeyValue = showParameterMap.get(ENTRY_KEY);
        String entryKey = entryKeyValue == null ? null : entryKeyValue.toString();
        if (entryKey != null) {
            this.getPageCache().put(ENTRY_KEY, entryKey);
            return entryKey;
        }

        this.getPageCache().put(ENTRY_KEY, "scp_order");

        return "scp_order";
    }

    /**
     * 描述: 【物流】保存/赋值动态实体单据
     *
     * @param dynamicObjectsParam UI单据
     * @param entryEntityKey      单据标识
     */
    public void saveBillInfo(DynamicObjectCollection dynamicObjectsParam, String entryEntityKey) {
        // 存放单据物流集合的对象，按照单据-物流集合的对应关系更新
        Map<String, Object> logCollMap = new HashMap<>();
        // 要更新的单据id
        Set<Long> billIdSet = new HashSet<>();
        // Collects every non-null bill id for loading, and maps each bill id string to its form
        // logistics rows. Bills with an empty logistics entry get no map entry, which later causes
        // all their stored rows to be deleted.
        for (DynamicObject dynamicObject : dynamicObjectsParam) {
            String billId = dynamicObject.getString("billid");
            //表体物流回录信息集合
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(LOG_ENTRY_ENTITY);
            if (billId != null) {
                // 先放入要更新的单据ID，因为是primary key，所以不会有重复
                billIdSet.add(Long.parseLong(billId));
            }
            // 存在数据就放入对应内容
            if (dynamicObjectCollection.size() > 0) {
                logCollMap.put(billId, dynamicObjectCollection);
            }
        }

        // 按单据id过滤要更新的单据
        Map<String, Map<String, Object>> filterMap = new HashMap<>();
        Map<String, Object> pkIdMap = new HashMap<>();
        pkIdMap.put("in", billIdSet);
        filterMap.put("id", pkIdMap);
        // Only the id and the logistics entry fields are loaded, and they are written back to the
        // entity named by entryEntityKey.
        String selected = "id,logentryentity," +
                // 物流序号
                "logentryentity.seq,logentryentity.logsupplier,logentryentity.logbillno,logentryentity.logdate,logentryentity.logdelidate,logentryentity.lognote";
        // 要保存的单据
        DynamicObject[] dynamicObjects = ORMUtil.load(
                entryEntityKey,
                selected,
                filterMap);

        // 存在要保存的单据时才进行数据更新
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // 按物流行id缓存数据库中的物流行
            HashMap<String, DynamicObject> dynamicObjectHashMap = new HashMap<>();
            // 1.在数据库单据的基础上，更新物流数据
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection saveLogColl = dynamicObject.getDynamicObjectCollection(LOG_ENTRY_ENTITY);
                DynamicObjectCollection dyCollUILog;
                // 本单据界面上的物流数据
                dyCollUILog = (DynamicObjectCollection) logCollMap.get(dynamicObject.getString("id"));
                // 存放数据库已有的物流id
                ArrayList<String> dbIds = new ArrayList<>();
                // 存放界面和数据库已有还要保存的物流
                ArrayList<String> modifyIdsSet = new ArrayList<>();
                // 存放数据库存在，但要删除的物流
                ArrayList<String> deleteIdsSet = new ArrayList<>();
                // 1.1先处理现有的，界面已录入，数据库也有的物流数据，允许界面出现数据库物流不存在情况
                // 1.1.1数据库存在的物流将物流id放入容器，单据体数据放入hashMap
                for (DynamicObject dynamicObjectLog : saveLogColl) {
                    if (dynamicObjectLog.getString("id") != null) {
                        dbIds.add(dynamicObjectLog.getString("id"));
                        dynamicObjectHashMap.put(dynamicObjectLog.getString("id"), dynamicObjectLog);
                    }
                }

                // 1.1.2若存在界面物流则遍历，不存在则全部删除
                if (dyCollUILog != null) {
                    for (DynamicObject entryRow : dyCollUILog) {
                        // 1.1.2.1物流行id在数据库中存在->作为修改
                        String logEntryId = entryRow.getString("logentryid").trim();
                        if (dbIds.contains(logEntryId)) {
                            // 将界面数据塞入后台集合中，放入修改集合
                            this.assembleColl(entryRow, dynamicObjectHashMap.get(logEntryId));
                            modifyIdsSet.add(logEntryId);
                        }
                        // 1.1.2.2物流行id在数据库中不存在->走新增，初始化本单据新物流行进行数据捆绑
                        else {
                            DynamicObject newDynamicObject = ORMUtil.newDynamicObject(saveLogColl.getDynamicObjectType());
                            saveLogColl.add(this.assembleColl(entryRow, newDynamicObject));
                        }
                    }
                }
                // 界面数据不存在，服务端有数据
                else {
                    deleteIdsSet.addAll(dbIds);
                }

                // 重新生成物流行序号
                int seq = 1;
                for (DynamicObject temp : saveLogColl) {
                    temp.set("seq", seq);
                    seq++;
                }

                // 1.1.2.3数据库移除界面上已不存在的数据
                dbIds.forEach(row -> {
                    if (!modifyIdsSet.contains(row)) {
                        deleteIdsSet.add(row);
                    }
                });
                // 将需要删除的id对应数据全部移除
                saveLogColl.removeIf(item -> deleteIdsSet.contains(item.getString("id")));

                // 赋值当前单据物流集合
                dynamicObject.set(LOG_ENTRY_ENTITY, saveLogColl);
                // dynamicObjectHashMap is shared across bills and is cleared here, so the next
                // bill's lookup sees only its own rows.
                modifyIdsSet.clear();
                deleteIdsSet.clear();
                dynamicObjectHashMap.clear();
            }

            // 2.保存
            SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);

            // 3.提示
            this.getView().showMessage(ResManager.loadKDString("物流信息保存成功",
                    "ScpGenericLogisticsInfoInputPlugin_7", "scm-scp-formplugin", new Object[0]));
            // 4.界面状态
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 描述: 【物流】通用转移方法，主要针对物流，通用方案1：字段本身内容
     *
     * @param dynamicObjectUI 界面元素
     * @param newDynamicObject 后台目的元素
     */
    public DynamicObject assembleColl(DynamicObject dynamicObjectUI, DynamicObject newDynamicObject) {
        // Copies from the form row only the id, when it is a non-zero Long, and the five logistics
        // fields; every other property is ignored. The target is returned so it can be added to a
        // collection in one expression.
        DataEntityPropertyCollection properties = dynamicObjectUI.getDataEntityType().getProperties();
        for (IDataEntityProperty entityProperty : properties) {
            String name = entityProperty.getName();
            Object value = dynamicObjectUI.get(name);
            switch (name) {
                case "id":
                    // 主键为空或为0时不赋值
                    if (value instanceof Long && (Long) value != 0L) {
                        newDynamicObject.set(name, value);
                    }
                    break;
                case "logsupplier":
                case "logbillno":
                case "logdate":
                case "logdelidate":
                case "lognote":
                    newDynamicObject.set(name, value);
                    break;
                default:
            }
        }

        return newDynamicObject;
    }
}
