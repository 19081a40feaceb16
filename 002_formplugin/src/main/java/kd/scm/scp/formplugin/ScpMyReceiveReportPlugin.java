/*
 * Builds the received-payment overview line chart when listeners are registered, with months on a
 * category x axis and amounts on a value y axis. IndexUtil.assemblePaymentAmount gives an amount
 * per month, and each amount is divided by 10000 to match the axis unit of ten thousand yuan.
 * Months and points follow the map's iteration order, and chart clicks take no action beyond the
 * base class.
 */
package kd.scm.scp.formplugin;

import java.math.BigDecimal;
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
 * 描述：供应商协同-我的收款概览。
 */
public class ScpMyReceiveReportPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"pointlinechartap"});
        // The chart data is queried and set during listener registration, so each registration
        // rebuilds it.
        initData();
    }

    private void initData() {
        Control pointLineChartCtrl = getControl("pointlinechartap");
        if (pointLineChartCtrl instanceof PointLineChart) {
            PointLineChart pieChart = (PointLineChart) pointLineChartCtrl;
            Axis xAxis = pieChart.createXAxis(ResManager.loadKDString("月份", "ScpMyReceiveReportPlugin_0", "scm-scp-formplugin", new Object[0]), AxisType.category);
            pieChart.setName(new LocaleString(ResManager.loadKDString("收款金额", "ScpMyReceiveReportPlugin_1", "scm-scp-formplugin", new Object[0])));
            pieChart.createYAxis(ResManager.loadKDString("金额(万元)", "ScpMyReceiveReportPlugin_2", "scm-scp-formplugin", new Object[0]), AxisType.value);
            LineSeries series = pieChart.createSeries(ResManager.loadKDString("收款金额", "ScpMyReceiveReportPlugin_1", "scm-scp-formplugin", new Object[0]));
            // Keys become the month categories and the BigDecimal values the series points, taken
            // together in one loop so each pair stays aligned.
            Map<String,BigDecimal> orderCount = IndexUtil.assemblePaymentAmount();
            List<String> months = new ArrayList<>(6);
            List<Object> dataList = new ArrayList<>(6);
            for(Map.Entry<String, BigDecimal> entry : orderCount.entrySet()){
                months.add(entry.getKey());
                // Division by 10000 always gives an exact decimal, so divide needs no scale or
                // rounding; for example 125000 becomes 12.5.
                dataList.add(entry.getValue().divide(BigDecimal.valueOf(10000L)));
            }
            xAxis.setCategorys(months.toArray(new String[0]));
            // The scaled BigDecimal values are Numbers, so the array conversion accepts them.
            series.setData(dataList.toArray(new Number[0]));
            pieChart.setShowTooltip(true);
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
