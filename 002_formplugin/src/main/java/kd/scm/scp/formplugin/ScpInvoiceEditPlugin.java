/*
 * Edit-form logic for a supplier invoice bill with two entries: reconciliation lines in
 * "entryentity1" and invoice rows in "entryentity". Edits to quantity, price or amount on
 * reconciliation lines are recalculated through ICalDynamic. After each property change or row
 * deletion, the header totals sumamount, sumtax and sumtaxamount are summed again from every row.
 * On invoice rows, an overseas type (number INVOICETYPE30) cannot be mixed with other types. New
 * rows copy an existing overseas type and take defaults from the header org, currency and partner.
 * Toolbar handling opens the invoice URL after checking it, revokes by unaudit or unsubmit, and
 * opens log forms after successful operations.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.util.CollectionUtils;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.common.util.ScpCheckDiscounttype;

 public class ScpInvoiceEditPlugin extends ScpCoreBillEditPlugin {
		/**
		 * Stays true except while the qty1 handler writes qty1 back itself. The nested
		 * propertyChanged call that this write causes then skips the quantity block.
		 */
		private boolean isNeedChange = true;
	    /**
	     * One calculator instance, shared by every recalculation call on this form.
	     */
	    private ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
	    
	    @Override
	    public void loadData(LoadDataEventArgs e) {
	        super.loadData(e);
	        // Set after the parent has loaded, so later parent logic works on the reconciliation
	        // entry.
	        super.setEntryKey("entryentity1");
	    }
	    @Override
		public void afterBindData(EventObject e) {
			super.afterBindData(e);
			super.setIsPersentUnable("entryentity1", "ispresent1",
					"actcheckprice", "actchecktaxprice", "actcheckamount",
					"actchecktaxamount");
		}

		@Override
		public void itemClick(ItemClickEvent evt) {
			final String clickKey = evt.getItemKey();
			switch (clickKey) {
				// 查看发票
				case "bar_viewinvoice":
					// No check is needed here because beforeItemClick has already cancelled the
					// click when the address is empty or not http(s).
					String invAddress = getModel().getDataEntity().getString("invaddress");
					getView().openUrl(invAddress);
	
					break;
				case "bar_revoke":
					// Audited bills are unaudited; a bill in any other status is unsubmitted
					// instead.
					String billstatus = getModel().getDataEntity(true).getString("billstatus");
					if(BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
						getView().invokeOperation("unaudit");
					}else {
						getView().invokeOperation("unsubmit");
					}
	
					break;
	
			}
	
		}
	    
	    //判境外发票
	    private boolean isOverseasInvoices(DynamicObject invoiceTypeDy) {
	    	// A missing type counts as not overseas, so rows without a type are grouped with
	    	// domestic ones.
	    	if(invoiceTypeDy == null) {
	    		return false;
	    	}
	    	String invoiceType = invoiceTypeDy.getString("number");
	    	if(InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType)) {
	    		return true;
	    	}
	    	return false;
	    }
	    
	    @Override
		public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
			super.afterDoOperation(afterDoOperationEventArgs);
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			// The log forms open only when the operation returned a successful result.
			if (afterDoOperationEventArgs.getOperationResult() != null
					&& afterDoOperationEventArgs.getOperationResult()
							.isSuccess()) {
				FormShowParameter param = null;
				IDataModel dataModel = this.getModel();

				Map<String, Object> customFilter = new HashMap<>();

				// The filter carries this bill's primary key as a one-element array and the entity
				// name under ENTRY_KEY, for use by the log form that opens.
				customFilter.put("pkidcoll",
						new Object[] { dataModel.getDataEntity().getPkValue() });
				customFilter.put("ENTRY_KEY", dataModel.getDataEntity()
						.getDataEntityType().getName());

				switch (operateKey) {
				case "logquery":
					//供应商操作
					customFilter.put("isFromSupplier", Boolean.TRUE);
					// Only logquery sets isFromSupplier and opens in a new main tab; inputdellog
					// opens non-modal without the flag.
					param = BillFormUtil.assembleShowDynamicFormParam("scp_invlogquery",customFilter,null,ShowType.MainNewTabPage);
					getView().showForm(param);
					break;
				case "inputdellog":
					param = BillFormUtil.assembleShowDynamicFormParam("scp_invloginfo",customFilter,null,ShowType.NonModal);
					getView().showForm(param);
					break;
				case "deleteentry":
					IDataModel model = getModel();
					model.setValue("sumamount", calSum(model, "entryentity1", "amount1"));
					model.setValue("sumtax", calSum(model, "entryentity1", "tax1"));
					model.setValue("sumtaxamount", calSum(model, "entryentity1", "actchecktaxamount"));
					break;
				default:
					break;
				}	
				
				
				
			}

			// Recomputes the totals after deleteentry even when the operation failed or returned
			// no result. On success this repeats the recalculation done in the switch above.
			if("deleteentry".equals(operateKey)){
				IDataModel model = getModel();
				model.setValue("sumamount", calSum(model, "entryentity1", "amount1"));
				model.setValue("sumtax", calSum(model, "entryentity1", "tax1"));
				model.setValue("sumtaxamount", calSum(model, "entryentity1", "actchecktaxamount"));
			}
		}
		@Override
	    public void beforeItemClick(BeforeItemClickEvent evt) {
			super.beforeItemClick(evt);
			final String clickKey = evt.getItemKey();
			switch (clickKey) {
				// 查看发票
				case "bar_viewinvoice":
					String invAddress = getModel().getDataEntity().getString("invaddress");
					if (invAddress == null || invAddress.isEmpty() || (!invAddress.startsWith("https://") && !invAddress.startsWith("http://"))) {
						getView().showTipNotification(ResManager.loadKDString("发票下载地址为空或无效，不能下载浏览。", "ScpInvoiceEditPlugin_0", "scm-scp-formplugin", new Object[]{}));
						evt.setCancel(true);
					}
					break;
				default:
					break;
	
			}
		}

		@Override
	    public void propertyChanged(PropertyChangedArgs e) {
	    	super.propertyChanged(e);
	        final String propertyName = e.getProperty().getName();
	        IDataModel model = this.getModel();
	        DynamicObject dataEntity = model.getDataEntity(true);

	        //数量变更引起的调整
	         ChangeData[] changedDatas = e.getChangeSet();
	        // The flag blocks re-entry, because the setValue calls on qty1 below fire
	        // propertyChanged again.
	        if ("qty1".equals(propertyName) && isNeedChange()) {
	            this.setNeedChange(false);
	            BigDecimal oldVal = BigDecimal.ZERO;
	            BigDecimal newVal = BigDecimal.ZERO;
	            for (ChangeData changedData : changedDatas) {
	                int rowIndex = changedData.getRowIndex();
	                oldVal = CommonUtil.getBigDecimalPro(changedData.getOldValue());
	                newVal = CommonUtil.getBigDecimalPro(changedData.getNewValue());

	                if (null != oldVal && null != newVal) {
		                //将数量设置为0
	                    if (newVal.compareTo(BigDecimal.ZERO) == 0) {
	                        getModel().setValue("qty1", oldVal, rowIndex);
	                    }
	                    //数量变负
	                    if (oldVal.multiply(newVal).compareTo(BigDecimal.ZERO) < 0) {
	                        getModel().setValue("qty1", oldVal, rowIndex);
	                    }
	                    // 数量更改，重置基本单位数量
	                    DynamicObject material = (DynamicObject) getModel().getValue("material1", rowIndex);
	                    DynamicObject srcUnit = (DynamicObject) getModel().getValue("unit1", rowIndex);
	                    // qty1 is read again after any revert, so the base-unit quantity uses the
	                    // value that stays in the row.
	                    BigDecimal qty = (BigDecimal) getModel().getValue("qty1", rowIndex);
	                    if (material != null) {
	                        // Converts from the row's unit to the material's base unit. Without a
	                        // material, the base quantity equals the entered quantity.
	                        BigDecimal basicQty = CommonUtil.getDesQtyConv(material, srcUnit, qty, material.getDynamicObject("baseunit"));
	                        getModel().setValue("basicqty1", basicQty, rowIndex);
	                    } else {
	                        getModel().setValue("basicqty1", qty, rowIndex);
	                    }

	                    // 本位币金额
	                    ExchrateUtil.setLocalPrice(getModel().getDataEntity(true), changedData.getRowIndex(), "1", "1");

	                }
	            }
	            // The flag is restored only after all changed rows have been handled.
	            this.setNeedChange(true);

	        }

	        // This loop also runs for qty1, after the block above, so quantity edits reach the
	        // calculator as well.
	        for (ChangeData changedData : changedDatas) {
	            int rowIndex = changedData.getRowIndex();
	            Object modelValue = model.getValue(propertyName, rowIndex);
	            Object newValue = changedData.getNewValue();
	            Object oldValue = changedData.getOldValue();

	            //值为空时不再处理
				if(null == modelValue) {
					return;
				}

	            switch (propertyName) {
	//                 发票对账信息变更相关金额
	                case "amount1":
	                	model.setValue("sumamount", calSum(model, "entryentity1", propertyName));
	                    break;
	                 case "tax1":
	                	model.setValue("sumtax", calSum(model, "entryentity1", propertyName));
	                    break;

	//                 数量变更
	                case "qty1":
	                    iCalDynamic.proChanged(dataEntity, "entryentity1", "qty1","1", rowIndex);
	                    break;

	                //核对单价/含税单价
	                case "actchecktaxprice" :
	                case "actcheckprice" :
	                    // 优惠方式
		                boolean checkIsCompliance =  ScpCheckDiscounttype.checkIsCompliance(this.getView(), propertyName, newValue,
		                        oldValue, "1", rowIndex);
		                if(checkIsCompliance){
		                    iCalDynamic.proChanged(dataEntity, "entryentity1", propertyName,"1", rowIndex);
		                }
		                break;
	                case "actchecktaxamount":
		                iCalDynamic.proChanged(dataEntity, "entryentity1", "actchecktaxamount","1", rowIndex);
	                    break;

	                // 金额变更
	                case "actcheckamount":
		                iCalDynamic.proChanged(dataEntity, "entryentity1", "actcheckamount","1", rowIndex);
	                  break;
	            }
	        }
	        // Totals are summed again after every property change, not only after amount fields
	        // change.
	        getView().updateView("entryentity1");
	        model.setValue("sumtaxamount", calSum(model, "entryentity1", "actchecktaxamount"));
	        model.setValue("sumamount", calSum(model, "entryentity1", "amount1"));
	        model.setValue("sumtax", calSum(model, "entryentity1", "tax1"));
	        
	        // The invoice-row rules run after the totals; this call is skipped if the loop above
	        // returned early.
	        invoicePropChange(propertyName, model, dataEntity, changedDatas);
	    }
	    
	    
	    private void invoicePropChange(String propertyName,IDataModel model,DynamicObject dataEntity,ChangeData[] changedDatas) {
	    	
	        // These are the invoice rows, separate from the reconciliation lines in entryentity1.
	        DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
		    for (ChangeData changedData : changedDatas) {
		    	int rowIndex = changedData.getRowIndex();
		        Object modelValue = model.getValue(propertyName, rowIndex);
		        Object newValue = changedData.getNewValue();
		        Object oldValue = changedData.getOldValue();

				// Same early exit: a null current value stops checking of the remaining changed
				// rows.
				if(null == modelValue) {
					return;
				}
		        switch (propertyName) {
		            case "invoicetype":
		            	if(newValue instanceof DynamicObject) {
		            		DynamicObject invoicetype = (DynamicObject) newValue;
		            		boolean newValueoverseasInvoices = isOverseasInvoices(invoicetype);
		            		// Comparison needs at least one other row; a single-row entry accepts
		            		// any type.
		            		if(CollectionUtils.isNotEmpty(entryentitys) && entryentitys.size() > 1) {
		            			for (int i = 0; i < entryentitys.size(); i++) {
		            				if(rowIndex != i) {
		            					DynamicObject invoicetype0 = (DynamicObject) entryentitys.get(i).getDynamicObject("invoicetype");
		            					boolean historyoverseasInvoices = isOverseasInvoices(invoicetype0);
		            					// Types conflict when exactly one of the two rows is
		            					// overseas. For example, if row 0 is overseas and row 1 is
		            					// changed to a domestic type, row 1 gets its old type back
		            					// and the scan stops.
		            					if((!newValueoverseasInvoices && historyoverseasInvoices) || (newValueoverseasInvoices && !historyoverseasInvoices)) {
		            						this.getView().showTipNotification(ResManager.loadKDString("形式发票和非形式发票不可同时录入。", "ScpInvoiceEditPlugin_1", "scm-scp-formplugin", new Object[]{}));
				    						model.setValue("invoicetype",oldValue,rowIndex);
				    						break;
		            					}
		            				}
		            					
		            			}
		            		}
		            		
		            	}
	                    break;
		            case "invoiceamount":
		            	if(CollectionUtils.isNotEmpty(entryentitys)) {
		            		// For an overseas row, the entered invoice amount becomes invamount
		            		// and invtax is set to 0. Other types leave both fields unchanged.
		            		DynamicObject dynamicObject = entryentitys.get(rowIndex);
		            		DynamicObject invoicetype = (DynamicObject) dynamicObject.getDynamicObject("invoicetype");
		            		if(isOverseasInvoices(invoicetype)) {
		            			model.setValue("invamount",newValue,rowIndex);
		            			model.setValue("invtax",0,rowIndex);
		            		}
		            	}
	                    break;
		        }
		    }
	    }
    
	    @Override
	    public void afterAddRow(AfterAddRowEventArgs e) {
	        super.afterAddRow(e);
	        EntryProp entryProp = e.getEntryProp();
	        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
	        final String name = entryProp.getName();
	        // 获取数据包
	        DynamicObject dataEntity = getModel().getDataEntity(true);
	        switch (name) {
	            case "entryentity":
	                for (RowDataEntity rowData : rowDataEntities) {
	                     int insertRow = rowData.getRowIndex();
	                     DynamicObjectCollection entryentitys = dataEntity.getDynamicObjectCollection("entryentity");
	                     if(entryentitys != null && entryentitys.size() > 1) {
	                    	 for (int i = 0; i < entryentitys.size(); i++) {
	                    		 // The new row is skipped. The first other row with an overseas
	                    		 // type gives its type to the new row, so the entry stays
	                    		 // consistent with the mixing rule.
	                    		 if(insertRow != i) {
	                    			 DynamicObject invoicetype0 = (DynamicObject) entryentitys.get(i).getDynamicObject("invoicetype");
	                    			 boolean overseasInvoices = isOverseasInvoices(invoicetype0);
	                    			 if(overseasInvoices) {
	                    				 getModel().setValue("invoicetype", invoicetype0, insertRow);
	                        			 break;
	                    			 }
	                    		 }
	                    			 
	                    	 }
	                     }
	                     
	                     // Defaults are applied to every added row, whether or not a type was
	                     // copied.
	                     setInvoiceDefaultValue(dataEntity,insertRow);
	                }
	                break;

	        }
	    }
	    
	    private void setInvoiceDefaultValue(DynamicObject dataEntity,int insertRow) {
	        DynamicObject org = (DynamicObject) dataEntity.getDynamicObject("org");
	        if (org != null) {
	            // reccompany takes the org's ffirmname, invcurr takes the header currency and
	            // invcompany takes the partner's name. Each is skipped when the header value is
	            // null.
	            String ffirmname = org.getString("ffirmname");
	            getModel().setValue("reccompany", ffirmname,insertRow);
	        }
	        DynamicObject curr = (DynamicObject) dataEntity.getDynamicObject("curr");
	        if (curr != null) {
	            getModel().setValue("invcurr", curr,insertRow);
	        }
	        DynamicObject bizpartner = (DynamicObject) dataEntity.getDynamicObject("bizpartner");
	        if (bizpartner != null) {
	        	String bizpartnerName = bizpartner.getString("name");
	            getModel().setValue("invcompany", bizpartnerName,insertRow);
	        }
	    }
	    
	    /**
	     * 合计
	     */
	    private BigDecimal calSum(IDataModel datamodel, String entryKey, String propertyName) {
	        // Adds one column over every row of the entry; an entry with no rows gives zero.
	        BigDecimal sum = BigDecimal.ZERO;
	        int rowCount = datamodel.getEntryRowCount(entryKey);
	        for (int i = 0; i < rowCount; i++) {
	            sum = sum.add(((BigDecimal) datamodel.getEntryRowEntity(entryKey, i).getBigDecimal(propertyName)));
	        }
	        return sum;
	    }
		/**
		 * Public accessors for the re-entry flag used by the qty1 handling in propertyChanged.
		 */
		public boolean isNeedChange() {
			return isNeedChange;
		}
		public void setNeedChange(boolean isNeedChange) {
			this.isNeedChange = isNeedChange;
		}


	}
