/*
 * Revokes bills chosen in a list. It reads each bill's status in one query, sends audited bills to
 * the unaudit operation and all others to unsubmit, and runs both with the same option. A
 * successful result with no message gets the operation's configured success text. The two results
 * are merged into one, and null is returned when no bill was found.
 */
package kd.scm.scp.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 单据列表撤销操作，包括：提交、已审核
 */
public class ScpBillRevokeHelper {

	/**
	 * 列表单据撤销操作：已审核的单据反审核，其余单据撤销提交；没有单据时返回 null
	 *
	 * @param primaryKeyValues 单据主键
	 * @param entityNumber     单据实体标识
	 * @return 操作结果
	 */
	public static OperationResult revokeListBill(Object[] primaryKeyValues, String entityNumber) {
		// One query reads the status of every key. Keys that match no bill are dropped and take
		// part in neither operation.
		QFilter qFilter = new QFilter("id", "in", primaryKeyValues);
		DynamicObjectCollection dynList = QueryServiceHelper.query(
				entityNumber,
				"id,billstatus",
				qFilter.toArray()
		);
		List<Long> submitList = new ArrayList<>(dynList.size());
		List<Long> auditList = new ArrayList<>(dynList.size());
		for (DynamicObject dyn : dynList) {
			Long billid = dyn.getLong("id");
			String billstatus = dyn.getString("billstatus");
			// Any status other than audited, draft included, is sent to unsubmit.
			if (BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
				auditList.add(billid);
			} else {
				submitList.add(billid);
			}
		}
		OperateOption option = OperateOption.create();
		OperationResult unauditResult = null;
		if (!auditList.isEmpty()) {
			unauditResult = OperationServiceHelper.executeOperate(
					"unaudit",
					entityNumber,
					auditList.toArray(),
					option
			);
			// When an operation succeeds with an empty message, the operation's successMsg from
			// entity metadata is used, so the user still sees text.
			if (unauditResult != null && unauditResult.isSuccess() && StringUtils.isEmpty(unauditResult.getMessage())) {
				Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, "unaudit");
				unauditResult.setMessage(LocaleString.fromMap((Map<String, String>) entityOperate.get("successMsg")).getLocaleValue());
			}
		}
		OperationResult unsubmitResult = null;
		if (!submitList.isEmpty()) {
			unsubmitResult = OperationServiceHelper.executeOperate(
					"unsubmit",
					entityNumber,
					submitList.toArray(),
					option
			);
			if (unsubmitResult != null && unsubmitResult.isSuccess() && StringUtils.isEmpty(unsubmitResult.getMessage())) {
				Map<String, Object> entityOperate = EntityMetadataCache.getDataEntityOperate(entityNumber, "unsubmit");
				unsubmitResult.setMessage(LocaleString.fromMap((Map<String, String>) entityOperate.get("successMsg")).getLocaleValue());
			}
		}
		// When both operations ran, the unsubmit result is merged into the unaudit result. When
		// only one ran, that result is returned alone.
		OperationResult operationResult = unauditResult;
		if (unsubmitResult != null) {
			if (operationResult == null) {
				operationResult = unsubmitResult;
			} else {
				operationResult.mergeOperateResult(unsubmitResult);
			}
		}
		return operationResult;
	}

}
