/*
 * Checks that every invoice entry row has an invoice code, unless the row's invoice type is one of
 * five exempt types. validate walks each bill's entryentity rows with a 1-based counter and adds
 * one localized error per blank row, naming the bill number and the row. preparePropertys makes
 * sure the bill number, the entry and the code and type fields are loaded.
 */
package kd.scm.scp.opplugin;

import java.text.MessageFormat;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.invcloud.enums.InvoiceTypeEnum;

import org.apache.commons.lang.StringUtils;

public final class ScpInvoiceInvCodeValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> filds = super.preparePropertys();
		filds.add("billno");
		filds.add("entryentity");
		filds.add("entryentity.invserialnum");
		filds.add("entryentity.invsource");
		filds.add("entryentity.invcode");
		filds.add("entryentity.invoicetype");
		return filds;
	}

	@Override
	public void validate() {
		ExtendedDataEntity[] rowDataEntity = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : rowDataEntity) {
			DynamicObject data = dataEntity.getDataEntity();
			String billno = data.getString("billno");
			DynamicObjectCollection rows = data.getDynamicObjectCollection("entryentity");
			// The row number shown to users starts at 1 and counts every row, including rows that
			// pass, so the third row is reported as 3 even if the first two are valid.
			int i = 1;
			for (DynamicObject entry : rows) {
				String invcode = entry.getString("invcode");
				DynamicObject invoiceTypeDy = entry.getDynamicObject("invoicetype");
				//针对海外发票和数电发票，无需校验
				if (!isOverseasOrDigitalInvoices(invoiceTypeDy) && StringUtils.isBlank(invcode)) {
					addErrorMessage(dataEntity,
							MessageFormat.format(
									ResManager.loadKDString("开票单{0}第{1}行，请填写发票代码。",
											"ScpInvoiceInvCodeValidator_0", "scm-scp-opplugin", new Object[0]),
									billno, i));
				}
				i++;
			}
		}
	}

	/**
	 * 判断发票类型是否为海外发票和数电发票
	 *
	 * @param invoiceTypeDy 发票类型
	 * @return true：是；false:不是
	 */
	private boolean isOverseasOrDigitalInvoices(DynamicObject invoiceTypeDy) {
		// Without a type the row cannot be exempt, so a missing code on that row is reported.
		if (invoiceTypeDy == null) {
			return false;
		}
		String invoiceType = invoiceTypeDy.getString("number");
		// Compares the type's number with the values of INVOICETYPE26 through INVOICETYPE30. Any
		// other number, including null, returns false.
		if (!InvoiceTypeEnum.INVOICETYPE30.getVal().equals(invoiceType) &&
				!InvoiceTypeEnum.INVOICETYPE29.getVal().equals(invoiceType) &&
				!InvoiceTypeEnum.INVOICETYPE28.getVal().equals(invoiceType) &&
				!InvoiceTypeEnum.INVOICETYPE26.getVal().equals(invoiceType) &&
				!InvoiceTypeEnum.INVOICETYPE27.getVal().equals(invoiceType)) {
			return false;
		}
		return true;
	}
}
