// Stand-in for the host platform's point-line chart: its axes and series, shown when bound.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Host;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

/**
 * Keeps the chart in memory; bindData passes its name, x categories and series data to Host.show,
 * and y axes are never kept.
 */
public class PointLineChart extends Control {
    private LocaleString name;
    private Axis xAxis;
    private final List<LineSeries> series = new ArrayList<>();

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setShowTooltip(boolean show) {
        // tooltips are not shown here
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis();
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis();
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public void bindData(BindingContext ctx) {
        Map<String, Object> shown = new LinkedHashMap<>();
        shown.put("chart", getKey());
        shown.put("name", name);
        shown.put("x", xAxis == null ? null : xAxis.getCategorys());
        for (LineSeries s : series) {
            shown.put(s.getName(), s.getData());
        }
        Host.show("chart", shown);
    }
}
