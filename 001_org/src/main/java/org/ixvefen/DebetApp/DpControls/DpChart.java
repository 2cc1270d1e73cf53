/*
 * Adapts a JFreeChart SWT ChartComposite to the IDpInputControl interface, so the chart can be
 * handled like an input control whose value is the displayed chart. State queries and setters
 * guard against a null or disposed composite, while mask and validation calls are accepted and
 * ignored. A DpChartBuilder is created alongside the composite and is reached only through
 * getChartBuilder.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.chart.DpChartBuilder;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.swt.ChartComposite;

public class DpChart implements IDpInputControl {

	ChartComposite chartComposite = null;
	DpChartBuilder chartBuilder = null;
	
	/**
	 * @return the chartBuilder
	 */
	public DpChartBuilder getChartBuilder() {
		return chartBuilder;
	}

	JSEngine eng=new JSEngine();
	
	public DpChart(Composite parent, int style) {
		chartBuilder = new DpChartBuilder();
		chartComposite = new ChartComposite(parent,style);
	}

	/**
	 * @see org.eclipse.swt.widgets.Composite#setLayoutData(java.lang.Object)
	 */
	public void setLayoutData(GridData ld) {
		if (chartComposite!=null) chartComposite.setLayoutData(ld);
	}
	

	@Override
	public Control getCtrl() {
		return chartComposite;
	}

	@Override
	public String getMask() {
		return null;
	}

	@Override
	public Object getValue() {
		// The value is the chart object itself, or null once the composite is disposed.
		return getChart();
	}

	@Override
	public boolean isEnabled() {
		// Reports true only when the composite exists, is not disposed and is itself enabled.
		if (chartComposite==null||chartComposite.isDisposed()) return false;
		if (chartComposite.isEnabled()) return true;
		return false;
	}

	@Override
	public boolean isVisible() {
		if (chartComposite==null||chartComposite.isDisposed()) return false;
		if (chartComposite.isVisible()) return true;
		return false;
	}

	@Override
	public void setEnabled(boolean en) {
		if (chartComposite!=null&&!chartComposite.isDisposed())
			chartComposite.setEnabled(en);
	}

	@Override
	public boolean setFocus() {
		if (chartComposite==null||chartComposite.isDisposed())return false;
		return chartComposite.setFocus();
	}

	@Override
	public void setMask(String mask) {		
	}

	@Override
	public void setValidate(boolean doValidate) {
	}

	@Override
	public void setValue(Object obj) {
		// Any value that is not a JFreeChart, including null, is ignored, so setValue cannot clear
		// the chart.
		if (obj instanceof JFreeChart){
			setChart((JFreeChart)obj);
		}
	}
	
	public void setChart(JFreeChart chart){
		chartComposite.setChart(chart);
	}
	
	public JFreeChart getChart(){
		if (chartComposite==null||chartComposite.isDisposed()) return null;
		return chartComposite.getChart();
	}

	@Override
	public void setVisible(boolean en) {
		if (chartComposite!=null&&!chartComposite.isDisposed())
			chartComposite.setVisible(en);
	}

	@Override
	public Object getData(String key) {
		// The data methods go through getCtrl with no null or disposal check and share the
		// composite's own SWT key/value store.
		return getCtrl().getData(key);
	}

	@Override
	public Object getData() {
		return getCtrl().getData();
	}

	@Override
	public void setData(String key, Object data) {
		getCtrl().setData(key, data);
	}

	@Override
	public void setData(Object data) {
		getCtrl().setData(data);
	}
}
