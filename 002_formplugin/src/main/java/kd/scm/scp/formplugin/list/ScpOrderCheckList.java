/*
 * Restricts the order list to audited, closed or changed orders that have a receipt number on a
 * line and come from source type 1 or 3. The list is also narrowed by the date range, supplier and
 * settlement org held in the view's custom params. Toolbar clicks drive three paths. Re-check asks
 * for confirmation, then opens the check center and closes this page. To-check-bill sums up the
 * selected orders into a parameter map and opens the push page modally; when that page closes, the
 * list refreshes. Check-bill opens the check-bill list.
 */
package kd.scm.scp.formplugin.list;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.OrgUtil;

/**
 * 订单对账单工作台列表插件
 *
 */
public class ScpOrderCheckList extends AbstractListPlugin {
	/**
	 * Key of the bill list control whose selected rows getOrderInfo reads.
	 */
	private final static String LISTCONTROL = "billlistap";
	private final static String BEGINCHECK = "begincheck";
	private final static String TOCHECKBILL = "tocheckbill";
	private final static String CHECKBILL = "checkbill";
	private final static String CHECKSTATUS = "checkstatus";
	private final static String BEGINCALLBACK = "begincallback";
	private final static String PUSHCALLBACK = "pushcallback";

	/**
	 * Used only to log date-parse failures in getOrderInfo.
	 */
	private static Log log = LogFactory.getLog(ScpOrderCheckList.class);

