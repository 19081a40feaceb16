/*
 * Builds a point-line chart of monthly order amounts and handles clicks on chart controls.
 * registerListener adds the click listener and then fills the chart through initData. initData
 * reads month-to-amount pairs from IndexUtil, scales them to units of ten thousand, and binds them
 * to the chart as matching arrays of categories and values.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.scp.common.util.IndexUtil;

/**
 * 订单交易金额图表
 */
public class ScpDealAmountReportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("pointlinechartap");
        // The chart is filled during listener registration, so each registration rebuilds the axes
        // and series from the current amounts.
        this.initData();
    }

    private void initData() {
        Control chartControl = this.getControl("pointlinechartap");
        // If the control is missing or is another type, no chart data is built.
        if (chartControl instanceof PointLineChart) {
            PointLineChart pointLineChart = (PointLineChart) chartControl;
            // x轴
            Axis xAxis = pointLineChart.createXAxis(ResManager.loadKDString("月份", "ScpDealAmountReportPlugin_0", "scm-scp-formplugin"), AxisType.category);

            // 折线
            pointLineChart.setName(new LocaleString(ResManager.loadKDString("订单金额", "ScpDealAmountReportPlugin_1", "scm-scp-formplugin")));
            LineSeries series = pointLineChart.createSeries(ResManager.loadKDString("订单金额", "ScpDealAmountReportPlugin_1", "scm-scp-formplugin"));

            // 订单金额
            IndexUtil.assembleOrderAmount();
            Map<String, BigDecimal> orderCount = IndexUtil.assembleOrderAmount();

            /* x轴和数据集合 */
            ArrayList<String> months = new ArrayList<>(6);
            ArrayList<Object> dataList = new ArrayList<>(6);
            // months and dataList are filled in one pass, so index i of the categories always
            // matches index i of the values. The category order is the map's iteration order.
            for (Map.Entry<String, BigDecimal> entry : orderCount.entrySet()) {
                months.add(entry.getKey());
                // Dividing by 10000 gives the 万元 unit of the y axis, e.g. 1234500 becomes 123.45.
                // The quotient always terminates because 10000 has only the prime factors 2 and 5,
                // so divide without a scale cannot throw.
                dataList.add(entry.getValue().divide(BigDecimal.valueOf(10000L)));
            }
            xAxis.setCategorys(months.toArray(new String[0]));
            series.setData(dataList.toArray(new Number[0]));

            // y轴
            pointLineChart.createYAxis(ResManager.loadKDString("金额(万元)", "ScpDealAmountReportPlugin_2", "scm-scp-formplugin"), AxisType.value);
            pointLineChart.setShowTooltip(true);
            pointLineChart.bindData(null);
        }
    }

    /*
        底板chart点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        ChartClickEvent chartClickEvent;
        // Only these four chart keys cast the event to ChartClickEvent; events from other controls
        // are not cast.
        if (key.equals("barchartap")
                || key.equals("histogramchartap")
                || key.equals("pointlinechartap")
                || key.equals("piechartap")) {
            chartClickEvent = (ChartClickEvent) evt;
        }
    }
}
