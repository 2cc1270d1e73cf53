/*
 * Implements a date-entry widget: a centered Text that always shows a ten-character dd.MM.yyyy
 * mask, plus an arrow button that opens a DpSpDate calendar popup. An empty date is represented as
 * 1 January 3000, which is shown as the blank mask "  .  .    ". User keystrokes reach verify()
 * through an SWT.Verify listener, which cancels the native edit, rebuilds the whole string one
 * position at a time and writes it back. Programmatic writes (setDate, and verify itself) mark the
 * Text with the "NOVER" data flag so that their own Verify event passes through unchanged. Losing
 * focus hands the control to task.validate, and the shared DpPopUp hint is closed on focus loss,
 * key presses and edits.
 */
package org.ixvefen.DebetApp.DpControls;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.ixvefen.DebetApp.DpTask;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class DpDate extends Composite  implements IDpInputControl,IDpTableEditCtrl{
	
	/**
	 * Shared by every instance; verify() reads it to decide whether a digit typed with the caret
	 * past position 9 overwrites the last year digit.
	 */
	static boolean stop = false;
	
	private Text textDate;
	private DpTask task;
	private String sID;
	private String sFormat;
	
	/**
	 * Fixed to dd.MM.yyyy below and used by getValue, isEmpty and the single-separator branch of
	 * setStrValue; text that does not parse is treated as the empty date.
	 */
	private SimpleDateFormat sdf;
	private Calendar cal;
	
	/**
	 * Stops focusLost from re-entering validation while task.validate runs; setValidate can also
	 * switch it off.
	 */
	private boolean	doValidate = true;
	
    /**
     * Created on the first showMessage call and then reused.
     */
    private DpPopUp pop = null;
	
	public DpDate(Composite parent, int style,String format,DpTask tsk,String sId)
	{
		super(parent, SWT.NONE);
		sdf = new SimpleDateFormat();
		cal = Calendar.getInstance();
		sFormat = format;
		task = tsk;
		sID = sId;
				
		// The pattern is always dd.MM.yyyy; the format argument is only stored in sFormat and
		// returned by getMask.
		sdf.applyPattern("dd.MM.yyyy");
		FormLayout fl = new FormLayout();
		setLayout(fl);
		FormData data = new FormData();
			
		// The test holds only when style has no bits other than SWT.FLAT (for example 0 or
		// SWT.FLAT), which gives a flat field; any other bit gives a bordered one.
		if((style|SWT.FLAT) == SWT.FLAT) 
			textDate = new Text(this, SWT.CENTER | SWT.FLAT);
		else
			textDate = new Text(this, SWT.CENTER | SWT.BORDER);
		
		textDate.addTraverseListener(new DpTraverseListener());
		
		// The width is measured on a full sample date so the field fits ten characters, then the
		// text is replaced by the blank mask.
		textDate.setText("01.01.3000");
		int nWidth = 70;
		Platform.getWS().equals("win32");
		nWidth = textDate.computeSize(-1, -1,true).x;
		
		data.width = nWidth;
		textDate.computeSize(-1, -1,true);
		// The blank mask has ten characters with dots at indexes 2 and 5, matching the dd.MM.yyyy
		// positions verify() relies on.
		textDate.setText("  .  .    ");
		
		textDate.setLayoutData(data);
		
		//При потере фокуса закрываем подсказку и проверяем значение
		textDate.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				if(pop!=null) pop.close();
				if(task!=null&&doValidate)	
					{
						// Cleared during validation so that a focus change caused by validate does
						// not run it again; it is restored afterwards.
						doValidate = false;
					 	task.validate(DpDate.this);
					 	doValidate = true;
					}
			}
			public void focusGained(FocusEvent e) {
				
				textDate.clearSelection();
				super.focusGained(e);
			}
		}
		);
		
		// Verify fires before every text change; verify() decides whether the change goes through
		// or is replaced.
		textDate.addListener(SWT.Verify, new Listener()
		{
			public void handleEvent(final Event event)
			{
				if(pop!=null) pop.close();
				verify(event);
			};
		});
		
		
		// Only the Text is in the tab order, so Tab skips the calendar button.
		setTabList(new Control[]{textDate});
		
		
		
	    textDate.addKeyListener(new KeyAdapter()
	    {
	    	public void keyPressed(KeyEvent e)
			 {
			   super.keyPressed(e);
			   if(pop!=null) pop.close();
			   Text t = (Text)e.widget;
			   long kCode = e.keyCode;
			   int n = t.getCaretPosition();
			   StringBuffer sb = new StringBuffer(t.getText());
			  
			   if(kCode == SWT.ARROW_LEFT&&n>0)
			   {
				   
					// Caret positions 3 and 6 sit just after a dot; moving to n-1 steps over it,
					// for example from 3 to 2.
					if(n==3||n==6) t.setSelection(n-1);
					
			   }else if(kCode == SWT.ARROW_RIGHT&&n>0)
				   
			   {

				  // For n from 1 to 5, a dot at n+1 moves the caret onto it, for example n=1 sees
				  // the dot at 2; otherwise n=2 or n=5 moves to 3 or 6.
				  if((n>0&&n<6)&&sb.charAt(n+1)=='.') t.setSelection(n+1);
				  else
				  if(n==2||n==5) t.setSelection(n+1);
				
			   }
			}
 
	    });
	    
	    //Кнопка вызова календаря
	    Button btn = new Button(this, SWT.FLAT|SWT.DOWN|SWT.ARROW|((style|SWT.FLAT) == SWT.FLAT?0:SWT.BORDER));
	    // The button is attached to the right edge of the text field.
	    data = new FormData();
		data.left = new FormAttachment(textDate,0,SWT.DEFAULT);
		btn.setLayoutData(data);
		
		
		
		btn.addSelectionListener(new SelectionAdapter() {
           public void widgetSelected(SelectionEvent e) {
			   Date date = getValue();
				   //Если дата позже 2999-го года (пустая дата), то берем текущую дату
				   Calendar cal = Calendar.getInstance();cal.clear();cal.set(2999, 0, 1, 0, 0, 0);
				   // Any date after 1 January 2999, including the year-3000 empty value from
				   // getValue, is replaced by today so the calendar opens on the current date.
				   if(date.compareTo(cal.getTime())>0) date = new Date();
			   DpSpDate sp = new DpSpDate(textDate.getShell(),date);
			   Rectangle rect = textDate.getBounds();
			   Point point = textDate.toDisplay(rect.x, rect.y);
			   sp.setPos(point.x-2, point.y+rect.height-1);
			   sp.open();
			   // One is added to currMonth because setDate takes months from 1 to 12.
			   setDate(sp.currYear, sp.currMonth+1, sp.CurrDay);
           }
        });
		
		// The widget starts out empty.
		setDate(3000,1,1);	
		
	}
	
	
	public void setLayoutData(GridData gd)
	{
		super.setLayoutData(gd);
	}
	
	
	/**
	 * Устанавливает маску для компонента
	 */
	public void setMask(String sMask)
	{
		sFormat = sMask;
	}
	/**
	 * Возвращает маску для компонента
	 * @return String
	 */
	public String getMask()
	{
		return sFormat;
	}
	

	/**
	 * Возвращает дату в виде объекта Date
	 * @return Date
	 */
	public Date getValue()
	{
		try
		{
			// Unparsable text, such as the blank mask, drops to the catch block and yields 1
			// January 3000.
			return sdf.parse(textDate.getText());
		}catch(Exception e)
		{
			cal.set(3000, 0, 1, 0, 0, 0);
			return cal.getTime();
		}
	}
	
	/**
	 * Если не установлено значение возвращает True
	 */
	public Boolean isEmpty()
	{
		try
		{
			// Returns true exactly when the text fails to parse as dd.MM.yyyy.
			sdf.parse(textDate.getText());
			return false;
		}catch(Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Возвращает значение компонента в виде строки
	 * @return String
	 */
	public String getStrValue()
	{
		return textDate.getText();
	}
	
	/**
	 * Возвращает значение компонента в виде строки
	 * @return String
	 */
	public String toString()
	{
		return textDate.getText();
		
	}
	
	/**
	 * Устанавливает значение компоненты из строки
	 */
	public void setStrValue(String str)
	{
		if(str==null) {
			setDate(3000,1,1);
			return;
		}
		//01.02.03 //02,02,2005 1,2,2003
		
		if(str.indexOf(".")!=str.lastIndexOf(".")||str.indexOf(",")!=str.lastIndexOf(","))
		{
		try
		{
			// These defaults (day 1, month 1, year 2000) remain in effect when fewer than three
			// parts are given.
			String[] spart = {"1","1","2000"};
			int data = 1,mesac = 1,god = 2000;
			if(str.indexOf(".")!=str.lastIndexOf(".")){
				// A run of dots counts as one separator, so "1..2.05" splits into "1", "2" and
				// "05".
				spart =  str.split("[.]+");
			} else
				if(str.indexOf(",")!=str.lastIndexOf(",")){
					spart =  str.split("[,]+");
				}
		    	
			int polya = spart.length;
			for ( int i=0; i<polya; i++){
				// An empty part becomes 0; a zero day or month is later raised to 1, and year 0
				// becomes 2000.
				if (spart[i].equalsIgnoreCase("")) spart[i] = "0";
			}
			
			// Only the first three parts are used, and extra parts are ignored; a non-numeric part
			// makes new Integer throw, which leads to the empty date.
			switch (polya) {
	    	case 0:
	    		break;
	    		case 1: 
	    			data =  new Integer(spart[0]);
	    			break;
	    		case 2: 
	    			data =  new Integer(spart[0]);
	    			mesac = new Integer(spart[1]);
	    			break;
	    		case 3: 
	    			data =  new Integer(spart[0]);
	    			mesac = new Integer(spart[1]);
	    			god = new Integer(spart[2]);
	    			break;
	    		default: 
	    			data =  new Integer(spart[0]);
	    			mesac = new Integer(spart[1]);
	    			god = new Integer(spart[2]);
	    			break;
			}
			if (data==0) data=1;
			if (mesac==0) mesac=1;
			 if (data<=0||data>31) {
				 setDate(3000,1,1);
				 return;
			 }if (mesac<=0||mesac>12) {
				 setDate(3000,1,1);
				 return;
			 }if(god<=3000){
			  if ((god>=0)&&(god<=70)){
				 god+=2000;
				 setDate(god, mesac, data);
			 }else if ((god<=100)&&(god>70)){
					 god+=1900;
					 setDate(god, mesac, data);
				 } else if (god>1900) {
					 setDate(god, mesac, data);
				 }else {
					 setDate(3000,1,1);
				 }
			}else {
				setDate(3000,1,1);
			}
		} catch (Exception ex) { 
			setDate(3000,1,1);
		}
		
		}else {
			try
			{
				// Strings with at most one dot and at most one comma are parsed with sdf, and
				// failure gives the empty date.
				Date d = sdf.parse(str);
				cal.setTime(d);
				setDate(cal);
			}catch(Exception e)
			{
				setDate(3000,1,1);
			}
		}
	}
	
	
	
	
	/**
	 * Устанавливает значение компоненту в виде объекта Date
	 */

	public void setDateValue(Date d)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		setDate(cal);
	}
	

	
	
	/**
	 * Устанавливает значение компоненту в виде строки или объекта Date
	 */
	public void setValue(Object d)
	{
		// A value that is neither a String nor a Date leaves the text as it is, but the layout
		// below still runs.
		if(d==null)
		{
			setDate(3000,1,1);
		}else
        if(d instanceof String)
        {
        	setStrValue((String)d);
        }else 
        if(d instanceof Date)
        {
        	setDateValue((Date)d);
        }
       try
	   {
        	// Re-lays out the text and its parent; any exception thrown here is ignored.
        	textDate.getShell().layout(new Control[] {textDate,textDate.getParent()});
	   }catch(Exception ex)
	   {
	   }
	}
    
	
	/**
	 * Устанавливает дату
	 */
	public void setDate(int nYear,int nMonth,int nDay)
	{
		if(textDate.isDisposed()) return;
		//Обеспечиваем форматный вывод чисел
		String sDay = ((nDay<10)?"0":"")+String.valueOf(nDay);
		String sMonth = ((nMonth<10)?"0":"")+String.valueOf(nMonth);
		String sYear = String.valueOf(nYear);
		
		//При установки знания не проверяем компонент на корректность данных
		textDate.setData("NOVER");
		if(nYear==3000&&nMonth==1&&nDay==1)
		{
			textDate.setText("  .  .    ");
		}else
		{
			textDate.setText(sDay+"."+sMonth+"."+sYear);
		}	
		textDate.setData("");
		
		
	}
	public void setDate(Calendar cal)
	{
		// Calendar.MONTH counts from 0, hence the +1.
		setDate(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DATE));
	}
	
	/**
	 * Возвращает значение года
	 */
	public int getYear()
	{
		try
		{
			// The year is everything from index 6 on; the blank mask's spaces fail to parse, so
			// 1900 is returned.
			return new Integer(textDate.getText().substring(6));
		}catch(Exception e)
		{
			return 1900;
		}
	}
	
	/**
	 * Возвращает значение месяца
	 */
	public int getMonth()
	{
		try
		{
			return new Integer(textDate.getText().substring(3,5));
		}catch(Exception e)
		{
			return 1;
		}
	}
	 
	
	/**
	 * Возвращает значение числа
	 */
	public int getDate()
	{
		try
		{
			return new Integer(textDate.getText().substring(0,2));
		}catch(Exception e)
		{
			return 1;
		}
	}
	
	
	
	
	/**
	 * Проверяет корректность входной строки
	 */
	public void verify(Event e)
	   {   
			Text t = (Text)e.widget;
			Object o = t.getData();
			boolean bVer = false;
			// Every edit without the "NOVER" flag is a user edit; e.doit becomes false, and the
			// rebuilt text is written below instead.
			if(o==null||!((String)o).equalsIgnoreCase("NOVER"))
			{
				bVer = true;
			}
			e.doit = !bVer;
			
			if(bVer)
			{
			
			String s = t.getText();//Получаем значение ячейки
			// The blank mask is treated as 01.01.3000 so that each position holds a digit or a
			// dot.
			if(s.equals("  .  .    ")) s = "01.01.3000";
			StringBuffer sb = new StringBuffer(s);
			
			int n = t.getCaretPosition();//Находим текущую позицию курсора
			//Если выделено больше пяти символов, переходим в начало
			if(t.getSelectionCount()>5)
			{
				n=0;
				t.setSelection(0);
				if("gtk".equals(Platform.getWS())) {e.doit = false;return;}
			}
			
			char c = e.character;		   
			   if(n<=10)
			   {
				   //Если нажата кнопка delete или backspace удаляем
				   if(c == 127 || c == 8)
				   {   
						if(c == 8) //backspace
						{
							if(n>0) if(sb.charAt(n-1)!='.') sb.setCharAt(n-1,'0');    
														
						}else if((int)c == 127)//Delete
						{
							if(sb.charAt(n)!='.')sb.setCharAt(n,'0');
						}
						
						//Проверяем если в ячейке 00
						if(sb.charAt(0) == '0'&&sb.charAt(1) == '0') {sb.setCharAt(0,'0');sb.setCharAt(1,'1');}//если в двух позициях 00 тогда ставим 0 - 1
						if(sb.charAt(3) == '0'&&sb.charAt(4) == '0') {sb.setCharAt(3,'0');sb.setCharAt(4,'1');}
						if(sb.charAt(6) == '0'){sb.setCharAt(6,'3');sb.setCharAt(7,'0');sb.setCharAt(8,'0');sb.setCharAt(9,'0');};
				   }
				   else if(c>='0'&&c<='9')
				   {
					//Пустой 3000-й год меняем на 2000-е
					if(sb.charAt(6)=='3') sb.setCharAt(6, '2');
				   
				   // At n=4 (second month digit), a digit above 2 is kept, and if the first month
				   // digit is '1' it becomes '0', so typing 5 into "1x" gives "05".
				   if(n==4&&Integer.parseInt(String.valueOf(e.character))>2&&sb.charAt(3)!='1')
					{
						sb.setCharAt(n,e.character);
						
					}else
		            if(n==4&&Integer.parseInt(String.valueOf(e.character))>2&&sb.charAt(3)=='1')
			         {
			         	sb.setCharAt(n,e.character);
			         	sb.setCharAt(n-1,'0');
			         	
			         }else		
					//Однозначные номера месяца
					if(n==3&&Integer.parseInt(String.valueOf(e.character))>1)
					{
						sb.setCharAt(n,'0');
						sb.setCharAt(n+1,e.character);
					
					}else
					if(n==3&&Integer.parseInt(String.valueOf(e.character))==1)
					{
						sb.setCharAt(n,'1');
						sb.setCharAt(n+1,'0');
					
					}else
					 if(n<=1)
			         {
				      if(n==0)
					   {
				        // First day digit: 4 to 9 gives "0d", for example "07"; 3 keeps a second
				        // digit of 0 or 1 and otherwise sets it to 0 ("25" becomes "30"); 0 to 2
				        // are written directly.
				        if(Integer.parseInt(String.valueOf(e.character))>3)
				        {
					     sb.setCharAt(1,e.character);
				 	     sb.setCharAt(0,'0');
				
				        }else
				         if(Integer.parseInt(String.valueOf(e.character))==3)
					     {
					         if(Integer.parseInt(String.valueOf(sb.charAt(1)))<=1)
					         {
				 		        sb.setCharAt(n,e.character);
					
					         }else
					         {
				 			   sb.setCharAt(n,e.character);
				 			   sb.setCharAt(1,'0');
					         }
					}else
					if(Integer.parseInt(String.valueOf(e.character))<3)
					{
					  sb.setCharAt(n,e.character);
					}

				  }else
				   {
					// Second day digit: after a 3 only 0 or 1 are accepted, and after 0 to 2 any
					// digit is accepted.
					if(Integer.parseInt(String.valueOf(sb.charAt(0)))==3)
					{
						if(Integer.parseInt(String.valueOf(e.character))<=1)
						{
							sb.setCharAt(n,e.character);
						
						}
 					}else
				    if(Integer.parseInt(String.valueOf(sb.charAt(0)))<3)
					{
						sb.setCharAt(n,e.character);
					}
				  }
				 }else
                 //Проверка на то чтобы нельзя было ничего писать кроме числа
				 if(e.character>='0'&&e.character<='9')
				 {
				 		// Other positions take the digit at n; at n=10 the last year digit is
				 		// overwritten unless stop is set.
				 		if(n<10) sb.setCharAt(n,e.character); 
				 		else if(!stop) sb.setCharAt(9,e.character);
				 		
				 }
				   }
				 
				//31-е число в месяце, где его нет
				if(sb.substring(0,2).equalsIgnoreCase("31"))
				{
					 // Day 31 in a month without a 31st: right after the second day digit is typed
					 // (n=1), the month steps back (31.04 becomes 31.03); otherwise the day is
					 // clamped (to 28 in February and 30 in the other months).
					 int iDate = new Integer(sb.substring(3,5));
					 if(n==1)
					 {	 
						  switch(iDate)
						  {
						     case 2:
						     {
						      sb.setCharAt(3, '0');
						      sb.setCharAt(4, '1');
						     };break;
						     case 4:
						     {	
						      sb.setCharAt(3, '0');
						      sb.setCharAt(4, '3');
						     };break;
						     case 6:
						     {
						      sb.setCharAt(3, '0');
						      sb.setCharAt(4, '5');
						     };break;
						     case 9:
						     {
						      sb.setCharAt(3, '0');
						      sb.setCharAt(4, '8');
						     };break;
						     case 11:
						     {
						      sb.setCharAt(3, '1');
						      sb.setCharAt(4, '0');
						     };break;
						     
						  }
					 }else 
					 switch(iDate)
					  {
					     case 2:
					     {
					      sb.setCharAt(0, '2');
					      sb.setCharAt(1, '8');
					     };break;
					     case 4:
					     {	
					      sb.setCharAt(0, '3');
					      sb.setCharAt(1, '0');
					     };break;
					     case 6:
					     {
					      sb.setCharAt(0, '3');
					      sb.setCharAt(1, '0');
					     };break;
					     case 9:
					     {
					      sb.setCharAt(0, '3');
					      sb.setCharAt(1, '0');
					     };break;
					     case 11:
					     {
					      sb.setCharAt(0, '3');
					      sb.setCharAt(1, '0');
					     };break;
					     
					  }
				 			 
				}else //Нулевой день заменяем на первое число
				if(sb.substring(0,2).equalsIgnoreCase("00"))
				{
					sb.setCharAt(1, '1');
				}
						
				if(sb.substring(3,5).equalsIgnoreCase("00"))
				{
					sb.setCharAt(4, '1');
				}
					
					// iyear is the first year digit and nYear is the last two year digits.
					int iyear = new Integer(sb.substring(6,7));
					int nYear = new Integer(sb.substring(8,10));
				    
					int carPos = t.getCaretPosition();

					//Век вводится вручную - больше не подбираем его автоматически
					if(carPos>=6&&carPos<=7){
						// A caret inside the century digits (6 or 7) marks the century as chosen
						// by hand, which turns off the automatic 19xx/20xx switch until the field
						// is emptied.
						bChangCent = true;
					}
					// A year ending in 00 whose first digit is not 1 or 2 becomes 3000, the empty
					// date.
					if (nYear==0&&(iyear!=1)&(iyear!=2)){ 
						
						sb.setCharAt(6, '3');
						sb.setCharAt(7, '0');
						sb.setCharAt(8, '0');
						sb.setCharAt(9, '0');
					} else if((!bChangCent)&&(nYear>=30)&&(sb.charAt(6)=='2')&&(sb.charAt(7)=='0'))
							{
								sb.setCharAt(6, '1');
						sb.setCharAt(7, '9');
							} else if((!bChangCent)&&(nYear<30)&&(sb.charAt(6)=='1')&&(sb.charAt(7)=='9')){
								sb.setCharAt(6, '2');
						sb.setCharAt(7, '0');
						}
			   }
				
				try
				{
				 SimpleDateFormat sdf = new SimpleDateFormat();
				 sdf.applyPattern("dd.MM.yyyy");
				 Calendar cal = Calendar.getInstance();
				 cal.setTime(sdf.parse(sb.toString()));
				 // The text is written only if lenient parsing kept the typed day and month; for
				 // example, 30.02.2010 parses to 2 March, so that edit is dropped.
				 if(new Integer(sb.substring(0,2)) == cal.get(Calendar.DATE)
					&&new Integer(sb.substring(3,5)) == cal.get(Calendar.MONTH)+1)
				{
					//Если дата попадает на 3000-й год считаем что вводили на пустую дату и делаем ее таковой
					t.setData("NOVER");
					// A year of 3000 is shown as the blank mask and resets the manual-century
					// flag.
					if(sb.toString().endsWith(".3000")) 
						{
							t.setText("  .  .    ");
							bChangCent = false;
						
						}else t.setText(sb.toString());
					t.setData("");
				
				}
				 
				
				if(c == 8&&n>0) //backspace
				{
					// Backspace moves the caret back one position, or two when that steps over a
					// dot (from 3 to 1).
					if(n>1&&sb.charAt(n-2)=='.') t.setSelection(n-2);
					else t.setSelection(n-1);
				}else if(n==4&&(int)c != 127) t.setSelection(8);
				else if(n==9||n==10) t.setSelection(10);
				else
				if(sb.charAt(n+1)=='.') t.setSelection(n+2); 
				else t.setSelection(n+1);
				}catch(Exception ex)
				{
					// When parsing or caret moves fail, the message is printed and the text keeps
					// its value, because the original edit was already cancelled.
					System.err.println(ex.getMessage());
				}
				
		 }	 
				

	   }
	

	boolean bChangCent = false;
	
	public void setEnabled(boolean enabled)
	{
		// The text is also made read-only, so disabling the widget blocks typing as well as the
		// button.
		textDate.setEditable(enabled);
		super.setEnabled(enabled);
	}
	
	
	public boolean setFocus()
	{
		return textDate.setFocus();
	}
	
	public Control getCtrl()
	{
		return textDate;
	}
	
	
	public void setValidate(boolean doValidate)
	{
		this.doValidate = doValidate;	
	}


	@Override
	public void addModifyListener(ModifyListener newModifyListener) {
		textDate.addModifyListener(newModifyListener);
	}


	@Override
	public Object getObjValue() {
		return getValue();
	}


	@Override
	public String getStringValue() {
		return textDate.getText();
	}
	

	 public void addTraverseListener(TraverseListener listener)
	 {
		 super.addTraverseListener(listener);
		 // Registered on both the composite and the inner text, so traversal keys typed in the
		 // field reach the listener.
		 textDate.addTraverseListener(listener);
	 }
	 
	 
	 public void setBackground(Color color)
	 {
		 super.setBackground(color);
		 textDate.setBackground(color);
	 }
	 
	 
	 /**
		 * Показать всплывающее сообщение
		 * @param sText
		 */
		public  void showMessage(String sText,int style)
		{
			// The popup is anchored to the text and reused on later calls.
			if(pop==null)  pop = new DpPopUp(textDate);
			pop.showPop(sText, style);
		}
		
		
		public void showErr(String sText)
		{
			// Uses style 2 of DpPopUp.
			showMessage(sText, 2);
		}
		
		
		public void setModifyHandler(final Object oHandler,final String sFunc)
		{
				// Runs on every text change, including programmatic setDate calls, and calls the
				// script function sFunc on oHandler with this widget, but only when a task is set.
				textDate.addModifyListener(new ModifyListener()
				{

					public void modifyText(ModifyEvent e) {
						if(task!=null)
						   task.getScriptEngine().callObjectMethod(oHandler,sFunc,new Object[]{DpDate.this});
					}
					
				});
						
		}
		
}
