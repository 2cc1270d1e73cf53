/*
 * Builds a JFreeChart from a chart type name, its labels and data fed in step by step. Calling
 * setType picks and creates a matching empty dataset. Then addSeries and the two setValue methods
 * fill that dataset, and buildChart hands it to the ChartFactory method for the same type name.
 * The calls must come in that order. Calling setType again replaces the dataset and drops any
 * values added so far.
 */
package org.ixvefen.DebetApp.chart;

import java.util.Date;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

public class DpChartBuilder {
	String type = "";
	String title = "";
	String xAxisLabel = "";
	String yAxisLabel = "";
	/**
	 * Holds whichever dataset createDataset chose; the other methods cast it according to type, so
	 * it must match the current type.
	 */
	Object dataset = null;
	/**
	 * The series most recently created by addSeries. The two-argument setValue appends to it, and
	 * createDataset reads it for time series charts.
	 */
	Object series = null;
	/**
	 * Category and time series charts read these copies, which are set only through setXAxisLabel
	 * and setYAxisLabel.
	 */
	private String categoryAxisLabel;
	private String valueAxisLabel;
	private boolean legend = true;
	private boolean tooltips = true;
	private boolean urls;
	private PlotOrientation orientation = PlotOrientation.VERTICAL;

	public DpChartBuilder() {

		this.urls = false;
	}

	public String getXAxisLabel() {

		return xAxisLabel;
	}

	/**
	 * Keeps the XY label and the category label in step, so either chart family shows it.
	 */
	public void setXAxisLabel(String xAxisLabel) {

		this.xAxisLabel = xAxisLabel;
		this.categoryAxisLabel = xAxisLabel;
	}

	public String getYAxisLabel() {

		return yAxisLabel;
	}

	public void setYAxisLabel(String yAxisLabel) {

		this.yAxisLabel = yAxisLabel;
		this.valueAxisLabel = yAxisLabel;
	}

	public PlotOrientation getOrientation() {

		return orientation;
	}

	public void setOrientation(PlotOrientation orientation) {

		this.orientation = orientation;
	}

	/**
	 * true gives HORIZONTAL; false gives VERTICAL, which is also the starting value.
	 */
	public void setHorizontal(boolean value) {

		this.orientation = (value ? PlotOrientation.HORIZONTAL
				: PlotOrientation.VERTICAL);
	}

	public boolean isHorizontal() {

		if (this.orientation == PlotOrientation.HORIZONTAL)
			return true;
		else
			return false;
	}

	public boolean isLegend() {

		return legend;
	}

	public void setLegend(boolean legend) {

		this.legend = legend;
	}

	public String getTitle() {

		return title;
	}

	public void setTitle(String title) {

		this.title = title;
	}

	/**
	 * The dataset is rebuilt here, so this must run before addSeries or setValue, and again only
	 * if earlier data may be lost.
	 */
	public void setType(String type) {

		this.type = type;
		this.dataset = createDataset();
	}

	/**
	 * Checks run in order and the first match wins. Any name containing "PIE" in any case, such as
	 * "PieChart3D", gets a pie dataset. TimeSeriesChart gets a collection seeded with the current
	 * series. Names containing "XY", plus Histogram and PolarChart, get an XY collection. Every
	 * other name, unknown ones included, gets a category dataset.
	 */
	private Object createDataset() {

		if (this.type.toUpperCase().indexOf("PIE") != -1)
			return new DefaultPieDataset();
		if (this.type.equalsIgnoreCase("TimeSeriesChart"))
			return new TimeSeriesCollection((TimeSeries) this.series);
		if ((this.type.toUpperCase().indexOf("XY") != -1)
				|| (this.type.equalsIgnoreCase("Histogram"))
				|| (this.type.equalsIgnoreCase("PolarChart")))
			return new XYSeriesCollection();
		return new DefaultCategoryDataset();
	}

