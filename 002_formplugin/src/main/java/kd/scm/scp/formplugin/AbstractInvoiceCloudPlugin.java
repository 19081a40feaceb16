/*
 * Base form plugin that connects a bill's invoice entry grid to an invoice cloud service. The show
 * methods open cloud pages only when the header "org" field is set, passing along the serial
 * numbers already in the grid. Results from the selection page come back through closedCallBack.
 * That callback fetches full invoice data by serial number and hands it to batchCreateNewEntiy,
 * which adds grid rows. validateInvoice sends unverified cloud rows for checking, writes passing
 * results back, and saves the rows; subclasses supply the entry key, the callback action id and
 * extra per-row values.
 */
package kd.scm.scp.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.invcloud.AwsInvoiceCloudServiceHelper;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.InvoiceCloudServiceHelper;
import kd.scm.common.invcloud.KingdeeInvoiceCloudConfig;
import kd.scm.common.invcloud.bean.ImportInvocieResp;
import kd.scm.common.invcloud.bean.InvoiceData;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import kd.scm.common.invcloud.enums.InvSourceEnum;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;

public abstract class AbstractInvoiceCloudPlugin extends AbstractBillPlugIn {

	/**
	 * Shared by all instances; records the raw callback payload and any failure while fetching
	 * invoices.
	 */
	private static Log logger = LogFactory.getLog(AbstractInvoiceCloudPlugin.class);

