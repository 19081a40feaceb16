/*
 * Drives a supplier-side manual reconciliation form: on new data it queries reconciliation data
 * from scp_instock, once per billdate period, and fills the summary grid, while each group's
 * details go into the page cache through HandCheckUtil. Clicking summary rows copies those cached
 * details into the detail grid (fields suffixed 3) and totals them per receiving org in the org
 * grid; clicking an org row filters the details to that org. The tocheck button builds one
 * scp_check bill per selected summary group, locks the suppliers in an app cache, saves the bills,
 * writes confirmed quantities back to the source bills and reloads the form. The check object and
 * the write-back maps are instance state, so initData must build the check object before group
 * keys are read, and the entryentity1 pass must run before the write-back.
 */
package kd.scm.scp.formplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.CellStyle;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.constant.InitDataConstant;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.CheckStatusEnum;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BatchCheckUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicFormUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.LowTimer;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.check.CheckRelationUtil;
import kd.scm.common.util.check.HandCheckImpl;
import kd.scm.common.util.check.HandCheckUtil;
import kd.scm.common.util.check.Icheck;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.excel.ExcelDataEntity;
import kd.scm.common.util.excel.ExcelUtil;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;
import kd.scm.scp.formplugin.ext.ScpHandCheckSupportImpl;
import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 *
 * 手工对账
 *
 */
public class ScpHandCheckPlugin extends AbstractFormPlugin implements HyperLinkClickListener, RowClickEventListener {

	/**
	 * Receives the query and build timings that initData, getCheckPeriod, buildCheckSumData and
	 * addDetailData log at info level.
	 */
	private static final Log log = LogFactory.getLog(ScpHandCheckPlugin.class);

	private static final String ORG_ENTRY_KEY = "orgentry";
	/**
	 * Summary grid; each row is one reconciliation group identified by its groupkey value, and its
	 * fields carry no suffix (checkstatus, taxamount).
	 */
	private static final String CHECKSUM_ENTRY_KEY = "sumentryentity";

	private static final String SALES_ENTRY_SUFFIX = "2";
	/**
	 * Detail grid whose field keys all end in PUR_ENTRY_SUFFIX (billno3, groupkey3, checkstatus3),
	 * which is why detail field names are built as a base name plus this suffix throughout.
	 */
	private static final String PUR_ENTRY_KEY = "materialentryentity3";
	private static final String PUR_ENTRY_SUFFIX = "3";

	/**
	 * The groupkey of a summary row equals the groupkey3 of its detail rows and is also the key
	 * under which HandCheckUtil caches that group's details in the page cache.
	 */
	private static final String GROUPKEY = "groupkey";
	/**
	 * Custom show parameter; when it parses as true, getCheckPeriod splits the query into
	 * month-long billdate periods instead of using startdate and enddate.
	 */
	private static final String BYCHECKDATE = "bycheckdate";

	/**
	 * Application cache shared by every form instance: lockedData writes
	 * '<supplierId>_scm_handcheck' to mark a supplier as being billed, and clearLockedData removes
	 * the flag again.
	 */
	private IAppCache cache = AppCache.get("scm_handchecklock");

	/**
	 * Passed to DateUtil.getPreviousNatureMonthDate to get the cut-off date that both the month
	 * periods of getCheckPeriod and the header end-date text start from.
	 */
	private static final int PERIOD = 27;

	/**
	 * Routes toolbar clicks, the two tip labels, hyperlinks on the detail and summary grids and
	 * row clicks on the summary and org grids to this plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		/**
		 * 工具栏按钮
		 */
		this.addItemClickListeners("toolbarap");

		this.addClickListeners("lbl_closereimburtips", "lbl_showreimburtips");

		IFormView view = this.getView();
		EntryGrid purSumGrid = view.getControl(PUR_ENTRY_KEY);
		purSumGrid.addHyperClickListener(this);

		EntryGrid headGrid = this.getView().getControl(CHECKSUM_ENTRY_KEY);
		headGrid.addRowClickListener(this);
		headGrid.addHyperClickListener(this);
		// Every rebind of the summary grid empties the org and detail grids and drops the org
		// filter flag, so the detail grid never keeps rows from an earlier selection; status
		// colours are reapplied with an empty suffix because summary fields have none.
		headGrid.addDataBindListener(new EntryGridBindDataListener() {
			@Override
			public void entryGridBindData(EntryGridBindDataEvent e) {
				EntryGridBindDataListener.super.entryGridBindData(e);
				EntryGrid grid = (EntryGrid) e.getSource();
				IDataModel model = grid.getModel();
				isSelected = false;
				model.deleteEntryData(ORG_ENTRY_KEY);
				model.deleteEntryData(PUR_ENTRY_KEY);
				setStatusColumnFontColor(CHECKSUM_ENTRY_KEY, "");
			}
		});

