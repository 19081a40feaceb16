// Stand-in for the host platform's kinds of chart axis.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
