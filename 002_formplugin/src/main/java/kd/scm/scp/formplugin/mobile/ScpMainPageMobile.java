/*
 * Supplier-portal mobile home page: it fills to-do counters on labels, filters the embedded notice
 * list, and turns taps on tiles and labels into floating mobile lists. The three filter fields are
 * built once per plugin instance and reused in the list filters and the counter queries. On
 * creation, five counters are computed and the list filter is added. Tapping "bnt_homepage", or
 * closing any form opened with a close callback, recomputes four of those counters. The saleout
 * counter is not recomputed. Each counter method queries matching bill ids, or calls a service,
 * and writes the count as text onto its label.
 */
package kd.scm.scp.formplugin.mobile;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.enums.LogisticsStatusEnum;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.scp.common.util.ScpBillOfBizPersonFilter;

/**
 * @desc 主页面
 */
public class ScpMainPageMobile extends AbstractFormPlugin {

	/**
	 * Code values compared in filters: "1"/"2" are matched against supscope or biztype, and
	 * "A"/"C" against cfmstatus and billstatus in the notice list filter.
	 */
	private static final String SUPSCOPE_ALLSUPPLIER = "1";
	private static final String SUPSCOPE_DESIGNATE = "2";
	private static final String BIZSTATUS_QUOTING = "A";
	private static final String BIZSTATUS_PENDCOMP = "B";
	private static final String BIZSTATUS_TOEXE = "C";
	private static final String CANSHOW_YES = "1";
	/**
	 * Field name and codes used only by getInqMyStatusIds to pick rows that are quoting, pending
	 * quote, and pending-quoted.
	 */
	private static final String SUPPLIER_PROSTATUS = "supplierprostatus";
	private static final String SUPPLIER_PROSTATUS_PENDQUOTED = "A";
	private static final String SUPPLIERSTATUS_PENDQUOTE = "Y";

	/**
	 * Built when the plugin instance is created and shared by every list and counter that
	 * restricts bills to the current user's business partner.
	 */
	private final QFilter bizPartnerQFilter = BizPartnerUtil.assembleQFilterBizPartner();
	/**
	 * Extra person-level restrictions. The order list is added to both order counters, and the
	 * saleout list is added to the saleout list views and counter.
	 */
	private final List<QFilter> orderFilter = ScpBillOfBizPersonFilter.orderFilter();
	private final List<QFilter> salOutStockFilter = ScpBillOfBizPersonFilter.salOutStockFilter();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Any row tapped in the embedded list is opened as the "quo_notice_mob" bill, keyed by the
		// row's primary key, in a new main tab.
		BillList billList = (BillList) this.getView().getControl("billlistap");
		billList.addListRowClickListener(new ListRowClickListener() {
			@Override
			public void listRowClick(ListRowClickEvent evt) {
				String entityKey = "quo_notice_mob";
				Object rowPkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
				showBillForm(rowPkId, entityKey);
			}
		});


