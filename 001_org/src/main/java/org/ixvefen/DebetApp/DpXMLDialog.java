/*
 * Builds and runs an SWT window for a DpTask in one of three ways: from an XML form description
 * parsed by DpXMLDialogBuilder, as a simple grid driven by a .js script, or by wrapping a Shell
 * supplied by the caller. A constructor registers the dialog in the task under "FORM". open()
 * builds the window and then calls runDialog(), which sizes, centers and opens the shell, runs the
 * form scripts and spins its own event loop until the shell is disposed. The Add* and addTab
 * methods let scripts add controls to ctrlComp through the builder. When a resizable window
 * closes, its size is saved to a per-task file that the next runDialog() reads back.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.ixvefen.DebetApp.DpControls.DpTabFolder;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.ixvefen.tester.DebTest;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolTip;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// ============================================================================
// Класс  XMDialog  предназначен для автоматического построения интерфейса
//    в соответствии с XML описанием.
//
//    Объект XMLDialog создается конструктором, который получает родительское
//    окно, ссылку на DpTask task, в котором инициируется интерфейс, и строку
//    sFile, содержащую имя XML-файла формы или js-файла простого грида.
// ============================================================================

public class DpXMLDialog implements IDpObjectData {

  // Ссылка на DpTask в котором начат создания интерфейса
  DpTask task;
  /**
   * Form description file. It is null when the name ended in ".js" or the external-shell
   * constructor was used; then open() parses nothing and runDialog() runs no form scripts.
   */
  File xmlFile;
  // Ссылка на js-файл с описанием .. 
  String jsFile;
  // Ссылка на диалоговое окно
  Shell shell;
  /**
   * Parent of the shell created here and the source of the monitor used for centering; it stays
   * null in the external-shell constructor, so centering falls back to the primary monitor.
   */
  Shell parShell;

  // Ссылка на объект построения интерфейса
  DpXMLDialogBuilder dlgBuilder;

  //  Свойство, которое принимает значение true, если форма использует
  //    закладки для отображения элементов управления, false - не использует
  boolean isTab = false;
  //  Свойство, которое принимает значение true, если диалоговое окно
  //  использует как ньшу внешнюю форму, а не строит
  boolean externalShell = false;

  /**
   * Only the external-shell constructor can make this false; then the saved size is neither
   * restored nor stored, and runDialog() lays out and packs the shell instead of setting its size.
   */
  boolean applySize = true;

  // Размеры формы
  protected int shellWidth = 0;
  /**
   * Zero in either field means "no size given", which makes runDialog() pack the shell. While the
   * window is maximized on close, these values, not the maximized size, are written out, so a
   * later restore returns to a normal size.
   */
  protected int shellHeight = 0;

  /**
   * A name ending in ".js" goes to jsFile and leaves xmlFile null; any other name becomes the XML
   * form file. The dialog is registered in the task as "FORM" before the builder is created, and
   * the builder gets the "language" application parameter, which must be an Integer.
   */
  public DpXMLDialog(Shell parentShell, DpTask task, String sFile) {
    DebetApp.getLog().debug("CREATE CLASS DpXMLDialog");
    parShell = parentShell;
    if (sFile.endsWith(".js")) {
      this.xmlFile = null;
      if (sFile!=null && !sFile.trim().equals(""))
        this.jsFile = sFile;
    }
    else
      this.xmlFile = new File(sFile);
    this.task = task;
    task.AddObject("FORM", this);
    // создаем объект builder
    this.dlgBuilder = new DpXMLDialogBuilder(this.task);
    dlgBuilder.setLanguage((Integer)this.task.App.getPar("language"));

    // hasTab is read from task.extPar through the script engine; a missing property keeps false,
    // and a value that is not a Boolean fails the cast and also leaves false.
    try {
      Object obj = task.getScriptEngine().getObjectProperty(
          task.extPar, "hasTab");
      if (obj != null) {
        this.isTab = ((Boolean)obj).booleanValue();
      }
    }
    catch(Exception e) {
      // при любой ошибке - не используем закладки
      this.isTab = false;
    }
    // If isApplyBtn is absent, booleanValue() on null throws, the exception is swallowed, and the
    // builder keeps its own default for the Apply button.
    try {
      Object obj = task.getScriptEngine().getObjectProperty(
          task.extPar, "isApplyBtn");
      dlgBuilder.setApplyButton(((Boolean)obj).booleanValue());
    }
    catch(Exception e) {
      // при любой ошибке - не используем кнопку "Применить"
    }
  }

  /**
   *  Конструктор используется, если нужно юзать не построеную форму а существующую
   * extShell - форма
   * tsk  - таск
   * doReSize - воспроизводить размеры или нет 
   * */
  public DpXMLDialog(Shell extShell, DpTask tsk, boolean doReSize) {
    // Wraps a shell the caller already built: open() then parses and builds nothing and only
    // installs the key filter and runs the loop on that shell. hasTab and isApplyBtn are not read
    // here.
    DebetApp.getLog().debug("CREATE CLASS DpXMLDialog");
    this.shell = extShell;
    this.task = tsk;
    this.externalShell = true;
    this.applySize = doReSize;
    
    // создаем объект builder
    this.dlgBuilder = new DpXMLDialogBuilder(this.task);
    dlgBuilder.setLanguage((Integer)this.task.App.getPar("language"));

    task.AddObject("FORM", this);
  }


  //режим работы диалога - по умолчанию нет
  String sMode = "";

  // Строит форму (по XML-описанию или в виде простого грида)
  //   и запускает диалог
  public void open() {
    // open() blocks until the window is disposed, because runDialog() runs the event loop.
    DebetApp.getLog().debug("START OPEN DpXMLDialog");

    try {
      if (this.xmlFile != null) {
        // Разбираем описание формы
        this.dlgBuilder.parse(this.xmlFile);
        DebetApp.getLog().debug("AFTER PARSE DpXMLDialog");
        //   Создаем диалог
        buildInterface();
      }
      else {
        // The simple-grid shell is created by buildSimpleGrid(), and only after that is the grid
        // script loaded. An external shell gets no building here.
        if (!this.externalShell) {
          //   Создаем диалог в виде простого грида
          buildSimpleGrid();
          // Загружаем скрипт простого грида
          dlgBuilder.loadSimpleGridScript(this.jsFile);
        }
      }

      // Ctrl+Shift+U в активной форме открывает ее исходные файлы
      final Listener listener = new Listener() {
        // The filter sees key presses from every shell on the display, so it acts only when this
        // shell is the active one. SWT reports letter keys as lowercase in keyCode even with Shift
        // held, hence 'u'.
        public void handleEvent(Event event) {
          if (shell.getDisplay().getActiveShell()==shell){
            if (((event.stateMask & (SWT.CTRL)) != 0)
                &&((event.stateMask & (SWT.SHIFT)) != 0)
                && event.keyCode == 'u')
              dlgBuilder.openSourseFiles();
          }
        }
      };
      // buildInterface() creates no shell when the form has no root element; this return then
      // leaves open() without calling runDialog().
      if (this.shell==null || this.shell.isDisposed())
          return;
      this.shell.getDisplay().addFilter(SWT.KeyDown, listener);
      
      // One display filter is added per open; removing it on dispose stops the display from
      // holding the listener and this dialog after the window is gone.
      shell.addDisposeListener(new DisposeListener() {
        public void widgetDisposed(DisposeEvent e) {
            shell.getDisplay().removeFilter(SWT.KeyDown, listener);
        }
      });
    }
    catch (Exception ex){
      // Build errors are printed and shown in a Swing message box. runDialog() still runs
      // afterwards and returns at once if no live shell exists.
      ex.printStackTrace();
      JOptionPane.showMessageDialog(null, ex.getLocalizedMessage());
    }
      
    DebetApp.getLog().debug("INTERFACE BUILDED DpXMLDialog");
    // Запускаем диалог на исполнение
    runDialog();
  }
  /**
   * When non-null, closing the window by any way other than close() asks a Yes/No question with
   * this text; null closes without asking.
   */
  String sEscapeMsg=null;
  
  public void setEscapeMsg(String sMsg){
    sEscapeMsg=sMsg;
  }
  
  public void setCaption(String str) {
    shell.setText(str);
  }

  public String getCaption() {
    return shell.getText();
  }

  /**
   * In mode "MASS_EDIT" (any letter case) validation rules are not registered. Objects that are
   * not IDpInputControl are ignored silently.
   */
  public void setValid(Object oCtrl, Object obj, String sFunc) {
    if ("MASS_EDIT".equalsIgnoreCase(this.sMode)){
      // Если форма в режиме массового редактирования, то ошибки валидации
      // игнорируются
      return;
    }
    
    if (oCtrl instanceof IDpInputControl) {
      this.task.setValid((IDpInputControl) oCtrl, obj, sFunc);
    }
  }

  /**
   * The result is exactly task.validate(oCtrl); the &= with true adds nothing else.
   */
  public boolean runValid(Object oCtrl) {
    boolean isOk = true;
    isOk &= this.task.validate(oCtrl);
    return isOk;
  }

  /**
   * Marks the shell with "NO_ESCAPE" so the close listener skips the confirmation and
   * task.onCancel(). task.onClose() and size saving still run. Child shells are closed first, and
   * a failure on one child does not stop the others.
   */
  public void close() {
    if (this.shell==null || this.shell.isDisposed())
		  return;
	  //запрещаем спрашивать о сохранении при закрытии
	  this.shell.setData("NO_ESCAPE");
	  //закрываем все дочерние окна
    Shell[] childrens = shell.getShells();
    for (Shell child : childrens) {
      try {
        if (!child.isDisposed())
          child.close();          
      } catch(Exception e){
        continue;
      }
    }
    this.shell.close();
  }

  /**
   * Returns the keys of the builder's control map, that is the control IDs, not the controls
   * themselves.
   */
  public Object[] getControls() {
    return this.dlgBuilder.getControlMap().keySet().toArray();
  }

  public Object getControl(String sID) {
    return this.dlgBuilder.getControlMap().get(sID);
  }

  /**
   * Shared by all dialogs; loaded once, on first use, from icons/modal.gif under the plugin
   * location.
   */
  static Image defaultImage=null;
  
  public Image getDefaultImage()
  {
    if (defaultImage==null)
      defaultImage=DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/modal.gif");
      
    return defaultImage;
  }
  
  // Запуск диалога
  protected void runDialog() {
    // Order of steps: close listener, size from form, saved size, set size or pack, center,
    // maximize, open (not on GTK), scripts, repack, test, helper, open (GTK), event loop, release
    // references.
    DebetApp.getLog().debug("START RUN DpXMLDialog");

    //на всякий случай, если shell закрылось сразу после создания
    if (shell == null || shell.isDisposed())
      return;
    
    // Если форма не имеет иконки, ставим стандартную
    if(shell.getImage()==null)
      shell.setImage(getDefaultImage());
    
    
      // Если для диалогового окна определен обработчик события,
      // исполняется обработчик события onClose
    shell.addShellListener(new ShellAdapter() {
      public void shellClosed(ShellEvent e) {
        if (shell==null || shell.isDisposed())
          return;
        //Если есть признак отмены запускаем onCancel()
        //но запускать при NO_ESCAPE не надо
        Object obj = shell.getData();
        // Example: the user clicks the close box with sEscapeMsg set and answers No, so e.doit
        // becomes false, the method returns and the window stays open without onCancel. With
        // sEscapeMsg null, doit stays as SWT passed it and onCancel runs.
        if (obj==null || !obj.toString().equals("NO_ESCAPE")) {
          if (sEscapeMsg!=null){
            int style = SWT.APPLICATION_MODAL | SWT.YES | SWT.NO;
            MessageBox messageBox = new MessageBox(shell, style);
            messageBox.setText(Messages.getString("DebetApp.PRODUCTNAME"));
            messageBox.setMessage(sEscapeMsg);
		      
            e.doit=messageBox.open()==SWT.YES;
		      };
		      if (!e.doit) 
		        return;
		    
          task.onCancel();
        }
            
        if (shell!=null && !shell.isDisposed())  {
          task.onClose();
          
          // Clears the "NO_ESCAPE" mark after onClose.
          shell.setData(null);

          // сохраняем размеры формы
          if (applySize) {
            // Only shells with SWT.RESIZE keep their size. Forms built without width and height
            // get DIALOG_TRIM, which lacks RESIZE, so they never save or restore a size.
            if ((shell.getStyle() & SWT.RESIZE ) != 0){
                try {
                String sTaskName = task.getTaskName();
                // Target file is the user directory + "wd/" + task name with ':' replaced by '_' +
                // ".xml". For example, task "acc:list" gives wd/acc_list.xml.
                String path= DebetApp.getDefault().getUserDirectory() + "wd/";
                File dir = new File(path);
                dir.mkdirs();
                dir.setWritable(true,false);
                
                Document doc = DebetApp.getDefault().createXmlDoc();
                if (doc!=null){
                  Element el = doc.createElement("WD");
                  Point p=shell.getSize();
                  if (shell.getMaximized()){
                    el.setAttribute("ismax", "true");
                    el.setAttribute("height", String.valueOf(shellHeight));
                    el.setAttribute("width", String.valueOf(shellWidth));
                  } else {
                    el.setAttribute("height", String.valueOf(p.y));
                    el.setAttribute("width", String.valueOf(p.x));
                  }
                  
                  doc.appendChild(el);
                  
                  DebetApp.saveXml(doc, path+sTaskName.replaceAll(":", "_")+".xml");                  
                }            
              } 
              catch (Exception ee){
                
              }
            }
          }

          super.shellClosed(e);
        }
     }
    });

    Element elemRoot = dlgBuilder.getFormElement();
    boolean isMaximized = false;
    if (elemRoot != null) {
      String sWidth = elemRoot.getAttribute("width");
      String sHeight = elemRoot.getAttribute("height");
      // DOM getAttribute returns "" for an absent attribute, so the form size is taken only when
      // both width and height are present.
      if (!"".equals(sWidth) && !"".equals(sHeight)) {
        shellWidth = Integer.parseInt(sWidth);
        shellHeight = Integer.parseInt(sHeight);
      }
      String sImage = elemRoot.getAttribute("image");
      if (sImage != null && !sImage.equals("")) {
        setImage(DebetApp.getAppPlugLoc()+"icons/" + sImage + ".gif");
      }
    }
    else {
      // No form element exists for simple grids and external shells; they default to 600x500
      // before any saved size is applied.
      shellWidth = 600;
      shellHeight = 500;
    }

    // восстанавливаем сохраненные размеры формы
    if (applySize){
      if ((shell.getStyle() & SWT.RESIZE ) != 0){
        String sTaskName = task.getTaskName();
        String path= DebetApp.getDefault().getUserDirectory() + "wd/";
        // A saved size overrides the form size. If a number fails to parse, the values parsed
        // before it are kept. An "ismax" attribute of "true" (any case) maximizes the window after
        // centering.
        Document doc = DebetApp.openXmlFile(path+sTaskName.replaceAll(":", "_")+".xml", false, "");
        if (doc!=null){
          String sWidth = doc.getDocumentElement().getAttribute("width");
          String sHeight = doc.getDocumentElement().getAttribute("height");
          try {
            shellWidth = Integer.parseInt(sWidth);
            shellHeight = Integer.parseInt(sHeight);
          } catch (Exception e){          
          }    
          isMaximized = "true".equalsIgnoreCase(doc.getDocumentElement().getAttribute("ismax"));
        }
      }
    }
    // Example: a form with width="800" and height="0" has a zero field and so takes the pack()
    // branch, getting its preferred size.
    if (shellWidth != 0 && shellHeight != 0 && applySize) {
      try{
        shell.setSize(shellWidth, shellHeight);
      } catch (Exception e){
        
      }
      shell.layout(true, true);
    }
    else {
      shell.layout(true, true);
      shell.pack();
    }

    // Центрируем диалоговое окно на мониторе формы-родителя,
    //  а при ее отсутствии - на основном мониторе
    Rectangle displRect = shell.getDisplay().getPrimaryMonitor().getClientArea();
    if(this.parShell!=null)
      displRect = parShell.getMonitor().getClientArea();

        int firstwidth = shell.getSize().x;
        int firstheight = shell.getSize().y;
        // Example: a client area starting at x=0 with width 1920 and a shell width of 600 gives x
        // = (1920-600)/2 = 660.
        shell.setLocation(displRect.x + (displRect.width - firstwidth) / 2,
                    displRect.y + (displRect.height - firstheight) / 2);
        
    if (isMaximized==true){
        shell.setMaximized(true);
    }
    
    // под GTK окно открывается позже, после выполнения скриптов
    if (!Platform.getWS().equals("gtk")) {
      // открываем окно диалога
      shell.open();
    }

    if (xmlFile!=null){
      // RUN SCRIPTS //
      BusyIndicator.showWhile(shell.getDisplay(), new Runnable() {
         public void run() { dlgBuilder.runScripts(); }
      });

      // Если размеры формы не заданы, пересчитываем их
      //   после выполнения скриптов
      if (!shell.isDisposed() && (shellWidth == 0 || shellHeight == 0)) {
        // После открытия пересчитываем размеры формы
        shell.pack();
        // After packing, the window is re-centered only if its size differs from the size used for
        // the first centering.
        int width = shell.getSize().x;
        int height = shell.getSize().y;
        // центрируем диалог еще раз, если размеры изменились
        if (width!=firstwidth || height!=firstheight){
          shell.setLocation(displRect.x + (displRect.width - width) / 2,
                                displRect.y + (displRect.height - height) / 2);      
        }
      }
    }
    // Если это тестовая версия, то, при наличие автотеста,
    // тест выполняется
    if (task.getSys().isTest()) {
      runTest();
    }

    task.runHelper(shell);
    
    if (Platform.getWS().equals("gtk")) {
      try {
        shell.open();
      }
      catch (Exception e) {
        System.err.println("error on open: "+e.getMessage());
      }
    }

    boolean bRet = false;

    // Exceptions from event dispatch are printed and the loop goes on. The thread sleeps when
    // readAndDispatch reports no pending work, and the loop ends only when the shell is disposed.
    while (!shell.isDisposed()) {

      try {
        bRet = shell.getDisplay().readAndDispatch();
      }
      catch (Exception ex) {
        System.err.println(ex.getMessage());
      }
      if (!bRet) {
        shell.getDisplay().sleep();
      }
    }

    // References are released once the window is gone; methods that use shell or dlgBuilder can no
    // longer be used after open() returns.
    task=null;
    dlgBuilder.clear();
    dlgBuilder=null;
    xmlFile = null;
    ctrlComp = null;
    shell = null;
    parShell = null;
  }

  public void setImage(String sImage) {
    try {
      shell.setImage(DebetApp.getImage(sImage));
    }
    catch (Exception e) {
      System.err.println(e.getMessage());
    }
  }

  /**
   * Like the other Add* methods, this adds to ctrlComp, which exists only after buildInterface(),
   * so these calls belong to form scripts run after the build.
   */
  public void AddCheckBox(String text, String sID) {
    this.dlgBuilder.addCheckBox(ctrlComp, sID, text);

  }

  public void AddComboBox(String text, String sID) {
    this.dlgBuilder.addComboBox(ctrlComp, text, new String[0],
                                new String[0], new GridData(), sID, SWT.NONE);
  }

  public void AddDate(String text, String sID) {
    this.dlgBuilder.addDate(ctrlComp, sID, text);
  }

  public void AddTime(String text, String sID) {
    this.dlgBuilder.addDate(ctrlComp, sID, text, "time");
  }

  /**
   * A label, then a two-column composite with no margins that holds an editable field sID and a
   * disabled field sIDText side by side.
   */
  public void AddEditTextAndText(String text, String sID, int nWidth,String sIDText, int nWidthText) {
    this.dlgBuilder.addLabel(ctrlComp, text);
    Composite comp = this.dlgBuilder.addComposite(ctrlComp, 
                null, new GridData());
    GridLayout gl = new GridLayout(2, false);
    gl.marginWidth=0;
    gl.marginHeight=0;
    comp.setLayout(gl);
    this.dlgBuilder.addTextField(
                  comp, sID, null, nWidth);
    this.dlgBuilder.addTextField(
                  comp, sIDText, null, nWidthText).setEnabled(false);
  }
  
  public void AddNMsEdit(String text, String[] sID, Object[] nWidth, int n) {
    this.dlgBuilder.addNMsEdit(ctrlComp, text, sID, nWidth, n);
  }

  public void AddTextField(String text, String sID, int nWidth) {
    this.dlgBuilder.addTextField(ctrlComp, sID, text, nWidth);
  }

  public void AddTextField(String text, String sID, int nWidth, int nHeight) {
    this.dlgBuilder.addTextField(ctrlComp, sID, text, nWidth, nHeight);
  }

  public void AddLabel(String text, boolean bBorder) {
    this.dlgBuilder.addLabel(ctrlComp, text, bBorder);
  }

  public void AddLabel(String text, String sID) {
    this.dlgBuilder.addLabel(ctrlComp, text, sID);
  }

  public void AddFileChooser(String text, String sID, int nWidth) {
    this.dlgBuilder.addLabel(ctrlComp, text);
    this.dlgBuilder.addFile(ctrlComp, sID, nWidth);
  }

  public void AddFileChooser(String sID, int nWidth) {
    this.dlgBuilder.addFile(ctrlComp, sID, nWidth);
  }

  public void AddButton(String sText, String sID, int width, int height) {
    this.dlgBuilder.addButton(ctrlComp, sID, sText, width, height);
  }

  public void AddGrid() {
    this.dlgBuilder.addGrid(ctrlComp);
  }

  public void AddGrid(Composite parent, String sID) {
    this.dlgBuilder.addGrid(parent, sID);
  }

  private Composite subCtrlComp;
  //  Контейнер элементов управления
  public Composite ctrlComp;
  /**
   * Window style: a form with neither width nor height gets DIALOG_TRIM, otherwise SHELL_TRIM;
   * task.useModal adds APPLICATION_MODAL. Example: width="500" and modal gives SHELL_TRIM |
   * APPLICATION_MODAL.
   */
  protected void buildInterface() {
    Element elemRoot = dlgBuilder.getFormElement();
    if (elemRoot == null) {
      return;
    }
    this.dlgBuilder.setAttributes(this, elemRoot);
    NodeList nodes = elemRoot.getElementsByTagName("Controls");

    Integer style = null;
    if (elemRoot.getAttribute("width").equals("") &&
        elemRoot.getAttribute("height").equals("")) {
      style = new Integer(SWT.DIALOG_TRIM);
    }
    else {
      style = new Integer(SWT.SHELL_TRIM);
    }
    // делаем диалоговое окно модальным, если задан признак модальности
    if (task.useModal){
      style = new Integer(style.intValue() | SWT.APPLICATION_MODAL);
    }
    shell = new Shell(this.parShell, style.intValue());

    FillLayout fillLayout=new FillLayout();
    fillLayout.type=SWT.VERTICAL;
    shell.setMinimumSize(10,10);
    shell.setLayout(fillLayout);
    
    // Nesting: shell (vertical FillLayout) holds comp, a single column. comp holds subCtrlComp,
    // which has no spacing or margins and holds either ctrlComp or a tab folder, with the buttons
    // below it.
    Composite comp=new Composite(shell,SWT.WRAP);
    GridLayout gl = new GridLayout(1, false);
    comp.setLayout(gl); 
    GridData gridData = new GridData(GridData.FILL_BOTH);
    gridData.grabExcessVerticalSpace = true;

    subCtrlComp=new Composite(comp, SWT.WRAP);
    gl = new GridLayout(1, false);
    gl.verticalSpacing=0;
    gl.horizontalSpacing=0;
    gl.marginWidth=0;
    gl.marginHeight=0;
    subCtrlComp.setLayout(gl);
    subCtrlComp.setLayoutData(gridData);      
    if (this.isTab == false) {

      ctrlComp = new Composite(subCtrlComp,SWT.NONE);

      // Проверяем, проставлена ли опция выравнивания интерфейса
      //    по центру
      String sAlign = ( (Element) nodes.item(0)).getAttribute("align");
      if ("center".equalsIgnoreCase(sAlign)) {
        gridData.horizontalAlignment = GridData.CENTER;
      }
    }
    else {
      // With tabs, ctrlComp becomes the first page, titled with the PAGE1 message, and gets a
      // fresh fill-both GridData.
      this.tab = new DpTabFolder(subCtrlComp, task, SWT.TOP);
      
      this.tab.getCtrl().setLayoutData(gridData);
      gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = true;

      TabItem ti = new TabItem(this.tab.getCtrl(),SWT.NONE);
      this.ctrlComp = new Composite(this.tab.getCtrl(), SWT.NONE);
      ti.setText(Messages.getString("DpXMLDialog.PAGE1"));
      ti.setControl(ctrlComp);
    }

    // создаем интерфейс
    this.dlgBuilder.buildCtrlArea(ctrlComp, (Element) nodes.item(0));
        
    ctrlComp.setLayoutData(gridData);

    
    // Создаем кнопки
    this.dlgBuilder.createButtons(comp, elemRoot);
    // Если нет заголовка окна, ставим заголовок
    if (getCaption().equals("")) {
      if (task.getCaption() != null) {
        setCaption(task.getCaption());
      }
    }
  }

  /**
   * Fixed size 600x500 here; runDialog() later applies its default or saved size.
   */
  public void buildSimpleGrid() {
    this.shell = new Shell(this.parShell, SWT.SHELL_TRIM | SWT.BORDER);

    FillLayout fillLayout=new FillLayout();
    fillLayout.type=SWT.VERTICAL;
    shell.setLayout(fillLayout);
    // Создаем простой грид
    dlgBuilder.buildSimpleGrid(shell);
    shell.setSize(600, 500);
  }

  /**
   * Packs to preferred size, then lays out again; any exception, such as from a disposed or null
   * shell, is ignored.
   */
  public void Refresh(){
    try {
      shell.pack();
      shell.layout(true, true);
    } catch (Exception e) {
    }
  }
  
  /**
   * An empty ID means the new tab is not registered in the control map or the task.
   */
  public Composite addTab(String text) {
    return addTab(text,"");
  }
    
  DpTabFolder tab;
  
  /**
   * On the first call without a tab folder, the folder is created in subCtrlComp and the existing
   * ctrlComp is moved into a first tab titled PAGE1. This needs subCtrlComp, which only
   * buildInterface() creates. Each call then adds a tab holding a two-column composite,
   * registering the TabItem under a non-empty sID.
   */
  public Composite addTab(String text,String sID) {
    if (this.tab == null) {

      GridData gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessVerticalSpace = true;

      this.tab = new DpTabFolder(this.subCtrlComp, task, SWT.TOP);
      
      this.tab.getCtrl().setLayoutData(gridData);
      gridData = new GridData(GridData.FILL_BOTH);
      gridData.grabExcessHorizontalSpace = true;
      gridData.grabExcessVerticalSpace = true;

      TabItem ti = new TabItem(this.tab.getCtrl(),SWT.NONE);
      this.ctrlComp.setParent(this.tab.getCtrl());
      ti.setText(Messages.getString("DpXMLDialog.PAGE1"));
      ti.setControl(ctrlComp);
      
      subCtrlComp.layout(true,true);
    }    

    TabItem ti = new TabItem(this.tab.getCtrl(),SWT.TOP);
    Composite cmp = this.dlgBuilder.addComposite(this.tab.getCtrl(), 
                                         null, new GridData());
    cmp.setLayout(new GridLayout(2, false));
    
    ti.setText(text);
    ti.setControl(cmp);
    if (!sID.equals("")){
      ti.setData("ID", sID);
      this.dlgBuilder.getControlMap().put(sID, ti);
      task.AddObject(sID, ti);
    }
    return cmp;
  }
  
  /**
   * Height hint is the grandparent's current height minus 100; for example 500 gives 400. The
   * minimum content size is the shell's size, so scrollbars appear when the area is smaller. The
   * returned composite, not the scroller, receives controls.
   */
  public Composite addScrolledComposite(Composite parent) {
    ScrolledComposite scrCompos = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
    GridData gd = new GridData();
    gd.heightHint = parent.getParent().getSize().y-100;
    gd.grabExcessHorizontalSpace = true;
    gd.grabExcessVerticalSpace = true;
    gd.horizontalAlignment = SWT.FILL;
    gd.verticalAlignment = SWT.FILL;
    
    
    scrCompos.setLayoutData(gd);
    scrCompos.setLayout(new FillLayout()) ;
    Composite cmp = new Composite(scrCompos, SWT.NONE);
    scrCompos.setContent(cmp);
    scrCompos.setMinSize(parent.getShell().getSize().x, parent.getShell().getSize().y);
    cmp.setLayout(new GridLayout(2, false));
    
    return cmp;
    
  }
  
  public DpTask getTask() {
    return this.task;
  }
  /**
   * активируем форму
   */
  public void setActive() {
    if (this.shell != null && !this.shell.isDisposed())
      this.shell.setActive();
  }

  public DpXMLDialogBuilder getDialogBuilder() {
    return this.dlgBuilder;
  }

  public Object getControlComposite() {
    return ctrlComp;
  }

  /**
   * The autotest runs on this dialog only when the test is not in recording mode.
   */
  public void runTest() {
    DebTest test = this.getTask().getSys().getTest();
    //тест запускается, если он не в режиме записи
    if (!test.isWrite()) {
      test.run(this);
    }
  }

  
  public Shell getShell(){
    return shell;
  }
  
  
  /**
   * Возвращает shell формы
   * */
  public Shell getParent(){
    // Like getShell(), this returns the dialog's own shell, not parShell.
    return shell;
  }
  
  public void setMode(String mode){
    sMode=mode;
  }
  
  public String getMode(){
    return sMode;
  }

  /**
   * Caller-owned storage: one unnamed value plus values by key, kept apart from the shell's own
   * data, which holds the "NO_ESCAPE" mark.
   */
  Object data = null;
  HashMap<String,Object> dataMap = new HashMap<String, Object>();
  
  public Object getData(String key) {
    return dataMap.get(key);
  }

  public Object getData() {
    return data;
  }

  public void setData(String key, Object data) {
    dataMap.put(key,data);
  }

  public void setData(Object data) {
    this.data = data;
  }
  
  
  public DpTabFolder getTabFolder(){
    return tab;
  }

  public ToolTip showToolTip(String sText) {
    // The tooltip is anchored to this dialog's shell.
    return dlgBuilder.showToolTip(shell, sText);
  }

}
