/*
 * Keeps a helper view in step with the user's current task in an Eclipse workbench. It records the
 * active task and type, sends them to the view through DpViewPart.sendMessage, and opens, raises,
 * minimizes or restores that view. Listeners on shells and controls re-set the task on activation
 * or focus, and open the helper on Alt+'.' or Alt+'/'. The SHOW_HELPER and HELPER_HINT parameters
 * on the app switch this behaviour on and off. It also keeps simple start and end timestamps per
 * task.
 */
package org.ixvefen.DebetApp.custom;

import java.util.Date;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpStartupTasks;
import org.ixvefen.DebetApp.DpTask;
import org.ixvefen.DebetApp.views.DpViewPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

public class DpHelper
{
	/**
	 * Current task and its type; setTask replaces both and clears ID.
	 */
	private DpTask task = null;
	private String type = ""; 
	private String ID = "";
	/**
	 * Secondary id of the helper view; it also names the view for app.getView and app.showView.
	 */
	private String viewID = "helper";
	/**
	 * Name of the app parameter that isHelper reads and that showView and run write.
	 */
	private String showPar = "SHOW_HELPER";
	
	private DebetApp app = null;
	/**
	 * Set when the helper is constructed, unlike startTask, which start() sets.
	 */
	private Date startTime = new Date ();
	private Date startTask = null;
	private Date endTask = null;
	
	
	public DpHelper (DebetApp app){ this.app = app; }
	
	
	public void show ()
	{
		try
		{
			if (!app.isHelperModule ()) return;
			if (task == null)
				task = app.getActiveTask ();
			// Passing the current task means setTask sees an equal task, so no extra message is
			// sent before the view opens.
			show (task.getTaskType (), task);
			app.setPar (showPar, true);
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.show: " + e);
		}
	}
	
	
	/**
	 * Показать с активацией
	 * 
	 * @param sType
	 * @param task
	 * @return
	 */
	public boolean show (String sType, DpTask task){ return show (sType, task, true); }
	
	
	public boolean show (DpTask task, boolean bActivate)
	{
		return show (task.getTaskType (), task, bActivate);
	}
	
	
	public boolean show (String sType, DpTask task, boolean bActivate)
	{
		try
		{
			// Проверяем активен HELPER
			if (!app.isHelperModule ()) return false;
			
			// Задаем задачу
			setTask (sType, task);
			
			// Показываем форму
			showView (bActivate);
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.show: " + e);
		}
		// Also returns true when an exception was caught; false only means the helper module is
		// off.
		return true;
	}
	
	
	/** 
	 * Установить задачу и передать её форме помощника.
	 * 
	 * @param sType
	 * @param task 
	 * @return false в случае не показа формы
	 */
	public boolean run (String sType, DpTask task)
	{
		try
		{
			// Если активация запрещена
			if (!isHelper ()) return false;
			
			// Устанавливаем задачу
			setTask (sType, task);
			
			// Если форма не загружена, то грузим ее
			DpViewPart view = getView ();
			// Lower-cased so that "Settings.xml" still matches the checks below.
			String sTask = task.getTaskName ().toLowerCase ();
			if (view == null)
			{
				// Для задач настроек показываем форму сразу
				if (sTask.contains ("settings") || sTask.contains ("param"))
					return show ("", task);
				
				// Проверяем подключение к серверу при старте
				else 
				{
					if (app.isConnected ())
					{
						// While DpStartupTasks.isWorked() is true, the helper is switched off for
						// this session instead of being opened.
						if (DpStartupTasks.isWorked ())
						{
							app.setPar (showPar, false);
							return false;
							
						}else return show (sType, task, false);
					}
					else return false;
				}
			}
			
			// Посылаем запрос
			view.sendMessage (sType, task);
			
			// Если не спрятан, то поднимаем
			if (!isHide () && !sType.equals ("sys") && !sTask.equals ("welcome.xml"))
				raise ();
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.run: " + e);
		}
		return true;
	}
	
	
	public void setTask (DpTask task){ setTask (task.getTaskType (), task); }
	public void setTask (String type, DpTask task)
	{
		// Closes timing for the previous task; end() keeps the first end time if it is already
		// set.
		end ();
		
		// Если задача с соответствующим типом не установлена,  то шлем уведомление...
		if (task != null && !task.equals (this.task))
			sendMessage (type, task);
		
		// Задаем 
		this.task = task;
		this.type = type;
		// ID belongs to a control hint, so it is dropped whenever the task changes.
		ID = "";
	}
	
	
	public void setShell (final Shell shell, DpTask task)
	{
		try
		{
			if (shell == null) return;
			if (!isHelper ()) return;
			
			// Задаем задачу
			setTask (task);
			
			// Назначаем обработчики
			if (shell.equals (app.getEclipse ())) return;
			
			shell.addShellListener (new ShellAdapter ()
			{
				// Re-activating this shell makes its task current again.
				public void shellActivated (ShellEvent e) { setTask (task); }
			});
			
			shell.addKeyListener (getKeyAdapter ());
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.setShell: " + e);
		}
	}
	
	
	@SuppressWarnings("unused")
	public void setCtrl (Control ctrl, DpTask task)
	{
		try
		{
			if (ctrl == null) return;
			if (!isHelper ()) return;

			// Задаем задачу
			setTask (task);
			
			ctrl.addFocusListener (new FocusListener ()
			{
				public void focusLost (FocusEvent e){}
				// Gaining focus makes this control's task current again.
				public void focusGained (FocusEvent e){ setTask (task); }
			});
			
			ctrl.addKeyListener (new KeyAdapter ()
			{
				@Override
				public void keyPressed (KeyEvent e) 
				{ 
					if (isActivateKey (e))
					{
						show ();
						sendMessage (type, task);
					}
				}
			});
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.setCtrl: " + e);
		}
	}
	
	
	public void setCtrl (final Control ctrl, final String sHelpID)
	{
		try
		{
			// Задаем ID в хелп системе
			PlatformUI.getWorkbench ().getHelpSystem ().setHelp (ctrl, "org.ixvefen.DebetApp.rcp." + sHelpID);
		
			// Если не активирован HELPER | HINT, то выходим
			if (!isHelper () || !isHint ()) return;
			
			// Задаем ID
			ID = sHelpID;
			
			ctrl.addFocusListener (new FocusListener ()
			{
				public void focusLost (FocusEvent e)
				{
					try
					{
						if (!isHint ()) return;
						// When focus leaves a control, the task-level help is resent if the cursor
						// location lies within the shell's client area rectangle; "grid" controls
						// skip this.
						if ("grid".equals (sHelpID)) return;
						Rectangle area = ctrl.getShell ().getClientArea ();
						if (area.contains (e.display.getCursorLocation ()))
							sendMessage (getType (), getTask ());
					}
					catch (Exception e1){}
				}
				public void focusGained (FocusEvent e)
				{
					try
					{
						// Hints are suppressed while the task's type is "l".
						if (!isHint () || "l".equals (task.getTaskType ())) return;
						// The "control:" prefix marks a control-level hint, with the help ID as
						// the payload. The next line gives focus back to the control after the
						// view is updated.
						sendMessage ("control:" + sHelpID, sHelpID);
						ctrl.setFocus ();
					}
					catch (Exception e1){}
				}
			});
			
			ctrl.addKeyListener (new KeyAdapter ()
			{
				@Override
				public void keyPressed (KeyEvent e) 
				{ 
					if (isActivateKey (e))
					{
						show ();
						sendMessage ("control:" + sHelpID, sHelpID);
						ctrl.setFocus ();
					}
				}
			});
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.setCtrl: " + e);
		}
	}

	
	private KeyAdapter getKeyAdapter ()
	{
		return new KeyAdapter ()
		{
			@Override
			public void keyPressed (KeyEvent e) 
			{ 
				if (isActivateKey (e))
				{
					show ();
					sendMessage (type, task);
					// Consumes the key stroke so the shell does not handle it further.
					e.doit = false;
				}
			}
		};
	}
	
	
	// Alt или Ctrl+Alt вместе с '.' или '/'
	private boolean isActivateKey (KeyEvent e)
	{
		// stateMask must match exactly. For example, Alt+Shift+'.' gives ALT|SHIFT, which matches
		// neither and returns false.
		if (e.stateMask != SWT.ALT && e.stateMask != (SWT.ALT | SWT.CTRL)) return false;
		if (e.keyCode != '.' && e.keyCode != '/') return false;
		return true;
	}
	
	
	/**
	 * Callers such as run and sendMessage treat null as the view not yet being opened.
	 */
	public DpViewPart getView () 
	{ 
		return (DpViewPart) app.getView (viewID); 
	}
	
	
	public void showView (){ showView (true); }
	public void showView (boolean bActivate)
	{
		// Открываем форму
		app.showView (viewID, "help:helper.xml", new Object[] {task}, bActivate);
		// Setting the parameter here makes isHelper true, so later run calls can reach the view.
		app.setPar (showPar, true);
	}
	
	
	public void sendMessage (String sPar, Object oPar)
	{
		try
		{
			// A null payload falls back to the current task. With no view open, the message is
			// dropped silently.
			if (oPar == null) oPar = task;
			DpViewPart view = getView ();
			if (view != null)
				view.sendMessage (sPar, oPar);
		}
		catch (Exception e)
		{
			System.err.println ("DpHelper.sendMessage: " + e);
		}
	}
	
	
	public void hide ()
	{
		// The helper is found by the primary view id plus viewID as the secondary id.
		IViewReference ref = app.getWorkbenchPage ().findViewReference ("org.ixvefen.DebetApp.DebetView", viewID); 
		if (ref != null) app.getWorkbenchPage ().setPartState (ref, IWorkbenchPage.STATE_MINIMIZED);
	}
	
	
	public boolean isHide ()
	{
		IViewReference ref = app.getWorkbenchPage ().findViewReference ("org.ixvefen.DebetApp.DebetView", viewID); 
		int state = app.getWorkbenchPage ().getPartState (ref);
		if (state == IWorkbenchPage.STATE_MINIMIZED)
			return true;
		else return false;
	}
	
	
	public boolean isRestore ()
	{
		IViewReference ref = app.getWorkbenchPage ().findViewReference ("org.ixvefen.DebetApp.DebetView", viewID); 
		int state = app.getWorkbenchPage ().getPartState (ref);
		if (state == IWorkbenchPage.STATE_RESTORED)
			return true;
		else return false;
	}
	
	
	/**
	 * Возвращаем в исходное состояние
	 */
	public void restore ()
	{
		IViewReference ref = app.getWorkbenchPage ().findViewReference ("org.ixvefen.DebetApp.DebetView", viewID); 
		// The view only moves to the restored state if a reference was found.
		if (ref != null) app.getWorkbenchPage ().setPartState (ref, IWorkbenchPage.STATE_RESTORED);
	}
	
	
	public void raise ()
	{
		// Форма при этом |не| активируется...		
		app.getWorkbenchPage ().bringToTop (getView ());
	}
	
	
	public void activate ()
	{
		// Unlike raise, this also gives the view focus.
		app.getWorkbenchPage ().activate (getView ());
	}
	
	
	public void close ()
	{
		getView ().close ();
	}
	
	
	public boolean isHelper ()
	{
		// A missing or non-Boolean parameter counts as off.
		Object obj = app.getPar (showPar);
		if (obj instanceof Boolean)
			return (Boolean) obj;
		else return false;
	}
	
	
	public boolean isHint ()
	{
		Object obj = app.getPar ("HELPER_HINT");
		if (obj instanceof Boolean)
			return (Boolean) obj;
		else return false;
	}
	
	
	public String getID () 
	{
		return ID;
	}
	
	
	public String getType ()
	{
		return type;
	}
	
	
	public DpTask getTask ()
	{
		return task;
	}
	
	
	public Date getStartTime ()
	{
		return startTime;
	}
	
	
	public void start ()
	{
		// Clears endTask so the next end() records a new time.
		startTask = new Date ();
		endTask = null;
	}
	
	
	public void end ()
	{
		if (endTask == null) endTask = new Date ();
	}
	
	
	public Date getStart (){ return startTask; }
	public Date getEnd (){ return endTask; }
}
