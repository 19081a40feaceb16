/*
 * Serves as the shared edit-form logic for supplier-side bills. It stamps creator and modifier
 * data before operations, keeps the status tab in step with the bill after binding and after
 * status-changing operations, opens log forms, and filters the supplier and contact pickers. When
 * a field in the entry changes, it selects the affected row and lets SupplierChangeUtil or
 * MaterialUtil refill dependent values. For delivery and receipt bills it also runs the
 * ICalDynamic row and total calculations before redrawing the grid. Subclasses supply the tab
 * prefix through getStatusTabVal and may point entryKey at another entry, though the grid refresh
 * and hyperlinks use materialentry.
 */
package kd.scm.scp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 业务事务性公共基类插件，主要处理如下内容：
 * <p>1.单据勾选时自动带出供应商相关信息</p>
 * <p>2.单据物料变更时，自动带出物料相关信息</p>
 *
 */
public class ScpCoreBillEditPlugin extends AbstractBillPlugIn implements HyperLinkClickListener,BeforeF7SelectListener {
	
    /**
     * <p>单身物料品种信息下字段名</p>
     */
    private static final Set<String> NO_CHANGE_FEILDS = Stream
            .of("suplot", "proddate", "duedate", "note")
            .collect(Collectors.toCollection(HashSet::new));

    // 动态加载方法类
    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();

    // 物料分录标识
    private String entryKey = "materialentry";
    
    /**
     * getEntryKey
     */
    public String getEntryKey() {
        return entryKey;
    }

    /**
     * setEntryKey
     * @param entryKey
     */
    public void setEntryKey(String entryKey) {
        // Changes which entry propertyChanged reads the current row of, selects rows in and passes
        // to the calculations; set it before any field change is handled.
        this.entryKey = entryKey;
    }


    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {

    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Activates the tab whose key is the status value followed by "tab"; with the base
        // getStatusTabVal that key is just "tab".
        BillFormUtil.activeTab(this.getView(),"status_tabap",this.getStatusTabVal()+"tab");
    }
    