	/**
	 * Opens the invoice selection page under the close-callback key, so the page's result is
	 * routed to closedCallBack. Serial numbers already in the grid are passed so the helper knows
	 * which invoices are present.
	 */
	protected void showSelectedInvoicePage() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请配置核算组织。", "AbstractImportInvoicePlugin_1", "scm-scp-formplugin"));
			return;
		}
		Set<String> serialNos = getAllSerialNos();
		InvoiceCloudHelper.showSelectedInvoicePage(this, this.getModel(), this.getCloseCallBackKey(), serialNos);
	}

	/**
	 * Opens the helper's invoice view with the "viewInvoice" key. Nothing opens when the grid
	 * holds no rows, because the serial set is then empty.
	 */
	protected void showInvoice() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请配置核算组织。", "AbstractImportInvoicePlugin_1", "scm-scp-formplugin"));
			return;
		}
		Set<String> serialNos = getAllSerialNos();
		if (serialNos == null) {
			return;
		}
		if (!serialNos.isEmpty()) {
			InvoiceCloudHelper.showInvoiceList(this, this.getModel(), serialNos, "viewInvoice");
		}
	}

	/**
	 * Same flow as showInvoice, but uses the "viewInvoiceList" key; the two methods differ only in
	 * that string.
	 */
	protected void showInvoiceList() {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (org == null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("请配置核算组织。", "AbstractImportInvoicePlugin_1", "scm-scp-formplugin"));
			return;
		}
		Set<String> serialNos = getAllSerialNos();
		if (serialNos == null) {
			return;
		}
		if (!serialNos.isEmpty()) {
			InvoiceCloudHelper.showInvoiceList(this, this.getModel(), serialNos, "viewInvoiceList");
		}
	}

	/* 获得所有流水号列表 */
	private Set<String> getAllSerialNos() {
		// Builds the set from every entry row regardless of invoice source. Duplicate serial
		// numbers collapse into one, and an empty grid yields an empty set rather than null.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		DynamicObjectCollection dynamicObjectCols = model.getEntityEntity(this.getEntryentitykey());
		if (dynamicObjectCols.isEmpty()) {
			return new HashSet<>(8);
		}

		Set<String> serialNos = new HashSet<>(8);
		for (DynamicObject dynamicObject : dynamicObjectCols) {
			serialNos.add(dynamicObject.getString("invserialnum"));
		}
		return serialNos;
	}

	/**
	 * Only rows whose invsource is the invoice cloud take part, and rows already marked PASS are
	 * not sent for checking. A passing result is matched back to rows by invoice number, so every
	 * row sharing that number is updated.
	 */
	protected void validateInvoice() {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		// The header entity is passed to the check helper along with the rows to verify.
		DynamicObject dy = model.getDataEntity(true);

		DynamicObjectCollection dynamicObjectCols = model.getEntityEntity(this.getEntryentitykey());
		if (dynamicObjectCols.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先导入发票。", "AbstractImportInvoicePlugin_2", "scm-scp-formplugin"));
			return;
		}

		List<DynamicObject> dynamicInvsourceCols = dynamicObjectCols.stream()
				.filter(d -> InvSourceEnum.INVOICECLOUD.getVal().equals(d.getString("invsource")))
				.collect(Collectors.toList());
		if (dynamicInvsourceCols == null || dynamicInvsourceCols.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		List<DynamicObject> invoiceList = new ArrayList<>(8);

		for (DynamicObject dynamicObject : dynamicInvsourceCols) {
			String invcheckstatus = dynamicObject.getString("invcheckstatus");
			String invsource = dynamicObject.getString("invsource");
			if (!InvCheckStatusEnum.PASS.getVal().equals(invcheckstatus)
					&& InvSourceEnum.INVOICECLOUD.getVal().equals(invsource)) {
				invoiceList.add(dynamicObject);
			}
		}

		// An empty or null result returns with a success notice before init mode starts, so
		// nothing is saved on that path.
		List<ValidateInvocieRespParam> validateInvoices = InvoiceCloudHelper.check(dy, invoiceList);
		if (CollectionUtils.isEmpty(validateInvoices)) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("发票查验成功。", "AbstractImportInvoicePlugin_4", "scm-scp-formplugin"));
			return;
		}

		// Init mode wraps the field writes and is closed only after the save.
		model.beginInit();
		for (ValidateInvocieRespParam validateInvoice : validateInvoices) {
			// Failures are collected into one multi-line message, shown after the save, so passing
			// rows are still stored when others fail.
			if (!validateInvoice.isPass()) {
				sb.append(ResManager.loadKDString(
						MessageFormat.format("发票号码为:{0}的发票查验不通过，原因：{1}", validateInvoice.getInvoiceNo(),
								validateInvoice.getMsg()),
						"AbstractImportInvoicePlugin_3", "scm-scp-formplugin")).append(System.lineSeparator());
			} else {
				for (DynamicObject dynamicObject : dynamicInvsourceCols) {
					String invno = dynamicObject.getString("invno");
					if (invno != null && invno.equals(validateInvoice.getInvoiceNo())) {
						dynamicObject.set("invcheckstatus", InvCheckStatusEnum.PASS.getVal());

						// The returned fields overwrite row values only when the response carries
						// a non-empty serial number. Each field is copied only if non-null, so a
						// missing value keeps the row's current value.
						if (!Objects.isNull(validateInvoice)
								&& StringUtils.isNotEmpty(validateInvoice.getSerialNo())) {
							dynamicObject.set("invserialnum", validateInvoice.getSerialNo());

							if (validateInvoice.getTotalAmount() != null) {
								dynamicObject.set("invamount", validateInvoice.getTotalAmount());
							}
							if (validateInvoice.getInvoiceCode() != null) {
								dynamicObject.set("invcode", validateInvoice.getInvoiceCode());
							}
							if (validateInvoice.getInvoiceNo() != null) {
								dynamicObject.set("invno", validateInvoice.getInvoiceNo());
							}
							if (validateInvoice.getCheckCode() != null) {
								dynamicObject.set("invid", validateInvoice.getCheckCode());
							}

							if (validateInvoice.getInvoiceAmount() != null) {
								dynamicObject.set("invoiceamount", validateInvoice.getInvoiceAmount());
							}
							if (validateInvoice.getTotalTaxAmount() != null) {
								dynamicObject.set("invtax", validateInvoice.getTotalTaxAmount());
							}
							if (validateInvoice.getBuyerName() != null) {
								dynamicObject.set("reccompany", validateInvoice.getBuyerName());
							}
							if (validateInvoice.getSalerName() != null) {
								dynamicObject.set("invcompany", validateInvoice.getSalerName());
							}
						}
					}
				}

			}
		}
		// Every row of the entry is saved, including rows that are not from the cloud and rows
		// that were not changed.
		DynamicObject[] dynamicObjects = dynamicObjectCols.toArray(new DynamicObject[0]);
		SaveServiceHelper.update(dynamicObjects);
		model.endInit();
		this.getView().updateView();
		if (!StringUtils.isEmpty(sb.toString())) {
			this.getView().showErrorNotification(sb.toString());
			return;
		}
		this.getView().showSuccessNotification(
				ResManager.loadKDString("发票查验成功。", "AbstractImportInvoicePlugin_4", "scm-scp-formplugin"));

	}

	/**
	 * 监听弹出页面的返回,用于接收查询到的发票信息
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		// Callbacks from other pages are ignored. A null payload or an action id different from
		// getCloseCallBackKey (compared ignoring case) does nothing.
		Object returnData = closedCallBackEvent.getReturnData();
		logger.info("发票云CP前端返回过来的数据为:" + JSONObject.toJSONString(returnData));

		if (returnData != null) {

			String actionId = closedCallBackEvent.getActionId();
			if (actionId.equalsIgnoreCase(this.getCloseCallBackKey())) {

				try {
					List<InvoiceData> queryInvoices = null;
					// Two retrieval paths exist. With the XH cloud enabled, the payload is
					// re-parsed as ImportInvocieResp and its serial numbers are queried again.
					// Otherwise a Map payload's "serialNos" string is queried together with the
					// org's primary key.
					if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
						ImportInvocieResp invocieRespParam = JSONObject.parseObject(JSONObject.toJSONString(returnData),
								ImportInvocieResp.class);
						List<InvoiceData> invoiceDatas = invocieRespParam.getInvoiceData();

						if (invoiceDatas.isEmpty()) {
							this.getView().showTipNotification(ResManager.loadKDString("从发票云获取发票信息为空。",
									"AbstractImportInvoicePlugin_5", "scm-scp-formplugin"));
							return;
						}

						List<String> serialNos = invoiceDatas.stream().map(InvoiceData::getSerialNo)
								.collect(Collectors.toList());
						queryInvoices = InvoiceCloudServiceHelper.queryVerify(serialNos);

					} else if (returnData instanceof Map) {
						Map<String, Object> returnMap = (Map<String, Object>) returnData;
						String serialNos = (String) returnMap.get("serialNos");
						DynamicObject org = (DynamicObject) this.getModel().getValue("org");
						queryInvoices = AwsInvoiceCloudServiceHelper.queryCloudInvoice((Long) org.getPkValue(),
								serialNos);
					}

					// Any other payload type leaves queryInvoices null, so no rows are created and
					// no message is shown.
					if (queryInvoices != null) {
						batchCreateNewEntiy(queryInvoices);
					}
					return;
				} catch (Exception e) {
					this.getView().showTipNotification(
							ResManager.loadKDString("从发票云获取发票信息失败。", "AbstractImportInvoicePlugin_6", "scm-scp-formplugin"));
					logger.error("AbstractImportInvoicePlugin_showSelectedInvoicePage: 从发票云获取发票信息失败。error:" + e);
				}
			}
		}

	}

	/**
	 * 批量创建新行
	 */
	private void batchCreateNewEntiy(List<InvoiceData> invoiceVOs) {

		// Runs inside one init block. Blank rows are deleted, mixed proforma and non-proforma
		// imports are refused, invoices whose serial number is already in the grid are dropped,
		// and the rest become new rows in a single batch.
		String entryentity = this.getEntryentitykey();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.beginInit();

		// 先删除没有发票号码的空行
		List<Integer> rowIndexs = new ArrayList<>(8);
		DynamicObjectCollection entityEntityCol = model.getEntityEntity(entryentity);
		if (!entityEntityCol.isEmpty()) {
			for (DynamicObject entityEntity : entityEntityCol) {
				Object invno = entityEntity.get("invno");
				if (invno == null || StringUtils.isEmpty(invno.toString())) {
					// seq is 1-based, while deleteEntryRows takes 0-based indexes; a row with seq
					// 3 is deleted at index 2.
					int seq = entityEntity.getInt("seq") - 1;
					rowIndexs.add(seq);
				}
			}
		}
		if (rowIndexs.size() > 0) {
			int[] array = rowIndexs.stream().mapToInt(Integer::intValue).toArray();
			model.deleteEntryRows(entryentity, array);
		}

		// Example: with a collection size of 5 and 2 blank indexes collected, entryRowCount is 3.
		int entryRowCount = entityEntityCol.size() - rowIndexs.size();
		// The mixed-type check runs after blank rows are deleted. If it fails, init mode is ended
		// and the view is refreshed before the method returns.
		if (!checkInvoiceType(invoiceVOs, entityEntityCol, entryRowCount)) {
			model.endInit();
			this.getView().updateView();
			return;
		}

		// 跳过分录中已存在流水号的发票
		DynamicObjectCollection newentityEntityCol = model.getEntityEntity(entryentity);
		for (DynamicObject dy : newentityEntityCol) {
			String invserialnum = dy.getString("invserialnum");
			if (StringUtils.isBlank(invserialnum)) {
				continue;
			}
			Optional<InvoiceData> findAny = invoiceVOs.stream().filter(i -> i.getSerialNo().equals(invserialnum))
					.findAny();
			if (findAny.isPresent()) {
				InvoiceData invoiceData = findAny.get();
				invoiceVOs.remove(invoiceData);
			}
		}

		DynamicObject curr = (DynamicObject) model.getDataEntity(true).getDynamicObject("curr");
		Map<String, Object> map = getInvoiceTypes();
		TableValueSetter vs = new TableValueSetter();
		// rowCount indexes rows within the value setter, starting at 0; it is not an index into
		// the existing grid.
		int rowCount = 0;
		for (InvoiceData invoiceVO : invoiceVOs) {
			// The subclass hook is called for each row before the standard fields are set.
			setExtensionData(vs, invoiceVO, rowCount);
			// 金额
			BigDecimal invamount = Optional.ofNullable(invoiceVO.getTotalAmount()).orElse(BigDecimal.ZERO);
			vs.set("invamount", invamount, rowCount);
			// 发票代码
			vs.set("invcode", invoiceVO.getInvoiceCode(), rowCount);
			// 发票号码
			vs.set("invno", invoiceVO.getInvoiceNo(), rowCount);
			// 开票日期
			vs.set("invdate", invoiceVO.getInvoiceDate(), rowCount);
			// 流水号
			vs.set("invserialnum", invoiceVO.getSerialNo(), rowCount);
			// 发票校验码
			vs.set("invid", invoiceVO.getCheckCode(), rowCount);
			// 备注
			vs.set("invremark", invoiceVO.getRemark(), rowCount);
			// 不含税金额
			BigDecimal invoiceamount = Optional.ofNullable(invoiceVO.getAmount()).orElse(BigDecimal.ZERO);
			vs.set("invoiceamount", invoiceamount, rowCount);
			// 税额
			BigDecimal invtax = Optional.ofNullable(invoiceVO.getTaxAmount()).orElse(BigDecimal.ZERO);
			vs.set("invtax", invtax, rowCount);
			// 发票来源
			vs.set("invsource", InvSourceEnum.INVOICECLOUD.getVal(), rowCount);
			// 查验状态
			vs.set("invcheckstatus", InvCheckStatusEnum.fromVal(invoiceVO.getCheckStatus()).getVal(), rowCount);
			// 收票企业
			vs.set("reccompany", invoiceVO.getBuyerName(), rowCount);

			// 币种信息
			Long currencyId = invoiceVO.getCurrencyId();
			// Example: an invoice with currency id 0 or null, on a header whose currency is set,
			// gets the header currency's primary key. If the header currency is also empty, the
			// null or 0 value is written as is.
			if ((currencyId == null || currencyId == 0) && curr != null) {
				currencyId = (Long) curr.getPkValue();
			}

			vs.set("invcurr", currencyId, rowCount);

			// 开票企业
			vs.set("invcompany", invoiceVO.getSalerName(), rowCount);

			// 发票类型
			String invoiceTypeInv = invoiceVO.getInvoiceType();
			// Maps the invoice's type code to a bd_invoicetype id through the number-to-id map.
			Object invoicetypePkid = map.get(invoiceTypeInv);
			if (invoicetypePkid == null) {
				// 未匹配到发票类型时默认使用编码为01的类型
				invoicetypePkid = map.get("01");
			}
			vs.set("invoicetype", invoicetypePkid, rowCount);
			// 如果是形式发票,不含税金额等于金额，税额等于0
			if (isOverseasInvoices(invoiceTypeInv)) {
				vs.set("invoiceamount", invamount, rowCount);
				vs.set("invtax", 0, rowCount);
			}
				
			rowCount++;
		}
		// All remaining invoices are added in one call. If every invoice was skipped as a
		// duplicate, the setter holds no rows.
		model.batchCreateNewEntryRow(entryentity, vs);
		model.endInit();
		this.getView().updateView();
	}
	/*
	 * 是否为海外/数电发票 
	 */
	private boolean isOverseasOrDigitalInvoices(String invoiceType) {
		// Returns true only for the three type codes 30, 26 and 27 of InvoiceTypeEnum.
		if (InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType) 
				|| InvoiceTypeEnum.INVOICETYPE26.getVal().equals(invoiceType)
				|| InvoiceTypeEnum.INVOICETYPE27.getVal().equals(invoiceType)) {
			return true;
		}
		return false;
	}
	
	/*
	 * 是否为形式发票 
	 */
	private boolean isOverseasInvoices(String invoiceType) {
		// Proforma is identified only by the INVOICETYPE30 code; a null type returns false.
		if (InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType)) {
			return true;
		}
		return false;
	}

	/**
	 * 形式发票和非形式发票不能同时存在
	 */
	private boolean checkInvoiceType(List<InvoiceData> invoiceVOs, DynamicObjectCollection entityEntityCol,
			int entryRowCount) {
		// 已有分录与导入发票的类型须一致
		if (entryRowCount > 0) {
			// The stream still walks the collection taken before deletion, so rows that were just
			// deleted can affect this result. An entry without an invoice type is treated as not
			// proforma.
			boolean isExistInvoiceType30 = entityEntityCol.stream()
					.anyMatch(entry -> entry.getDynamicObject("invoicetype") != null && isOverseasInvoices(
							entry.getDynamicObject("invoicetype").getString("number")));
			// Example: the existing rows are all non-proforma and one imported invoice is
			// proforma, so anyMatch is true and the check fails. With proforma rows present and an
			// empty import list, anyMatch is false and the check also fails.
			boolean anyMatch = invoiceVOs.stream().anyMatch(inv -> isOverseasInvoices(inv.getInvoiceType()));
			if ((isExistInvoiceType30 && !anyMatch) || (!isExistInvoiceType30 && anyMatch)) {
				this.getView().showTipNotification(ResManager.loadKDString("形式发票和非形式发票不可同时录入。",
						"AbstractImportInvoicePlugin_7", "scm-scp-formplugin"));
				return false;
			}
		}

		// 导入发票类型不能同时存在
		boolean isExistOtherInvoiceType = invoiceVOs.stream()
				.anyMatch(inv -> !isOverseasInvoices(inv.getInvoiceType()));
		boolean isExistInvoiceType30 = invoiceVOs.stream().anyMatch(inv -> isOverseasInvoices(inv.getInvoiceType()));
		if (isExistOtherInvoiceType && isExistInvoiceType30) {
			this.getView().showTipNotification(
					ResManager.loadKDString("形式发票和非形式发票不可同时录入。", "AbstractImportInvoicePlugin_7", "scm-scp-formplugin"));
			return false;
		}

		return true;
	}

	/**
	 * bd_invoicetype 获取number invoicetypes:数据库的id
	 */
	private Map<String, Object> getInvoiceTypes() {
		Map<String, Object> map = new HashMap<>(8);
		// Loads every invoice type with no filter. If two rows share a number, the one read last
		// wins.
		DynamicObjectCollection invoicetypes = QueryServiceHelper.query("bd_invoicetype", "id,number", null);
		for (DynamicObject dy : invoicetypes) {
			map.put(dy.getString("number"), dy.getLong("id"));
		}

		return map;
	}

	// region extension points

	protected abstract void setExtensionData(TableValueSetter vs, InvoiceData invoiceVO, int rowCount);

	/**
	 * Passed as the action id to the selection page and compared with the callback's action id, so
	 * both must use the same value.
	 */
	protected abstract String getCloseCallBackKey();

	/**
	 * Key of the entry grid that every read, delete and batch create in this class works on.
	 */
	protected abstract String getEntryentitykey();

	// endregion
}
