/*
 * Relays every Gantt chart callback to one script function. Each method calls func on handler
 * through the listener's JSEngine and passes an argument array whose first element is the callback
 * name, for example "zoomedIn", followed by the callback's own arguments. Lists become Object
 * arrays and int zoom levels become Integer objects before they reach the script.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.Calendar;
import java.util.List;

import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.nebula.widgets.ganttchart.GanttEvent;
import org.eclipse.nebula.widgets.ganttchart.IGanttEventListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;

class DpGanttEventListener implements IGanttEventListener {
	
	/**
	 * Created once per listener instance.
	 */
	private JSEngine jsEng = new JSEngine();
	Object handler=null;
	String func=null;
	public DpGanttEventListener(Object handler , String func){
		this.handler = handler;
		this.func = func;
	}
	/**
	 * This constructor leaves func null, yet every callback still passes func to callObjectMethod.
	 */
	public DpGanttEventListener(Object handler ){
		this.handler = handler;
	}
	@Override
	public void eventDoubleClicked(GanttEvent event, MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventDoubleClicked",event,me});
	}

	@Override
	public void eventHeaderSelected(Calendar newlySelectedDate, List allSelectedDates) {
		// toArray runs without a null check, so a null list from the chart throws before the
		// script is called; the same holds for every other callback that takes a list.
		jsEng.callObjectMethod(handler, func, new Object[] { "eventHeaderSelected",newlySelectedDate,allSelectedDates.toArray()});
	}

	@Override
	public void eventPropertiesSelected(List events) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventPropertiesSelected",events.toArray()});
	}

	@Override
	public void eventSelected(GanttEvent event, List allSelectedEvents,	MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventSelected",event,allSelectedEvents.toArray(),me});			
	}

	@Override
	public void eventsDeleteRequest(List events, MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventsDeleteRequest",events.toArray(),me});			
	}

	@Override
	public void eventsMoveFinished(List events, MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventsMoveFinished",events.toArray(),me});					
	}

	@Override
	public void eventsMoved(List events, MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventsMoved",events.toArray(),me});	
	}

	@Override
	public void eventsResizeFinished(List events, MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventsResizeFinished",events.toArray(),me});			
		
	}

	@Override
	public void eventsResized(List events, MouseEvent me) {
		jsEng.callObjectMethod(handler, func, new Object[] { "eventsResized",events.toArray(),me});	
		
	}

	@Override
	public void lastDraw(GC gc) {
		// Only the GC follows the callback name here.
		jsEng.callObjectMethod(handler, func, new Object[] { "lastDraw",gc});			
		
	}

	@Override
	public void zoomReset() {
		// zoomReset carries no data, so the array holds only the name.
		jsEng.callObjectMethod(handler, func, new Object[] { "zoomReset"});					
	}

	@Override
	public void zoomedIn(int newZoomLevel) {
		// The new zoom level is boxed as the second element.
		jsEng.callObjectMethod(handler, func, new Object[] { "zoomedIn",Integer.valueOf(newZoomLevel)});
	}

	@Override
	public void zoomedOut(int newZoomLevel) {
		jsEng.callObjectMethod(handler, func, new Object[] { "zoomedOut",Integer.valueOf(newZoomLevel)});	
	}

}