    /**
     * Subclasses return the bill's status value so that the matching status tab opens; the empty
     * default names no status.
     */
    protected String getStatusTabVal(){
        return "";
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {

        super.beforeDoOperation(e);

        // The id of the logged-in user, as a string, is what gets stored in creator or modifier.
        String value = RequestContext.get().getUserId();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        switch (operateKey) {
            case "new":
                model.setValue("creator", value);
                break;
            case "modify":
                model.setValue("modifier", value);
                // modifytime takes the current time from TimeServiceHelper.
                model.setValue("modifytime", TimeServiceHelper.now());
                break;
            case "delete":
                // Clearing the changed flag means the model no longer reports unsaved edits once
                // delete runs.
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }
    }
    
    @Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		// Nothing further happens for an operation without a result or one that failed.
		if (null == afterDoOperationEventArgs.getOperationResult()) {
			return;
		}
		if (!afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
        String entityId = this.getView().getEntityId();
		switch (operateKey) {
		case "confirm":
		case "reject":
		case "agreeorder":
		case "unconfirm":
            // These operations change the bill's status, so the tab for the new status is
            // activated again.
            BillFormUtil.activeTab(this.getView(),"status_tabap",this.getStatusTabVal()+"tab");
			break;
		case "logquery":// 日志查询
            // Invoices open no log form from here.
            if(entityId.equals("scp_invoice")){
                return;
            }
			IDataModel dataModel = this.getModel();
            Map<String, Object> customFilter = new HashMap<>();
            Object pkvalue = dataModel.getDataEntity().getPkValue();
			String entrykey = dataModel.getDataEntity().getDataEntityType().getName();
            // The log form gets the current bill's key as a one-element array and the entity name
            // as ENTRY_KEY.
            customFilter.put("pkidcoll", new Object[] { pkvalue });
			customFilter.put("ENTRY_KEY", entrykey);
			FormShowParameter param = null;
            customFilter.put("isFromSupplier", Boolean.TRUE);
			//订单下查日志的时候查下是否有发货单的日志
			if("scp_order".equals(entrykey)){
				// The cast requires a Long primary key. Downstream bills found by the tracker are
				// grouped by entity, and only the scp_saloutstock ids are passed on; that value
				// may be null when the order has other targets but no delivery bills.
				Map<String, HashSet<Long>> tBills = BFTrackerServiceHelper.findTargetBills("scp_order", new Long[]{(Long)pkvalue});
	        	if (tBills != null && tBills.size() > 0) {
	        		 Set<Long> outStockids =  tBills.get("scp_saloutstock");
	        		 customFilter.put("orderfindstockid", outStockids);
	        		 customFilter.put("orderfindstockentrykey", "scp_saloutstock");
	        	}
			}
            param = BillFormUtil.assembleShowDynamicFormParam("scp_logquery", customFilter, null,ShowType.MainNewTabPage);
			this.getView().showForm(param);
			break;
		case "inputdellog":
            if(entityId.equals("scp_invoice")){
                return;
            }
			IDataModel dataModelInput = this.getModel();
            Map<String, Object> customFilterInput = new HashMap<>();
			customFilterInput.put("pkidcoll", new Object[] { dataModelInput.getDataEntity().getPkValue() });
			customFilterInput.put("ENTRY_KEY", dataModelInput.getDataEntity().getDataEntityType().getName());

			FormShowParameter paramInput = null;
			paramInput = BillFormUtil.assembleShowDynamicFormParam("scp_loginfo", customFilterInput,
					new CloseCallBack(this, "scp_loginfo"), ShowType.NonModal);
			this.getView().showForm(paramInput);
			break;
		
		}
	}
    
    //弹出框关闭后的回调方法
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	super.closedCallBack(evt);
    	if(evt.getActionId().equals("scp_loginfo")){
    		// Runs the refresh operation only when the scp_loginfo form has closed.
    		this.getView().invokeOperation("refresh");
    	}
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //供应商过滤
        BasedataEdit supplier = (BasedataEdit)this.getControl("supplier");
        // The controls are looked up by key and may be absent from a subclass's form, so each is
        // checked before a listener is added.
        if(supplier!=null){
            supplier.addBeforeF7SelectListener(this::beforeF7Select);
        }
        //联系人过滤
		BasedataEdit contacter = (BasedataEdit)this.getControl("contacter");
		if(contacter!=null){
			contacter.addBeforeF7SelectListener(this::beforeF7Select);
		}
        //方便后面的单据对物料点击添加的超链接
        EntryGrid materialSumGrid = (EntryGrid) this.getView().getControl("materialentry");
        if (materialSumGrid != null) {
            // Hands clicks on the material grid's hyperlink cells to hyperLinkClick.
            materialSumGrid.addHyperClickListener(this);
        }
	}

    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
        //物料、批次信息、品种、扩展字段
        String propertyName = e.getProperty().getName();

        // Changes to lot, dates or note need no follow-up, so the whole event is ignored.
        if (NO_CHANGE_FEILDS.contains(propertyName)) {

            return;
        }

        IDataModel model = this.getModel();
        int currentRowIndex = 0;
        String entityKey = this.getView().getEntityId();
        // Each change-set item carries the row it changed; a negative row index skips row
        // selection.
        for (ChangeData changeData : e.getChangeSet()) {

            int rowIndex = changeData.getRowIndex();
            currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
            // The changed row is selected when it is not already the current row, e.g. with row 0
            // current, a change on row 3 selects row 3.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {

                EntryGrid grid = (EntryGrid) this.getControl(entryKey);
                grid.selectRows(rowIndex, true);
            }

            IDataEntityProperty property = e.getProperty();
            // A property whose parent is a flex type ends handling for the whole event, including
            // the totals and the grid refresh below.
            if (property.getParent() != null && property.getParent() instanceof FlexEntityType) {
                return;
            }

