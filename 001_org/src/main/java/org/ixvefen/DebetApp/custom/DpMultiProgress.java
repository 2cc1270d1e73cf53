/*
 * Shows a modal dialog with a configurable number of labelled progress bars, each addressed by a
 * string key such as "p0". setCountProgress creates the entries, keeping them in a map for lookup
 * by key and in a vector for display order. createDialogAndButtonArea then builds each entry's
 * label and bar in that order, followed by a button row, so setCountProgress must be called before
 * open for any bar to appear. The key-based setters store values on the entry and also update its
 * widgets once they exist; unknown keys are ignored. open can also run a script handler registered
 * through setRunnable.
 */
package org.ixvefen.DebetApp.custom;

import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class DpMultiProgress extends IconAndMessageDialog {
	private Composite main = null;
	private DpTask task = null;
	
	/**
	 * Shared by all instances and read by the DpProgress constructor to number entries;
	 * setCountProgress resets it, so keys restart at "p0" on every call.
	 */
	private static int count = 0;
	
	/**
	 * Number of bars to create; stays at its default of 1 unless setCountProgress receives a value
	 * above 1.
	 */
	private int countProgress = 1;
	private HashMap<String, DpProgress> hmProgress = new HashMap<String, DpProgress>();
	/**
	 * Keeps keys in creation order, because iterating hmProgress would not give the order in which
	 * bars should be laid out.
	 */
	private Vector<String> vProgress = new Vector<String>();
	
	/**
	 * Window title, applied when the dialog area is built and replaceable through setCaption.
	 */
	private String caption = "\u0414\u0435\u0431\u0435\u0442 \u043f\u043b\u044e\u0441";
	/**
	 * Width hint in pixels for every progress bar, read when the bars are built, so setWight only
	 * has an effect before open.
	 */
	private int wight = 350;
	
	private Button cansel = null;
	private Button sg = null;
	
	/**
	 * When null, open just opens the dialog and makes no script call.
	 */
	private Object runnableObj = null;
	private String runnableFunc = null;
	private Object[] runnableParam = null;
	
	public DpMultiProgress(Shell parShell, DpTask task) {
		super(parShell);
		this.task = task;
		// The style has a title bar but no SWT.CLOSE flag, and it blocks input to other windows of
		// the application.
		setShellStyle(getDefaultOrientation() | SWT.BORDER | SWT.TITLE
				| SWT.APPLICATION_MODAL);
		// With blocking off, open returns as soon as the shell is shown, so the caller can go on
		// updating the bars.
		setBlockOnOpen(false);
	}
	
	@Override
	protected void createDialogAndButtonArea(Composite parent) {
		main = new Composite(parent, SWT.NONE);
		main.setLayout(new GridLayout(1, false));
		main.getShell().setText(caption);
		
		// Walks the vector instead of the map so the bars appear in creation order.
		for(String key : vProgress) {
			hmProgress.get(key).build(main);
		}
		buildBottom(main);
		applyDialogFont(parent);
	}
	
	public int open()
	{
		if(runnableObj != null) {
			// the handler is called on the current thread once the dialog is open
			final Thread runn = new Thread(new Runnable()
			{
				public void run()
				{
					// Passes the stored handler object, method name and argument array to the
					// task's script engine.
					task.getScriptEngine().callObjectMethod(runnableObj, runnableFunc, runnableParam);
				}
			});
			int i = super.open();
			runn.run();
			
			return i;
		}
		
		return super.open();
	}
	
	public void buildBottom(Composite par) {
		Composite composite = new Composite(par, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout(1, false));
		
		Composite cButtons = new Composite(composite, SWT.NONE);
		cButtons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, true));
		cButtons.setLayout(new RowLayout());
		RowData rd = new RowData();
		
		cansel = new Button(cButtons, SWT.PUSH);
		cansel.setText(DebetApp.UR("\u0421\u043a\u0430\u0441\u0443\u0432\u0430\u0442\u0438|\u041e\u0442\u043c\u0435\u043d\u0430")); //$NON-NLS-1$
		cansel.setLayoutData(rd);
		cansel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				super.widgetSelected(e);
			}
		});
		cansel.setEnabled(false);
		
		rd = new RowData();
		
		sg = new Button(cButtons, SWT.PUSH);
		sg.setText(DebetApp.UR("\u0417\u0443\u043f\u0438\u043d\u0438\u0442\u0438|\u041e\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c")); //$NON-NLS-1$
		sg.setLayoutData(rd);
		
	}
	
	public void setRunnable(Object handler, String func, Object[] param) {
		runnableObj = handler;
		runnableFunc = func;
		// A null argument list becomes an empty array, so the engine always receives an array.
		if(param != null)
			 runnableParam = param;
		else {
			runnableParam = new Object[0];
		}
	}

	public void setWight(int arg)
	{
		if(arg > 50)
			wight = arg;
	}
	
	public void setCaption(String arg)
	{
		if(arg != null)
		{
			caption = arg;
			if(main != null)
				main.getShell().setText(caption);
		}
	}
	
	/**
	 * Discards all earlier entries and builds new ones; for example, setCountProgress(3) yields
	 * keys p0, p1, p2, while setCountProgress(0) keeps the previous count.
	 */
	public void setCountProgress(int arg)
	{
		if(arg > 1)
			countProgress = arg;
		
		count = 0;
		hmProgress = new HashMap<String, DpProgress>();
		vProgress = new Vector<String>();
		
		for(int i = 0; i < countProgress; i++) {
			DpProgress dpp = new DpProgress(this);
			vProgress.add(dpp.getName());
			hmProgress.put(dpp.getName(), dpp);
		}
	}
	
	public Object[] getAllProgress() {
		// Comes from the HashMap, so the order need not match the display order.
		return hmProgress.values().toArray();
	}
	
	public Object getProgress(String key) {
		return hmProgress.get(key);
	}
	
	public void setText(String key, String text) {
		DpProgress dpp = (DpProgress) getProgress(key);
		if(dpp != null) {
			dpp.setText(text);
		}
	}
	
	public String getText(String key) {
		DpProgress dpp = (DpProgress) getProgress(key);
		if(dpp != null) {
			return dpp.getText();
		}
		return ""; //$NON-NLS-1$
	}
	
	public void setRange(String key, int min, int max) {
		DpProgress dpp = (DpProgress) getProgress(key);
		if(dpp != null)
			dpp.setRange(min, max);
	}
	
	public void setPos(String key, int pos) {
		DpProgress dpp = (DpProgress) getProgress(key);
		if(dpp != null)
			dpp.setPos(pos);
	}
	
	public int getPos(String key) {
		DpProgress dpp = (DpProgress) getProgress(key);
		if(dpp != null)
			return dpp.getPos();
		// Returned when no entry has this key.
		return -999999;
	}
	
	/**
	 * Holds its text, range and position separately from the widgets, so the setters work before
	 * build, and build then applies the stored values.
	 */
	private class DpProgress {
		private DpMultiProgress parent;
		
		private Label oText = null;
		private ProgressBar oProgress = null;
		
		private String name;
		private String text;
		private int min;
		private int max;
		private int pos;
		
		public String getName() {
			return name;
		}
		
		public void setText(String arg)
		{
			if(arg != null)
			{
				text = arg;
				if(oText != null)
					oText.setText(text);
			}
		}
		
		public String getText()
		{
			return text;
		}
		
		public void setRange(int min, int max)
		{
			this.min = min;
			this.max = max;
			
			if(oProgress != null)
			{
				oProgress.setMinimum(this.min);
				oProgress.setMaximum(this.max);
			}
			
		}
		
		public void setPos(int pos)
		{
			// Positions outside min..max are dropped without effect; with the default range 0..1,
			// setPos(5) leaves pos at 0.
			if((pos >= min) && (pos <= max))
			{
				this.pos = pos;
				if(oProgress != null) {
					oProgress.setSelection(pos);
					if(name.equals("progress0")) {
					}
				}
			}
		}
		
		public int getPos()
		{
			return pos;
		}
		
		public DpProgress(DpMultiProgress parent) {
			// Takes the next number from the shared static counter, so names are unique only until
			// setCountProgress resets it.
			name = "p" + DpMultiProgress.count++;
			text = name;
			min = 0;
			max = 1;
			pos = 0;
			
			this.parent = parent;
		}
		
		public void build(Composite par) {
			Composite progress = new Composite(par, SWT.NONE);
			progress.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			progress.setLayout(new GridLayout(1, false));
			
			GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
			oText = new Label(progress, SWT.WRAP);
			oText.setText(text);
			oText.setLayoutData(gd);
			
			gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
			// Reads the outer dialog's width at build time.
			gd.widthHint = parent.wight;
			oProgress = new ProgressBar(progress, SWT.HORIZONTAL);
			// Reapplies the stored range and position now that the bar widget exists.
			setRange(min, max);
			setPos(pos);
			
			oProgress.setLayoutData(gd);
		}
	}

	@Override
	protected Image getImage() {
		return null;
	}
}
