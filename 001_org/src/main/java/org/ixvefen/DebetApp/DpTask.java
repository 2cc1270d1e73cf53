package org.ixvefen.DebetApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.swing.JInternalFrame;

import org.ixvefen.DebetApp.custom.DpMultiProgress;
import org.ixvefen.DebetApp.views.DpViewPart;
import org.ixvefen.DebetApp.web.DpWebDialog;
import org.ixvefen.DebetApp.wizards.DpWizard;
import org.ixvefen.DebetApp.wizards.DpWizardDialog;
import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class DpTask
{
	DebetApp App;

	String sWrkDir = "";

	String sScriptDir = "";

	DpSysProperties sysProp;

	JSEngine jsEng;

	Object extPar;

	Object jsList;

	String sTaskName = "";

	String sMenuMod = "";

	/**
	 * Set true by the dialog and wizard runners and false by runList for a main table.
	 */
	boolean bModal = false;

	boolean useModal = false;

	String sTaskCaption;

	private String taskType = null;

	ProgressMonitorDialog progressDlg;

	int nProgrPos = 0;

	String progressText = "";
	
	DpMultiProgress dpmp;

	/**
	 * Set to null by onClose; validate treats null as "nothing to check".
	 */
	Vector<DpFocuser> focusVect = new Vector<DpFocuser>();
	

	/**
	 * Registers itself in the JS engine as "Task" and in App.dpTasks; dispose() undoes only the
	 * dpTasks entry, so every task that finishes should reach dispose() or it stays in that list.
	 */
	public DpTask(DebetApp app)
	{
		App = app;
		sScriptDir = app.getScriptDir();
		jsEng = new JSEngine();
		jsEng.addObject(this, "Task");
		App.dpTasks.add(this);
	}

	public void AddObject(String sLable, Object Obj)
	{
		jsEng.addObject(Obj, sLable);
	}

	public DebetApp getSys()
	{
		return App;
	}

	public void setFrame(JInternalFrame frm)
	{
	}

	/**
	 * Включение внешней формы
	 * 
	 * @param sTask
	 *            имя внешней формы
	 * @param isModal
	 *            модальность
	 */
	public void runWebForm(String sTask, boolean isModal)
	{
		sTaskName = sTask;
		setCaption(sTask); // Имя окна = имя задачи
		DpWebDialog wd = new DpWebDialog(sTask);
		wd.setModal(isModal);
		wd.setTask(this);
		wd.open(sTask);
	}

	/**
	 * Вызов задачи, формы
	 * 
	 * @param sType
	 *            тип задачи
	 * @param sTask
	 *            имя задачи
	 */
	public void runTask(String sType, String sTask)
	{
		// Nothing is changed while disconnected.
		if (!App.isConnected())
		{
			return;
		}
		// Name, type and caption are set before sys/main.js runs, so the shared script can read
		// them.
		sTaskName = sTask;
		taskType = sType;
		setCaption(sTask); // Имя окна = имя задачи
		App.getHelper().start();
		include("sys/main.js"); // Выполнение общего сценария
		// "s", "l", "t", "DLG" and "w" match case-sensitively, while "d", "m", "r" and "WIZARD"
		// ignore case. An unknown type only runs sys/main.js.
		if (sType.equals("s"))
		// Системная задача
		{
			runSysCommandTask(sTask);
		}
		else if (sType.equals("l")) // Таблица предок
		{
			runList(sTask, false, false);
		}
		else if (sType.equals("t")) // Таблица потомок
		{
			runList(sTask, false, true);
		}
		else if (sType.equals("DLG"))
		{
			runList(sTask, true, false);
		}
		else if ("w".equals(sType))
		{
			try
			{
				String sID = sTask;
				// Eclipse view secondary IDs must not contain a colon, so "acc:list" opens as
				// "acc_list".
				sID = sID.replaceAll(":", "_");
				DpViewPart wPart = (DpViewPart) App.getWorkbenchPage().showView(
						"org.ixvefen.DebetApp.DebetView", sID, IWorkbenchPage.VIEW_ACTIVATE);
				wPart.setTask(this);
				wPart.runView(sTask);
				runHelper();
			}
			catch (Exception e)
			{
				System.err.println(e.getMessage());
			}
		}
		else if (sType.equalsIgnoreCase("d"))
		// Диалог
		{
			runXMLDialog(sTask, App.getEclipse());
		}
		else if (sType.equalsIgnoreCase("m"))
		// Диалог
		{
			// useModal must be set before the dialog is built.
			setUseModal(true);
			runXMLDialog(sTask, App.getEclipse());
		}
		else if (sType.equalsIgnoreCase("r"))
		// Сценарий
		{
			// A plain script runs to completion here: body, then main() if defined, then
			// onExitTask(), then the task is disposed.
			runScript(sTask);
			if(jsEng.hasFunction(null, "main"))
			{
				jsEng.callObjectMethod(null,"main",new Object[]{});
			}

			jsEng.eval("onExitTask()");
			dispose();
		}
		else if (sType.equalsIgnoreCase("WIZARD"))
		{
			runWizard(sTask, App.getEclipse());
		}
		// Reached by every type, but not by the early return.
		App.CLEARWAIT();
	}

	/**
	 * A null value is stored but is not passed to the engine.
	 */
	public void setPar(Object obj)
	{
		extPar = obj;
		if (obj == null)
			return;
		jsEng.addObject(extPar, "extPar");
	}

	/**
	 * Регистрация функции проверки возможности перехода с заданного объекта
	 * 
	 * Например: <code>Task.setValid(this,form,"checkValue")</code>, функция проверки
	 * <code>function checkValue(edit)</code> возвращает <code>false</code>, чтобы не
	 * дать пользователю покинуть данный объект.
	 * 
	 * @param oCtrl
	 *            Объект для которого нужно регистрировать функцию
	 * @param obj
	 *            JavaScript объект формы
	 * @param sFuns
	 *            проверяемая функция
	 * @return всегда true
	 */
	public boolean setValid(Object oCtrl, Object obj, String sFuns)
	{
		DpFocuser foc = new DpFocuser(oCtrl, obj, sFuns);
		focusVect.add(foc);
		return true;
	}

	private boolean isRunningValid = false; // Флаг: - выполнение

	// проверки, дабы не было зацикливания

	/**
	 * Ручное выполнение проверок для определённого объекта
	 * 
	 * Выполняет все функции, зарегистрированные через <code>setValid(..)</code>
	 * для данного объекта.
	 * 
	 * @param oCtrl
	 *            Проверяемый объект
	 * @return <code>false</code>, если хотя бы одна проверка не прошла, иначе <code>true</code>
	 */
	public boolean validate(Object oCtrl)
	{
		// The flag blocks re-entry: a check function that moves focus would otherwise call
		// validate again and loop, so a nested call just returns true. After onClose focusVect is
		// null, and every call passes.
		if (isRunningValid || focusVect == null) // Всё уже выполняется... или задача закрыта (onClose)
			return true;

		boolean bRet = true;
		for (int i = 0; i < focusVect.size(); i++)
		{
			DpFocuser foc = focusVect.elementAt(i);
			// Every check registered for this control runs, even after one has failed; the result
			// is false if any returned false.
			if (foc.Ctrl.equals(oCtrl))
			{
				try
				{
					isRunningValid = true;
					// A result that is not a Boolean, or a script error, lands in the catch block
					// and counts as a pass. The flag is reset on both paths so a failed check
					// cannot block later validation.
					Boolean b = (Boolean) jsEng.callObjectMethod(foc.Obj, foc.Func, new Object[]
					{ oCtrl });
					if (!b.booleanValue())
						bRet = false;
					isRunningValid = false;
				}
				catch (Exception ex)
				{
					isRunningValid = false;
					ex.getMessage();
				}
			}
		}
		return bRet;
	}
	
	///////////////
	// Показать диалог в окне
	//////////////
	public void runXMLDialog(String sTask, Shell parentFrm)
	{
		try
		{
			include("sys/main.js"); // Выполнение общего сценария
			sTaskName = sTask;
			String fileName = sScriptDir + sTask;
			if( sTask.indexOf(":") != -1 )
				fileName = getRealFile(sTask);
			
			// extPar is registered after the dialog is constructed but before it opens, so dialog
			// scripts can see it.
			DpXMLDialog dlg = new DpXMLDialog(parentFrm, this, fileName);
			if (extPar != null)
				AddObject("extPar", extPar);
			bModal = true;
			dlg.open();
		}
		catch (Exception e)
		{
			DebetApp.showError(e.toString());
		}
	}
			
	public void runMainFunction()
	{
		if(jsEng.hasFunction(null, "main"))
		{
			jsEng.callObjectMethod(null,"main",new Object[]{});
		}
	}

	/**
	 * Показать модальный XML-диалог
	 * 
	 * @param sTask
	 *            имя задачи
	 * @param parentFrm
	 *            родительское окно
	 */
	public void runGridDialog(String sTask, Shell parentFrm)
	{
		sTaskName = sTask;
		include("sys/main.js"); // Выполнение общего сценария
		bModal = true;
		DpXMLDialog dlg = new DpXMLDialog(parentFrm, this, sTask);
		if (extPar != null)
			AddObject("extPar", extPar);
		dlg.open();
	}
	
	public void runHelper(Shell shell)
	{
		if(App.isHelper())
			App.getHelper().setShell(shell,this);
	}
	
	public void runHelper(Control ctrl)
	{
		if(App.isHelper())
			App.getHelper().setCtrl(ctrl,this);
	}
	
	public void setHelper(Control ctrl,String sHelperID)
	{
		if(App.isHelper())
			App.getHelper().setCtrl(ctrl,sHelperID);
	}

	public void runHelper()
	{
		if(App.isHelper())
			App.runHelper(taskType,this);
	}
	
	public void runWizard(String sTask, Shell parentFrm)
	{
		sTaskName = sTask;
		String fileName = sScriptDir + sTask;
		if( sTask.indexOf(":") != -1 )
			fileName = getRealFile(sTask);
		include("sys/main.js"); // Выполнение общего сценария
		bModal = true;
		DpWizard wizard = new DpWizard(this, fileName );
		DpWizardDialog wd = new DpWizardDialog(parentFrm, wizard); 
		if (extPar != null)
			AddObject("extPar", extPar);
		// The helper is attached to the wizard shell before open() blocks.
		runHelper(wd.getShell());
		wd.open();
	}

	public boolean isModal()
	{
		return bModal;
	}

	public void runSysCommandTask(String sCommand)
	{
		Class AppClass = App.getClass();
		try
		{
			// Tries a command method that takes this task's runtime class first. Any exception,
			// including one thrown inside that method, falls through to the no-argument form. Only
			// the no-argument path disposes the task, and if both fail the call ends silently.
			Method mt = AppClass.getMethod(sCommand, new Class[]
			{ this.getClass() });
			mt.invoke(App, new Object[]
			{ this });
		}
		catch (Exception e)
		{
			try
			{
				Method mt = AppClass.getMethod(sCommand, new Class[] {});
				mt.invoke(App, new Object[] {});
				dispose();
			}
			catch (Exception e1)
			{
				return;
			}
		}
	}

	/**
	 * Выполнение простого сценария
	 * 
	 * В контексте Задачи (Task) выполняет заданный скрипт; объект <code>FORM</code>
	 * задаётся пустым объектом.
	 * 
	 * @param strJScript
	 *            имя скрипта
	 */
	public void runScript(String strJScript)
	{
		if (extPar != null)
			AddObject("extPar", extPar);
		try
		{
			AddObject("FORM", new Object());
			include(strJScript);
		}
		catch (Exception e)
		{
			DebetApp.showError(e.toString());
		}
	}

	/** 
	 * Открывает новое окно с таблицей
	 * @param sJs
	 * @param bDlg
	 * @param bTree
	 */
	public void runList(String sJs, boolean bDlg, boolean bTree)
	{
		if (extPar != null)
			AddObject("extPar", extPar);
		if (!bDlg)
		{ // Если задаётся основная таблица
			bModal = false;
			
			if( sJs.endsWith("xml") )
			{
				// Only .xml names are resolved to a path here; other names go to ShowGridEditor
				// unchanged.
				if( sJs.indexOf(":") > 1 ) // Файл модуля
					sJs = getRealFile(sJs);
				else
					sJs = sScriptDir + sJs;
			}
			App.ShowGridEditor(this, sJs);
		}
	}

	/**
	 * Обработчик клика мыши на списке
	 * 
	 * Метод вызывает на списке функцию <code>onMouseClick</code>
	 * 
	 * @param nClickCount
	 *            кол. кликов
	 */
	public void onGridMouseClick(int nClickCount)
	{
		try
		{
			jsEng.callObjectMethod(jsList, "onMouseClick", new Object[]
			{ new Integer(nClickCount) });
		}
		catch (Exception e)
		{ // Обработчик на списке не определён :-(
		}
	}

	/**
	 * Returns whatever the list's save returns, or null if it fails.
	 */
	public Object onOk()
	{
		try
		{
			Object ret =  jsEng.callObjectMethod(jsList, "save", new Object[]
			{ });
			return ret;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public void onCancel()
	{
		try
		{
			if( jsEng.hasFunction( jsList,"escape") )
				jsEng.callObjectMethod(jsList, "escape", new Object[]
			               				    													{ });
		}
		catch (Exception e)
		{ // Обработчик на списке не определён :-(
		}		
	}
	
	
	public void onApply()
	{
		try
		{
			if( jsEng.hasFunction( jsList,"apply") )
				jsEng.callObjectMethod(jsList, "apply", new Object[]
						{ });
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Order matters: the list's unLoad runs before onExitTask(), and focusVect is nulled so later
	 * validate calls pass. Any exception skips the remaining steps, dispose() included.
	 */
	public void onClose()
	{
		if(App.isTest())
		{
			App.getTest().stepClose(getTaskName());
		}

		try
		{
			if (jsList != null)
			{
				if( jsEng.hasFunction(jsList,"unLoad") )
				{
					jsEng.callObjectMethod(jsList, "unLoad", new Object[]{ });
				}
			}
			jsEng.eval("onExitTask()");
			focusVect.clear();
			focusVect = null;
			dispose();
		}
		catch (Exception e)
		{ // Обработчик на списке не определён :-(
		}
	}

	public void runListMenu(String sID)
	{
		try
		{
			jsEng.callObjectMethod(jsList, "selectMenuItem", new Object[]
			{ sID });
		}
		catch (Exception e)
		{ // Обработчик на списке не определён :-(
		}
	}

	public void setList(Object obj)
	{
		jsList = obj;
	}

	/**
	 * @return всегда null
	 */
	public Object getScop()
	{
		return null;
	}

	/**
	 * Включение скрипта в текущую область данных
	 * 
	 * @param sFile
	 *            имя скрипта
	 * @return false, если нет соединения или скрипт не удалось включить
	 */
	public boolean include(String sFile)
	{
		return include(sFile, "utf8");
	}
	
	public boolean include(String sFile, String encoding)
	{
		return include(sFile, encoding,false);
	}

	public boolean include(String sFile, boolean ignoreFileNotFound)
	{
		return include(sFile, "utf8",ignoreFileNotFound);
	}
	
	/**
	 * Returns true once the file is handed to the engine; the result of runFile is not checked.
	 */
	public boolean include(String sFile, String encoding , boolean ignoreFileNotFound)
	{
		if(!App.isConnected())
			return false;

		// Paths that DebetApp treats as database paths bypass module and script-directory
		// resolution.
		if(DebetApp.isDBPath(sFile))
			return includeOrgFile(sFile, encoding,ignoreFileNotFound);
		
		sFile = getRealFile(sFile);
		if (jsEng == null)
			return false;
		// UNC paths keep their leading backslashes. Others are converted to slashes, so
		// "sys\\main.js" becomes "sys/main.js".
		if( !sFile.startsWith("\\\\"))
		{
			sFile = sFile.replace("\\", "/");
		}
		// Only pairs collapse: "a//b.js" becomes "a/b.js", but "a///b.js" becomes "a//b.js".
		sFile = sFile.replace("//", "/");

		File f = new File( sFile );
		// Relative paths are resolved against the script directory.
		if( f.isAbsolute() )
			jsEng.runFile(sFile,encoding,ignoreFileNotFound);
		else
			jsEng.runFile(sScriptDir + sFile,encoding,ignoreFileNotFound);
						
		return true;
	}

	
	/**
	 * Only a missing file returns false; any other failure still returns true.
	 */
	public boolean includeOrgFile(String sFile, String encoding,boolean ignoreFileNotFound)
	{
		try
		{
			InputStream is = App.getOrgFileInputStream(sFile);
			jsEng.evaluateStream(is, sFile, encoding);	
			is.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(Exception e)
		{
			
		}
		return true;
	}

	
	
	/**
	 * Resolves "module:file". With "acc:forms/a.xml" the result is the module path +
	 * "/scripts/forms/a.xml". A colon at index 1, as in "C:/x.js", is taken as a drive letter and
	 * the name is returned unchanged. If the module path is empty, only "forms/a.xml" is returned.
	 */
	public String getRealFile(String fileName)
	{
		int n = fileName.lastIndexOf(":");
		if( n == -1 || n == 1 )
			return fileName;
		String moduleName = fileName.substring(0, n);
		fileName = fileName.substring(n + 1);
		String modulePath = App.getModulePath(moduleName);
		if( !modulePath.equals(""))
		{
			fileName = modulePath + "/scripts/" + fileName;
		}
		return fileName;
	}

	
	/**
	 * Полный путь к файлу скрипта
	 * 
	 * @param sFile
	 *            имя скрипта
	 * @return полный путь к файлу
	 */
	public String getFullPath(String sFile)
	{
		sFile = getRealFile(sFile);
		if( !sFile.startsWith("\\\\"))
		{
			sFile = sFile.replace("\\", "/");
		}
		sFile = sFile.replace("//", "/");
		File f = new File( sFile );
		if( f.isAbsolute() )
			return JSEngine.getFile(sFile);
		else
			return JSEngine.getFile( sScriptDir + sFile );
	}
	/**
	 * Выполнение строки
	 * 
	 * Заданная строка выполняется как JavaScript
	 * 
	 * @param sScript
	 *            выполняемая строка
	 * @return возвращаемая строка
	 */
	public String eval(String sScript)
	{
		return jsEng.evalString(sScript);
	}

	public JSEngine getScriptEngine()
	{
		return jsEng;
	}

	/**
	 * Имя текущей задачи
	 * 
	 * @return имя текущей задачи, в котором разделители пути заменены точками
	 */
	public String getTaskName()
	{
		// "docs/inv\\list.js" becomes "docs.inv.list.js".
		String sRet = this.sTaskName.replace('\\', '.');
		return sRet.replace('/', '.');
	}

	/**
	 * Устанавливает имя меню текущей формы
	 * 
	 * @param sPar
	 *            имя меню
	 */
	public void setMenuMode(String sPar)
	{
		sMenuMod = sPar;
	}

	/**
	 * @return имя меню формы
	 * @see #setMenuMode
	 */
	public String getMenuMode()
	{
		return sMenuMod;
	}

	/**
	 * возвращает имя текущей задачи
	 * 
	 * @return имя текущей задачи
	 */
	public String getTask()
	{
		return sTaskName;
	}

	public String getTaskType()
	{
		return taskType;
	}
	/**
	 * Присваивает заголовок диалогу XML
	 * 
	 * @param sNewCaption
	 *            имя диалога
	 */
	public void setCaption(String sNewCaption)
	{
		sTaskCaption = sNewCaption;
	}

	/**
	 * @return текущее имя задачи
	 * @see #setCaption
	 */
	public String getCaption()
	{
		return sTaskCaption;
	}

	/**
	 * Диалог с индикатором работы
	 * 
	 * Открывает диалог с индикатором выполнения; название задачи берётся из
	 * <code>setCaption(s)</code>. Для изменения текста можно пользоваться методом
	 * <code>setProgressText(sText)</code>
	 * 
	 * @param nMin
	 *            минимальное значение диапазона
	 * @param nMax
	 *            максимальное значение диапазона
	 */
	public void setProgressRange(int nMin, int nMax)
	{
		// Only one progress dialog is kept; a new range closes the previous one.
		if (progressDlg != null)
		{
			progressDlg.close();
		}
		progressDlg = new ProgressMonitorDialog(getShell());
		progressDlg.open();
		progressDlg.getShell().setText(Messages.getString("DebetApp.PRODUCTNAME"));
		// The total work is nMax, and the position restarts at 0.
		progressDlg.getProgressMonitor().beginTask(sTaskCaption, nMax);
		nProgrPos = 0;
	}

	/**
	 * FORM decides the parent shell. runScript sets FORM to a plain Object, so scripts fall back
	 * to the main Eclipse shell.
	 */
	public Shell getShell()
	{
		Object obj = jsEng.getObjectProperty(null,"FORM");
		Shell shell = App.getEclipse();
		if( obj != null && obj instanceof DpXMLDialog )
		{
			shell = ((DpXMLDialog)obj).getShell();
		}
		else if( obj != null && obj instanceof DpWizard )
		{
			shell = ((DpWizard)obj).getShell();
		}
		return shell;
	}
	
	/**
	 * устанавливается новое, заданное значение; при 0 диалог закрывается
	 * 
	 * @param n
	 *            новое значение
	 * @param sText
	 *            заголовок над строкой
	 */
	public void setProgressPos(int n, String sText)
	{
		if (progressDlg == null)
			return;
		if (n == 0)
			progressDlg.close();
		else
		{
			progressDlg.getProgressMonitor().worked(n - nProgrPos);
			if (sText != null && !sText.equals(""))
				progressDlg.getProgressMonitor().setTaskName(sText);
		}
		nProgrPos = n;
	}

	/**
	 * Показывает процент выполнения в заголовке диалога
	 * 
	 * @param nProc
	 *            значение в %
	 */
	public void setProgressProc(int nProc)
	{
		// Exceptions are swallowed, so calling this before setProgressRange does nothing.
		try
		{
			progressDlg.getShell().setText(
					Messages.getString("DebetApp.PRODUCTNAME") + ": " + nProc + "%");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Заголовок над текущей строкой
	 * 
	 * @param sText
	 *            новое значение
	 */
	public void setProgressText(String sText)
	{
		if (sText != null && !sText.equals("") && progressDlg != null)
		{
			progressDlg.getProgressMonitor().setTaskName(sText);
			progressText = sText;
		}

	}

	/**
	 * Получить в данный момент установленное значение текста
	 * 
	 * @return значение
	 */
	public String getProgressText()
	{
		return progressText;
	}

	/**
	 * @return позиция
	 * @see #setProgressPos
	 */
	public int setProgressPos()
	{
		return nProgrPos;
	}
	/**
	 * Несколько шкал с одним заголовком
	 * @param nCount количество шкал
	 * @return все шкалы
	 */
	public Object[] buildMProgress(int nCount)
	{
		// Only one multi-progress window is kept; building a new one closes the old one.
		if(dpmp != null)
		{
			dpmp.close();
		}
		dpmp = new DpMultiProgress(getShell(),this);
		dpmp.setCountProgress(nCount);
		return dpmp.getAllProgress();
	}

	public void setMProgressCaption(String sCaption)
	{
		if( dpmp != null )
			dpmp.setCaption(sCaption);
	}

	public void setMProgressWight(int nWight)
	{
		if( dpmp != null )
			dpmp.setWight(nWight);
	}


	public void setMProgressText(String key,String text)
	{
		if( dpmp != null )
			dpmp.setText(key,text);
	}

	public void getMProgressText(String key)
	{
		if( dpmp != null )
			dpmp.getText(key);
	}
	
	public void setMProgressRange(String key,int min,int max)
	{
		if( dpmp != null )
			dpmp.setRange(key,min,max);
	}	

	public void setMProgressPos(String key,int pos)
	{
		if( dpmp != null )
			dpmp.setPos(key,pos);
	}	

	public void getMProgressPos(String key)
	{
		if( dpmp != null )
			dpmp.getPos(key);
	}	

	public void setMProgressRunnable(Object handler, String func,Object[] param)
	{
		if( dpmp != null )
			dpmp.setRunnable(handler,func,param);
	}	

	public void runMProgress()
	{
		if( dpmp != null )
			dpmp.open();
	}	

	public void stopMProgress()
	{
		if( dpmp != null )
			dpmp.close();
	}	
	
	public ProgressMonitorDialog getProgressDlg()
	{
		return progressDlg;
	}

	public void debug()
	{
		jsEng.debug();
	}
	
	protected void finalize() throws Throwable
	{
		App.CLEARWAIT();
		super.finalize();
	}

	public Object getList()
	{
		return jsList;
	}
	
	public Object getExtPar()
	{
		return extPar;
	}
	
	public Object eval(Object obj, String function, Object[] args)
	{
		// A string is first evaluated to obtain the target object.
		if(obj instanceof String)
			obj = jsEng.eval((String)obj);
		return jsEng.callObjectMethod(obj,function,args);
	}
	
	public void setUseModal(boolean bUse)
	{
		useModal = bUse;
	}
	
	/**
	 * After this jsEng is null, and include() returns false.
	 */
	public void dispose()
	{
		App.dpTasks.remove(this);
		jsEng = null;
		App.gc();
	}
	
}
