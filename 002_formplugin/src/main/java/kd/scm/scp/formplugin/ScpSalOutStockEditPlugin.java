/*
 * Drives the edit form of a bill whose rows live in the "materialentry" entry grid. It sets
 * toolbar and field visibility from the bill status and the rows' cumulative quantities. It lets
 * selected rows switch their check status and saves that change at once. It also guards edits to
 * row quantities and production or expiry dates. When the form binds data, each row's starting
 * quantity is cached as JSON in the page cache, keyed by page id plus bill primary key.
 * confirmCallBack reads that cache to roll back an over-quantity edit the user cancels, and
 * beforeClosed removes it.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.store.SRMStoreExceptionTraceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.scp.business.ScpAutoStockBillHelper;
import kd.scm.scp.common.helper.ShelfLifeDateUtil;
import kd.scm.scp.common.util.ScpBillUtil;

public class ScpSalOutStockEditPlugin extends ScpCoreBillEditPlugin implements IConfirmCallBack, EntryGridBindDataListener {

	/**
	 * Toolbar keys for closing and opening rows; beforeItemClick allows them only on audited
	 * bills, and itemClick routes both to checkClose.
	 */
	private static final String KEY_CLOSE = "bar_checkclose";

	private static final String KEY_OPEN = "bar_checkopen";

	private static final String KEY_DELIVERY = "bar_delivery";

	private static final String KEY_UNDELIVERY = "bar_undelivery";

	private static final String BILLSTATUS = "billstatus";

	private static final String CHECKSTATUS = "checkstatus";

	private static final String ENTITYENTRY = "materialentry";

	/**
	 * The letters "A" and "B" serve as bill status values here, while itemClick passes the same
	 * literals to checkClose as row check status values.
	 */
	private static final String OPENSTATUS = "A";

	private static final String CLOSESTATUS = "B";

	/**
	 * Callback id that links the over-quantity confirmation raised in propertyChanged to its
	 * handling in confirmCallBack.
	 */
	private static final String CHECKQTY_ACTION = "checkqty_action";

	private static final String AUDITOR = "auditor";

	private static final String AUDITDATE = "auditdate";

	/**
	 * 插件初始化
	 */
	@Override
	public void initialize() {

		super.initialize();
	}

	/**
	 * Runs for new bills only, so loaded bills keep their stored contacter.
	 */
	public void afterCreateNewData(EventObject e) {

		setCurrentContacter();
	}

	@Override
	public void afterLoadData(EventObject e) {

		super.afterLoadData(e);

		// Recomputes the base quantity of every row after loading, then refreshes the grid so the
		// recalculated values appear.
		initBaseQty();
	}

	private Boolean getIsAutoReceive() {

		Boolean isAutoReceive = false;
		Collection<Long> unitOrgIds = new HashSet<Long>(16);
		unitOrgIds.add(this.getModel().getDataEntity().getLong("org.id"));
		// The helper is asked about the bill's org alone, so the map holds at most the entry for
		// that one org.
		Map<Long, Boolean> autoReceiptNoticeBill = ScpAutoStockBillHelper.verifyAutoReceiptBill(unitOrgIds);
		// allMatch over an empty stream is true, so if the helper returns no entry for the org,
		// the auto-receipt bill number field is shown.
		isAutoReceive = autoReceiptNoticeBill.values().stream().allMatch(row -> {
			return row;
		});
		return isAutoReceive;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {

		super.beforeDoOperation(e);

		FormOperate operate = (FormOperate) e.getSource();
		// Signing out of a bill still in status "A" is cancelled and replaced by a Yes/No
		// confirmation; its "checkstatus" callback submits on Yes and closes the form.
		if ("signout".equals(operate.getOperateKey())) {
			Object billstatus = this.getModel().getValue("billstatus");
			if (OPENSTATUS.equals(billstatus)) {
				e.setCancel(true);
				this.getView().showConfirm(
						ResManager.loadKDString("\u53d1\u8d27\u5355\u5904\u4e8e\u8349\u7a3f\u72b6\u6001\uff0c\u786e\u8ba4\u53d1\u8d27\u540e\u624d\u751f\u6548\uff0c\u662f\u5426\u786e\u8ba4\u53d1\u8d27\uff1f", "ScpSalOutStockEditPlugin_8",
								"scm-scp-formplugin", new Object[0]),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener("checkstatus"));
			}
		}
	}

	/**
	 * 根据登录用户设置联系人
	 */
	private void setCurrentContacter() {

		// Looks only at business persons in status "C" linked to the current user; if none is
		// found, contacter stays empty.
		QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId())
				.and(new QFilter("status", "=", "C"));
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("scp_bizperson", "masterid,name,number",
				new QFilter[] { qFilter });
		if (dynamicObject != null) {
			IDataModel model = getModel();
			model.setValue("contacter", dynamicObject.get("masterid"));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

		super.afterDoOperation(afterDoOperationEventArgs);

		OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
		// Failed operations change nothing on the form.
		if (operationResult != null && operationResult.isSuccess()) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			// Re-applies the per-row date editability after an unaudit, but only when one of the
			// two API configs is present.
			if ("unaudit".equals(operateKey) && (ApiConfigUtil.hasCQScmConfig() || ApiConfigUtil.hasXKScmConfig())) {
				setRowEnable();
			}
			if ("submit".equals(operateKey) || "audit".equals(operateKey) || "save".equals(operateKey)) {
				// Reloads the bill from storage after submit, audit or save so values set on the
				// server appear, then refreshes each affected field and resets the buttons.
				BillModel model = (BillModel) getModel();
				model.load(model.getPKValue());
				getView().updateView(BILLSTATUS);
				getView().updateView("logstatus");
				getView().updateView("materialentry.rowlogstatus");
				getView().updateView("delidate");
				getView().updateView(AUDITOR); // 审核人
				getView().updateView(AUDITDATE); // 审核时间
				getView().updateView("materialentry");
				resetButtonStatus();
			} else if ("unaudit".equals(operateKey)) {
				resetButtonStatus();
			}

		}
	}

	/**
	 * 删除行后重新计算合计数量
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {

		super.afterDeleteRow(e);

		// Sums qty over the rows that remain, e.g. rows of 5 and 3 left after deleting a row of 2
		// give sumqty 8.
		IDataModel model = this.getModel();
		DynamicObjectCollection entrys = model.getEntryEntity(ENTITYENTRY);
		BigDecimal sumQty = BigDecimal.ZERO;
		BigDecimal qty = BigDecimal.ZERO;
		for (DynamicObject entry : entrys) {
			qty = entry.getBigDecimal("qty");
			sumQty = sumQty.add(qty);
		}
		model.setValue("sumqty", sumQty);
	}

	/**
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
	}

	/**
	 * 单据操作前检查是否存在 发货单号等
	 *
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		String key = evt.getItemKey();
		DynamicObject currentObj = this.getModel().getDataEntity();
		// A click without an item key gets no checks at all.
		if (StringUtils.isEmpty(key)) {
			return;
		}
		if (key.equals(KEY_CLOSE) || key.equals(KEY_OPEN)) {
			String billStatus = currentObj.getString(BILLSTATUS);
			// Cancelling the event here stops itemClick from running checkClose on a bill that is
			// not audited.
			if (!billStatus.equals(BillStatusEnum.AUDIT.getVal())) {
				getView().showTipNotification(ResManager.loadKDString("\u53ea\u6709\u5355\u636e\u72b6\u6001\u4e3a\u5df2\u5ba1\u6838\u7684\u53d1\u8d27\u5355\u624d\u80fd\u8fdb\u884c\u5173\u95ed\u64cd\u4f5c\u3002",
						"ScpSalOutStockEditPlugin_0", "scm-scp-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
		if (key.equals(KEY_DELIVERY)) {
			String billno = currentObj.getString("billno");
			// Delivery is blocked when the bill number holds only blanks.
			if (billno.trim().isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("\u53d1\u8d27\u5355\u53f7\u4e0d\u80fd\u4e3a\u7a7a",
						"ScpSalOutStockEditPlugin_1", "scm-scp-formplugin", new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {

		super.itemClick(evt);

		// 获取工具栏事件key
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case KEY_CLOSE:
				checkClose("B", ResManager.loadKDString("\u5173\u95ed", "ScpSalOutStockEditPlugin_2", "scm-scp-formplugin", new Object[0]));
				break;
			case KEY_OPEN:
				checkClose("A", ResManager.loadKDString("\u5f00\u542f", "ScpSalOutStockEditPlugin_3", "scm-scp-formplugin", new Object[0]));
				break;
			// Revoke picks its operation from the stored status: an audited bill is unaudited, any
			// other is unsubmitted.
			case "bar_revoke": // 撤销
				String billstatus  = this.getModel().getDataEntity(true).getString("billstatus");
				if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
					getView().invokeOperation("unaudit");
				} else {
					getView().invokeOperation("unsubmit");
				}

				break;
		}
	}

	/**
	 * 按照选择的行进行关闭或开启的
	 *
	 * @param checkstatus
	 * @param operate
	 */
	private void checkClose(String checkstatus, String operate) {
		DynamicObject mainDataEntity = getModel().getDataEntity(true);
		// A bill without rows returns silently, with no prompt.
		DynamicObjectCollection rows = mainDataEntity.getDynamicObjectCollection(ENTITYENTRY);
		if (rows == null || rows.size() == 0) {
			return;
		}
		EntryGrid grid = (EntryGrid) this.getView().getControl(ENTITYENTRY);
		// Selected indexes come from the grid and index straight into the entity's row collection,
		// so both must list rows in the same order.
		int[] selectRows = grid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showConfirm(
					ResManager.loadKDString("\u8bf7\u9009\u62e9\u5f85\u66f4\u65b0\u7684\u5206\u5f55\uff0c\u53ef\u4ee5\u591a\u9009\u6216\u5168\u9009\u3002", "ScpSalOutStockEditPlugin_4",
							"scm-scp-formplugin", new Object[0]),
					MessageBoxOptions.OK);
			return;
		}
		int count = 0;
		// Counts only rows whose status actually changes; closing three selected rows where one is
		// already "B" updates two and reports 2.
		for (int i = 0; i < selectRows.length; i++) {
			int index = selectRows[i];
			if (!((DynamicObject) rows.get(index)).getString(CHECKSTATUS).equals(checkstatus)) {
				getModel().setValue(CHECKSTATUS, checkstatus, index);
				count++;
			}
		}
		if (count == 0) {
			this.getView().showConfirm(
					ResManager.loadKDString("\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u5206\u5f55\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u540e\u518d\u66f4\u65b0\u3002", "ScpSalOutStockEditPlugin_5",
							"scm-scp-formplugin", new Object[0]),
					MessageBoxOptions.OK);
			return;
		}
		// Saves the whole bill directly instead of through a form operation, then clears the dirty
		// flag so closing does not report these edits as unsaved.
		SaveServiceHelper.save(mainDataEntity.getDynamicObjectType(), new Object[] { mainDataEntity });
		getModel().setDataChanged(false);
		// The message is filled with the operation label passed in and the number of rows changed.
		this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("\u5bf9\u8d26\u72b6\u6001{0}\u6210\u529f\uff0c\u5171\u5904\u7406\u4e86\uff1a{1}\u7b14\u5206\u5f55",
				"ScpSalOutStockEditPlugin_6", "scm-scp-formplugin", new Object[0]), operate, count),
				MessageBoxOptions.OK);
	}

	/**
	 * 绑定数据后设置单据头状态
	 */
	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);

		// Button state is set first, then the starting quantities are snapshotted from the data
		// just bound; the cancel path in confirmCallBack restores from this snapshot.
		resetButtonStatus();

		this.initQtyMap();

		if (ApiConfigUtil.hasCQScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
			setRowEnable();
		}
		if (getIsAutoReceive()) {
			this.getView().setVisible(true, "autorecbillno");
		} else {
			this.getView().setVisible(false, "autorecbillno");
		}

		// 当发货单据含有多车货源时，字段“多车出库单号”显示
		this.getView().setVisible(this.checkDSNoVisible(), "dsbillno");
	}

	/**
	 * 首行分录的多车出库单号不为空时显示该字段
	 * @return
	 */
	private Boolean checkDSNoVisible() {
		try {
			// Checks only the first row. An empty row list or a null value raises an exception,
			// which is recorded as a warning, and the field stays hidden.
			String dsbillno = ((DynamicObject) this.getModel().getDataEntity(true).getDynamicObjectCollection("materialentry").get(0)).getString("dsbillno");
			return !dsbillno.trim().isEmpty();
		} catch (RuntimeException exception) {
			SRMStoreExceptionTraceHelper.saveWarnData(exception);
			return false;
		}
	}

	private void initBaseQty() {

		DynamicObjectCollection cols = this.getModel().getEntryEntity(ENTITYENTRY);
		// Recalculates the base quantity of every row from its entered quantity.
		ScpBillUtil.updateEntryBasicQtyAll(cols);
		this.getView().updateView(ENTITYENTRY);
	}

	/**
	 * 根据发货单状态设定按钮
	 */
	public void resetButtonStatus() {

		DynamicObject recruitObject = getModel().getDataEntity(true);
		Long billId = recruitObject.getLong("id");
		// The log input button is hidden only for a bill in status "A" that does not yet exist in
		// storage under its id; saved drafts and every other status show it.
		Boolean loginputShow = !"A".equals(recruitObject.getString(BILLSTATUS)) || QueryServiceHelper.exists(this.getView().getEntityId(), billId);
		this.getView().setVisible(loginputShow, "bar_loginput");

		// 存在累计收货或入库数量时显示 bar_delfix
		DynamicObjectCollection Rowcoll = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection(ENTITYENTRY);
		boolean istrue = false;
		// The loop stops at the first row with a positive receipt or in-stock quantity; that one
		// row is enough to show bar_delfix.
		for (DynamicObject obj : Rowcoll) {
			BigDecimal receiptqty = obj.getBigDecimal("sumreceiptqty");
			BigDecimal instockqty = obj.getBigDecimal("suminstockqty");
			if (receiptqty.compareTo(BigDecimal.ZERO) > 0 || instockqty.compareTo(BigDecimal.ZERO) > 0) {
				istrue = true;
				break;
			}
		}
		if (istrue) {
			this.getView().setVisible(Boolean.TRUE, "bar_delfix");
		} else {
			this.getView().setVisible(Boolean.FALSE, "bar_delfix");
		}

		// 未发货:发货显示，撤销不显示
		// 已发货:发货不显示，撤销显示
		String status = recruitObject.getString(BILLSTATUS);
		// A null status returns early, leaving both delivery buttons as they were.
		if (status == null) {
			return;
		}

		// Statuses "A" and "B" show delivery and hide undelivery, "C" does the opposite, and any
		// other status leaves both unchanged.
		switch (status) {
			case OPENSTATUS:
			case CLOSESTATUS:
				this.getView().setVisible(Boolean.TRUE, KEY_DELIVERY);
				this.getView().setVisible(Boolean.FALSE, KEY_UNDELIVERY);
				break;
			case "C":
				this.getView().setVisible(Boolean.FALSE, KEY_DELIVERY);
				this.getView().setVisible(Boolean.TRUE, KEY_UNDELIVERY);
				break;
		}
	}

	/**
	 * 缓存分录初始数量
	 */
	public void initQtyMap() {

		String pageId = this.getView().getPageId();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		// The cache entry key joins the page id and the bill's primary key, so a reload on the
		// same page overwrites the previous snapshot.
		Long pkValue = (Long) dataEntity.getPkValue();
		Map<String, Object> map = new HashMap<String, Object>(8);
		DynamicObjectCollection cols = dataEntity.getDynamicObjectCollection(ENTITYENTRY);
		for (int i = 0; i < cols.size(); i++) {
			BigDecimal qty = cols.get(i).getBigDecimal("qty");
			Long id = cols.get(i).getLong("id");
			String poentryId = cols.get(i).getString("poentryid");
			// The row key concatenates the row id with the order entry id text, e.g. id 101 and
			// order entry "7" give "1017"; confirmCallBack must build the key the same way.
			String key = String.valueOf(id) + poentryId;
			// Rows with zero quantity are skipped, so a lookup for them later finds nothing and
			// restores nothing.
			if (qty.compareTo(BigDecimal.ZERO) > 0) {
				map.put(key, qty.toPlainString());
			}
		}

		this.getView().getPageCache().put(pageId + pkValue.toString(), JSON.toJSONString(map));
	}

	/**
	 * 根据分录ID获取缓存的初始数量
	 *
	 * @param id
	 * @return
	 */
	@Deprecated
	public BigDecimal getInitQty(Long id) {

		// Looks up the id alone as the key, while initQtyMap builds its keys from the id followed
		// by the order entry id.
		BigDecimal ret = this.getInitQty(String.valueOf(id));
		return ret;
	}

	private BigDecimal getInitQty(String str) {

		// Returns null at the first miss: no cache entry, an empty map, an absent key or an empty
		// stored value.
		BigDecimal ret = null;
		String pageId = this.getView().getPageId();
		Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		String strMap = this.getView().getPageCache().get(pageId + pkValue);
		if (StringUtils.isEmpty(strMap)) {
			return ret;
		}
		Map<String, Object> map = JSON.parseObject(strMap);
		if (CollectionUtils.isEmpty(map)) {
			return ret;
		}
		if (!map.containsKey(str)) {
			return ret;
		}
		String qtyStr = (String) map.get(str);
		if (StringUtils.isEmpty(qtyStr)) {
			return ret;
		}
		// Values were stored with toPlainString, so they parse back without exponent notation.
		ret = new BigDecimal(qtyStr);
		return ret;
	}

	public void releasInitQtyMap() {

		String pageId = this.getView().getPageId();
		Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
		// Clears the snapshot stored under this page and bill; beforeClosed calls it so the entry
		// does not outlive the form.
		this.getView().getPageCache().remove(pageId + pkValue.toString());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		IDataEntityProperty property = e.getProperty();
		for (ChangeData changeData : e.getChangeSet()) {
			IDataModel dataModel = this.getModel();
			int rowIndex = changeData.getRowIndex();
			int currentRowIndex = dataModel.getEntryCurrentRowIndex(ENTITYENTRY);
			// Selects the changed row in the grid when it is not the current row, so the prompts
			// below refer to the row the user sees.
			if (rowIndex >= 0 && currentRowIndex != rowIndex) {
				EntryGrid grid = (EntryGrid) this.getControl(ENTITYENTRY);
				grid.selectRows(rowIndex, true);
			}
			Object oldValue = changeData.getOldValue();
			Object newValue = changeData.getNewValue();
			if ("qty".equals(property.getName())) {
				// Updates the base quantity of the edited row only, before the over-quantity check
				// reads the bill.
				ScpBillUtil.updateEntryBasicQtyByLineIndex(getModel().getEntryRowEntity(ENTITYENTRY, rowIndex));
				if (ScpBillUtil.compareQtyAndSumQty(this.getModel().getDataEntity(true), rowIndex)) {
					// Keeps the row index in the page cache because the confirmation answer
					// arrives in a later request through confirmCallBack.
					this.getPageCache().put("rowIndex", String.valueOf(rowIndex));
					this.getView().showConfirm(
							ResManager.loadKDString("\u7d2f\u8ba1\u53d1\u8d27\u6570\u91cf\u5c06\u5927\u4e8e\u6e90\u8ba2\u5355\u6570\u91cf\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u8d85\u989d\u3002", "ScpSalOutStockEditPlugin_7",
									"scm-scp-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CHECKQTY_ACTION));
				}
			} else if ("proddate".equals(property.getName())) {
				// The shelf-life helper returns a message when the new production date is
				// rejected; the date is then cleared on that row.
				String msg = ShelfLifeDateUtil.changeProduceDate(getModel().getEntryRowEntity(ENTITYENTRY, rowIndex), (Date) oldValue, (Date) newValue, getModel().getDataEntity().getDynamicObject("org"), rowIndex);
				if (StringUtils.isNotEmpty(msg)) {
					this.getView().showErrorNotification(msg);
					getModel().setValue("proddate", null, rowIndex);
				}
			} else if ("duedate".equals(property.getName())) {
				// Expiry dates go through the matching helper with the same rule: a returned
				// message clears the date.
				String msg = ShelfLifeDateUtil.changeExpiryDate(getModel().getEntryRowEntity(ENTITYENTRY, rowIndex), (Date) oldValue, (Date) newValue, getModel().getDataEntity().getDynamicObject("org"), rowIndex);
				if (StringUtils.isNotEmpty(msg)) {
					this.getView().showErrorNotification(msg);
					getModel().setValue("duedate", null, rowIndex);
				}
			}
		}
		super.propertyChanged(e);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Only a Cancel answer to the over-quantity prompt triggers a rollback; OK keeps the
		// entered quantity.
		if (callBackId.equals(CHECKQTY_ACTION) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Cancel)) {
			Object index = this.getPageCache().get("rowIndex");
			int rowIndex = 0;
			// Falls back to the current grid row when no row index was cached.
			if (null == index) {
				rowIndex = this.getModel().getEntryCurrentRowIndex(ENTITYENTRY);
			} else {
				rowIndex = Integer.parseInt(index.toString());
			}
			DynamicObject entryObj = this.getModel().getEntryRowEntity(ENTITYENTRY, rowIndex);
			Long id = entryObj.getLong("id");
			String poentryId = entryObj.getString("poentryid");
			BigDecimal qty = getInitQty(String.valueOf(id) + poentryId);
			// Restored through the model, so the base quantity, amounts and totals follow it.
			if (null != qty && qty.compareTo(entryObj.getBigDecimal("qty")) < 0) {
				this.getModel().setValue("qty", qty, rowIndex);
			}
			this.getView().updateView(ENTITYENTRY);
		} else if (CHECKSTATUS.equals(callBackId)) {
			// The answer to the signout prompt: Yes submits and closes only if the submit
			// succeeds, while No closes at once.
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				OperationResult result = getView().invokeOperation("submit");
				if (result.isSuccess()) {
					getView().close();
				}
			} else {
				this.getView().close();
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {

		super.beforeClosed(e);
		this.releasInitQtyMap();
		// Turns off the unsaved-changes check, so the form closes without that prompt.
		e.setCheckDataChange(false);
	}

	/**
	 * 按物料是否启用保质期管理设置分录生产日期、到期日期是否可编辑
	 */
	private void setRowEnable() {

		IFormView view = this.getView();
		DynamicObject data = this.getModel().getDataEntity(true);
		DynamicObjectCollection col = data.getDynamicObjectCollection(ENTITYENTRY);
		Set<Long> materialSet = new HashSet<>(col.size());
		DynamicObject material = null;
		int rowIndex = 0;
		for (DynamicObject entry : col) {
			// Every row's dates start locked; only rows whose material has inventory info are
			// unlocked by the second pass.
			view.setEnable(false, rowIndex, "proddate");
			view.setEnable(false, rowIndex, "duedate");
			material = entry.getDynamicObject("material");
			if (material != null) {
				materialSet.add(Long.parseLong(material.getPkValue().toString()));
			}
			rowIndex++;
		}
		long orgid = 0;
		if (data.getDynamicObject("org") != null) {
			orgid = Long.parseLong(data.getDynamicObject("org").getPkValue().toString());
		}
		// Without materials or an org no lookup happens, and all date cells stay locked.
		if (materialSet.size() != 0 && orgid != 0) {
			Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialSet, orgid,
					"materialid,id,enablelot,enableshelflifemgr");
			DynamicObject materialInvInfo = null;
			rowIndex = 0;
			for (DynamicObject entry : col) {
				material = entry.getDynamicObject("material");
				if (material != null) {
					// The map is keyed by material primary key, and a row with no match keeps its
					// dates locked.
					materialInvInfo = materialMap.get(material.getPkValue());
					if (materialInvInfo != null) {
						boolean isEnableShelfLife = materialInvInfo.getBoolean("enableshelflifemgr");
						// Production and expiry dates become editable together, only where the
						// material has shelf-life management switched on.
						view.setEnable(isEnableShelfLife, rowIndex, "proddate");
						view.setEnable(isEnableShelfLife, rowIndex, "duedate");
					}
				}
				rowIndex++;
			}
		}
	}

}
