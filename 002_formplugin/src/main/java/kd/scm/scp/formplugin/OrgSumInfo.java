package kd.scm.scp.formplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 手工对账：按结算组织汇总的含税金额
 */
public class OrgSumInfo {

    private DynamicObject org;

    /**
     * Starts at zero so that addSumTaxAmount always has a value to add to.
     */
    private BigDecimal sumTaxAmount = BigDecimal.ZERO;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public BigDecimal getSumTaxAmount() {
        return sumTaxAmount;
    }

    /**
     * A null amount counts as zero.
     */
    public void setSumTaxAmount(BigDecimal sumTaxAmount) {
        this.sumTaxAmount = sumTaxAmount == null ? BigDecimal.ZERO : sumTaxAmount;
    }

    /**
     * Adds one row's tax amount to the sum; a null amount adds nothing.
     */
    public void addSumTaxAmount(BigDecimal taxAmount) {
        if (taxAmount != null) {
            this.sumTaxAmount = this.sumTaxAmount.add(taxAmount);
        }
    }
}
