/*
 * Edit-form plugin for the scp_qualityrectific bill. It cancels opening when the bill does not
 * match the shared list filters, and it maps the bill's three stage status fields to a status-tab
 * value. It also stops deletion of entry rows whose source is PUR. Its main job is to switch a
 * feedback mode on and off. Feedback mode is entered when the "feedback" custom parameter is
 * present at bind time or after a successful "feedback" operation. It is left after a successful
 * "comfirmfeedback" or "returnfeedback", which also clear the "focus" page-cache key. In feedback
 * mode the toolbar is swapped and only the tabs of the earliest pending stage are unlocked.
 */
package kd.scm.scp.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.QualityRectificEnum;
import kd.scm.common.enums.QualityRectificStatusEnum;
import kd.scm.scp.common.enums.SourceEnum;
import kd.scm.scp.common.helper.ScpCoreListFilterHelper;
import kd.scm.scp.formplugin.ScpCoreBillEditPlugin;

/**
 * 质量整改编辑界面插件
 */
public final class ScpQualityRectificEdit extends ScpCoreBillEditPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		FormShowParameter formShowParameter = e.getFormShowParameter();
		if(formShowParameter instanceof BillShowParameter){
			Object pkId = ((BillShowParameter)formShowParameter).getPkId();
			// Starts from the common list filters, so a bill that exists but falls outside them is
			// treated as not found.
			List<QFilter> qFilters = ScpCoreListFilterHelper.setFilter(new ArrayList<>(8));
			// With no pkId, as for a new bill, the check passes whenever any bill matches the
			// common filters alone.
			if(pkId != null){
				// A pkId whose text is not a plain number makes Long.parseLong throw
				// NumberFormatException.
				qFilters.add(new QFilter("id", "=",Long.parseLong(pkId.toString())));
			}
			boolean isExists = QueryServiceHelper.exists("scp_qualityrectific",qFilters.toArray(new QFilter[0]));
			if(!isExists){
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("数据不存在或不满足处理条件。","ScpQualityRectificEdit_1","scm-scp-formplugin",new Object[0]));
			}
		}
		
	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A null or failed operation result leaves buttons and fields exactly as they were.
        if (null != afterDoOperationEventArgs.getOperationResult() && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                case "feedback":// 反馈
                	doFeedEnableBtn(true);
                	setEntryFieldsStatus(true);
                    break;
                case "comfirmfeedback":// 确认提交
                	this.getPageCache().remove("focus");
                	doFeedEnableBtn(false);
                	setEntryFieldsStatus(false);
                    // When the form was opened in feedback mode, the parameter is dropped and the
                    // view closed; otherwise it stays open and only the three status fields are
                    // redrawn.
                    if (null != customParams.get("feedback")) {
                        this.getView().getFormShowParameter().getCustomParams().remove("feedback");
                        this.getView().invokeOperation("close");
                    }
                    else
                    {
                        this.getView().updateView("icastatus");
                        this.getView().updateView("pcastatus");
                        this.getView().updateView("verifystatus");
                    }
                    break;
                case "returnfeedback":// 返回
                	this.getPageCache().remove("focus");
                	doFeedEnableBtn(false);
                	setEntryFieldsStatus(false);
                    if (null != customParams.get("feedback")) {
                        this.getView().getFormShowParameter().getCustomParams().remove("feedback");
                        this.getView().invokeOperation("close");
                    }
                	else
                    {
                	    this.getView().invokeOperation("refresh");
                    }
                    break;
                default:
                    break;
            }
        }
    }

	@Override
	protected String getStatusTabVal() {
		DynamicObject dataEntity = this.getModel().getDataEntity();
		String icastatus = dataEntity.getString("icastatus");
		String pcastatus = dataEntity.getString("pcastatus");
		String verifystatus = dataEntity.getString("verifystatus");
		String cancelstatus=dataEntity.getString("cancelstatus");
		// The "Z" check comes first, so it returns FINISH whatever the three stage statuses hold.
		if("Z".equalsIgnoreCase(cancelstatus)){
			return QualityRectificStatusEnum.FINISH.getValue();
		}
		// Order matters: START, where all three are pending feedback, is tested before ICA. ICA
		// therefore catches only the other non-confirmed icastatus values, such as pending
		// re-feedback.
		if (QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(icastatus)
			&&QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
			&&QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
			return QualityRectificStatusEnum.START.getValue();
		}
		else if (!QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
			&&QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(pcastatus)
			&&QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
			return QualityRectificStatusEnum.ICA.getValue();
		}
		else if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
			&&!QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
			&&QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(verifystatus)) {
			// Example: icastatus CONFIRMED, pcastatus PENDINGFEEDBACK and verifystatus
			// PENDINGFEEDBACK skip the first two branches and return PCA.
			return QualityRectificStatusEnum.PCA.getValue();
		}
		else if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
			&&QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
			&&!QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
			return QualityRectificStatusEnum.VILIFY.getValue();
		}
		else if (QualityRectificEnum.CONFIRMED.getValue().equals(icastatus)
			&&QualityRectificEnum.CONFIRMED.getValue().equals(pcastatus)
			&&QualityRectificEnum.CONFIRMED.getValue().equals(verifystatus)) {
			return QualityRectificStatusEnum.FINISH.getValue();
		}
		else {
			// Combinations outside the stage order, such as pcastatus confirmed while icastatus is
			// not, get an empty value.
			return "";
		}
	}

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String,Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the parameter's presence matters; its value is never read.
        if (null != customParams.get("feedback")) {
        	setEntryFieldsStatus(true);
        	doFeedEnableBtn(true);
        }
        else {
        	setEntryFieldsStatus(false);
        	doFeedEnableBtn(false);
        }
    }
	
	
	@Override
	public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
		super.beforeDeleteEntry(e);
	}
	
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		EntryProp entryProp = e.getEntryProp();
		String name = entryProp.getName();
		// Each entry grid is paired with its own source field; grids not listed here can be
		// deleted freely.
		switch(name) {
		case "rectmentry":
			isPurCreateEntry(e,"rectmentry","tmsource");
			break;
		case "recteamentry":
			isPurCreateEntry(e,"recteamentry","teamsource");
			break;
		case "reccauseentry":
			isPurCreateEntry(e,"reccauseentry","casource");
			break;
		case "recfmentry":
			isPurCreateEntry(e,"recfmentry","fmsource");
			break;
		case "receventry":
			isPurCreateEntry(e,"receventry","evsource");
			break;
		case "recpmentry":
			isPurCreateEntry(e,"recpmentry","pmsource");
			break;
		default:
			break;
		}
	}
	/**
	 * Cancels the whole deletion if any selected row has source PUR, so mixed selections are
	 * blocked too. Row indexes from the event are used directly as positions in the collection.
	 */
	private void isPurCreateEntry(BeforeDeleteRowEventArgs e,String entrykey,String fieldKey) {
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObjectCollection recteamentrys = dataEntity.getDynamicObjectCollection(entrykey);
		int[] rowIndexes = e.getRowIndexs();
		// 记录要展示提示的行
		StringBuilder sb = new StringBuilder();
		for(int i:rowIndexes) {
			DynamicObject recteamentry = recteamentrys.get(i);
			String teamsource = recteamentry.getString(fieldKey);
			if (SourceEnum.PUR.getValue().equals(teamsource)) {
				// Collects 1-based row numbers (indexes 0 and 2 give "1,3,"); only whether
				// anything was appended decides the outcome.
				sb.append(i + 1).append(",");
			}
		}
		if (sb.length() > 0) {
			this.getView().showTipNotification(ResManager.loadKDString("只能删除创建来源为供应商的成员。","ScpQualityRectificEdit_2","scm-scp-formplugin",new Object[0]));
			e.setCancel(true);
		}
	}
	
	/**
	 * 根据是否是反馈状态控制按钮显示
	 * @param status
	 */
	private void doFeedEnableBtn(Boolean status) {
		// The two button sets are always shown opposite to each other, so exactly one set is
		// visible.
		this.getView().setVisible(status, new String [] {"sumbit","bar_returnfeedback"});
		this.getView().setVisible(!status, new String [] {"feedback","bar_print","bar_more","bar_refresh","bar_close"});
	}
	
	/**
	 * 设置字段状态
	 * @param status
	 */
	private void setEntryFieldsStatus(boolean status) {
		// Runs in both modes: every stage tab is first locked, baseinfo is expanded and PUR rows
		// are locked. With status false nothing is unlocked afterwards.
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		this.getView().setEnable(false, new String [] {"buildateam","tabpageap3","tabpageap4","tabpageap5","tabpageap6","tabpageap7"});
		Container baseinfo = this.getView().getControl("baseinfo");
		baseinfo.setCollapse(false);
		setEnableBySource(dataEntity);
		String icastatus = dataEntity.getString("icastatus");
		String pcastatus = dataEntity.getString("pcastatus");
		String verifystatus = dataEntity.getString("verifystatus");
		// Only the first pending stage, checked in ica, pca, verify order, is unlocked. Example:
		// icastatus CONFIRMED and pcastatus pending re-feedback enables tabs 4 and 5 and activates
		// tab 4.
		if (status && isPendingConfirmation(icastatus)) {
			//原因收集模块
			this.getView().setEnable(status, new String [] {"buildateam","tabpageap3","tabpageap4","tabpageap5","tabpageap6"});
			setContainerCollapse(status,"tabpageap3");
			// The rows are created before focusing, because focusOnField targets row 0 of a grid
			// that this call fills when it is empty.
			createNewEntryDataByICA();
			//自动定位
			focusOnField("rectmentry", "describe");;
		}
		else if (status && isPendingConfirmation(pcastatus)) {
			//生产确认模块
			this.getView().setEnable(status, new String [] {"tabpageap4","tabpageap5"});
			setContainerCollapse(status,"tabpageap4");
			createNewEntryDataByPCA();
			//自动定位
			focusOnField("reccauseentry", "suspiciousreason");
		}
		else if (status && isPendingConfirmation(verifystatus)) {
			//验证结论模块
			this.getView().setEnable(status, new String [] {"tabpageap6","tabpageap7"});
			setContainerCollapse(status,"tabpageap6");
			createNewEntryDataByVerify();
			//自动定位
			focusOnField("receventry", "isthrough");
		}
		else {
			// With no stage pending, the fully locked state set above is kept.
			return;
		}
	}
	
	/**
	 * 聚焦到某个字段 新增时需要聚焦
	 * @param entryName 表格名称
	 * @param fieldName 字段名称
	 */
	private void focusOnField(String entryName,String fieldName) {
		AbstractGrid grid = this.getView().getControl(entryName);
		// Needs row 0 to exist; each caller focuses a grid that the matching createNewEntryDataBy
		// method has just ensured is non-empty.
		grid.focusCell(0, fieldName);
	}
	
	/**
	 * 待一轮确认，质量整改单据，待一轮反馈，质量整改单据
	 * @param status
	 * @return
	 */
	private static Boolean isPendingConfirmation(String status) {
		// Both pending-feedback and pending-re-feedback count as awaiting input for a stage.
		return QualityRectificEnum.PENDINGFEEDBACK.getValue().equals(status) 
				|| QualityRectificEnum.PENDINGREFEEDBACK.getValue().equals(status);
	}
	
	/**
	 * 根据创建来源 设置明细行是否锁定
	 * @param dataEntity
	 */
	private void setEnableBySource(DynamicObject dataEntity) {
		setEnableBySource(dataEntity,"recteamentry","teamsource");
		setEnableBySource(dataEntity,"rectmentry","tmsource");
		setEnableBySource(dataEntity,"reccauseentry","casource");
		setEnableBySource(dataEntity,"recfmentry","fmsource");
		setEnableBySource(dataEntity,"receventry","evsource");
		setEnableBySource(dataEntity,"recpmentry","pmsource");
	}
	/**
	 * Rows are locked by their index, which is their 1-based seq less one.
	 */
	private void setEnableBySource(DynamicObject dataEntity,String entry,String source) {
		// Only PUR rows are disabled, one grid row at a time; rows from other sources keep
		// whatever state the grid already had.
		for (DynamicObject dy : dataEntity.getDynamicObjectCollection(entry)) {
			Integer seq = dy.getInt("seq");
			if(SourceEnum.PUR.getValue().equals(dy.getString(source))) {
				// Example: a row with seq 3 disables grid row index 2.
				this.getView().setEnable(false, seq - 1, new String [] {entry});
			}
		}
	}
	
	/**
	 * 一轮反馈时，制造部分新增一条
	 */
	private void createNewEntryDataByICA() {
		// 整改小组
		createNewEntryData("recteamentry");
		// 整改措施
		createNewEntryData("rectmentry");
		// 原因收集
		createNewEntryData("reccauseentry");
		// 不良品处理
		createNewEntryData("recfmentry");
	}
	
	/**
	 * 二轮反馈时，品管部分新增一条
	 */
	private void createNewEntryDataByPCA() {
		// 原因收集
		createNewEntryData("reccauseentry");
		// 可疑品拦截情况
		createNewEntryData("recfmentry");
	}
	
	/**
	 * 三轮反馈时，品管部分验证结论新增一条
	 */
	private void createNewEntryDataByVerify() {
		// 验证结论
		createNewEntryData("receventry");
		// 问题材料验证及处理情况
		createNewEntryData("recpmentry");
	}
	
	/**
	 * 操作反馈时，当你明细行不存在数据时，新增一条
	 * @param entityEntry
	 */
    private void createNewEntryData(String entityEntry) {
		DynamicObject dy = this.getView().getModel().getDataEntity(true);
		DynamicObjectCollection entityEntryDyc = dy.getDynamicObjectCollection(entityEntry);
		// A row is added only when the grid is empty, so entering feedback mode again does not add
		// duplicate blank rows.
		if (CollectionUtils.isEmpty(entityEntryDyc)) {
			this.getView().getModel().createNewEntryRow(entityEntry);
		}
	}
    
	/**
	 * 设置收起容器或者展开容器
	 * @param status
	 * @param activeTabField
	 */
	private void setContainerCollapse(boolean status,String activeTabField) {
		// Every current caller passes true, so in practice the tab switch always runs.
		if (!status) {
			return;
		}
		Tab statusTab = this.getView().getControl("tabap1");
		statusTab.activeTab(activeTabField);
		Container baseinfo = this.getView().getControl("baseinfo");
		// Reverses the baseinfo expansion done earlier in setEntryFieldsStatus, so the unlocked
		// stage is brought forward.
		baseinfo.setCollapse(true);
		Container problemhandling = this.getView().getControl("problemhandling");
		problemhandling.setCollapse(false);
	}
}