	@Override
	public void setFilter(SetFilterEvent e) {
		// The base filters are kept; the lines below only append more entries to the event's
		// filter list.
		super.setFilter(e);
		// 对账关联验收数据时，单据状态不能为已撤销、重新定价
		List<QFilter> qFilterList = e.getQFilters();
		// Three equality tests joined by or, so a row passes if its status is any one of audit,
		// closed or changed.
		qFilterList.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())
				.or(new QFilter("billstatus", "=", BillStatusEnum.CLOSED.getVal()))
				.or(new QFilter("billstatus", "=", BillStatusEnum.CHANGED.getVal())));
		// 获取订单行上rcvno不为空的订单
		qFilterList.add(new QFilter("entryentity.rcvno", "is not null", " "));
		qFilterList.add(new QFilter("entryentity.rcvno", "!=", " "));
		// 采购订单的srctype 字段（单据来源）=1 或者 3
		// 源单类型-入仓单为1 验收单为3
		List<String> srcTypeList = new ArrayList<>();
		srcTypeList.add("1");
		srcTypeList.add("3");
		// "in" with the list, so srctype must be exactly "1" or "3".
		qFilterList.add(new QFilter("srctype", "in", srcTypeList));
		// 日期区间、供应商、结算组织筛选
		qFilterList.addAll(getQFilterByParam());

		// The business-partner filter is appended last, after the filters built from the params.
		qFilterList.add(BizPartnerUtil.assembleQFilterBizPartner());// 用户就是供应商的情况，不能获取别人采购订单数据

	}

	/**
	 * 点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String clickKey = evt.getItemKey();
		switch (clickKey) {
		case BEGINCHECK:
			// Nothing happens here beyond the prompt; confirmCallBack acts only when the "recheck"
			// answer is Yes.
			getView().showConfirm(
					ResManager.loadKDString("重新对账会关闭当前页面，是否重新对账？", "ScpOrderCheckList_0", "scm-scp-formplugin"),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("recheck"));
			break;
		case TOCHECKBILL:
			// 跳转到生成对账单页面进行对账
			Map<String, Object> paraMap = getOrderInfo();
			// getOrderInfo has already shown an error when it returns null, so the click just
			// ends.
			if (paraMap == null) {
				return;
			}
			// The PUSHCALLBACK id is matched in closedCallBack to refresh this list once the push
			// page closes.
			CloseCallBack pushCallBack = new CloseCallBack(this, PUSHCALLBACK);
			OpenFormUtil.openDynamicPage(getView(), "scp_ordercheckpush", ShowType.Modal, paraMap, pushCallBack);
			break;
		case CHECKBILL:
			// 对账单列表
			OpenFormUtil.openListPage(getView(), "scp_check", ShowType.MainNewTabPage, null, null, null);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取所选订单信息，返回paraMap
	 */
	private Map<String, Object> getOrderInfo() {
		List<Long> idLists = new ArrayList<>();
		BillList billList = this.getView().getControl(LISTCONTROL);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		for (ListSelectedRow row : rows) {
			// Keys go through toString and parseLong, so a non-numeric key throws
			// NumberFormatException.
			idLists.add(Long.parseLong(row.getPrimaryKeyValue().toString()));
		}
		// 拆分的订单数量
		Integer supNum = 0;
		Set<String> supSet = new HashSet<>();
		Integer orgNum = 0;
		Set<String> orgSet = new HashSet<>();
		// 供应商+币别数
		Integer sup_currNum = 0;
		Set<String> sup_currSet = new HashSet<>();
		Integer sup_orgNum = 0;
		Set<String> sup_orgSet = new HashSet<>();
		BigDecimal orderAmt = BigDecimal.ZERO;
		BigDecimal settleAmt = BigDecimal.ZERO;
		BigDecimal diffAmt = BigDecimal.ZERO;
		// 所选订单id列表
		List<Long> billLists = new ArrayList<>();
		// 获取订单数据
		QFilter filter = new QFilter("billstatus", "in",
				new String[] { BillStatusEnum.AUDIT.getVal(), BillStatusEnum.CLOSED.getVal() })
						.and(new QFilter(CHECKSTATUS, "=", "C")).and(new QFilter("id", "in", idLists));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection objs = QueryServiceHelper.query("scp_ordercheck",
				"id,supplier,settleorg,curr,sumtaxamount,sumsettleamount,sumdiffamount", filters);
		// Selected rows that fail this filter are silently left out; only an empty result is
		// reported.
		if (objs == null || objs.size() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("对不起，没有符合条件（无差异或未对账）的订单，请重新选择。",
					"ScpOrderCheckList_1", "scm-scp-formplugin"));
			return null;
		}
		for (DynamicObject obj : objs) {
			// 供应商数
			supSet.add(obj.getString("supplier"));
			// The key is supplier and currency strings concatenated, so each distinct pair counts
			// once.
			sup_currSet.add(obj.getString("supplier") + obj.getString("curr"));
			// 价税合计
			orderAmt = orderAmt.add(obj.getBigDecimal("sumtaxamount"));
			// 结算总额
			settleAmt = settleAmt.add(obj.getBigDecimal("sumsettleamount"));
			// 差异总额
			diffAmt = diffAmt.add(obj.getBigDecimal("sumdiffamount"));
			// 记录所选订单id列表
			billLists.add(obj.getLong("id"));
		}
		// Selecting an entry field returns one row per entry line, so supplier and currency
		// repeat; the sets below remove the duplicates.
		DynamicObjectCollection entryObjs = QueryServiceHelper.query("scp_ordercheck",
				"supplier,curr,entryentity.entrysettleorg", filters);
		// 供应商 + 结算组织数
		if (entryObjs != null && entryObjs.size() > 0) {
			for (DynamicObject obj : entryObjs) {
				orgSet.add(obj.getString("entryentity.entrysettleorg"));
				// This key joins supplier, entry settlement org and currency, even though the map
				// entry is named for supplier and org.
				sup_orgSet.add(obj.getString("supplier") + obj.getString("entryentity.entrysettleorg")
						+ obj.getString("curr"));
			}
		}
		// Counts are read from the set sizes only after both loops have run.
		supNum = supSet.size();
		orgNum = orgSet.size();
		sup_currNum = sup_currSet.size();
		sup_orgNum = sup_orgSet.size();
		Map<String, Object> paraMap = new HashMap<>();
		paraMap.put("supnum", supNum);
		paraMap.put("orgnum", orgNum);
		// The number of matching header rows, which can be fewer than the rows selected.
		paraMap.put("ordernum", objs.size());
		paraMap.put("orderamt", orderAmt);
		paraMap.put("settleamt", settleAmt);
		paraMap.put("diffamt", diffAmt);
		// 供应商 + 币别数
		paraMap.put("sup_currnum", sup_currNum);
		// 供应商 + 结算组织数
		paraMap.put("sup_orgnum", sup_orgNum);
		paraMap.put("billlist", billLists);
		// 将日期区间参数带过去
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			String startdateStr = null;
			if (null != params.get("startdate")) {
				// Parse then format normalises the value to yyyy-MM-dd; parse reads a leading date
				// and ignores any time part after it.
				Date startdate = format.parse(String.valueOf(params.get("startdate")));
				startdateStr = format.format(startdate);
			}
			// With no startdate, datefrom is an empty string rather than absent.
			paraMap.put("datefrom", params.get("startdate") == null ? "" : startdateStr);
			Date date = TimeServiceHelper.now();
			String dateTo = format.format(date);
			String enddateStr = null;
			if (null != params.get("enddate")) {
				Date enddate = format.parse(String.valueOf(params.get("enddate")));
				enddateStr = format.format(enddate);
			}
			// With no enddate, dateto falls back to today from TimeServiceHelper.now().
			paraMap.put("dateto", params.get("enddate") == null ? dateTo : enddateStr);
		} catch (Exception e) {
			log.error(e);
		}

		return paraMap;
	}

	/**
	 * 回调
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// 生成对账单行操作回调，刷新列表界面。
		if (closedCallBackEvent.getActionId().equals(PUSHCALLBACK)) {
			this.getView().invokeOperation("refresh");
		}

	}

	/**
	 * 根据入参过滤数据
	 */
	protected List<QFilter> getQFilterByParam() {
		List<QFilter> qFilterList = new ArrayList<>();

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// 日期区间
		Object dateto = params.get("enddate");
		String pattern = "yyyy-MM-dd HH:mm:ss";
		if (null != dateto) {
			qFilterList.add(new QFilter("billdate", "<=", DateUtil.string2date(dateto.toString(), pattern)));
		}
		Object datefrom = params.get("startdate");
		if (null != datefrom) {
			qFilterList.add(new QFilter("billdate", ">=", DateUtil.string2date(datefrom.toString(), pattern)));
		}
		// 供应商筛选
		String supplierscope = (String) params.get("supplier");
		if (null != supplierscope && !supplierscope.isEmpty()) {
			// Tokens are trimmed and collected into a set, so "1, 2,2" becomes ids 1 and 2. A
			// non-numeric token throws NumberFormatException.
			qFilterList.add(new QFilter("supplier", "in",
					Arrays.stream(supplierscope.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet())
							.toArray()));
		} else {
			// 权限控制
			List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
			qFilterList.add(new QFilter("supplier", "in", supplierList));
		}
		// 结算组织筛选
		String settleorgscope = (String) params.get("settleorg");
		if (null != settleorgscope && !settleorgscope.isEmpty()) {
			qFilterList.add(new QFilter("entryentity.entrysettleorg", "in",
					Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet())
							.toArray()));
		} else {
			// 采购订单本身不区分采购组织，所以只使用库存会计权限控制
			// 暂时不考虑发票权限 只考虑入仓单和验收单的权限
			HashSet<Long> orgSet = new HashSet<>(1024);
			List<Long> orgList = OrgUtil.getAllInvViewPermissionOrgs("scp_instock");
			List<Long> orgRcvList = OrgUtil.getAllInvViewPermissionOrgs("scp_receipt");
			orgSet.addAll(orgList);
			orgSet.addAll(orgRcvList);
			qFilterList.add(new QFilter("entryentity.entrysettleorg", "in", orgSet));
		}
		return qFilterList;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// Only the "recheck" prompt answered Yes acts. The check center is opened before this view
		// is closed.
		if ("recheck".equals(messageBoxClosedEvent.getCallBackId())
				&& messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
			openCheckCenter();
			this.getView().close();
		}
	}

	private void openCheckCenter() {
		// Reuses this view's custom params, so the check center gets the same date, supplier and
		// org scope. putIfAbsent keeps any checktype already present and adds "2" only when it is
		// missing.
		FormShowParameter formParamter = this.getView().getFormShowParameter();
		Map<String, Object> customerParam = formParamter.getCustomParams();
		customerParam.putIfAbsent("checktype", "2");
		FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("scp_checkcenter", customerParam,
				new CloseCallBack(this, "comfirmaction"), ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}

}
