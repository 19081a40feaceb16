// Stand-in for the host platform's line series of a chart.
package kd.bos.form.chart;

public class LineSeries {
    private final String name;
    private Number[] data;

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public Number[] getData() {
        return data;
    }
}
