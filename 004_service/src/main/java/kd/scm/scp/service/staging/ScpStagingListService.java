/*
 * Gathers, for a supplier workbench, the ids of records waiting on the current user: consignment
 * panel rows, purchase orders to confirm or ship, and check bills to confirm or invoice. Each
 * public getter returns a map from a category key to a set of ids. The order and check getters
 * start from a shared filter list of business-partner, audited-status and organisation-permission
 * conditions and add a three-month bill-date limit. They then run one query per category on a copy
 * of that list extended with its own status conditions. The consignment getter builds its own
 * filters and passes the inventory rows through a fixed sequence of panel helper steps before
 * choosing ids.
 */
package kd.scm.scp.service.staging;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.scp.business.ScpVMIPanelServiceHelper;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

/**
 * @Description 工作台代办数据获取服务
 */
public final class ScpStagingListService {
    
    /**
     * Used only to log each serialized filter array before its query runs.
     */
    private Log logger = LogFactory.getLog(ScpStagingListService.class);
    
    /**
     * 获取寄售待处理信息
     * 
     * @return 待处理的寄售看板数据id
     */
    public Map<String, Set<Long>> getVMITodoInfos() {
        // 初始化看板公共过滤条件
        Map<String, Set<Long>> map = new HashMap<>(8);
        // Filter for the inventory query. commonFilter below first restricts the contract
        // materials and is then passed on to the inventory query as well.
        QFilter invqFilter = ScpVMIPanelServiceHelper.getInitCommonQfilter();
        RequestContext rc = RequestContext.get();
        Set<Long> bizPartnerIds = BizPartnerUtil.getBizPartnerIds();
        //组织权限
        HasPermOrgResult permission = PermissionServiceHelper.getAllPermOrgs(rc.getCurrUserId(),
                OrgViewTypeEnum.IS_ORGUNIT.getViewType(), false, null,
                "scp_vmipanel", "47150e89000000ac");
        QFilter commonFilter = new QFilter("supplier.bizpartner", "in", bizPartnerIds);
        // 只显示有权限组织的看板信息
        commonFilter.and(new QFilter("createorg", "in", permission.getHasPermOrgs()));
        commonFilter.and(new QFilter("status", "=", "C"));
        commonFilter.and(new QFilter("enable", "=", "1"));
        // 根据权限查询看板物料，过滤掉没有权限的物料。
        DynamicObjectCollection pur_conmatreials = QueryServiceHelper.query("pur_conmatreial", "entryentity.material" + "," + "entryentity.entryusestatus", commonFilter.toArray());
        Set<Long> materialIdSet = new HashSet<>(1024);
        if (pur_conmatreials.size() > 0) {
            for (DynamicObject row : pur_conmatreials) {
                // Only entries with use status "1" contribute materials, and the set drops
                // duplicates across records.
                if ("1".equals(row.getString("entryentity.entryusestatus"))) {
                    materialIdSet.add(row.getLong("entryentity.material"));
                }
            }
        }
        //查询寄售看板数据    
        DynamicObjectCollection pur_iminventorys = ScpVMIPanelServiceHelper.newinitImInventory(invqFilter, false, materialIdSet, permission.getHasPermOrgs(), commonFilter);
        // 处理最大最小值
        ScpVMIPanelServiceHelper.doDealMinMaxQty(pur_iminventorys, false);
        // 处理数量字段
        ScpVMIPanelServiceHelper.doDealQtyFiled(pur_iminventorys);
        // 处理企业采购申请建议
        ScpVMIPanelServiceHelper.doDealReqQty(pur_iminventorys, null, null);
        // 处理企业采购订单建议
        ScpVMIPanelServiceHelper.doDealOrderQty(pur_iminventorys, null, null);
        // 处理实时寄售数量
        ScpVMIPanelServiceHelper.doDealInQty(pur_iminventorys, null, null);
        // 处理实时库存状态
        ScpVMIPanelServiceHelper.doDealStatus(pur_iminventorys);
        // 组装数据
        Set<Long> idSet = new HashSet<>(8);
        for (DynamicObject row : pur_iminventorys) {
            // Only rows whose status is "A" after processing are reported, all under the single
            // key "ids".
            if ("A".equals(row.getString("status"))) {
                idSet.add(row.getLong("id"));
            }
        }
        map.put("ids", idSet);
        return map;
    }