	/**
	 * Each known name is tested on its own, ignoring case. A type matching none of them returns
	 * null. Every cast assumes the dataset came from setType with this same type. Pie and polar
	 * charts take no axis labels or orientation.
	 */
	public JFreeChart buildChart() {

		JFreeChart jfc = null;
		if (this.type.equalsIgnoreCase("PieChart3D"))
			jfc = ChartFactory.createPieChart3D(this.title,
					(DefaultPieDataset) this.dataset, this.legend,
					this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("PieChart"))
			jfc = ChartFactory.createPieChart(this.title,
					(DefaultPieDataset) this.dataset, this.legend,
					this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("XYAreaChart"))
			jfc = ChartFactory.createXYAreaChart(this.title, this.xAxisLabel,
					this.yAxisLabel, (XYDataset) this.dataset,
					this.orientation, this.legend, this.tooltips, this.urls);
		// The false tells ChartFactory the x axis is a plain number axis, not a date axis.
		if (this.type.equalsIgnoreCase("XYBarChart"))
			jfc = ChartFactory.createXYBarChart(this.title, this.xAxisLabel,
					false, this.yAxisLabel, (IntervalXYDataset) this.dataset,
					this.orientation, this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("XYLineChart"))
			jfc = ChartFactory.createXYLineChart(this.title, this.xAxisLabel,
					this.yAxisLabel, (XYDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("XYStepAreaChart"))
			jfc = ChartFactory.createXYStepAreaChart(this.title,
					this.xAxisLabel, this.yAxisLabel, (XYDataset) this.dataset,
					this.orientation, this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("XYStepChart"))
			jfc = ChartFactory.createXYStepChart(this.title, this.xAxisLabel,
					this.yAxisLabel, (XYDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("PolarChart"))
			jfc = ChartFactory.createPolarChart(this.title,
					(XYDataset) this.dataset, this.legend, this.tooltips,
					this.urls);
		// The XY collection made by createDataset also serves as the interval dataset this chart
		// needs.
		if (this.type.equalsIgnoreCase("Histogram"))
			jfc = ChartFactory.createHistogram(this.title, this.xAxisLabel,
					this.yAxisLabel, (IntervalXYDataset) this.dataset,
					this.orientation, this.legend, this.tooltips, this.urls);
		// Time series charts take no orientation, so setHorizontal has no effect on them.
		if (this.type.equalsIgnoreCase("TimeSeriesChart"))
			jfc = ChartFactory.createTimeSeriesChart(this.title,
					this.xAxisLabel, this.valueAxisLabel,
					(TimeSeriesCollection) this.dataset, this.legend,
					this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("AreaChart"))
			jfc = ChartFactory.createAreaChart(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("BarChart"))
			jfc = ChartFactory.createBarChart(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("BarChart3D"))
			jfc = ChartFactory.createBarChart3D(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("LineChart"))
			jfc = ChartFactory.createLineChart(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("LineChart3D"))
			jfc = ChartFactory.createLineChart3D(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("StackedAreaChart"))
			jfc = ChartFactory.createStackedAreaChart(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("StackedBarChart"))
			jfc = ChartFactory.createStackedBarChart(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		if (this.type.equalsIgnoreCase("StackedBarChart3D"))
			jfc = ChartFactory.createStackedBarChart3D(this.title,
					this.categoryAxisLabel, this.valueAxisLabel,
					(CategoryDataset) this.dataset, this.orientation,
					this.legend, this.tooltips, this.urls);
		this.type.equalsIgnoreCase("StackedBarChart3D");
		return jfc;
	}

	/**
	 * The branch is chosen first by a pie type name, then by whether the current series is a
	 * TimeSeries, and otherwise it falls to XY. Pie keys are stored through toString, and every
	 * amount must be a Double. Any failure is printed to standard error and the value is dropped
	 * rather than thrown: a wrong argument type, a null series, or an XY point added before
	 * addSeries.
	 */
	public void setValue(Object key, Object amount) {

		try {
			if (this.type.toUpperCase().indexOf("PIE") != -1) {
				((DefaultPieDataset) this.dataset).setValue(key.toString(),
						(Double) amount);
			} else if (this.series instanceof TimeSeries) {
				// Each Date is reduced to its calendar day. A second value for the same day makes
				// TimeSeries.add throw, so it is lost through the catch below.
				Day day = new Day((Date) key);
				((TimeSeries) this.series).add(day, (Double) amount);
			} else {
				((XYSeries) this.series).add((Double) key, (Double) amount);
			}
		} catch (Exception e) {
			System.err.println("DpChartBuilder.setValue: " + e);
		}
	}

	/**
	 * For category charts the row key names the series and the column key the category. For
	 * example, (5, "Sales", "Q1") puts 5 in the Q1 bar of Sales. There is no catch, so a
	 * non-category dataset raises ClassCastException.
	 */
	public void setValue(Object value, String rowKey, String columnKey) {

		((DefaultCategoryDataset) this.dataset).addValue((Number) value,
				rowKey, columnKey);
	}

	/**
	 * Each call replaces series, so later setValue calls go to the newest one. For pie and
	 * category datasets nothing is created and series stays as it was.
	 */
	public void addSeries(String name) {

		if (this.type.equalsIgnoreCase("TimeSeriesChart")) {
			this.series = new TimeSeries(name);
			((TimeSeriesCollection) this.dataset)
					.addSeries((TimeSeries) this.series);
		} else if ((this.dataset instanceof XYSeriesCollection) == true) {
			this.series = new XYSeries(name);
			((XYSeriesCollection) this.dataset).addSeries((XYSeries) this.series);
		}
	}
}
