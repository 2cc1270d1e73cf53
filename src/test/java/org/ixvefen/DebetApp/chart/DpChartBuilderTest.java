/*
 * Checks that DpChartBuilder turns a chart type name, a title and values given through setters
 * into the matching JFreeChart, read back through the plot's dataset. A category chart is built
 * from value, row key and column key triples. A pie chart is built from keyed values. XY and
 * time-series charts are built from series opened by addSeries. A type name the builder does not
 * know gives null.
 */
package org.ixvefen.DebetApp.chart;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.xy.XYDataset;
import org.junit.Test;

public class DpChartBuilderTest {

	@Test
	public void buildsACategoryChartFromRowAndColumnValues() {
		DpChartBuilder b = new DpChartBuilder();
		b.setType("BarChart3D");
		b.setTitle("Обороти");
		b.setHorizontal(true);
		// The three values share two row keys, "2023" and "2024", and use the month strings as
		// column keys.
		b.setValue(10.0, "2023", "Січень");
		b.setValue(12.5, "2023", "Лютий");
		b.setValue(7.0, "2024", "Січень");
		JFreeChart chart = b.buildChart();
		assertEquals("Обороти", chart.getTitle().getText());
		CategoryPlot plot = chart.getCategoryPlot();
		assertEquals(PlotOrientation.HORIZONTAL, plot.getOrientation());
		// The row count is the number of distinct row keys: two values under "2023" and one under
		// "2024" give 2.
		assertEquals(2, plot.getDataset().getRowCount());
		assertEquals(12.5, plot.getDataset().getValue("2023", "Лютий").doubleValue(), 0);
	}

	@Test
	public void buildsPieXyAndTimeSeriesChartsFromSeries() {
		DpChartBuilder b = new DpChartBuilder();
		b.setType("PieChart");
		// For a pie chart, setValue takes a key and its value instead of row and column keys.
		b.setValue("Каса", 30.0);
		b.setValue("Банк", 70.0);
		assertEquals(70.0, ((PiePlot) b.buildChart().getPlot()).getDataset().getValue("Банк").doubleValue(), 0);

		b = new DpChartBuilder();
		b.setType("XYLineChart");
		b.addSeries("s1");
		// Points go to the series opened last, so s1 gets (1,2) and (2,4) and s2 gets only (1,3).
		b.setValue(1.0, 2.0);
		b.setValue(2.0, 4.0);
		b.addSeries("s2");
		b.setValue(1.0, 3.0);
		XYDataset xy = b.buildChart().getXYPlot().getDataset();
		assertEquals(2, xy.getSeriesCount());
		// Series 0, item 1 is the second point of s1, with y = 4.0. Series 1 holds the single
		// point added after addSeries("s2").
		assertEquals(4.0, xy.getYValue(0, 1), 0);
		assertEquals(1, xy.getItemCount(1));

		b = new DpChartBuilder();
		b.setType("TimeSeriesChart");
		b.addSeries("Залишок");
		// For a time series, the x value is a Date.
		b.setValue(new GregorianCalendar(2024, 0, 15).getTime(), 5.0);
		b.setValue(new GregorianCalendar(2024, 0, 16).getTime(), 8.0);
		XYDataset ts = b.buildChart().getXYPlot().getDataset();
		assertEquals(1, ts.getSeriesCount());
		assertEquals(8.0, ts.getYValue(0, 1), 0);

		// The same builder is reused with an unknown type name, so only the type decides the
		// result.
		b.setType("GanttChart");
		assertNull("an unknown type builds no chart", b.buildChart());
	}
}
