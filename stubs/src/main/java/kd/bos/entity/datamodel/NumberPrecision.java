// Stand-in for the host platform's summary value of a list column.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;

public class NumberPrecision {
    private BigDecimal result;

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }
}
