/*
 * Matches delivery schedule lines to open purchase order lines on a three-panel page, then creates
 * sales out-stock bills from the matches. The preview entry is filled from the schedule ids in the
 * show parameter. The match entry is filled by a greedy allocation over queried order lines, and
 * the two modify entries let one schedule's match be edited by hand before the match entry is
 * rebuilt. Quantities already handed out per order line live in an application cache shared across
 * pages, and the quantities the user entered per schedule live in the page cache. Closing the page
 * releases the schedule locks and this page's claims.
 */
package kd.scm.scp.formplugin.matchdevliver;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.sccore.business.OrderAvailableStockQtyHelper;
import kd.scm.scp.business.ScpBillParamHelper;
import kd.scm.scp.business.ScpDeliveryScheduleMatchHelper;
import kd.scm.scp.formplugin.formhelper.ScpDeliverScheduleFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;
import kd.scm.scp.formplugin.matchdevliver.domain.DeliverScheduleMatchOrderInfo;

/**
 * The handlers share state only through the model's four entries, the field-name sets, the page
 * cache and the shared claim cache, so each panel is rebuilt from these rather than patched row by
 * row.
 */
public final class ScpScheduleMatchDeliverPlugin extends AbstractFormPlugin {

    /**
     * Used only by openMatchOrderPanel to log the claims it read and the per-schedule allocation
     * details at info level.
     */
    private static final Log log = LogFactory.getLog(ScpScheduleMatchDeliverPlugin.class.getName());

    /**
     * The preview entry holding the schedule lines; its unsuffixed field names are the base names
     * that the other entries repeat with suffix 1, 2 or 3.
     */
    private static final String ENTRYENTITY = "entryentity";
    // 匹配订单单据体
    private static final String MATCHORDERENTITY = "entryentity1";
    /**
     * Appended to a base field name to address the same field in entryentity1, so orderentryid
     * becomes orderentryid1; the copy loops write a key only when the suffixed name really exists
     * in that entry.
     */
    private static final String MATCHORDERSUFFIX = "1";
    // 修改匹配单据体
    private static final String MODIFYSCHEDULEENTITY = "entryentity2";
    /**
     * entryentity2 holds the single schedule being edited, with the schedule map keys suffixed by
     * 2.
     */
    private static final String MODIFYSCHEDULESUFFIX = "2";
    /**
     * entryentity3 lists the order lines that may be matched to the schedule shown in
     * entryentity2, and its fields take suffix 3.
     */
    private static final String MODIFYORDERENTITY = "entryentity3";
    private static final String MODIFYORDERSUFFIX = "3";
    // 缓存本次到货安排可以发起发货的数量
    private static final String CURRENCYDELIVERBASICQTYCACHE = "currencydeliverbasicqtycache";
    // 缓存订单已经匹配的数量，然后计算还能匹配的数量
    private static final String MATCHBASICQTYCACHE = "matchbasicqtycache";
    /**
     * Property names of each entry, filled from the entry's type just before a batch copy; being
     * sets, refilling them on every call adds nothing new. They decide which source keys are
     * copied into which entry.
     */
    private final Set<String> ENTRYENTITYFIELDS = new HashSet<>(56);
    private final Set<String> MATCHORDERENTITYFIELDS = new HashSet<>(56);
    private final Set<String> MODIFYSCHEDULESUFFIXFIELDS = new HashSet<>(56);
    private final Set<String> MODIFYORDERENTITYFIELDS = new HashSet<>(56);

    /**
     * Shared claim cache keyed by order entry id as text, holding as a plain decimal string the
     * quantity of that line already matched by open pages. Every read parses the string back, and
     * a missing key counts as zero.
     */
    private static final IAppCache orderHaveMatchCache = AppCache.get("scm-scp-schedulematchorder");


