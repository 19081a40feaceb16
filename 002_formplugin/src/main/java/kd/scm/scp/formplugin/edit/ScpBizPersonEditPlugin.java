/*
 * Form plugin for a business contact record that ties its "user" and "supplier" fields to trading
 * partners. On registration it limits the supplier picker to partners chosen by BizPartnerUtil. It
 * also hooks the user picker so that, each time the picker opens, users are limited to phones
 * found in pur_supuser rows of the current partner ids. Choosing a user or supplier passes the new
 * value to the matching util, which fills dependent fields. A new record gets the current org and
 * user as creator.
 */
package kd.scm.scp.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.ORMUtil;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.SupplierChangeUtil;
import kd.scm.common.util.UserChangUtil;

/**
 * 新增或编辑界面插件
 */
public final class ScpBizPersonEditPlugin extends AbstractFormPlugin {

	/*
	 * @see kd.bos.form.plugin.AbstractFormPlugin#propertyChanged(kd.bos.
	 * entity .datamodel.events.PropertyChangedArgs)
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The value is read back from the model, not from the event. A cleared field gives a
		// non-DynamicObject value such as null, so the utils are skipped.
		String proName = e.getProperty().getName();
		IDataModel dataModel = this.getModel();
		Object value = dataModel.getValue(proName);
		switch (proName) {
			// 联系人
			case "user":
				if (value instanceof DynamicObject) {
					UserChangUtil.userChange(dataModel, (DynamicObject) value);
				}
				break;
			// 商家
			case "supplier":
				if (value instanceof DynamicObject) {
					SupplierChangeUtil.supplierChange(dataModel, (DynamicObject) value);
				}
				break;
			default:
				break;
		}
	}

	/*
	 * @see kd.bos.form.plugin.AbstractFormPlugin#registerListener(java.util.EventObject)
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit supScope = (BasedataEdit) this.getControl("supplier");
		// 只查协同交易为是的商家
		supScope.setQFilter(BizPartnerUtil.assembleQFilterBizPartner());
		// 联系人也只查和交易伙伴绑定过的用户
		BasedataEdit user = (BasedataEdit) this.getControl("user");
		user.addBeforeF7SelectListener(new BeforeF7SelectListener() {

			@Override
			public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
				// The phone set is rebuilt each time the picker opens, so partner bindings changed
				// after the form loaded are reflected.
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("phone", "in", getUserByPhone()));

			}
		});
	}

	//联系人只可选择和交易伙伴绑定过的用户
	public Set<String> getUserByPhone() {
		// Loads only user.phone from pur_supuser rows whose bizpartner is in the partner ids. Rows
		// with no linked user are skipped, and the set drops phones repeated across several
		// partner rows.
		Map<String, Map<String, Object>> params = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", BizPartnerUtil.getBizPartnerIds());
		params.put("bizpartner", idMap);
		Set<String> phoneList = new HashSet<String>();
		DynamicObject[] cols = ORMUtil.load("pur_supuser", "user.phone", params);
		for (DynamicObject dynamicObject : cols) {
			if (dynamicObject.getDynamicObject("user") != null) {
				phoneList.add(dynamicObject.getDynamicObject("user").getString("phone"));
			}
		}
		return phoneList;
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel dataModel = this.getModel();
		dataModel.setValue("createorg",
				Long.valueOf((RequestContext.get().getOrgId())));
		dataModel.setValue("creator", RequestContext.get().getUserId());

	}
}
