/*
 * Drives the delivery schedule tracking bill form, where per-row promised quantities and dates on
 * the material entry are fed back and then confirmed or delivered. Opening the form first runs a
 * supplier document-rights check. The load and bind events read a "feedback" flag through the page
 * cache and then either enter feedback mode through fireFeedBack or lock the four promise columns.
 * Toolbar clicks, cell clicks and operation events share page-cache keys: the rows touched while
 * editing, the comma-joined draft outbound bill ids, whether a close is forced and where a close
 * started. setEntryFieldsStatus decides which cells are editable and which toolbar buttons show.
 */
package kd.scm.scp.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.annotation.PluginEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.scp.business.ScpBillFormHelper;
import kd.scm.scp.business.ScpDeliveryScheduleHelper;
import kd.scm.scp.common.util.StringPatternUtil;
import kd.scm.scp.formplugin.formhelper.ScpDeliverScheduleFormHelper;
import kd.scm.scp.formplugin.formhelper.ScpSaloutStockFormHelper;

/**
 * 交货进度跟踪处理页面
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public final class ScpScheduleDeliveryEdit extends AbstractBillPlugIn implements HyperLinkClickListener, RowClickEventListener, CellClickListener {

	private static final Log log = LogFactory.getLog(ScpScheduleDeliveryEdit.class.getName());

	// Entry columns that setRowColor styles on rows still open to feedback, meaning promise status
	// A or C.
	private static String[] setColorPro = { "promiseqty", "promisedate", "supplierremark", "estimateddeliverydate" };

	// Entry columns whose cell clicks record the row in the page cache, so a confirm also covers
	// rows that were edited but not selected. The list is filled once in the static block below.
	private static List<String> needRecordPro = new ArrayList();

	// Page-cache key holding the JSON set of recorded row indexes, written by putActualRow and
	// read by getActualSelectRows.
	private static String ACTUAL_SELECT_ROWS = "actualselectrows";

	// Used both as the custom show-parameter name and as the page-cache key that carries feedback
	// mode from afterLoadData to afterBindData.
	private static final String FEEDBACK = "feedback";

	static {
		needRecordPro.add("promiseqty");
		needRecordPro.add("promisedate");
		needRecordPro.add("supplierremark");
		needRecordPro.add("estimateddeliverydate");
	}

	/**
	 * 主要处理单证权把关
	 * 
	 * @param e
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The app id is set on the show parameter before the rights check, whatever kind of show
		// parameter it is.
		e.getFormShowParameter().setCustomParam("checkRightAppId", "scp");

		FormShowParameter formShowParameter = e.getFormShowParameter();
		// Only bill openings are checked. The primary key is parsed as a long, so it must be a
		// numeric id. A false result from the helper cancels the opening with the "not found or
		// not eligible" message.
		if (formShowParameter instanceof BillShowParameter) {
			Object pkId = ((BillShowParameter) formShowParameter).getPkId();
			/**
			 * 校验供应商单证权 true 表示可以进入 false 表示不可以进入
			 */
			if (!ScpDeliveryScheduleHelper.verifySupplierUserCanDo(Long.parseLong(pkId.toString()))) {
				e.setCancel(true);
				e.setCancelMessage(getCanMessage());
			}
		}
	}

	/**
	 * 注册事件监听
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The grid control may be absent from the view, so listeners are added only when it
		// exists.
		EntryGrid grid = (EntryGrid) this.getView().getControl("materialentry");
		if (grid != null) {
			// 添加超链接单击监听
			grid.addHyperClickListener(this);
			grid.addCellClickListener(this);
		}
	}

	/**
	 * 载入数据事件后，按反馈参数设置编辑状态、必填项和最小日期
	 *
	 */
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);

		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// The cached value wins over the show parameter, which is copied into the cache only when
		// no value is cached yet. A later load of the same page therefore keeps whatever
		// afterBindData left there. A missing parameter becomes the text "null", which is not
		// "true", so the fields get locked.
		Object feedback = formShowParameter.getCustomParam(FEEDBACK);

		String feedbackCache = getFeedBack( );
		if( feedbackCache == null ){
			feedbackCache = String.valueOf(feedback);
			putFeedBackCache(feedbackCache);
		}

		if ("true".equalsIgnoreCase(feedbackCache)) {
			fireFeedBack();
		} else {
			//禁用字段
			setEntryFieldsStatus(false);
		}

		// Required marks and today-based minimum dates are applied on every load, whichever mode
		// was chosen.
		setMustInput("promiseqty");		
		setMustInput("promisedate");		

		setMinDate();
	}

	/**
	 * 绑定数据结束后，判断交货详情状态，正常的设置可编辑
	 * 
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// After the first bind in feedback mode the cached flag is set to "false". A later rebind,
		// for example after a reload, then locks the promise columns instead of writing the
		// defaults again.
		String feedback = getFeedBack( );
		if ("true".equalsIgnoreCase(feedback)) {
			fireFeedBack();
			putFeedBackCache( "false" );
		} else {
			//禁用字段
			setEntryFieldsStatus(false);
		}
	}

	private void putFeedBackCache( String feedback ){
		// Null or empty values are ignored, so this method can replace the cached flag but never
		// clear it.
		if( feedback == null || feedback.isEmpty() ){
			return;
		}
		getView().getPageCache().put(FEEDBACK, feedback);
	}

	private String getFeedBack( ){
		return getView().getPageCache().get(FEEDBACK);
	}

	/**
	 * 工具栏前处理事件
	 * 
	 * @param evt
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();

		// ①确认按钮 ②发货按钮
		if ("barconfirm".equalsIgnoreCase(itemKey) && checkSelectRows()) {
			evt.setCancel(true);
			this.getView().showTipNotification(getMessage(), Integer.parseInt("8000"));
		}

		if ("bardeliver".equals(itemKey) && checkSelectRows()) {
			evt.setCancel(true);
			this.getView().showTipNotification(getMessage(), Integer.parseInt("8000"));
		}

	}

	private boolean checkSelectRows() {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		// True means no row is selected, which is the case that cancels the click.
		return (rowIndexs == null || rowIndexs.length == 0) ? true : false;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();

		switch (itemKey) {
			case "barfeedback":// 反馈
				// Feedback first runs the confirm-promise check on the selected rows. Full
				// success, or at least one passing pk, is enough to enter feedback mode; otherwise
				// the check result is shown.
				OperationResult operationResultCheck = ScpDeliveryScheduleHelper.executeConfirmPromiseCheck(new Object[] { this.getModel().getDataEntity(true).getPkValue() }, getListSelectedRowCollection(rowIndexs));
				if (operationResultCheck.isSuccess() || operationResultCheck.getSuccessPkIds().size() > 0) {
					fireFeedBack();
				} else {
					this.getView().showOperationResult(operationResultCheck, ScpDeliveryScheduleHelper.getOpName());
				}
				break;
			case "barconfirm":// 确认
				// Rows recorded by cell clicks are merged with the grid selection, and the plain
				// selection is used only when nothing was recorded. For example, edits on rows 2
				// and 5 with row 0 selected give {0, 2, 5}.
				int[] actualSelectRows = getActualSelectRows();
				if (actualSelectRows.length == 0) {
					actualSelectRows = rowIndexs;
				}

				if (actualSelectRows == null || actualSelectRows.length == 0) {
					this.getView().showTipNotification(getMessage(), Integer.parseInt("8000"));
				} else {
					OperationResult operationResultPromise = ScpDeliveryScheduleHelper.executeConfirmPromise(new DynamicObject[] { this.getModel().getDataEntity(true) }, getListSelectedRowCollection(actualSelectRows));
					if (operationResultPromise.isSuccess() || operationResultPromise.getSuccessPkIds().size() > 0) {
						// On full or partial success the helper's message replaces the result
						// message and the bill is reloaded by its primary key so the new statuses
						// show. Both success and failure drop the recorded rows.
						operationResultPromise.setMessage(ScpDeliveryScheduleHelper.getOpMessage());
						this.getView().showOperationResult(operationResultPromise, ScpDeliveryScheduleHelper.getOpName());
						( (BillModel) this.getModel() ).load( this.getModel().getDataEntity().getPkValue() );

						this.getView().updateView("materialentry");
						//禁用字段
						setEntryFieldsStatus(false);
						clearSelectRows();
					} else {
						this.getView().showOperationResult(operationResultPromise, ScpDeliveryScheduleHelper.getOpName());
						clearSelectRows();
					}

				}
				break;
			case "barcancel":// 取消
				( (BillModel) this.getModel() ).load( this.getModel().getDataEntity().getPkValue( ) );
				this.getView().updateView("materialentry");
				//禁用字段
				setEntryFieldsStatus(false);
				break;
			case "bardeliver":// 发货
				//禁用字段
				setEntryFieldsStatus(false);
				break;
			case "barlinkstock":// 查看关联的发货单
				// Linked outbound bills are looked up from the entry ids of the selected rows. An
				// empty result shows a tip instead of opening a form.
				List<Long> linkSalStockBillIds = ScpDeliveryScheduleHelper.getLinkSalStockBillIds(this.getSelectRows());
				if(!linkSalStockBillIds.isEmpty()){
					this.getView().showForm(ScpDeliverScheduleFormHelper.assembleShowParameter(linkSalStockBillIds));
				}else {
					this.getView().showTipNotification(ResManager.loadKDString("暂无发货单可查看。",
							"ScpDeliveryScheduleEdit_4", "scm-scp-formplugin", new Object[0]));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * 属性值变化时
	 * 
	 * @param e
	 */
	@Override
	@PluginEvent(enableOverride = true)
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		IDataModel iDataModel = this.getModel();
		switch (proName) {
			case "promiseqty":
				// Only the first change of the change set is used, so the base quantity follows
				// the row of that first change.
				int rowIndex = e.getChangeSet()[0].getRowIndex();
				BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
				setBaseQty(iDataModel, rowIndex, newValue);
				break;
			case "promisedate":
				break;
			case "supplierremark":
				break;
		}
	}

	/**
	 * 设置基本数量
	 * 
	 * @param iDataModel
	 *            界面模型
	 *
	 * @param rowIndex
	 *            界面修改值行号
	 * @param newValue
	 *            界面修改值
	 */
	private void setBaseQty(IDataModel iDataModel, int rowIndex, Object newValue) {
		// The base quantity is derived from the model's current promiseqty rather than from
		// newValue. A null new value, or a missing material, unit or base unit, writes zero, so
		// promisebasicqty is always overwritten.
		BigDecimal baseQty = BigDecimal.ZERO;
		if (null != newValue) {
			BigDecimal promiseqty = new BigDecimal(String.valueOf(iDataModel.getValue("promiseqty", rowIndex)));
			DynamicObject material = (DynamicObject) iDataModel.getValue("material", rowIndex);
			DynamicObject unit = (DynamicObject) iDataModel.getValue("unit", rowIndex);
			DynamicObject basicunit = (DynamicObject) iDataModel.getValue("basicunit", rowIndex);
			if (null != material && null != unit && null != basicunit) {
				baseQty = CommonUtil.getDesQtyConv(material, unit, promiseqty, basicunit);
			}
		}
		iDataModel.setValue("promisebasicqty", baseQty, rowIndex);
	}
	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		// The source bill number is resolved to an scp_order id by an exact billno query. The
		// order then opens read-only in a modal layer, and nothing opens when no order matches.
		if("srcbillno".equals(fieldName)){
			Object value = getModel().getValue(fieldName, rowIndex);
			if(value != null){
				DynamicObject query = QueryServiceHelper.queryOne("scp_order", "id",
						new QFilter[]{new QFilter("billno", "=", value.toString())});
				if (query != null) {
					long id = query.getLong("id");
					BaseShowParameter bsp = new BaseShowParameter();
					bsp.setFormId("scp_order");
					bsp.setPkId(id);
					bsp.setBillStatus(BillOperationStatus.VIEW);
					// 弹出层
					bsp.getOpenStyle().setShowType(ShowType.Modal);
					getView().showForm(bsp);
				}
			}
		}

		if ("relateoutstockqty".equals(fieldName)) {
			// 获取当前行实体对象
			DynamicObject dynamicObject = getModel().getEntryRowEntity("materialentry", hyperLinkClickEvent.getRowIndex());
			Object slp = dynamicObject.get("id");
			FormShowParameter formShowParameter = ScpDeliveryScheduleHelper.assembleShowParameter(slp);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		int row = cellClickEvent.getRow();
		String fieldKey = cellClickEvent.getFieldKey();
		// Clicks on the four promise columns record the row even when it is not selected in the
		// grid. getActualSelectRows later merges these rows into a confirm.
		if ( needRecordPro(fieldKey) ){
			putActualRow( row );
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
		String fieldKey = cellClickEvent.getFieldKey();
		// Double-clicking the promise date applies the minimum date again from the current
		// TimeServiceHelper.today() value.
		if ("promisedate".equalsIgnoreCase(fieldKey)) {
			setMinDate();
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
		super.beforeDoOperation(beforeDoOperationEventArgs);
		FormOperate formOperate = (FormOperate) beforeDoOperationEventArgs.getSource();
		String operateKey = formOperate.getOperateKey();
		if( "deliver".equals( operateKey ) ){
			// The grid selection is serialized into the operation option under
			// "bos_listselectedrowcollection", so the operation gets the same entry rows that were
			// picked.
			int[] rowIndexs = ((EntryGrid) this.getView().getControl("materialentry")).getSelectRows();
			ListSelectedRowCollection listSelectedRows = getListSelectedRowCollection(rowIndexs);
			formOperate.getOption().setVariableValue("bos_listselectedrowcollection", SerializationUtils.toJsonString(listSelectedRows));

			//判断是否需要强感知
			IFormView invokeView = getView().getMainView();
			// These checks run only when verifySourceOrderBill passes for the selected entry ids.
			// The returned map carries "data" (the draft outbound bill ids), "message" and
			// "succed". Existing drafts are handled before the "succed" flag is read.
			if(ScpDeliveryScheduleHelper.verifySourceOrderBill(new DynamicObject[]{ this.getModel().getDataEntity(true) }, getSelectRows()) ){
				Map<String, Object> result = ScpDeliveryScheduleHelper.verifyDraftSaloutStockBill(new DynamicObject[]{ this.getModel().getDataEntity(true) }, getSelectRows());
				Set<Long> salOutStockBillIds = (Set<Long>) result.get("data");
				Object message = result.get("message");
				if(salOutStockBillIds != null && !salOutStockBillIds.isEmpty()){
					// Existing drafts cancel the push. Their ids are cached comma-joined, e.g. 12
					// and 34 become "12,34", and the confirm page reports back to closedCallBack
					// under "deliveryPushEdit".
					beforeDoOperationEventArgs.setCancel(true);

					//设置直接推送的发货单界面缓存
					getPageCache().put("salOutStockBillIds",
							StringUtils.join(salOutStockBillIds.toArray(new Long[salOutStockBillIds.size()]),","));
					showConfirmPage(message.toString());
				}else if(!(Boolean)result.get("succed")){
					// 终止界面下推操作
					beforeDoOperationEventArgs.setCancel(true);
					// 消息提醒
					if(invokeView != null && message!= null){
						invokeView.showTipNotification(message.toString(),Integer.parseInt("12000"));
						getView().sendFormAction(invokeView);
					}
				}
			}
		}
	}

	// 显示确认界面
	private void showConfirmPage(String titleMessage) {
		// The title text travels as the "message" custom entry. The callback id "deliveryPushEdit"
		// must match the one closedCallBack checks.
		Map<String,Object> customMap = new HashMap(16);
		customMap.put("message",titleMessage);
		//打开 FormShowParameter
		this.getView().showForm(ScpBillFormHelper.assembleDraftBillConfirm(customMap,
				new CloseCallBack(this,"deliveryPushEdit")));
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch( operateKey ){
			case "deliver":
				OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
				// Only a successful deliver with at least one successful pk goes on. The bill is
				// reloaded first so the deliverable check reads current statuses.
				if(operationResult != null && operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0){
					try {
						( (BillModel) this.getModel() ).load( ( (BillModel) this.getModel() ).getPKValue() );

						// Deliverable entry ids come from the reloaded bill and the selected entry
						// ids. If none are deliverable, a tip says only normal, confirmed rows can
						// be delivered.
						Set<String> deliverEntryId = ScpDeliveryScheduleHelper.assembleCanDeliveryData(new DynamicObject[]{ this.getModel().getDataEntity(true) }, getSelectRows());
						if(ScpDeliveryScheduleHelper.verifySourceOrderBill(new DynamicObject[]{ this.getModel().getDataEntity(true) }, getSelectRows())){
							if ( deliverEntryId.isEmpty() ) {
								this.getView().showTipNotification(ResManager
										.loadKDString("行状态为正常且已确认的分录才允许发货。", "ScpDeliveryScheduleEdit_3",
												"scm-scp-formplugin", new Object[0]), Integer.parseInt("8000"));
								break;
							}
							// executeDeliver returns "succed", "message" and "data". One created
							// id opens that outbound bill for editing in a new main tab, several
							// ids open a list filtered to them, and an empty list opens nothing.
							Map<String, Object> deliverResult = ScpDeliveryScheduleHelper.executeDeliver(
									new DynamicObject[]{this.getModel().getDataEntity(true)}, deliverEntryId);
							//判断发货单是否生成成功
							Boolean success = (Boolean) deliverResult.get("succed");
							if (!success) {
								String message = (String) deliverResult.get("message");
								if (message != null) {
									this.getView().showTipNotification(message, Integer.parseInt("8000"));
								}
								break;
							} else {
								List<Object> data = (List<Object>) deliverResult.get("data");
								if (data == null) {
									break;
								}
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
									param.getListFilterParameter().getQFilters()
											.add(new QFilter("id", "in", data));
									param.setBillFormId("scp_saloutstock");
									param.setCustomParam("isOpenNewTab", Boolean.TRUE);
									this.getView().showForm(param);
								}
							}
						} else {
							// When the source order check fails, the selected entries not locked
							// by another delivery are fetched. If any exist their form opens;
							// otherwise every selected row is busy and a tip asks to retry later.
							List<Long> unLockEntry = ScpDeliverScheduleFormHelper.getUnLockEntry(new ArrayList<>( getSelectRows() ) );
							if(!unLockEntry.isEmpty()){
								this.getView().showForm(ScpDeliverScheduleFormHelper.getShowFormParameter(unLockEntry));
								break;
							}
							this.getView().showTipNotification(ResManager
									.loadKDString("选择的所有分录行，正在被你或者其他用户执行发货，暂无法执行发货，请稍后再试。", "ScpDeliveryScheduleEdit_5",
													"scm-scp-formplugin", new Object[0]), Integer.parseInt("8000"));
							break;
						}
					} catch( KDException exception ) {
						showMsg(exception);
					}
					//禁用字段
					setEntryFieldsStatus( false );
				}
				// The breaks inside the try leave the switch at once. The lock of the promise
				// columns just above therefore runs only after an outbound form was shown, an
				// empty created list, or a caught exception.
				break;
			case "refresh":
				//禁用字段
				setEntryFieldsStatus( false );
				break;

			case "batchfillentry":
				// Rows from the current row to the last are recorded as edited, so a later confirm
				// includes them. For example, current row 3 of 6 rows records rows 3, 4 and 5.
				int currentRow = this.getModel().getEntryCurrentRowIndex( "materialentry" );
				BillModel model = (BillModel) this.getModel();
				int filterEntryRowCount = model.getEntryRowCount( "materialentry" );
				for( int i = currentRow; i < filterEntryRowCount; i++ ) {
					putActualRow( i );
				}
				break;

			default:
				break;
		}
	}

	private void showMsg( KDException exception ) {
		String message = String.valueOf( exception.getMessage() );
		// Messages of one line or less, as counted by StringPatternUtil.getLines, show as an
		// 8-second tip. Longer messages open a message box.
		int lines = StringPatternUtil.getLines(message);
		if( lines <= 1 ) {
			this.getView().showTipNotification(message, Integer.parseInt("8000"));
		} else {
			this.getView().showMessage(message);
		}
	}

	private Set<Long> getSelectRows() {
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("materialentry");
		int[] rowIndexs = entryGrid.getSelectRows();
		// Grid row indexes are turned into entry primary keys, which is the form the helpers take;
		// duplicates collapse in the set.
		Set<Long> selectRows = new HashSet<>( 156 );
		for( int rowIndex : rowIndexs ) {
			DynamicObject entryRow = this.getView().getModel().getEntryRowEntity( "materialentry", rowIndex );
			selectRows.add( entryRow.getLong( "id") );
		}
		return selectRows;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// Every closed child form sets "checksource" to "close". confirmCallBack reads this to
		// decide whether abandoning changes closes the bill.
		getPageCache().put("checksource", "close");
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		//判断强感知界面返回
		if("deliveryPushEdit".equals(actionId)){
			// Only an "enter" reply opens the cached drafts: the comma-joined ids are split and
			// parsed back to longs, e.g. "12,34" becomes [12, 34]. Any reply to this callback
			// locks the promise columns.
			if("enter".equals(returnData)){
				String salOutBillIds = getPageCache().get("salOutStockBillIds");
				//调用打开表单方法
				List<String> billIdList = Arrays.asList(salOutBillIds.split(","));
				List<Long> salOutStockBillIds = new ArrayList<>(billIdList.size());
				billIdList.forEach(t -> salOutStockBillIds.add(Long.parseLong(t)));
				this.getView().showForm(ScpSaloutStockFormHelper.getShowParam(salOutStockBillIds));
			}

			//禁用字段
			setEntryFieldsStatus(false);

		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();

		// Only the unsaved-change prompt from checkDataChange is handled here. A result equal to
		// the Toast option's value abandons the change: with checksource "close" the bill is
		// force-closed, and with "click" the promise columns reopen.
		if( "ignoreConfirm".equalsIgnoreCase(callBackId) ){
			MessageBoxResult messageBoxResult = messageBoxClosedEvent.getResult();
			if( MessageBoxOptions.Toast.getValue() == messageBoxResult.getValue() ){ //放弃
				String checksource = getPageCache().get("checksource");
				if( "close".equalsIgnoreCase( checksource ) ){//关闭单据
					getPageCache().put("isForceClose", "true");
					this.getView().close();
				}else if("click".equalsIgnoreCase( checksource )){//单击
					this.setEntryFieldsStatus( true );
				}
			}else{ //保存
				//禁用字段
				setEntryFieldsStatus( false );

				// isForceClose is set before closing so the beforeClosed check skips the prompt.
				// The data is also marked unchanged for the same close.
				getPageCache().put("isForceClose", "true");

				getModel().setDataChanged( false );
				this.getView().close();
			}

		}

	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Each close attempt runs the unsaved-change check, which may show a prompt.
		checkDataChange();
	}

	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
	}

	private boolean needRecordPro( String fieldKey ){
		// A field counts only if it is one of the four promise columns added in the static block.
		return !needRecordPro.isEmpty() && needRecordPro.contains(fieldKey);
	}

	// 记录选择了哪些行，在编辑单元格时
	private void putActualRow( int row ){
		// The recorded rows are kept as a JSON set in the page cache rather than in a field. An
		// unreadable cached value is logged and replaced by a set holding only this row.
		IPageCache pageCache = getPageCache( );
		String actualStr = pageCache.get(ACTUAL_SELECT_ROWS);
		Set<Integer> actualSelectRows = null;
		if( ( actualStr == null ) || actualStr.isEmpty() ){
			actualSelectRows = new HashSet<>( 16 );
			actualSelectRows.add( row );
		}else{
			try {
				actualSelectRows = (Set<Integer>) SerializationUtils.fromJsonString( actualStr, Set.class );
			} catch( RuntimeException exception ) {
				log.warn( exception );
				actualSelectRows = new HashSet<>( 16 );
			}
			actualSelectRows.add( row );
		}
		pageCache.put( ACTUAL_SELECT_ROWS, SerializationUtils.toJsonString( actualSelectRows ) );

	}

	// 点击确认按钮时处理，在 row click 前处理 确认
	private int[] getActualSelectRows( ){
		IPageCache pageCache = getPageCache( );
		String actualStr = pageCache.get(ACTUAL_SELECT_ROWS);
		// With nothing recorded an empty array is returned, and the caller falls back to the grid
		// selection. Otherwise the grid selection is added to the recorded set, so a row both
		// clicked and selected appears once.
		if ((actualStr != null) && !actualStr.isEmpty()) {
			Set<Integer> actualSelectRows = null;
			try {
				actualSelectRows = (Set<Integer>) SerializationUtils.fromJsonString(actualStr, Set.class);
			} catch( RuntimeException exception ) {
				log.warn( exception );
				actualSelectRows = new HashSet<>( 16 );
			}

			EntryGrid entryGrid = (EntryGrid) this.getView().getControl("materialentry");
			int[] rowIndexs = entryGrid.getSelectRows();

			for( int rowIndex : rowIndexs ) {
				actualSelectRows.add( rowIndex );
			}

			// The set is copied into an int array in the hash set's iteration order, which need
			// not be row order.
			int[] selectIndexs = new int[actualSelectRows.size()];
			Iterator<Integer> integerIterator = actualSelectRows.iterator();
			int index = 0;
			while( integerIterator.hasNext() ) {
				Integer next = integerIterator.next();
				selectIndexs[index] = next;
				index++;
			}
			return selectIndexs;
		} else {
			return new int[0];
		}
	}

	private void clearSelectRows( ){
		// Removing the key makes getActualSelectRows return an empty array until a cell click
		// records rows again.
		getPageCache( ).remove( ACTUAL_SELECT_ROWS );
	}

	// 逻辑：点入单据后，设置反馈界面，还有修改的操作界面；
	// 所以退出的时候，有两种情况：页面恢复没有反馈的情况，需要提示
	// 其他情况，直接设置为不能及编辑即可；
	private void checkDataChange() {
		// Changes prompt only when no forced close is flagged in the cache. An unchanged bill just
		// has its promise columns locked.
		if (getModel().getDataChanged()) {
			String isForceClose = getPageCache().get("isForceClose");
			if( ( isForceClose == null ) || "false".equalsIgnoreCase(isForceClose) ){
				//提示是否反馈
				this.getView().showConfirm(
						ResManager.loadKDString("确认内容已变化，是否反馈。", "ScpDeliveryScheduleEdit_1", "scm-scp-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ignoreConfirm", this));
			}
		} else {
			//禁用字段
			setEntryFieldsStatus( false );
		}
	}

	private void setRowColor() {
		// Rows with promise status A or C are the ones open to feedback, and they get styled on
		// the setColorPro columns. No style call is made when no row qualifies.
		int rowCount = this.getModel().getEntryRowCount("materialentry");
		Set<Integer> validSelectRows = new HashSet<>(rowCount);
		for (int indexRow = 0; indexRow < rowCount; indexRow++) {
			DynamicObject entryRow = this.getView().getModel().getEntryRowEntity("materialentry", indexRow);
			String promisestatus = entryRow.getString("promisestatus");
			if ("A".equalsIgnoreCase(promisestatus) || "C".equalsIgnoreCase(promisestatus)) {
				validSelectRows.add(indexRow);
			}
		}

		if (!validSelectRows.isEmpty()) {
			ArrayList<CellStyle> csList = ScpBillFormHelper.assmbleCellStyle(validSelectRows, setColorPro);
			AbstractGrid grid = (AbstractGrid) this.getView().getControl("materialentry");
			grid.setCellStyle(csList);
		}
	}

	private void setFocusFirstRow() {
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("materialentry");
		grid.selectRows(0);
	}

	private String getMessage() {
		return ResManager.loadKDString("请选择需要处理的数据行。", "ScpDeliveryScheduleEdit_0", "scm-scp-formplugin", new Object[0]);
	}

	private String getCanMessage() {
		return ResManager.loadKDString("数据不存在或不满足处理条件。", "ScpDeliveryScheduleEdit_2", "scm-scp-formplugin", new Object[0]);
	}

	private void setMustInput(String fieldKey) {
		FieldEdit fieldEdit = (FieldEdit) getControl(fieldKey);
		if (fieldEdit != null) {
			fieldEdit.setMustInput(true);
		}
	}

	private void setDefaultPromiseData() {
		// Promise values are written through the entry type's properties directly on the row
		// objects, and updateView then redraws the grid with them.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("materialentry");
		DynamicProperty promiseqty = entryEntity.getDynamicObjectType().getProperty("promiseqty");
		DynamicProperty promisedate = entryEntity.getDynamicObjectType().getProperty("promisedate");

		// The cutoff is one day before today, and only delivery dates after it are copied. For
		// example, with today on the 10th, a delivery date on the 10th is copied, while one on the
		// 9th leaves promisedate as it was.
		Date now = DateUtil.addDays(TimeServiceHelper.today(), -1);

		for (DynamicObject row : entryEntity) {
			String promisestatus = row.getString("promisestatus");
			if( "A".equalsIgnoreCase( promisestatus ) || "C".equalsIgnoreCase( promisestatus ) ){
				promiseqty.setValue(row, row.getBigDecimal("qty"));
				Date deliverydate = row.getDate("deliverydate");
				if (deliverydate != null && deliverydate.after(now)) {
					promisedate.setValue(row, deliverydate);
				}
				// Rows open to feedback take the ordered qty as promise quantity, and the base
				// quantity is then recomputed from it.
				setBaseQtyByDyn(row);
			}
		}

		this.getView().updateView("materialentry");
	}

	// Enters feedback mode. The promise columns are enabled before the defaults are written, and
	// the required marks are applied again after the defaults.
	private void fireFeedBack(){
		// 设置可反馈行背景色
		setRowColor();
		// 设置行可编辑
		setEntryFieldsStatus( true );
		// 设置默认承诺数量和日期
		setDefaultPromiseData();
		// 设置必填项
		setMustInput("promiseqty");
		setMustInput("promisedate");
		// 清除已选行，不然会影响二次反馈
		clearSelectRows();
	}

	private void setBaseQtyByDyn(DynamicObject entry) {
		// Same conversion as setBaseQty, but done on the row object instead of through the model.
		// It writes zero when material, unit or base unit is missing.
		BigDecimal baseQty = BigDecimal.ZERO;
		BigDecimal promiseqty = entry.getBigDecimal("promiseqty");
		DynamicObject material = (DynamicObject) entry.getDynamicObject("material");
		DynamicObject unit = (DynamicObject) entry.getDynamicObject("unit");
		DynamicObject basicunit = (DynamicObject) entry.getDynamicObject("basicunit");
		if (null != material && null != unit && null != basicunit) {
			baseQty = CommonUtil.getDesQtyConv(material, unit, promiseqty, basicunit);
		}

		entry.set("promisebasicqty", baseQty);
	}

	private void setMinDate(){
		// Both date pickers get today as their earliest date; a missing control is skipped.
		DateTimeEdit promisedate = (DateTimeEdit) getControl("promisedate");
		if (promisedate != null) {
			promisedate.setMinDate(TimeServiceHelper.today());
		}
		DateTimeEdit estimateddeliverydate = (DateTimeEdit) getControl("estimateddeliverydate");
		if (estimateddeliverydate != null) {
			estimateddeliverydate.setMinDate(TimeServiceHelper.today());
		}
	}

	private ListSelectedRowCollection getListSelectedRowCollection(int[] rowIndexs){
		// Each row index becomes a selection holding this bill's primary key plus the entry's
		// primary key under "materialentry". An empty index array yields an empty collection.
		ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		Object pkValue = dataEntity.getPkValue();

		for( int rowIndex : rowIndexs ) {
			DynamicObject entryRow = this.getView().getModel().getEntryRowEntity( "materialentry", rowIndex );
			ListSelectedRow listSelectedRow = new ListSelectedRow(pkValue);
			listSelectedRow.setEntryEntityKey("materialentry");
			listSelectedRow.setEntryPrimaryKeyValue(entryRow.getPkValue());
			listSelectedRows.add( listSelectedRow );
		}
		return listSelectedRows;
	}

	/**
	 * 判断分录状态，设置单元格禁用
	 * @param status true 设置单元格可编辑
	 */
	private void setEntryFieldsStatus(boolean status) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection entryCOl = dataEntity.getDynamicObjectCollection("materialentry");

		AbstractGrid grid = (AbstractGrid) this.getView().getControl("materialentry");

		// index ends as the first row whose columns follow status, meaning the first row open to
		// feedback, or -1 when there is none.
		int index = -1;

		// promisestatus 为 B 或 D、或 entrystatus 为 B 的行，字段不允许修改
		for (int i = 0; i < entryCOl.size(); i++) {

			DynamicObject row = (DynamicObject) entryCOl.get(i);
			String promisestatus = row.getString("promisestatus");
			String entrystatus = row.getString("entrystatus");
			// These rows ignore status, so calling this with true never opens them.
			if("B".equalsIgnoreCase(promisestatus) || "D".equalsIgnoreCase(promisestatus)
					|| "B".equalsIgnoreCase(entrystatus) ){
				//设置单元格不能编辑
				this.getView().setEnable(false, i, new String[] { "promiseqty", "promisedate", "supplierremark", "estimateddeliverydate" });
			}else{
				// 设置单元格可以编辑
				this.getView().setEnable(status, i, new String[] { "promiseqty", "promisedate", "supplierremark", "estimateddeliverydate" });
				index = index < 0 ? i : index;
			}
		}

		//设置焦点
		IPageCache pageCache = getPageCache();
		// The first row open to feedback takes the focus, only when the fields are being enabled
		// and no "focus" entry is present in the page cache.
		if( index >= 0 && status && null == pageCache.get("focus") ) {
			grid.focusCell(index, "promiseqty");
		}

		//设置按钮可见
		doFeedVisibleBtn(status);

	}

	private void doFeedVisibleBtn(Boolean status) {
		// Feedback mode shows only confirm and cancel and enables batch fill. Leaving it hides
		// those again and shows feedback, deliver, print, more, refresh and close.
		this.getView().setVisible(status, new String[] { "barconfirm", "barcancel" });
		this.getView().setVisible(!status, new String[] { "barfeedback", "bardeliver", "bar_print", "bar_more", "barrefresh", "bar_close" });
		this.getView().setEnable(status, new String[] {"batchfillentry"});
	}

}
