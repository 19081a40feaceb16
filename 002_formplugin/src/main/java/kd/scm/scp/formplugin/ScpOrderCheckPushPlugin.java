/*
 * Dialog logic that generates reconciliation bills ("scp_check") from order-check records
 * ("scp_ordercheck"). On creation, it copies summary values passed in by the opener into the form
 * and preselects a conversion rule. The confirm operation checks that orders and a rule are
 * present, then asks a yes/no question. Only a Yes in the callback runs the generation and closes
 * the dialog. Generation pushes the selected entries through the rule, stamps dates, remark,
 * status and origin, then saves, submits and audits in turn. It then writes back to the sources
 * and reports the result.
 */
package kd.scm.scp.formplugin;

import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.ConfirmStatusEnum;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.check.HandCheckUtil;

/**
 * 生成对账单页面插件
 *
 */
public class ScpOrderCheckPushPlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(ScpOrderCheckPushPlugin.class);
	/**
	 * Operation key that starts the check-and-confirm flow in beforeDoOperation.
	 */
	private static final String KEY_CONFIRM = "confirm";
	/**
	 * Callback id that ties the yes/no box opened in beforeDoOperation to its handling in
	 * confirmCallBack.
	 */
	private static final String CONFIRMCALLBACK = "ConfirmCallBack";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		// A missing custom parameter throws on toString and is only logged. Values set before that
		// point stay, and no rule is preselected.
		try {
			IDataModel model = this.getModel();
			Map<String, Object> param = parameter.getCustomParams();
			model.setValue("ordernum", param.get("ordernum").toString());
			model.setValue("supnum", param.get("supnum").toString());
			model.setValue("orgnum", param.get("orgnum").toString());
			model.setValue("orderamt", param.get("orderamt").toString());
			model.setValue("settleamt", param.get("settleamt").toString());
			// saloutamt is filled from the settleamt parameter, the same value as settleamt.
			model.setValue("saloutamt", param.get("settleamt").toString());
			model.setValue("sup_currnum", param.get("sup_currnum").toString());
			model.setValue("sup_orgnum", param.get("sup_orgnum").toString());
			model.setValue("datefrom", param.get("datefrom").toString());
			model.setValue("dateto", param.get("dateto").toString());

			List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("scp_ordercheck", "scp_check");
			// With no scp_ordercheck to scp_check rules, the rule field is left empty.
			if (rules.size() == 0) {
				return;
			}
			Object ruleId = null;
			// Each enabled rule overwrites ruleId, and the first enabled default rule stops the
			// loop. Rules [A enabled, B disabled, C enabled default] pick C, and [A enabled, B
			// enabled] pick B. If none is enabled, the first rule is used.
			for (ConvertRuleElement convertRuleElement : rules) {
				if (convertRuleElement.isEnabled()) {
					ruleId = convertRuleElement.getId();
				}
				if (convertRuleElement.isDefRule() && convertRuleElement.isEnabled()) {
					ruleId = convertRuleElement.getId();
					break;
				}
			}
			if (ruleId == null) {
				ruleId = rules.get(0).getId();
			}
			model.setValue("rule", ruleId);
		} catch (NullPointerException exp) {
			log.warn(exp);
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate agumentsOperation = (AbstractOperate) args.getSource();
		String operateKey = agumentsOperation.getOperateKey();
		switch (operateKey) {
		case KEY_CONFIRM:
			// Both values are read as Integer; zero for both means no qualifying orders, so an
			// error is shown instead.
			Integer sup_orgnum = (Integer) this.getModel().getValue("sup_orgnum");
			Integer sup_currnum = (Integer) this.getModel().getValue("sup_currnum");
			if (!(sup_orgnum == 0 && sup_currnum == 0)) {
				// 检查生成规则
				Object rule = this.getModel().getValue("rule");
				if (null == rule) {
					this.getView().showErrorNotification(ResManager.loadKDString("请选择一条生成规则，否则无法生成对账单。","ScpOrderCheckPushPlugin_1", "scm-scp-formplugin", new Object[0]));
					return;
				}
				String cfmInfo = "";
				DynamicObject ruleObj = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("rule");
				cfmInfo = MessageFormat.format(ResManager.loadKDString("按规则“{0}”生成对账单，是否继续？","ScpOrderCheckPushPlugin_2", "scm-scp-formplugin", new Object[0]),
						ruleObj.getString("name"));
				// The confirm box does not block, so generation happens later in confirmCallBack
				// when Yes is chosen.
				this.getView().showConfirm(cfmInfo, MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(CONFIRMCALLBACK));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("Sorry，没有符合条件的订单，不需要生成对账单。","ScpOrderCheckPushPlugin_0", "scm-scp-formplugin", new Object[0]));
			}
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (CONFIRMCALLBACK.equals(callBackId)) {
			// Any answer other than Yes leaves the dialog open and generates nothing.
			if (messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
				this.confirm();
				// The dialog closes once confirm returns, whatever messages it showed.
				this.getView().close();
			}
		}
	}

	private void confirm() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		List<Long> idLists = new ArrayList<>();
		Map<String, Object> param = new HashMap<>();
		try {
			// billlist holds the order-check ids chosen by the opener. If the params are missing,
			// the exception is logged, idLists stays empty and the method returns below.
			param = parameter.getCustomParams();
			idLists = (List<Long>) param.get("billlist");
		} catch (NullPointerException exp) {
			log.warn(exp);
		}
		if(null== idLists ||idLists.size() ==0) {
			return;
		}
		// Querying an entry field yields one row per entry, and a header with no entries comes
		// back with entry id 0.
		DynamicObjectCollection orderObjs = QueryServiceHelper.query("scp_ordercheck","id,entryentity.id", new QFilter[]{new QFilter("id", QCP.in, idLists)});
		if(null== orderObjs || orderObjs.size() ==0) {
			return;
		}
		// 订单下推参数
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("scp_ordercheck");// 源单标识
		pushArgs.setTargetEntityNumber("scp_check");// 目标单标识
		// The rule's primary key is cast to String for the push arguments.
		String ruleId = (String) this.getModel().getDataEntity().getDynamicObject("rule").getPkValue();
		pushArgs.setRuleId(ruleId);
	    List<ListSelectedRow> selectedRowList = new ArrayList<>();
		for (DynamicObject obj : orderObjs) {
			// Rows with entry id "0" are skipped, so only real entries are pushed. For example,
			// header 10 with entries 11 and 12 gives the rows (10,11) and (10,12).
			if(!obj.getString("entryentity.id").equalsIgnoreCase("0")) {
			ListSelectedRow row = new ListSelectedRow();
			row.setEntryEntityKey("entryentity");
			row.setEntryPrimaryKeyValue(Long.valueOf(obj.getString("entryentity.id")));
			row.setPrimaryKeyValue(obj.getLong("id"));
			selectedRowList.add(row);
			}
		}
		pushArgs.setSelectedRows(selectedRowList);
		// The conversion report is built so it can be shown at the bottom of this method when the
		// push fails.
		pushArgs.setBuildConvReport(true);
		ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

		MainEntityType mainType = EntityMetadataCache.getDataEntityType("scp_check");
		// The provider fills referenced base data into the target objects as they are loaded.
		IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
			@Override
			public void fillReferenceData(Object[] dataEntitys, IDataEntityType dType) {
				BusinessDataServiceHelper.loadRefence(dataEntitys, dType);
			}
		};
		if (result.isSuccess()) {
			OperateOption option = OperateOption.create();
			// The same options are passed to save, submit, audit and delete.
			option.setVariableValue("isStrict", "false");
			option.setVariableValue("ishasright", String.valueOf(true));

			List<DynamicObject> targetData = result.loadTargetDataObjects(refDataProvider, mainType);
			Integer billNum = 0;
			for (DynamicObject obj : targetData) {

				// 设置 对账日期
				String dateFrom = (String) param.get("datefrom");
				// java.sql.Date.valueOf expects the yyyy-[m]m-[d]d form and throws
				// IllegalArgumentException otherwise. Null or empty strings leave the date unset.
				if(null!=dateFrom && !dateFrom.equalsIgnoreCase("")) {
					obj.set("datefrom", Date.valueOf(dateFrom));
				}
				String dateTo = (String) param.get("dateto");
				if(null!=dateTo && !dateTo.equalsIgnoreCase("")) {
					obj.set("dateto", Date.valueOf(dateTo));
				}
				
				// Every generated bill takes the remark typed in this dialog.
				obj.set("remark", this.getModel().getDataEntity().getString("remark"));//对账单的备注
				obj.set("cfmstatus", ConfirmStatusEnum.UNCONFIRM.getVal());
				obj.set("origin", "1");
				// billNum counts the generated bills for the success message.
				billNum++;
			}
			
			// 保存对账单
			OperationResult opResult = SaveServiceHelper.saveOperate("scp_check",
					targetData.toArray(new DynamicObject[0]), option);
			// 提交、审核对账单
			String billNo = DynamicObjectUtil.getBillPro2Str(targetData.toArray(new DynamicObject[0]), "billno");
			// Save, submit and audit run in that order, and each step runs only if the one before
			// it succeeded. Each failure shows its result message and error details.
			if (opResult.isSuccess()) {
				OperationResult submitResult = OperationServiceHelper.executeOperate("submit",
						"scp_check", (DynamicObject[]) targetData.toArray(new DynamicObject[0]),
						option);
				if (submitResult.isSuccess()) {
				
					OperationResult auditResult = OperationServiceHelper.executeOperate("audit",
							"scp_check", (DynamicObject[]) targetData.toArray(new DynamicObject[0]),
							option);
					if (auditResult.isSuccess()) {
						// Source bills are written back only after the audit succeeds.
						HandCheckUtil.writeBackSrcBill(targetData.toArray(new DynamicObject[]{}), "audit", "entryentity1", "1");
						this.getView().showMessage(
								MessageFormat.format(
										ResManager.loadKDString("恭喜，已顺利生成{0}张对账单","ScpOrderCheckPushPlugin_3", "scm-scp-formplugin", new Object[0]), billNum),
								MessageFormat.format(ResManager.loadKDString("单据编号：{0}","ScpOrderCheckPushPlugin_4", "scm-scp-formplugin", new Object[0]), billNo), MessageTypes.Default);
					} else {
						this.getView().showMessage(ResManager.loadKDString("Sorry，生成对账单失败，请看详情","ScpOrderCheckPushPlugin_5", "scm-scp-formplugin", new Object[0]),
								auditResult.getMessage() + ExceptionUtil.getErrorInfoDetails(auditResult.getAllErrorOrValidateInfo()), MessageTypes.Default);
					}
				} else {
					this.getView().showMessage(ResManager.loadKDString("Sorry，生成对账单失败，请看详情","ScpOrderCheckPushPlugin_5", "scm-scp-formplugin", new Object[0]),
							submitResult.getMessage() + ExceptionUtil.getErrorInfoDetails(submitResult.getAllErrorOrValidateInfo()), MessageTypes.Default);
					// After a failed submit, the freshly saved bills are deleted with the same
					// options.
					OperationServiceHelper.executeOperate("delete", "scp_check",
							(DynamicObject[]) targetData.toArray(new DynamicObject[0]), option);
				}
			} else {
				this.getView().showMessage(ResManager.loadKDString("Sorry，生成对账单失败，请看详情","ScpOrderCheckPushPlugin_5", "scm-scp-formplugin", new Object[0]),
						opResult.getMessage() + ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()), MessageTypes.Default);
			}
		} else {
			// When the push itself fails, nothing is saved and the conversion report text is
			// shown.
			this.getView().showErrMessage(ResManager.loadKDString("Sorry，生成对账单失败，请看详情","ScpOrderCheckPushPlugin_5", "scm-scp-formplugin", new Object[0]),
					result.getReports().toString());
		}

	}

}
