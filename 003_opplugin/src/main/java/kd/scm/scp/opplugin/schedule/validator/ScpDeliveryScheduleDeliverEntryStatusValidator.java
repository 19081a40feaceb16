/*
 * Validates the ship operation row by row. Each selected delivery schedule entry row must have
 * entry status A, otherwise that row gets an error.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpBillTypeHelper;

/**
 * 行状态校验器
 *
 */
public final class ScpDeliveryScheduleDeliverEntryStatusValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		
		Set<String> propertys = super.preparePropertys();
		propertys.add("materialentry.seq");
		propertys.add("entrystatus");
		
		return propertys;
	}
	
	@Override
	public void validate() {
		
		// The selected entry ids are parsed from the list selection passed in the operation
		// option.
		String value = this.getOption().getVariableValue("bos_listselectedrowcollection");
		Set<Long> selectRowIds = ScpBillTypeHelper.assembleSelectRowIds(value);
		ExtendedDataEntity[] dataEntities = getDataEntities();
		String errorMessage = ResManager.loadKDString("行状态不是正常，无法执行发货。", "ScpDeliveryScheduleDeliverEntryStatusValidator_0", "scm-scp-opplugin", new Object[0]);
		
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			
			DynamicObject row = extendedDataEntity.getDataEntity();
			// 只校验选中行
			Long entryId  = row.getLong("id");
			if (!selectRowIds.contains(entryId)) {
				continue;
			}
			
			String entrystatus = row.getString("entrystatus");
			// 当行状态不等于正常时，才进行报错
			if (!"A".equalsIgnoreCase(entrystatus)) {
				// The comparison ignores case, so both a and A pass, while a null status fails.
				this.addMessage(extendedDataEntity, errorMessage);
			}
		}
	}
	
	@Override
	public String getEntityKey() {
		// Makes each data entity an entry row of materialentry, so getDataEntity returns the row
		// and its id is the entry id.
		return "materialentry";
	}
}
