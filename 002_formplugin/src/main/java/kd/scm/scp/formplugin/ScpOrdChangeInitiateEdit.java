/*
 * Edit-form logic for an order-change bill ("scp_ordchange"). When the form opens, a supplier
 * data-permission check can stop it from opening. After data binding, the goods fields are shown
 * and material becomes optional for goods business types, and the delete button appears only for
 * bills already saved. After an operation, a submit reloads the form, a save shows delete, and a
 * delete closes the view. Editing promiseday on any row recomputes that row's chgtype by comparing
 * it with promisedayold.
 */
package kd.scm.scp.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.SupplierDataPermHelper;
import kd.scm.common.util.mal.MalNewOrderUtils;

public class ScpOrdChangeInitiateEdit extends ScpCoreBillEditPlugin {
	
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The permission check uses the key of the bill being opened.
		Object pkId = ((BillShowParameter) e.getSource()).getPkId();
		Map<String, Object> resultMap = SupplierDataPermHelper.verifySupplierDataPerm("scp_ordchange", pkId);
		// The result map key is read exactly as "succed"; its Boolean is unboxed directly.
		Boolean isSucceed = (Boolean) resultMap.get("succed");
		if (!isSucceed) {
			Object message = resultMap.get("message");
			// Cancelling here stops the form from opening and shows the helper's own message
			// instead.
			e.setCancel(true);
			e.setCancelMessage(message.toString());
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 物料商品切换显示
		BasedataEdit textEdit = this.getControl("material");
		DynamicObject businesstype = this.getModel().getDataEntity().getDynamicObject("businesstype");
		// For goods business types, material is made optional on both the control and its
		// property, and the goods columns are shown. Otherwise the goods columns are hidden and
		// material's required flag is left as it was.
		if (MalNewOrderUtils.checkIsGoodsBizType(businesstype)) {
			BasedataProp property = (BasedataProp) textEdit.getProperty();
			textEdit.setMustInput(false);
			property.setMustInput(false);
			this.getView().setVisible(Boolean.TRUE, "goods");
			this.getView().setVisible(Boolean.TRUE, "goodsname");
			this.getView().setVisible(Boolean.TRUE, "goodsmodel");
		} else {
			this.getView().setVisible(Boolean.FALSE, "goods");
			this.getView().setVisible(Boolean.FALSE, "goodsname");
			this.getView().setVisible(Boolean.FALSE, "goodsmodel");
		}
		
		//判断是否需要显示删除
		Long ordChangeId = this.getModel().getDataEntity().getLong("id");
		// The bill only exists in storage once it has been saved, so a new unsaved bill gets no
		// delete button.
		boolean flag = QueryServiceHelper.exists("scp_ordchange", ordChangeId);
		if (flag) {
			this.getView().setVisible(Boolean.TRUE, "bar_delete");
		}else {
			this.getView().setVisible(Boolean.FALSE, "bar_delete");
		}
		

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("submit".equals(operateKey)) {
			// Reloading after submit makes the form reflect the state the submit wrote.
			this.getView().invokeOperation("refresh");
		} else if("save".equals(operateKey)){
			//保存之后，显示删除
			this.getView().setVisible(Boolean.TRUE, "bar_delete");
		}else if ("delete".equals(operateKey)) {
			// The view closes once the bill it shows has been deleted.
			this.getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataEntityProperty property = e.getProperty();
		if ("promiseday".equals(property.getName())) {
			// Only changes to promiseday affect chgtype.
			setChgType(e);
		}

	}

	// 除去原子段 给 变更类型 chgtype 赋值  1-》时间变更
	private void setChgType(PropertyChangedArgs e) {
		// One event can carry several rows, so each change is applied to its own row index.
		ChangeData[] changeSet = e.getChangeSet();
		for (ChangeData changeData : changeSet) {
			int rowIndex = changeData.getRowIndex();
			Date promiseDay = (Date) changeData.getNewValue();
			Date promiseDayOld = (Date) this.getModel().getValue("promisedayold", rowIndex);
			// Worked cases: with no old date, a newly set date gives "1" and a cleared date gives
			// null. With an old date, an equal new date gives null, and a different or cleared new
			// date gives "1".
			if (promiseDayOld == null) {
				if (promiseDay == null) {
					this.getModel().setValue("chgtype", null, rowIndex);
				} else {
					this.getModel().setValue("chgtype", "1", rowIndex);
				}
			} else {
				// compareTo is 0 only when both dates hold the same instant, so a date set back to
				// the old value clears the change type.
				if (promiseDay != null && promiseDay.compareTo(promiseDayOld) == 0) {
					this.getModel().setValue("chgtype", null, rowIndex);
				} else {
					this.getModel().setValue("chgtype", "1", rowIndex);
				}
			}

		}
	}

}