            Object modelValue = model.getValue(propertyName, rowIndex);
            if (entityKey.equals("scp_saloutstock")||entityKey.equals("scp_receive")) { //发货单 或者收货单
            	// Delivery and receipt bills get a per-row recalculation through ICalDynamic for
            	// the changed field.
            	iCalDynamic.proChanged(this.getModel().getDataEntity(true), entryKey, propertyName, rowIndex);
			}
            switch (propertyName) {
                case "supplier":
                   if(modelValue instanceof DynamicObject){
                	   // A supplier value is applied only when it is a DynamicObject, against the
                	   // header data entity.
                	   SupplierChangeUtil.supplierChangeBill(model.getDataEntity(), (DynamicObject)modelValue);
                   }
                    break;
                case "material":
                    if (modelValue instanceof DynamicObject) {
                        // Material data fills the changed row; a cleared material is not a
                        // DynamicObject and is skipped.
                        MaterialUtil.materialChanged(model.getDataEntity(true),rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
        //如果是发货单或者收货单做表单值计算
        if (entityKey.equals("scp_saloutstock")||entityKey.equals("scp_receive")) {
        	// Totals are recalculated once, after all change-set items are processed.
        	iCalDynamic.calSum(this.getModel().getDataEntity(true), entryKey);
        }
        if ("qty".equals(propertyName)) {//如果是修改数量，就只刷新当前行
            // A quantity change redraws only the row held in currentRowIndex, which was read
            // during the last change-set item (0 if there was none); any other change redraws the
            // whole entry.
            this.getView().updateView("materialentry",currentRowIndex);
        } else {
            this.getView().updateView("materialentry");
        }

    }
    
    //点击订单编号打开订单
    @Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = hyperLinkClickEvent.getFieldName();
		int rowIndex = hyperLinkClickEvent.getRowIndex();
		//获取单据明细数据
        DynamicObject rowEntity =  this.getModel().getEntryRowEntity("materialentry", rowIndex);
        // The clicked cell's text is taken as an order bill number.
        String orderBillNo = rowEntity.getString(fieldName);
        Map<String,Object> uniqueMap = new HashMap<>();
        uniqueMap.put("billno", orderBillNo);
        DynamicObject dynamicObject = ORMUtil.querySingleByPro("scp_order", "id,billno", uniqueMap);//单据编号是唯一的
        // An unmatched number opens nothing.
        if(dynamicObject == null){
        	return;
        }
        // Opens the order in view mode in a new main tab, addressed by its id.
        BillShowParameter showParam=BillFormUtil.assembleShowBillFormParam("scp_order",ShowType.MainNewTabPage, OperationStatus.VIEW,dynamicObject.getLong("id"),  null, null);
        this.getView().showForm(showParam);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
	}

    /**
     * f7基础资料过滤:过滤打开供应商（采购组织用户）
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        switch (name) {
            // Both the supplier and contacter pickers get the business-partner filter from
            // BizPartnerUtil added to their list filters.
            case "supplier":
                ((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                        .getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
                break;
            case "contacter":
            	((ListShowParameter) beforeF7SelectEvent.getFormShowParameter()).getListFilterParameter()
                .getQFilters().add(BizPartnerUtil.assembleQFilterBizPartner());
            default:
                break;
        }
    }
    
    
    /**
     * <p>设置分录行中的字段为不可编辑</p>
     * @param entry 分录key
     * @param ispresentProp 是否赠品特征
     * @param entryprop 分录行控件属性字段key
     */
    public void setIsPersentUnable(String entry,String ispresentProp,String... entryprop) {
    	// Rows whose flag is false are left as they are; this method never re-enables fields.
    	DynamicObjectCollection cols = this.getModel().getEntryEntity(entry);
    	for(int i=0;i<cols.size();i++) {
    		DynamicObject dy = (DynamicObject)cols.get(i);
    		boolean ispresent = dy.getBoolean(ispresentProp);
    		if(ispresent) {
    			// Disables the given fields on row i only.
    			this.getView().setEnable(false, i,entryprop);
    		}
    	}
    }

}
