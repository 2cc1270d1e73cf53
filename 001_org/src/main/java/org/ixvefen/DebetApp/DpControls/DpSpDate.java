/*
 * Shows a modal pop-up calendar for picking a date: a header row with month arrows, a read-only
 * month/year label with a month menu and year up/down buttons, and a canvas that paints a
 * Monday-first month grid. The state lives in currMonth, currYear and CurrDay, which the
 * constructor fills from the given date. The arrows, the menu and setSelection change month and
 * year; canvas clicks and arrow keys change the day, and each change is followed by a canvas
 * redraw that recomputes the whole grid. open() blocks in its own event loop until the shell is
 * disposed. Enter or a double click closes the shell with the chosen values kept, while any other
 * close restores the starting date, so the fields hold the result once open() returns.
 */
package org.ixvefen.DebetApp.DpControls;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DpSpDate
{
	Shell shell = null;
	/**
	 * Displayed month (0-based, as Calendar.MONTH) and year, plus the selected day of month; the
	 * constructor replaces these starting values from its date argument.
	 */
	int currMonth =1;
	int currYear =2004;
	int CurrDay = 20;
	
	/**
	 * Column (1 = Monday … 7 = Sunday) and 1-based week row of the last computed cell; the paint,
	 * today-marker and mouseDown code all overwrite them.
	 */
	int CurrI;
	int CurrJ;
	
	Canvas cnv = null;
	/**
	 * Scratch calendar shared by the paint, mouse and key handlers; each sets it to the needed
	 * month before reading from it.
	 */
	Calendar cal;
	/**
	 * Stays true until onChooseDate clears it; the shell-close listener uses it to decide whether
	 * to put the starting date back.
	 */
	boolean bEsc = true;

	/**
	 * Half-cell width and height; CellWidth and CellHeight are full cells, CellH is the top offset
	 * of the first week row below the weekday header, and CellW is the left margin used by click
	 * mapping. The constructor recomputes all of them from the font size.
	 */
	int CellX = 12;
	int CellY = 10;
	int CellWidth = 2*CellX;
	int CellHeight = 2*CellY;
	int CellH =25;
	int CellW = 0;
	
	/**
	 * Top-left threshold of the "today" line; a click below and to the right of it jumps to the
	 * current date. The paint code sets it.
	 */
	Point pToday = new Point(0, 0);

	/**
	* Поле месяца и года
	*/
	Text text;
	
	Menu menu;
	
	DateFormatSymbols dfs = new DateFormatSymbols();
	
	Button left, right;
	static final int BUTTON_WIDTH = 16;


		
	public DpSpDate(Shell par, Date date)
	{
		// APPLICATION_MODAL blocks input to other windows while the picker is open.
		shell = new Shell(par, SWT.APPLICATION_MODAL);
		
		shell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		Calendar calendar = java.util.Calendar.getInstance();
		calendar.setTime( date );

		currMonth = calendar.get( Calendar.MONTH );
		currYear = calendar.get( Calendar.YEAR );

		CurrDay = calendar.get( Calendar.DAY_OF_MONTH );

		GridLayout gl = new GridLayout(1, false);
		gl.verticalSpacing=0;
		shell.setLayout(gl);

		//month year controls
		Composite compMY = new Composite(shell, SWT.NONE);
		compMY.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
		
		GridData gdmy = new GridData();
		gdmy.horizontalAlignment = GridData.CENTER; 
		compMY.setLayoutData(gdmy);		
		RowLayout rowLayout = new RowLayout();
		rowLayout.spacing=0;
		compMY.setLayout(rowLayout);
		left = new Button(compMY, SWT.ARROW|SWT.LEFT|SWT.FLAT);
		RowData data = new RowData(BUTTON_WIDTH + 4, BUTTON_WIDTH + 4);
		left.setLayoutData(data);
		
		menu = new Menu(shell, SWT.POP_UP);
				
		text = new Text (compMY, SWT.BORDER|SWT.CENTER|SWT.READ_ONLY);
		new FontData("Terminal", 16, SWT.BOLD);
		
		// The label is measured with the longest month name and the widest supported year, so that
		// later texts never need more room than the layout gives.
		text.setText(getMaxMonth() +" "+3000);
		
		Point textSize = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		data = new RowData(textSize.x, SWT.DEFAULT);
		text.setLayoutData(data);
		left.setLayoutData(new RowData(textSize.y, textSize.y));
		// One popup menu item per month; selecting item n jumps straight to that month in the
		// current year.
		for(int n=0; n<12; n++)
		{
			MenuItem mi = new MenuItem(menu, SWT.CASCADE);
			mi.setText(dfs.getMonths()[n]);
			final int nMonth = n;
			
			
			mi.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					setSelection(nMonth);
					cnv.redraw();
				}
			});
		}
		
		Composite tyearBtnComp = new Composite(compMY, SWT.NONE);
		RowLayout rl = new RowLayout();
		rl.type = SWT.VERTICAL;
		rl.spacing=0;
		rl.marginLeft=0;
		rl.marginRight=0;
		rl.marginTop=0;
		rl.marginBottom=0;
		tyearBtnComp.setLayout(rl);

		final Button top = new Button(tyearBtnComp, SWT.ARROW|SWT.UP|SWT.FLAT);
		data = new RowData(textSize.y, textSize.y/2);
		top.setLayoutData(data);
		// Year-up button; it does nothing once the year reaches 3000.
		top.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				//ограничиваем диапазон лет
				if( currYear >= 3000 )
					return;
				currYear ++;
				text.setText(dfs.getMonths()[currMonth] +" "+String.valueOf(currYear));
				cnv.redraw();
			}
		});

		final Button bottom = new Button(tyearBtnComp, SWT.ARROW|SWT.DOWN|SWT.FLAT);
		// Year-down button; it does nothing once the year reaches 1900.
		bottom.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				//ограничиваем диапазон лет
				if( currYear <= 1900 )
					return;
				currYear --;
				text.setText(dfs.getMonths()[currMonth] +" "+String.valueOf(currYear));
				cnv.redraw();
			}
		});

		data = new RowData(textSize.y, textSize.y/2);
		bottom.setLayoutData(data);
		
		right = new Button(compMY, SWT.ARROW|SWT.RIGHT|SWT.FLAT);
		data = new RowData(textSize.y, textSize.y);
		right.setLayoutData(data);
		top.addKeyListener(new KeyAdapter(){
			public void keyPressed (KeyEvent e){
				// Enter on any header control accepts the date, the same as on the shell and the
				// canvas.
				if (e.character == '\r'){
					onChooseDate();
				}
			}
		});
		bottom.addKeyListener(new KeyAdapter(){
			public void keyPressed (KeyEvent e){
				if (e.character == '\r'){
					onChooseDate();
				}
			}
		});
		
		left.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e){
				left();
			}
		});
				
		right.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event e){
				right();
			}
		});
		
	


		text.addMouseListener(new MouseAdapter (){
			public void mouseDown(MouseEvent e){
				menu.setVisible(true);
			}
		});
		text.addListener(SWT.FocusIn, new Listener(){
			public void handleEvent(Event e){
				focusIn();
			}
		});
		// Re-applying the current month on focus changes rewrites the label text from currMonth
		// and currYear.
		text.addFocusListener(new FocusAdapter(){
			public void focusGained(FocusEvent e){
				setSelection(getSelection());
			}
			public void focusLost(FocusEvent e){
				setSelection(getSelection());
			}
		});
		
		shell.addKeyListener(new KeyAdapter(){
			public void keyPressed (KeyEvent e){
				if (e.character == '\r'){
					onChooseDate();
				}
			}
		});
		left.addKeyListener(new KeyAdapter(){
			public void keyPressed (KeyEvent e){
				if (e.character == '\r'){
					onChooseDate();
				}
			}
		});
		right.addKeyListener(new KeyAdapter(){
			public void keyPressed (KeyEvent e){
				if (e.character == '\r'){
					onChooseDate();
				}
			}
		});
		text.addKeyListener(new KeyAdapter(){
			public void keyPressed (KeyEvent e){
				if (e.character == '\r'){
					onChooseDate();
				}
			}
		});

		// Within the header row only the label takes part in tab traversal.
		compMY.setTabList(new Control[] {text});

		cal = Calendar.getInstance();

		//Месяц и год добавлен

		cnv = new Canvas(shell, 0);
		cnv.setFont(text.getFont());
		
		
		//-------- белый фон
		cnv.setBackground(new Color(null, 255, 255, 255));
		//---------
		
		
		
		//---- размер ячеек от высоты шрифта
		int h = (int)cnv.getFont().getFontData()[0].height;
		// The cell size follows the font height in points, with 10 as the minimum. For example, a
		// 9pt font gives h=10, and at 120 DPI on win32 that becomes 12 (12.5 truncated), so
		// CellX=13, CellY=12, cells are 26x24 and CellH=24.
		h = h > 10 ? h : 10;

		//---- масштаб для 120 DPI под win32
		if ( (Platform.getWS().equals("win32") && Display.getDefault().getDPI().x == 120) )
			h = new Double(h*1.25).intValue();
		
		{
			CellX = h+1;
			//y---- все в пикселях
			CellY = h;
			
			CellWidth = 2*CellX;
			CellHeight = 2*CellY;
			CellH = CellHeight;
			CellW = 0;
		}
		
		cnv.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				// Repaints the whole month on each redraw: the weekday header, the today marker,
				// the month's days, grey spill-over days, the "today" line, and the oval around
				// the selected day. It also resizes the shell to fit the number of week rows.
				int i = 1, j = 1, k = 1;
				
				cal.set(currYear, currMonth, 1);
				// DAY_OF_WEEK is 1 for Sunday, so subtracting 1 and mapping 0 to 7 gives a
				// Monday-first column for the 1st of the month.
				int numb_first_day = cal.get(Calendar.DAY_OF_WEEK)-1;  // 0-вс, 
				numb_first_day = numb_first_day == 0?7:numb_first_day;  
				// 1-пн, 2-вт, 3-ср, 4-чт, 5-пт, 6-суб, 7-вс
				
				int count_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				int w = e.gc.getCharWidth('9');
				// This local CellW, the width of '9', hides the field and serves as the left
				// margin; text is drawn one digit width left of each cell centre,
				// CellW+(2*i-1)*CellX.
				int CellW = w;				
				
				//--- дни недели рисую серым
				e.gc.setForeground(new Color( null, 192, 192, 192));
				// getShortWeekdays is indexed by Calendar constants (2 = Monday … 7 = Saturday),
				// so t+1 fills columns 1–6 and index 1 (Sunday) goes into column 7.
				for(int t=1; t<=6; t++)
					e.gc.drawText(dfs.getShortWeekdays()[t+1],
						CellW+(2*t-1)*CellX - w,CellY/2);
				e.gc.drawText(dfs.getShortWeekdays()[1],
					CellW+(2*7-1)*CellX - w,CellY/2);
				//---------------------
				//и тут уже черные цифрочки (будут и рисоваться центре ячейки)
				e.gc.setForeground(new Color( null, 0, 0, 0));
				e.gc.drawLine(CellW, CellHeight, 7*CellWidth +CellW, CellHeight);
				
				// Half the font height, subtracted from each row centre to centre the digits
				// vertically.
				int h = (int)e.gc.getFontMetrics().getHeight()/2;
				
				//Рисуем картинку даты
				//--------------------------------------------------------------------------------
				Calendar today = Calendar.getInstance();
				// The today icon is drawn only while the current month of the current year is
				// shown.
				if(currMonth==today.get(Calendar.MONTH) && currYear ==today.get(Calendar.YEAR))
				{	
					int nToDay = today.get(Calendar.DAY_OF_MONTH);
					
					int l = today.get(Calendar.DAY_OF_WEEK);
					l = l==1?7:l-1;
					CurrI = l;
					// Row = (first + day - 1)/7 + 1 in integer arithmetic, minus one in the Sunday
					// column. For example, with the 1st on a Wednesday (3) and today the 5th:
					// 7/7+1 = 2, and the day is a Sunday, so row 1, column 7.
					CurrJ = (int)Math.ceil( (numb_first_day + nToDay-1)/7)+1;
					if(CurrI==7)
						CurrJ--;
					// 1-пн, 2-вт, 3-ср, 4-чт, 5-пт, 6-суб, 7-вс
					ImageData idMP = new ImageData(DebetApp.getAppPlugLoc()+"icons/today.gif");
					idMP.transparentPixel = idMP.palette.getPixel(new RGB(255,255,255));
					Image imgMP = new Image(null, idMP);
					e.gc.drawImage(imgMP, 
					CellW+(2*CurrI-1)*CellX-12, CellH+(2*CurrJ-1)*CellY-6);
					imgMP.dispose();
				}

				//--------------------------------------------------------------------------------
				
				for (k=1; k<=count_day; k++)
				{
					// Same cell formula for each day k: with the 1st on Wednesday (3), k=1 lands
					// in column 3 of row 1, and k=5 gives 7%7=0, so column 7 and row 1 after the
					// decrement.
					i = (numb_first_day + k-1)%7;
					i = (i==0)?7:i;
					j = (int)Math.ceil((numb_first_day + k-1)/7)+1;
					if(i==7)
						j--;
					if(k<10)
					e.gc.drawText(" "+Integer.toString(k), 
					CellW+(2*i-1)*CellX - w,CellH+(2*j-1)*CellY-h,1);
					else
					e.gc.drawText(Integer.toString(k), 
					CellW+(2*i-1)*CellX - w,CellH+(2*j-1)*CellY-h,1);
				}


				//--------- Последняя неделя 
				int n = i;
				// Fills the rest of the last week row with grey 1, 2, … of the next month,
				// continuing from the last day's column n.
				e.gc.setForeground(new Color(null,192,192,192));
				
				for(k=1; k<=7-n; k++)
				{
					i++;
					if(k<10)
					e.gc.drawText(" "+Integer.toString(k), 
					CellW+(2*i-1)*CellX - w,CellH+(2*j-1)*CellY-h);
					else
					e.gc.drawText(Integer.toString(k), 
					CellW+(2*i-1)*CellX - w,CellH+(2*j-1)*CellY-h);
				}
				//--------- 
				
				//---------- Выводим серенькие числа предыдущего месяца
				cal.set(currYear, currMonth - 1, 1);
				// For January, month -1 is rolled by the lenient Calendar to December of the
				// previous year; that month's length seeds the countdown.
				count_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				// Grey previous-month days fill row 1 right to left before the 1st. For example,
				// with the 1st in column 3 and a 31-day previous month, column 2 shows 31 and
				// column 1 shows 30.
				for(i=numb_first_day-1; i>=1; i--)
				{
					e.gc.drawText(Integer.toString(count_day), 
					CellW+(2*i-1)*CellX - w,CellH+CellY-h);
					count_day--;
				}
				e.gc.setForeground(new Color(null,0,0,0));
				
				//-------- ниже рисуем сегодняшний день
				//сейчас вывожу просто картинку календаря
				cal.set(currYear, currMonth, 1);
				count_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				SimpleDateFormat sdf = new SimpleDateFormat();
				sdf.applyPattern("dd.MM.yy");

				GridData  gd = new GridData();
				gd.widthHint = 2*CellW+7*CellWidth;

			// Row j of the last day decides where the "today" line goes, just below the grid, so
			// it moves down when the month needs six week rows.
			i = (numb_first_day + count_day-1)%7;
				i = (i==0)?7:i;
				j = (int)Math.ceil((numb_first_day + count_day-1)/7)+1;
				if(i%7==0)
					j--;
				String sTodey = DebetApp.UR(Messages.getString("DpSpDate.TODAY")); //$NON-NLS-1$
				e.gc.drawText(sTodey+sdf.format(new Date()), 2*CellWidth, CellH+j*CellHeight+CellY);
				// Stored with the margin added so that mouseDown can hit-test the today line in
				// canvas coordinates.
				pToday = new Point(CellW+2*CellWidth-25, CellH+j*CellHeight+CellY);
				Image imgToday = new Image(null, DebetApp.getAppPlugLoc()+"icons/today.gif"); //$NON-NLS-1$
				e.gc.drawImage( imgToday, 2*CellWidth-25, CellH+j*CellHeight+CellY);
				imgToday.dispose();

				// The canvas height follows the row count, and the pack() below grows or shrinks
				// the shell on every repaint.
				gd.heightHint = CellH+CellHeight*(j+1) + CellW + CellY;
				cnv.setLayoutData(gd);
				shell.pack();
				
				// Recomputes the selected day's cell with the same column and row formula as the
				// day loop.
				CurrI = (numb_first_day + CurrDay - 1)%7;
				CurrI = (CurrI==0)?7:CurrI;
				CurrJ = (int)Math.ceil((numb_first_day + CurrDay-1)/7)+1;
				if(CurrI==7)
					CurrJ--;

				// The highlight is skipped when CurrDay falls outside the month.
				if( (CurrDay <= count_day)&&(CurrDay > 0) )
				{
					e.gc.setBackground(new Color( null, 192, 192, 192));
					
					e.gc.fillOval(
					CellW+(2*CurrI-1)*CellX - (CellX - 1),
					CellH+(2*CurrJ-1)*CellY - (CellY+1)/2,
							2*(CellX - 1), CellY+1);
					e.gc.setBackground(new Color( null, 255, 255, 255));
					
					if(CurrDay<10)
					e.gc.drawText(" "+Integer.toString(CurrDay), 
					CellW+(2*CurrI-1)*CellX - w,CellH+(2*CurrJ-1)*CellY-h,1);
					else
					e.gc.drawText(Integer.toString(CurrDay), 
					CellW+(2*CurrI-1)*CellX - w,CellH+(2*CurrJ-1)*CellY-h,1);
				}
			}
		});
		
		cnv.addMouseListener(new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent me)
			{
				onChooseDate();
			}
			
			public void mouseDown(MouseEvent me)
			{
				System.err.println("mouseDown");
				
				int i = 0;
				int j = 0;

				cal = Calendar.getInstance();				
				
				cal.set(currYear, currMonth, 1);
				// Repeats the paint code's Monday-first column of the 1st, so a cell index can be
				// mapped back to a day number.
				int numb_first_day = cal.get(Calendar.DAY_OF_WEEK)-1;
				numb_first_day = numb_first_day == 0?7:numb_first_day;
				int count_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				
				
				//------ переводим координаты клика в номер ячейки
				int X = me.x;
				int Y = me.y;
				
				X = X-CellW;
				// A click exactly on a cell border (remainder 0) is counted toward the cell before
				// it.
				if( (X%CellWidth)==0 )
					i = -1;
				X = X - (X % CellWidth);

				Y = Y - CellH;
				if( (Y%CellHeight)==0 )
					j = -1;
				Y = Y - (Y % CellHeight);
				
				// The 1-based column and row are the pixel offset divided by the cell size, plus
				// one.
				CurrI = (i + (X/CellWidth)) + 1;
				CurrJ = (j + (Y/CellHeight)) + 1;

				//Первое число этого месяца (их самый левяк) выше
				//него серые (др месяцев числа)

				CurrDay = (7*(CurrJ-1) + CurrI) - (numb_first_day-1);
				//Если CurrDay <= 0 то это предыдущий месяц и
				//надо переходить на один месяц назад
				if(CurrDay <= 0)
				{
					// Cells before the 1st map to the previous month. For example, with the 1st in
					// column 3, column 1 of row 1 gives 1-2 = -1; after moving back to a 31-day
					// month that becomes 30, the grey number drawn there.
					setSelection(currMonth-1);					
					
					//К выше установленному месяцу прибавим дни этого месяца
					cal.set(currYear, currMonth, 1);
					count_day = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
					CurrDay += count_day;
				}
				// Cells after the last day map into the next month. For example, with the 1st in
				// column 3 of a 30-day month, cell 33 gives day 31, which becomes the 1st.
				if(CurrDay > count_day)
				{
					setSelection(currMonth+1);
					CurrDay -= count_day;
				}
				// The today-area check runs last, so it overrides any day computed from the grid.
				if(me.x > pToday.x && me.y > pToday.y)
				{
					CurrDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					currMonth = Calendar.getInstance().get(Calendar.MONTH);
					currYear = Calendar.getInstance().get(Calendar.YEAR);
					setSelection(currMonth);					
				}
				
				cnv.redraw();
			}
		});
		
		//---------------------------------
		//Можем менять номер дня (CurrDay)
		
		cnv.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Arrow keys move by one day or one week; CurrDay may leave 1..month length here
				// until it is normalized below.
				if(e.keyCode == SWT.ARROW_LEFT)
					CurrDay--;
				if(e.keyCode == SWT.ARROW_RIGHT)
					CurrDay++;
				if(e.keyCode == SWT.ARROW_UP)
					CurrDay -= 7;
				if(e.keyCode == SWT.ARROW_DOWN)
					CurrDay += 7;
				
				if(e.keyCode == SWT.ESC)
				{
					// Escape restores the starting date and closes; bEsc is still true, so the
					// close listener restores the same values again.
					currMonth = calendar.get( Calendar.MONTH );
					currYear = calendar.get( Calendar.YEAR );
				
					CurrDay = calendar.get( Calendar.DAY_OF_MONTH );
				
					shell.close();
					return;
				}
				if(e.keyCode == SWT.CR)
				{
					onChooseDate();
					return;
				}
				
				// The lenient Calendar rolls an out-of-range day into the adjacent month. For
				// example, day 0 of March becomes the last day of February.
				cal = Calendar.getInstance();
				cal.set(currYear, currMonth, CurrDay);
				
				int newMonth = cal.get(Calendar.MONTH);
				if(newMonth != currMonth)
				{
					// The year is taken first because setSelection changes the year only for
					// indexes outside 0..11, and the rolled month is always inside that range.
					currYear = cal.get( Calendar.YEAR);
	    			setSelection(newMonth);
					CurrDay = cal.get( Calendar.DAY_OF_MONTH );
				}
				
				cnv.redraw();
			}
			
			public void keyReleased(KeyEvent e)
			{
			}
		});
				
		// Initial layout only; the paint code replaces it with width and height hints that fit the
		// grid.
		GridData  gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = GridData.FILL;
		cnv.setLayoutData(gd);
		
		shell.addShellListener(new ShellAdapter()
		{
			public void shellClosed(ShellEvent e)
			{
				// Any close that did not go through onChooseDate (window close, Escape) puts back
				// the date given to the constructor.
				if(bEsc)
				{
					currMonth = calendar.get( Calendar.MONTH );
					currYear = calendar.get( Calendar.YEAR );

					CurrDay = calendar.get( Calendar.DAY_OF_MONTH );
				}
			}
		});

		setSelection(currMonth);
	}
	
	public void setPos(int x, int y)
	{
		// The 100x100 size is temporary: open() packs the shell, which keeps this position but
		// sets the preferred size.
		shell.setBounds(x, y,100,100);
	}
	
	public void open()
	{
		shell.pack();

		shell.open();
		
		// Runs a nested event loop, so the caller does not return from open() until the shell is
		// closed and disposed.
		while (!shell.isDisposed()) 
		{
			if (!shell.getDisplay().readAndDispatch())
				shell.getDisplay().sleep();
		}
	}
	
	/**
	* Возвращает более длинную строку, месяца
	*/	
	public String getMaxMonth()
	{
		String ret ="";
		String [] months = dfs.getMonths();
		// Picks the longest month name after passing each through DebetApp.UR; the first name wins
		// a tie, and the result is empty when no names exist.
		for(int i=0;i<months.length;i++)
		{
			String s = DebetApp.UR(months[i]);
			if(s.length()>ret.length())
				ret =s;
		}
		return ret;
	}
	void onChooseDate()
	{
		// Clearing bEsc before closing tells the close listener to keep the chosen date.
		bEsc = false;
		shell.close();
	}
	void traverse (Event e) {
		// Turns arrow-key traversal into month stepping: the traversal is cancelled
		// (TRAVERSE_NONE) and the month moves back or forward instead.
		switch (e.detail) {
			case SWT.TRAVERSE_ARROW_PREVIOUS: {
				if (e.keyCode == SWT.ARROW_LEFT) {
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					left ();
				}
				break;
			}			
			case SWT.TRAVERSE_ARROW_NEXT: {
				if (e.keyCode == SWT.ARROW_RIGHT) {
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					right ();
				}
				break;
			}
		}
	}
	/**
	 * Called when the left arrow button is pressed.
	 */
	void left()
	{
		setSelection(getSelection()-1);
		cnv.redraw();
	}
	
	/**
	 * Called when the right arrow button is pressed.
	 */
	void right()
	{
		setSelection(getSelection()+1);
		cnv.redraw();
	}
	/**
	 * Called when the text control receives focus.
	 */
	void focusIn () 
	{
		text.setFocus ();
		setSelection( getSelection() );
	}


	public void setFont(Font font) {
		text.setFont(font);
	}
	
	public void setSelection(int selection) 
	{
		// Any index below 0 becomes December of the previous year and any index above 11 becomes
		// January of the next, so callers move one month at a time; the label is rewritten from
		// the result.
		if( selection < 0 )
		{
			selection = 11;
			currYear --;
		}
		else if( selection > 11 )
		{
			selection = 0;
			currYear ++;
		}
		
		currMonth = selection;

		text.setText(dfs.getMonths()[currMonth]+" "+String.valueOf(currYear));
	}
	public int getSelection()
	{
		try	{
			return currMonth;
		} catch (Exception e)
		{
			return 0;
		}
	}
	public int getValue()
	{
		return getSelection();
	}

	public void setValue(int newVal) 
	{
		setSelection(newVal);
	}
	
	void resize() 
	{
	}
	public void addSelectionListener(SelectionListener listener){
	}
}
