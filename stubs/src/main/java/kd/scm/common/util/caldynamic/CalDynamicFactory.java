// Stand-in for the vendor module's factory of the row calculator.
package kd.scm.common.util.caldynamic;

public class CalDynamicFactory {
    public ICalDynamic createCal() {
        return new RowCalculator();
    }
}
