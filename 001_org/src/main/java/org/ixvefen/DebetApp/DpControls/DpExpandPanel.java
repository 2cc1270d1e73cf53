/*
 * Shows a borderless child shell with a caption, a close button and a single-selection item list,
 * and animates it open and shut by changing its width. The constructor builds the widgets and then
 * two Swing timers firing every 20 ms, each of which hands its step to the SWT display thread with
 * syncExec. open places the shell to the right of the start point, or to the left when it would
 * run past the display edge. It then starts the open timer and runs the event loop until the shell
 * is disposed, so it blocks its caller. close stops opening and starts the close timer, which
 * shrinks the shell and then closes it.
 */
package org.ixvefen.DebetApp.DpControls;

import com.swtplus.widgets.PList;
import com.swtplus.widgets.PListItem;
import com.swtplus.widgets.list.SimpleListStrategy;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Timer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class DpExpandPanel {

	Display display = Display.getDefault();
	Shell shell ;
	Shell parentShell;
	Timer timerOpen;
	Timer timerClose;
	Point startPos = null;
	Composite parentComp = null;
	String icon = null;
	Label lblCaption = null;
	Button btnClose = null;
	Vector<DpPanel.DpPanelItem> items = new Vector<DpPanel.DpPanelItem>();
	PList itemList = null;
	/**
	 * Pixels added or removed on each timer tick; the close timer stops once the width is no
	 * greater than this.
	 */
	int delta;
	int width;
	/**
	 * True when the panel grows rightward from startPos; when false, each size step is paired with
	 * a location shift so that the right edge stays put.
	 */
	boolean l2r = true;
	
	public DpExpandPanel(Shell parent, Point start, int wdth, int dlt) {
	
		startPos = start;
	    delta = dlt;
	    width = wdth;
	    parentShell = parent;	    
	    build();
	    timerOpen = new Timer(20,new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				display.syncExec(new Runnable() {
					public void run() {

						Point p = shell.getSize();
						Point pLoc = shell.getLocation();
						// Example: width 200, delta 20, starting 2 px wide: ten ticks reach 202,
						// and the eleventh tick takes the else branch, clamps to 200 and stops.
						if(p.x<width){
							shell.setSize(p.x+delta,p.y);
							if(!l2r)
								shell.setLocation(pLoc.x-delta, pLoc.y);
						}else{
							shell.setSize(width,p.y);
							if(!l2r)
								shell.setLocation(new Point(startPos.x-parentComp.getSize().x-width, startPos.y));
							timerOpen.stop();
						}						
					}
				});
			}
	    });
	    
	    timerClose = new Timer(20,new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				display.syncExec(new Runnable() {
					public void run() {

						Point p = shell.getSize();
						Point pLoc = shell.getLocation();
						// Shrinks by delta until the width is delta or less, then stops and closes
						// the shell, which normally disposes it and ends the event loop in open.
						if(p.x>delta){
							shell.setSize(p.x-delta,p.y);
							if(!l2r)
								shell.setLocation(pLoc.x+delta, pLoc.y);
						}else{							
							timerClose.stop();
							shell.close();
						}						
					}
				});
			}
	    });
	}
	
	private void build(){
		this.shell = new Shell(this.parentShell, SWT.NO_TRIM);
		this.shell.setLayout(new FillLayout());
		Composite main = new Composite(shell,SWT.BORDER);
		GridLayout gl = new GridLayout();
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		main.setLayout(gl);
		
		Canvas comp = new Canvas(main,SWT.BORDER);		
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		comp.setLayoutData(gd);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginTop = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginBottom = 0;
		comp.setLayout(gl);
		
		lblCaption = new Label(comp, SWT.CENTER);
		lblCaption.setText("this is a caption");
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		lblCaption.setLayoutData(gd);
		btnClose = new Button(comp,SWT.PUSH);
		gd = new GridData();
		gd.horizontalAlignment = SWT.END;		
		btnClose.setText("X");
		btnClose.setLayoutData(gd);
		btnClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				close();
			}			
		});
		
		SimpleListStrategy lstr1 = new SimpleListStrategy(SWT.NONE);
		itemList = new PList(main, SWT.SINGLE, lstr1);
		itemList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));		
	}
	
	public void open(Point startPos, Composite main){
		
		parentComp = main;		
				
		this.startPos = startPos;
		System.out.println("START POS - " + startPos.x);
		// The shell starts 2 px wide and 300 high, and the open timer widens it from here.
		shell.setSize(2,300);
		// If startPos plus the full width would pass the display's client area, the shell is
		// placed left of startPos, offset by the composite's width, and grows leftward.
		if(this.shell.getDisplay().getClientArea().width < startPos.x + width){
			shell.setLocation(new Point(startPos.x-main.getSize().x,startPos.y));
			l2r=false;
		}else{
			shell.setLocation(startPos);	
			l2r=true;			
		}
		shell.open();
		// Stops any shrink still running so that it does not work against the opening.
		try{
			timerClose.stop();
		}catch (Exception e) {
		}		
		timerOpen.start();
		// Blocks the caller, dispatching events until the close timer's close disposes the shell.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

	}

	public void addSelectionListener(SelectionListener listener){
		this.itemList.addSelectionListener(listener);
	}
	
	public void addMouseListener(MouseListener listener){
		this.itemList.addMouseListener(listener);
	}
	
	public void setActive(){
		if (this.shell == null || this.shell.isDisposed()) {
			return;
		}
		this.shell.setActive();
	}
	
	public void close(){		
		// shrink panel
		try{
			timerOpen.stop();
		}catch (Exception e) {
		}		
		timerClose.start();
	}

	public void setCaption(String text){		
		lblCaption.setText(text);
	}
	public boolean isDisposed(){
	if(shell==null || shell.isDisposed()) return true;
		return false;
	}

	public String getCaption(){		
		return lblCaption.getText();
	}
	/**
	 * The id goes into the item's data, so it can be read back from the item with getData.
	 */
	public void addItem(String sID, String sCaption){
		PListItem li = new PListItem(itemList, SWT.NONE);
		li.setText(sCaption);
		li.setData(sID);
	}
}
