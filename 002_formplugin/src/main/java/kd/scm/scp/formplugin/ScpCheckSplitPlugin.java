/*
 * Backs a split dialog opened from another form. It fills its fields from the caller's custom
 * parameters and caps the current invoice total at the uninvoiced amount. It also lets the user
 * pick an invoice-sequence field in a nested modal form, and returns the collected values to the
 * parent when the autosplit operation runs. The picked field's name is shown in invseq, while
 * every key the picker returns, including fieldNumber, is held in the page cache; returnVal later
 * reads fieldNumber from there.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;

/**
 * 非标准单据-拆单初始化
 */
public class ScpCheckSplitPlugin extends AbstractFormPlugin implements ClickListener {
	
	/**
	 * 自动拆单
	 */
	private static final String AUTOAPLIT = "autosplit";

	// 注册监听事件
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on btn_autosplit and btn_save reach click(), which acts on neither; only the
		// invseq field, registered below, opens the picker.
		this.addClickListeners("btn_autosplit","btn_save");
		TextEdit text = (TextEdit) this.getControl("invseq");
		text.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		initData();
		// Clears the changed flag so the values written by initData count as the dialog's starting
		// state rather than as user edits.
		this.getModel().setDataChanged(false);
	}

	private void initData() {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			IDataModel model = this.getModel();
			model.setValue("billno", customParams.get("billno"));
			model.setValue("curr", customParams.get("curr"));
			// The caller passes the amount under the camel-case key unInvoicedTaxAmount; it seeds
			// both the uninvoiced limit and the editable total.
			model.setValue("uninvoicedtaxamount", customParams.get("unInvoicedTaxAmount"));
			// 给本次开票总额初始化未开票金额
			model.setValue("sumtaxamount", customParams.get("unInvoicedTaxAmount"));

			Object chkScheme = customParams.get("chkscheme");
			if (chkScheme != null) {
				// upamount is set only when a check scheme id was passed; otherwise the field
				// keeps its default.
				model.setValue("upamount", getUpamount(chkScheme));
			}

	}

	private BigDecimal getUpamount(Object chkScheme) {
		BigDecimal upAmount = BigDecimal.ZERO;
		if (chkScheme != null) {
			// The scheme id arrives as an object and must print as a decimal long, e.g. "1024";
			// any other text makes parseLong throw.
			DynamicObject scheme = getSchemeData(Long.parseLong(chkScheme.toString()));
			if (scheme != null) {
				// A scheme that is not found leaves the result at zero.
				upAmount = CommonUtil.getBigDecimalPro(scheme.get("invupamount"));
			}
		}
		return upAmount;
	}

	/**
	 * 获取方案数据
	 */
	public DynamicObject getSchemeData(long schemeId) {
		String selectFields = "id,number,invupamount";
		Map<String, Object> filterMap = new HashMap<>(1);
		filterMap.put("id", schemeId);
		DynamicObject returnData = null;
		// Reads id, number and invupamount of the scp_chkscheme row with the given id; the result
		// may be null, which getUpamount checks.
		returnData = ORMUtil.queryOneByPro("scp_chkscheme", selectFields, filterMap);
		return returnData;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate eventSource = (AbstractOperate) args.getSource();
		String key = eventSource.getOperateKey();
		switch (key) {
		case AUTOAPLIT:
			// Sends the values back and closes the dialog during the before-operation event.
			returnVal();
		default:
			break;
		}
	}

	private void returnVal() {
		Map<String, Object> returnData = new HashMap<>(4);
		IDataModel model = this.getModel();
		Object sumTaxAmount = model.getValue("sumtaxamount");
		returnData.put("sumTaxAmount", sumTaxAmount);

		Object downAmount = model.getValue("downamount");
		returnData.put("downAmount", downAmount);

		Object upAmount = model.getValue("upamount");
		returnData.put("upAmount", upAmount);

		Object invSeq = model.getValue("invseq");
		if (null != invSeq) {
			// The value returned is the cached fieldNumber from the picker, not the invseq display
			// text; invseq only serves as the test that a field was picked.
			returnData.put("invSeq", this.getPageCache().get("fieldNumber"));
		}
		// The parent receives sumTaxAmount, downAmount, upAmount and, when a field was picked,
		// invSeq.
		this.getView().returnDataToParent(returnData);
		this.getView().close();

	}

	/**
	 * This flag is held per form instance, not shared between open forms.
	 */
	private boolean isFirstChange = true;
	/**
	 * 本次开票总额的值变化
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		// The flag guards against re-entry: reverting the value below changes sumtaxamount again,
		// and that nested event must not be checked a second time.
		if (isFirstChange && "sumtaxamount".equals(property)) {
			this.isFirstChange = false;
			ChangeData[] changeData = e.getChangeSet();
			BigDecimal unInvoiceAmount = CommonUtil.getBigDecimalPro(this.getModel().getValue("uninvoicedtaxamount"));
			BigDecimal value = CommonUtil.getBigDecimalPro(changeData[0].getNewValue());
			// Example: uninvoiced 100.00 and a new total of 120.00 give compareTo 1, so the old
			// value is restored and the message shown; a total of 100.00 or less is kept.
			if (value.compareTo(unInvoiceAmount) > 0) {
				IDataModel model = this.getModel();
				model.setValue("sumtaxamount", changeData[0].getOldValue());
				this.getView().showMessage(ResManager.loadKDString("本次开票总额不能大于未开票金额。","ScpCheckSplitPlugin_0","scm-scp-formplugin"));
			}
			// Re-armed after the check so that the next user edit is validated.
			this.isFirstChange = true;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only a click on the invoice-sequence field opens the field picker.
		if (evt.getSource() instanceof Control && "invseq".equals(((Control) evt.getSource()).getKey())) {
			selectOrderFields();
		}
	}
	
	//订单开票日期F7选择
	private void selectOrderFields() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The picker gets the same custom parameters this dialog was opened with; its result comes
		// back through closedCallBack under the action id selectfield.
		FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("scp_selectorderfield", customParams,
				new CloseCallBack(this, "selectfield"), ShowType.Modal);
		this.getView().showForm(param);
	}

	// 关闭后回调
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String accountId = closedCallBackEvent.getActionId();
		switch (accountId) {
		case "selectfield":// 选择订单开票日期回调
			Map<String, Object> selectReturnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (null == selectReturnData) {
				return;
			}
			IPageCache cache = this.getPageCache();
			for (Map.Entry<String, Object> returnData : selectReturnData.entrySet()) {
				// Every returned entry is cached as a string under its own key, for returnVal to
				// read later.
				cache.put(returnData.getKey(), returnData.getValue().toString());
			}
			// Only the field name is shown to the user; the field number stays in the cache.
			this.getModel().setValue("invseq",selectReturnData.get("fieldName"));
			break;
		default:
			break;
		}
	}
	
	
}