    /**
     * 获取供货协同待处理信息
     * 
     * @return 待确认及待发货订单id
     */
    public Map<String, Set<Long>> getOrderTodoInfos() {
        Map<String, Set<Long>> map = new HashMap<>(8);
        // The base conditions are business partner, audited status, permitted organisations, the
        // current person's order filters, and the three-month date limit.
        List<QFilter> qFilters = getOrderFilter();
        QFilter beforeDateQfiter = getBeforeDateQfiter();
        qFilters.add(beforeDateQfiter);
        // Copying into a new list keeps the confirm-status condition out of qFilters, so the
        // unshipped query below does not inherit it.
        List<QFilter> unConfirmQFilters = new ArrayList<>(8);
        unConfirmQFilters.addAll(qFilters);
        unConfirmQFilters.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()));
        QFilter[] unConfirmQFilterArray = unConfirmQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.queryUnConfirmOrderQfilter={}",
                SerializationUtils.toJsonString(unConfirmQFilterArray));
        // 查询待确认订单数量，以及待确认订单集合
        Set<Long> unConfirmOrderList = new HashSet<>(8);
        // The first argument is the data set's algorithm key, and no order-by is requested.
        // try-with-resources closes the set after forEach has read every row.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ScpStagingListService.queryUnConfirmOrder", "scp_order", "id",
                unConfirmQFilterArray, null)) {
            ds.forEach(row -> {
                unConfirmOrderList.add(row.getLong("id"));
            });
        }
        map.put("unConfirm", unConfirmOrderList);
        List<QFilter> unSendQFilters = new ArrayList<>(8);
        unSendQFilters.addAll(qFilters);
        // Unshipped means logistics status A or B. Confirmation status is not tested here, so one
        // order can appear in both sets.
        List<String> logStatus = new ArrayList<>(8);
        logStatus.add("A");
        logStatus.add("B");
        unSendQFilters.add(new QFilter("logstatus", "in", logStatus));
        QFilter[] unSendQFilterArray = unSendQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.queryUnSendOrder={}",
                SerializationUtils.toJsonString(unSendQFilterArray));
        // 查询未发货订单数量，以及未发货订单集合
        Set<Long> unSendOrderList = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ScpStagingListService.queryUnSendOrder", "scp_order", "id",
                unSendQFilterArray, null)) {
            ds.forEach(row -> {
                unSendOrderList.add(row.getLong("id"));
            });
        }
        map.put("unSend", unSendOrderList);
        return map;
    }
    
    /**
     * 获取核对待处理信息
     * 
     * @return 待确认及未开票核对单id
     */
    public Map<String, Set<Long>> getCheckTodoInfos() {
        // 查询核对数据
        Map<String, Set<Long>> map = new HashMap<>(8);
        // The date limit is appended to the same list that both check queries copy.
        List<QFilter> qFilters = getCheckFilter();

        QFilter beforeDateQfiter = getBeforeDateQfiter();
        qFilters.add(beforeDateQfiter);
        List<QFilter> unConfirmQFilters = new ArrayList<>(8);
        unConfirmQFilters.addAll(qFilters);
        // Unconfirmed check bills must also have origin "2", while the uninvoiced query below has
        // no origin condition.
        unConfirmQFilters.add(new QFilter("origin", "=", "2"));
        unConfirmQFilters.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()));
        QFilter[] unConfirmQFilterArray = unConfirmQFilters.toArray(new QFilter[0]);
        // 查询待确认核对单数量，以及待确认核对单集合
        Set<Long> unConfirmCheckList = new HashSet<>(8);
        logger.info("ScpStagingListService.queryUnConfirmOrder={}",
                SerializationUtils.toJsonString(unConfirmQFilterArray));
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ScpStagingListService.queryUnConfirmOrder", "scp_check", "id",
                unConfirmQFilterArray, null)) {
            ds.forEach(row -> {
                unConfirmCheckList.add(row.getLong("id"));
            });
        }
        map.put("unConfirm", unConfirmCheckList);
        List<QFilter> unInvioceQFilters = new ArrayList<>(8);
        unInvioceQFilters.addAll(qFilters);
        // Uninvoiced means confirmed with invoice status A.
        unInvioceQFilters.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.CONFIRM.getVal()));
        unInvioceQFilters.add(new QFilter("invstatus", "=", "A"));
        QFilter[] unInvioceQFilterArray = unInvioceQFilters.toArray(new QFilter[0]);
        logger.info("ScpStagingListService.unInvioceQFilterArray={}",
                SerializationUtils.toJsonString(unInvioceQFilterArray));
        // 查询未开票核对单数量，以及未开票核对单集合
        Set<Long> unInvioceList = new HashSet<>(8);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "ScpStagingListService.queryUnInvioceOrder", "scp_check", "id",
                unInvioceQFilterArray, null)) {
            ds.forEach(row -> {
                unInvioceList.add(row.getLong("id"));
            });
        }
        // The map key is spelled "unInvioce", and callers must read it under exactly that
        // spelling.
        map.put("unInvioce", unInvioceList);
        return map;
    }

    /**
     * 订单权限及用户业务单元过滤
     * 
     * @return 订单过滤条件
     */
    public List<QFilter> getOrderFilter() {
        List<QFilter> qFilters = new ArrayList<>(8);
        QFilter qFilter = commonFilter();
        // Order permissions use organisation view type "02", while check permissions use "10".
        qFilter.and(getPermissionFilter("scp_order", "02"));
        qFilters.add(qFilter);
        // 以当前人所在公司(商户)为条件
        List<QFilter> orderFilter = ScpBillOfBizPersonFilter.orderFilter();
        // The person filters go in as separate list entries, and each one is applied together with
        // the first entry.
        qFilters.addAll(orderFilter);
        return qFilters;
    }

    private QFilter getPermissionFilter(String metaDataCode, String orgVievType) {
        // 根据当前组织进行过滤条件获取
        HasPermOrgResult permOrgsResult = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), orgVievType,
                null, metaDataCode, "47150e89000000ac");
        List<Long> orgIdList = permOrgsResult.getHasPermOrgs();
        // Starting from 1=1 lets either branch attach with and(). An empty permitted list adds
        // 1!=1, which matches nothing, so a user without permitted organisations gets empty sets
        // rather than an unrestricted query.
        QFilter qFilter = QFilter.of("1=1");
        if (CollectionUtils.isEmpty(orgIdList)) {
            qFilter.and(QFilter.of("1!=1"));
        } else {
            qFilter.and(new QFilter("org.id", "in", orgIdList));
        }
        return qFilter;
    }

    /**
     * 获取核对列表单过滤信息
     * 
     * @return 核对单过滤条件
     */
    public List<QFilter> getCheckFilter() {
        List<QFilter> qFilters = new ArrayList<>(8);
        // The helper receives the still-empty list, and the list it returns is appended after the
        // common filter.
        List<QFilter> setCheckListFilter = ScpCoreListFilterHelper.setCheckListFilter(qFilters);
        QFilter qFilter = commonFilter();
        qFilter.and(getPermissionFilter("scp_check", "10"));
        qFilters.add(qFilter);
        qFilters.addAll(setCheckListFilter);
        return qFilters;
    }
    

    /**
     * 获取最近三个月的单据
     *
     * @return 单据日期过滤条件
     */
    private QFilter getBeforeDateQfiter() {
        // Formatting today as yyyy-MM-dd and parsing it back drops the time of day, so the
        // three-month limit starts at midnight. A call made in the afternoon therefore still
        // includes bills dated earlier on that same calendar day three months back.
        String date2str = DateUtil.date2strByLocalDateTime(new Date(), "yyyy-MM-dd");
        Date str2dateByLocalDateTime = DateUtil.string2date(date2str,"yyyy-MM-dd");
        //获取三个月前的日期
        Date beginDate = DateUtil.getPreviousMonthDate(str2dateByLocalDateTime, 3);
        QFilter qFilter = new QFilter("billdate", ">=", beginDate);
        return qFilter;
    }
    /**
     * 单据状态、业务伙伴过滤
     * 
     * @return 公共过滤条件
     */
    private QFilter commonFilter() {
        // Every order and check query starts from these two conditions: the current user's
        // business partner and audited bill status.
        QFilter qFilter = BizPartnerUtil.assembleQFilterBizPartner();
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
        return qFilter;
    }

}