		// Only controls registered here reach click(). Each tile key and its "lab_" label twin map
		// to the same branch there.
		addClickListeners(new String[]{"scp_order", "scp_saloutstock", "scp_inquiry",
				"scp_bidbill", "scp_check", "scp_invoice", "scp_quote",
				"scp_recruit", "scp_supplier", "scp_score", "tobeconfirm",
				"lab_tobeconfirm", "tobedelivery", "lab_tobedelivery",
				"tobeinquiry", "toordelivery", "lab_ordelivery",
				"lab_tobeinquiry", "tobeunconfirmcheck", "lab_tobeunconfirmcheck",
				"tobebidbill", "lab_tobidbill",
				"bnt_homepage","buttonmore"});

	}

	/**
	 * Silently does nothing when the primary key or form id is missing, so a tap without a
	 * selected key opens nothing.
	 */
	public void showBillForm(Object val, String entityKey) {
		if (val == null || entityKey == null || entityKey.isEmpty())
			return;
		BillShowParameter billShowParameter = new BillShowParameter();
		billShowParameter.setFormId(entityKey);
		billShowParameter.setPkId(val);
		billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(billShowParameter);
	}
	
	/**
	 * 按点击的控件打开对应的移动端列表，或刷新待办数量
	 *
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		// Every branch below shares one floating MobileListShowParameter. Only the branches that
		// call showForm use it.
		super.click( evt);
		Control control = (Control) evt.getSource();
		MobileListShowParameter showParameter = new MobileListShowParameter();
		showParameter.getOpenStyle().setShowType(ShowType.Floating);
		switch (control.getKey()) {
			case "scp_order":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_order");
				showParameter.setFormId("scp_order_m_list_uc"); //显示订单移动端列表
				// The close callback makes closedCallBack run when the list closes, which recounts
				// the home page badges. Branches without it, such as scp_quote, leave the counters
				// unchanged after closing.
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				// "all" asks the list to open on its all-bills tab. The to-do branches below pass
				// "noreceipt" instead.
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_saloutstock":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_saloutstock");
				showParameter.setFormId("scp_saloutstock_m_list"); //显示出库单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				// Saleout lists get both the partner filter and the person-level saleout filters,
				// matching the filters used by initUnReceiptData.
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.getListFilterParameter().getQFilters().addAll(salOutStockFilter);
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_inquiry":
				showParameter.setAppId("SE7/UZFDVIE");
				showParameter.setBillFormId("quo_inquiry");
				showParameter.setFormId("quo_inquiry_m_list"); //显示询价单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				// Shows inquiries open to all suppliers, or designated ones whose supplier entries
				// include a supplier of the current user.
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("supscope", "=", SUPSCOPE_ALLSUPPLIER)
								.or(new QFilter("supscope", "=", SUPSCOPE_DESIGNATE)
										.and(new QFilter("entryentity.supplier", "in",
												BizPartnerUtil.getSupplierByUserOfBizPartner()))));
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_bidbill":
				showParameter.setAppId("SE7/UZFDVIE");
				showParameter.setBillFormId("quo_bidbill");
				showParameter.setFormId("quo_bidbill_m_list"); //显示寻标单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				// Same scope rule as inquiries, but on bid bills it uses biztype and the
				// supquoentry supplier column. The to-be-bid branch and initUnBidHallData repeat
				// it.
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("biztype", "=", SUPSCOPE_ALLSUPPLIER)
								.or(new QFilter("biztype", "=", SUPSCOPE_DESIGNATE)
										.and(new QFilter("supquoentry.entrysupplier", "in",
												BizPartnerUtil.getSupplierByUserOfBizPartner()))));
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_check":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_check");
				showParameter.setFormId("scp_check_m_list"); //显示结算单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_invoice":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_invoice");
				showParameter.setFormId("scp_invoice_m_list"); //显示发票主列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			// Opened through the generic bos_moblist form with the list id as bill form id. No
			// filter and no close callback are set.
			case "scp_quote":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_quote_m_list");
				showParameter.setFormId("bos_moblist"); //显示报价单移动端列表
				getView().showForm(showParameter);
				break;
			case "scp_recruit":
				showParameter.setAppId("/DNEA3QW/ATD");
				showParameter.setBillFormId("adm_recruit");
				showParameter.setFormId("adm_recruit_m_list"); //显示招募单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_supplier":
				showParameter.setAppId("/DNEA3QW/ATD");
				showParameter.setBillFormId("adm_supplier");
				showParameter.setFormId("adm_supplier_m_list"); //显示供应商管理主列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			case "scp_score":
				showParameter.setAppId("/DNEA3QW/ATD");
				showParameter.setBillFormId("adm_score");
				showParameter.setFormId("adm_score_m_list"); //显示绩效考核主列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.setCustomParam("activeTab", "all");
				getView().showForm(showParameter);
				break;
			// Both the counter label and its tile open the unconfirmed view of the order list on
			// the "noreceipt" tab. No status filter is added here.
			case "tobeconfirm":
			case "lab_tobeconfirm":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_order");
				showParameter.setFormId("scp_order_m_list_uc"); //显示订单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.setCustomParam("activeTab", "noreceipt");
				getView().showForm(showParameter);
				break;
			case "tobedelivery":
			case "lab_tobedelivery":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_order");
				// Uses the "_us" order list form, unlike the "_uc" form used for orders to
				// confirm.
				showParameter.setFormId("scp_order_m_list_us"); //显示订单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.setCustomParam("activeTab", "noreceipt");
				getView().showForm(showParameter);
				break;
			case "toordelivery":
			case "lab_ordelivery":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_saloutstock");
				showParameter.setFormId("scp_saloutstock_m_list");
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.getListFilterParameter().getQFilters().addAll(salOutStockFilter);
				showParameter.setCustomParam("activeTab", "noreceipt");
				getView().showForm(showParameter);
				break;
			case "tobeunconfirmcheck":
			case "lab_tobeunconfirmcheck":
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_check");
				showParameter.setFormId("scp_check_m_list"); //显示结算单移动端列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters().add(bizPartnerQFilter);
				showParameter.setCustomParam("activeTab", "noreceipt");
				getView().showForm(showParameter);
				break;
			case "tobeinquiry":
			case "lab_tobeinquiry":
				// Like scp_quote, this uses bos_moblist with no filter or close callback.
				showParameter.setAppId("eae607fb000152ac");
				showParameter.setBillFormId("scp_inquiry_m_list");
				showParameter.setFormId("bos_moblist"); //显示询价回复移动端列表
				getView().showForm(showParameter);
				break;
			case "tobebidbill":
			case "lab_tobidbill":
				showParameter.setAppId("SE7/UZFDVIE");
				showParameter.setBillFormId("quo_bidbill");
				showParameter.setFormId("quo_bidbill_m_list"); //显示寻标中列表
				showParameter.setCloseCallBack(new CloseCallBack(this, "send"));
				showParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("biztype", "=", SUPSCOPE_ALLSUPPLIER)
								.or(new QFilter("biztype", "=", SUPSCOPE_DESIGNATE)
										.and(new QFilter("supquoentry.entrysupplier", "in",
												BizPartnerUtil.getSupplierByUserOfBizPartner()))));
				showParameter.setCustomParam("activeTab", "noreceipt");
				getView().showForm(showParameter);
				break;
			// Manual refresh recounts confirm, delivery, inquiry and bid badges. The toordelivery
			// badge keeps the value set at creation.
			case "bnt_homepage":
				initUnConfirmData();
				initBeDeliveryData();
				initUnInqueryData();
				initUnBidHallData();
				break;
			// Opens the full notice list. "mainappid" tells it which app it was launched from.
			case "buttonmore":
				showParameter.setAppId("SE7/UZFDVIE");
				showParameter.setBillFormId("quo_notice");
				showParameter.setFormId("quo_notice_m_list");
				showParameter.setCustomParam("activeTab","all");
				showParameter.setCustomParam("mainappid","scp");
				getView().showForm(showParameter);
				break;
			// Unregistered keys fall through and the prepared parameter is discarded.
			default:
		}
	}

	/**
	 * 进入主页面新增
	 *
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化待办
		initUnConfirmData();
		// Each init method writes straight to its own label, so the order of these calls does not
		// matter.
		initBeDeliveryData();
		initUnInqueryData();
		initUnBidHallData();
		initUnReceiptData();

		// The embedded notice list shows only notices with no due date or one due today or later.
		// Its billstatus must be "C" and its cfmstatus "A". Each notice must also be scoped to all
		// suppliers, or designated with an entry supplier that belongs to the current user.
		BillList billList = (BillList) this.getControl("billlistap");
		billList.getFilterParameter().getQFilters().add(QFilter.isNull("duedate").or(new QFilter("duedate", ">=", TimeServiceHelper.today()))
				.and(new QFilter("billstatus", "=", BIZSTATUS_TOEXE).and(new QFilter("cfmstatus", "=", BIZSTATUS_QUOTING)
						.and((new QFilter("supscope", "=", SUPSCOPE_DESIGNATE)).and(new QFilter("entryentity.supplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))
						.or(new QFilter("supscope", "=", SUPSCOPE_ALLSUPPLIER))))));
	}

	/**
	 * Counts audited orders still unconfirmed, limited by the person-level order filters and the
	 * current partner. The count goes on the "tobeconfirm" label.
	 */
	private void initUnConfirmData() {
		List<QFilter> orderConfirm = new ArrayList<>();
		orderConfirm.addAll(orderFilter);
		orderConfirm.add(bizPartnerQFilter);
		orderConfirm.add(new QFilter("cfmstatus", "=", ConfirmStatusEnum.UNCONFIRM.getVal()));
		orderConfirm.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
		Set<Object> ids = new HashSet<>();
		// try-with-resources closes the DataSet after its rows are read. Only the id column is
		// fetched, and the billdate ordering has no effect on the count.
		try (DataSet idSet = QueryServiceHelper.queryDataSet("scpMain", "scp_order", "id", orderConfirm.toArray(new QFilter[]{}), "billdate")) {
			// Collecting into a set counts each order id once even if the query yields it more
			// than once. Rows 10, 11, 11 give a count of 2.
			idSet.forEach(row -> ids.add(row.get(0)));
		}
		Label labelap_watingv = (Label) getView().getControl("tobeconfirm");
		// Starts at "0" and is replaced by the set size only when ids exist. Two ids give the text
		// "2", and no rows leave "0".
		StringBuilder Count = new StringBuilder("0");
		if (ids != null && ids.size() > 0) {
			Count.setLength(0);
			Count.append(ids.size());
		}
		labelap_watingv.setText(Count.toString());
	}

	/**
	 * Same pattern as initUnConfirmData, but it selects audited orders whose logistics status is
	 * CONFIRM. The count goes on the "tobedelivery" label.
	 */
	private void initBeDeliveryData() {
		List<QFilter> orderConfirm = new ArrayList<>();
		orderConfirm.addAll(orderFilter);
		orderConfirm.add(bizPartnerQFilter);
		orderConfirm.add(new QFilter("logstatus", "=", LogisticsStatusEnum.CONFIRM.getVal()));
		orderConfirm.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal()));
		Set<Object> ids = new HashSet<>();
		try (DataSet idSet = QueryServiceHelper.queryDataSet("scpMain", "scp_order", "id", orderConfirm.toArray(new QFilter[]{}), "billdate")) {
			idSet.forEach(row -> ids.add(row.get(0)));
		}
		Label labelap_watingv = (Label) getView().getControl("tobedelivery");
		StringBuilder Count = new StringBuilder("0");
		if (ids != null && ids.size() > 0) {
			Count.setLength(0);
			Count.append(ids.size());
		}
		labelap_watingv.setText(Count.toString());
	}

	/**
	 * Counts saleout bills whose material entries have zero received quantity and zero stocked
	 * quantity, limited to the current partner and person filters. The count goes on
	 * "toordelivery".
	 */
	private void initUnReceiptData() {
		List<QFilter> orderConfirm = new ArrayList<>();
		orderConfirm.add(bizPartnerQFilter);
		// QFilter.of parses each condition from text. Both must hold together.
		orderConfirm.add(QFilter.of("materialentry.sumreceiptqty=0").and(QFilter.of("materialentry.suminstockqty=0")));
		orderConfirm.addAll(salOutStockFilter);
		Set<Object> ids = new HashSet<>();
		try (DataSet idSet = QueryServiceHelper.queryDataSet("scpMain", "scp_saloutstock", "id",
				orderConfirm.toArray(new QFilter[]{}), "billdate")) {
			idSet.forEach(row -> ids.add(row.get(0)));
		}
		Label labelap_watingv = (Label) getView().getControl("toordelivery");
		StringBuilder Count = new StringBuilder("0");
		if (ids != null && ids.size() > 0) {
			Count.setLength(0);
			Count.append(ids.size());
		}
		labelap_watingv.setText(Count.toString());
	}

	/**
	 * Gets inquiry to-do data from the quo service through DispatchServiceHelper. It uses the id
	 * set stored under "ids1" as the pending-quote list.
	 */
	private void initUnInqueryData() {

		Map<String, Set> resultMap = (Map<String, Set>) DispatchServiceHelper.invokeBizService("scm", "quo",
				"IQuoInquiryService", "getInquiryTodoInfos");
		Set<Long> toQuoInquiryIds = resultMap.get("ids1");
		//待报价
		Label toQuoInquiryLabel = (Label) getView().getControl("tobeinquiry");
		// The label shows the size of that id set.
		toQuoInquiryLabel.setText(String.valueOf(toQuoInquiryIds.size()));
	}

	/**
	 * Returns the ids of rows that meet all three status codes at once. A null or empty collection
	 * yields an empty set rather than null.
	 */
	private static Set<Long> getInqMyStatusIds(DynamicObjectCollection rows) {
		Set<Long> ids = new HashSet<>();
		if (rows == null || rows.size() == 0) {
			return ids;
		}
		Iterator<DynamicObject> iterator = rows.iterator();
		while (iterator.hasNext()) {
			DynamicObject row = iterator.next();
			String bizStatus = row.getString("bizstatus");
			String supplierProStatus = row.getString(SUPPLIER_PROSTATUS);
			String supStatus = row.getString("supplierstatus");
			// StringUtils.equals handles null field values, so a row with a missing status is
			// skipped instead of throwing.
			if (StringUtils.equals(bizStatus, BIZSTATUS_QUOTING)
					&& StringUtils.equals(supStatus, SUPPLIERSTATUS_PENDQUOTE)
					&& StringUtils.equals(supplierProStatus, SUPPLIER_PROSTATUS_PENDQUOTED)) {
				ids.add(row.getLong("id"));
			}
		}
		return ids;
	}

	/**
	 * Counts bid bills in bidding status that are visible to the current supplier, using the same
	 * scope rule as the bid list. The count goes on "tobebidbill".
	 */
	private void initUnBidHallData() {
		ORM orm = ORM.create();
		DataSet dataSet;
		DataSet resultData = null;
		QFilter qFilter = new QFilter("bidstatus", "=", BidStatusEnum.BIDDING.getVal());
		qFilter.and(new QFilter("biztype", "=", SUPSCOPE_ALLSUPPLIER)
				.or(new QFilter("biztype", "=", SUPSCOPE_DESIGNATE)
						.and(new QFilter("supquoentry.entrysupplier", "in", BizPartnerUtil.getSupplierByUserOfBizPartner()))));
		// Fetches id and bidstatus so the rows can be grouped by status in memory.
		dataSet = QueryServiceHelper.queryDataSet("ScpMainPageMobile", "quo_bidbill", "id,bidstatus",
				new QFilter[]{qFilter}, "billdate");
		// Groups by bidstatus and counts rows per group. With the status fixed to BIDDING, the
		// first group holds the bidding total.
		resultData = dataSet.groupBy(new String[]{"bidstatus"}).count().finish();

		// Converts the grouped DataSet into plain rows so the "count" column can be read by name.
		DynamicObjectCollection bedelivery = orm.toPlainDynamicObjectCollection(resultData);
		Label labelap_watingv = (Label) getView().getControl("tobebidbill");

		String Count = "0";
		if (bedelivery != null && bedelivery.size() > 0) {
			// An empty result leaves "0". Otherwise the first group's count, for example "3", is
			// shown as returned.
			Count = (((DynamicObject) bedelivery.get(0)).getString("count"));
		}
		labelap_watingv.setText(Count);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Runs for every returned close callback regardless of its action id "send", so closing
		// any callback-enabled list refreshes these four badges.
		initUnConfirmData();
		initBeDeliveryData();
		initUnInqueryData();
		initUnBidHallData();
	}
}
