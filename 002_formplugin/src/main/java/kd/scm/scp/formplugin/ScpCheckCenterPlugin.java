/*
 * Backs a reconciliation entry form: afterCreateNewData fills the model from the opener's custom
 * parameters, and afterBindData shows the joint channel field when the helper allows it.
 * beforeItemClick checks the date range before the start button acts, and itemClick then opens the
 * target and closes this form. getParam flattens the model into a map of strings and flags,
 * merging anything that extension plugins add. openHandCheck passes that map either to the
 * hand-check form or, through buildCondition's field-to-operator conditions, to the order-check
 * list.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.scp.business.ScpJointChannelHelper;
import kd.scm.scp.formplugin.ext.ScpHandCheckSupportImpl;
import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * 对账中心插件
 */
public class ScpCheckCenterPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * These keys name model fields and also the matching keys in the custom parameters and in the
     * map that getParam builds.
     */
    private static final String BYCHECKDATE = "bycheckdate";  //是否按发生日期对账
    private static final String MATERIAL_GROUP = "materialgroup";  //物料组
    private static final String CHECKTYPE = "checktype";  //单据对账方式
    private static final String RECHECK = "recheck";  //是否重新对账
    private static final String SHOWMATCHED = "showmatched";  //是否显示已匹配数据

    /**
     * Used only to log the supplier ids allowed in the two supplier pickers.
     */
    private static final Log log = LogFactory.getLog(ScpCheckCenterPlugin.class);

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes its items to beforeItemClick and itemClick.
        addItemClickListeners(new String[]{"toolbarap"});

        // 给供应商添加过滤，只能选择本人有权限的供应商
        BasedataEdit supplier = (BasedataEdit) this.getControl("supplier");
        // Each time the picker opens, the allowed supplier ids are fetched again for the current
        // user and added as an extra "id in" filter. The picker's existing filters stay, so the
        // list is narrowed further.
        supplier.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                log.info("###供应商信息：" + CommonUtil.objs2str(supplierList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",
                    supplierList));
            }
        });

        // The single supplier field gets the same user-based filter. This matters because getParam
        // passes only this field's supplier on to the target forms.
        BasedataEdit supplierSingle = (BasedataEdit) this.getControl("suppliersingle");
        supplierSingle.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
                log.info("###供应商信息：" + CommonUtil.objs2str(supplierList.toArray()));
                ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in",
                    supplierList));
            }
        });

    }


    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        setJointChannelDataVisibleAndEnable();
    }

    /**
     * The joint channel field is enabled and shown together, from one answer that the helper gives
     * for these three entity numbers.
     */
    private void setJointChannelDataVisibleAndEnable() {
        Collection<String> verifyEntityNumbers = new ArrayList<>(16);
        verifyEntityNumbers.add("pur_order");
        verifyEntityNumbers.add("pur_instock");
        verifyEntityNumbers.add("pur_receipt");
        boolean isEnable = ScpJointChannelHelper.checkMultiJointSystem(verifyEntityNumbers);
        getView().setEnable(isEnable, "jointchanneldata");
        getView().setVisible(isEnable, "jointchanneldata");
    }

    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Only btn_startcheck is validated here. Any other toolbar item passes with no checks.
        switch (itemKey) {
            case "btn_startcheck":
                //对账方式为1且按发生日期对账时不做日期必录校验
                Object checkType = model.getValue(CHECKTYPE);
                // Check type "1" with by-check-date set returns without cancelling, so the dates
                // are not required. This matches getParam, which sends no date range in that same
                // case.
                if (null != checkType && "1".equals(checkType.toString())) {
                    Object byCheckDate = model.getValue(BYCHECKDATE);
                    if (null != byCheckDate && Boolean.parseBoolean(byCheckDate.toString())) {
                        return;
                    }
                }

                Date datefrom = (Date) model.getValue("datefrom");// 对账期间从
                Date dateto = (Date) model.getValue("dateto");// 对账期间至
                // Each failed check shows a message and cancels the event, so itemClick never
                // opens the target form.
                if (datefrom == null) {
                    view.showMessage(ResManager.loadKDString("“对账期间从”不能为空，请录入。", "ScpCheckCenterPlugin_4", "scm-scp-formplugin",
                        new Object[0]));

                    evt.setCancel(true);
                    return;
                }
                if (dateto == null) {
                    view.showMessage(ResManager.loadKDString("“对账期间至”不能为空，请录入。", "ScpCheckCenterPlugin_0", "scm-scp-formplugin",
                        new Object[0]));

                    evt.setCancel(true);
                    return;
                }
                // The test uses before(), so equal start and end values pass and only an end
                // earlier than the start is rejected.
                if (datefrom != null && dateto.before(datefrom)) {
                    view.showMessage(ResManager.loadKDString("“对账期间从”不能晚于“对账期间至”。", "ScpCheckCenterPlugin_1", "scm-scp-formplugin",
                        new Object[0]));

                    evt.setCancel(true);
                    return;
                }

                break;
            default:
                break;
        }
    }

    /**
     * 工具栏单击事件
     */
    public void itemClick(ItemClickEvent evt) {
        String clickKey = evt.getItemKey();
        // An empty item key is ignored.
        if (clickKey.length() == 0) {
            return;
        }
        switch (clickKey) {
            case "btn_startcheck":
                // The target form is opened before this view closes. The values it needs are
                // already copied into its parameters by getParam.
                this.openHandCheck();
                this.getView().close();
                break;
            case "reset":
                this.resetHandCheck();
                break;
            default:
                break;
        }
    }

    /**
     * 重置对账中心的值
     */
    private void resetHandCheck() {
        // Reset clears the organization, supplier and material group selections, sets the period
        // to one month back through the server's current time, and turns recheck off. Check type,
        // by-check-date, show-matched and joint channel keep their values.
        IDataModel model = this.getModel();
        model.setValue("settleorg", null);
        model.setValue("supplier", null);
        model.setValue(MATERIAL_GROUP, null);
        model.setValue("suppliersingle", null);
        Date currDate = TimeServiceHelper.now();
        model.setValue("datefrom", DateUtil.addMonth(currDate, -1));
        model.setValue("dateto", currDate);
        model.setValue(RECHECK, false);
    }

    /**
     * 初始化页面数据
     */
    public void afterCreateNewData(final EventObject e) {
        // Each custom parameter overwrites the model only when the opener supplied it. Otherwise
        // the form's own default stays.
        IDataModel model = getModel();
        FormShowParameter formParamter = (FormShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customerParam = formParamter.getCustomParams();
        // The joint channel id is kept as text here and written last, after the default lookup
        // below.
        Object paramJoint = customerParam.get("jointchanneldata");
        // 是否按发生日期对账
        Object byCheckDate = customerParam.get(BYCHECKDATE);
        String jointChannelId = null;
        if (paramJoint != null) {
            jointChannelId = paramJoint.toString();
        }
        if (null != byCheckDate) {
            model.setValue(BYCHECKDATE, byCheckDate);
        }
        // 是否重新对账
        Object reCheck = customerParam.get(RECHECK);
        if (null != reCheck) {
            model.setValue(RECHECK, reCheck);
        }
        // 对账方式
        Object checkType = customerParam.get(CHECKTYPE);
        if (null != checkType) {
            model.setValue(CHECKTYPE, checkType);
        }
        // 对账期间 从
        Object datefrom = customerParam.get("startdate");
        // The start date string is parsed with a null pattern. When it is absent, the start
        // defaults to one month before the local current time. The end date has no default in this
        // method.
        if (null != datefrom) {
            model.setValue("datefrom", DateUtil.string2date(datefrom.toString(), null));
        } else {
            // 默认当前时间的前一个月
            Date currDate = new Date();
            model.setValue("datefrom", DateUtil.addMonth(currDate, -1));
        }
        // 对账期间 至
        Object dateto = customerParam.get("enddate");
        if (null != dateto) {
            model.setValue("dateto", DateUtil.string2date(dateto.toString(), null));
        }
        // 设置结算组织
        String settleOrg = (String) customerParam.get("settleorg");
        if (null != settleOrg && settleOrg.trim().length() > 0) {
            model.setValue("settleorg", CommonUtil.str2objs(settleOrg, ","));
        }
        // 设置供应商
        String supplier = (String) customerParam.get("supplier");
        if (null != supplier && supplier.trim().length() > 0) {
            // The single supplier field is filled only when the string holds one id. The
            // multi-select field receives every id.
            if (!supplier.contains(",")) {
                model.setValue("suppliersingle", Long.parseLong(supplier));
            }
            // For example, "1001" fills both supplier fields with 1001, while "1001,1002" fills
            // only the multi-select field with both ids.
            model.setValue("supplier", CommonUtil.str2objs(supplier, ","));
        }
        // 设置物料组
        String materialGroup = (String) customerParam.get(MATERIAL_GROUP);
        if (null != materialGroup && materialGroup.trim().length() > 0) {
            model.setValue(MATERIAL_GROUP, CommonUtil.str2objs(materialGroup, ","));
        }

        Object showMatched = customerParam.get(SHOWMATCHED);
        if(showMatched != null){
            // The value is parsed from its text, so only "true" in any letter case turns
            // show-matched on.
            model.setValue(SHOWMATCHED, Boolean.parseBoolean(showMatched.toString()));
        }

        // When the opener sent no channel, the system default is used. If that is also null, the
        // field is left unset.
        if(jointChannelId == null){
            jointChannelId = SystemJointChannelHelper.getDefaultJointChannelId();
        }
        if(jointChannelId!=null){
            this.getModel().setValue("jointchanneldata",jointChannelId);
        }
    }

    /**
     * 打开手工对账页面
     */
    protected void openHandCheck() {
        String key = "scp_handcheck";
        FormShowParameter param = null;
        Object checkType = this.getModel().getValue(CHECKTYPE);
        // 对账方式为1或3时打开手工对账页面，否则打开订单对账列表
        if ("3".equals(checkType) || "1".equals(checkType)) {
            key = "scp_handcheck";
            Map<String, Object> objectMap=getParam();
            // Only the hand-check branch adds the joint channel id, read from the data entity as
            // text.
            objectMap.put("jointchanneldata", this.getModel().getDataEntity().getString("jointchanneldata.id"));
            param =
                BillFormUtil.assembleShowDynamicFormParam(key, objectMap,
                    new CloseCallBack(this, "comfirmaction"), ShowType.MainNewTabPage);
            // Type "3" reuses the hand-check form and only changes its caption.
            if ("3".equals(checkType)) {
                param.setCaption(ResManager.loadKDString("收货/入库对账", "ScpCheckCenterPlugin_2", "scm-scp-formplugin",
                    new Object[0]));
            }
            getView().showForm(param);
        } else {
            key = "scp_ordercheck";
            Map<String, Object> objectMap=getParam();
            // The flat parameter map becomes operator conditions, which OrderCheckUtil applies
            // under the list key before the list opens. The list itself still receives the flat
            // map.
            Map<String, Map<String, Object>> paramsMap = buildCondition(objectMap);
            OrderCheckUtil.updateOrderCheckentry(key, paramsMap);
            param =
                BillFormUtil.assembleShowListFormParam(key,objectMap,
                    new CloseCallBack(this, "comfirmaction"));
            getView().showForm(param);
        }
    }

    /**
     * 组装对账条件
     */
    protected Map<String, Object> getParam() {
        // The values are text or raw model values so they can travel as custom parameters.
        // buildCondition reads them back by the same keys.
        Map<String, Object> param = new HashMap<String, Object>(8);
        IDataModel model = this.getModel();
        DynamicObjectCollection materialGroup =
            (DynamicObjectCollection) model.getValue(MATERIAL_GROUP);// 物料组
        DynamicObjectCollection settleOrg =
            (DynamicObjectCollection) model.getValue("settleorg");// 结算组织
        DynamicObject supplier = (DynamicObject) model.getValue("suppliersingle");// 供应商
        // Only the single supplier is sent, as its id text or "" when empty. buildCondition adds
        // no supplier filter for "".
        String supplierStr = null == supplier ? "" : supplier.getString("id");
        Object byCheckDate = model.getValue(BYCHECKDATE);// 是否按发生日期对账

        param.put("supplier", supplierStr);
        // Ids are joined into text. buildCondition splits the settleorg text on commas to rebuild
        // the list.
        param.put(MATERIAL_GROUP, CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(materialGroup)));
        param.put("settleorg", CommonUtil.objs2str(DynamicObjectUtil.getMulBaseDataOfId(settleOrg)));
        param.put(BYCHECKDATE, byCheckDate);

        Object reCheck = model.getValue(RECHECK);
        param.put(RECHECK, reCheck);

        Object checkType = model.getValue(CHECKTYPE);
        param.put(CHECKTYPE, checkType);

        // Extension values are merged after the core keys, so they can replace supplier, checktype
        // and similar entries. unMatch, showmatched and the dates are written afterwards and
        // override any extension value with the same key.
        Map<String,Object> pluginParams = getPluginParams(model);
        if(pluginParams != null && !pluginParams.isEmpty()){
            param.putAll(pluginParams);
        }
        boolean isFilterDate = true;
        // With check type "1" and by-check-date true, no startdate or enddate is added, so
        // buildCondition adds no billdate filter. With check type "3", unMatch is set and the
        // dates are still sent.
        if ( null != checkType && null != byCheckDate && "1".equals(checkType.toString())
            && Boolean.parseBoolean(byCheckDate.toString())) {
            isFilterDate = false;
        } else if ("3".equals(checkType)) {
            param.put("unMatch", Boolean.TRUE);
        }
        // Show-matched is sent as the text "true" or "false", read as a boolean from the data
        // entity.
        param.put(SHOWMATCHED, String.valueOf(model.getDataEntity().getBoolean(SHOWMATCHED)));

        if (isFilterDate) {
            Date datefrom = (Date) model.getValue("datefrom");// 对账期间 从
            Date dateto = (Date) model.getValue("dateto");// 对账期间 至
            // The start is normalized by getFormatStartDate, or null when unset. The end is moved
            // by formatEndDate and written with the same pattern that buildCondition parses.
            param.put("startdate", datefrom != null ? DateUtil.getFormatStartDate(datefrom): null);
            dateto = DateUtil.formatEndDate(dateto);
            param.put("enddate", DateUtil.date2str(dateto, "yyyy-MM-dd HH:mm:ss"));
        }
        return param;
    }

    /**
     * Builds a proxy over the extension point with ScpHandCheckSupportImpl as the default. For
     * each returned plugin, it collects the non-null model values of the field keys the plugin
     * lists and then asks that plugin for parameters.
     */
    private Map<String, Object> getPluginParams(IDataModel model) {
        Map<String,Object> params = new HashMap<>(16);
        IScpHandCheckSupport defaultSupport = new ScpHandCheckSupportImpl();
        PluginProxy<IScpHandCheckSupport> pluginProxy =
            PluginProxy.create(defaultSupport, IScpHandCheckSupport.class, "SCM_SCP_HANDCHECK_SUPPORT", null);
        List<IScpHandCheckSupport> checkHandPlugin = pluginProxy.getPlugins();
        if(checkHandPlugin != null && !checkHandPlugin.isEmpty()){
            checkHandPlugin.forEach(handCheck->{
                List<String> extendParams = handCheck.getExtendParams();
                if(extendParams != null && !extendParams.isEmpty()){
                    Map<String,Object> filter = new HashMap<>(extendParams.size());
                    extendParams.forEach(t->{
                        Object temp1 = model.getValue(t);
                        if(temp1 != null) {
                            filter.put(t, model.getValue(t));
                        }
                    });
                    // A plugin is not asked for parameters when none of its listed fields has a
                    // value. Results are merged in plugin order, so a later plugin replaces an
                    // earlier one's key.
                    if(!filter.isEmpty()){
                        Map<String,Object> temp = handCheck.getParamsMap(filter);
                        if(temp != null && !temp.isEmpty()){
                            params.putAll(temp);
                        }
                    }
                }
            });
        }
        return params;
    }

    /**
     * 构建过滤条件
     */
    protected Map<String, Map<String, Object>> buildCondition(Map<String, Object> params) {
        // Each entry maps a field name to a map of operator to value, for example "checkstatus" to
        // {"not in": [D, C]}.
        Map<String, Map<String, Object>> filterMap = new HashMap<>();

        Map<String, Object> datetoMap = new HashMap<String, Object>(2);// 发生日期范围
        // With a null map, only a one-month billdate window ending now and the checkstatus
        // exclusion are returned. No supplier, organization or billstatus condition is added.
        if (null == params) {
            Date now = new Date(); // 当前时间
            datetoMap.put("<=", now);// 对账期间 至 --->当前时间
            datetoMap.put(">=", DateUtil.getPreviousSomeMonthStingDate(now, 1));// 对账期间 从 --->当前时间前一个月
            filterMap.put("billdate", datetoMap);// 发生日期

            List<String> checkStatusList = new ArrayList<>();
            checkStatusList.add("D");
            checkStatusList.add("C");
            Map<String, Object> checkStatusMap = new HashMap<>(1);
            checkStatusMap.put("not in", checkStatusList);
            filterMap.put("checkstatus", checkStatusMap);// 对账状态

            return filterMap;
        }

        // Both bounds share one operator map, so either bound alone still produces a billdate
        // condition, and both together give a closed range.
        Object dateto = params.get("enddate");
        String pattern = "yyyy-MM-dd HH:mm:ss";
        if (null != dateto) {
            datetoMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
            filterMap.put("billdate", datetoMap);// 发生日期
        }
        Object datefrom = params.get("startdate");// 发生日期 - 起
        if (null != datefrom) {
            datetoMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
            filterMap.put("billdate", datetoMap);// 发生日期
        }
        // 供应商
        String supplierscope = (String) params.get("supplier");
        // Ids are trimmed, parsed to Long and deduplicated through a Set, so " 5, 7,5" becomes the
        // two ids 5 and 7 in no fixed order. Text that is not a number throws
        // NumberFormatException.
        if (null != supplierscope && !supplierscope.isEmpty()) {
            Map<String, Object> supplierMap = new HashMap<>(1);
            supplierMap.put("in",
                Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim())).collect(
                    Collectors.toSet()).toArray());
            filterMap.put("supplier", supplierMap);
        }

        // 结算组织
        String settleorgscope = (String) params.get("settleorg");
        // Organization ids follow the same split, trim, parse and deduplicate steps as suppliers.
        if (null != settleorgscope && !settleorgscope.isEmpty()) {
            Map<String, Object> settleOrgScopeMap = new HashMap<>(1);
            settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long
                .parseLong(s.trim())).collect(Collectors.toSet()).toArray());
            filterMap.put("settleorg", settleOrgScopeMap);
        }
        // 排除对账状态D
        List<String> checkStatusList = new ArrayList<>();
        checkStatusList.add("D");
        // 非重新对账时再排除对账状态C
        Object reCheck = params.get(RECHECK);
        // With recheck "true", only D is excluded. With recheck null or false, the condition
        // becomes not in [D, C].
        if (null == reCheck || !Boolean.parseBoolean(reCheck.toString())) {
            checkStatusList.add("C");
        }
        Map<String, Object> checkStatusMap = new HashMap<>(1);
        checkStatusMap.put("not in", checkStatusList);
        filterMap.put("checkstatus", checkStatusMap);// 对账状态

        // 单据状态 已审核、已关闭
        Map<String, Object> statusMap = new HashMap<>(1);
        // Only bills in the audited or closed status pass, in every case where a parameter map is
        // given.
        statusMap.put("in", new String[] {BillStatusEnum.AUDIT.getVal(), BillStatusEnum.CLOSED.getVal()});
        filterMap.put("billstatus", statusMap);// 单据状态
        return filterMap;
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        beforeF7SelectEvent.getProperty();
    }
}
