/*
 * Edit plugin for the scp_problemnotice bill that toggles a supplier feedback mode. preOpenForm
 * cancels opening when the bill does not exist or fails the trading partner filter. The "feedback"
 * custom parameter marks the mode. afterBindData and the feedback operation enable and highlight
 * the feedback fields on rows whose feedbackstatus is A, and swap the toolbar. Return or confirm
 * clears the parameter, disables those fields and restores the toolbar; confirm also reloads the
 * bill by its primary key and redraws materialentry.
 */
package kd.scm.scp.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;

public final class ScpProblemNoticeEdit extends AbstractBillPlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> customParams = parameter.getCustomParams();
		Object feedBackStatus = customParams.get("feedback");
		// Any non-null parameter value means feedback mode. The color only matters when entering
		// the mode, because setEntryFieldsStatus applies styles only when enabling.
		Boolean bool = null != feedBackStatus;
		this.setEntryFieldsStatus(bool, bool ? "#FFFACD" : "#ffffff");
		this.doFeedEnableBtn(bool);
	}

	private void doFeedEnableBtn(Boolean status) {
		this.getView().setVisible(status, new String[] { "bar_comfirmfeedback", "bar_returnfeedback" });
		this.getView().setVisible(!status, new String[] { "bar_feedback", "bar_refresh", "bar_close" });
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if (null != afterDoOperationEventArgs.getOperationResult()
				&& afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			switch (operateKey) {
			case "feedback":
				this.getView().getFormShowParameter().getCustomParams().put("feedback", "feedback");
				this.doFeedEnableBtn(true);
				this.setEntryFieldsStatus(true, "#FFFACD");
				break;
			case "returnfeedback":
			case "comfirmfeedback":
				// Clearing the cached "focus" key lets the next entry into feedback mode focus the
				// first pending row again.
				this.getPageCache().remove("focus");
				this.getView().getFormShowParameter().getCustomParams().remove("feedback");
				this.doFeedEnableBtn(false);
				this.setEntryFieldsStatus(false, "#ffffff");
				if ("comfirmfeedback".equals(operateKey)) {
					BillModel model = (BillModel) this.getModel();
					// Reloading by primary key picks up what the confirm operation stored;
					// updateView then redraws the entry grid.
					model.load(model.getPKValue());
					getView().updateView("materialentry");
				}
				break;
			default:
				break;
			}
		}
		// This refresh runs whenever the key is returnfeedback, even when the result is missing or
		// unsuccessful, because it sits outside the success check.
		if ("returnfeedback".equals(operateKey)) {
			this.getView().invokeOperation("refresh");
		}

	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		if (formShowParameter instanceof BillShowParameter) {
			Object pkId = ((BillShowParameter) formShowParameter).getPkId();
			// 交易伙伴过滤
			List<QFilter> qFilters = new ArrayList<>(8);
			qFilters = ScpCoreListFilterHelper.setFilter(qFilters);
			// 单据id过滤
			if (pkId != null) {
				QFilter idfilter = new QFilter("id", "=", Long.parseLong(pkId.toString()));
				qFilters.add(idfilter);
			}
			boolean isExists = QueryServiceHelper.exists("scp_problemnotice", qFilters.toArray(new QFilter[0]));
			if (!isExists) {
				// 主动关闭界面并提示
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("数据不存在或不满足处理条件。", "ScpProblemNoticeEdit_1", "scm-scp-formplugin", new Object[0]));
			}
		}
	}

	private void setEntryFieldsStatus(boolean status, String color) {
		IDataModel model = getModel();
		DynamicObject dataEntity = (DynamicObject) model.getDataEntity(true);
		DynamicObjectCollection entryCOl = dataEntity.getDynamicObjectCollection("materialentry");
		AbstractGrid grid = this.getView().getControl("materialentry");
		// index tracks the first row whose feedbackstatus is A, and Integer.MAX_VALUE means none
		// was found. For example, rows with statuses B, A, A give index 1.
		int index = Integer.MAX_VALUE;
		for (int i = 0; i < entryCOl.size(); i++) {
			DynamicObject row = (DynamicObject) entryCOl.get(i);
			String feedbackstatus = row.getString("feedbackstatus");
			if ("A".equals(feedbackstatus)) {
				// Pending rows follow the mode. Styles are set only when enabling, so leaving the
				// mode does not repaint them.
				this.getView().setEnable(status, i, new String[] { "feedbackdesc", "feedattachment" });
				if (index >= i) {
					index = i;
				}
				if (status) {
					List<CellStyle> csList = new ArrayList<>(1024);
					setEntryFieldColor(csList, "feedbackdesc", i, color);
					setEntryFieldColor(csList, "feedattachment", i, color);
					grid.setCellStyle(csList);
				}
			} else {
				// Rows not in status A are disabled in both modes, so only pending rows can ever
				// be edited.
				this.getView().setEnable(false, i, new String[] { "feedbackdesc", "feedattachment" });
			}
		}
		IPageCache pageCache = this.getPageCache();
		// 仅在存在待反馈行时聚焦首个待反馈行
		if (index >= 0 && index < Integer.MAX_VALUE && status && null == pageCache.get("focus")) {
			// Focusing is skipped while the page cache holds a "focus" entry.
			grid.focusCell(index, "feedbackdesc");
		}
	}

	private void setEntryFieldColor(List<CellStyle> csList, String field, int i, String color) {
		CellStyle cs = new CellStyle();
		cs.setBackColor(color);
		cs.setFieldKey(field);
		cs.setRow(i);
		csList.add(cs);
	}
}
