/*
 * Drives a VMI stock panel form. It loads inventory rows into the "entryentity" grid, counts them
 * by status code A, B and C into three summary fields, and lets the user filter by status panel or
 * by material search. It also opens related bills, exports selected rows to Excel, and starts
 * replenishment or an inventory sync. Every reload goes through initData, which builds an
 * inventory filter and a contract-material filter, and then initEntry, which clears the grid and
 * refills it from ScpVMIPanelService results. The page cache carries state between events:
 * "status" narrows which rows are shown, and "isrefresh" stops the "ids" show parameter from
 * limiting rows. Replenishment takes two steps: the "replenishreq" operation opens an org picker,
 * and closedCallBack turns the chosen org and the selected rows into data for a new replenishment
 * bill.
 */
package kd.scm.scp.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.OrgTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.scp.common.util.ScpIminventorySyncTaskUtil;

public class ScpVMIPanelPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    /**
     * Logger used only by export, to record IOException failures while building the Excel file.
     */
    private static final Log log = LogFactory.getLog(ScpVMIPanelPlugin.class);

    /**
     * One service instance per plugin instance. It supplies the base inventory filter, the
     * inventory queries and the quantity and status steps used by every reload and every
     * drill-down.
     */
    private final ScpVMIPanelService scpVMIPanelService = new ScpVMIPanelService();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The replenish toolbar button "barrep" is shown only when either ApiConfigUtil config
        // check returns true, and it is re-evaluated after each data bind.
        getView().setVisible(ApiConfigUtil.hasCQScmConfig() || ApiConfigUtil.hasXKScmConfig(), "barrep");
    }

    /**
     * 打开界面默认加载数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // New forms load at once with no material terms, so the grid shows everything the base
        // filter, the permission check and any "ids" parameter allow.
        initData(null);
    }

    /**
     * Rebuilds the grid and counters for the current page state and returns the inventory filter
     * it used; a null or empty materialFilters means no material restriction. The contract filter
     * keeps supplier contracts that meet four conditions: the supplier belongs to one of the
     * user's business partners, the create org is one the user may see for this form, the contract
     * is audited ("C") and enabled, and it has an enabled entry. Search terms restrict both the
     * inventory material and the contract entry material by partial name or number match.
     */
    private QFilter initData(HashSet<String> materialFilters) {
        //通用查询
        QFilter invqFilter = scpVMIPanelService.getInitCommonQfilter();
        IFormView view = this.getView();

        Map<String, Object> customParam = (Map<String, Object>) view.getFormShowParameter().getShowParameter().getCustomParams();
        Object ids = customParam.get("ids");
        // "isrefresh" is put in the cache only by the "refresh" operation. Once it is set, the
        // "ids" show parameter no longer narrows the rows, so a refresh widens the panel to
        // everything the user may see.
        String isrefresh = (String) this.getPageCache().get("isrefresh");
        //对于列表上选中的行VIM看板只展示列表页选中的信息
        if (null != ids && StringUtils.isEmpty(isrefresh)) {
            invqFilter.and(new QFilter("id", "in", ids));
        }
        RequestContext rc = RequestContext.get();
        //获取供应商对应的业务伙伴
        Set<Long> idSet = BizPartnerUtil.getBizPartnerIds();
        //权限控制，获取当前用户有权限的组织
        HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(rc.getCurrUserId(), OrgViewTypeEnum.IS_ORGUNIT.getViewType(), false, null, "scp_vmipanel", "47150e89000000ac");
        //获取协议中已审核、已启用的物料
        QFilter qFilter = new QFilter("supplier.bizpartner", "in", idSet);
        // The same permitted-org list is passed on below as the org scope of the inventory query.
        qFilter.and(new QFilter("createorg", "in", permission.getHasPermOrgs()));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("entryentity.entryusestatus", "=", "1"));
        // Only the material and the entry use status are selected, which gives one result row per
        // matching contract entry.
        DynamicObjectCollection pur_conmatreials = QueryServiceHelper.query("pur_conmatreial", "entryentity.material,entryentity.entryusestatus", qFilter.toArray());
        //将物料ID放入set中
        Set<Long> materialIdSet = new HashSet<>(1024);
        if (pur_conmatreials.size() > 0) {
            for (DynamicObject row : pur_conmatreials) {
                //分录使用状态是启用，才能使用分录上的物料
                if ("1".equals(row.getString("entryentity.entryusestatus"))) {
                    materialIdSet.add(row.getLong("entryentity.material"));
                }
            }
        }
        if (null != materialFilters && materialFilters.size() > 0) {
            QFilter materialNameFilter = getSearchFilter("material.name", materialFilters);
            QFilter materialNumFilter = getSearchFilter("material.number", materialFilters);
            // Both filters come from the same non-empty set, so both are non-null here. The OR
            // lets a term match either field: terms {"bolt"} give name like %bolt% OR number like
            // %bolt%.
            if (null != materialNameFilter && null != materialNumFilter) {
                invqFilter.and(materialNameFilter.or(materialNumFilter));
            }
            QFilter entryMaterialNameFilter = getSearchFilter("entryentity.material.name", materialFilters);
            QFilter entryMaterialNumFilter = getSearchFilter("entryentity.material.number", materialFilters);
            if (null != entryMaterialNameFilter && null != entryMaterialNumFilter) {
                qFilter.and(entryMaterialNameFilter.or(entryMaterialNumFilter));
            }
        }
        //加载库存数据到分录
        initImInventory(invqFilter, materialIdSet, permission.getHasPermOrgs(), qFilter);
        // Returned so that checkUpdatainv can rerun the same inventory query. That call also
        // reloads the grid as a side effect.
        return invqFilter;
    }

    /**
     * 工具条增加处理前事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs the checks for the "barrep" and "updatainv" toolbar buttons before their actions
        // run. A failed check shows a message and cancels the click.
        String itemKey = evt.getItemKey();
        IFormView view = getView();
        IDataModel model = getModel();
        // 获取行分录控件
        EntryGrid entryGrid = view.getControl("entryentity");
        // The selection is read once, so both checks see the same row indices.
        int[] selectRows = entryGrid.getSelectRows();
        //补货
        if ("barrep".equals(itemKey)) {
            checkBarrep(selectRows, model, view, evt);
        }
        //更新库存
        if ("updatainv".equals(itemKey)) {
            checkUpdatainv(model, view, evt);

        }
    }

    /**
     * Throttles the inventory sync. It reruns the panel query, which also reloads the grid, and
     * reads "updatetime" from the first returned row. When the query returns no rows, neither the
     * time check nor the supplier check runs and the click goes through.
     */
    private void checkUpdatainv(IDataModel model, IFormView view, BeforeItemClickEvent evt) {
        DynamicObjectCollection pur_iminventory = scpVMIPanelService.initImInventory(initData(null), false);
        if (pur_iminventory.size() > 0) {
            DynamicObject dyn = (DynamicObject) pur_iminventory.get(0);
            Date update = dyn.getDate("updatetime");
            Date currentSystemTime = TimeServiceHelper.getCurrentSystemTime();

            Calendar datatdate = Calendar.getInstance();
            Calendar sysdate = Calendar.getInstance();

            datatdate.setTime(update);
            sysdate.setTime(currentSystemTime);


            long datatime = datatdate.getTimeInMillis();
            long systime = sysdate.getTimeInMillis();

            // Integer division drops partial minutes. An update at 10:00:00 with a system time of
            // 10:09:59 gives 9 and is refused; 10:10:00 gives 10 and passes.
            long minute = (systime - datatime) / (60 * 1000);

            //提示操作频繁
            if (minute < 10) {
                view.showMessage(ResManager.loadKDString("操作频繁请稍后再试", "ScpVMIPanelPlugin_31", "scm-scp-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }
            // The user must be linked to at least one supplier through a business partner, because
            // confirmCallBack later starts one sync per supplier in this list.
            List<Long> curSupplierId = BizPartnerUtil.getSupplierByUserOfBizPartner();
            if (curSupplierId.size() == 0) {
                view.showMessage(ResManager.loadKDString("用户未关联供应商", "ScpVMIPanelPlugin_32", "scm-scp-formplugin", new Object[]{}));
                evt.setCancel(true);
                return;
            }

        }
    }

    /**
     * Requires at least one selected row. With two or more, each selected row is compared with the
     * next selected one on the recorg id, and a pair is skipped when either org is empty. For
     * example, orgs X, X, Y fail at the second pair, while X, empty, Y passes. Rows that pass go
     * on to checkOutQty.
     */
    private void checkBarrep(int[] selectRows, IDataModel model, IFormView view, BeforeItemClickEvent evt) {
        //判断选中 选中库存状态一致  选中库存组织一致
        if (selectRows.length > 0) {
            if (selectRows.length > 1) {
                Boolean isSame = true;
                for (int i = 0; i < selectRows.length - 1; i++) {
                    DynamicObject srcDyObj = model.getEntryRowEntity("entryentity", selectRows[i]);
                    DynamicObject tarDyObj = model.getEntryRowEntity("entryentity", selectRows[i + 1]);

                    DynamicObject srcRecorg = (DynamicObject) srcDyObj.getDynamicObject("recorg");
                    DynamicObject tarRecorg = (DynamicObject) tarDyObj.getDynamicObject("recorg");
                    if ((null != srcRecorg && null != tarRecorg)) {
                        if (!srcRecorg.getString("id").equals(tarRecorg.getString("id"))) {
                            isSame = false;
                            break;
                        }
                    }
                }
                if (!isSame) {
                    view.showMessage(ResManager.loadKDString("选中行的库存组织不一致，请重新选择", "ScpVMIPanelPlugin_23", "scm-scp-formplugin", new Object[]{}));
                    evt.setCancel(true);
                    return;
                }
                checkOutQty(selectRows, model, view, evt);
                return;
            } else {
                checkOutQty(selectRows, model, view, evt);
                return;
            }
        } else {
            view.showMessage(ResManager.loadKDString("请选择至少一条数据进行补货", "ScpVMIPanelPlugin_22", "scm-scp-formplugin", new Object[]{}));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * Cancels the click when any selected row has status "C", the code initEntry counts as excess.
     * Rows the model returns as null are skipped.
     */
    private void checkOutQty(int[] selectRows, IDataModel model, IFormView view, BeforeItemClickEvent evt) {
        //判断选中行是不是存在超量
        Boolean isOutStatus = true;
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject srcDyObj = model.getEntryRowEntity("entryentity", selectRows[i]);
            if (null != srcDyObj && "C".equals(srcDyObj.getString("status"))) {
                isOutStatus = false;
                break;
            }
        }
        if (!isOutStatus) {
            view.showMessage(ResManager.loadKDString("选中行存在超量，请重新选择", "ScpVMIPanelPlugin_30", "scm-scp-formplugin", new Object[]{}));
            evt.setCancel(true);
            return;
        }
    }

    /**
     * Returns -1 when the request context has no business partner and 0 when no bd_supplier row
     * points at that partner. Otherwise it returns that supplier's id.
     */
    public Long getCurSupplierId() {
        RequestContext rc = RequestContext.get();
        if (null == rc.getBizPartnerId()) {
            return -1L;
        }
        long curBizPartner = rc.getBizPartnerId();
        DynamicObject supplier = QueryServiceHelper.queryOne("bd_supplier", "id", new QFilter[]{new QFilter("bizpartner", "=", curBizPartner)});
        return supplier == null ? 0L : supplier.getLong("id");
    }

    //物料搜索框的过滤方法   部分匹配物料过滤项
    private QFilter getSearchFilter(String name, HashSet<String> materialFilters) {
        QFilter qFilter = null;
        for (String key : materialFilters) {
            if (qFilter == null) {
                qFilter = new QFilter(name, "like", "%" + key + "%");
            } else {
                qFilter.or(new QFilter(name, "like", "%" + key + "%"));
            }
        }
        return qFilter;
    }

    //获取库存查询  调用查询模板去获取需要在VMI看板页面上展示的库存
    private void initImInventory(QFilter commonFilter, Set<Long> materialIdSet, List<Long> orgs, QFilter commaterialFilter) {
        DynamicObjectCollection newImInv = scpVMIPanelService.newinitImInventory(commonFilter, false, materialIdSet, orgs, commaterialFilter);
        if (newImInv != null && newImInv.size() > 0) {
            initEntry(newImInv);
        } else {
            getModel().deleteEntryData("entryentity");
            setPanelCountNum(0, 0, 0);
        }
    }

    //根据查询出来的信息设置到看板上，并更新上面的统计数字
    private void initEntry(DynamicObjectCollection pur_iminventorys) {
        this.getModel().deleteEntryData("entryentity");
        scpVMIPanelService.doDealMinMaxQty(pur_iminventorys, false);
        scpVMIPanelService.doDealQtyFiled(pur_iminventorys);
        scpVMIPanelService.doDealReqQty(pur_iminventorys, null, null);
        scpVMIPanelService.doDealOrderQty(pur_iminventorys, null, null);
        scpVMIPanelService.doDealInQty(pur_iminventorys, null, null);
        scpVMIPanelService.doDealStatus(pur_iminventorys);
        TableValueSetter vs = new TableValueSetter();
        DataEntityPropertyCollection properties = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
        // These are the grid's entry field names; only result properties that match one of them
        // are copied.
        List<String> props = properties.stream().map(x -> x.getName()).collect(Collectors.toList());
        DataEntityPropertyCollection properties1 = null;
        if (pur_iminventorys.size() > 0) {
            properties1 = ((DynamicObject) pur_iminventorys.get(0)).getDataEntityType().getProperties();
        }
        // The counters include every returned row whatever the cached status, so the three panels
        // always show totals even when the grid shows only one status.
        int outCount = 0, normalCount = 0, excessCount = 0;
        int index = 0;
        String status = (String) this.getView().getPageCache().get("status");
        Boolean isAddIndex = false;
        for (int i = 0; i < pur_iminventorys.size(); i++) {
            DynamicObject dyn = (DynamicObject) pur_iminventorys.get(i);
            if (dyn.getString("status").equals("A")) {
                outCount += 1;
            }
            if (dyn.getString("status").equals("B")) {
                normalCount += 1;
            }
            if (dyn.getString("status").equals("C")) {
                excessCount += 1;
            }
            // With no cached status, all rows go to the grid; otherwise only rows whose status
            // equals it. index counts grid rows written, not result rows read.
            if (null == status || dyn.getString("status").equals(status)) {
                if (null == properties1) {
                    break;
                }
                for (IDataEntityProperty pro : properties1) {
                    String name = pro.getName();
                    // A name such as "material.id" is copied when the grid has "material", and the
                    // branch below writes it as "material_id". Other names are written under their
                    // own name.
                    if (!props.contains(name) && !props.contains(name.replace(".id", ""))) {
                        continue;
                    }
                    if (name.contains(".id")) {
                        vs.set(name.replace(".id", "") + "_id", dyn.get(name), index);
                    } else {
                        vs.set(name, dyn.get(name), index);
                    }
                    isAddIndex = true;
                }
                if (isAddIndex) {
                    index++;
                }
            }
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        setPanelCountNum(outCount, normalCount, excessCount);
        // Recolors the status column after the refill. The bind listener added in registerListener
        // also recolors it on each grid bind.
        scpVMIPanelService.setStatusColor(this.getView(), "status");

        EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
        //返回到起始页
        entryGrid.setPageIndex(1);
    }

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every data bind of the grid reapplies the status colors.
        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        grid.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                scpVMIPanelService.setStatusColor(getView(), "status");
            }
        });

        // For each status, both the label panel and the number panel are clickable. This gives six
        // click sources, which click() maps in pairs to A, B and C.
        Container outstockpanel = this.getControl("outstockpanel");
        Container outstocknumpanel = this.getControl("outstocknumpanel");
        Container normalscorepanel = this.getControl("normalscorepanel");
        Container normalscorepanelnum = this.getControl("normalscorepanelnum");
        Container excessscoredpanel = this.getControl("excessscoredpanel");
        Container excessscorednumpanel = this.getControl("excessscorednumpanel");
        outstockpanel.addClickListener(this);
        outstocknumpanel.addClickListener(this);
        normalscorepanel.addClickListener(this);
        normalscorepanelnum.addClickListener(this);
        excessscoredpanel.addClickListener(this);
        excessscorednumpanel.addClickListener(this);
        // Pressing Enter in the search box reloads the panel with material terms through
        // searchByMaterial.
        Search search = (Search) getView().getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent searchEnterEvent) {
                searchByMaterial(searchEnterEvent);
            }
        });
        // Hyperlink cells in the grid are routed to hyperLinkClick, which handles qty, repqty,
        // orderqty and inqty.
        EntryGrid billList = this.getView().getControl("entryentity");
        billList.addHyperClickListener(this);
        // Registers the "tbmain" toolbar, so its buttons reach beforeItemClick and itemClick.
        addItemClickListeners("tbmain");
    }

    /**
     * 物料搜索框增加监听
     *
     * @param searchEnterEvent
     */
    public void searchByMaterial(SearchEnterEvent searchEnterEvent) {
        // Null search fields reload without material terms. Values are taken only from fields
        // named "materialname" or "material", and entries with empty value lists are skipped. If
        // nothing is collected, the set stays empty and initData loads without a material filter.
        // The cached status still applies either way.
        List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
        if (searchFields == null) {
            initData(null);
        } else {
            HashSet<String> materialFilters = new HashSet<>(1);
            for (Map<String, Object> searchField : searchFields) {
                List<String> fieldNames = (List<String>) searchField.get("fieldName");
                List<String> values = (List<String>) searchField.get("value");
                //跳过空值
                if (CollectionUtils.isEmpty(values)) {
                    continue;
                }
                //物料
                if (fieldNames.contains("materialname") || fieldNames.contains("material")) {
                    materialFilters.addAll(values);
                }
            }
            initData(materialFilters);
        }
    }

    /**
     * 控件添加点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            //需要设置点击事件的容器
            case "outstockpanel":   //缺货
            case "outstocknumpanel":
                // The chosen status stays in the page cache for later reloads and searches until
                // the "refresh" operation or "barrefresh" removes it.
                getView().getPageCache().put("status", "A");
                initData(null);
                break;
            case "normalscorepanel" ://正常
            case "normalscorepanelnum":
                getView().getPageCache().put("status", "B");
                initData(null);
                break;
            case "excessscoredpanel"://超量
            case "excessscorednumpanel":
                getView().getPageCache().put("status", "C");
                initData(null);
                break;
            default:
                break;
        }
    }

    /**
     * @param outCount
     * @param normalCount
     * @param excessCount 设置VMI看板上方三块面板的数量
     */
    private void setPanelCountNum(int outCount, int normalCount, int excessCount) {
        // Writes the A, B and C counts to the header fields outnum, normalscorenum and excessnum,
        // in that order.
        IDataModel model = this.getView().getModel();
        model.setValue("outnum", outCount);
        model.setValue("normalscorenum", normalCount);
        model.setValue("excessnum", excessCount);
    }

    /**
     * 超链接点击事件
     *
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Reads the clicked row from the data entity; that row must have both material and recorg
        // set. "qty" opens the scp_vmiwarehousepane page modally with the material and org
        // details. The other three fields ask the service for the bill ids behind that quantity,
        // keyed as "recorgId_materialId" (for example "1001_2002"). They then open the matching
        // list limited to those ids and the last twelve months.
        String fieldName = hyperLinkClickEvent.getFieldName();
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObject selectRow = entryentity.get(rowIndex);

        DynamicObject material = selectRow.getDynamicObject("material");
        DynamicObject recorg = selectRow.getDynamicObject("recorg");

        Long materialId = material.getLong("id");
        Long recorgID = recorg.getLong("id");

        Map<String, Object> paramMap = new HashMap<String, Object>();
        if (fieldName.equals("qty")) {
            paramMap.put("material", materialId);
            paramMap.put("recorg", recorgID);
            paramMap.put("materialnumber", material.getString("number"));
            paramMap.put("materialname", material.getString("name"));
            paramMap.put("invorgname", recorg.getString("name"));
            OpenFormUtil.openDynamicPage(this.getView(), "scp_vmiwarehousepane", ShowType.Modal, paramMap, new CloseCallBack(this, "qty"));
        }
        if (fieldName.equals("repqty")) {
            // Replenishment requests are matched on entry invorg. Orders and outbound bills below
            // are matched on materialentry.entryrcvorg instead.
            QFilter qFilter = new QFilter("entryentity.invorg", "=", recorgID);
            qFilter.and(new QFilter("entryentity.material", "=", materialId));
            Set<Long> billIDs = scpVMIPanelService.doDealReqQty(null, qFilter, recorgID + "_" + materialId);
            QFilter qFilter1 = new QFilter("id", "in", billIDs);
            setFilterMap(qFilter1, paramMap);
            OpenFormUtil.openListPage(this.getView(), "scp_replenishreq", ShowType.MainNewTabPage, paramMap, qFilter1, new CloseCallBack(this, "repqty"));
        }
        if (fieldName.equals("orderqty")) {
            QFilter qFilter = new QFilter("materialentry.entryrcvorg", "=", recorgID);
            qFilter.and(new QFilter("materialentry.material", "=", materialId));
            Set<Long> billIDs = scpVMIPanelService.doDealOrderQty(null, qFilter, recorgID + "_" + materialId);
            QFilter qFilter1 = new QFilter("id", "in", billIDs);
            setFilterMap(qFilter1, paramMap);
            OpenFormUtil.openListPage(this.getView(), "scp_order", ShowType.MainNewTabPage, paramMap, qFilter1, new CloseCallBack(this, "orderqty"));
        }
        if (fieldName.equals("inqty")) {
            QFilter qFilter = new QFilter("materialentry.entryrcvorg", "=", recorgID);
            qFilter.and(new QFilter("materialentry.material", "=", materialId));
            Set<Long> billIDs = scpVMIPanelService.doDealInQty(null, qFilter, recorgID + "_" + materialId);
            QFilter qFilter1 = new QFilter("id", "in", billIDs);
            setFilterMap(qFilter1, paramMap);
            OpenFormUtil.openListPage(this.getView(), "scp_saloutstock", ShowType.MainNewTabPage, paramMap, qFilter1, new CloseCallBack(this, "inqty"));
        }
    }

    /**
     * @param qFilter
     * @param paramMap 设置时间范围过滤
     */
    public void setFilterMap(QFilter qFilter, Map paramMap) {
        // Limits the list to bills dated from twelve months back up to now. The lower bound is the
        // date DateUtil.getFormatStartDate returns for that day, parsed back into a Date. The same
        // bounds go into paramMap as "fromdate" and "todate" for the opened list, and each new
        // Date() reads the clock separately.
        Date startDate = DateUtil.string2date(DateUtil.getFormatStartDate(DateUtil.addMonth(new Date(), -12)), null);
        qFilter.and("billdate", ">=", startDate);
        qFilter.and("billdate", "<=", new Date());
        paramMap.put("fromdate", startDate);
        paramMap.put("todate", new Date());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // For "updatainv", this method only shows a Yes/No confirmation; the sync itself runs in
        // confirmCallBack under the callback id "updatainv".
        String operateKey = e.getOperateKey();
        if ("updatainv".equals(operateKey)) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("updatainv", this);
            final String confirmTip = ResManager.loadKDString("请确认是否更新库存？", "ScpVMIPanelPlugin_1", "scm-scp-formplugin", new Object[]{});
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else if ("refresh".equals(operateKey)) {
            // Clears the status filter and sets "isrefresh", so the reload is no longer limited to
            // the "ids" handed to the form.
            getPageCache().remove("status");
            getPageCache().put("isrefresh", "1");
            initData(null);
        } else if ("exportdata".equals(operateKey)) {
            try {
                // The loading mask is hidden in finally, so it disappears whether export returns
                // normally, shows a message or throws.
                getView().showLoading(new LocaleString(ResManager.loadKDString("正在引出中。", "SrmScoreHelperImpExpPlugin_0", "scm-srm-formplugin", new Object[0])));
                export();
            } catch (Exception exception) {
                throw exception;
            } finally {
                getView().hideLoading();
            }

        } else if ("replenishreq".equals(operateKey)) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected row's recorg is used to look up purchase orgs, which relies
            // on at least one row being selected.
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRows[0]);
            long recorg = entryRowEntity.getDynamicObject("recorg").getLong("id");

            //获取库存组织对应的采购组织
            List<Long> orgs = OrgUnitServiceHelper.getFromOrgs(OrgTypeEnum.INVENTORY.getVal(), recorg, OrgTypeEnum.PURCHASE.getVal());
            //用用户的权限对所有符合的采购组织进行一次过滤
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), OrgViewTypeEnum.IS_ORGUNIT.getViewType(), false, null, "scp_replenishreq", "47150e89000000ac");
            // toOrg becomes the default purchase org for that inventory org. It is reset to 0
            // below when the user has no permission on it.
            Long toOrg = OrgUnitServiceHelper.getToOrg(OrgTypeEnum.PURCHASE.getVal(), OrgTypeEnum.INVENTORY.getVal(), recorg);
            Map<String, Object> paramMap = new HashMap<String, Object>(1024);
            List<Long> extrendOrgs = new ArrayList<Long>(1024);
            // Users with permission on all orgs keep the full list; others lose every purchase org
            // outside their permitted set. For example, orgs [10, 20, 30] with permission on [20]
            // leave [20].
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                for (Long orgId : orgs) {
                    if (!hasPermOrgs.contains(orgId)) {
                        extrendOrgs.add(orgId);
                    }
                }
                if (!hasPermOrgs.contains(toOrg)) {
                    toOrg = 0L;
                }
                orgs.removeAll(extrendOrgs);
            }
            paramMap.put("orgs", orgs);
            paramMap.put("defaultorgs", toOrg);
            // Opens the scp_purorgs picker modally; closedCallBack handles its close under the id
            // "scp_purorgs".
            getView().showForm(BillFormUtil.assembleShowDynamicFormParam("scp_purorgs", paramMap, new CloseCallBack(this, "scp_purorgs"), ShowType.Modal));

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        Object returnData = closedCallBackEvent.getReturnData();
        IDataModel model = getModel();
        // Acts only when the picker returned data. That data is read as a Map, and its "orgid"
        // becomes the org of every row map. The selection is read again at close time, and one map
        // per selected row is built in selection order.
        if (actionId.equals("scp_purorgs") && null != returnData) {
            Object orgId = ((Map) returnData).get("orgid");
            EntryGrid entryGrid = view.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            Map<String, Object> paramMap = new HashMap<String, Object>(1024);
            List<Object> dataList = new ArrayList<Object>(1024);
            for (int i : selectRows) {
                Map<String, Object> dataMap = new HashMap<String, Object>(1024);
                setHeadDataMap(dataMap, orgId);
                DynamicObject entryRowEntity = model.getEntryRowEntity("entryentity", i);
                setEntryDataMap(dataMap, entryRowEntity);
                dataList.add(dataMap);
            }
            paramMap.put("data", dataList);
            // The collected list goes under the key "data" to a new scp_replenishreq bill opened
            // in a new tab.
            getView().showForm(BillFormUtil.assembleShowBillFormParam("scp_replenishreq", ShowType.MainNewTabPage, null, 0L, paramMap, new CloseCallBack(this, "scp_replenishreq")));

        }
    }

    /**
     * Fills defaults where the row has no value: "" for auxpty and 0 for unit. qty is always zero,
     * so the new request starts without a quantity.
     */
    private void setEntryDataMap(Map<String, Object> dataMap, DynamicObject entryRowEntity) {
        dataMap.put("material", entryRowEntity.getDynamicObject("material").getPkValue());
        dataMap.put("auxpty", entryRowEntity.getDynamicObject("auxpty") == null ? "" : entryRowEntity.getDynamicObject("auxpty").getPkValue());
        if (entryRowEntity.getDynamicObject("unit") == null) {
            dataMap.put("unit", 0);
        } else {
            dataMap.put("unit", entryRowEntity.getDynamicObject("unit").getPkValue());
        }

        dataMap.put("qty", BigDecimal.ZERO);
        dataMap.put("invorg", entryRowEntity.getDynamicObject("recorg").getPkValue());
        DynamicObject supplier = entryRowEntity.getDynamicObject("supplier");
        Object bizPartnerId = null;
        // The bizpartner comes from the row when set. Otherwise it is taken from the cached
        // supplier's "bizpartner.id". If the row has neither, it stays null.
        DynamicObject bizpartner = entryRowEntity.getDynamicObject("bizpartner");
        if (bizpartner != null) {
            bizPartnerId = bizpartner.getPkValue();
        }
        if (supplier != null) {
            dataMap.put("supplier", supplier.getPkValue());
            if (bizPartnerId == null) {
                DynamicObject cacheSupplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
                bizPartnerId = cacheSupplier.getString("bizpartner.id");
            }
        }
        dataMap.put("bizpartner", bizPartnerId);
    }


    /**
     * 导出库存Excel
     */
    private void export() {
        // Needs at least one selected row. Columns, header and body are set up in that order
        // because setEexclBody reads the column key list that setColumn stores. An IOException is
        // logged and shown as a failure message; other exceptions propagate to afterDoOperation.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        EntryGrid entryGrid = view.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        //判断选中几条
        if (selectRows.length < 1) {
            view.showMessage(ResManager.loadKDString("请选择至少一条数据进行导出。", "ScpVMIPanelPlugin_2",
                    "scm-scp-formplugin", new Object[0]));
            return;
        }
        try {
            ExcelDataEntity excelDataEntity = new ExcelDataEntity();
            excelDataEntity.createSheet();
            excelDataEntity.setFileName(ResManager.loadKDString("VIM看板.xlsx", "ScpVMIPanelPlugin_3", "scm-scp-formplugin", new Object[0]));
            setColumn(excelDataEntity);
            setExcelHeader(excelDataEntity);

            setEexclBody(excelDataEntity, model, selectRows);
            excelDataEntity.setExcelHeaderStyle(1, 4);
            excelDataEntity.setDataFormatForNumberic(0, 1, 1, selectRows.length);
            ExcelUtil.exportExcel(view, excelDataEntity);
        } catch (IOException e) {
            log.warn(e);
            view.showMessage(ResManager.loadKDString("导出失败。", "SrmScoreHelperImpExp_2", "scm-scp-formplugin", new Object[0]));
        }
    }


    /**
     * Builds display text for aux property values in three passes. First it maps each
     * bd_auxproperty flexfield to its value source entity, skipping value type "3". Next it reads
     * each selected row's auxpty "value" JSON, such as {"f1":"123"}, and collects the ids for
     * every flexfield found in that map. Finally it queries each source entity for those ids and
     * maps each id to a label.
     */
    private static void setEexclBody(ExcelDataEntity excelDataEntity, IDataModel model, int[] selectRows)
            throws IOException {
        List<String> columnKeyList = (List) excelDataEntity.getColumnKeyList();
        int index = 0;

        //查询辅助属性表，得到弹性域字段与值来源的映射（排除值类型为3的），
        //再把选中行的辅助属性值（json）反序列化成map，收集其中属于基础资料类型的字段及其id，
        //最后按值来源查询出id与显示名称的对应关系。
        DynamicObjectCollection bd_auxpropertys = QueryServiceHelper.query("bd_auxproperty", "valuetype,flexfield,valuesource", null);
        Map<String, String> auxpropertysMap = new HashMap<>(1024);
        for (DynamicObject auxproperty : bd_auxpropertys) {
            if (!"3".equals(auxproperty.getString("valuetype"))) {
                auxpropertysMap.put(auxproperty.getString("flexfield"), auxproperty.getString("valuesource"));
            }
        }
        Map<String, Set<Long>> auxpropertyMap = new HashMap<>(1024);
        for (int i : selectRows) {
            DynamicObject dyObj = (DynamicObject) model.getEntryRowEntity("entryentity", i);
            if (null != dyObj.getDynamicObject("auxpty")) {
                String valueStr = dyObj.getDynamicObject("auxpty").get("value").toString();
                Map<String, Object> values = (Map<String, Object>) SerializationUtils.fromJsonString(valueStr, Map.class);
                for (Map.Entry valueMap : values.entrySet()) {
                    if (auxpropertysMap.containsKey(valueMap.getKey())) {
                        if (!auxpropertyMap.containsKey(valueMap.getKey())) {
                            Set<Long> valueSet = new HashSet<>(1024);
                            // Values are parsed with Long.parseLong, so every mapped flexfield
                            // value must be a numeric id string.
                            valueSet.add(Long.parseLong(valueMap.getValue().toString()));
                            auxpropertyMap.put(valueMap.getKey().toString(), valueSet);
                        } else {
                            Set<Long> valueSet = auxpropertyMap.get(valueMap.getKey());
                            valueSet.add(Long.parseLong(valueMap.getValue().toString()));
                            auxpropertyMap.put(valueMap.getKey().toString(), valueSet);
                        }
                    }
                }
            }
        }

        //辅助属性id和名称的对应关系map
        Map<String, String> ffid_NameMap = new HashMap<>(1024);
        for (Map.Entry map : auxpropertyMap.entrySet()) {
            String entityName = map.getKey().toString();
            if (auxpropertysMap.containsKey(entityName)) {
                QFilter qFilter = new QFilter("id", "in", map.getValue());
                String selector = "";
                // Assistant data details also fetch their group name, giving labels of the form
                // "group:name". Other sources use the entity's zh_CN display name as the prefix
                // instead.
                if (auxpropertysMap.get(entityName).equals("bos_assistantdata_detail")) {
                    selector = "id,number,name,group.name";
                } else {
                    selector = "id,number,name";
                }
                DynamicObjectCollection query = QueryServiceHelper.query(auxpropertysMap.get(entityName), selector, qFilter.toArray());
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(auxpropertysMap.get(entityName));
                for (DynamicObject dyn : query) {
                    if (auxpropertysMap.get(entityName).equals("bos_assistantdata_detail")) {
                        ffid_NameMap.put(dyn.getString("id"), dyn.getString("group.name") + ":" + dyn.getString("name"));
                    } else {
                        ffid_NameMap.put(dyn.getString("id"), (String) dataEntityType.getDisplayName().get("zh_CN") + ":" + dyn.getString("name"));
                    }
                }
            }
        }

        // Data rows start at index + 1 because row 0 holds the header from setExcelHeader. Rows
        // follow the selection order.
        for (int i : selectRows) {
            List<String> rowData = getRowDataByIndex(model, columnKeyList, i, ffid_NameMap, auxpropertysMap);
            excelDataEntity.createRow(0, index + 1);
            excelDataEntity.setRowValue(0, rowData, index + 1);
            index++;
        }
    }

    /**
     * Produces one string per column key, in key order, for grid row i. materialname and model
     * come from the material, auxpty comes from setEexclAuxpty, and updatetime is formatted as
     * "yyyy-MM-dd HH:mm:ss". Any other key reads the field by name: a referenced object gives its
     * name (its number for material), null gives "", and a zero BigDecimal gives an empty cell.
     */
    private static List<String> getRowDataByIndex(IDataModel model, List<String> columnKeyList, int i, Map<String, String> ffid_nameMap, Map<String, String> auxpropertysMap) {
        List<String> rowData = new ArrayList<>(columnKeyList.size());
        DynamicObject dyObj = (DynamicObject) model.getEntryRowEntity("entryentity", i);
        //处理单据行分录
        for (String column : columnKeyList) {
            Object val = "";
            if (column.equals("materialname")) {
                if (null != dyObj.get("material")) {
                    val = ((DynamicObject) dyObj.get("material")).get("name");
                }
                rowData.add(String.valueOf(val));
                continue;
            } else if (column.equals("model")) {
                if (null != dyObj.get("material")) {
                    val = ((DynamicObject) dyObj.get("material")).get("modelnum");
                }
                rowData.add(String.valueOf(val));
                continue;
            } else if (column.equals("auxpty")) {
                val = setEexclAuxpty(dyObj, auxpropertysMap, ffid_nameMap);
                rowData.add(String.valueOf(val));
                continue;
            } else if (column.equals("updatetime")) {
                if (null != dyObj.get("updatetime")) {
                    Date updatetime = dyObj.getDate("updatetime");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    val = simpleDateFormat.format(updatetime);
                }
                rowData.add(val.toString());
                continue;
            }
            //列字段是单据头或者单据行字段
            Object columnVal = dyObj.get(column);
            if (columnVal == null) {
                val = "";
            } else if (columnVal instanceof DynamicObject) {
                val = ((DynamicObject) columnVal).get("name");
                if ("material".equals(column)) {
                    val = ((DynamicObject) columnVal).get("number");
                }
            } else if (columnVal instanceof BigDecimal) {
                if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
                    val = "";
                } else {
                    val = columnVal;
                }
            } else {
                val = columnVal;
            }
            if (val instanceof BigDecimal) {
                // Amounts use the unit's precision, or 2 decimals when there is no unit, rounded
                // half up.
                int scale = 2;
                if (null != dyObj.getDynamicObject("unit")) {
                    scale = dyObj.getDynamicObject("unit").getInt("precision");
                }
                // For example, 12.345 becomes 12.35 with no unit and 12 with a unit whose
                // precision is 0.
                val = ((BigDecimal) val).setScale(scale, RoundingMode.HALF_UP);
            }
            // Status codes become localized labels: A and B get their own texts, and any other
            // value gets the third label.
            if ("status".equals(column)) {
                if (val.equals("A")) {
                    val = ResManager.loadKDString("缺货", "ScpVMIPanelPlugin_27", "scm-scp-formplugin", new Object[0]);
                } else if (val.equals("B")) {
                    val = ResManager.loadKDString("正常", "ScpVMIPanelPlugin_28", "scm-scp-formplugin", new Object[0]);
                } else {
                    val = ResManager.loadKDString("超量", "ScpVMIPanelPlugin_29", "scm-scp-formplugin", new Object[0]);
                }
            }

            rowData.add(String.valueOf(val));
        }
        return rowData;
    }

    /**
     * Joins the row's aux property values with no separator, in the parsed map's iteration order.
     * Values of flexfields that appear in ffid_baseMap are replaced by the label that ffid_nameMap
     * holds for the value as a string; other values are appended unchanged. A row without auxpty
     * gives "".
     */
    private static Object setEexclAuxpty(DynamicObject dyObj, Map<String, String> ffid_baseMap, Map<String, String> ffid_nameMap) {
        StringBuilder strBuffer = new StringBuilder();
        if (null != dyObj.get("auxpty")) {
            String valueStr = dyObj.getDynamicObject("auxpty").get("value").toString();
            Map<String, Object> values = (Map<String, Object>) SerializationUtils.fromJsonString(valueStr, Map.class);
            for (Map.Entry<String, Object> map : values.entrySet()) {
                if (ffid_baseMap.containsKey(map.getKey())) {
                    strBuffer.append(ffid_nameMap.get(String.valueOf(map.getValue())));
                } else {
                    strBuffer.append(map.getValue());
                }
            }
        }
        return strBuffer.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only "replenishreq" is checked here. Cancelling stops the operation before
        // afterDoOperation opens the org picker.
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("replenishreq".equals(operateKey)) {
            validateForReplenish(args);
        }
    }

    /**
     * 申请补货时需要验证所选择的分录对应的物料是否启用，禁用的物料不允许申请补货
     *
     * @param args
     */
    private void validateForReplenish(BeforeDoOperationEventArgs args) {
        // Material ids go into a set first, so two selected rows with the same disabled material
        // produce one message line. All disabled materials are reported together in a single tip.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        //首先将物料ID放入hashset去重
        HashSet<Long> idSet = new HashSet<>();
        for (int i = 0; i < selectRows.length; i++) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", selectRows[i]);
            long materialId = entryRowEntity.getDynamicObject("material").getLong("id");
            idSet.add(materialId);
        }
        QFilter filter = new QFilter("id", "in", idSet);
        StringBuilder strBuffer = new StringBuilder();
        DynamicObjectCollection bd_materials = QueryServiceHelper.query("bd_material", "id,name,enable", filter.toArray());
        for (DynamicObject bd_material : bd_materials) {
            // The enable flag is compared as the string "0"; any other value lets the material
            // through.
            if ("0".equals(bd_material.get("enable"))) {
                strBuffer.append(String.format(ResManager.loadKDString("%1$s已禁用，不允许补货。", "ScpVMIPanelPlugin_24", "scm-scp-formplugin", new Object[0]), bd_material.get("name"))).append('\n');
            }
        }
        if (0 != strBuffer.length()) {
            this.getView().showTipNotification(strBuffer.toString());
            args.setCancel(true);
        }
    }

    /**
     * 确认对话框回调事件，以便后面的业务处理
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs only when callback "updatainv" is answered Yes. A sync task starts for each
        // supplier of the current user. Any result with code "500" adds its "error" text to one
        // combined error notice, and the "refresh" operation runs afterwards even if some syncs
        // failed.
        if (StringUtils.equals("updatainv", messageBoxClosedEvent.getCallBackId()) && (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)) {
            List<Long> curSupplierId = BizPartnerUtil.getSupplierByUserOfBizPartner();
            ScpIminventorySyncTaskUtil taskUtil = new ScpIminventorySyncTaskUtil();
            StringBuilder strBuffer = new StringBuilder();
            for (Long supId : curSupplierId) {
                //更新库存
                Map<String, String> stringStringMap = taskUtil.doTaskStart(supId);
                if (stringStringMap.get("code").equals("500")) {
                    String msg = stringStringMap.get("error");
                    strBuffer.append(msg);
                }
            }
            if (strBuffer.length() > 0) {
                this.getView().showErrorNotification(strBuffer.toString());
            }
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 工具条点击事件对应实现
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // "barrefresh" clears the status filter but, unlike the "refresh" operation, does not set
        // "isrefresh", so an "ids" show parameter still limits the rows.
        switch (itemKey) {
            case "barrefresh":
                getPageCache().remove("status");
                initData(null);
                break;
            default:
                break;
        }


    }

    /**
     * Key order sets the column order and must match the 16 titles in setExcelHeader.
     * getRowDataByIndex treats materialname, model, auxpty and updatetime specially and reads
     * every other key as an entry field of the same name.
     */
    public void setColumn(ExcelDataEntity column) {
        List<String> columnList = new ArrayList<>();
        columnList.add("seq");//序号
        columnList.add("material");//物料编码
        columnList.add("materialname");//物料名称
        columnList.add("materialgroup");
        columnList.add("model");
        columnList.add("auxpty");
        columnList.add("recorg");
        columnList.add("qty");
        columnList.add("status");
        columnList.add("minqty");
        columnList.add("maxqty");
        columnList.add("repqty");
        columnList.add("orderqty");
        columnList.add("inqty");
        columnList.add("unit");
        columnList.add("updatetime");
        column.setColumnKeyList(columnList);
    }

    /**
     * The localized titles are listed in the same order as the keys in setColumn, one title per
     * column.
     */
    private static void setExcelHeader(ExcelDataEntity excelDataEntity) throws IOException {
        List<String> columnTitle = new ArrayList<>();
        columnTitle.add(ResManager.loadKDString("序号", "ScpVMIPanelPlugin_4", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("物料编码", "ScpVMIPanelPlugin_5", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("物料名称", "ScpVMIPanelPlugin_6", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("物料分类", "ScpVMIPanelPlugin_7", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("规格型号", "ScpVMIPanelPlugin_8", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("辅助属性", "ScpVMIPanelPlugin_9", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("库存组织", "ScpVMIPanelPlugin_10", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("数量", "ScpVMIPanelPlugin_11", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("状态", "ScpVMIPanelPlugin_12", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("最小库存", "ScpVMIPanelPlugin_14", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("最大库存", "ScpVMIPanelPlugin_15", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("申请补货数量", "ScpVMIPanelPlugin_16", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("订单待发数量", "ScpVMIPanelPlugin_17", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("发生在途数量", "ScpVMIPanelPlugin_18", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("库存单位", "ScpVMIPanelPlugin_19", "scm-scp-formplugin", new Object[0]));
        columnTitle.add(ResManager.loadKDString("更新时间", "ScpVMIPanelPlugin_20", "scm-scp-formplugin", new Object[0]));
        excelDataEntity.setExcelHeader(columnTitle);
    }

    /**
     * Puts the purchase org chosen in the picker into each row map under the key "org".
     */
    public void setHeadDataMap(Map<String, Object> dataMap, Object orgId) {
        dataMap.put("org", orgId);
    }
}
