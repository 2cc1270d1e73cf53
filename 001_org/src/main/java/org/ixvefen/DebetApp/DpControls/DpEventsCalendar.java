/*
 * Shows a week- or month-style calendar grid of SWT day cells and fills each cell with events
 * taken from one or more IDpEventsCalendarSource objects. The main composite is a seven-column
 * grid. Its first row is a navigation panel spanning all columns, its second row holds the weekday
 * headers, and one cell follows for each day from dateB to dateE. The buttons, setMonth, setWeek
 * and setDate all position the shared scratch Calendar tmpcal and then call setStartDate, which
 * fixes the range and rebuilds every cell through buildDays. Each DpTaskDay cell reports clicks
 * back to the calendar for highlighting, and hands context-menu building and menu choices to
 * script handlers run through JSEngine.
 */
package org.ixvefen.DebetApp.DpControls;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.JSEngine.JSEngine;
import org.ixvefen.utils.DpCalendarEvent;
import org.ixvefen.utils.DpPeriod;
import org.ixvefen.utils.IDpEventsCalendarSource;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.nebula.widgets.collapsiblebuttons.ColorCache;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DpEventsCalendar implements IDpInputControl {
	//Control
		IDpEventsCalendarSource[] sources=null;
		Composite main=null;
		private Date dateB=null;
		private Date dateE=null;
		/**
		 * Day cells currently shown, in date order. buildDays disposes and replaces the whole list
		 * on every rebuild.
		 */
		ArrayList<DpTaskDay> arrDays=new ArrayList<DpTaskDay> ();
		/**
		 * These formats are static and shared by all instances. sdf gives the short caption in
		 * each day cell and timeDataFormat gives the event time prefixes.
		 */
		private static SimpleDateFormat sdf = new SimpleDateFormat("d MMM");
		private static SimpleDateFormat dfCaption = new SimpleDateFormat("d MMMM yyyy");
		private static SimpleDateFormat dfCaptionMonth = new SimpleDateFormat("MMMM yyyy");
		private static SimpleDateFormat timeDataFormat=new SimpleDateFormat ("HH:mm");
		/**
		 * Number of week rows shown. dateE is always dateB plus 7*countWeek-1 days, so 6 gives a
		 * 42-day grid.
		 */
		private int countWeek=6;
		public int getCountWeek() {
			return countWeek;
		}

		public void setCountWeek(int countWeek) {
			this.countWeek = countWeek;
		}

		/**
		 * Scratch calendar written by nearly every method, including buildDays, addEventsForDate
		 * and getPrefix, so a value held in it is valid only until the next call into this class.
		 */
		private Calendar tmpcal;
		/**
		 * Cell chosen by a mouse click. setActive(Date) highlights cells without changing it.
		 */
		DpTaskDay focusDay=null;
		private Font fontCaption;
		ToolBar navigateBar=null;
		private Label labelDayCaption;
		private Label labelWeekCaption;
		/**
		 * Set true by setMonth and false by setWeek. It decides how goPrev, goNext, setDate and
		 * updateCaption read the range.
		 */
		private boolean isMonth=false;
	public DpEventsCalendar() {
	
	}
	/**
	 * The navigation panel is created before the weekday headers, so the panel fills the first
	 * grid row and the headers fill the second. Day cells created later by buildDays fill the rows
	 * after that.
	 */
	public DpEventsCalendar(Composite parent, int style) 
	{
		
		main=new Composite (parent, SWT.NONE);
		main.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		GridLayout mainLayout=new GridLayout (7,true);
		mainLayout.marginWidth=0;
		mainLayout.marginHeight=0;
		mainLayout.verticalSpacing=0;
		mainLayout.horizontalSpacing=0;
		main.setLayout(mainLayout);
		createControlPanel();
	
		SimpleDateFormat sdf=new SimpleDateFormat ();
		
        sdf.applyPattern("EEEE");
		tmpcal=Calendar.getInstance();
		// Starts at the locale's first day of the week, so the header order matches the column
		// order that setMonth and setWeek produce.
		tmpcal.set(Calendar.DAY_OF_WEEK, tmpcal.getFirstDayOfWeek());
		 fontCaption=null;
		for (int i=0; i<7; i++) {
			String text= sdf.format(tmpcal.getTime());
			// Upper-cases the first letter of the weekday name as the format returns it.
			text=text.substring(0, 1).toUpperCase()+text.substring(1);
			Composite headerComp=new Composite (main,SWT.BORDER);
			GridLayout gl=new GridLayout (1,true);
			gl.marginWidth=0;
			gl.marginHeight=0;
			gl.verticalSpacing=0;
			gl.horizontalSpacing=0;
			headerComp.setLayout(gl);
			CLabel lblCaption= new CLabel(headerComp, SWT.CENTER);
			// The bold font is derived once from the first label's font and reused for all seven
			// headers. It is a new Font, so the dispose listener below releases it with main.
			if (fontCaption==null) {
				fontCaption=lblCaption.getFont();
				FontData[] fds=fontCaption.getFontData();
				for (int j=0; j<fds.length;j++) fds[j].setStyle(SWT.BOLD);
				fontCaption=new Font (null, fds)	;
			}
			if (fontCaption!=null) lblCaption.setFont(fontCaption);
			lblCaption.setText(text);
			GridData gd=new GridData ();
			gd.grabExcessHorizontalSpace=true;
			gd.horizontalAlignment=SWT.FILL;
			lblCaption.setLayoutData(gd);
			headerComp.setLayoutData(gd);
			tmpcal.add(Calendar.DAY_OF_WEEK, 1);
			
		}
		main.addDisposeListener(new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				if (fontCaption!=null) fontCaption.dispose();
			}
		});
	}
		
	/**
	 * Builds the first grid row: previous, today and next buttons, the range caption, the week and
	 * month view buttons, and the week-number caption.
	 */
	private void createControlPanel() {
		
		Composite navigatePanel=new Composite (main,SWT.BORDER);
		GridData gd=new GridData ();
		gd.grabExcessHorizontalSpace=true;
		gd.horizontalAlignment=SWT.FILL;
		// Spans all seven columns, so the panel takes a whole row of the day grid.
		gd.horizontalSpan=7;
		navigatePanel.setLayoutData(gd);
		navigatePanel.setBackground (Display.getDefault().getSystemColor(SWT.COLOR_WHITE));;
		navigatePanel.setLayout(new GridLayout (4, false));
		
		ToolBar tb = new ToolBar(navigatePanel, SWT.NONE);
		tb.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		ToolItem buttonPrev = new ToolItem(tb, SWT.PUSH);
		String imageFile=DebetApp.getAppPlugLoc()+"icons/previous.gif";
		buttonPrev.setImage(DebetApp.getImage(imageFile));
		buttonPrev.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				goPrev();
			}
		});
		
		ToolItem buttonToday= new ToolItem (tb, SWT.PUSH);
		imageFile=DebetApp.getAppPlugLoc()+"icons/refresh.gif";
		buttonToday.setImage(DebetApp.getImage(imageFile));
		buttonToday.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				goToday();
			}
		});
		ToolItem buttonNext = new ToolItem(tb, SWT.PUSH);
		imageFile=DebetApp.getAppPlugLoc()+"icons/next.gif";
		buttonNext.setImage(DebetApp.getImage(imageFile));
		buttonNext.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				goNext();
			}
		});
		
		Color color=new Color (null,25,76,127);
		labelDayCaption = new Label (navigatePanel,SWT.NONE );
		labelDayCaption.setBackground ( Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		labelDayCaption.setForeground (color);
		labelDayCaption.setFont ( JFaceResources.getHeaderFont());
		
		
		tb = new ToolBar(navigatePanel, SWT.NONE);
		tb.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		ToolItem weekView=new ToolItem(tb, SWT.PUSH);
		imageFile=DebetApp.getAppPlugLoc()+"icons/next.gif";
		weekView.setText ( DebetApp.UR(Messages.getString("DpEventsCalendar.WEEK_VIEW")));
		weekView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Picks the date to show: the clicked cell, else the first day of the range, else
				// now.
				Date today=null;
				if (focusDay!=null) today=focusDay.getDate();
				if (today==null) today=dateB;
				if (today==null) today=new Date ();
				tmpcal.setTime(today);
				// With no clicked cell, dateB may be a grid start in the previous month; six days
				// later is always inside the displayed week or month.
				if (focusDay==null) tmpcal.add(Calendar.DAY_OF_YEAR, 6);
				// Switches to a single-week view and highlights the chosen date. setActive(Date)
				// leaves focusDay unchanged.
				setWeek (tmpcal.get(Calendar.YEAR),tmpcal.get(Calendar.WEEK_OF_YEAR), 1);
				setActive(today);
			}
		});
		ToolItem monthView=new ToolItem(tb, SWT.PUSH);
		imageFile=DebetApp.getAppPlugLoc()+"icons/next.gif";
		monthView.setText (DebetApp.UR(Messages.getString("DpEventsCalendar.MONTH_VIEW")));
		monthView.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Same date choice as the week button, then shows the 6-week month grid that
				// contains it.
				Date today=null;
				if (focusDay!=null) today=focusDay.getDate();
				if (today==null) today=dateB;
				if (today==null) today=new Date ();
				tmpcal.setTime(today);
				if (focusDay==null) tmpcal.add(Calendar.DAY_OF_YEAR, 6);
				setMonth(tmpcal.get(Calendar.YEAR), tmpcal.get(Calendar.MONTH));
				setActive(today);
			}
		});
		
	labelWeekCaption = new Label (navigatePanel,SWT.RIGHT );
	labelWeekCaption.setBackground ( Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
	labelWeekCaption.setForeground (color);
	gd = new GridData ();
	gd.grabExcessHorizontalSpace = true;
	gd.horizontalAlignment = SWT.END;
	labelWeekCaption.setLayoutData (gd);			
	labelWeekCaption.setFont ( JFaceResources.getHeaderFont());
		
	}
	/**
	 * Reads dateB directly, so a range must already be set. In month mode, if the 1st is a Friday
	 * with Monday-first weeks, dateB is four days earlier in the previous month. Adding six days
	 * gives the 3rd of the shown month, setting day 1 gives its 1st, and the step back then gives
	 * the previous month's 1st.
	 */
	public void goPrev() {
		tmpcal.setTime(dateB);
		
		if (isMonth) {
			tmpcal.add(Calendar.DAY_OF_MONTH, 6)	;
			tmpcal.set(Calendar.DAY_OF_MONTH, 1);
			
		}
		// In week mode the range start moves back 7 days from dateB, and setStartDate keeps the
		// current countWeek.
		tmpcal.add(isMonth?Calendar.MONTH:Calendar.DAY_OF_MONTH, isMonth?-1:-7);
		if (isMonth)  setMonth(tmpcal.get(Calendar.YEAR), tmpcal.get(Calendar.MONTH));
		else  setStartDate(tmpcal.getTime());
	}
	/**
	 * Mirrors goPrev, moving forward one month or one week of year.
	 */
	public void goNext() {
		tmpcal.setTime(dateB);
		if (isMonth) {
			tmpcal.add(Calendar.DAY_OF_MONTH, 6)	;
			tmpcal.set(Calendar.DAY_OF_MONTH, 1);
			
		}
		tmpcal.add(isMonth?Calendar.MONTH:Calendar.WEEK_OF_YEAR, 1);
		if (isMonth) setMonth (tmpcal.get(Calendar.YEAR), tmpcal.get(Calendar.MONTH)); 
		else setStartDate(tmpcal.getTime());
	}
	public void goToday() {
		setDate (new Date ());
	}
	/**
	 * Truncates the date to midnight so it compares directly with dateB and dateE, which are
	 * midnight values. dateB and dateE must already be set before this is called.
	 */
	public void setDate(Date date) {
		tmpcal.setTime(date);
		tmpcal.set(Calendar.HOUR_OF_DAY, 0);
		tmpcal.set(Calendar.HOUR, 0);
		tmpcal.set(Calendar.MINUTE,0);
		tmpcal.set(Calendar.SECOND,0);
		tmpcal.set(Calendar.MILLISECOND,0);
		date=tmpcal.getTime();
		// Rebuilds only when the date falls outside the shown range, keeping the current mode. In
		// week mode the current countWeek is reused.
		if ((date.compareTo(dateB)<0)||(date.compareTo(dateE)>0)) {
			if (isMonth) setMonth(tmpcal.get(Calendar.YEAR), tmpcal.get(Calendar.MONTH));
			else setWeek (tmpcal.get(Calendar.YEAR),tmpcal.get(Calendar.WEEK_OF_YEAR),countWeek);
		}
		setActive(date);
		
	}
	/**
	 * In month mode tmpcal ends on the 1st of the shown month; in week mode it still holds dateB.
	 * The week number is read from whichever of these it holds.
	 */
	protected void updateCaption() {
		String text="";
		 tmpcal.setTime(dateB);
		if (isMonth) {
			tmpcal.add(Calendar.DAY_OF_MONTH, 6)	;
			tmpcal.set(Calendar.DAY_OF_MONTH, 1);
			text=dfCaptionMonth.format(tmpcal.getTime());	
		}
		else text=dfCaption.format(dateB)+" - "+dfCaption.format(dateE);
		labelDayCaption.setText(text);
		text= DebetApp.UR( Messages.getString("DpEventsCalendar.WEEK"))+String.valueOf(tmpcal.get(Calendar.WEEK_OF_YEAR));
		// With several rows, shows the first and last week numbers: week 10 with countWeek 6 gives
		// 10 - 15.
		if (countWeek>1) text+=" - "+String.valueOf(tmpcal.get(Calendar.WEEK_OF_YEAR)+countWeek-1);
		labelWeekCaption.setText(text);	
	}
	
	

	public void setLayoutData(Object obj) {
		main.setLayoutData(obj);
	
	}
	/**
	 * Always shows 6 week rows, starting on the first day of the week that contains the 1st of the
	 * month.
	 */
	public void setMonth(int year, int month) {
		isMonth=true;
		countWeek=6;
		tmpcal.set(year, month, 1, 0,0,0);
		tmpcal.set(Calendar.MILLISECOND, 0);
		tmpcal.set(Calendar.DAY_OF_MONTH, 1);
		// Counts the days back from the 1st to the week start. With Monday first (2) and the 1st
		// on a Sunday (1), 1-2=-1 becomes 6, so the grid starts six days earlier.
		int firstDay=tmpcal.get(Calendar.DAY_OF_WEEK)-tmpcal.getFirstDayOfWeek();
		if (firstDay<0) firstDay+=7;
		tmpcal.add(Calendar.DAY_OF_MONTH, -firstDay);
		setStartDate(tmpcal.getTime());
	}
	/**
	 * Sets a view of weekCount rows that starts on the first day of the given week of year.
	 */
	public void setWeek(int year,int week, int weekCount) {
		isMonth=false;
		countWeek=weekCount;
		// Starts from 1 January at midnight before setting WEEK_OF_YEAR, so the time fields are
		// zero. The step below then backs up to the week's first day.
		tmpcal.set(year,0,1,0,0,0);
		tmpcal.set(Calendar.WEEK_OF_YEAR,week);
		tmpcal.set(Calendar.MILLISECOND, 0);
		int firstDay=tmpcal.get(Calendar.DAY_OF_WEEK)-tmpcal.getFirstDayOfWeek();
		if (firstDay<0) firstDay+=7;
		tmpcal.add(Calendar.DAY_OF_MONTH, -firstDay);
		setStartDate(tmpcal.getTime());
	}
	/**
	 * Takes the range start from tmpcal's current time, not from the argument, so tmpcal must
	 * already hold the first day. Every caller here sets it just before the call.
	 */
	public void setStartDate(Date date) {
		dateB=tmpcal.getTime();
		// countWeek 1 adds 6 days, giving a 7-day range; countWeek 6 adds 41.
		tmpcal.add(Calendar.DAY_OF_MONTH, 7*countWeek-1);
		dateE=tmpcal.getTime();
		buildDays();
	}
	public void setWeek(int year, int week) {
		setWeek( year, week, 1);
	}
	/**
	 * Makes one cell the focus and highlights only that cell. Passing null clears every highlight.
	 */
	protected void setActive(DpTaskDay activeDay) {
		focusDay=activeDay;
		for (DpTaskDay taskDay:arrDays) {
			taskDay.setActive(taskDay==focusDay);
		}
		
	}
	public DpTaskDay getActiveTaskDay() {
		return focusDay;
	}

	/**
	 * Highlights each cell whose year, month and day match the given date, ignoring the time.
	 */
	public void setActive(Date date) {
		for (DpTaskDay taskDay:arrDays) {
			Date taskDate=taskDay.getDate();
			boolean isActive=taskDate.getYear()==date.getYear()&&taskDate.getMonth()==date.getMonth()&&taskDate.getDate()==date.getDate();
			taskDay.setActive(isActive);
		}
		
	}
	public IDpEventsCalendarSource[] getSources() {
		return sources;
	}
	public void setSource(IDpEventsCalendarSource source) {
		setSources(new IDpEventsCalendarSource[]{source});
		
	}
	/**
	 * Setting sources rebuilds the cells at once. If no range is set yet, buildDays returns right
	 * after clearing the cells.
	 */
	public void setSources(IDpEventsCalendarSource[] sources) {
		this.sources=sources;
		update();
	}
	/////interface
	@Override
	public Control getCtrl() {
		return main;
	}

	@Override
	public String getMask() {
		return null;
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void setEnabled(boolean bEn) {
	
	}

	@Override
	public boolean setFocus() {
		return false;
	}

	@Override
	public void setMask(String sMask) {
	}

	@Override
	public void setValidate(boolean doValidate) {

		
	}

	@Override
	public void setValue(Object obj) {
		
	}

	@Override
	public void setVisible(boolean bEn) {
		
	}

	@Override
	public Object getData(String key) {
		return null;
	}

	@Override
	public Object getData() {
		return null;
	}

	@Override
	public void setData(String key, Object data) {
		
	}

	@Override
	public void setData(Object data) {
		
	}

	/**
	 * Reloads events from the sources for the current range by rebuilding every cell.
	 */
	public void update() {
		buildDays();
		
	}

	/**
	 * Exceptions are printed, not thrown, which leaves whatever cells were built before the
	 * failure.
	 */
	private void buildDays() {
		try{
		
		for (DpTaskDay taskDay: arrDays) taskDay.dispose();
		arrDays.clear();
		// With no range there is nothing to show, and the old cells have already been disposed.
		if (dateB==null||dateE==null) return;
		DpCalendarEvent[] events=new DpCalendarEvent [0];
		ArrayList<DpCalendarEvent> listEvents=new ArrayList<DpCalendarEvent>();
		if (sources!=null&&sources.length>0) {
			tmpcal.setTime(dateE);
			// Each source is asked for an end one day after dateE, so the last displayed day is
			// covered.
			tmpcal.add(Calendar.DAY_OF_MONTH,1);
			for (int i=0; i<sources.length; i++) {
				DpCalendarEvent[] event= sources[i].getEventsForPeriod(dateB, tmpcal.getTime());
				listEvents.addAll(Arrays.asList(event));
			}
			events=listEvents.toArray(new DpCalendarEvent [listEvents.size()]);
			// Sorting by start puts the labels in each cell in start order, because
			// addEventsForDate adds them in array order.
			Arrays.sort(events, new Comparator<DpCalendarEvent>() {
				@Override
				public int compare(DpCalendarEvent ev1, DpCalendarEvent ev2) {
					return ev1.getStart().compareTo(ev2.getStart())	;
				}})	;
		}
		
		// Walks a copy forward one day at a time. Each cell gets its own clone, so later
		// increments don't change it.
		Date currDate=(Date) dateB.clone();
		while (currDate.compareTo(dateE)<=0) {
			DpTaskDay taskDate=new DpTaskDay(this,(Date) currDate.clone()) ;
			currDate.setDate(currDate.getDate()+1);
			taskDate.setLayoutData(new GridData(SWT.FILL,SWT.FILL,true,true))	;
			addEventsForDate (taskDate, events);
			arrDays.add(taskDate);
		}
		
		updateCaption();
		main.layout(true,true);
		}catch (Exception ex) {
		   ex.printStackTrace();
		}
	}
	/**
	 * Adds to one cell every event that occurs between the cell's midnight and the next midnight,
	 * then resizes the cell's scroll area.
	 */
	private void addEventsForDate(DpTaskDay taskDate, DpCalendarEvent[] events) {
		try {
		Date start =taskDate.getDate();
		tmpcal.setTime(start);
		tmpcal.add(Calendar.DAY_OF_MONTH, 1);
		Date end=tmpcal.getTime();
		for (DpCalendarEvent event:events) {
				// A failing event is skipped, so the rest of the day's events are still added.
				try {
					ArrayList<DpPeriod> list=event.getDatesForPeriod(start, end);
					// Only the first period the event reports for the day is used, so an event
					// gets at most one label per day.
					if (list.size()>0) {
						taskDate.addEvent ( event,list.get(0).start, list.get(0).end );
						
					}
				}catch ( Exception e) {
				}
					
			}
		
		taskDate.update();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
	}
	JSEngine jsEng=null;
	/**
	 * Created on first use and reused for every menu callback.
	 */
	protected JSEngine getJSEngine() {
		   if (jsEng==null)  jsEng=new JSEngine();
		   return jsEng;
	}
	Object objSelectMenuHandler=null;
	String sSelectMenuFunc=null;
	/**
	 * Stores the script object and function that are called with the item ID and the DpTaskDay
	 * when a menu item is chosen or an event label is double-clicked.
	 */
	public void selectMenuHandler(Object obj,String sFunc) {
		objSelectMenuHandler=obj;
		sSelectMenuFunc=sFunc;
	}
	Object objLoadMenuHandler=null;
	String sLoadMenuFunc=null;
	/**
	 * Stores the script object and function that are called with the DpTaskDay each time its
	 * context menu opens. addMenuItem needs that menu to exist, so items can be added during this
	 * call.
	 */
	public void loadMenuHandler(Object obj,String sFunc) {
		objLoadMenuHandler=obj;
		sLoadMenuFunc=sFunc;
	}
	/**
	 * One day cell: a bordered Canvas in the calendar grid that holds a right-aligned date caption
	 * and a vertically scrolling list of event labels.
	 */
	public class DpTaskDay {
		Color activeColor=ColorCache.getColor(255, 249, 189);
		Color inActiveColor=Display.getDefault().getSystemColor(SWT.COLOR_WHITE);
		Color captionActiveColor= ColorCache.getColor(245, 228, 156);
		Color eventColor= ColorCache.getColor(179, 188, 240);
		Color activeEventColor=ColorCache.getColor(255, 242, 0);
		Color captionInActiveColor= Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
		Canvas dayComp=null;
		Composite eventsComp=null;
		Date date=null;
		
		public Date getDate() {
			return date;
		}
		CLabel lblCaption=null;
		CLabel activeEventLabel=null;
		
		
		
		public DpTaskDay(final DpEventsCalendar cal, Date date) {
			// One listener is shared by the caption, the events area and every event label, so a
			// click anywhere in the cell makes it active.
			mouseListener=new MouseAdapter() {
					@Override
					public void mouseDown(MouseEvent e) {
						// Remembers the clicked event label. Clicks on the caption or on blank
						// space keep the previous one.
						if (e.widget!=null&&e.widget instanceof CLabel&&e.widget.getData() instanceof DpCalendarEvent)  activeEventLabel=(CLabel) e.widget;
						cal.setActive(DpTaskDay.this);
					}
					public void mouseUp(MouseEvent e) {
						// Releasing the right button opens the context menu.
						if (e.button==3) showMenu();
					}
					@Override
					public void mouseDoubleClick(MouseEvent e) {
						// A double-click on the remembered event label sends the ID OPEN to the
						// select handler.
						if (e.widget==activeEventLabel) {
							runMenu("OPEN");
						}
					};
			};
			this.date = date;
			// The cell is a child of the calendar's grid, so the order in which cells are created
			// fixes their grid position.
			dayComp=new Canvas (( Composite)cal.getCtrl(),SWT.BORDER);
			GridLayout gl=new GridLayout (1,false);
			gl.marginWidth=0;
			gl.marginHeight=0;
			gl.verticalSpacing=0;
			gl.horizontalSpacing=0;
			dayComp.setLayout(gl);
			lblCaption=new CLabel(dayComp, SWT.RIGHT);
			lblCaption.addMouseListener(mouseListener);
			lblCaption.setText(sdf.format(date));
			GridData gd=new GridData ();
			gd.grabExcessHorizontalSpace=true;
			gd.horizontalAlignment=SWT.FILL;
			lblCaption.setLayoutData(gd);
			// The events composite is the scrolled content. update sets its minimum size, so a
			// scroll bar appears once the labels exceed the cell height.
			scrCompos=new ScrolledComposite(dayComp, SWT.V_SCROLL);
			gd=new GridData ();
			gd.grabExcessHorizontalSpace=true;
			gd.horizontalAlignment=SWT.FILL;
			gd.grabExcessVerticalSpace=true;
			gd.verticalAlignment=SWT.FILL;
			eventsComp=new Composite(scrCompos, SWT.NONE);
			scrCompos.setContent(eventsComp);
			scrCompos.setLayout(new FillLayout());
			scrCompos.setExpandHorizontal(true);
			scrCompos.setExpandVertical(true);
			scrCompos.setLayoutData(gd);
			gl=new GridLayout(1, false);
			gl.marginWidth=2;
			gl.verticalSpacing=2 ;
			gl.marginHeight=2;
			eventsComp.setLayout(gl);
			eventsComp.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			eventsComp.addMouseListener(mouseListener);
			scrCompos.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
			
			update();
		}
		private ScrolledComposite scrCompos;
		private MouseAdapter mouseListener;

		/**
		 * Adds one label per call. The event is stored as the label's data for getActiveEvent and
		 * the menu handlers.
		 */
		public void addEvent ( DpCalendarEvent event, Date start, Date end ) {
			CLabel label = new CLabel ( eventsComp, SWT.LEFT | SWT.SHADOW_OUT );
			GridData gd=new GridData ();
			gd.grabExcessHorizontalSpace=true;
			gd.horizontalAlignment=SWT.FILL;
			label.setLayoutData(gd);
			label.setBackground(eventColor);
			String text = event.getSummury();
			// Timed events get a prefix showing how they overlap this day; all-day events show
			// only the summary.
			if ( !event.isAllDayEvent()) text = getPrefix(event, start, end)+text;
			
			label.setText(text);
			label.setToolTipText(event.getSummury());
			label.setData(event);
			label.addMouseListener(mouseListener);
			
			
		}
		public DpCalendarEvent getActiveEvent() {
			if (activeEventLabel!=null)
				return (DpCalendarEvent) activeEventLabel.getData();
			else
				return null;		
			}

		/**
		 * Compares the event period with this day, from midnight to the next midnight, and picks
		 * one of four prefixes.
		 */
		private String getPrefix(DpCalendarEvent event, Date evStart, Date evEnd) {
			String pref="";
			Date start=getDate();
			tmpcal.setTime(start);
			tmpcal.add(Calendar.DATE, 1);
			Date end=tmpcal.getTime(); 
			// The event lies within the day, so the prefix is the event's start time, such as
			// 09:30.
			if (start.compareTo(evStart)<=0&&end.compareTo(evEnd)>=0){
				
				pref=timeDataFormat.format(event.getStart()	)+" ";	
			}
			else if (start.compareTo(evStart)>0&&end.compareTo(evEnd)<0)
			{
							
							// The event began before this day and ends after it, so the prefix is
							// a double arrow only.
							pref="\u2194 ";
							}
			else
				if (start.compareTo(evStart)<=0&&end.compareTo(evEnd)<0)
				{
					// The event starts in this day and runs past the next midnight, so the prefix
					// is a left arrow and the start time.
					pref="\u2190 "+timeDataFormat.format(event.getStart());	
					} else if (start.compareTo(evStart)>0&&end.compareTo(evEnd)>=0){
						// The event started before this day and ends within it, so the prefix is a
						// right arrow and the end time.
						pref="\u2192 "+timeDataFormat.format(evEnd	);
					
				}
			return pref;	
		}

		/**
		 * Must run after labels are added. Otherwise the scroll area keeps the minimum size
		 * computed when the cell was empty.
		 */
		public void update() {
			Point p=eventsComp.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			scrCompos.setMinSize(p.x,p.y);
		}
		public void setLayoutData(Object obj) {
			dayComp.setLayoutData(obj);
			
		}
		/**
		 * The remembered event label gets the highlight colour only while its cell is active; all
		 * other labels get the normal event colour.
		 */
		public void setActive(boolean isActive) {
			Color color=isActive?activeColor:inActiveColor;
			dayComp.setBackground(color);	
			
			eventsComp.setBackground(color);	
			lblCaption.setBackground(isActive?captionActiveColor:captionInActiveColor);
			for (Control ctrl:eventsComp.getChildren()) {
				if (ctrl instanceof CLabel) {
					
					ctrl.setBackground((isActive&&ctrl==activeEventLabel)?activeEventColor:eventColor);
				}
			}
			
		}
		/**
		 * Each call disposes the previous menu, so a cell has one menu at a time. With no load
		 * handler, the menu is shown empty.
		 */
		Menu menu=null;public void showMenu() {
			if (menu!=null&&!menu.isDisposed() ) menu.dispose();
			menu=new Menu(eventsComp.getShell(), SWT.POP_UP);
			if (objLoadMenuHandler!=null) getJSEngine().callObjectMethod(objLoadMenuHandler, sLoadMenuFunc,new Object []{this});
			menu.setVisible(true);
		}
		/**
		 * Appends to the menu built by showMenu, so it works only after showMenu has created that
		 * menu. Choosing the item passes ID to runMenu.
		 */
		public void addMenuItem(final String ID, String txt) {
			MenuItem item=new MenuItem(menu,SWT.CASCADE);
			item.setText(DebetApp.UR(txt));
			item.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					runMenu(ID);
					
				}
			});
			
		}
		/**
		 * Does nothing unless a select handler has been registered.
		 */
		public void runMenu(String ID) {
			if (objSelectMenuHandler!=null) getJSEngine().callObjectMethod(objSelectMenuHandler, sSelectMenuFunc,new Object []{ID,this});
			
		}
		public void dispose() {
			dayComp.dispose()	;
		}
		
	
	}	
}
