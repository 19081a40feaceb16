/*
 * Validates the ship operation row by row. Each selected delivery schedule entry row must have
 * promise status B, otherwise that row gets an error.
 */
package kd.scm.scp.opplugin.schedule.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.scp.business.ScpBillTypeHelper;

/**
 * 确认状态校验器
 *
 */
public class ScpDeliveryScheduleDeliverPromiseStatusValidator extends AbstractValidator {
	
	@Override
	public Set<String> preparePropertys() {
		
		Set<String> propertys = super.preparePropertys();
		propertys.add("promisestatus");
		propertys.add("materialentry.seq");
		
		return propertys;
	}
	
	@Override
	public void validate() {
		
		String value = this.getOption().getVariableValue("bos_listselectedrowcollection");
		// The selected entry ids are parsed from the list selection passed in the operation
		// option.
		Set<Long> selectRowIds = ScpBillTypeHelper.assembleSelectRowIds(value);
		ExtendedDataEntity[] dataEntities = getDataEntities();
		String errorMessage = ResManager.loadKDString("确认状态不是供应商已确认，无法执行发货。", "ScpDeliveryScheduleDeliverPromiseStatusValidator_0", "scm-scp-opplugin", new Object[0]);
		
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			
			DynamicObject row = extendedDataEntity.getDataEntity();
			// 只校验选中行
			Long entryId  = row.getLong("id");
			if (!selectRowIds.contains(entryId)) {
				continue;
			}
			
			String promisestatus = row.getString("promisestatus");
			// 当确认状态不为“供应商已确认”时才进行报错
			if (!"B".equalsIgnoreCase(promisestatus)) {
				// Case is ignored, so b passes. A null status fails, as does any other status,
				// such as the D that confirmation sets on unmet rows.
				this.addMessage(extendedDataEntity, errorMessage);
			}
		}
	}
	
	@Override
	public String getEntityKey() {
		// Each data entity is a materialentry row, so its id is the entry id matched against the
		// selection.
		return "materialentry";
	}
}