    /**
     * The six button keys go first to beforeClick for validation and then to click, which runs
     * only when beforeClick did not cancel the event.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"modifymatch", "previewschedule", "matchorder",
                "confirmdeliver", "confirmmatch", "cancelmatch"});
    }

    /**
     * A new page opens straight on the preview panel, filled from the schedule ids the caller
     * passed in.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.openSchedulePreviewPanel();
    }

    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * Both cases clamp an entered quantity to the row's available quantity. Writing the clamped
     * value fires this handler again, but the new value then equals the limit, so the greater-than
     * test fails and there is no further write. Example: available 80 and entered 100, the cell is
     * reset to 80.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            case "currencydeliverbasicqty": {
                // 当录入本次安排数量大于可发数量时，系统自动改为可发数量。
                for (ChangeData changeData : e.getChangeSet()) {
                    BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                    int rowIndex = changeData.getRowIndex();
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, rowIndex);
                    if (rowEntity != null) {
                        BigDecimal availableqty = rowEntity.getBigDecimal("availableqty");
                        if (newValue.compareTo(availableqty) > 0) {
                            this.getModel().setValue("currencydeliverbasicqty", availableqty, rowIndex);
                        }
                    }
                }
                break;
            }
            // The same clamp on the modify-order entry, so a hand-edited match cannot exceed what
            // the order line still offers after the claims of other schedules and pages.
            case "matchorderbasicqty3": {
                for (ChangeData changeData : e.getChangeSet()) {
                    BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                    int rowIndex = changeData.getRowIndex();
                    DynamicObject rowEntity = this.getModel().getEntryRowEntity(MODIFYORDERENTITY, rowIndex);
                    if (rowEntity != null) {
                        BigDecimal availableqty = rowEntity.getBigDecimal("availableqty3");
                        if (newValue.compareTo(availableqty) > 0) {
                            this.getModel().setValue("matchorderbasicqty3", availableqty, rowIndex);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Checks run before click; setting cancel stops the click handler entirely, so any new check
     * that must block an action has to cancel the event as these do.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();
        if ("matchorder".equals(key)) {
            // 检查“本次安排数量”是否有值，如无，系统提示“ ”均为 0，请重新选择。
            List<Long> selectRows = new ArrayList<>(1024);
            // Rows come from the grid selection, or from all rows when nothing is selected, and
            // only rows with a positive current quantity count.
            for (DynamicObject dynamicObject : this.getScheduleAvailableData(ENTRYENTITY)) {
                BigDecimal availableqty = dynamicObject.getBigDecimal("currencydeliverbasicqty");
                if (availableqty.compareTo(BigDecimal.ZERO) > 0) {
                    Long scheduleEntryId = dynamicObject.getLong("scheduleentryid");
                    selectRows.add(scheduleEntryId);
                }
            }
            if (selectRows.isEmpty()) {
                evt.setCancel(true);
                String deliveryBasicQtyName = this.getModel().getProperty("currencydeliverbasicqty").getDisplayName().getLocaleValue();
                this.getView().showMessage(ResManager.loadKDString("{0}均为0，请重新选择。",
                        "", "", new Object[]{deliveryBasicQtyName}));
            }
        } else if ("modifymatch".equals(key)) {
            // 校验只能选其中一行修改
            List<DynamicObject> dynamicObjectOrders = this.getSelectRows(MATCHORDERENTITY);
            // The modify panel edits one schedule's matches, so exactly one match row must be
            // selected; click then reads that schedule from the grid's current row.
            if (dynamicObjectOrders.isEmpty()) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请选择数据。", "", "", new Object[0]));
            } else if (dynamicObjectOrders.size() > 1) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("修改匹配数据只能选择一行。",
                        "", "", new Object[0]));
            }
        } else if ("confirmdeliver".equals(key)) {
            // 检查“本次安排匹配数量”是否有值，如无，系统提示“ ”均为 0，请重新选择。
            List<DynamicObject> selectRows = new ArrayList<>(1024);
            // The same selected-or-all rule on the match entry; rows with a zero match quantity,
            // such as schedules that found no order, cannot be delivered.
            for (DynamicObject dynamicObject : this.getScheduleAvailableData(MATCHORDERENTITY)) {
                BigDecimal availableqty = dynamicObject.getBigDecimal("matchorderbasicqty1");
                if (availableqty.compareTo(BigDecimal.ZERO) > 0) {
                    selectRows.add(dynamicObject);
                }
            }
            if (selectRows.isEmpty()) {
                evt.setCancel(true);
                String matchOrderBasicQtyName = this.getModel().getProperty("matchorderbasicqty1").getDisplayName().getLocaleValue();
                this.getView().showMessage(ResManager.loadKDString("{0}均为0，无法执行发货，请重新选择。",
                        "", "", new Object[]{matchOrderBasicQtyName}));
            } else {
                // Unconfirmed orders are handled first: the click is cancelled and a confirm
                // dialog carries the order ids, so after confirming the user has to press deliver
                // again.
                Map<Long, String> unConfirmOrderBillNoMap = ScpDeliveryScheduleMatchHelper.getUnConfirmOrderBillNos(selectRows);
                if (unConfirmOrderBillNoMap.isEmpty()) {
                    // With every order confirmed, the helper reports existing draft out-stock bill
                    // ids under data, a verdict under succed and a text under message; existing
                    // drafts are handled before a failed verdict is looked at.
                    Map<String, Object> result = ScpDeliveryScheduleMatchHelper.verifyDraftSaloutStockBill(selectRows);
                    Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
                    Object message = result.get("message");
                    IFormView mainView = this.getView().getMainView();
                    if (salOutStockBillIds != null && !salOutStockBillIds.isEmpty()) {
                        evt.setCancel(true);
                        String title = ResManager.loadKDString("选择订单已存在暂存状态的发货单，请及时处理。", "", "", new Object[0]);
                        MessageBoxOptions messageBoxOptions = MessageBoxOptions.YesNo;
                        ConfirmTypes confirmTypes = ConfirmTypes.Default;
                        // The draft bill ids travel as the dialog's custom value in JSON and are
                        // read back in confirmCallBack under the verifydraftbillconfirm id.
                        this.getView().showConfirm(title, message.toString(),
                                messageBoxOptions, confirmTypes, new ConfirmCallBackListener("verifydraftbillconfirm",
                                        this), null, SerializationUtils.toJsonString(salOutStockBillIds));

                    } else if (!(Boolean) result.get("succed")) {
                        // A failed verdict without drafts is shown on the main view for 12000 ms,
                        // and sendFormAction pushes that notice to the client; with no main view
                        // or no message the click is still cancelled, just without a notice.
                        evt.setCancel(true);
                        if (mainView != null && message != null) {
                            mainView.showTipNotification(message.toString(), Integer.parseInt("12000"));
                            this.getView().sendFormAction(mainView);
                        }
                    }
                } else {
                    // Order numbers are listed in the dialog text, while the map keys, the order
                    // ids, go as the custom value for the agreeorder operation run in
                    // confirmCallBack.
                    String orderBillString = StringUtils.join(unConfirmOrderBillNoMap.values().toArray(new String[0]), ",");
                    String message = ResManager.loadKDString("订单编号如下：{0}", "", "", new Object[]{orderBillString});
                    this.getView().showConfirm(ResManager.loadKDString("以下匹配订单未确认，确认后才能发货。是否立即确认？",
                                    "", "", new Object[0]), message,
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("confirmOrderStatus",
                                    this), null, SerializationUtils.toJsonString(unConfirmOrderBillNoMap.keySet()));
                    evt.setCancel(true);
                }
            }
        } else if ("confirmmatch".equals(key)) {
            /*
             * 点击“确认”时，
             * 对比“本次安排匹配数量”与行上“本次安排数量”，
             * 若“匹配数量”的累计数大于“本次安排数量”，系统提示“匹配数量的累计值不能超过xxx”，不允许确认；
             * “本次安排数量”的累计值必须等于该行的“本次安排数量”，否则不允许确认。
             */
            List<DynamicObject> dynamicObjectSchedules = this.getScheduleAvailableData(MODIFYSCHEDULEENTITY);
            // entryentity2 is filled with a single row by openModifyMatchData, so these checks
            // stop a confirm when that entry is empty or when the selected-or-all rule yields more
            // than one row.
            if (dynamicObjectSchedules.isEmpty()) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请选择数据。", "", "", new Object[0]));
            } else if (dynamicObjectSchedules.size() > 1) {
                evt.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("修改匹配数据只能选择一行。",
                        "", "", new Object[0]));
            }
            if (dynamicObjectSchedules.size() == 1) {
                String matchOrderBasicQtyName = this.getModel().getProperty("matchorderbasicqty3").getDisplayName().getLocaleValue();
                String currencyBasicBasicQtyName = this.getModel().getProperty("currencydeliverbasicqty2").getDisplayName().getLocaleValue();
                DynamicObject dynamicObject = dynamicObjectSchedules.get(0);
                // The target for the check is the current quantity of the one schedule in
                // entryentity2, compared against the totals of all rows in entryentity3.
                BigDecimal currencybasicqty = dynamicObject.getBigDecimal("currencydeliverbasicqty2");
                DynamicObjectCollection dynamicObjectOrders = this.getModel().getEntryEntity(MODIFYORDERENTITY);
                BigDecimal totalMatchQty = BigDecimal.ZERO;
                BigDecimal totalAvailableQty = BigDecimal.ZERO;
                // Sums available and matched quantities over all order rows. The over-limit test
                // looks at the running match total before the current row is added, and a row that
                // trips it is skipped. Example with target 50 and matches 30, 30, 10: the totals
                // tested are 0, 30 and 60, so only the third row trips the message.
                for (DynamicObject order : dynamicObjectOrders) {
                    BigDecimal matchorderbasicqty = order.getBigDecimal("matchorderbasicqty3");
                    BigDecimal availableqty = order.getBigDecimal("availableqty3");
                    totalAvailableQty = totalAvailableQty.add(availableqty);
                    if (totalMatchQty.compareTo(currencybasicqty) > 0) {
                        evt.setCancel(true);
                        this.getView().showMessage(ResManager.loadKDString("{0}的累计值不能超过{1}。",
                                "", "", new Object[]{matchOrderBasicQtyName, currencyBasicBasicQtyName}));
                        continue;
                    }
                    totalMatchQty = totalMatchQty.add(matchorderbasicqty);
                }
                // Equality is demanded only when the order rows together offer more than the
                // target. Example with target 50: available 40 and matched 40 passes, while
                // available 60 and matched 40 is cancelled.
                if (totalAvailableQty.compareTo(currencybasicqty) > 0 && totalMatchQty.compareTo(currencybasicqty) != 0) {
                    evt.setCancel(true);
                    this.getView().showMessage(ResManager.loadKDString("{0}的累计值必须等于{1}。",
                            "", "", new Object[]{matchOrderBasicQtyName, currencyBasicBasicQtyName}));
                }
            }
        }
    }


    /**
     * Carries out the action of each button that passed beforeClick; every branch rebuilds the
     * panel it shows from the model and caches rather than editing rows in place.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        String key = ((Control) source).getKey();

        if ("matchorder".equals(key)) {
            // The schedule maps for the allocation and the entered quantities keyed by schedule
            // entry id are taken from the same filtered rows, so both describe the same schedules.
            List<Map<String, Object>> scheduleInfoMapList = new ArrayList<>(64);
            // 缓存各到货安排的本次安排数量
            Map<String, String> cacheMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : this.getScheduleAvailableData(ENTRYENTITY)) {
                BigDecimal availableqty = dynamicObject.getBigDecimal("currencydeliverbasicqty");
                if (availableqty.compareTo(BigDecimal.ZERO) > 0) {
                    // 缓存发货安排的时候，缓存的是页面上“本次安排数量”
                    scheduleInfoMapList.add(this.getScheduleDataMap(dynamicObject));
                    cacheMap.put(String.valueOf(dynamicObject.getLong(
                            "scheduleentryid")), availableqty.toPlainString());
                }
            }
            // Stored before matching so that going back to the preview shows what the user entered
            // instead of recomputing the default.
            this.putCurrencyDeliverBasicQtyMapCache(cacheMap);
            // An empty preset map sends every schedule through a fresh allocation in
            // openMatchOrderPanel.
            Map<Long, List<Map<String, Object>>> matchOrderInfoMap = new HashMap<>(16);
            this.openMatchOrderPanel(scheduleInfoMapList, matchOrderInfoMap);
        } else if ("modifymatch".equals(key)) {
            // Uses the grid's current row; beforeClick has already required exactly one selected
            // match row.
            int currentRowIndex = getModel().getEntryCurrentRowIndex(MATCHORDERENTITY);
            DynamicObject dynamicObject = getModel().getEntryRowEntity(MATCHORDERENTITY, currentRowIndex);
            if (dynamicObject != null) {
                Long scheduleentryid = dynamicObject.getLong("scheduleentryid1");
                DynamicObject scheduleData = null;
                // 先从选择的单据体查到行上的发货安排的到货安排id
                List<DynamicObject> selectRows = this.getSelectRows(ENTRYENTITY);
                // The search runs over the selected preview rows first and then over all preview
                // rows; if several rows carry the id, the last one found is used.
                for (DynamicObject scheduleSelect : selectRows) {
                    if (scheduleentryid.equals(scheduleSelect.getLong("scheduleentryid"))) {
                        scheduleData = scheduleSelect;
                    }
                }
                // 查询所有行中还是没有再扩大搜索全部单据体
                if (scheduleData == null) {
                    DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(ENTRYENTITY);
                    for (DynamicObject scheduleAll : dynamicObjectCollection) {
                        if (scheduleentryid.equals(scheduleAll.getLong("scheduleentryid"))) {
                            scheduleData = scheduleAll;
                        }
                    }
                }
                if (scheduleData != null) {
                    // The schedule map and its matched quantities keyed by order entry id are what
                    // openModifyMatchData needs to prefill entryentity2 and entryentity3; matches
                    // of other schedules are not passed.
                    Map<String, Object> matchScheduleInfoMap = this.getScheduleDataMap(scheduleData);
                    Map<Long, Map<String, Object>> orderMatchInfoMap = new HashMap<>(64);
                    Map<String, Object> orderMatchOrderInfo = null;
                    for (DynamicObject order : this.getModel().getEntryEntity(MATCHORDERENTITY)) {
                        if (scheduleentryid.equals(order.getLong("scheduleentryid1"))) {
                            orderMatchOrderInfo = new HashMap<>();
                            Long orderEntryId = order.getLong("orderentryid1");
                            orderMatchOrderInfo.put("matchorderbasicqty", order.getBigDecimal("matchorderbasicqty1"));
                            orderMatchOrderInfo.put("orderbillid", order.getLong("orderbillid1"));
                            orderMatchOrderInfo.put("orderentryid", order.getLong("orderentryid1"));
                            orderMatchInfoMap.put(orderEntryId, orderMatchOrderInfo);
                        }
                    }
                    this.openModifyMatchData(matchScheduleInfoMap, orderMatchInfoMap);
                }
            }
        } else if ("previewschedule".equals(key)) {
            // Claims made by this page are released, with the matched rows that hold them (so that
            // closing the page does not release them again), before it goes back to the preview. A
            // later "matchorder" then sees those quantities as available again.
            clearOrderMatchBasicQtyRedisCache();
            ((AbstractFormDataModel) this.getModel()).deleteEntryData(MATCHORDERENTITY);
            this.openSchedulePreviewPanel();
        } else if ("confirmdeliver".equals(key)) {
            // Recomputed with the same positive-quantity rule as beforeClick, so the rows
            // delivered are the rows that were validated.
            List<DynamicObject> selectRows = new ArrayList<>(64);
            for (DynamicObject dynamicObject : this.getScheduleAvailableData(MATCHORDERENTITY)) {
                BigDecimal availableqty = dynamicObject.getBigDecimal("matchorderbasicqty1");
                if (availableqty.compareTo(BigDecimal.ZERO) > 0) {
                    selectRows.add(dynamicObject);
                }
            }
            if (!selectRows.isEmpty()) {
                // The helper creates the out-stock bills from these rows; on success data holds
                // the ids of the new bills.
                Map<String, Object> deliverResult =
                        ScpDeliveryScheduleMatchHelper.executeScheduleMatchOrderDeliver(selectRows);
                Boolean success = (Boolean) deliverResult.get("succed");
                if (success) {
                    List<Object> data = (List<Object>) deliverResult.get("data");
                    if (data != null) {
                        // One bill opens in edit mode as a main tab; several open as a
                        // scp_saloutstock list filtered to their ids in the sub tab target.
                        if (data.size() == 1) {
                            BillShowParameter param = new BillShowParameter();
                            param.setPkId(data.get(0));
                            param.setBillStatus(BillOperationStatus.EDIT);
                            param.setBillTypeId("scp_saloutstock");
                            param.setFormId("scp_saloutstock");
                            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(param);
                        } else if (data.size() > 1) {
                            ListShowParameter param = new ListShowParameter();
                            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            param.getOpenStyle().setTargetKey("_submaintab_");
                            param.getListFilterParameter().getQFilters().add(new QFilter("id", "in", data));
                            param.setBillFormId("scp_saloutstock");
                            param.setCustomParam("isOpenNewTab", Boolean.TRUE);
                            this.getView().showForm(param);

                        }
                        // The page closes whenever data is present, which runs beforeClosed and so
                        // releases the schedule locks and this page's claims; an empty list closes
                        // the page without opening anything.
                        this.getView().close();
                    }
                } else {
                    // On failure the page stays open and the helper's message, when there is one,
                    // is shown for 8000 ms.
                    String message = (String) deliverResult.get("message");
                    if (message != null) {
                        this.getView().showTipNotification(message,
                                Integer.parseInt("8000"));
                    }
                }
            }
        } else if ("cancelmatch".equals(key)) {
            // Every row of entryentity1, including rows of schedules that found no order, is
            // handed back as already matched, so openMatchOrderPanel keeps those results and
            // matches afresh only schedules absent from entryentity1. The claim cache is left as
            // it is.
            List<Map<String, Object>> scheduleInfoMapList = new ArrayList<>(64);
            for (DynamicObject dynamicObject : this.getScheduleAvailableData(ENTRYENTITY)) {
                scheduleInfoMapList.add(this.getScheduleDataMap(dynamicObject));
            }
            Map<Long, List<Map<String, Object>>> matchOrderInfoMap = new HashMap<>(64);
            matchOrderInfoMap.putAll(this.getHaveMatchData(null));
            this.openMatchOrderPanel(scheduleInfoMapList, matchOrderInfoMap);
        } else if ("confirmmatch".equals(key)) {
            // The schedule list is rebuilt from the preview entry so that the match entry keeps
            // its layout by schedule after the edit.
            List<Map<String, Object>> scheduleInfoMapList = new ArrayList<>(64);
            for (DynamicObject dynamicObject : this.getScheduleAvailableData(ENTRYENTITY)) {
                scheduleInfoMapList.add(this.getScheduleDataMap(dynamicObject));
            }
            // scheduleentryid stays null unless the selected-or-all rows of entryentity2 come to
            // exactly one, which beforeClick has required.
            Long scheduleentryid = null;
            List<DynamicObject> dynamicObjectCollection = this.getScheduleAvailableData(MODIFYSCHEDULEENTITY);
            if (dynamicObjectCollection.size() == 1) {
                scheduleentryid = dynamicObjectCollection.get(0).getLong("scheduleentryid2");
            }
            Map<Long, List<Map<String, Object>>> matchOrderInfoMap = new HashMap<>(64);
            List<Map<String, Object>> orderMatchInfoList = new ArrayList<>(64);
            Map<String, Object> orderInfoMap;
            // Each edited order line's claim in the shared cache changes from what this schedule
            // held on the line to the quantity now entered in entryentity3, so the claims of other
            // schedules and pages stay. Lines set to 0 are left out of the match.
            for (DynamicObject dynamicObject : this.getModel().getEntryEntity(MODIFYORDERENTITY)) {
                BigDecimal matchOrderBasicQty = dynamicObject.getBigDecimal("matchorderbasicqty3");
                String orderEntryId = dynamicObject.getString("orderentryid3");
                String matchBasicQtyCache = this.getMatchBasicQtyCache(orderEntryId);
                // Example: the cache holds 50 for the line, of which this schedule held 30 in
                // entryentity1; the user now enters 20, so 50 - 30 + 20 = 40 is stored.
                BigDecimal cacheQty = BigDecimal.ZERO;
                if (matchBasicQtyCache != null) {
                    cacheQty = new BigDecimal(matchBasicQtyCache);
                }
                for (DynamicObject matched : this.getModel().getEntryEntity(MATCHORDERENTITY)) {
                    if (scheduleentryid.equals(matched.getLong("scheduleentryid1")) && orderEntryId.equals(matched.getString("orderentryid1"))) {
                        cacheQty = cacheQty.subtract(matched.getBigDecimal("matchorderbasicqty1"));
                    }
                }
                this.putMatchBasicQtyMapCache(orderEntryId, cacheQty.add(matchOrderBasicQty).toPlainString());
                // Only lines with a positive quantity become match rows, and their values are read
                // from entryentity3 under the unsuffixed keys that openMatchOrderPanel copies into
                // entryentity1.
                if (matchOrderBasicQty.compareTo(BigDecimal.ZERO) > 0) {
                    orderInfoMap = new HashMap<>();
                    orderInfoMap.put("availableqty", dynamicObject.getBigDecimal("availableqty3"));
                    orderInfoMap.put("orderbillno", dynamicObject.getString("orderbillno3"));
                    orderInfoMap.put("orderauditdate", dynamicObject.getString("orderauditdate3"));
                    orderInfoMap.put("orderseq", dynamicObject.getString("orderseq3"));
                    orderInfoMap.put("orderbillid", dynamicObject.getString("orderbillid3"));
                    orderInfoMap.put("orderentryid", dynamicObject.getString("orderentryid3"));
                    orderInfoMap.put("basicqty", dynamicObject.getBigDecimal("basicqty3"));
                    orderInfoMap.put("matchorderbasicqty", dynamicObject.getBigDecimal("matchorderbasicqty3"));
                    orderInfoMap.put("relateoutstockbaseqty", dynamicObject.getBigDecimal("relateoutstockbaseqty3"));
                    orderInfoMap.put("sumreceiptbaseqty", dynamicObject.getBigDecimal("sumreceiptbaseqty3"));
                    orderInfoMap.put("suminstockbaseqty", dynamicObject.getBigDecimal("suminstockbaseqty3"));
                    orderInfoMap.put("sumrefundbaseqty", dynamicObject.getBigDecimal("sumrefundbaseqty3"));
                    orderMatchInfoList.add(orderInfoMap);
                }
            }
            // The edited schedule's list goes in first, then the current rows of all other
            // schedules; getHaveMatchData leaves this schedule out, so its old rows do not come
            // back, and openMatchOrderPanel keeps every schedule present in the map as is.
            matchOrderInfoMap.put(scheduleentryid, orderMatchInfoList);
            matchOrderInfoMap.putAll(this.getHaveMatchData(scheduleentryid));
            this.openMatchOrderPanel(scheduleInfoMapList, matchOrderInfoMap);
        }
    }

    /**
     * Groups the rows of entryentity1 by schedule entry id into the same order maps the allocation
     * writes, skipping the schedule passed in. With null no id equals it, so all rows come back,
     * as cancelmatch needs.
     */
    private Map<Long, List<Map<String, Object>>> getHaveMatchData(Long scheduleentryid) {
        Map<Long, List<Map<String, Object>>> matchOrderInfoMap = new HashMap<>(64);
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity(MATCHORDERENTITY)) {
            Long matchScheduleEntryId = dynamicObject.getLong("scheduleentryid1");
            if (!matchScheduleEntryId.equals(scheduleentryid)) {
                List<Map<String, Object>> allStepList = matchOrderInfoMap.get(matchScheduleEntryId);
                // A list is started the first time a schedule is seen and put back after every
                // row, so the rows of one schedule keep their entry order.
                if (allStepList == null) {
                    allStepList = new ArrayList<>(64);
                }
                Map<String, Object> orderInfoMap = new HashMap<>();
                orderInfoMap.put("availableqty", dynamicObject.getBigDecimal("availableqty1"));
                orderInfoMap.put("orderbillno", dynamicObject.getString("orderbillno1"));
                orderInfoMap.put("orderauditdate", dynamicObject.getString("orderauditdate1"));
                orderInfoMap.put("orderseq", dynamicObject.getString("orderseq1"));
                orderInfoMap.put("orderbillid", dynamicObject.getString("orderbillid1"));
                orderInfoMap.put("orderentryid", dynamicObject.getString("orderentryid1"));
                orderInfoMap.put("basicqty", dynamicObject.getBigDecimal("basicqty1"));
                orderInfoMap.put("matchorderbasicqty", dynamicObject.getBigDecimal("matchorderbasicqty1"));
                orderInfoMap.put("relateoutstockbaseqty", dynamicObject.getBigDecimal("relateoutstockbaseqty1"));
                orderInfoMap.put("sumreceiptbaseqty", dynamicObject.getBigDecimal("sumreceiptbaseqty1"));
                orderInfoMap.put("suminstockbaseqty", dynamicObject.getBigDecimal("suminstockbaseqty1"));
                orderInfoMap.put("sumrefundbaseqty", dynamicObject.getBigDecimal("sumrefundbaseqty1"));
                allStepList.add(orderInfoMap);
                matchOrderInfoMap.put(matchScheduleEntryId, allStepList);
            }
        }
        return matchOrderInfoMap;
    }

    /**
     * Handles the two dialogs raised by beforeClick for confirmdeliver; any answer other than Yes
     * does nothing, and neither branch goes on to deliver.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("confirmOrderStatus".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String customValue = messageBoxClosedEvent.getCustomVaule();
                if (customValue != null) {
                    // agreeorder runs on scp_order for the ids carried by the dialog; a runtime
                    // failure is stored as warning data and not shown, so the next deliver click
                    // meets the unconfirmed-order check again.
                    Set<Long> unConfirmBillIds = (Set<Long>) SerializationUtils.fromJsonString(customValue, Set.class);
                    try {
                        OperationServiceHelper.executeOperate("agreeorder", "scp_order", unConfirmBillIds.toArray(new Long[0]), OperateOption.create());
                    } catch (RuntimeException runtimeException) {
                        SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
                    }
                }
            }
        } else if ("verifydraftbillconfirm".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String customValue = messageBoxClosedEvent.getCustomVaule();
                if (customValue != null) {
                    Set<Long> salOutStockBillIds = (Set<Long>) SerializationUtils.fromJsonString(customValue, Set.class);
                    // Opens the draft out-stock bills through the helper's show parameter so the
                    // user can deal with them before delivering.
                    this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(new ArrayList<>(salOutStockBillIds)));
                }
            }
        }
    }


    /**
     * Closing releases the locks on the schedule lines passed in and subtracts this page's matches
     * from the shared claims, so other pages can match those quantities again.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.clearScheduleEntryDataMutex();
        this.clearOrderMatchBasicQtyRedisCache();
    }

    /**
     * Page release repeats only the lock release; claims are given back only in beforeClosed and
     * when going back to the preview.
     */
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        this.clearScheduleEntryDataMutex();
    }

    /**
     * Reads the same JSON list of schedule entry ids that the preview loaded; without that
     * parameter there is nothing to release.
     */
    private void clearScheduleEntryDataMutex() {
        // 退出发货匹配页面时，取消选中的到货安排占用数据
        String entryIdsString = (String) this.getView().getFormShowParameter().getCustomParam("matchdeliverentryids");
        if (entryIdsString != null) {
            List<Long> entryIds = (List<Long>) SerializationUtils.fromJsonString(entryIdsString, List.class);
            ScpDeliverScheduleFormHelper.clearEntryLock(entryIds);
        }
    }


    /**
     * 清除缓存订单已关联待发货的数量
     */
    private void clearOrderMatchBasicQtyRedisCache() {
        // 从订单已匹配数量缓存中减去本页面匹配的数量
        DynamicObjectCollection matchOrderEntrys = this.getView().getModel().getEntryEntity(MATCHORDERENTITY);
        // Each match row's quantity is subtracted from its order line's cached claim and the
        // result is floored at zero. Example: cache 40 and row 30 gives 10; cache 20 and row 30
        // gives 0. An order line matched under several schedules is reduced once per row.
        for (DynamicObject row : matchOrderEntrys) {
            String orderEntryId = row.getString("orderentryid" + MATCHORDERSUFFIX);
            if (orderEntryId != null) {
                String matchBasicQtyCache = this.getMatchBasicQtyCache(orderEntryId);
                BigDecimal cacheQty = BigDecimal.ZERO;
                if (matchBasicQtyCache != null) {
                    cacheQty = new BigDecimal(matchBasicQtyCache);
                }
                BigDecimal matchOrderBasicQty = row.getBigDecimal("matchorderbasicqty" + MATCHORDERSUFFIX);
                cacheQty = cacheQty.subtract(matchOrderBasicQty);
                this.putMatchBasicQtyMapCache(orderEntryId, cacheQty.compareTo(BigDecimal.ZERO) > 0 ?
                        cacheQty.toPlainString() : BigDecimal.ZERO.toPlainString());
            }
        }
    }

    /**
     * Each call replaces the stored value; callers read the old claim, work out the new total
     * themselves and write it back.
     */
    private void putMatchBasicQtyMapCache(String orderEntryId, String basicQtyParam) {
        orderHaveMatchCache.put(orderEntryId, basicQtyParam);
    }

    private String getMatchBasicQtyCache(String orderEntryId) {
        return orderHaveMatchCache.get(orderEntryId, String.class);
    }

    /**
     * Schedule entry id to entered quantity is kept as JSON in the page cache, so it lives only as
     * long as this page.
     */
    private void putCurrencyDeliverBasicQtyMapCache(Map<String, String> currencyDeliverBasicQtyMap) {
        this.getPageCache().put(CURRENCYDELIVERBASICQTYCACHE, SerializationUtils.toJsonString(currencyDeliverBasicQtyMap));
    }

    /**
     * A missing value gives an empty map, and a value that fails to parse is stored as warning
     * data and also gives an empty map, so the preview falls back to the computed available
     * quantities.
     */
    private Map<String, String> getCurrencyDeliverBasicQtyMapCache() {
        String cacheString = this.getPageCache().get(CURRENCYDELIVERBASICQTYCACHE);
        Map<String, String> cacheMap = new HashMap<>();
        try {
            if (cacheString != null) {
                cacheMap.putAll((Map<String, String>) SerializationUtils.fromJsonString(cacheString, Map.class));
            }
        } catch (RuntimeException runtimeException) {
            SRMStoreExceptionTraceHelper.saveWarnData(runtimeException);
        }
        return cacheMap;
    }

    /**
     * 获取用户选择数据，如果没有选择数据，获取所有数据
     *
     * @return 数据
     */
    private List<DynamicObject> getScheduleAvailableData(String entryNumber) {
        // A new list is built on each call, holding the selected rows or, when none are selected,
        // every row of the entry.
        List<DynamicObject> selectRows = new ArrayList<>(16);
        // 优先取选中数据
        selectRows.addAll(this.getSelectRows(entryNumber));
        if (selectRows.isEmpty()) {
            selectRows.addAll(this.getModel().getEntryEntity(entryNumber));
        }
        return selectRows;
    }


    /**
     * Maps the grid's selected indexes to model rows in the order the grid returns them; an empty
     * selection gives an empty list.
     */
    private List<DynamicObject> getSelectRows(final String entryNumber) {
        EntryGrid entryGrid = getView().getControl(entryNumber);
        int[] rowIndexs = entryGrid.getSelectRows();
        final List<DynamicObject> selectRows = new ArrayList<>(156);
        for (int rowIndex : rowIndexs) {
            DynamicObject entryRow = this.getView().getModel().getEntryRowEntity(entryNumber, rowIndex);
            selectRows.add(entryRow);
        }
        return selectRows;
    }


    /**
     * Rebuilds entryentity from the helper's data set for the ids in the show parameter. Each row
     * gets an available quantity and a current quantity, taken from the page cache or else equal
     * to the available one; the entry is then replaced in one batch and the preview panel shown.
     */
    private void openSchedulePreviewPanel() {
        String entryIdsString = (String) this.getView().getFormShowParameter().getCustomParam("matchdeliverentryids");
        if (entryIdsString != null) {
            List<Long> entryIds = (List<Long>) SerializationUtils.fromJsonString(entryIdsString, List.class);
            TableValueSetter tableValueSetter = new TableValueSetter();
            // The property names of entryentity decide which data set columns are copied into it.
            DataEntityPropertyCollection dataEntityProperties = this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType().getProperties();
            for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
                this.ENTRYENTITYFIELDS.add(dataEntityProperty.getName());
            }
            // The quantity helper takes the ids as strings, and its result is keyed the same way,
            // which is why the lookup below uses the row's scheduleentryid string.
            List<String> dsEntryIds = new ArrayList<>(entryIds.size());
            entryIds.forEach(row -> {
                dsEntryIds.add(row.toString());
            });
            Map<String, BigDecimal> availableQtyMap = ScpDeliveryScheduleMatchHelper.getSalOutAvailableQtyMap(dsEntryIds);
            Map<String, String> cacheMap = this.getCurrencyDeliverBasicQtyMapCache();
            int rowIndex = 0;
            try (DataSet dataSet = ScpDeliveryScheduleMatchHelper.getScheduleDeliverData(entryIds)) {
                String[] fieldNames = dataSet.getRowMeta().getFieldNames();
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    String entryid = row.getString("scheduleentryid");
                    // 如果为空或者为0，以到货安排上的可发数量为准
                    BigDecimal availableQty = availableQtyMap.get(entryid);
                    BigDecimal promisebasicqty = row.getBigDecimal("promisebasicqty");
                    // Example with a promised quantity of 100: a map value of null or 0 gives 100,
                    // 120 gives 100, 30 gives 70. A negative value meets none of the branches and
                    // stays as it is.
                    if (availableQty == null || availableQty.compareTo(BigDecimal.ZERO) == 0) {
                        availableQty = promisebasicqty;
                    } else if (availableQty.compareTo(promisebasicqty) > 0) {
                        availableQty = promisebasicqty;
                    } else if (availableQty.compareTo(BigDecimal.ZERO) > 0
                            && availableQty.compareTo(promisebasicqty) <= 0) {
                        availableQty = promisebasicqty.subtract(availableQty);
                    }
                    // Only columns that also exist in entryentity are copied, and rows are
                    // numbered in data set order.
                    for (String key : fieldNames) {
                        if (this.ENTRYENTITYFIELDS.contains(key)) {
                            tableValueSetter.set(key, row.get(key), rowIndex);
                        }
                    }
                    // A quantity cached by an earlier matchorder click wins over the computed one,
                    // so coming back from the match panel keeps the user's figures.
                    BigDecimal currencyBasicQty = null;
                    String cacheDeliverBasicQty = cacheMap.get(entryid);
                    if (cacheDeliverBasicQty != null) {
                        currencyBasicQty = new BigDecimal(cacheDeliverBasicQty);
                    }
                    if (currencyBasicQty == null) {
                        currencyBasicQty = availableQty;
                    }
                    // Both quantities are written when either field exists in the entry.
                    if (this.ENTRYENTITYFIELDS.contains("availableqty")
                            || this.ENTRYENTITYFIELDS.contains("currencydeliverbasicqty")) {
                        tableValueSetter.set("availableqty", availableQty, rowIndex);
                        tableValueSetter.set("currencydeliverbasicqty", currencyBasicQty, rowIndex);
                    }
                    rowIndex++;

                }
            }
            // Old rows are deleted before the batch insert, so the entry holds exactly the rows of
            // the data set.
            AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
            abstractFormDataModel.deleteEntryData(ENTRYENTITY);
            abstractFormDataModel.beginInit();
            abstractFormDataModel.batchCreateNewEntryRow(ENTRYENTITY, tableValueSetter);
            abstractFormDataModel.endInit();
        }
        // All eight panel parts are hidden and then the preview ones are shown; the other open
        // methods do the same hide-all first, so only one panel shows at a time.
        this.getView().updateView(ENTRYENTITY);
        this.getView().setVisible(Boolean.FALSE,
                new String[]{"preview_image", "preview_imaged", "matchorder_image", "matchorder_imaged",
                        "fs_previewschdule", "fs_matchorderinfo", "fs_modifymatchdata", "fs_matchdeliverbar"});
        this.getView().setVisible(Boolean.TRUE,
                new String[]{"fs_matchdeliverbar", "fs_previewschdule", "preview_imaged", "matchorder_image"});
    }

    /**
     * Fills entryentity1 with a row per schedule and matched order line. Schedules found in the
     * preset map keep those rows; the rest are matched greedily against the queried order lines in
     * query order, each line giving at most what remains after the shared claims and each schedule
     * taking at most its current quantity. The claim of every order line visited is written back
     * to the shared cache.
     */
    private void openMatchOrderPanel(List<Map<String, Object>> scheduleInfoMapList,
                                     Map<Long, List<Map<String, Object>>> matchOrderInfoParamMap) {
        // 已带入匹配数据的到货安排不再重新匹配订单
        List<Long> matchDoneOrderIds = new ArrayList<>(64);
        scheduleInfoMapList.forEach(row -> {
            Long scheduleEntryId = (Long) row.get("scheduleentryid");
            if (matchOrderInfoParamMap.containsKey(scheduleEntryId)) {
                matchDoneOrderIds.add(scheduleEntryId);
            }
        });
        // Holds each schedule still to be matched in schedule order, so earlier schedules are
        // served first from every order line.
        Map<Long, DeliverScheduleMatchOrderInfo> deliverScheduleMatchOrderInfoMap = new LinkedHashMap<>(64);
        // key为发货安排id，value为发货安排的匹配数量，如果满足全数匹配该发货安排，则不再循环取匹配订单
        Map<Long, BigDecimal> scheduleEntryQtyMap = new HashMap<>(64);
        Map<String, String> matchFilterFieldMap = this.getMatchFilterFieldMap();
        Map<Long, List<Map<String, Object>>> matchOrderInfoMap = new LinkedHashMap<>(matchOrderInfoParamMap);
        for (Map<String, Object> data : scheduleInfoMapList) {
            Long scheduleentryid = (Long) data.get("scheduleentryid");
            if (!matchDoneOrderIds.contains(scheduleentryid)) {
                // A key field that the filter map leaves out is set to 0 both here and for each
                // order line, so it cannot make two keys differ.
                Long org = 0L;
                if (matchFilterFieldMap.containsKey("org")) {
                    org = (Long) data.get("org");
                }
                Long supplier = 0L;
                if (matchFilterFieldMap.containsKey("supplier")) {
                    supplier = (Long) data.get("supplier");
                }
                Long material = 0L;
                if (matchFilterFieldMap.containsKey("material")) {
                    material = (Long) data.get("material");
                }
                Long basicunit = 0L;
                if (matchFilterFieldMap.containsKey("basicunit")) {
                    basicunit = (Long) data.get("basicunit");
                }
                Long entryrcvorg = 0L;
                if (matchFilterFieldMap.containsKey("entryrcvorg")) {
                    entryrcvorg = (Long) data.get("entryrcvorg");
                }
                DeliverScheduleMatchOrderInfo scheduleMatchOrderInfo = new DeliverScheduleMatchOrderInfo(org, supplier, material, basicunit, entryrcvorg);
                deliverScheduleMatchOrderInfoMap.put(scheduleentryid, scheduleMatchOrderInfo);
                // The allocation target is the current quantity entered in the preview, not the
                // promised quantity.
                BigDecimal promisebasicqty = (BigDecimal) data.get("currencydeliverbasicqty");
                scheduleEntryQtyMap.put(scheduleentryid, promisebasicqty);
            }
        }
        // key为发货安排id，value为发货安排的已经匹配的数量
        Map<Long, BigDecimal> scheduleEntryMatchQtyMap = new HashMap<>(1024);
        List<Map<String, Object>> orderInfoMatchMap = null;
        Map<String, Object> OrderInfoMap = null;
        // One query covers all schedules and can return lines that fit no single schedule; the key
        // comparison below sorts those out.
        List<DynamicObject> jointBills = this.queryOrderCollectionData(scheduleInfoMapList, matchFilterFieldMap);
        Iterator<DynamicObject> orderBillDataSet = jointBills.iterator();
        // 按订单分录获取可用基本数量
        Map<String, String> customParamMap = new HashMap<>(16);
        customParamMap.put("tgtbilltype", "scp_saloutstock");
        customParamMap.put("valueproperty", "relateoutstockbaseqty");
        customParamMap.put("keyField", "orderbillid");
        customParamMap.put("jointChannelField", "jointdatachannelid");
        // Available quantity per order entry id, computed by the helper from the order rows and
        // the parameters above, which name scp_saloutstock as target bill type and
        // relateoutstockbaseqty as value property.
        Map<Long, BigDecimal> orderAvailableBasicQty = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(jointBills, customParamMap);

        // 遍历匹配订单需要更新统计缓存的已经匹配的数量
        Map<String, Object> logMap = new HashMap<>(8);
        Map<String, Map<String, Object>> logDetailMap = new HashMap<>(8);
        while (orderBillDataSet.hasNext()) {
            DynamicObject row = orderBillDataSet.next();
            Long org = 0L;
            if (matchFilterFieldMap.containsKey("org")) {
                org = row.getLong("org");
            }
            Long supplier = 0L;
            if (matchFilterFieldMap.containsKey("supplier")) {
                supplier = row.getLong("supplier");
            }
            Long material = 0L;
            if (matchFilterFieldMap.containsKey("material")) {
                material = row.getLong("material");
            }
            Long basicunit = 0L;
            if (matchFilterFieldMap.containsKey("basicunit")) {
                basicunit = row.getLong("basicunit");
            }
            Long entryrcvorg = 0L;
            if (matchFilterFieldMap.containsKey("entryrcvorg")) {
                entryrcvorg = row.getLong("entryrcvorg");
            }
            // 根据订单数据域的缓存，如果之前已经匹配过数据，则需要把可匹配的数量减去已经匹配的数量
            BigDecimal orderRowAvailableQty = BigDecimal.ZERO;
            Long entryId = row.getLong("orderentryid");
            // Lines missing from the helper's result offer nothing.
            orderRowAvailableQty = orderAvailableBasicQty.getOrDefault(entryId, BigDecimal.ZERO);
            BigDecimal orderHaveMatchQty = BigDecimal.ZERO;
            String orderEntryId = row.getString("orderentryid");
            // The shared claim is read once per line and then grown locally as schedules take from
            // it.
            String haveMatchBasicQtyCache = this.getMatchBasicQtyCache(orderEntryId);
            if (haveMatchBasicQtyCache != null) {
                orderHaveMatchQty = new BigDecimal(haveMatchBasicQtyCache);
            }
            logMap.put(orderEntryId, orderHaveMatchQty);
            // 如果发货安排全部满足匹配数量，则跳出循环
            boolean anyNotFullMatch = scheduleEntryQtyMap.entrySet().stream().anyMatch(k -> {
                BigDecimal fullMatchQty = scheduleEntryMatchQtyMap.get(k.getKey());
                return fullMatchQty == null || fullMatchQty.compareTo(k.getValue()) < 0;
            });
            // With no schedule left to fill, as when every schedule was preset, the loop ends at
            // the first line and writes no claims.
            if (!anyNotFullMatch) {
                break;
            }
            // 计算匹配关系开始
            DeliverScheduleMatchOrderInfo scheduleMatchOrderInfo = new DeliverScheduleMatchOrderInfo(org, supplier, material, basicunit, entryrcvorg);
            // 找匹配需求,看当前的到货安排是否有未达成匹配的数量,如果满足了则跳过该发货安排，再循环寻找其他发货安排
            BigDecimal orderRowMatchAvailableQty = null;
            // Schedules are visited in insertion order, and only those whose key equals this order
            // line's key take from it.
            for (Map.Entry<Long, DeliverScheduleMatchOrderInfo> entry : deliverScheduleMatchOrderInfoMap.entrySet()) {
                if (entry.getValue().equals(scheduleMatchOrderInfo)) {
                    Long scheduleentryid = entry.getKey();
                    // 本次发运数量
                    BigDecimal promiseBasicQty = scheduleEntryQtyMap.get(scheduleentryid);
                    // 已分配数量
                    BigDecimal haveMatchQty = scheduleEntryMatchQtyMap.get(scheduleentryid);
                    if (haveMatchQty == null) {
                        haveMatchQty = BigDecimal.ZERO;
                    }
                    orderInfoMatchMap = matchOrderInfoMap.get(scheduleentryid);
                    if (orderInfoMatchMap == null) {
                        orderInfoMatchMap = new ArrayList<>(64);
                    }
                    // Recomputed for each schedule from the locally grown claim, so later
                    // schedules see what earlier ones took from the same line.
                    orderRowMatchAvailableQty = orderRowAvailableQty.subtract(orderHaveMatchQty);
                    // 输出匹配日志
                    Map<String, Object> logDetailMapLog = new HashMap<>(8);
                    logDetailMapLog.put("promiseBasicQty", promiseBasicQty);
                    logDetailMapLog.put("haveMatchQty", haveMatchQty);
                    logDetailMapLog.put("orderHaveMatchQty", orderHaveMatchQty);
                    logDetailMapLog.put("orderRowAvailableQty", orderRowMatchAvailableQty);

                    if (orderRowMatchAvailableQty.compareTo(BigDecimal.ZERO) > 0
                            && promiseBasicQty.compareTo(haveMatchQty) > 0) {
                        BigDecimal matchOrderQty = BigDecimal.ZERO;
                        // Takes the smaller of the schedule's remaining need and the line's
                        // remainder. Example: a line offers 50 with 10 claimed; schedule A needs
                        // 30 and gets 30, schedule B needs 20 and gets the last 10, the claim
                        // reaches 50 and the line is finished.
                        if (haveMatchQty.add(orderRowMatchAvailableQty).compareTo(promiseBasicQty) > 0) {
                            matchOrderQty = promiseBasicQty.subtract(haveMatchQty);
                        } else {
                            matchOrderQty = orderRowMatchAvailableQty;
                        }
                        OrderInfoMap = new HashMap<>(64);
                        OrderInfoMap.put("availableqty", matchOrderQty);
                        OrderInfoMap.put("orderbillno", row.getString("orderbillno"));
                        // Order values come from the query row; the availableqty key above is set
                        // to the matched quantity, so the match row shows what this pairing takes.
                        OrderInfoMap.put("orderauditdate", row.getDate("orderauditdate"));
                        OrderInfoMap.put("orderseq", row.getInt("orderseq"));
                        OrderInfoMap.put("orderbillid", row.getString("orderbillid"));
                        OrderInfoMap.put("unit", row.getLong("unit"));
                        OrderInfoMap.put("orderentryid", row.getString("orderentryid"));
                        OrderInfoMap.put("qty", row.getBigDecimal("qty"));
                        OrderInfoMap.put("basicqty", row.getBigDecimal("basicqty"));
                        OrderInfoMap.put("relateoutstockbaseqty", row.getBigDecimal("relateoutstockbaseqty"));
                        OrderInfoMap.put("sumreceiptbaseqty", row.getBigDecimal("sumreceiptbaseqty"));
                        OrderInfoMap.put("suminstockbaseqty", row.getBigDecimal("suminstockbaseqty"));
                        OrderInfoMap.put("sumrefundbaseqty", row.getBigDecimal("sumrefundbaseqty"));
                        // 订单匹配数量
                        OrderInfoMap.put("matchorderbasicqty", matchOrderQty);
                        haveMatchQty = haveMatchQty.add(matchOrderQty);
                        orderHaveMatchQty = orderHaveMatchQty.add(matchOrderQty);
                        scheduleEntryMatchQtyMap.put(scheduleentryid, haveMatchQty);
                        orderInfoMatchMap.add(OrderInfoMap);
                        matchOrderInfoMap.put(scheduleentryid, orderInfoMatchMap);
                    }
                    // 输出匹配日志
                    logDetailMapLog.put("orderHaveMatchQtyNew", orderHaveMatchQty);
                    logDetailMapLog.put("haveMatchQtyNew", haveMatchQty);
                    logDetailMap.put(String.valueOf(scheduleentryid), logDetailMapLog);
                    // 当前订单已经没有可用的数量了
                    if (orderRowAvailableQty.compareTo(orderHaveMatchQty) <= 0) {
                        break;
                    }
                }
            }
            // 设置订单已匹配数量缓存
            this.putMatchBasicQtyMapCache(orderEntryId, orderHaveMatchQty.toPlainString());
        }
        // Logs the claims read per order line and then the allocation details; logDetailMap is
        // keyed by schedule, so a later line's entry replaces an earlier one for the same
        // schedule.
        if (log.isInfoEnabled()) {
            log.info("haveMatchBasicQtyCache# logMap={}", JSON.toJSONString(logMap));
        }
        if (log.isInfoEnabled()) {
            log.info("haveMatchBasicQtyCache# logMap={}", JSON.toJSONString(logDetailMap));
        }
        DataEntityPropertyCollection dataEntityProperties = this.getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            this.ENTRYENTITYFIELDS.add(dataEntityProperty.getName());
        }
        DataEntityPropertyCollection dataEntityProperties1 = this.getModel().getEntryEntity(MATCHORDERENTITY).getDynamicObjectType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties1) {
            this.MATCHORDERENTITYFIELDS.add(dataEntityProperty.getName());
        }
        int rowIndex = 0;
        TableValueSetter tableValueSetter = new TableValueSetter();
        // Rows are built by schedule: each match adds a row with the schedule's fields and then
        // the order's fields, both under suffix 1; a schedule without matches gets one row with
        // schedule fields only, so it still appears.
        for (Map<String, Object> scheduleEntry : scheduleInfoMapList) {
            Long scheduleentryid = (Long) scheduleEntry.get("scheduleentryid");
            List<Map<String, Object>> orderInfoMapList = matchOrderInfoMap.get(scheduleentryid);
            if (orderInfoMapList != null) {
                for (Map<String, Object> orderInfoMap : orderInfoMapList) {
                    for (String key : this.ENTRYENTITYFIELDS) {
                        String proKey = key + MATCHORDERSUFFIX;
                        if (this.MATCHORDERENTITYFIELDS.contains(proKey)) {
                            tableValueSetter.set(proKey, scheduleEntry.get(key), rowIndex);
                        }
                    }
                    for (Map.Entry<String, Object> entry : orderInfoMap.entrySet()) {
                        String proKey = entry.getKey() + MATCHORDERSUFFIX;
                        if (this.MATCHORDERENTITYFIELDS.contains(proKey)) {
                            tableValueSetter.set(proKey, entry.getValue(), rowIndex);
                        }
                    }
                    rowIndex++;
                }
            } else {
                for (String key : this.ENTRYENTITYFIELDS) {
                    String proKey = key + MATCHORDERSUFFIX;
                    if (this.MATCHORDERENTITYFIELDS.contains(proKey)) {
                        tableValueSetter.set(proKey, scheduleEntry.get(key), rowIndex);
                    }
                }
                rowIndex++;
            }
        }
        // The entry is replaced in one batch, which drops the rows shown before this call.
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        abstractFormDataModel.deleteEntryData(MATCHORDERENTITY);
        abstractFormDataModel.beginInit();
        abstractFormDataModel.batchCreateNewEntryRow(MATCHORDERENTITY, tableValueSetter);
        abstractFormDataModel.endInit();
        this.getView().updateView(MATCHORDERENTITY);
        // Switches to the match panel: the bar, the match section and the images that mark the
        // match step.
        this.getView().setVisible(Boolean.FALSE,
                new String[]{"preview_image", "preview_imaged", "matchorder_image", "matchorder_imaged",
                        "fs_previewschdule", "fs_matchorderinfo", "fs_modifymatchdata", "fs_matchdeliverbar"});

        this.getView().setVisible(Boolean.TRUE,
                new String[]{"fs_matchdeliverbar", "preview_image", "matchorder_imaged", "fs_matchorderinfo"});
    }

    /**
     * Shows one schedule in entryentity2 and, in entryentity3, each order line fitting its key
     * that still offers a positive quantity, with this schedule's earlier match prefilled. If the
     * order query finds nothing, the method returns after filling entryentity2 and before
     * entryentity3 or the panels change.
     */
    private void openModifyMatchData(Map<String, Object> matchScheduleInfoMap,
                                     Map<Long, Map<String, Object>> orderMatchDataInfoMap) {
        DataEntityPropertyCollection dataEntityProperties3 = this.getModel().getEntryEntity(MODIFYORDERENTITY).getDynamicObjectType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties3) {
            this.MODIFYORDERENTITYFIELDS.add(dataEntityProperty.getName());
        }
        Map<String, String> matchFilterFieldMap = this.getMatchFilterFieldMap();
        AbstractFormDataModel abstractFormDataModel = (AbstractFormDataModel) this.getModel();
        DataEntityPropertyCollection dataEntityProperties2 = abstractFormDataModel.getEntryEntity(MODIFYSCHEDULEENTITY).getDynamicObjectType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties2) {
            this.MODIFYSCHEDULESUFFIXFIELDS.add(dataEntityProperty.getName());
        }
        TableValueSetter tableValueSetter = new TableValueSetter();
        int rowIndex = 0;
        // Schedule map keys become entryentity2 fields with suffix 2 in row 0; rowIndex is still 0
        // when the order rows start below.
        for (Map.Entry<String, Object> entry : matchScheduleInfoMap.entrySet()) {
            Object entryValue = entry.getValue();
            Object entryKey = entry.getKey();
            String proKey = entryKey + MODIFYSCHEDULESUFFIX;
            if (this.MODIFYSCHEDULESUFFIXFIELDS.contains(proKey)) {
                tableValueSetter.set(proKey, entryValue, rowIndex);
            }
        }
        abstractFormDataModel.deleteEntryData(MODIFYSCHEDULEENTITY);
        abstractFormDataModel.beginInit();
        abstractFormDataModel.batchCreateNewEntryRow(MODIFYSCHEDULEENTITY, tableValueSetter);
        abstractFormDataModel.endInit();
        this.getView().updateView(MODIFYSCHEDULEENTITY);
        List<Map<String, Object>> matchScheduleInfoMapList = new ArrayList<>(1);
        matchScheduleInfoMapList.add(matchScheduleInfoMap);
        // The same query as the allocation, narrowed to the key values of this one schedule.
        List<DynamicObject> jointBills = this.queryOrderCollectionData(matchScheduleInfoMapList, matchFilterFieldMap);
        Iterator<DynamicObject> orderBillDataSet = jointBills.iterator();
        // 按订单分录获取可用基本数量
        Map<String, String> customParamMap = new HashMap<>(16);
        customParamMap.put("tgtbilltype", "scp_saloutstock");
        customParamMap.put("keyField", "orderbillid");
        customParamMap.put("valueproperty", "relateoutstockbaseqty");
        customParamMap.put("jointChannelField", "jointdatachannelid");
        Map<Long, BigDecimal> orderAvailableBasicQty = OrderAvailableStockQtyHelper.assembleOrderAvailableBasicCustomQty(jointBills, customParamMap);
        TableValueSetter tableValueSetterOrder = new TableValueSetter();
        Collection<String> dataFields = new HashSet<>(1024);
        if (jointBills.isEmpty()) {
            return;
        }
        // Field names to copy are read from the type of the first order row.
        DataEntityPropertyCollection dataEntityProperties = jointBills.get(0).getDynamicObjectType().getProperties();
        for (IDataEntityProperty dataEntityProperty : dataEntityProperties) {
            dataFields.add(dataEntityProperty.getName());
        }
        while (orderBillDataSet.hasNext()) {
            DynamicObject row = orderBillDataSet.next();
            // 根据订单数据域的缓存，如果之前已经匹配过数据，则需要把可匹配的数量减去已经匹配的数量
            BigDecimal orderRowAvailableQty = BigDecimal.ZERO;
            Long entryId = row.getLong("orderentryid");
            orderRowAvailableQty = orderAvailableBasicQty.getOrDefault(entryId, BigDecimal.ZERO);
            // orderMatchDataInfoMap is keyed by Long, so the id is read as a Long to find this
            // schedule's earlier match.
            Long orderEntryId = row.getLong("orderentryid");
            // Lines with nothing left before claims are subtracted are left out of entryentity3.
            if (orderRowAvailableQty.compareTo(BigDecimal.ZERO) > 0) {
                for (String key : dataFields) {
                    String proKey = key + MODIFYORDERSUFFIX;
                    if (this.MODIFYORDERENTITYFIELDS.contains(proKey)) {
                        tableValueSetterOrder.set(proKey, row.get(key), rowIndex);
                    }
                }
                // A line already matched to this schedule shows its matched quantity. For every
                // line, what the shared cache says is claimed by others (excluding this
                // schedule's own match) is subtracted from availability.
                Map<String, Object> orderMatchInfoMap = orderMatchDataInfoMap.get(orderEntryId);
                BigDecimal claimedQty = BigDecimal.ZERO;
                String haveMatchBasicQtyCache = this.getMatchBasicQtyCache(String.valueOf(orderEntryId));
                if (haveMatchBasicQtyCache != null) {
                    claimedQty = new BigDecimal(haveMatchBasicQtyCache);
                }
                // Example: a line offers 100, the cache holds 70, and this schedule took 30;
                // others claim 40, so the row shows 30 matched and 60 available.
                if (orderMatchInfoMap != null) {
                    tableValueSetterOrder.set("matchorderbasicqty3", orderMatchInfoMap.get("matchorderbasicqty"), rowIndex);
                    claimedQty = claimedQty.subtract((BigDecimal) orderMatchInfoMap.get("matchorderbasicqty"));
                }
                // A remainder of zero or less leaves availability unchanged.
                if (claimedQty.compareTo(BigDecimal.ZERO) > 0) {
                    orderRowAvailableQty = orderRowAvailableQty.subtract(claimedQty);
                }
                tableValueSetterOrder.set("availableqty3", orderRowAvailableQty, rowIndex);
                rowIndex++;
            }
        }
        abstractFormDataModel.deleteEntryData(MODIFYORDERENTITY);
        abstractFormDataModel.beginInit();
        abstractFormDataModel.batchCreateNewEntryRow(MODIFYORDERENTITY, tableValueSetterOrder);
        abstractFormDataModel.endInit();
        this.getView().updateView(MODIFYORDERENTITY);
        // Switches to the modify panel, the only part left visible.
        this.getView().setVisible(Boolean.FALSE,
                new String[]{"preview_image", "preview_imaged", "matchorder_image", "matchorder_imaged",
                        "fs_previewschdule", "fs_matchorderinfo", "fs_modifymatchdata", "fs_matchdeliverbar"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"fs_modifymatchdata"});
    }

    /**
     * Flattens a preview row into the keys used everywhere else, with base data references reduced
     * to their ids, so the keys line up with getMatchFilterFieldMap and with the suffixed field
     * names of the other entries.
     */
    private Map<String, Object> getScheduleDataMap(DynamicObject scheduleData) {
        Map<String, Object> matchScheduleInfoMap = new HashMap<>(64);
        matchScheduleInfoMap.put("org", scheduleData.getLong("org.id"));
        matchScheduleInfoMap.put("billno", scheduleData.getString("billno"));
        matchScheduleInfoMap.put("supplier", scheduleData.getLong("supplier.id"));
        matchScheduleInfoMap.put("material", scheduleData.getLong("material.id"));
        matchScheduleInfoMap.put("unit", scheduleData.getLong("unit.id"));
        matchScheduleInfoMap.put("basicunit", scheduleData.getLong("basicunit.id"));
        matchScheduleInfoMap.put("promiseqty", scheduleData.getBigDecimal("promiseqty"));
        matchScheduleInfoMap.put("promisebasicqty", scheduleData.getBigDecimal("promisebasicqty"));
        matchScheduleInfoMap.put("availableqty", scheduleData.getBigDecimal("availableqty"));
        matchScheduleInfoMap.put("currencydeliverbasicqty", scheduleData.getBigDecimal("currencydeliverbasicqty"));
        matchScheduleInfoMap.put("entryrcvorg", scheduleData.getLong("entryrcvorg.id"));
        matchScheduleInfoMap.put("warehouse", scheduleData.getLong("warehouse.id"));
        matchScheduleInfoMap.put("deliaddr", scheduleData.getString("deliaddr"));
        matchScheduleInfoMap.put("deliverydate", scheduleData.getDate("deliverydate"));
        matchScheduleInfoMap.put("promisedate", scheduleData.getDate("promisedate"));
        matchScheduleInfoMap.put("estimateddeliverydate", scheduleData.getDate("estimateddeliverydate"));
        matchScheduleInfoMap.put("schedulebillid", scheduleData.getLong("schedulebillid"));
        matchScheduleInfoMap.put("scheduleentryid", scheduleData.getLong("scheduleentryid"));
        return matchScheduleInfoMap;
    }


    /**
     * Builds the order filter from the schedule maps: each key mapped by getMatchFilterFieldMap
     * becomes an in-list on its order field with the values of all schedules, duplicates included.
     * Fields are filtered independently, so a line may match values taken from different
     * schedules, and callers compare full keys afterwards.
     */
    private List<DynamicObject> queryOrderCollectionData(List<Map<String, Object>> matchScheduleInfoMaps, Map<String, String> matchFilterFieldMap) {
        Map<String, List<Object>> orderFilterMap = new HashMap<>(16);
        // Starts from an always-true condition so the and calls below have something to extend,
        // even with no schedule at all.
        QFilter qFilter = QFilter.of("1=1");
        for (Map<String, Object> matchScheduleInfoMap : matchScheduleInfoMaps) {
            for (Map.Entry<String, Object> entry : matchScheduleInfoMap.entrySet()) {
                Object filterValue = entry.getValue();
                String entryKey = entry.getKey();
                String orderFilterKey = matchFilterFieldMap.get(entryKey);
                if (orderFilterKey != null) {
                    List<Object> objects = orderFilterMap.get(orderFilterKey);
                    if (objects == null) {
                        objects = new ArrayList<>();
                        objects.add(filterValue);
                    } else {
                        objects.add(filterValue);
                    }
                    orderFilterMap.put(orderFilterKey, objects);
                }
            }
        }
        for (Map.Entry<String, List<Object>> entry : orderFilterMap.entrySet()) {
            qFilter.and(entry.getKey(), "in", entry.getValue());
        }
        // Keeps only orders with confirmation status A, B or E, bill status C and entry status A,
        // whose base quantity is still above out-stock minus refund quantity.
        qFilter.and(new QFilter("cfmstatus", "in", new String[]{"A", "B", "E"}).and(new QFilter("billstatus", "=", "C")).and(new QFilter("materialentry.entrystatus", "=", "A")));
        qFilter.and(QFilter.of("materialentry.basicqty > ( materialentry.sumoutstockbaseqty - materialentry.sumrefundbaseqty )"));
        return ScpDeliveryScheduleMatchHelper.getDeliverOrderCollectionData(qFilter);
    }

    /**
     * Builds the same filter as queryOrderCollectionData but returns a data set, and first passes
     * a copy of the filter to storeInitStockQty, so that call works on its own filter instance.
     */
    private DataSet queryOrderData(List<Map<String, Object>> matchScheduleInfoMaps, Map<String, String> matchFilterFieldMap) {
        Map<String, List<Object>> orderFilterMap = new HashMap<>(16);
        QFilter qFilter = QFilter.of("1=1");
        for (Map<String, Object> matchScheduleInfoMap : matchScheduleInfoMaps) {
            for (Map.Entry<String, Object> entry : matchScheduleInfoMap.entrySet()) {
                Object filterValue = entry.getValue();
                String entryKey = entry.getKey();
                String orderFilterKey = matchFilterFieldMap.get(entryKey);
                if (orderFilterKey != null) {
                    List<Object> objects = orderFilterMap.get(orderFilterKey);
                    if (objects == null) {
                        objects = new ArrayList<>();
                        objects.add(filterValue);
                    } else {
                        objects.add(filterValue);
                    }
                    orderFilterMap.put(orderFilterKey, objects);
                }
            }
        }
        for (Map.Entry<String, List<Object>> entry : orderFilterMap.entrySet()) {
            qFilter.and(entry.getKey(), "in", entry.getValue());
        }
        qFilter.and(new QFilter("cfmstatus", "in", new String[]{"A", "B", "E"}).and(new QFilter("billstatus", "=", "C")).and(new QFilter("materialentry.entrystatus", "=", "A")));
        qFilter.and(QFilter.of("materialentry.basicqty > ( materialentry.sumoutstockbaseqty - materialentry.sumrefundbaseqty )"));
        QFilter forInitDataFilter = qFilter.copy();
        ScpDeliveryScheduleMatchHelper.storeInitStockQty(forInitDataFilter);
        return ScpDeliveryScheduleMatchHelper.getDeliverOrderData(qFilter);
    }

    /**
     * Supplier, material and base unit always take part in matching; purchasing org and receiving
     * org join only when the matching switches of scp_scheduledelivery are on. Keys are schedule
     * map keys and values are order field paths.
     */
    private Map<String, String> getMatchFilterFieldMap() {
        Map<String, String> matchFilterFieldMap = new HashMap<>(16);
        matchFilterFieldMap.put("supplier", "supplier");
        matchFilterFieldMap.put("material", "materialentry.material");
        matchFilterFieldMap.put("basicunit", "materialentry.basicunit");
        if (ScpBillParamHelper.getBooleanBillParam("scp_scheduledelivery", "matchpurorg")) {
            matchFilterFieldMap.put("org", "org");
        }
        if (ScpBillParamHelper.getBooleanBillParam("scp_scheduledelivery", "matchreceiveorg")) {
            matchFilterFieldMap.put("entryrcvorg", "materialentry.entryrcvorg");
        }
        return matchFilterFieldMap;
    }

}
