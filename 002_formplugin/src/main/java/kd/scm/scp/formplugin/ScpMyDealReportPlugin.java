/*
 * Builds the deal-overview line chart once, when listeners are registered, with months on a
 * category x axis and order counts on a value y axis. IndexUtil.assembleOrderCount supplies the
 * data: its keys become the x categories and its values the series points, in the map's iteration
 * order. Clicks on the chart are listened for, but the click handler adds no action beyond the
 * base class.
 */
package kd.scm.scp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.scp.common.util.IndexUtil;

/**
 * 描述：供应商协同-我的成交概览。
 */
public class ScpMyDealReportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The chart is filled here, not in a data-binding event, so it is built each time
        // listeners are registered.
        this.addClickListeners(new String[]{"pointlinechartap"});
        initData();
    }

    private void initData() {
        Control pointLineChartCtrl = getControl("pointlinechartap");
        if (pointLineChartCtrl instanceof PointLineChart) {
            PointLineChart pieChart = (PointLineChart) pointLineChartCtrl;
            Axis xAxis = pieChart.createXAxis(ResManager.loadKDString("月份", "ScpMyDealReportPlugin_0", "scm-scp-formplugin", new Object[0]), AxisType.category);
            pieChart.setName(new LocaleString(ResManager.loadKDString("订单数", "ScpMyDealReportPlugin_1", "scm-scp-formplugin", new Object[0])));
            pieChart.createYAxis(ResManager.loadKDString("数量", "ScpMyDealReportPlugin_2", "scm-scp-formplugin", new Object[0]), AxisType.value);
            LineSeries series = pieChart.createSeries(ResManager.loadKDString("订单数", "ScpMyDealReportPlugin_1", "scm-scp-formplugin", new Object[0]));
            Map<String,Object> orderCount = IndexUtil.assembleOrderCount();
            List<String> months = new ArrayList<>(6);
            List<Object> dataList = new ArrayList<>(6);
            // Keys and values are gathered in one loop, so the n-th month always lines up with the
            // n-th point; the capacity of 6 is only an initial size.
            for(Map.Entry<String, Object> entry : orderCount.entrySet()){
                months.add(entry.getKey());
                dataList.add(entry.getValue());
            }
            xAxis.setCategorys(months.toArray(new String[0]));
            // Every value must be a Number for this array conversion; any other type raises
            // ArrayStoreException.
            series.setData(dataList.toArray(new Number[0]));
            pieChart.setShowTooltip(true);
            // A null binding context still sends the axes and series set above to the chart.
            pieChart.bindData((BindingContext)null);
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("barchartap") || key.equals("histogramchartap") || key.equals("pointlinechartap") || key.equals("piechartap")) {
            ChartClickEvent event = (ChartClickEvent) evt;
        }
    }

}