		EntryGrid orgGrid = this.getView().getControl(ORG_ENTRY_KEY);
		orgGrid.addRowClickListener(this);

	}

	/**
	 * Dispatches toolbar buttons by item key; recheck only asks for confirmation here, and the
	 * reopen itself happens in confirmCallBack under the callback id recheck.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String clickKey = evt.getItemKey();
		// An empty item key returns before super.itemClick is reached.
		if (clickKey.length() == 0)
			return;
		switch (clickKey) {
		case "recheck":
			// Reopening closes this page, so the user must answer Yes before confirmCallBack acts.
			this.getView().showConfirm(ResManager.loadKDString("重新对账会关闭当前页面，是否重新对账？", "ScpHandCheckPlugin_0", "scm-scp-formplugin", new Object[0]),
					MessageBoxOptions.YesNo, new ConfirmCallBackListener("recheck"));
			break;
		case "tocheck":
			createCheckBill();
			break;
		case "export":
			export();
			break;
		// Refresh reruns the full query and rebuild, then pushes the whole model to the client.
		case "barrefresh":
			initData();
			this.getView().updateView();
			break;
		}

		super.itemClick(evt);
	}

	/**
	 * 导出对账单
	 */
	protected void export() {
		// Only rows currently loaded in the detail grid are exported, so nothing can be exported
		// until at least one summary row has been clicked.
		int rowCount = this.getModel().getEntryRowCount(PUR_ENTRY_KEY);
		if (rowCount <= 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的数据。", "ScpHandCheckPlugin_13", "scm-scp-formplugin", new Object[0]));
			return;
		}
		IFormView view = this.getView();
		// Supplier and currency are not detail fields; they are taken from the selected summary
		// rows and keyed by groupkey so each detail row can find them through its groupkey3.
		List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
		// 获取选中的对账汇总数据中的供应商和币别
		Map<String, String> supplierMap = new HashMap<>(selectedRows.size());
		Map<String, String> currMap = new HashMap<>(selectedRows.size());
		for (DynamicObject selectRow : selectedRows) {
			String groupKey = selectRow.getString(GROUPKEY);
			DynamicObject supplier = selectRow.getDynamicObject("supplier");
			DynamicObject curr = selectRow.getDynamicObject("curr");
			// A summary row lacking supplier or currency gets no map entry, so its detail rows
			// receive a null value in those two cells.
			if(null != supplier && null != curr) {
				supplierMap.put(groupKey, supplier.getString("name"));
				currMap.put(groupKey, curr.getString("name"));
			}
		}
		// The order matters: setColumn fixes the column keys that both the header and the body
		// read, and the header must exist before body rows are placed below it.
		try {
			ExcelDataEntity excelDataEntity = new ExcelDataEntity();
			excelDataEntity.createSheet();
			excelDataEntity.setFileName(ResManager.loadKDString("对账明细.xlsx", "ScpHandCheckPlugin_14", "scm-scp-formplugin", new Object[0]));
			setColumn(excelDataEntity);
			setExcelHeader(excelDataEntity);
			setEexclBody(excelDataEntity,supplierMap,currMap);
			ExcelUtil.exportExcel(view, excelDataEntity);
		} catch (IOException e) {
			// Only IOException is caught and reported; any other exception from the export
			// propagates to the caller.
			log.warn(e);
			this.getView().showMessage(ResManager.loadKDString("导出失败。","ScpHandCheckPlugin_15", "scm-scp-formplugin", new Object[0]));
		}
	}

	/**
	 * 将需要导出的单据体字段放进eccelEntity对象
	 * @param excelDataEntity
	 */
	protected void setColumn(ExcelDataEntity excelDataEntity) {
		// Column keys of the detail entry come from the scp_handcheck metadata; supplier and curr
		// are appended, so they are always the last two columns.
		List<String> columnList = MetaDataUtil.getColumnKey("scp_handcheck", PUR_ENTRY_KEY);
		columnList.add("supplier");
		columnList.add("curr");
		excelDataEntity.setColumnKeyList(columnList);
	}

	/**
	 * 设置导出excel的表头
	 * @param excelDataEntity
	 * @throws IOException
	 */
	protected void setExcelHeader(ExcelDataEntity excelDataEntity) throws IOException {
		// Titles are produced in column-key order by getColumnTitle.
		List<String> columnTitle = getColumnTitle(excelDataEntity.getColumnKeyList());
		excelDataEntity.setExcelHeader(columnTitle);
	}

	/**
	 * 通过字段key获取字段的显示名
	 * @param columnList
	 * @return
	 */
	private List<String> getColumnTitle(List<String> columnList) {
		// A key found as a model property uses its display name; the listed keys get fixed
		// localized titles; a key that is neither adds no title.
		List<String> columnTitleList = new ArrayList<>();
		IDataModel model = this.getModel();
		for(String column : columnList) {
			// findProperty on the form's entity type also finds detail-entry fields such as
			// taxamount3.
			Object pro = model.getDataEntityType().findProperty(column);
			if(pro != null) {
				columnTitleList.add(((DynamicProperty)pro).getDisplayName().toString());
			} else if ("supplier".equals(column)){
				columnTitleList.add(ResManager.loadKDString("供应商", "ScpHandCheckPlugin_16", "scm-scp-formplugin", new Object[0]));
			} else if ("curr".equals(column)){
				columnTitleList.add(ResManager.loadKDString("币别", "ScpHandCheckPlugin_17", "scm-scp-formplugin", new Object[0]));
			} else if("materialname3".equals(column)) {
				columnTitleList.add(ResManager.loadKDString("物料名称", "ScpHandCheckPlugin_18", "scm-scp-formplugin", new Object[0]));
			} else if("materialmodel3".equals(column)) {
				columnTitleList.add(ResManager.loadKDString("规格型号", "ScpHandCheckPlugin_19", "scm-scp-formplugin", new Object[0]));
			} else if("basedatapropfield3".equals(column)) {
				columnTitleList.add(ResManager.loadKDString("商品名称", "ScpHandCheckPlugin_20", "scm-scp-formplugin", new Object[0]));
			} else if("basedatapropfield1121".equals(column)) {
				columnTitleList.add(ResManager.loadKDString("商品规格型号", "ScpHandCheckPlugin_21", "scm-scp-formplugin", new Object[0]));
			}
		}
		return columnTitleList;
	}

	/**
	 * 将需要导出的值放入表格
	 * @param excelDataEntity
	 * @param supplierMap
	 * @param currMap
	 * @throws IOException
	 */
	private void setEexclBody(ExcelDataEntity excelDataEntity,Map<String, String> supplierMap,Map<String, String> currMap) throws IOException {
		// Excel row i+1 holds detail row i because row 0 holds the header written by
		// setExcelHeader.
		int rowCount = this.getModel().getEntryRowCount(PUR_ENTRY_KEY);
		List<String> columnKeyList = excelDataEntity.getColumnKeyList();
		for(int i = 0; i < rowCount; i++) {
			List<String> rowData = getRowDataByIndex(columnKeyList,i,supplierMap,currMap);
			// Sheet index 0 is the one sheet created in export.
			excelDataEntity.createRow(0,i+1);
			excelDataEntity.setRowValue(0,rowData,i+1);
		}
	}

	/**
	 * 获取行中各字段对应的值,需要根据字段对应的字段类型进行处理
	 * @param columnKeyList、i、supplierMap、currMap
	 * @return
	 */
	private List<String> getRowDataByIndex(List<String> columnKeyList,int i,Map<String, String> supplierMap,Map<String, String> currMap) {
		// 根据循环的当前行下标获取当前行的值
		List<String> rowData = new ArrayList<>();
		// Builds one Excel row from detail row i, one string per column key in key order.
		DynamicObject dyObj = this.getModel().getEntryRowEntity(PUR_ENTRY_KEY, i);
		// 将值放进数组中
		for(String column : columnKeyList) {
			// cells remembers the size before this column so the check after the switch can tell
			// whether the column added a value.
			int cells = rowData.size();
			// 1.单据体的汇总数据中获取供应商、币别的值,对于供应商、币别的值
			// 因为值不是单据体的字段，所以需要根据分录中的分组groupKey在汇总数据中进行匹配
			switch (column) {
			// supplier and curr values come from the maps built in export, looked up by the row's
			// groupkey3.
			case "supplier":
				String supplier = supplierMap.get(dyObj.getString("groupkey3"));
				rowData.add(supplier);
				break;
			case "curr":
				String curr = currMap.get(dyObj.getString("groupkey3"));
				rowData.add(curr);
				break;
			// 2.获取对账状态数据,因为对账状态是枚举值，所以需要单独去获取name
			case "checkstatus3":
				// checkstatus3 holds the enum value; fromVal maps it to its constant, whose
				// display name is exported instead of the raw code.
				String checkStatus = CheckStatusEnum.NODIFFERENCE.fromVal(dyObj.getString("checkstatus3")).getName();
				rowData.add(checkStatus);
				break;
			// 3.获取物料字段的值，因为取出的是物料对象，需要单独取出物料code
			case "material3":
				// material3, materialname3 and materialmodel3 all read the material3 base-data
				// object, taking number, name and modelnum respectively; the goods columns do the
				// same with goods3 and number, name and model.
				Object material = dyObj.get("material3");
				if (null != material && material instanceof DynamicObject) {
					rowData.add(((DynamicObject) material).getString("number"));
				}
				break;
			// 4.获取物料字段的值，因为取出的是物料对象，需要单独取出物料名称
			case "materialname3":
				Object material3 = dyObj.get("material3");
				if (null != material3 && material3 instanceof DynamicObject) {
					rowData.add(((DynamicObject) material3).getString("name"));
				}
				break;
			// 5.获取物料字段的值，因为取出的是物料对象，需要单独取出物料型号
			case "materialmodel3":
				Object material2 = dyObj.get("material3");
				if (null != material2 && material2 instanceof DynamicObject) {
					rowData.add(((DynamicObject) material2).getString("modelnum"));
				}
				break;
			// 6.获取商品字段的值，因为取出的是商品对象，需要单独取出商品编号
			case "goods3":
				Object goods3 = dyObj.get("goods3");
				if (null != goods3 && goods3 instanceof DynamicObject) {
					rowData.add(((DynamicObject) goods3).getString("number"));
				}
				break;
			// 7.获取商品字段的值，因为取出的是商品对象，需要单独取出商品名称
			case "basedatapropfield3":
				Object goods = dyObj.get("goods3");
				if (null != goods && goods instanceof DynamicObject) {
					rowData.add(((DynamicObject) goods).getString("name"));
				}
				break;
			// 8.获取商品字段的值，因为取出的是商品对象，需要单独取出商品型号
			case "basedatapropfield1121":
				Object good = dyObj.get("goods3");
				if (null != good && good instanceof DynamicObject) {
					rowData.add(((DynamicObject) good).getString("model"));
				}
				break;
			// 9.其他字段的值，按字段类型转换后放进数组
			default:
				// Fallback conversion: null becomes empty, base data becomes its configured name
				// property or else name, zero decimals become empty, dates become yyyy-MM-dd,
				// booleans become localized yes or no, and anything else is written with
				// String.valueOf.
				Object columnVal = dyObj.get(column);
				Object val = "";
				if (columnVal == null) {
					val = "";
				} else if (null != columnVal && columnVal instanceof DynamicObject) {
					DynamicObject dy = (DynamicObject) columnVal;
					IDataEntityType dataEntityType = dy.getDataEntityType();
					// A dynamic object that is not base data has no configured name property, so
					// its name field is used directly.
					if (!(dataEntityType instanceof BasedataEntityType)) {
						val = ((DynamicObject) columnVal).get("name");
			        }
					if (dataEntityType instanceof BasedataEntityType) {
						BasedataEntityType dataEntityTypeBd = (BasedataEntityType) dataEntityType;
						String nameProperty = dataEntityTypeBd.getNameProperty();
						if (StringUtils.isNotBlank(nameProperty)) {
							val = ((DynamicObject) columnVal).getString(nameProperty);
						} else {
			                val = ((DynamicObject) columnVal).get("name");
			            }
			        }
				} else if (columnVal instanceof BigDecimal) {
					// compareTo ignores scale, so 0.00 and 0 both count as zero and export as an
					// empty cell, while 12.50 is written as is.
					if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
						val = "";
			        } else {
			            val = columnVal;
			        }
			    } else if (columnVal instanceof java.util.Date) {
			    	// Dates are written as day strings; the time part is dropped.
			    	val = DateUtil.date2str((java.util.Date) columnVal, "yyyy-MM-dd");
			    } else if (columnVal instanceof Boolean) {
					val = ((boolean) columnVal) ? ResManager.loadKDString("是", "PurHandCheckPlugin_10", "scm-pur-formplugin",
							new Object[0]) : ResManager.loadKDString("否", "PurHandCheckPlugin_11", "scm-pur-formplugin", new Object[0]);
				} else {
					val = columnVal;
				}
				rowData.add(String.valueOf(val));
				break;
			}
			if (rowData.size() == cells) {
				// an empty base-data field still takes its cell, so the later values stay under their columns
				rowData.add("");
			}
		}
		return rowData;
	}

	/**
	 * 打开对账中心
	 */
	public void openCheckCenter() {
		// The current form's custom params are passed on, so the check center reopens with the
		// same filters; its close callback uses the id comfirmaction.
		FormShowParameter formParamter = this.getView().getFormShowParameter();
		Map<String, Object> customerParam = formParamter.getCustomParams();
		FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("scp_checkcenter", customerParam, new CloseCallBack(this, "comfirmaction"),
				ShowType.MainNewTabPage);
		this.getView().showForm(param);
	}

	/**
	 * A new form instance loads its data at once from the custom params it was opened with.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		this.initData();
	}

	/**
	 * Loads all reconciliation data: computes the billdate periods, queries scp_instock once per
	 * period through the check object, enriches the details and hands everything to
	 * buildCheckSumData, which fills the grids and the page cache.
	 */
	private void initData() {
		List<DynamicObject> sumList = new ArrayList<>();

		List<DynamicObject> purDetailList = new ArrayList<>();
		List<DynamicObject> saleDetailList = new ArrayList<>();
		Map<String, Map<String, Object>> periodMap = getCheckPeriod();
		Map<String, Map<String, Object>> params = new HashMap<>(2);
		String jointchanneldata = getJointChannelId();
		IPageCache pageCache = this.getPageCache();
		// The showmatched custom param is copied into the page cache as a string, defaulting to
		// "false", so it can be read later from the cache.
		Object showMatched = this.getView().getFormShowParameter().getCustomParams().get("showmatched");
		if(showMatched != null) {
			pageCache.put("showmatched", String.valueOf(showMatched));
		} else {
			pageCache.put("showmatched", String.valueOf(false));
		}
		long startTime = System.currentTimeMillis();
		// params is reused for every period; only billdate changes, and buildCondition merges it
		// over the base filters, so each period runs the same query with different date bounds.
		for (Map.Entry<String, Map<String, Object>> period : periodMap.entrySet()) {
			params.clear();
			// 根据单据日期进行过滤
			params.put("billdate", period.getValue());

			// getCheck(true) builds a fresh HandCheckImpl with the extension fields and groups on
			// every call, and getCheckGroups later reuses that object. The result map carries the
			// summary rows under sum and the detail rows under detail.
			Map<String, Object> purMap = getCheck(true).getData("scp_instock", buildCondition(params, "scp_instock"),
					String.valueOf(jointchanneldata));
			DynamicObjectCollection purCheckSum = (DynamicObjectCollection) purMap.get("sum");
			// A period's details are collected only when it returned summary rows, so details
			// never appear without a summary.
			if (null != purCheckSum && purCheckSum.size() > 0) {
				sumList.addAll(purCheckSum);
				DynamicObjectCollection purDetail = (DynamicObjectCollection) purMap.get("detail");
				purDetailList.addAll(purDetail);
			}
		}

		// Matched quantities and business direction are filled in on the details before
		// buildCheckSumData caches them.
		ScpAvailableStockBasicQtyHelper.assembleDetailmatchQty(purDetailList);
		ScpAvailableStockBasicQtyHelper.assembleDetailBusinessDirect(purDetailList);

		long endTime = System.currentTimeMillis();
		log.info("initData查询对账数据时长：" + (endTime - startTime));

		// saleDetailList is passed as created, empty; only purchase-side details are collected
		// here.
		buildCheckSumData(sumList, purDetailList, saleDetailList, CHECKSUM_ENTRY_KEY);
	}

	/**
	 * 获取对账数据通道ID
	 * @return
	 */
	private String getJointChannelId() {
		// Uses the jointchanneldata custom param when present, otherwise the default channel id,
		// returned as a string.
		Object jointchanneldata = this.getView().getFormShowParameter().getCustomParams().get("jointchanneldata");
		if(jointchanneldata == null) {
			jointchanneldata = SystemJointChannelHelper.getDefaultJointChannelId();
		}
		return String.valueOf(jointchanneldata);
	}

	/**
	 * Returns billdate conditions keyed "0", "1" and so on, each mapping an operator ("<=" or
	 * ">=") to a date; initData issues one query per entry.
	 */
	private Map<String, Map<String, Object>> getCheckPeriod() {
		long startTime = System.currentTimeMillis();
		Map<String, Map<String, Object>> periodMap = new HashMap<>();
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object byCheckDate = params.get(BYCHECKDATE);
		// Month mode: starting from the cut-off date, each period covers from DateUtil's
		// previous-month date up to nowDate, stepping back one month until nowDate no longer lies
		// after the earliest open instock billdate. For example, an earliest bill between two and
		// three months before the cut-off yields periods 0, 1 and 2.
		if (null != byCheckDate && Boolean.parseBoolean(byCheckDate.toString())) {
			Date earlyDate = getEarlyDate();
			Date nowDate = DateUtil.getPreviousNatureMonthDate(PERIOD);
			if (null != earlyDate) {
				int index = 0;
				// If no open instock bill exists, earlyDate is null, the map stays empty, initData
				// runs no query and the form reports no data.
				while (nowDate.compareTo(earlyDate) > 0) {
					Map<String, Object> datetoMap = new HashMap<>(2);
					datetoMap.put("<=", nowDate);
					datetoMap.put(">=", DateUtil.getDefaultPreviousMonthDate(nowDate));
					nowDate = DateUtil.addMonth(nowDate, -1);
					periodMap.put(String.valueOf(index), datetoMap);
					index++;
				}
			}
		} else {
			// Range mode: a single period "0" from startdate and enddate, both parsed as
			// yyyy-MM-dd HH:mm:ss; a missing bound leaves its operator out, so with neither param
			// billdate is not limited at all.
			Object dateto = params.get("enddate");
			String pattern = "yyyy-MM-dd HH:mm:ss";
			Map<String, Object> datetoMap = new HashMap<>(2);
			if (null != dateto) {
				datetoMap.put("<=", DateUtil.string2date(dateto.toString(), pattern));
			}
			Object datefrom = params.get("startdate");
			if (null != datefrom) {
				datetoMap.put(">=", DateUtil.string2date(datefrom.toString(), pattern));
			}
			// The range is always stored under "0", even when it holds no bounds.
			periodMap.put("0", datetoMap);
		}
		long endTime = System.currentTimeMillis();
		log.info("getPeriod 执行时长：" + (endTime - startTime));
		return periodMap;
	}

	/**
	 * Finds the earliest billdate among scp_instock bills that pass the base filters, or null when
	 * none does.
	 */
	private Date getEarlyDate() {
		String selectFields = "id,billno,billdate";
		String orderBys = "billdate";
		// Sorting by billdate ascending puts the earliest bill at index 0.
		DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection("scp_instock", selectFields, buildCondition("scp_instock"),
				orderBys, 1);
		Date earlyDate = null;
		if (null != cols && cols.size() > 0) {
			earlyDate = (Date) cols.get(0).get("billdate");
		}
		return earlyDate;
	}

	/**
	 * Builds the base filters for the entity and then overlays the given conditions, so a period's
	 * billdate entry replaces any billdate key already present.
	 */
	private Map<String, Map<String, Object>> buildCondition(Map<String, Map<String, Object>> params, String entityKey) {
		Map<String, Map<String, Object>> filterMap = new HashMap<>();
		filterMap = buildCondition(entityKey);
		// putAll runs after the base map is built, so the passed params win on duplicate keys.
		filterMap.putAll(params);
		return filterMap;
	}

	/**
	 * Builds a filter map keyed by field path, whose inner map goes from operator to value; the
	 * vmisettle entry instead carries a prepared QFilter under the key qfilter.
	 */
	private Map<String, Map<String, Object>> buildCondition(String entityKey) {
		Map<String, Map<String, Object>> filterMap = new HashMap<>();
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		String settleorgKey = null;
		String supplierKey = null;
		// 采购增加是否对账条件
		if (entityKey.equals("pur_return") || entityKey.equals("pur_instock") || entityKey.equals("scp_instock")
				|| entityKey.equals("scp_return")|| entityKey.equals("pur_receipt") || entityKey.equals("scp_receipt")) {
			// For the receipt, instock and return entities, only entries not yet checked or
			// invoiced are queried.
			Map<String, Object> isCheckInvoiceMap = new HashMap<>(1);
			isCheckInvoiceMap.put("=", Boolean.FALSE);
			filterMap.put("materialentry.ischeckorinvoice", isCheckInvoiceMap);
		}
		// 入库单过滤核销标识为1的单据
		if ("scp_instock".equals(entityKey)) {
			// For scp_instock, bills with writeoffflag "1" are left out, and settle org and
			// supplier are filtered on the entry-level settle org and settlement supplier.
			Map<String, Object> isNotWriteOffMap = new HashMap<>(1);
			isNotWriteOffMap.put("!=", "1");
			filterMap.put("writeoffflag", isNotWriteOffMap);
			settleorgKey = "materialentry.entrysettleorg";
			supplierKey = "materialentry.settlesup";
		} else if ("scp_saloutstock".equals(entityKey)) {
			// For scp_saloutstock, supplier is the header field and entries with checkstatus B are
			// left out.
			settleorgKey = "materialentry.entrysettleorg";
			supplierKey = "supplier";
			Map<String, Object> entryCheckStatusMap = new HashMap<>(1);
			entryCheckStatusMap.put("!=", "B");
			filterMap.put("materialentry.checkstatus", entryCheckStatusMap);
		}

		// 只引入累计对账数量不大于0的分录
		Map<String, Object> qtyMap = new HashMap<>(1);
		// Only entries whose accumulated checked quantity is zero or below are queried.
		qtyMap.put("<=", BigDecimal.ZERO);
		filterMap.put("materialentry.sumcheckqty", qtyMap);

		// A supplier param is a comma-separated id list, trimmed, parsed and deduplicated, so
		// "101, 102,101" becomes the two ids 101 and 102; a non-numeric part throws
		// NumberFormatException.
		String supplierscope = (String) params.get("supplier");
		if (null != supplierscope && !supplierscope.isEmpty()) {
			Map<String, Object> supplierMap = new HashMap<>(1);
			supplierMap.put("in", Arrays.stream(supplierscope.split(","))
					.map(s -> Long.parseLong(s.trim()))
					.collect(Collectors.toSet()).toArray());
			filterMap.put(supplierKey, supplierMap);
		} else {
			// Without a supplier param, the query is limited to the suppliers bound to the current
			// user's business partner.
			List<Long> supplierList = BizPartnerUtil.getSupplierByUserOfBizPartner();
			Map<String, Object> supplierMap = new HashMap<>(1);
			supplierMap.put("in", supplierList);
			filterMap.put(supplierKey, supplierMap);
		}
		// A non-empty settleorg param limits the settle org to those ids; otherwise the check
		// below falls back to the orgs the user may settle for.
		Object org = params.get("settleorg");
		if (null != org) {
			String settleorgscope = (String) org;
			if (null != settleorgscope && !settleorgscope.isEmpty()) {
				Map<String, Object> settleOrgScopeMap = new HashMap<>(1);
				settleOrgScopeMap.put("in", Arrays.stream(settleorgscope.split(",")).map(s -> Long.parseLong(s.trim()))
						.collect(Collectors.toSet()).toArray());
				filterMap.put(settleorgKey, settleOrgScopeMap);
			}
		}
		// Runs for a missing or empty settleorg param alike, because in both cases no settle org
		// key was put.
		if (!filterMap.containsKey(settleorgKey)) {
			List<Long> permissionOrgs = OrgUtil.getHasSettlePermissionOrgs(entityKey);
			Map<String, Object> orgsMap = new HashMap<>(1);
			orgsMap.put("in", permissionOrgs);
			filterMap.put(settleorgKey, orgsMap);
		}

		// rcvorg limits the header org field the same way, with the user's permitted orgs as the
		// fallback.
		Object recorg = params.get("rcvorg");
		if (null != recorg) {
			String rcvOrgscope = (String) recorg;
			if (null != rcvOrgscope && !rcvOrgscope.isEmpty()) {
				Map<String, Object> rcvOrgScopeMap = new HashMap<>(1);
				rcvOrgScopeMap.put("in", Arrays.stream(rcvOrgscope.split(",")).map(s -> Long.parseLong(s.trim()))
						.collect(Collectors.toSet()).toArray());
				filterMap.put("org", rcvOrgScopeMap);
			}
		}

		if (!filterMap.containsKey("org")) {
			List<Long> permissionOrgs = OrgUtil.getUserHasPermissionOrgs(entityKey);
			Map<String, Object> orgsMap = new HashMap<>(1);
			orgsMap.put("in", permissionOrgs);
			filterMap.put("org", orgsMap);
		}

		// A material group list is expanded to the material ids in those groups, and entries are
		// filtered on those.
		String materielGroup = (String) params.get("materialgroup");
		if (null != materielGroup && !materielGroup.isEmpty()) {
			Map<String, Object> materialMap = new HashMap<>(1);
			materialMap.put("in", MaterialUtil.getMaterialByGroup(Arrays.stream(materielGroup.split(","))
					.map(s -> Long.parseLong(s.trim())).collect(Collectors.toSet()).toArray()));
			filterMap.put("materialentry.material", materialMap);
		}

		// Only audited bills are reconciled.
		Map<String, Object> statusMap = new HashMap<>(1);
		statusMap.put("=", BillStatusEnum.AUDIT.getVal());
		filterMap.put("billstatus", statusMap);

		/**
		 *  排除中寄和委寄业务类型中的VMI结算为否的单据
		 */
		Map<String, Object> vmiMap = new HashMap<>(1);
		// Keeps bills whose business type is neither of the two VMI types, plus bills of those
		// types whose vmisettle is "1".
		Set<Long> biztypeSet = new HashSet<>(2);
		biztypeSet.add(InitDataConstant.BUSINESSTYPE_REVMI_ID);
		biztypeSet.add(InitDataConstant.BUSINESSTYPE_VMI_ID);
		QFilter qfilter = new QFilter("businesstype", "not in", biztypeSet);
		QFilter vmisettleFilter = new QFilter("businesstype", "in", biztypeSet).and(new QFilter("vmisettle", "=", "1"));
		qfilter.or(vmisettleFilter);
		vmiMap.put("qfilter", qfilter);
		filterMap.put("vmisettle",vmiMap);

		// 供应链扩展过滤
		List<IScpHandCheckSupport> handCheckPlugins = getExtendPlugin();
		// Extension plugins are applied last, so a field key they return replaces the base filter
		// for that field.
		if(handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
			handCheckPlugins.forEach(t -> {
				Map<String, Map<String, Object>> tempParams = t.getFilterMap(params, entityKey);
				if(tempParams != null && !tempParams.isEmpty()) {
					filterMap.putAll(tempParams);
				}
			});
		}
		return filterMap;
	}

	/**
	 * 构造汇总和明细数据
	 *
	 * @param sumList
	 * @param purDetailList
	 * @param saleDetailList
	 * @param entryKey
	 */
	private void buildCheckSumData(List<DynamicObject> sumList, List<DynamicObject> purDetailList, List<DynamicObject> saleDetailList,
			String entryKey) {
		// Fills the summary grid row by row, caches the details per group, fills the detail and
		// header totals, then sets colours and selection; with no rows or too many rows it stops
		// early.
		LowTimer timer = new LowTimer();
		buildHeadEndDate();
		IFormView view = this.getView();
		// No summary data clears every grid and total before showing the error notification.
		if (null == sumList || sumList.size() == 0) {
			clearData();
			view.updateView();
			view.showErrorNotification(ResManager.loadKDString("对不起，暂无相关数据。", "ScpHandCheckPlugin_1", "scm-scp-formplugin", new Object[0]));
			return;
		}

		// 对账汇总数据超过最大行数，禁止对账
		Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxchecksumdata");
		// When the row limit configured on scp_check is exceeded, the method stops after the tip
		// and the grids keep their previous contents.
		if (sumList.size() > maxCheckRow) {
			this.getView().showTipNotification(MessageFormat
					.format(ResManager.loadKDString("对账汇总数据超过{0}行，请缩小过滤范围重新对账。", "ScpHandCheckPlugin_23", "scm-pur-formplugin", new Object[0]), maxCheckRow));
			return;
		}

		// Read from the check object that initData built with getCheck(true), so the group keys
		// follow any extension groups.
		String[] groupBys = getCheckGroups();
		IDataModel model = this.getModel();
		model.deleteEntryData(ORG_ENTRY_KEY);
		int i = 0;
		String purSumGroupKey = null;
		model.deleteEntryData(entryKey);
		EntryGrid entryGrid = view.getControl(entryKey);
		List<String> properties = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());
		// The summary grid is filled by index i, which matches the new row because the entry was
		// emptied just before.
		for (DynamicObject dynamicObject : sumList) {
			model.createNewEntryRow(entryKey);
			// Each new summary row is selected, so all summary rows end up selected.
			entryGrid.selectRows(i);
			Map<String, Object> purCheckMap = DynamicObjectUtil.plainObject2Map(dynamicObject);
			// A row that cannot be turned into a map ends the whole build, leaving the rows filled
			// so far and skipping details and totals.
			if (null == purCheckMap) {
				return;
			}
			purSumGroupKey = this.getGroupKey(dynamicObject, groupBys);
			for (Map.Entry<String, Object> entry : purCheckMap.entrySet()) {
				// Only keys that are fields of the summary entry are copied; other keys of the
				// query result are ignored.
				if (properties.contains(entry.getKey())) {
					model.setValue(entry.getKey(), entry.getValue(), i);
				}
			}
			Object checkPeriod = purCheckMap.get("checkperiod");
			if (null != checkPeriod) {
				// checkperiod holds dateto and datefrom joined by ":"; a value A:B sets dateto
				// from A and datefrom from B, and a value without ":" sets only dateto while
				// datefrom gets a null parse.
				Object[] checkDates = CommonUtil.str2objs(checkPeriod.toString(), ":");
				Object dateFrom = null;
				Object dateTo = null;
				// The second part is the lower bound, so the parts are swapped into from and to
				// here.
				if (checkDates.length > 1) {
					dateFrom = checkDates[1];
					dateTo = checkDates[0];
				} else {
					dateTo = checkDates[0];
				}
				model.setValue("datefrom", DateUtil.string2date((null == dateFrom ? null : dateFrom.toString()), "yyyy-MM-dd"), i);
				model.setValue("dateto", DateUtil.string2date((null == dateTo ? null : dateTo.toString()), "yyyy-MM-dd"), i);
			}

			// The group key links this summary row to its cached details and detail rows.
			model.setValue(GROUPKEY, purSumGroupKey, i);
			i++;
		}

		// Matching uses source-bill relations unless the unMatch custom param is present.
		boolean isMatch = isMatch();

		if (isMatch) {
			// 构造关联匹配数据
			List<String> entryIdList = DynamicObjectUtil.getProVal2List(purDetailList.toArray(new DynamicObject[0]), "entryid");
			DynamicObjectCollection relationDatas = CheckRelationUtil.getRelationData(entryIdList);
			log.info("构造关联匹配数据时长：" + timer.msValue());
			timer.reset();
			buildMatchData(purDetailList, relationDatas, PUR_ENTRY_SUFFIX);
			log.info("构造匹配数据时长1：" + timer.msValue());
			timer.reset();

		} else {
			// 不按关联关系匹配
			buildUnMatchData(purDetailList, PUR_ENTRY_SUFFIX);
			log.info("构造匹配数据时长2：" + timer.msValue());
			timer.reset();

		}

		// 填充匹配数据
		IPageCache pageCache = this.getPageCache();
		// Cached details of every group are written into the model; the totals below then read the
		// detail entry filled here.
		List<Map<String, Object>> allDetails = HandCheckUtil.getAllDetailCache(pageCache);
		HandCheckUtil.fillMatchData(model, allDetails, PUR_ENTRY_SUFFIX, true);
		// 差异数据，汇总差异金额
		if (isMatch) {
			buildDiffSumData();
		} else {
			setUndiffStatus(entryKey);
		}

		// 构造入库单、退货单的虚拟数据
		HandCheckUtil.buildVirtualData(allDetails, "scp_instock", PUR_ENTRY_SUFFIX);
		HandCheckUtil.buildVirtualData(allDetails, "scp_return", PUR_ENTRY_SUFFIX);
		// Header totals count all queried details, not only the ones shown.
		buildCheckSumData(purDetailList);

		// Colours the summary status column, then clears grid state on both grids and selects the
		// first summary row.
		setStatusColumnFontColor(entryKey, "");
		clearStatus(CHECKSUM_ENTRY_KEY);
		clearStatus(PUR_ENTRY_KEY);
		log.info("buildCheckData 构造数据执行时长：" + timer.msValue());
	}

	/**
	 * 构造匹配数据
	 *
	 * @param purDetailList
	 * @param relationDatas
	 * @param suffix
	 */
	protected void buildMatchData(List<DynamicObject> purDetailList, DynamicObjectCollection relationDatas, String suffix) {
		// Delegates to HandCheckUtil with this form's model, page cache and group keys; results
		// are cached per group key in the page cache.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		IPageCache pageCache = this.getPageCache();
		String[] groupKeys = getCheckGroups();
		HandCheckUtil.buildMatchData(model, pageCache, purDetailList, relationDatas, "materialentryentity3", groupKeys, suffix);
	}

	/**
	 * Shows the cut-off date in the header: the enddate param as given, or else the computed
	 * cut-off formatted as yyyy-MM-dd HH:mm:ss.
	 */
	private void buildHeadEndDate() {
		FormShowParameter params = this.getView().getFormShowParameter();
		String endDate = (String) params.getCustomParam("enddate");
		// getPreviousNatureMonthDate(PERIOD) is the same cut-off getCheckPeriod starts from in
		// month mode.
		if (null == endDate) {
			Date nowDate = DateUtil.getPreviousNatureMonthDate(PERIOD);
			endDate = DateUtil.date2str(nowDate, "yyyy-MM-dd HH:mm:ss");
		}
		this.getModel().setValue("enddatetext",
				MessageFormat.format(ResManager.loadKDString("对账截止日期：{0}", "ScpHandCheckPlugin_2", "scm-scp-formplugin", new Object[0]), endDate));
	}

	/**
	 * 构造对账汇总数据
	 *
	 * @param purDetail
	 */
	private void buildCheckSumData(List<DynamicObject> purDetail) {
		// Counts distinct bill numbers and sums taxamount over all details; for three details from
		// bills A, A and B with 10, 5 and 2, becheckedbill becomes 2 and sumamount 17. The set
		// capacity size/0.75 avoids rehashing.
		Set<String> billNoSet = new HashSet<>((int) (purDetail.size() / 0.75));
		BigDecimal sumTaxAmount = BigDecimal.ZERO;
		for (DynamicObject detail : purDetail) {
			billNoSet.add(detail.getString("billno"));
			sumTaxAmount = sumTaxAmount.add(detail.getBigDecimal("taxamount"));
		}

		IDataModel model = this.getModel();
		model.setValue("becheckedbill", billNoSet.size());
		model.setValue("sumamount", sumTaxAmount);
	}

	/**
	 * Reads the detail rows now in the model and skips rows without difference; the rest give the
	 * count of distinct bills and the sum of diffamt3.
	 */
	private void buildDiffSumData() {
		IDataModel model = this.getModel();
		Set<String> billNoSet = new HashSet<>();
		BigDecimal sumDiffTaxAmount = BigDecimal.ZERO;
		// This is the detail entry filled by HandCheckUtil.fillMatchData just before, not the row
		// set shown after a summary click.
		DynamicObjectCollection purDetailCols = model.getEntryEntity(PUR_ENTRY_KEY);
		for (DynamicObject purDetailCol : purDetailCols) {
			String checkStatus = purDetailCol.getString("checkstatus" + PUR_ENTRY_SUFFIX);
			if (CheckStatusEnum.NODIFFERENCE.getVal().equals(checkStatus)) {
				continue;
			}

			billNoSet.add(purDetailCol.getString("billno" + PUR_ENTRY_SUFFIX));
			sumDiffTaxAmount = sumDiffTaxAmount.add(purDetailCol.getBigDecimal("diffamt" + PUR_ENTRY_SUFFIX));
		}
		model.setValue("exceptionbill", billNoSet.size());
		model.setValue("sumdiffamount", sumDiffTaxAmount);
	}

	/**
	 * Rebuilds the org grid from the rows of entryKey: rows with no org in sumKey+suffix are
	 * skipped, and taxamount is summed per org id; entryRowClick passes the detail grid with
	 * invorg, so the totals are per receiving org.
	 */
	protected void buildLeftOrgData(String entryKey, String suffix, String sumKey) {
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.deleteEntryData(ORG_ENTRY_KEY);

		// Reads the rows now in the detail grid, so the totals follow the current summary
		// selection.
		DynamicObjectCollection checkSumCols = model.getEntryEntity(entryKey);
		Map<String, OrgSumInfo> orgSumMap = new HashMap<>();
		for (DynamicObject checkSumCol : checkSumCols) {
			DynamicObject settleOrg = checkSumCol.getDynamicObject(sumKey + suffix);
			if (null == settleOrg) {
				continue;
			}
			BigDecimal taxAmount = checkSumCol.getBigDecimal("taxamount" + suffix);

			// Keyed by the org's primary key as a string, so two rows pointing to the same org add
			// up.
			String orgId = settleOrg.getPkValue().toString();
			OrgSumInfo sumInfo = orgSumMap.get(orgId);
			if (null == sumInfo) {
				sumInfo = new OrgSumInfo();
				sumInfo.setOrg(settleOrg);
				sumInfo.setSumTaxAmount(taxAmount);
			} else {
				sumInfo.addSumTaxAmount(taxAmount);
			}
			orgSumMap.put(orgId, sumInfo);
		}
		// Org rows come out in HashMap iteration order, not in detail order.
		TableValueSetter ts = new TableValueSetter();
		int index = 0;
		for (Map.Entry<String, OrgSumInfo> data : orgSumMap.entrySet()) {
			ts.set("org", data.getValue().getOrg().getPkValue(), index);
			ts.set("orgsumamount", data.getValue().getSumTaxAmount(), index);
			index++;
		}
		model.batchCreateNewEntryRow(ORG_ENTRY_KEY, ts);
	}

	/**
	 * 设置对账状态字体颜色
	 *
	 * @param entryKey
	 * @param suffix
	 */
	protected void setStatusColumnFontColor(String entryKey, String suffix) {
		// Colours the status column of each row of entryKey: status "2" is red and every other
		// value, empty included, is green. Pass "" for the summary grid and "3" for the detail
		// grid.
		EntryGrid grid = this.getControl(entryKey);
		IDataModel model = this.getModel();
		DynamicObjectCollection col = model.getEntryEntity(entryKey);
		List<CellStyle> cellStyles = new ArrayList<>(col.size());
		int i = 0;
		for (DynamicObject rowEntity : col) {
			String checkStatus = rowEntity.getString("checkstatus" + suffix);
			String color = "#000000";
			// color is always reassigned by one of the two branches.
			if ("2".equals(checkStatus)) {
				color = "#ff0000";
			} else {
				color = "#00bf5f";
			}
			CellStyle cs = new CellStyle();
			cs.setForeColor(color);
			cs.setRow(i);
			cs.setFieldKey("checkstatus" + suffix);
			cellStyles.add(cs);
			i++;
		}
		grid.setCellStyle(cellStyles);
	}

	/**
	 * 回写来源单据用的确认数量、确认金额及按单据类型分组的分录、单据ID
	 */
	private Map<Long, BigDecimal> confirmQtyMap = new HashMap<>();
	/**
	 * Confirmed amount per source entry id, stored as an absolute value like the quantity.
	 */
	private Map<Long, BigDecimal> confirmAmtMap = new HashMap<>();
	/**
	 * Source entry ids grouped by source bill type (srcbilltype3); the key is the entity that
	 * writeBackSrcBill updates.
	 */
	private Map<String, List<Long>> billType_entryIdMap = new HashMap<>();
	/**
	 * Source bill ids per source bill type, one id added per entry, so a bill with several entries
	 * appears several times.
	 */
	private Map<String, List<Long>> billType_billIdMap = new HashMap<>();
	/**
	 * Ids of source bills that have an entry with negative confirmed quantity, each listed once.
	 */
	private List<Long> negativeBillIdList = new ArrayList<>(1024);

	/**
	 * Builds and saves one scp_check bill per selected summary row that has selected detail rows,
	 * then writes back to the source bills and order check data, reloads the form and opens the
	 * new bills.
	 */
	private void createCheckBill() {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		EntryGrid grid = view.getControl(CHECKSUM_ENTRY_KEY);
		// Uses the summary rows selected on the grid, then pairs them with the selected detail
		// rows by group key.
		int[] selectIndex = grid.getSelectRows();
		if (selectIndex.length == 0) {
			view.showMessage(ResManager.loadKDString("没有可以生成对账单的数据，请选择明细分录。", "ScpHandCheckPlugin_3", "scm-scp-formplugin", new Object[0]));
			return;
		}

		List<DynamicObject> selectRows = new ArrayList<>(selectIndex.length);
		for (int i = 0; i < selectIndex.length; i++) {
			selectRows.add(model.getEntryRowEntity(CHECKSUM_ENTRY_KEY, selectIndex[i]));
		}

		List<DynamicObject> checkDynamicList = new ArrayList<>(selectRows.size());
		// Detail rows selected in the detail grid; only these become bill entries.
		List<DynamicObject> purObjs = DynamicFormUtil.getSelectedData(view, model, PUR_ENTRY_KEY);

		Map<String, Object> verifyRowMessage = new HashMap<>(1024);
		// The extra per-row verification runs only for a joint channel of type self; otherwise the
		// map stays empty and the check below passes.
		if(SystemJointChannelHelper.hasSpecJointType(getJointChannelId(), "self")) {
			verifyRowMessage.putAll(HandCheckUtil.getVerifyRowMessage(purObjs, PUR_ENTRY_SUFFIX));
		}

		// The verification result carries succed as a boolean and message as the text to show.
		Object success = verifyRowMessage.get("succed");
		if(success != null && !(boolean)success) {
			this.getView().showMessage(verifyRowMessage.get("message").toString());
			return;
		}

		// isValideRow already shows its own message when it fails.
		if (!isValideRow(purObjs)) {
			return;
		}

		// Matched quantities on the selected details are updated before they are copied into bill
		// entries.
		ScpAvailableStockBasicQtyHelper.modifyDetailmatchQty(purObjs);
		// Groups the selected details by groupkey3 so each summary row can take only its own
		// details.
		Map<String, List<DynamicObject>> groupKey_purObjsMap = new HashMap<>((int) (purObjs.size() / 0.75));
		for (DynamicObject col : purObjs) {
			String groupKey = col.getString("groupkey" + PUR_ENTRY_SUFFIX);
			List<DynamicObject> purObjsList = groupKey_purObjsMap.get(groupKey);
			if (null == purObjsList) {
				purObjsList = new ArrayList<>();
			}
			purObjsList.add(col);
			groupKey_purObjsMap.put(groupKey, purObjsList);
		}

		Set<String> supplieridSet = new HashSet<>();
		List<IScpHandCheckSupport> handCheckPlugins = getExtendPlugin();
		// Summary rows with no selected details are skipped, so no empty bill is created.
		for (DynamicObject checkSum : selectRows) {
			if (null == checkSum) {
				continue;
			}

			// checkSum.get(GROUPKEY) must not be null here; every row built by buildCheckSumData
			// gets a group key.
			String checkGroupKey = checkSum.get(GROUPKEY).toString();
			List<DynamicObject> selectDetailObjs = groupKey_purObjsMap.get(checkGroupKey);
			if (null == selectDetailObjs || selectDetailObjs.size() == 0) {
				continue;
			}
			// The head copies summary values; the entryentity1 pass then overwrites the head
			// amounts with the sums of its entries.
			DynamicObject billObj = createCheckBillHead(checkSum);
			// The entryentity1 pass must run first: it fills the write-back maps read after saving
			// and runs the extension plugins; materialentry repeats the same details without them.
			createCheckBillEntryByEntryKey(billObj, selectDetailObjs, checkGroupKey, "entryentity1", handCheckPlugins);
			createCheckBillEntryByEntryKey(billObj, selectDetailObjs, checkGroupKey, "materialentry", null);
			billObj.getBigDecimal("sumtaxamount");
			checkDynamicList.add(billObj);
			// Only suppliers given as base-data objects are locked.
			if(checkSum.get("supplier") != null && checkSum.get("supplier") instanceof DynamicObject) {
				supplieridSet.add(((DynamicObject) checkSum.get("supplier")).getPkValue().toString());
			}
		}

		// When no bill was built, the same "nothing to generate" message as for an empty selection
		// is shown.
		if (checkDynamicList.size() > 0) {
			Set<String> sucessSupplieridSet = new HashSet<>();
			// The finally block releases every supplier flag this call set, whether saving
			// succeeded, failed or threw.
			try {
				// 锁定要生成对账单的供应商
				sucessSupplieridSet = lockedData(supplieridSet);
				/**
				 * 有供应商未能锁定时，提示有人正在操作
				 */
				if(sucessSupplieridSet.size() < supplieridSet.size()) {
					// If any supplier is already flagged, nothing is saved; the flags this call
					// did set are still removed in finally.
					view.showMessage(ResManager.loadKDString("所选择的单据有人正在生成对账单，请稍后刷新页面再重新生成。", "ScpHandCheckPlugin_10", "scm-scp-formplugin", new Object[0]));
					return;
				}
				// All bills are saved in one operation.
				OperationResult opResult = SaveServiceHelper.saveOperate("scp_check", checkDynamicList.toArray(new DynamicObject[0]), null);
				// A failed save shows the operation and validation messages and skips write-back,
				// order updates and the reload.
				if (null == opResult.getBillNos() || !opResult.isSuccess()) {
					this.getView().showMessage(ResManager.loadKDString("生成对账单失败", "ScpHandCheckPlugin_11", "scm-scp-formplugin", new Object[0]),
							opResult.getMessage() + ExceptionUtil.getErrorInfoDetails(opResult.getAllErrorOrValidateInfo()), MessageTypes.Default);
					return;
				}

				// Write-back runs once per source bill type, passing that type's bill ids and
				// entry ids together with the shared confirmed quantity and amount maps and the
				// negative-bill list.
				for (Map.Entry<String, List<Long>> billType : billType_entryIdMap.entrySet()) {
					String entityKey = billType.getKey();
					BatchCheckUtil.writeBackSrcBill(entityKey, billType_billIdMap.get(entityKey), billType.getValue(), confirmQtyMap, confirmAmtMap,
							"audit", negativeBillIdList);
				}

				// 更新订单对账界面数据
				updateOrderCheckData(checkDynamicList);

				// The saved bills are reloaded by their success ids to get their numbers for
				// openCheckPage.
				DynamicObject[] objs = BusinessDataServiceHelper.load("scp_check", "id,billno",
						new QFilter[] { new QFilter("id", "in", opResult.getSuccessPkIds()) });
				// The reload happens before the new bills open, so this form already reflects the
				// bills just generated.
				resetCheckData();
				openCheckPage(objs);
			} finally {
				// Only flags set by this call are removed, so another user's flag stays in place.
				clearLockedData(sucessSupplieridSet);
			}
		} else {
			view.showMessage(ResManager.loadKDString("没有可以生成对账单的数据，请选择明细分录。", "ScpHandCheckPlugin_3", "scm-scp-formplugin", new Object[0]));
		}
	}

	/**
	 * Remembers the group keys of the selected summary rows, reloads all data, then reselects the
	 * rows whose group key is still present and replays their row clicks so the detail grid loads
	 * again.
	 */
	private void resetCheckData() {
		EntryGrid SumGrid = this.getControl(CHECKSUM_ENTRY_KEY);
		Set<String> deleteMaterialGroup = new HashSet<>(1024);
		int[] selectRows = SumGrid.getSelectRows();
		for (int index = 0; index < selectRows.length; index++) {
			deleteMaterialGroup.add(this.getModel().getEntryRowEntity(CHECKSUM_ENTRY_KEY, selectRows[index]).getString(GROUPKEY));
		}
		// initData rebuilds the grids and the page cache, so row indexes from before are no longer
		// valid; that is why rows are matched by group key.
		initData();
		getView().updateView(CHECKSUM_ENTRY_KEY);
		SumGrid = this.getControl(CHECKSUM_ENTRY_KEY);
		DynamicObjectCollection checkSum = getModel().getEntryEntity(CHECKSUM_ENTRY_KEY);
		List<Integer> newSelectRows = new ArrayList<>(deleteMaterialGroup.size());
		// Groups that no longer come back from the query are simply not selected again.
		for (int indexRow = 0; indexRow < checkSum.size(); indexRow++) {
			if (deleteMaterialGroup.contains(checkSum.get(indexRow).getString("groupkey"))) {
				newSelectRows.add(indexRow);
			}
		}
		// Each entryRowClick reloads details for all rows selected so far, and the final
		// updateView shows the last result.
		for (int s : newSelectRows) {
			SumGrid.selectRows(s);
			SumGrid.entryRowClick(s);
		}
		getView().updateView(PUR_ENTRY_KEY);
	}

	/**
	 * Removes the hand-check flag only for the suppliers passed in, which are the ones lockedData
	 * reported as set.
	 */
	private void clearLockedData(Set<String> sucessSupplieridSet) {
		for(String supplierid : sucessSupplieridSet) {
			cache.remove(supplierid + "_scm_handcheck");
		}
	}

	/**
	 * 锁住数据
	 *
	 * @param supplieridSet
	 */
	protected Set<String> lockedData(Set<String> supplieridSet) {
		// Returns the suppliers this call managed to flag; the caller compares its size with the
		// request to tell whether any supplier is busy.
		Set<String> sucessSupplieridSet = new HashSet<>();
		for (String supplierid : supplieridSet) {
			// The distributed lock is named by the supplier id and only guards the check-and-set
			// of the cache flag below.
			DLock lock = DLock.create(supplierid).fastMode();
			if (lock == null) {
				continue;
			}
			// tryLock gets 50000 as its timeout; a supplier whose lock is not obtained is left out
			// of the result.
			boolean flag = lock.tryLock(50000);
			if (flag) {
				try {
					// The flag is set only when absent, so a second form trying the same supplier
					// finds it and leaves that supplier out until clearLockedData removes it.
					String isExist = cache.get(supplierid + "_scm_handcheck", String.class);
					if (isExist == null) {
						cache.put(supplierid + "_scm_handcheck", "isExist" + "_Flag");
						sucessSupplieridSet.add(supplierid);
					}
				} finally {
					if (lock != null)
						lock.unlock();
				}
			}
		}
		return sucessSupplieridSet;
	}

	/**
	 * 更新订单的对账界面数据
	 *
	 * @param checkDynamicList
	 */
	protected void updateOrderCheckData(List<DynamicObject> checkDynamicList) {
		// Collects the order numbers from the pobillno1 field of every new bill's entryentity1
		// entries.
		List<String> poBillNoList = DynamicObjectUtil.getProVal2List(checkDynamicList.toArray(new DynamicObject[0]), "entryentity1", "pobillno1");
		Map<String, Map<String, Object>> param = new HashMap<String, Map<String, Object>>(1);
		Map<String, Object> billNoMap = new HashMap<>();
		// An in-filter on billno selects the pur_ordercheck rows to refresh.
		billNoMap.put("in", poBillNoList);
		param.put("billno", billNoMap);
		// The order check records are refreshed first, then the related bills' check status is
		// updated by order number with the audit operation.
		OrderCheckUtil.updateOrderCheckentry("pur_ordercheck", param);

		// 根据订单更新关联单据的对账状态
		OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, "audit");
	}

	/**
	 * 校验所选明细是否可以生成对账单
	 *
	 * @param cols
	 * @return
	 */
	private boolean isValideRow(List<DynamicObject> cols) {
		// Rejects the selected details in this order: any source bill entry already invoiced, then
		// any row with a difference, then any row already billed or with a fully checked order
		// entry; a message is shown for the first failing rule.
		IFormView view = this.getView();
		int i = 0;
		List<Object> diffRows = new ArrayList<>(cols.size());
		List<String> inOrRcvEntryIds = new ArrayList<>(cols.size());
		List<String> poEntryPks = new ArrayList<>(cols.size());
		List<Object> haveCheck = new ArrayList<>(cols.size());
		// Collects the source entry ids and order entry ids used by the queries below; blank entry
		// ids are skipped.
		for (DynamicObject obj : cols) {
			String inOrRcvEntryId = obj.getString("entryid" + PUR_ENTRY_SUFFIX);
			if (StringUtils.isNotBlank(inOrRcvEntryId)) {
				inOrRcvEntryIds.add(inOrRcvEntryId);
			}
			String poentryid = obj.getString("poentryid" + PUR_ENTRY_SUFFIX);
			if(!poentryid.isEmpty()) {
				poEntryPks.add(poentryid);
			}
		}

		// 查询是否是最终对账状态
		Map<String, String> poEntryPkOfStatus = new HashMap<>(poEntryPks.size());
		// Maps each order entry id to its status in pur_ordercheck; the dataset is closed in
		// finally once read.
		DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pur_ordercheck","id,entryentity.poentryid poentryid,entryentity.status status",
				new QFilter[] {new QFilter("entryentity.poentryid", "in", poEntryPks)},
				"id");
		try{
			dataSet.forEach(row -> {
				poEntryPkOfStatus.put(row.getString("poentryid"), row.getString("status"));
			});
		}finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}

		// 检验是否已生成对账单
		List<String> existCheckBill = new ArrayList<>(1024);
		// Source entry ids already referenced by a pur_check entry count as already billed.
		dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"pur_check","id,materialentry.srcentryid srcentryid",
				new QFilter[] {new QFilter("materialentry.srcentryid", "in", inOrRcvEntryIds)}, "id");
		try{
			dataSet.forEach(row -> {
				existCheckBill.add(row.getString("srcentryid"));
			});
		}finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}

		// 判断对账状态
		for (DynamicObject obj : cols) {
			// Row numbers in the messages are 1-based positions in the selected list, since i is
			// raised before use; if the third selected row differs, 3 is reported.
			String checkStatus = obj.getString("checkstatus" + PUR_ENTRY_SUFFIX);
			String poentryid = obj.getString("poentryid" + PUR_ENTRY_SUFFIX);
			String orderCheckStatus = poEntryPkOfStatus.get(poentryid);
			// i is raised for every row, so numbering holds even for rows that are skipped by
			// continue.
			i++;
			// 订单分录最终状态是'已对账',就是生成过对账单，并且已对账
			if(orderCheckStatus != null && "D".equals(orderCheckStatus)) {
				haveCheck.add(i);
			}
			// Status "1" means no difference, the same value setUndiffStatus writes, so such rows
			// are not reported.
			if ("1".equals(checkStatus)) {
				continue;
			}
			diffRows.add(i);
		}

		// 检验出入库单单据分录的发票数量，不能大于0
		List<String> existRelateQtyBill = new ArrayList<>(1024);
		// Bill numbers of instock, return and receipt bills whose matching entries have an
		// invoiced quantity above zero are gathered into one list.
		dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"scp_instock","id,billno,materialentry.srcentryid srcentryid",
				new QFilter[] {new QFilter("materialentry.srcentryid", "in", inOrRcvEntryIds).and(new QFilter("materialentry.suminvoiceqty", ">", 0))},
				"id");
		try{
			dataSet.forEach(row -> {
				existRelateQtyBill.add(row.getString("billno"));
			});
		}finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}
		// Same invoiced-quantity check for return bills.
		dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"scp_return","id,billno,materialentry.srcentryid srcentryid",
				new QFilter[] {new QFilter("materialentry.srcentryid", "in", inOrRcvEntryIds).and(new QFilter("materialentry.suminvoiceqty", ">", 0))},
				"id");
		try{
			dataSet.forEach(row -> {
				existRelateQtyBill.add(row.getString("billno"));
			});
		}finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}
		dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
				"scp_receipt","id,billno,materialentry.srcentryid srcentryid",
				new QFilter[] {new QFilter("materialentry.srcentryid", "in", inOrRcvEntryIds).and(new QFilter("materialentry.suminvoiceqty", ">", 0))},
				"id");
		try{
			dataSet.forEach(row -> {
				existRelateQtyBill.add(row.getString("billno"));
			});
		}finally {
			if(dataSet!=null) {
				dataSet.close();
			}
		}

		// Bill numbers are joined with commas; a bill with several invoiced entries is listed once
		// per entry.
		if (null != existRelateQtyBill && existRelateQtyBill.size() > 0) {
			StringBuilder billNoStr = new StringBuilder();
			for (String tempNo : existRelateQtyBill) {
				if (!StringUtils.isEmpty(billNoStr.toString())) {
					billNoStr.append(',');
				}
				billNoStr.append(tempNo);
			}
			view.showMessage(MessageFormat.format(ResManager.loadKDString("收货/入库单{0}中存在已开票的分录，不能生成对账单。", "ScpHandCheckPlugin_12", "scm-scp-formplugin", new Object[0]), billNoStr.toString()));
			return false;
		}

		StringBuilder checkMsgInfo = new StringBuilder();
		// Differences take precedence over already-billed rows, so checkMsgInfo is empty when the
		// next branch shows its message.
		if (diffRows.size() > 0) {
			checkMsgInfo.append(MessageFormat.format(ResManager.loadKDString("第{0}行有差异。", "ScpHandCheckPlugin_4", "scm-scp-formplugin", new Object[0]),
					CommonUtil.objs2str(diffRows.toArray(new Object[0]))));
			view.showMessage(ResManager.loadKDString("所选明细数据存在差异，无法生成对账单。", "ScpHandCheckPlugin_5", "scm-scp-formplugin", new Object[0]),
					checkMsgInfo.toString(), MessageTypes.Default);
			return false;
		}else if(!haveCheck.isEmpty() || !existCheckBill.isEmpty()) {
			// Rows with order status D or an existing pur_check entry block the whole bill
			// generation.
			view.showMessage(ResManager.loadKDString("所选明细数据已经生成对账单，无法生成对账单。", "ScpHandCheckPlugin_9", "scm-scp-formplugin", new Object[0]),
					checkMsgInfo.toString(), MessageTypes.Default);
			return false;
		}

		return true;
	}

	/**
	 * 打开对账单页面
	 *
	 * @param objs
	 */
	private void openCheckPage(Object[] objs) {
		// Several bills show a summary with their numbers and open the scp_check list; a single
		// bill opens directly in edit mode.
		if (objs == null) {
			return;
		}
		// A count above one always triggers the list instead of individual bill tabs.
		if (objs.length > 1) {
			String billNoStr = DynamicObjectUtil.getBillPro2Str(objs, "billno");
			this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("生成了{0}张对账单。", "ScpHandCheckPlugin_6", "scm-scp-formplugin", new Object[0]), objs.length),
					MessageFormat.format(ResManager.loadKDString("单据编号为：{0}", "ScpHandCheckPlugin_7", "scm-scp-formplugin", new Object[0]), billNoStr), MessageTypes.Default);

			ListShowParameter parameter = BillFormUtil.assembleShowListFormParam("scp_check", null, new CloseCallBack());
			this.getView().showForm(parameter);
		} else {
			// The primary key is read as a Long, as generated by createCheckBillHead.
			BillShowParameter param = BillFormUtil.assembleShowBillFormParam("scp_check", ShowType.MainNewTabPage, OperationStatus.EDIT,
					(Long) ((DynamicObject) objs[0]).getPkValue(), null, null);
			this.getView().showForm(param);
		}
	}

	/**
	 * 填充对账单表头
	 *
	 * @param checkSum
	 */
	private DynamicObject createCheckBillHead(DynamicObject checkSum) {
		// New scp_check bill in SAVE status with head fields taken from the summary row; base-data
		// fields are set by primary key.
		DynamicObject billObj = ORMUtil.newDynamicObject("scp_check");
		billObj.set("billdate", new Date());

		if (null != checkSum.get("settleorg")) {
			billObj.set("org", ((DynamicObject) checkSum.get("settleorg")).getPkValue());
		}

		if (null != checkSum.get("loccurr")) {
			billObj.set("loccurr", ((DynamicObject) checkSum.get("loccurr")).getPkValue());
		}

		Object supplier = checkSum.get("supplier");
		if (supplier instanceof DynamicObject) {
			Long supPk = (Long) ((DynamicObject) supplier).getPkValue();
			billObj.set("supplier", supPk);
			billObj.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(supPk));
		}

		if (null != checkSum.get("curr")) {
			billObj.set("curr", ((DynamicObject) checkSum.get("curr")).getPkValue());
		}

		// These amounts come from the summary row; for the bill they are replaced by the
		// entryentity1 sums in createCheckBillEntryByEntryKey.
		billObj.set("sumtaxamount", checkSum.get("cfmamt"));
		billObj.set("sumamount_in", checkSum.get("taxamount"));
		billObj.set("sumamount", checkSum.get("outtaxamount"));
		billObj.set("sumdiffamt", checkSum.get("diffamt"));
		billObj.set("datefrom", checkSum.get("datefrom"));
		billObj.set("dateto", checkSum.get("dateto"));
		// Fixed head values written on every generated bill.
		billObj.set("invtype", "1");
		billObj.set("invtypeid", 961639799666521088L);
		billObj.set("billstatus", BillStatusEnum.SAVE.getVal());
		billObj.set("invdetail", "1");
		billObj.set("taxtype", checkSum.get("taxtype"));
		billObj.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		billObj.set("createtime", new Date());
		billObj.set("origin", "1");
		// 批量生成对账单，需要手工设置id值
		billObj.set("id", DBServiceHelper.genLongIds("", 1)[0]);
		return billObj;
	}

	private void createCheckBillEntryByEntryKey(DynamicObject billObj, List<DynamicObject> detailCol, String checkGroupKey, String entryKey, List<IScpHandCheckSupport> handCheckPlugins) {
		// Fills entry collection entryKey of billObj from the details of one group, numbering seq
		// from 1 and, for entryentity1, summing the amounts into the head.
		DynamicObjectCollection entrys = billObj.getDynamicObjectCollection(entryKey);

		// seq is set through the property directly for each new entry object.
		IDataEntityProperty propSeq = entrys.getDynamicObjectType().getProperties().get("seq");
		int seqIndex = 1;
		BigDecimal outSumAmount = BigDecimal.ZERO;
		BigDecimal inSumAmount = BigDecimal.ZERO;
		BigDecimal sumDiffamt = BigDecimal.ZERO;
		BigDecimal sumTax = BigDecimal.ZERO;
		Boolean inputamountBool = true;
		DynamicObject entry;
		for (DynamicObject detail : detailCol) {
			// Details were grouped by group key already, so this check only guards against a
			// detail from another group.
			String detailGroupKey = detail.get("groupkey" + PUR_ENTRY_SUFFIX).toString();
			if (!detailGroupKey.equals(checkGroupKey)) {
				continue;
			}

			// Only entryentity1 gets the extension plugins, the head totals and the write-back
			// bookkeeping, via suffix "1".
			if ("entryentity1".equals(entryKey)) {
				entry = createEntryBySuffix(detail, entrys.getDynamicObjectType(), "1", handCheckPlugins, billObj);
				outSumAmount = outSumAmount.add(CommonUtil.getBigDecimalPro(entry.get("outtaxamount1")));
				inSumAmount = inSumAmount.add(CommonUtil.getBigDecimalPro(entry.get("intaxamount1")));
				sumDiffamt = sumDiffamt.add(CommonUtil.getBigDecimalPro(entry.get("diffamt1")));
				sumTax = sumTax.add(CommonUtil.getBigDecimalPro(entry.get("tax1")));
			} else {
				entry = createEntryBySuffix(detail, entrys.getDynamicObjectType(), "", null, null);
			}

			// seq counts only entries actually added, starting at 1.
			propSeq.setValueFast(entry, seqIndex);
			seqIndex++;
			entrys.add(entry);
			// 所有明细都为录入金额时，表头才标记为录入金额
			Boolean inputamount = detail.getBoolean("inputamount" + PUR_ENTRY_SUFFIX);
			if(inputamount != null && inputamount) {
				continue;
			}
			inputamountBool = false;
		}
		// The head flag is true only when every detail had inputamount3 set; a group with no
		// matching detail leaves it true.
		billObj.set("inputamount",inputamountBool);
		// Head totals for entryentity1: sumtaxamount and sumamount_in both take the summed entry
		// intaxamount1, sumamount the summed outtaxamount1; with two entries of 100 and 50,
		// sumtaxamount is 150.
		if("entryentity1".equals(entryKey)) {
			billObj.set("sumtaxamount", inSumAmount);
			billObj.set("sumamount", outSumAmount);
			billObj.set("sumamount_in", inSumAmount);
			billObj.set("sumdiffamt", sumDiffamt);
			billObj.set("sumtax", sumTax);
		}
		billObj.set(entryKey, entrys);
	}

	private DynamicObject createEntryBySuffix(DynamicObject detail, DynamicObjectType type, String suffix,
											  List<IScpHandCheckSupport> handCheckPlugins, DynamicObject headBill) {

		// Copies one detail row (suffix 3 fields) into a new bill entry whose fields carry suffix
		// ("1" for entryentity1, "" for materialentry).
		DynamicObject entry = ORMUtil.newDynamicObject(type);

		// Each entry records the joint channel id resolved for this form.
		entry.set("jointdatachannelid" + suffix, getJointChannelId());
		entry.set("pobillno" + suffix, detail.get("pobillno" + PUR_ENTRY_SUFFIX));
		entry.set("inbillno" + suffix, detail.get("billno" + PUR_ENTRY_SUFFIX));
		// Only entryentity1 has bill date, exchange rate and local currency; materialentry stores
		// the date as outbilldate.
		if ("1".equals(suffix)) {
			entry.set("inbilldate" + suffix, detail.get("billdate" + PUR_ENTRY_SUFFIX));
			entry.set("entryexchrate", detail.get("exchrate" + PUR_ENTRY_SUFFIX));
			entry.set("entryloccurr", detail.get("loccurr" + PUR_ENTRY_SUFFIX));
		} else{
			entry.set("outbilldate", detail.get("billdate" + PUR_ENTRY_SUFFIX));
		}

		// The material name falls back to the material's name only when material3 is set and
		// materialname3 is null or empty.
		Object materialNameText = detail.get("materialname"+PUR_ENTRY_SUFFIX);

		if(null != detail.get("material"+PUR_ENTRY_SUFFIX)) {
			entry.set("material" + suffix, ((DynamicObject) detail.get("material" + PUR_ENTRY_SUFFIX)).getPkValue());
			/**
			 * 物料名称未存值，则名称取物料档案的名称
			 */
			if(null == materialNameText || materialNameText.toString().isEmpty()) {
				materialNameText = ((DynamicObject) detail.get("material"+PUR_ENTRY_SUFFIX)).getString("name");
			}
		}
		entry.set("materialdesc" + suffix, detail.get("materialdesc" + PUR_ENTRY_SUFFIX));
		entry.set("materialnametext" + suffix,materialNameText);

		if (null != detail.get("linetype" + PUR_ENTRY_SUFFIX)) {
			entry.set("linetype" + suffix, ((DynamicObject) detail.get("linetype" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		if (null != detail.get("unit" + PUR_ENTRY_SUFFIX)) {
			entry.set("unit" + suffix, ((DynamicObject) detail.get("unit" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		if (null != detail.get("invorg" + PUR_ENTRY_SUFFIX)) {
			entry.set("entryrcvorg" + suffix, ((DynamicObject) detail.get("invorg" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		if (null != detail.get("entrypurorg" + PUR_ENTRY_SUFFIX)) {
			entry.set("entrypurorg" + suffix, ((DynamicObject) detail.get("entrypurorg" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		if (null != detail.get("settleorg" + PUR_ENTRY_SUFFIX)) {
			entry.set("entrysettleorg" + suffix, ((DynamicObject) detail.get("settleorg" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		// 商品
		if (null != detail.get("goods" + PUR_ENTRY_SUFFIX)) {
			entry.set("goods" + suffix, ((DynamicObject) detail.get("goods" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		if (null != detail.get("businesstype_in" + PUR_ENTRY_SUFFIX) && "1".equals(suffix)) {
			entry.set("businesstype_in" + suffix, ((DynamicObject) detail.get("businesstype_in" + PUR_ENTRY_SUFFIX)).getPkValue());
		}

		// Confirmed quantity and amount become the entry's qty and taxamount, while the detail's
		// own qty and taxamount go to inqty and intaxamount.
		BigDecimal cfmQty = CommonUtil.getBigDecimalPro(detail.get("cfmqty" + PUR_ENTRY_SUFFIX));
		BigDecimal cfmAmt = CommonUtil.getBigDecimalPro(detail.get("cfmamt" + PUR_ENTRY_SUFFIX));
		BigDecimal tax = CommonUtil.getBigDecimalPro(detail.get("tax" + PUR_ENTRY_SUFFIX));
		// Amount without tax is the confirmed amount minus tax; confirmed 113 with tax 13 gives
		// 100.
		BigDecimal amount = cfmAmt.subtract(tax);

		entry.set("price" + suffix, detail.get("price" + PUR_ENTRY_SUFFIX));
		entry.set("taxprice" + suffix, detail.get("taxprice" + PUR_ENTRY_SUFFIX));
		DynamicObject material = detail.getDynamicObject("material" + PUR_ENTRY_SUFFIX);
		DynamicObject baseunit = null;
		if(material != null) {
			baseunit = material.getDynamicObject("baseunit");
		}
		// The basic quantity converts the detail qty, not the confirmed qty, from the detail unit
		// into the material's base unit; without a material, material and base unit are both
		// passed as null.
		BigDecimal basicQty = CommonUtil.getDesQtyConv(material, detail.getDynamicObject("unit" + PUR_ENTRY_SUFFIX), detail.getBigDecimal("qty" + PUR_ENTRY_SUFFIX), baseunit);
		entry.set("basicqty" + suffix, basicQty);
		entry.set("basicunit" + suffix, baseunit);
		entry.set("qty" + suffix, cfmQty);
		entry.set("tax" + suffix, tax);
		entry.set("amount" + suffix, amount);
		entry.set("taxamount" + suffix, cfmAmt);
		entry.set("diffqty" + suffix, detail.get("diffqty" + PUR_ENTRY_SUFFIX));
		entry.set("diffamt" + suffix, detail.get("diffamt" + PUR_ENTRY_SUFFIX));
		entry.set("inqty" + suffix, detail.get("qty" + PUR_ENTRY_SUFFIX));
		entry.set("intaxamount" + suffix, detail.get("taxamount" + PUR_ENTRY_SUFFIX));
		entry.set("outtaxamount" + suffix, detail.get("outtaxamount" + PUR_ENTRY_SUFFIX));
		entry.set("outqty" + suffix, detail.get("outqty" + PUR_ENTRY_SUFFIX));
		// outbillno can hold several numbers, so it is cut to at most 255 characters.
		String outbillno = (String)detail.get("outbillno" + PUR_ENTRY_SUFFIX);
		// A null outbillno leaves the entry field unset.
		if(null != outbillno) {
			entry.set("outbillno" + suffix, outbillno.substring(0,Math.min(outbillno.length(), 255)));
		}

		entry.set("ispresent" + suffix, detail.get("ispresent" + PUR_ENTRY_SUFFIX));
		entry.set("discounttype" + suffix, detail.get("discounttype" + PUR_ENTRY_SUFFIX));
		entry.set("dctrate" + suffix, detail.get("dctrate" + PUR_ENTRY_SUFFIX));
		entry.set("dctamount" + suffix, detail.get("dctamount" + PUR_ENTRY_SUFFIX));
		entry.set("taxrate" + suffix, detail.get("taxrate" + PUR_ENTRY_SUFFIX));
		entry.set("taxrateid" + suffix, detail.get("taxrateid" + PUR_ENTRY_SUFFIX));
		if("entryentity1".equals(type.toString())) {
			// 未匹配数量
			entry.set("unmatchqty" + suffix, detail.get("unmatchqty" + PUR_ENTRY_SUFFIX));
		}
		entry.set("entrystatus" + suffix, "A");

		/**
		 * 存在EAS接口时，写入实际单据编号
		 */
		if(ApiConfigUtil.hasEASConfig() && "1".equals(suffix)) {
			entry.set("actbillno" + suffix, detail.get("actbillno" + PUR_ENTRY_SUFFIX ));
		}

		entry.set("pobillid" + suffix, detail.get("pobillid" + PUR_ENTRY_SUFFIX));

		entry.set("poentryid" + suffix, detail.get("poentryid"+ PUR_ENTRY_SUFFIX));

		String srcBillType = String.valueOf(detail.get("srcbilltype" + PUR_ENTRY_SUFFIX));
		entry.set("srcbilltype" + suffix, srcBillType);
		entry.set("srcbillid" + suffix, detail.get("billid" + PUR_ENTRY_SUFFIX));
		entry.set("srcentryid" + suffix, detail.get("entryid" + PUR_ENTRY_SUFFIX));

		// The actual-check fields copy the entry's own taxprice, taxamount and price plus the
		// computed amount, for entryentity1 only.
		if("entryentity1".equals(type.getName())){
			entry.set("actchecktaxprice", entry.get("taxprice"+suffix));
			entry.set("actchecktaxamount", entry.get("taxamount"+suffix));
			entry.set("actcheckprice", entry.get("price"+suffix));
			entry.set("actcheckamount", amount);
		}
		// Only entryentity1 entries feed the write-back maps and the extension plugins.
		if("1".equals(suffix)) {
			ExchrateUtil.setLocalPrice(entry, suffix, "", false);

			Long entryId = Long.valueOf(detail.get("entryid" + PUR_ENTRY_SUFFIX).toString());
			Long billId = Long.valueOf(detail.get("billid" + PUR_ENTRY_SUFFIX).toString());

			// Entry ids and bill ids are appended per source bill type; the maps are instance
			// fields read by createCheckBill after saving.
			List<Long> entryIdList = billType_entryIdMap.get(srcBillType);
			if (entryIdList == null) {
				entryIdList = new ArrayList<>();
				entryIdList.add(entryId);
			} else {
				entryIdList.add(entryId);
			}
			billType_entryIdMap.put(srcBillType, entryIdList);

			List<Long> billIdList = billType_billIdMap.get(srcBillType);
			if (billIdList == null) {
				billIdList = new ArrayList<>();
				billIdList.add(billId);
			} else {
				billIdList.add(billId);
			}
			billType_billIdMap.put(srcBillType, billIdList);

			// Quantities and amounts are stored as absolute values; the sign is kept through
			// negativeBillIdList, so a confirmed qty of -5 stores 5 and lists the bill id.
			confirmQtyMap.put(entryId, cfmQty.abs());
			confirmAmtMap.put(entryId, cfmAmt.abs());

			// contains keeps each bill id once, even when the bill has several negative entries.
			if (cfmQty.compareTo(BigDecimal.ZERO) < 0 && !negativeBillIdList.contains(billId)) {
				negativeBillIdList.add(billId);
			}
			// 对账单填值扩展插件
			if(handCheckPlugins != null && !handCheckPlugins.isEmpty()) {
				// Every extension plugin can set entry fields and head fields from the same
				// detail; later plugins can overwrite what earlier ones set.
				handCheckPlugins.forEach(handCheck-> {
					handCheck.putCheckEntryFields(entry, detail);
					handCheck.putCheckHeadFields(headBill, detail);
				});
			}
		}
		return entry;
	}

	private String[] getMaterialGroups() {
		return "srcentryid".split(",");
	}

	/**
	 * 获取对账分组字段
	 *
	 * @return
	 */
	private String[] getCheckGroups() {
		// getCheck(false) returns the object initData built with getCheck(true), or a default
		// HandCheckImpl when none exists yet, so the groups match those used for the query.
		return ((HandCheckImpl)this.getCheck(false)).getCheckGroups();
	}

	/**
	 * Clears the grid's client state; on the summary grid it then selects the first row when there
	 * is one.
	 */
	private void clearStatus(String entryKey) {
		EntryGrid grid = this.getControl(entryKey);
		grid.clearEntryState();
		if (CHECKSUM_ENTRY_KEY.equals(entryKey)) {
			IDataModel model = this.getModel();
			int rowCount = model.getEntryRowCount(entryKey);
			if (rowCount > 0) {
				grid.selectRows(0);
			}
		}
	}

	/**
	 * Empties all three grids and zeroes the four header totals, used when the query returns
	 * nothing.
	 */
	private void clearData() {
		IDataModel model = this.getModel();
		model.deleteEntryData(ORG_ENTRY_KEY);
		model.deleteEntryData(PUR_ENTRY_KEY);
		model.deleteEntryData(CHECKSUM_ENTRY_KEY);

		model.setValue("becheckedbill", 0);
		model.setValue("sumamount", 0d);
		model.setValue("exceptionbill", 0);
		model.setValue("sumdiffamount", 0d);
	}

	/**
	 * Joins each group field's value, using the primary key for base data and the raw value
	 * otherwise, each followed by '-'; groups supplier and curr with keys 11 and 1 give "11-1-".
	 */
	private String getGroupKey(DynamicObject objectMap, String[] groupBys) {
		if (null == objectMap)
			return null;
		StringBuilder sb = new StringBuilder();
		// A missing field value appends "null-", so the key still has one part per group field.
		for (String group : groupBys) {
			if (objectMap.get(group) instanceof DynamicObject) {
				sb.append(((DynamicObject) objectMap.get(group)).getPkValue()).append('-');
			} else {
				sb.append(objectMap.get(group)).append('-');
			}
		}
		return sb.toString();
	}

	/**
	 * These flags are held per form instance, not shared between open forms. isSelected says an
	 * org row filter is active, and previousSelect holds the org row index that set it.
	 */
	private boolean isSelected = false;
	private int previousSelect = -1;

	/**
	 * A summary row click reloads details for all selected summary rows without org filter,
	 * rebuilds the org totals and selects every detail; an org row click applies or removes the
	 * org filter on those details.
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		IPageCache pageCache = this.getPageCache();
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		EntryGrid grid = (EntryGrid) evt.getSource();
		String entryKey = grid.getKey();
		// The detail grid is emptied first, so if addDetailData stops at the row limit the grid
		// stays empty.
		if (CHECKSUM_ENTRY_KEY.equals(entryKey)) {

			List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
			model.deleteEntryData(PUR_ENTRY_KEY);
			addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, false);
			this.buildLeftOrgData(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, "invorg");
			setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);

		} else if (ORG_ENTRY_KEY.equals(entryKey)) {
			// The first selected org row decides the filter; the org totals are not rebuilt on org
			// clicks.
			int[] selectedIndexs = grid.getEntryState().getSelectedRows();
			// 再次点击同一组织行时取消组织过滤
			if (isSelected && selectedIndexs[0] == previousSelect) {
				if (selectedIndexs[0] == previousSelect) {
					grid.selectRows(selectedIndexs[0]);
					List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
					addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, false);
					setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
					this.getView().updateView(ORG_ENTRY_KEY);
					isSelected = false;
				} else {
					isSelected = false;
				}
			} else {
				// Remembers the clicked org row so a second click on it can lift the filter;
				// details are reloaded keeping only rows whose invorg3 matches that org.
				isSelected = true;
				previousSelect = selectedIndexs[0];
				List<DynamicObject> selectedRows = getSelectObject(CHECKSUM_ENTRY_KEY);
				addDetailData(model, pageCache, selectedRows, PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX, true);
				setSelect(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);
			}

		}
	}

	/**
	 * Returns the row objects of the selected rows of entryKey, in the order the grid reports
	 * them.
	 */
	private List<DynamicObject> getSelectObject(String entryKey) {
		EntryGrid grid = this.getControl(entryKey);
		IDataModel model = this.getModel();
		int[] selectedIndexs = grid.getEntryState().getSelectedRows();
		List<DynamicObject> selectedRows = new ArrayList<>(selectedIndexs.length);
		for (int i = 0; i < selectedIndexs.length; i++) {
			selectedRows.add(model.getEntryRowEntity(entryKey, selectedIndexs[i]));
		}
		return selectedRows;
	}

	/**
	 * 加载所选汇总行的明细数据，isFilter为true时按左侧组织过滤
	 *
	 * @param entryKey
	 * @param selectedRows
	 * @param isFilter
	 */
	public void addDetailData(AbstractFormDataModel model, IPageCache pageCache, List<DynamicObject> selectedRows, String entryKey, String index,
			boolean isFilter) {
		// Fills entryKey from the page-cached details of the given summary rows, optionally
		// keeping only those whose invorg3 equals the current org row's org; only keys that are
		// fields of the entry are copied.
		int rowCount = 0;
		LowTimer timer = new LowTimer();
		List<String> propertiesentity = DynamicObjectUtil.getEntryentityProperties(model.getEntryEntity(entryKey).getDynamicObjectType());

		// id and seq are excluded so the new rows get their own row id and sequence.
		Map<String, String> propertiesMap = new HashMap<>();
		for (String property : propertiesentity) {
			if("id".equals(property) || "seq".equals(property)) {
				continue;
			}
			propertiesMap.put(property, property);
		}

		TableValueSetter vs = new TableValueSetter();
		// The filter uses the current row of the org grid; with no current row nothing is filtered
		// even when isFilter is true.
		DynamicObject currLeftData = model.getEntryCurrentRow(ORG_ENTRY_KEY);
		DynamicObject leftOrg = null;
		if (isFilter && null != currLeftData) {
			leftOrg = currLeftData.getDynamicObject("org");
		}
		List<Map<String, Object>> alldetail = new ArrayList<>(8);
		// Details are gathered in the order of the selected summary rows.
		for (DynamicObject selectRow : selectedRows) {
			String groupKey = selectRow.getString(GROUPKEY);
			List<Map<String, Object>> detailCache = HandCheckUtil.getDetailCache(pageCache, groupKey);
			alldetail.addAll(detailCache);
		}
		for (Map<String, Object> detail : alldetail) {
			// The org is compared by its primary key as a string against the cached invorg3 value.
			if (isFilter && null != leftOrg) {
				Object invOrgObj = detail.get("invorg" + PUR_ENTRY_SUFFIX);
				if (!leftOrg.getPkValue().toString().equals(invOrgObj.toString())) {
					continue;
				}
			}
			Set<Map.Entry<String, Object>> entrySet = detail.entrySet();
			// Each detail map becomes one row of the value setter; rowCount advances only for
			// details that pass the filter.
			for (Map.Entry<String, Object> entry : entrySet) {
				String newKey = entry.getKey().replaceFirst(PUR_ENTRY_SUFFIX, PUR_ENTRY_SUFFIX);
				if (null != propertiesMap.get(newKey)) {
					vs.set(newKey, entry.getValue(), rowCount);
				}
			}
			rowCount++;
		}
		// 对账明细超过最大行数，禁止对账
		Integer maxCheckRow = HandCheckUtil.getMaxCheckRow("scp_check", "maxcheckdata");
		// Over the configured limit, the method returns before deleting the old rows, so the grid
		// keeps what it showed before.
		if (rowCount > maxCheckRow) {
			this.getView().showTipNotification(MessageFormat
					.format(ResManager.loadKDString("对账明细超过{0}行，请缩小过滤范围重新对账。", "ScpHandCheckPlugin_23", "scm-pur-formplugin", new Object[0]), maxCheckRow));
			return;
		}
		log.info("对账中心点击行加载数据时间：" + timer.msValue());
		timer.reset();
		// The old rows go only once the new set is known to be within the limit.
		model.deleteEntryData(entryKey);

		// Rows are created in one batch between beginInit and endInit, as initialisation rather
		// than edits.
		model.beginInit();
		model.batchCreateNewEntryRow(entryKey, vs);
		model.endInit();

		log.info("对账中心平台批量加载数据时间：" + timer.msValue());
		timer.reset();

		this.getView().updateView(entryKey);
		// Colours always use the detail status field, whichever entryKey was passed.
		setStatusColumnFontColor(PUR_ENTRY_KEY, PUR_ENTRY_SUFFIX);

		log.info("对账中心平台设置表格颜色时间：" + timer.msValue());
	}

	/**
	 * Selects every row of entryKey.
	 */
	public void setSelect(String entryKey, String index) {
		IDataModel model = this.getModel();
		DynamicObjectCollection col = model.getEntryEntity(entryKey);
		if (null == col) {
			return;
		}

		EntryGrid grid = (EntryGrid) this.getView().getControl(entryKey);
		List<Integer> selectedList = new ArrayList<>(col.size());
		// The list holds the indexes 0 to size-1, so every row is selected.
		for (int i = 0; i < col.size(); i++) {
			selectedList.add(i);
		}
		if (selectedList.size() > 0) {
			int[] selected = CommonUtil.list2Array(selectedList);
			grid.selectRows(selected, 1);
		}
	}

	/**
	 * Handles the recheck confirmation: on Yes it opens the check center with this form's params,
	 * then closes this view.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		if ("recheck".equals(messageBoxClosedEvent.getCallBackId())) {
			// Any answer other than Yes leaves the form open.
			if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
				openCheckCenter();
				this.getView().close();
			}
		}
	}

	/**
	 * Shared by getData in initData and getCheckGroups, so the object built by the last
	 * getCheck(true) defines the group keys.
	 */
	protected Icheck check;

	/**
	 * true always builds a new HandCheckImpl from the extension plugins' fields, field maps, added
	 * groups and removed groups; false reuses the stored one or creates a default.
	 */
	protected Icheck getCheck(boolean addExtendPlugin) {
		// Each call with true asks the plugin proxy again and replaces the stored object.
		if(addExtendPlugin) {
			List<IScpHandCheckSupport> handCheckPlugin = getExtendPlugin();
			Set<String> entryFields = getAllExtendFields(handCheckPlugin);
			Map<String, Set<String>> entryFieldsMap = getExtendFieldsMap(handCheckPlugin);
			Map<String, Set<String>> extendGroups = getExtendCheckGroupFields(handCheckPlugin);
			Set<String> removeGroups = removeCheckGroupFields(handCheckPlugin);
			this.check = new HandCheckImpl(entryFields, entryFieldsMap, extendGroups, removeGroups);
		} else {
			// A default object is created only when none exists, so an extended one is never
			// replaced here.
			if(this.check == null) {
				this.check = new HandCheckImpl();
			}
		}
		return this.check;
	}

	// 自定义采购对账单表头分组字段
	protected Map<String, Set<String>> getExtendCheckGroupFields(List<IScpHandCheckSupport> handCheckPlugin) {
		// Merges each plugin's extra group fields per entity into one set; duplicates across
		// plugins collapse, and an entity with an empty list still gets an empty set.
		Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
		if(handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
			handCheckPlugin.forEach(p -> {
				Map<String, List<String>> tempFieldsMap = p.getExtendCheckGroups();
				if(tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
					for(Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()){
						String entityName = entry.getKey();
						List<String> fieldsList = entry.getValue();
						Set<String> fieldsSet = extendFieldsMap.get(entityName);
						if(null == fieldsSet) {
							fieldsSet = new HashSet<>(16);
						}
						if(fieldsList != null && !fieldsList.isEmpty()) {
							fieldsSet.addAll(fieldsList);
						}
						extendFieldsMap.put(entityName, fieldsSet);
					}
				}
			});
		}
		return extendFieldsMap;
	}

	// 自定义采购对账单表头分组删除字段
	protected Set<String> removeCheckGroupFields(List<IScpHandCheckSupport> handCheckPlugin) {
		// Union of the group fields every plugin wants removed.
		Set<String> extendFields = new HashSet<>(10);
		if(handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
			handCheckPlugin.forEach(p -> {
				List<String> tempFields = p.removeCheckGroups();
				if(tempFields != null && !tempFields.isEmpty()) {
					extendFields.addAll(tempFields);
				}
			});
		}
		return extendFields;
	}

	// 自定义采购对账单分录填充字段
	protected Set<String> getAllExtendFields(List<IScpHandCheckSupport> handCheckPlugin) {
		// Union of the extra entry fields every plugin asks for.
		Set<String> extendFields = new HashSet<>(10);
		if(handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
			handCheckPlugin.forEach(p -> {
				List<String> tempFields = p.getExtendFields();
				if(tempFields != null && !tempFields.isEmpty()) {
					extendFields.addAll(tempFields);
				}
			});
		}
		return extendFields;
	}

	// 自定义采购对账单分录映射字段
	protected Map<String, Set<String>> getExtendFieldsMap(List<IScpHandCheckSupport> handCheckPlugin) {
		// Merges each plugin's per-entity field lists into sets, the same way as the group fields.
		Map<String, Set<String>> extendFieldsMap = new HashMap<>(10);
		if(handCheckPlugin != null && !handCheckPlugin.isEmpty()) {
			handCheckPlugin.forEach(p -> {
				Map<String, List<String>> tempFieldsMap = p.getEntityExtendFieldsMap();
				if(tempFieldsMap != null && !tempFieldsMap.isEmpty()) {
					for(Map.Entry<String, List<String>> entry : tempFieldsMap.entrySet()){
						String entityName = entry.getKey();
						List<String> fieldsList = entry.getValue();
						Set<String> fieldsSet = extendFieldsMap.get(entityName);
						if(null == fieldsSet) {
							fieldsSet = new HashSet<>(16);
						}
						if(fieldsList != null && !fieldsList.isEmpty()) {
							fieldsSet.addAll(fieldsList);
						}
						extendFieldsMap.put(entityName, fieldsSet);
					}
				}
			});
		}
		return extendFieldsMap;
	}

	/**
	 * ScpHandCheckSupportImpl is the default implementation for the extension point.
	 */
	private List<IScpHandCheckSupport> getExtendPlugin() {
		// 默认实现类
		IScpHandCheckSupport defaultSupport = new ScpHandCheckSupportImpl();
		// A new proxy is created on every call; the returned list comes from PluginProxy for the
		// SCM_SCP_HANDCHECK_SUPPORT point.
		PluginProxy<IScpHandCheckSupport> pluginProxy = PluginProxy.create(defaultSupport, IScpHandCheckSupport.class,
				"SCM_SCP_HANDCHECK_SUPPORT", null);
		return pluginProxy.getPlugins();
	}

	/**
	 * Only detail-grid links open bills; the value of the clicked field is read from the grid's
	 * current row.
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent heperLinkEvent) {
		EntryGrid grid = (EntryGrid) heperLinkEvent.getSource();
		String property = heperLinkEvent.getFieldName();
		// Link fields hold bill numbers as strings, possibly several separated by commas.
		String val = (String) grid.getModel().getValue(property);
		String gridKey = grid.getKey();
		switch (gridKey) {
		case PUR_ENTRY_KEY:
			if (val != null) {
				// Order numbers open scp_order; a source bill number opens the entity named in the
				// row's srcbilltype3.
				if(property.startsWith("pobillno")) {
					assembleBill("scp_order", val, true);
				}else if (property.startsWith("billno" + PUR_ENTRY_SUFFIX)) {
					String srcBillType = String.valueOf(grid.getModel().getValue("srcbilltype" + PUR_ENTRY_SUFFIX));
					assembleBill(srcBillType, val, true);
				} else if (property.startsWith("outbillno" + PUR_ENTRY_SUFFIX)) {
					// An out-bill number is looked up as a sales out bill first without a message,
					// and only when not found as a sales return, with a message if that fails too.
					boolean isFindBill = assembleBill("scp_saloutstock", val, false);
					if (!isFindBill) {
						assembleBill("scp_salreturn", val, true);
					}
				}
			}
			break;
		}
	}

	/**
	 * Finds bills of billKey by one or more comma-separated numbers: none found gives an optional
	 * message and false, one opens the bill in view mode, several open the list filtered by
	 * billno.
	 */
	private boolean assembleBill(String billKey, Object billNo, boolean isShowMsg) {
		boolean isFindBill = true;
		Map<String, Map<String, Object>> params = new HashMap<String, Map<String, Object>>(1);
		Map<String, Object> billNoMap = new HashMap<>(1);
		Object[] billNoObjs = null;
		// Numbers are split on "," and queried with an in-filter.
		if (null != billNo) {
			billNoObjs = CommonUtil.str2objs(billNo.toString(), ",");
			billNoMap.put("in", billNoObjs);
			params.put("billno", billNoMap);
		}

		DynamicObjectCollection cols = ORMUtil.queryDynamicObjectCollection(billKey, "id,billno", params);
		// isFindBill is false only when nothing is found; finding several bills still counts as
		// found.
		if (cols == null || cols.size() == 0) {
			if (isShowMsg) {
				this.getView().showMessage(MessageFormat.format(ResManager.loadKDString("单据{0}不存在。", "ScpHandCheckPlugin_8", "scm-scp-formplugin", new Object[0]), billNo));
			}
			isFindBill = false;
		} else {
			List<Long> idList = DynamicObjectUtil.col2ListId(cols, "id");
			// Exactly one id opens that bill directly in a new main tab.
			if (idList.size() == 1) {
				BillShowParameter showParam = BillFormUtil.assembleShowBillFormParam(billKey, ShowType.MainNewTabPage, OperationStatus.VIEW,
						idList.get(0).longValue(), null, null);
				this.getView().showForm(showParam);
			} else {
				Map<String, Object> customeParam = new HashMap<>(1);
				customeParam.put("billno", billNo);
				ListShowParameter listParam = BillFormUtil.assembleShowListFormParam(billKey, customeParam, null);
				this.getView().showForm(listParam);
			}
		}
		return isFindBill;
	}

	/**
	 * 匹配配置，决定是否按来源单据匹配
	 * @return
	 */
	private boolean isMatch() {
		// Matching is off whenever the unMatch param is present, whatever its value; unMatch set
		// to "false" still turns matching off.
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		Object unMatch = params.get("unMatch");
		// A missing param means the source-bill relations are used.
		return null == unMatch;
	}

	/**
	 * 构造非匹配数据
	 *
	 * @param purDetailList
	 * @param suffix
	 */
	protected void buildUnMatchData(List<DynamicObject> purDetailList, String suffix) {
		// Delegates to HandCheckUtil, which caches the details per group without using relation
		// data.
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		IPageCache pageCache = this.getPageCache();
		String[] groupKeys = getCheckGroups();
		HandCheckUtil.buildUnMatchData(model, pageCache, purDetailList, "materialentryentity3", groupKeys, suffix);
	}

	/**
	 * Marks every row of entryKey as without difference by writing "1" to checkstatus, the value
	 * isValideRow accepts.
	 */
	protected void setUndiffStatus(String entryKey) {
		int rowCount = this.getModel().getEntryRowCount(entryKey);
		for(int i = 0; i < rowCount; i++) {
			this.getModel().setValue("checkstatus",  "1",  i);
		}
	}
}
