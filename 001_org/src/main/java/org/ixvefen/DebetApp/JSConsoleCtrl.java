/*
 * Builds an interactive script console inside an SWT composite. The console has a styled source
 * editor, a Run button, a one-line result field, and a toolbar for file, clipboard, undo, colour,
 * font and command actions. saveSrc records snapshots of the editor text in vecSrc, and undo/redo
 * move through them with nSrc as the cursor. Typing drives a completion popup whose entries come
 * from running generated script in the task's engine, passing through parseSrc, getObjEval and
 * fillObjList. User commands and their hotkeys live in vecCommands and keyMap and are read from
 * and written to an XML file. The editor text, font size and colours persist across sessions;
 * setTask must be called before Run or completion can evaluate anything.
 */
package org.ixvefen.DebetApp;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.JSEngine.JSEngine;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class JSConsoleCtrl 
{	
	/**
	 * Script editor; most methods read or replace its whole text rather than working on ranges.
	 */
	StyledText txtSrc;
	Button btnEval;
	Text 	txtRes;	
	/**
	 * Null until setTask; onBtnEvalClick does nothing while it is null, and the completion code
	 * uses it inside try blocks that swallow the failure.
	 */
	DpTask task;
	Composite parent;
	
	/**
	 * Bare file names; the constructor prefixes both with the user directory before loadParam,
	 * loadText or loadCommands use them.
	 */
	String sTxtFile="dpconsole.js";
	String sXmlFile="dpconsole.xml";
	/**
	 * Paths opened or saved in this session, listed newest first by the Open drop-down; kept only
	 * in memory, without duplicates.
	 */
	Vector<String> vecFile=new Vector<String>();
	/**
	 * Trimmed editor texts; saveSrc appends only non-empty text that differs from the last entry.
	 */
	Vector<String> vecSrc=new Vector<String>();
	ToolItem btnNext=null;
	ToolItem btnPrev=null;
	/**
	 * Undo cursor into vecSrc; saveSrc raises it with each append, so after N appends it equals N,
	 * one past the last index, and undo compensates for that.
	 */
	int nSrc=0;	
	/**
	 * Member name to the string form of that member's value, replaced on every fillObjList; also
	 * read by showInfo, showToolTip and onSelectedFld.
	 */
	HashMap<String, String> objMap=new HashMap<String,String>();	
	/**
	 * Keyed by "stateMask_keyCode" strings, the same form hotKeyPressed builds from a key event.
	 */
	HashMap<String, HotKey> keyMap=new HashMap<String,HotKey>();
	/**
	 * User commands in insertion order; addCommand keeps them free of duplicates.
	 */
	Vector<String> vecCommands=new Vector<String>();	
	/**
	 * Capture state of the hotkey field in the commands dialog; an empty sKeyCod means no hotkey
	 * has been chosen, and insertNewCommand clears both.
	 */
	String sKeyCod="";
	String sKeyMask="";
	
	/**
	 * Completion popup; null or disposed whenever no popup is showing.
	 */
	private Shell shell=null;		
	/**
	 * Table inside the completion popup; showCommandsList declares its own local table with the
	 * same name.
	 */
	private Table list=null;		
	/**
	 * Object and partly typed member set by parseSrc; iStartFld is the offset where the text that
	 * a chosen member replaces begins.
	 */
	String curObj="";
	String curFld="";
	int	iStartFld=0;
	/**
	 * Point size; the Ctrl+plus/minus keys keep it within 6..30, but the combo accepts any integer
	 * it can parse.
	 */
	int fontSize=12;	
	Combo fontCombo;	
	
	/**
	 * Caret captured when the popup is filled; onSelectedFld uses it as the end of the range it
	 * replaces.
	 */
	int caretOffset=0;

	RGB backgroundRGB=new RGB(255,255,255);
	RGB foregroundRGB=new RGB(0,0,0);
	RGB errorlineRGB= new RGB(255,100,100);	
	/**
	 * One-based line of the last script error, or 0 when no line is highlighted.
	 */
	int errorLine=0;

	/**
	 * Order matters here: loadParam must run before createToolBar, because the toolbar reads
	 * fontSize and foregroundRGB, and loadText runs last because it styles the editor that is
	 * created in between.
	 */
	public JSConsoleCtrl(Composite par)
	{
		//---- set up the parent composite	
		parent=par;
		GridData gridData = new GridData(GridData.FILL_BOTH);			
		parent.setLayoutData(gridData);
		// Three columns: the toolbar spans two and the font composite takes the third; the editor
		// spans all three; Run takes one and the result field takes two.
		GridLayout gl=new GridLayout(3,false);

		gl.marginHeight=2;
		gl.marginWidth=2;		

		parent.setLayout(gl);

		//----- add File Path to File Name
		sTxtFile=DebetApp.getDefault().getUserDirectory()+sTxtFile;
		// The directory string is joined to the name directly, with no separator added here.
		sXmlFile=DebetApp.getDefault().getUserDirectory()+sXmlFile;

		loadParam();

		//---- ToolBar
		createToolBar(par);
		
		//---- StyledText
		txtSrc=new StyledText(parent, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		// Colours script tokens as lines are drawn; setTextColor later adds a second styler on top
		// of this one.
		txtSrc.addLineStyleListener(new JavaLineStyler());
		
		txtSrc.addKeyListener( new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Any key press removes the red error highlight by repainting that line in the
				// plain background.
				txtSrc.setBackground(new Color(null,backgroundRGB));
				if(errorLine>0&&errorLine<=txtSrc.getLineCount())
					txtSrc.setLineBackground(errorLine-1, 1, new Color(null,backgroundRGB));
				//--------- Process Tab in end line of "{"
				String sText=txtSrc.getText();
				String del=txtSrc.getLineDelimiter();
				
				// On Enter, a snapshot is taken first so the newline can be undone. If the text up
				// to the caret ends with "{", a tab, a delimiter and "}" are inserted and the
				// caret moves on one character.
				if(e.character=='\r')
				{
					saveSrc();
					
					String str=sText.substring(0, txtSrc.getCaretOffset()).trim();
					if(str.endsWith("{"))
					{
						// The closing brace is added only while the whole text has no "}" at all,
						// so once any block is closed nothing more is auto-inserted.
						if(!sText.contains("}"))
						{
							txtSrc.insert("\t"+del+"}");
							int caretPos=txtSrc.getCaretOffset();
							txtSrc.setCaretOffset(caretPos+1);	
						}
					}
				}
				
				// keyPressed runs before the deletion, so this snapshot holds the text as it was
				// before the character went.
				if(e.keyCode==SWT.DEL||e.keyCode==SWT.BS)
				{
					saveSrc();
				}
				else if(e.stateMask==SWT.CTRL)
				{
					saveSrc();
					if(e.character=='\r')
					{
						// Ctrl+Enter removes the empty line around the caret and then runs the
						// script; doit=false at the end keeps the Enter from inserting a newline.
						int caretPos=txtSrc.getCaretOffset();						
						//------- Delete Empty Line Before Run
						try 
						{
							if(sText.contains(del))
							{
								caretPos=caretPos-del.length();
								String sText1=txtSrc.getText(0, caretPos);
								// StyledText.getText(start,end) takes inclusive offsets, so ending
								// at length-1 keeps the last character.
								String sText2=txtSrc.getText(caretPos,sText.length()-1);
								if(sText1.endsWith(del))
									sText1=sText1.substring(0,sText1.length()-del.length());
								if(sText1.endsWith("\r"))
									sText1=sText1.substring(0,sText1.length()-1);								
								if(sText2.startsWith(del))
									sText2=sText2.substring(del.length());
								txtSrc.setText(sText1+sText2);							
							}							
						} 
						catch (Exception e1)
						{
						}						
						onBtnEvalClick();					
						// The caret goes back to the adjusted offset, which can now sit a few
						// characters from where it was, because text before it was removed.
						txtSrc.setCaretOffset(caretPos);						
					    e.doit = false;
					} 
					else if(e.character==' ')
					{
						showObjList();
						e.doit = false;
					}
					else if((e.character=='z')||(e.keyCode=='z'))
					{
						undo();
						e.doit = false;
					}
					else if((e.character=='y')||(e.keyCode=='y'))
					{
						redo();
						e.doit = false;
					}
					else if((e.character=='r')||(e.keyCode=='r'))
					{
						showCommandsList();
						e.doit = false;
					}
					//--------- Change font size ------------------------------------------
					else if(e.character=='+')
					{
						if(fontSize<30)
						{
							fontSize++;
							setFont(fontSize);
							fontCombo.setText(Integer.valueOf(fontSize).toString());
							e.doit = false;
						}
					}
					else if(e.character=='-')
					{
						if(fontSize>6)
						{
							fontSize--;
							setFont(fontSize);
							fontCombo.setText(Integer.valueOf(fontSize).toString());
							e.doit = false;
						}
					}
				}
				else if(!Character.isLetter(e.character)&&(e.character!='.'))
				{
					if(shell!=null&&!shell.isDisposed())
					{
						if(e.keyCode==SWT.ARROW_DOWN)
						{
							shell.setActive();
							list.setSelection(0);
							e.doit=false;
						}
						else if(e.character=='\r')
						{
							list.setSelection(0);
							onSelectedFld();
							e.doit = false;
						}
						return;
					}
				}
				
				// Hotkeys are checked last, so they only see keys that none of the branches above
				// consumed.
				if(hotKeyPressed(e))
				{					
					e.doit = false;
					return;
				}			
				
				return;
			}
			
			// keyReleased runs after the edit is applied, so the caret position and the text are
			// current here.
			public void keyReleased(KeyEvent e)
			{
				super.keyReleased(e);

				showLineNumber();
				
				if(e.stateMask==SWT.CTRL)
				{
					saveSrc();
					if(e.character==' ') {
						e.doit=false;
						return;
					}
					// Ctrl+S with no selection saves the editor to a file; with a selection it
					// appends the selected text to the stored commands instead.
					if(e.character=='s'||e.keyCode=='s'){
						String sel=txtSrc.getSelectionText();
						if(sel.equals(""))
							writeToFile();
						else
							saveCommand(sel);
					}
					else if(e.character=='o'||e.keyCode=='o')
						openFile();
				}
				else if((e.stateMask==0)&&(Character.isLetter(e.character) || e.character=='.'))
				{
					String src=txtSrc.getText();					
					if((src.indexOf(" ")==-1)
							||(shell!=null&&!shell.isDisposed())
					)
						showObjList();
					return;
				}
				// While the popup is open, keys that change the typed word refilter it, and any
				// other key without Ctrl closes it.
				if(shell!=null && !shell.isDisposed())
				{
					if(Character.isLetterOrDigit(e.character)
					   || e.keyCode==SWT.DEL || e.keyCode==SWT.BS || e.character=='_'
					   || e.keyCode==SWT.ARROW_RIGHT || e.keyCode==SWT.ARROW_LEFT
							)
					{
						showObjList();
					}
					else if(e.stateMask!=SWT.CTRL)
						shell.close();
					return;
				}
		        
				return;
			}
		});
		
		txtSrc.addMouseListener(new MouseAdapter() 
		{
			@Override
			public void mouseDown(MouseEvent e) 
			{
				// A click in the editor moves the caret, which makes the popup's replacement range
				// stale, so the popup is closed.
				if(shell!=null && !shell.isDisposed())
					shell.close();
				super.mouseDown(e);
				showLineNumber();
			}
		});
		//----- DND in txtSrc -----------------------------------------------------
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };		
		DropTarget dropTarget = new DropTarget(txtSrc, DND.DROP_COPY);
		dropTarget.setTransfer(types);
		dropTarget.addDropListener(new DropTargetListener() 
		{
			public void dragEnter(DropTargetEvent event) { event.detail = DND.DROP_COPY; }
			public void dragLeave(DropTargetEvent event) { }
			public void dragOperationChanged(DropTargetEvent event) { }
			public void dragOver(DropTargetEvent event) { }
			public void dropAccept(DropTargetEvent event) { }
			public void drop(DropTargetEvent event) 
			{				
				String data = (String) event.data;
				txtSrc.insert(data);				
			}
		});		
			
		//-- GridData for txtSrc
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan=3;
		gd.verticalAlignment = SWT.FILL;
		txtSrc.setLayoutData(gd);
		
		//---- Button RUN
		btnEval=new Button(parent, SWT.PUSH | SWT.CENTER);
		btnEval.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.RUN"))); //$NON-NLS-1$
		btnEval.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				onBtnEvalClick();
			}
		});
		gd =new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
		btnEval.setLayoutData(gd);
		
		//---- Text Result
		txtRes=new Text(parent, SWT.BORDER | SWT.SINGLE);
		txtRes.setEditable(false);		
		gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan=2;
		txtRes.setLayoutData(gd);
		
		//------- SAVE FILE -----------------------
		txtSrc.addDisposeListener(new DisposeListener() {
			
			public void widgetDisposed(DisposeEvent e) 
			{
				saveText();
				if(shell!=null&&!shell.isDisposed())
					shell.dispose();
				clearCommands();
			}
		});
		
		// The menu is built after txtSrc exists, because it attaches to the editor's shell.
		createContextMenu();
		
		// The commands load last; loadText also reapplies font and colours, which writes those
		// values back as parameters.
		loadText();
		loadCommands();	
	}
	
	/**
	 * Writes "row : column" to the status line, both one-based. For example, with "ab\r\ncd" and
	 * the caret at 6, the line index is 1 and the text after the last delimiter is "cd", so the
	 * status shows "2 : 3". Any failure is ignored.
	 */
	private void showLineNumber()
	{
		try
		{
			int pos=txtSrc.getCaretOffset();
			int line=txtSrc.getLineAtOffset(pos);
			String del=txtSrc.getLineDelimiter();
			String txt=txtSrc.getText().substring(0, pos);
			// The column is counted from the last platform delimiter, or from a bare "\n" when no
			// platform delimiter comes before the caret.
			if(txt.contains(del))
				txt=txt.substring(txt.lastIndexOf(del)+del.length());
			else if(txt.contains("\n"))
				txt=txt.substring(txt.lastIndexOf("\n")+1);
			String sMsg=DebetApp.UR(Messages.getString("JSConsoleCtrl.ROW")); //$NON-NLS-1$
			sMsg=Integer.valueOf(line+1).toString()+" : "+Integer.valueOf(txt.length()+1).toString();
			DebetApp.getDefault().setStatusMassage(sMsg);
		}
		catch (Exception e) 
		{
		}
	}

	/**
	 * Cut and Paste snapshot the text before changing it, so they can be undone; Copy and Select
	 * All leave the history alone.
	 */
	public void createContextMenu()
	{

		Menu menu=new Menu(txtSrc.getShell(), SWT.POP_UP);
		MenuItem mi=new MenuItem(menu, SWT.CASCADE);
		mi.setText(DebetApp.UR(org.ixvefen.DebetApp.DpControls.Messages.getString("DpTextEx.UR_CUT"))); //$NON-NLS-1$
		mi.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				saveSrc();
				txtSrc.cut();
			}
		});
		// Workbench shared images are looked up by id; a null result leaves the item without an
		// icon.
		Image img=PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_CUT");
		if(img!=null)
			mi.setImage(img);

		mi=new MenuItem(menu, SWT.CASCADE);
		mi.setText(DebetApp.UR(org.ixvefen.DebetApp.DpControls.Messages.getString("DpTextEx.UR_COPY"))); //$NON-NLS-1$
		mi.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				txtSrc.copy();
			}
		});
		img=PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_COPY");
		if(img!=null)
			mi.setImage(img);

		mi=new MenuItem(menu, SWT.CASCADE);
		mi.setText(DebetApp.UR(org.ixvefen.DebetApp.DpControls.Messages.getString("DpTextEx.UR_PASTE"))); //$NON-NLS-1$
		mi.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				saveSrc();
				txtSrc.paste();
			}
		});
		img=PlatformUI.getWorkbench().getSharedImages().getImage("IMG_TOOL_PASTE");
		if(img!=null)
			mi.setImage(img);

		mi=new MenuItem(menu, SWT.SEPARATOR);

		mi=new MenuItem(menu, SWT.CASCADE);
		mi.setText(DebetApp.UR(org.ixvefen.DebetApp.DpControls.Messages.getString("DpTextEx.UR_SELECT_ALL"))); //$NON-NLS-1$
		mi.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				txtSrc.selectAll();
			}
		});

		txtSrc.setMenu(menu);
	}

	/**
	 * Builds the main toolbar in the first two columns and a font/commands composite in the third.
	 * Several handlers use btnPrev and btnNext, which are assigned further down; that works
	 * because the handlers only run when clicked, by which time both fields are set.
	 */
	private void createToolBar(Composite par)	
	{
		GridLayout gl=new GridLayout(3,false);		
		gl.marginWidth=0;		
		gl.marginHeight=0;		
		
		GridData gd=new	GridData();			
		gd.horizontalSpan=2;
		ToolBar toolBar = new ToolBar(par, SWT.FLAT);			
		toolBar.setLayoutData(gd);
		toolBar.setLayout(gl);
		ToolItem btn= new ToolItem(toolBar, SWT.PUSH);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.SAVE"))+"  "+"[CTRL+S]"); //$NON-NLS-1$
		setIconOnButton(btn, "save"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				writeToFile();
			}
		});	

		btn= new ToolItem(toolBar, SWT.DROP_DOWN);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.OPEN"))+"  "+"[CTRL+O]"); //$NON-NLS-1$
		setIconOnButton(btn, "open"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				// The arrow part of the Open button shows a menu of recent files, built fresh on
				// each click; clicking the button itself opens the file dialog.
				if(e.detail==SWT.ARROW)
				{
					Menu menu=new Menu(btnPrev.getParent());
					for(int i=vecFile.size()-1;i>=0;i--)
					{
						String sFile=vecFile.get(i).trim();
						if((sFile==null)||(sFile.equals("")))					
							continue;
						// A path longer than 150 characters is shown as its first 50 and last 50
						// characters around " . . . ".
						if(sFile.length()>150)
							sFile=sFile.substring(0,50)+" . . . "+sFile.substring(sFile.length()-50);
						MenuItem menuItem=new MenuItem(menu, SWT.PUSH);
						// The vecFile index is stored on the item, so the handler can map the
						// click back to the full path.
						menuItem.setData("file", i);
						menuItem.setText(sFile);
						menuItem.addSelectionListener(new SelectionAdapter()
						{
							@Override
							public void widgetSelected(SelectionEvent e)
							{
								try 
								{
									   MenuItem item= (MenuItem)e.widget;
									   Object file=item.getData("file");
									   int nFile=Integer.parseInt(file.toString());
									   openFile(vecFile.get(nFile));	 
								} catch (Exception e1) {
								}
								super.widgetSelected(e);
							}
						});
					}
					ToolItem item=(ToolItem)e.widget;
					Rectangle rect = item.getBounds ();
					Point pt = item.getParent().toDisplay (new Point (rect.x, rect.y));
					menu.setLocation(pt.x, pt.y + rect.height);
					menu.setVisible(true);
				}
				else
					openFile();
			}
		});	
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		btn= new ToolItem(toolBar, SWT.PUSH);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.CLEAR")));	 //$NON-NLS-1$
		setIconOnButton(btn, "clear"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				// The text is saved before clearing, so Undo can bring it back.
				saveSrc();
				txtSrc.setText("");
				if((vecSrc.size()>0)&&(nSrc>0))			
					btnPrev.setEnabled(true);
				txtSrc.setFocus();
			}			
		});	
		btn= new ToolItem(toolBar, SWT.PUSH);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.SELECTALL"))+"  "+"[CTRL+A]"); //$NON-NLS-1$
		setIconOnButton(btn, "Select All"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				txtSrc.selectAll();
			}
		});
		
		btn= new ToolItem(toolBar, SWT.PUSH);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.COPY"))+"  "+"[CTRL+C]"); //$NON-NLS-1$
		setIconOnButton(btn, "copy3"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				txtSrc.copy();
			}
		});
		
		btn= new ToolItem(toolBar, SWT.PUSH);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.CUT"))+"  "+"[CTRL+X]"); //$NON-NLS-1$
		setIconOnButton(btn, "cut"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				// Snapshots before and after the edit put both states in the history, so a single
				// undo step reverses the cut.
				saveSrc();
				txtSrc.cut();
				saveSrc();
				txtSrc.setFocus();
			}
		});
		
		btn= new ToolItem(toolBar, SWT.PUSH);
		btn.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.PASTE"))+"  "+"[CTRL+V]"); //$NON-NLS-1$
		setIconOnButton(btn, "paste"); //$NON-NLS-1$
		btn.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				saveSrc();
				txtSrc.paste();
				saveSrc();
				txtSrc.setFocus();
			}
		});
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		// A click undoes one step. The arrow shows up to 15 distinct non-empty snapshots, newest
		// first, and choosing one loads it without moving the nSrc cursor.
		btnPrev= new ToolItem(toolBar, SWT.DROP_DOWN);
		btnPrev.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.UNDO"))+"  "+"[CTRL+Z]"); //$NON-NLS-1$
		setIconOnButton(btnPrev, "undo"); //$NON-NLS-1$
		btnPrev.setEnabled(false);
		btnPrev.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				if(e.detail==SWT.ARROW)
				{
					// This counter shadows the field of the same name; starting at 1 and stopping
					// past 15 limits the menu to 15 entries.
					int nSrc=1;
					Vector<String> vecStr=new Vector<String>();
					Menu menu=new Menu(btnPrev.getParent());
					for(int i=vecSrc.size()-1;(i>=0&&nSrc<=15);i--)
					{
						String src=vecSrc.get(i).trim();
						if(vecStr.contains(src))
							continue;
						if((src!=null)&&(!src.trim().equals("")))
						{
							vecStr.add(src);
							nSrc++;
							// A snapshot longer than 150 characters shows its first and last 50;
							// CRLF pairs become spaces, so each entry stays on one line.
							if(src.length()>150)
								src=src.substring(0,50)+" ... "+src.substring(src.length()-50);
							src=src.replaceAll("\r\n", " ");
							MenuItem menuItem=new MenuItem(menu, SWT.PUSH);
							menuItem.setData("src", i);
							menuItem.setText(src);
							menuItem.addSelectionListener(new SelectionAdapter()
							{
								@Override
								public void widgetSelected(SelectionEvent e)
								{
									try 
									{
										   MenuItem item= (MenuItem)e.widget;
										   Object nSrc=item.getData("src");
										   int index=Integer.parseInt(nSrc.toString());										   						      
										   txtSrc.setText(vecSrc.get(index));	 
									} catch (Exception e1) {
									}
									super.widgetSelected(e);
								}
							});
						}
					}
					ToolItem item=(ToolItem)e.widget;
					Rectangle rect = item.getBounds ();
					Point pt = item.getParent().toDisplay (new Point (rect.x, rect.y));
					menu.setLocation(pt.x, pt.y + rect.height);
					menu.setVisible(true);
				}
				else
					undo();
			}
		});
		
		btnNext= new ToolItem(toolBar, SWT.PUSH);
		btnNext.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.REDO"))+"  "+"[CTRL+Y]"); //$NON-NLS-1$
		setIconOnButton(btnNext, "redo"); //$NON-NLS-1$
		btnNext.setEnabled(false);
		btnNext.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				redo();
			}
		});
		
		//---- Separator
		new ToolItem(toolBar, SWT.SEPARATOR);
		//---- Set Background of Text
		final ToolItem btnBackground= new ToolItem(toolBar, SWT.PUSH);
		btnBackground.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.BACKGROUND"))); //$NON-NLS-1$
		setIconOnButton(btnBackground, "Views"); //$NON-NLS-1$
		btnBackground.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog dlg=new ColorDialog(btnBackground.getParent().getShell());
				dlg.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.BACKGROUND"))); //$NON-NLS-1$
				dlg.setRGB(backgroundRGB);
				dlg.open();
				// The chosen colour is applied and persisted through setBackground.
				backgroundRGB=dlg.getRGB();
				setBackground(new Color(null, backgroundRGB));
			}
		});
		
		//---- Set Color of Text
		final ToolItem btnForeground= new ToolItem(toolBar, SWT.PUSH);
		btnForeground.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.FOREGROUND"))); //$NON-NLS-1$
		setIconOnButton(btnForeground, "font"); //$NON-NLS-1$
		// Applies the loaded text colour at startup and tints the button icon to match.
		setTextColor(new Color(null, foregroundRGB), btnForeground); 
		btnForeground.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ColorDialog dlg=new ColorDialog(btnForeground.getParent().getShell());
				dlg.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.FOREGROUND"))); //$NON-NLS-1$
				dlg.setRGB(foregroundRGB);
				dlg.open();
				foregroundRGB=dlg.getRGB();
				setTextColor(new Color(null, foregroundRGB), btnForeground);
			}
			
		});		
		
		//---- Separator
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		//---- Set Font Size
		gl=new GridLayout(4,false);		
		gl.marginWidth=0;		
		gl.marginHeight=0;		
		
		gd=new	GridData();			
		Composite comp=new Composite(par, SWT.NONE);
		comp.setLayoutData(gd);
		comp.setLayout(gl);
		
		Label fontLabel=new Label(comp, SWT.NONE);
		fontLabel.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.FONT"))); //$NON-NLS-1$
		
		fontCombo=new Combo(comp, SWT.DROP_DOWN);
		fontCombo.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.FONTSIZE"))+"  "+"[CTRL + +/-]"); //$NON-NLS-1$
		fontCombo.setVisibleItemCount(10);
		
		// txtSrc does not exist yet at this point. The setFont triggered by setting the combo text
		// fails inside the listener's catch, and loadText applies the size later.
		loadFont();
		
		toolBar = new ToolBar(comp, SWT.FLAT);
		
		new ToolItem(toolBar, SWT.SEPARATOR);
		
		final ToolItem btnMyCommands= new ToolItem(toolBar, SWT.DROP_DOWN);
		btnMyCommands.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.MYCOMMANDS"))+"  "+"[CTRL+R]"); //$NON-NLS-1$
		btnMyCommands.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.MYCOMMANDS")));
		btnMyCommands.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				// With commands present, the arrow lists each command with its hotkey text, "_"
				// shown as " + ", plus an entry that opens the dialog; otherwise the dialog opens
				// directly.
				if((e.detail==SWT.ARROW)
						&&(vecCommands.size()>0))
				{
					Menu menu=new Menu(btnMyCommands.getParent());
					for(int i=0;i<vecCommands.size();i++)
					{
						String sCommand=vecCommands.get(i);
						String sHotKey="";
						HotKey oKey=getHotKey(sCommand);
						if(oKey!=null)
						{
							sHotKey=oKey.txt;
							sHotKey=sHotKey.replace("_", " + ");
						}
						MenuItem menuItem=new MenuItem(menu, SWT.PUSH);
						menuItem.setData("command", sCommand);
						menuItem.setText(sCommand+"\t"+sHotKey);
						menuItem.addSelectionListener(new SelectionAdapter()
						{
							@Override
							public void widgetSelected(SelectionEvent e)
							{
								MenuItem item= (MenuItem)e.widget;
								String sCommand=item.getData("command").toString();
								insertSrcCommand(sCommand);
								super.widgetSelected(e);
							}
						});
					}
					new MenuItem(menu, SWT.SEPARATOR);
					MenuItem menuItem=new MenuItem(menu, SWT.PUSH);
					menuItem.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.OTHERCOM")) //$NON-NLS-1$
							+"\tctrl + r");
					menuItem.addSelectionListener(new SelectionAdapter()
					{
						@Override
						public void widgetSelected(SelectionEvent e)
						{
							showCommandsList();
						}
					});
					ToolItem item=(ToolItem)e.widget;
					Rectangle rect = item.getBounds ();
					Point pt = item.getParent().toDisplay (new Point (rect.x, rect.y));
					menu.setLocation(pt.x, pt.y + rect.height);
					menu.setVisible(true);
				}
				else
					showCommandsList();
			}
		});
		
	}
	
	/**
	 * Stores the colour, paints the editor and repaints the error line in the plain colour, which
	 * drops its highlight. The value is persisted as "r,g,b", the form loadParam splits.
	 */
	private void setBackground(Color color)
	{
		try
		{
			backgroundRGB=color.getRGB();
			txtSrc.setBackground(color);
			if(errorLine>0&&errorLine<=txtSrc.getLineCount()) 
				txtSrc.setLineBackground(errorLine-1, 1, new Color(null,backgroundRGB));
			String sPar=backgroundRGB.red+","+backgroundRGB.green+","+backgroundRGB.blue;
			DebetApp.getDefault().WriteParameter("JSCONSOLE_BACKGROUND", sPar);
		}
		catch (Exception e) 
		{
		}
	}
	
	/**
	 * Recolours palette entry 0 of the button's icon to the text colour. An icon with a direct
	 * palette has no colour table, so the resulting exception is swallowed and the icon stays as
	 * it is.
	 */
	private void setTextColor(Color color, ToolItem btn)
	{		
		setTextColor(color);
		try 
		{
			ImageData id = btn.getImage().getImageData();
			id.palette.colors[0].red = foregroundRGB.red;
			id.palette.colors[0].green= foregroundRGB.green;
			id.palette.colors[0].blue = foregroundRGB.blue;
			Image im = new Image(null, id);
			btn.setImage(im);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Puts the colour into the first entry of a new styler's colour table and adds that styler as
	 * another listener. It also sets the editor foreground and persists the colour as "r,g,b".
	 */
	private void setTextColor(Color color)
	{
		try
		{
	        JavaLineStyler styler=new JavaLineStyler()
	        {
	        	void initializeColors() 
	            {	        		
	        		super.initializeColors();
	        		colors[0]=color;
	            }
	        };        
	        txtSrc.addLineStyleListener(styler);
			txtSrc.setForeground(color);
			foregroundRGB=color.getRGB();
			String sPar=foregroundRGB.red+","+foregroundRGB.green+","+foregroundRGB.blue;
			DebetApp.getDefault().WriteParameter("JSCONSOLE_FONT_COLOR", sPar);
		} 
		catch (Exception e) {
		}
	}
	
	/**
	 * Steps back one snapshot. Example: after two saves, vecSrc is [a,b] and nSrc is 2; undo
	 * lowers nSrc to 1, sees the editor already shows b, lowers it again to 0 and shows a, then
	 * disables Undo.
	 */
	private void undo()
	{
		try 
		{
			int offset=txtSrc.getCaretOffset();
			saveSrc();
			if(nSrc>0)
				nSrc--;
			// nSrc runs one past the last index, so one decrement can land on the text already
			// shown; a second decrement makes Undo visibly change the text.
			if((nSrc>0)&&txtSrc.getText().equals(vecSrc.get(nSrc)))
				nSrc--;
			if(nSrc==0)
				btnPrev.setEnabled(false);
			if(vecSrc.size()>nSrc)
				btnNext.setEnabled(true);
			//---- set source
			txtSrc.setText(vecSrc.get(nSrc));
			// The old caret offset is restored; if the restored text is shorter, setCaretOffset
			// throws and the catch ends the method.
			txtSrc.setCaretOffset(offset);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Moves the cursor forward and shows that snapshot. When nSrc reaches vecSrc.size(), get
	 * throws and the catch leaves the text unchanged.
	 */
	private void redo()
	{
		try 
		{
			if(nSrc<vecSrc.size())
				nSrc++;
			if(nSrc+1>=vecSrc.size())
				btnNext.setEnabled(false);
			if((vecSrc.size()>0)&&(nSrc>0))
				btnPrev.setEnabled(true);
			// Runs after nSrc has moved, so if the current text differs from the last snapshot, it
			// is appended and nSrc rises once more.
			saveSrc();
			//---- set source
			txtSrc.setText(vecSrc.get(nSrc));			
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Loads icons/<name>.gif below the plugin location; if the image cannot be loaded, the button
	 * stays without an image.
	 */
	private void setIconOnButton(ToolItem btn , String sIconFile)
	{
		try 
		{
			String fileName = DebetApp.getAppPlugLoc() + "icons/"+sIconFile+".gif"; //$NON-NLS-1$
			btn.setImage(DebetApp.getImage(fileName));
		
		} catch (Exception e) {
		} 
	}
	
	/**
	 * Suggests a file name made of the first 25 characters of the text. Characters outside the
	 * allowed letters, digits, dots and whitespace become spaces, so "print(a);" is suggested as
	 * "print a  ".
	 */
	private void writeToFile()
	{
		String fileName="";
		try 
		{
			fileName=txtSrc.getText();
			fileName = fileName.replaceAll("[^a-zA-Z\u0410-\u042f\u0430-\u044f\\u002E\\d\\s]", " ");
			fileName = fileName.replaceAll("\r\n", " ");
			if(fileName.length()>25)
				fileName=fileName.substring(0, 25);
		} catch (Exception e) {
		}		
		String sFile=DebetApp.getDefault().browseForFile("*.txt|*.js|*.*", "*.txt|*.js|*.*", "", "SAVE",fileName);
		// The text is written as cp1251 only when the dialog returned a path; the recent-files
		// list is updated in either case.
		if((sFile!=null)&&(!sFile.equals("")))
			DebetApp.getDefault().writeToFile(txtSrc.getText(), sFile, "cp1251");	
		if(!vecFile.contains(sFile))
			vecFile.add(sFile);
	}

	/**
	 * The application's open dialog gets all-files, txt and js filter names; an empty or null
	 * result does nothing.
	 */
	private  void openFile()
	{
		String[] filterNames = new String[] {"*.*", "*.txt", "*.js"};
		String[] filterExtensions = new String[] {"*.*"};
		
		String sFile=DebetApp.getDefault().openFile(filterExtensions,filterNames);
		if((sFile!=null)&&(!sFile.equals("")))
			openFile(sFile);	
	}
	
	/**
	 * Snapshots the current text before replacing it. If the read file is empty or null, the
	 * editor keeps its text, but the path is still recorded as recent.
	 */
	private void openFile(String sFile)
	{
		if((sFile==null)||(sFile.equals("")))
			return;
		saveSrc();
		//--- read from file
		String txt=DebetApp.getDefault().readFile(sFile, "cp1251");
		if((txt!=null)&&(!txt.equals("")))
			txtSrc.setText(txt);
		if(!vecFile.contains(sFile))
			vecFile.add(sFile);
	}
	
	/**
	 * Fills the size presets and reparses the combo text on both selection and typing. Text that
	 * is not a number throws inside the listener and is ignored.
	 */
	private void loadFont()
	{
		try
		{
			fontCombo.add("8"); //$NON-NLS-1$
			fontCombo.add("10"); //$NON-NLS-1$
			fontCombo.add("12"); //$NON-NLS-1$
			fontCombo.add("14"); //$NON-NLS-1$
			fontCombo.add("16"); //$NON-NLS-1$
			fontCombo.add("20"); //$NON-NLS-1$
			fontCombo.add("24"); //$NON-NLS-1$
			fontCombo.addSelectionListener(new SelectionAdapter()
					{
						public void widgetSelected(SelectionEvent e)
						{
							try 
							{
								int size=Integer.parseInt(fontCombo.getText());
								setFont(size);
							} catch (Exception e1) {
							}
						}
					});
			fontCombo.addModifyListener(new ModifyListener() {
				
				public void modifyText(ModifyEvent e) {
					try 
					{
						int size=Integer.parseInt(fontCombo.getText());
						setFont(size);
					} catch (Exception e1) {
					}
				}
			});
			fontCombo.setText(Integer.valueOf(fontSize).toString());
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads persisted font size and colours. All three reads share one try, so a malformed font
	 * value skips the colour reads and the defaults remain.
	 */
	private void loadParam()
	{
		try
		{
			Object obj=DebetApp.getDefault().ReadParameter("JSCONSOLE_FONT");
			if(obj!=null)
				fontSize=Integer.parseInt(obj.toString());
			//----- Load Background Parameter
			String sPar=DebetApp.getDefault().ReadParameter("JSCONSOLE_BACKGROUND");
			if(sPar!=null)
			{
				// Colours are stored as "r,g,b"; for example, "255,255,255" becomes white.
				String[] arr=sPar.split(",");
				backgroundRGB= new RGB(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));				 			
			}
			//----- Load Text Color Parameter
			sPar=DebetApp.getDefault().ReadParameter("JSCONSOLE_FONT_COLOR");
			if(sPar!=null)
			{
				String[] arr=sPar.split(",");
				foregroundRGB= new RGB(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]), Integer.parseInt(arr[2]));				 			
			}
		} catch (Exception e) {
		}
	}
	
	private void setFont(int size)
	{
		setFont(size, false);
	}
	
	/**
	 * Copies the current font description and changes only the height, and only for a positive
	 * size. fontSize and the stored parameter take the size as given, even 0 or a negative value.
	 */
	private void setFont(int size, boolean bold)
	{
		FontData fd=txtSrc.getFont().getFontData()[0];
		if(size>0)
			fd.setHeight(size);
		if(bold)			
			fd.setStyle(SWT.BOLD);
		fontSize=size;
		txtSrc.setFont(new Font(null, fd));
		DebetApp.getDefault().WriteParameter("JSCONSOLE_FONT", Integer.valueOf(size).toString());
	}

	/**
	 * Exposes the console's composite to scripts under the name FORM and includes the sys/udfs.js
	 * script, before any evaluation happens.
	 */
	public void setTask(DpTask tsk)
	{
		task=tsk;
		task.AddObject("FORM",parent); //$NON-NLS-1$		
		task.include("sys/udfs.js"); //$NON-NLS-1$
	}

	/**
	 * Snapshots the text, then evaluates the whole editor text and shows the result; an evaluation
	 * exception goes to showException.
	 */
	private void onBtnEvalClick()
	{
		saveSrc();
		if(task!=null)
		{
			try
			{
				txtRes.setText(task.eval(txtSrc.getText()));
			}
			catch(Exception e)
			{
				showException();
			}
		}	
	}	
	
	/**
	 * Shows the engine's last exception and highlights its line. The line number is the text
	 * between the first "#" and the last ")", so a message ending "(script#3)" highlights line
	 * index 2.
	 */
	private void showException()
	{
	  try
	  {
		 Exception ex=task.jsEng.lastExeption(); 
		 if(ex==null)
			 return;
		 // Clears the old highlight before errorLine is overwritten; otherwise that line would
		 // stay red.
		 if(errorLine>0&&errorLine<=txtSrc.getLineCount())
			 txtSrc.setLineBackground(errorLine-1, 1, new Color(null,backgroundRGB));
		 errorLine=0;
		 String msg=ex.getMessage();
		 txtRes.setText(msg);
		 //---- Get error line
		 if(msg.contains("#"))
		 {
			 int start=msg.indexOf("#")+1;
			 int end=msg.lastIndexOf(")");
			 String str=msg.substring(start, end);
			 // A non-numeric fragment makes parseInt throw; the message is already shown and
			 // errorLine stays 0.
			 errorLine=Integer.parseInt(str);
		 }		 
		 //---- highlight error line
		 if(errorLine>0&&errorLine<=txtSrc.getLineCount())
			 txtSrc.setLineBackground(errorLine-1, 1, new Color(null,errorlineRGB));
		 txtSrc.setFocus();
	  } catch (Exception e) 
	  {
	  }
		
	}
	
	/**
	 * Rebuilds the command list from the XML file. Without a file, two default commands are added,
	 * their codes in the "stateMask_keyCode" form that hotKeyPressed looks up. A file that does
	 * not parse is deleted.
	 */
	private void loadCommands()
	{
		try
		{
			clearCommands();
			File xmlFile=new File(sXmlFile);
			if(!xmlFile.exists())
			{
				///---- add Default Commands 
				addCommand("browse(\"\")", "65536_98", "alt + b");
				addCommand("ExecuteSQL(\"\")", "65536_101", "alt + q");
				return;
			}
			Document doc=DebetApp.openXmlFile(sXmlFile, false, "");
			if(doc==null)
			{
				xmlFile.delete();		
				return;
			}
			Element root=doc.getDocumentElement();
			// Every "command" element below the root is read; a missing attribute gives "", which
			// addCommand treats as no hotkey.
			NodeList comList=root.getElementsByTagName("command");
			for(int i=0;i<comList.getLength();i++)
			{
				Element eCom=(Element)comList.item(i);
				String sCommand=eCom.getTextContent();
				String sKeyCod = eCom.getAttribute("hotkey");
				String sKeyTxt = eCom.getAttribute("keytxt");
				addCommand(sCommand, sKeyCod, sKeyTxt);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Records the trimmed text as a new snapshot unless it is empty or equal to the latest one, so
	 * repeated calls without edits add nothing.
	 */
	private void saveSrc()
	{
		try 
		{
			String src=txtSrc.getText().trim();
			if(vecSrc.size()>0)
			{
				String lastSrc=vecSrc.get(vecSrc.size()-1);
				if(lastSrc.equals(src))
					return ;
			}
			if(!src.equals(""))
			{
				vecSrc.add(src);			
				nSrc++;
			}
			// Undo becomes available as soon as one snapshot exists beyond the start.
			if((vecSrc.size()>0)&&(nSrc>0))
				btnPrev.setEnabled(true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Persists the untrimmed editor text as cp1251 to the console text file; failures are ignored.
	 */
	public void saveText()
	{
		try 
		{
			String sTxt=txtSrc.getText();
			DebetApp.getDefault().writeToFile(sTxt, sTxtFile, "cp1251");			
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reads the saved text only when the editor is empty, which it is during construction. It then
	 * records that text as the first snapshot and applies font and colours.
	 */
	public void loadText()
	{
		try 
		{
			String sTxt=txtSrc.getText();			
			if(sTxt.equals(""))
				sTxt=DebetApp.ReadTxtFile(sTxtFile, "cp1251");
			txtSrc.setText(sTxt);			
			saveSrc();
			txtSrc.setFocus();
			setFont(fontSize);
			setBackground(new Color(null, backgroundRGB));
			setTextColor(new Color(null, foregroundRGB));
		} catch (Exception e) {
		}
	}	
	
	/**
	 * Creates the borderless completion popup as a child of the editor's shell, placed one line
	 * below the caret. It holds the member table and a small read-only info field.
	 */
	private void createObjShell()
	{
		GridLayout gl=new GridLayout(1, false);		
		gl.horizontalSpacing=0;
		gl.verticalSpacing=0;
		gl.marginWidth=0;
		gl.marginHeight=0;
		
		int style=SWT.NONE;
		
		 shell = new Shell(txtSrc.getShell(), style);
		shell.setSize(213, 220);
		shell.setLayout(gl);
		
		Point curetLocation=txtSrc.toDisplay(txtSrc.getLocationAtOffset(txtSrc.getCaretOffset()));
		shell.setLocation(curetLocation.x, curetLocation.y+txtSrc.getLineHeight());
		
		//------------ Create Table ----------------------------------------------
		GridData gd=new GridData();
		gd.grabExcessHorizontalSpace=true;
		gd.grabExcessVerticalSpace=true;
		gd.horizontalAlignment=SWT.FILL;
		gd.verticalAlignment=SWT.FILL;
		list=new Table(shell, SWT.NONE);
		list.setHeaderVisible(false);
		list.setLinesVisible(false);
		list.setLayoutData(gd);
		//--------------- Create Info Table row -------------------------------------
		gd=new GridData();
		gd.horizontalAlignment=SWT.FILL;
		
		final Text textInfo=new Text(shell, SWT.BORDER);
		textInfo.setLayoutData(gd);
		textInfo.setEditable(false);
		FontData fd=txtSrc.getFont().getFontData()[0];
		// The info line always uses 8 points, whatever size the editor uses.
		fd.setHeight(8);
		textInfo.setFont(new Font(null, fd));
		
		list.addMouseListener( new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{				
				onSelectedFld();
			}
			
			public void mouseDown(MouseEvent e)
			{
				super.mouseDown(e);
			}
		});		
		list.addKeyListener(new KeyListener() {
			
			public void keyReleased(KeyEvent e) {
			}
			
			public void keyPressed(KeyEvent e) {
				if(e.character=='\r')
					onSelectedFld();
			}
		});
		
		list.addSelectionListener(new SelectionAdapter()
		{
			// One tooltip is created per popup and reused, because it lives in this listener's
			// field.
			ToolTip tt=new ToolTip(shell, SWT.NONE);
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				showToolTip(tt);
				showInfo(textInfo);
			}			
		});		
	}
	
	/**
	 * Shows the selected member's value and type. Example: a numeric field shows "5  -  number",
	 * while a function shows only its text. Entries that are not in objMap, such as commands, show
	 * nothing.
	 */
	private void showInfo(Text textInfo)
	{
		try 
		{
			textInfo.setText("");
			String sField=list.getSelection()[0].getText();
			if(objMap.get(sField)==null)
				return;
			// The member is read through the engine inside a script try, so a failing getter
			// yields "" instead of an exception.
			String sVal=task.getScriptEngine().eval("var val=\"\"; try{val=String("+curObj+"."+
					sField+")}catch(e){}val", false).toString().trim();
			String sType=task.getScriptEngine().eval("var type=\"\"; try{type=typeof("+curObj+"."+
					sField+")}catch(e){}type", false).toString().trim();
			if(sType.equals("function")||sType.equals("undefined"))
				sType="";
			String sInfo=sVal;
			if(!sType.equals(""))
				sInfo+= "  -  "+sType.toString();
			textInfo.setText(sInfo);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shows the member's source or value beside the popup. It is skipped on Linux; when the name
	 * is not in objMap, the name itself is the message.
	 */
	private void showToolTip(ToolTip tt)
	{
		try 
		{
			
			String os=Platform.getOS();
			if(os.equalsIgnoreCase("linux"))
				return;
			String sField=list.getSelection()[0].getText();			
			
			String sMsg=objMap.get(sField);
			if(sMsg==null)
			{
				sMsg=sField;
				if(sField.indexOf("(")!=-1)
					sField=sField.substring(0,sField.indexOf("("));
			}
			// Messages over 400 characters are shortened. If the last "return" lies within 50
			// characters of the end, the first 350 are kept, then "\n...\n", then the text from
			// that "return"; otherwise the first 400 are kept, then "\n...".
			if(sMsg.length()>400)
			{
				if(sMsg.indexOf("return")!=-1&&
						sMsg.length()-sMsg.lastIndexOf("return")<=50)
					sMsg=sMsg.substring(0, 350)+"\n...\n"+sMsg.substring(sMsg.lastIndexOf("return"));
				else
					sMsg=sMsg.substring(0, 400)+"\n...";
			}
			Point location =list.getShell().toDisplay(list.getLocation());
			int x=location.x+shell.getSize().x;
			int y=location.y;
			tt.setLocation(x, y);
			tt.setAutoHide(false);
			tt.setVisible(false);
			tt.setMessage(sMsg);
			tt.setText(sField);
			tt.setVisible(true);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replaces the partly typed word, from iStartFld to caretOffset, with the chosen member. For a
	 * function it appends the text from the first "(" to the first ")", so "sum" with value
	 * "function (a, b){...}" becomes "sum(a, b)" with "a, b" selected.
	 */
	private void onSelectedFld()
	{
		try 
		{
			TableItem item=list.getSelection()[0];
			String sFld=item.getText();
			String src=txtSrc.getText();
			int iEndFld=caretOffset;		
			if(iStartFld<iEndFld)
			{
				String start=src.substring(0, iStartFld);
				String end=src.substring(iEndFld);
				txtSrc.setText(start+end);
			}
			txtSrc.setSelection(iStartFld);
			String sVal=objMap.get(sFld);
			if((sVal!=null)&&(sVal.indexOf("function")!=-1))
				sFld+=sVal.substring(sVal.indexOf("("), sVal.indexOf(")")+1);
			insertSrcCommand(sFld);
		} catch (Exception e) {
		}
		// The popup closes whether or not the insert succeeded.
		shell.close();
	}
	
	/**
	 * Runs the enumeration script and lists members whose names start with curFld, ignoring case.
	 * For the global object, matching user commands are added too. It returns true only if
	 * something was listed, and an empty script gives false.
	 */
	private boolean fillObjList()
	{
		try
		{
			list.removeAll();
			String sEval=getObjEval();
			if(sEval.equals(""))
				return false;
			Object jsObj=task.getScriptEngine().eval(sEval,false);
			Object javaObj=JSEngine.jsToJava(jsObj, HashMap.class);
			objMap=(HashMap<String, String>)javaObj;
			for(String sFld: objMap.keySet())
			{
				if((sFld==null)||(sFld.equals("")))
					continue;
				if((curFld==null)||(curFld.equals(""))||
						sFld.toLowerCase().startsWith(curFld.toLowerCase()))
				{
					TableItem item=new TableItem(list, SWT.NONE);
					item.setText(0, sFld);
				}
			}
			if(curObj.equals("this"))
			{
				for(int i=0;i<vecCommands.size();i++)
				{
					String sComm=vecCommands.get(i);
					if((sComm==null)||(sComm.equals("")))
						continue;
					if((curFld==null)||(curFld.equals(""))||
							sComm.toLowerCase().startsWith(curFld.toLowerCase()))
					{
						TableItem item=new TableItem(list, SWT.NONE);
						item.setText(0, vecCommands.get(i));
					}
				}
			}
			if(list.getItemCount()>0)
				return true;
			return false;
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Wraps the context lines from parseSrc and a for-in loop over curObj, collecting each
	 * member's String() value in a java.util.HashMap. Example: for curObj "a" the loop puts each f
	 * and String(a[f]). Errors in the context are caught inside the script.
	 */
	private String getObjEval()
	{
		String curSrc=parseSrc();		
		if((curObj!=null)&&(!curObj.equals("")))
		{			
			String sEval=
				"try\n" +
				"{\n"+						
				curSrc+"\n"+
				"if(typeof("+curObj+")!='undefined')\n"+
				"{\n"+
				"\tvar arrObj=new java.util.HashMap();\n"+
				"\tfor(f in "+curObj+")\n"+
	            "\t\tarrObj.put(f, String("+curObj+"[f]));\n"+ 
	            "\tarrObj;\n"+
				"}\n"+
				"}\n"+
				"catch(ex){}";
			return sEval;
		}
		
		return "";
	}
	
	/**
	 * Finds the object and partial member before the caret, plus the context script needed to
	 * define that object. Example: with "var a=new X();\r\na.fo" and the caret at the end (20),
	 * the word starts at 16 and curObj becomes "a" with curFld "fo". The context becomes "var
	 * a=new X();" and iStartFld ends at 18.
	 */
	private String parseSrc()
	{
		try 
		{
			curFld="";
			curObj="";
			String curSrc=txtSrc.getText();
			String delim=txtSrc.getLineDelimiter();
			int caretPos=txtSrc.getCaretOffset();
			int caretLine=txtSrc.getLineAtOffset(txtSrc.getCaretOffset());
			if(caretPos>0)
				curSrc=curSrc.substring(0, caretPos);
			// The word starts no earlier than the current line, taking whichever of the platform
			// delimiter or a bare "\n" comes later.
			iStartFld=curSrc.lastIndexOf(delim);
			
			if(iStartFld==-1)
				iStartFld=0;
			else
				iStartFld+=delim.length();
			if(curSrc.lastIndexOf("\n")>iStartFld)
				iStartFld=curSrc.lastIndexOf("\n")+1;
			// Scans back from the caret for a space or "=" within the line; the word starts just
			// after it. The condition i>1 means offset 0 is never tested.
			for(int i=caretPos-1;(i>1)&&(iStartFld<=0||i>iStartFld);i--)
			{
				if((curSrc.charAt(i-1)==' ')||(curSrc.charAt(i-1)=='='))
				{
					iStartFld=i;
					break;
				}
			}
			
			if(iStartFld<caretPos)
				curFld=curSrc.substring(iStartFld, caretPos);
			int iSpace=curFld.indexOf(" ");
			if(iSpace!=-1)
			{
				
				int iNew=curFld.indexOf("new");
				if(iNew<iSpace)
					iSpace=iNew;
				
				if((iSpace+1)<curFld.length())
				{
					curFld=curFld.substring(iSpace+1);
					iStartFld+=iSpace+1;
				}
					
			}
			curFld=curFld.trim();
			int iPoint=curFld.indexOf(".");
			
			if(iStartFld<0)
				iStartFld=0;
			// At the very start of the text with no dot, the global object is completed with no
			// context script.
			if((iStartFld==0) && (iPoint==-1))
			{
				curObj="this";
				return "";
			}
			// The object is the text before the first dot, and the member is the text after it; a
			// trailing dot leaves the member empty, listing every member.
			if(!curFld.equals("") && (iPoint!=-1)&&(iPoint<curFld.length()))
			{
				curObj=curFld.substring(0,iPoint);
				if((iPoint+1)<curFld.length())
					curFld=curFld.substring(iPoint+1, curFld.length());
				else
					curFld="";
			}
			// A quote in the object part means a string literal, so completion is abandoned.
			if(curObj.indexOf("\"")!=-1)				
			{
				curFld="";
				curObj="";
				return "";
			}
			
			// The context is the text before the word, cut back to the end of the last complete
			// line; on the first line there is no context.
			curSrc=curSrc.substring(0, iStartFld);
			if(caretLine==0)
				curSrc="";
			else
				curSrc=curSrc.substring(0,curSrc.lastIndexOf(delim)+delim.length());
			if(curSrc.length()==1)
				curSrc="";
			curObj=curObj.trim();
			//---- keep only lines with the object
			if(curSrc.indexOf(delim)!=-1)
			{
				String arrLine[]=curSrc.split(delim);
				curSrc="";
				for(int i=0;i<arrLine.length;i++)
				{
					String str=arrLine[i];
					//---- Add all lines with "include"
					if(str.indexOf("include")!=-1)
						curSrc+=str+delim;
					if((!curObj.equals(""))&&(str.startsWith(curObj)||
							(str.indexOf(" "+curObj)!=-1)||
							(str.replace(" ", "").indexOf(curObj+"=")!=-1)))
					{
						curSrc+= str+delim;
						break;						
					}						
				}
			}
			
			curSrc=curSrc.trim();
			curFld=curFld.trim();
			// Moves the replacement start past "obj.", so choosing a member keeps the object
			// prefix.
			if(!curObj.equals(""))
				iStartFld+=curObj.length()+1;
			if(curObj.equals(""))
				curObj="this";
			return curSrc;
		} catch (Exception e) {
			curFld="";
			curObj="";
			return "";
		}
	}
	
	/**
	 * Refills the popup and, when it has entries, shows it and runs a nested event loop until it
	 * is disposed. Calls made from key handlers while it is open nest further loops, which all
	 * unwind once the popup closes.
	 */
	private void showObjList()
	{
		caretOffset=txtSrc.getCaretOffset();
		if(shell==null||shell.isDisposed())
			createObjShell();	
		if(fillObjList())
		{	
			shell.open();
			shell.setActive();
			list.setSelection(0);
			// Focus returns to the editor, so typing continues there while the popup stays
			// visible.
			txtSrc.getShell().setActive();
			txtSrc.setFocus();
			Display display = txtSrc.getShell().getDisplay();
		     while (!shell.isDisposed()) {
		          if (!display.readAndDispatch())
		        	  display.sleep();
		     }
		}
		else
		{
			if(shell!=null||!shell.isDisposed())
				shell.close();
		}
	}
	
	/**
	 * Inserts the command bound to the pressed modifier and key, and returns true to consume the
	 * event. Unmodified keys and unbound combinations return false.
	 */
	private boolean hotKeyPressed(KeyEvent e)
	{
		try 
		{
			if(e.stateMask==0)
				return false;
			String sKod= Integer.valueOf(e.keyCode).toString();
			String sMask=Integer.valueOf(e.stateMask).toString();
			sKod=sMask+"_"+sKod;			
			//---- Add Command
			if(keyMap.get(sKod)==null)
				return false;
			String sCommand=keyMap.get(sKod).command;
			if((sCommand==null)||(sCommand.equals("")))
				return false;
			//-----------------
			saveSrc();				
			int  offset=txtSrc.getCaretOffset();
			txtSrc.insert(sCommand);			
			//-----------------
			if(sCommand.indexOf("(\"\")")!=-1)
				txtSrc.setCaretOffset(offset+sCommand.indexOf("(")+2);
			else if(sCommand.indexOf("(")!=-1&&sCommand.indexOf("(")<sCommand.indexOf(")")-1)
				txtSrc.setSelection(offset+sCommand.indexOf("(")+1, offset+sCommand.lastIndexOf(")"));
			else
				txtSrc.setCaretOffset(offset+sCommand.length());
			return true;
		} catch (Exception e2) 
		{
			return false;
		}
	}
	
	/**
	 * Opens a modal dialog for managing commands. Table edits and additions change vecCommands and
	 * keyMap immediately; Save writes them to XML, and Cancel reloads from XML, dropping unsaved
	 * changes.
	 */
	private void showCommandsList()
	{
		GridLayout gl=new GridLayout(3, false);		
		gl.horizontalSpacing=2;
		gl.verticalSpacing=0;
		gl.marginWidth=0;
		gl.marginHeight=0;
		
		// This local shell and the table below shadow the popup fields, so the completion popup is
		// not affected.
		Shell shell = new Shell(parent.getShell(), SWT.TITLE | SWT.CLOSE | SWT.BORDER | SWT.RESIZE | SWT.APPLICATION_MODAL);
		shell.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.MYCOMMANDS"))); //$NON-NLS-1$
		Image img=DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/modal.gif"); //$NON-NLS-1$
		shell.setImage(img);
		shell.setSize(470, 400);
		shell.setLayout(gl);
		
		GridData gd=new GridData();
		gd.horizontalAlignment=SWT.FILL;
		gd.verticalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace=true;
		gd.grabExcessVerticalSpace=true;
		gd.horizontalSpan=3;
		final Table list=new Table(shell, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		list.setHeaderVisible(true);
		list.setLinesVisible(true);		
		list.setLayoutData(gd);
		list.addMouseListener( new MouseAdapter()
		{
			public void mouseDoubleClick(MouseEvent e)
			{				
				TableItem item=list.getSelection()[0];
				insertSrcCommand(item.getText());				
				shell.close();
			}
			
			public void mouseDown(MouseEvent e)
			{				
				super.mouseDown(e);				
			}
			
		});
		
		list.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if((e.keyCode==SWT.F4)&&(list.getSelectionCount()<=0))
					return;
				// Delete removes the command and its hotkey from memory and the row from the
				// table, then selects the row above or the first row.
				if(e.keyCode ==SWT.DEL)
				{
					if(list.getSelectionCount()<=0)
						return;
					String sCommand=list.getSelection()[0].getText(0);
					removeCommand(sCommand);
					int index=list.getSelectionIndex();
					list.remove(index);
					if(index>0)
						index--;
					list.setSelection(index);
				}
				if(e.character=='\r')
				{	TableItem item=list.getSelection()[0];
					insertSrcCommand(item.getText());
					shell.close();
				}
			}
		});
		
		gd=new GridData();
		gd.horizontalIndent=7;
		gd.verticalIndent=5;		
		Label commandLabel=new Label(shell, SWT.NONE);
		commandLabel.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.NEWCOMMAND"))); //$NON-NLS-1$
		commandLabel.setLayoutData(gd);
		
		gd=new GridData();
		gd.verticalIndent=5;
		gd.horizontalSpan=2;
		Label keyLabel=new Label(shell, SWT.NONE);
		keyLabel.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.HOTKEY"))); //$NON-NLS-1$
		keyLabel.setLayoutData(gd);
		
		gd=new GridData();
		gd.horizontalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace=true;
		final Text commandText=new Text(shell, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		commandText.setLayoutData(gd);
		
		gd=new GridData();
		gd.widthHint=90;
		final Text keyText=new Text(shell, SWT.BORDER);
		keyText.setLayoutData(gd);
		keyText.addKeyListener(new KeyListener()
		{
			// Builds a hotkey from modifier presses. Pressing Ctrl writes "ctrl + " and stores its
			// code as the mask. The next key held with a modifier then becomes "mask_keyCode", for
			// example "ctrl + k". A combination already in keyMap is refused, leaving no code, and
			// every other key is blocked.
			public void keyPressed(KeyEvent e) 
			{
				if(e.keyCode==SWT.CTRL)
				{
					sKeyCod= "";
					keyText.setText("");
					keyText.insert("ctrl + ");
					sKeyMask=Integer.valueOf(e.keyCode).toString();
				}
				else if(e.keyCode==SWT.ALT)
				{
					sKeyCod= "";
					keyText.setText("");
					if(e.stateMask==SWT.CTRL)
					{
						keyText.insert("ctrl + alt + ");	
						sKeyMask=Integer.valueOf(e.stateMask).toString();
					}
					else
					{
						keyText.insert("alt + ");
						sKeyMask=Integer.valueOf(e.keyCode).toString();
					}						
				}
				else if((e.keyCode==SWT.SHIFT)&&(e.stateMask!=0))
				{
					sKeyCod= "";
					keyText.setText("");
					if(e.stateMask==SWT.CTRL)
					{
						keyText.insert("ctrl + shift + ");
						sKeyMask=Integer.valueOf(e.stateMask).toString();
					}
					else if(e.stateMask==SWT.ALT)
					{
						keyText.insert("alt + shift + ");
						sKeyMask=Integer.valueOf(e.stateMask).toString();
					}
					else
					{
						e.doit=false; 
						return;
					}
				}
				else if((e.keyCode==SWT.DEL)||(e.character==SWT.BS))
				{
					keyText.setText("");
					sKeyMask="";
					sKeyCod="";
				}
				else if((e.stateMask!=0)&&(sKeyCod.equals("")))
				{
					sKeyMask=Integer.valueOf(e.stateMask).toString();
					String newKod=sKeyMask+"_"+Integer.valueOf(e.keyCode).toString();
					if(keyMap.get(newKod)==null)
					{
						keyText.insert(Character.valueOf((char)e.keyCode).toString());
						sKeyCod=newKod;
					}
					e.doit=false; 
					return;
				}
				else if(e.character=='\r')
				{
					insertNewCommand(list, commandText, keyText);
					e.doit=false;
					return;
				}
				else
					e.doit=false; 
			}
			
			public void keyReleased(KeyEvent e) {
			}
		});
		
		commandText.addKeyListener(new KeyListener()
		{
			public void keyReleased(KeyEvent e)
			{
				
			}
			
			public void keyPressed(KeyEvent e)
			{
				// In the command field, Enter moves on to the hotkey field and Ctrl+Enter adds the
				// entry at once; both suppress the newline.
				if(e.character=='\r')
				{
					if(e.stateMask==SWT.CTRL)	
						insertNewCommand(list, commandText, keyText);
					else
						keyText.setFocus();
					e.doit=false;
				}
			}
		});		
		
		//-- List Buttons
		
		ToolBar toolBarEdit = new ToolBar(shell,SWT.FILL);		
		final ToolItem btnAdd= new ToolItem(toolBarEdit, SWT.PUSH);
		btnAdd.setImage(DebetApp.getImage(DebetApp.getAppPlugLoc()+"icons/enter.gif"));
		btnAdd.setToolTipText(DebetApp.UR(Messages.getString("JSConsoleCtrl.ADD"))+" [Enter]");
		btnAdd.addSelectionListener( new SelectionAdapter()
		{			
			public void widgetSelected(SelectionEvent e)
			{
				insertNewCommand(list, commandText, keyText);
			}
		});		
		//-- Ok-Cancel buttons		
		gd=new GridData();
		gd.horizontalAlignment=SWT.END;
		gd.grabExcessHorizontalSpace=true;
		gd.horizontalSpan=3;
		gl=new GridLayout(3, false);		
		gl.horizontalSpacing=5;
		gl.verticalSpacing=10;
		gl.marginWidth=5;
		gl.marginHeight=10;
		Composite comp=new Composite(shell, SWT.NONE);
		comp.setLayoutData(gd);
		comp.setLayout(gl);
		
		gd=new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gd.horizontalAlignment=SWT.END;
		gd.widthHint=90;		
		
		// Save inserts any typed command into the editor, adds it to the list and writes all
		// commands to XML before closing.
		Button btnSave=new Button(comp, SWT.PUSH);
		btnSave.setLayoutData(gd);
		btnSave.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.SAVE"))); //$NON-NLS-1$
		btnSave.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				String newCommand=commandText.getText().trim();
				if(!newCommand.equals(""))
					insertSrcCommand(newCommand);
				insertNewCommand(list, commandText, keyText);
				saveCommands();
				shell.close();
			}
		});
		
		Button btnCancel=new Button(comp, SWT.PUSH);
		btnCancel.setLayoutData(gd);
		btnCancel.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.CANCEL"))); //$NON-NLS-1$
		btnCancel.addSelectionListener(new SelectionAdapter()
		{
			// Cancel discards in-memory changes made in the dialog by reloading the list from the
			// XML file.
			public void widgetSelected(SelectionEvent e)
			{
				shell.close();
				loadCommands();
			}
		});
		
		//-------- Create Columns -----------------------------------------------------
		TableColumn col=new TableColumn(list, SWT.LEFT);
		col.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.COMMAND"))); //$NON-NLS-1$
		col.setWidth(330);
		col.setMoveable(false);
		col.setResizable(true);
		
		col=new TableColumn(list, SWT.RESIZE);
		col.setText(DebetApp.UR(Messages.getString("JSConsoleCtrl.HOTKEY"))); //$NON-NLS-1$
		col.setWidth(100);
		col.setMoveable(false);
		col.setResizable(true);
		
		// Each command is shown with its hotkey text, "_" displayed as " + ".
		for(int i=0;i<vecCommands.size();i++)
		{
			String sCommand=vecCommands.get(i);
			String sHotKey="";
			HotKey oKey=getHotKey(sCommand);
			if(oKey!=null)
			{
				sHotKey=oKey.txt;
				sHotKey=sHotKey.replace("_", " + ");
			}
			TableItem item=new TableItem(list, SWT.NONE);			
			item.setText(new String[] { sCommand, sHotKey } );
		}
		
		shell.open();
	}
	
	/**
	 * Snapshots the text, then inserts the command at the caret and places the caret as
	 * hotKeyPressed does: between empty quotes, selecting non-empty arguments, or after the
	 * command.
	 */
	private void insertSrcCommand(String sCommand)
	{
		try 
		{
			//----- Insert Command            		      				   						
			saveSrc();
			int  offset=txtSrc.getCaretOffset();
			txtSrc.insert(sCommand);
			if(sCommand.indexOf("(\"\")")!=-1)
				txtSrc.setCaretOffset(offset+sCommand.indexOf("(")+2);
			else if(sCommand.indexOf("(")!=-1&&sCommand.indexOf("(")<sCommand.indexOf(")")-1)
				txtSrc.setSelection(offset+sCommand.indexOf("(")+1, offset+sCommand.lastIndexOf(")"));
			else
				txtSrc.setCaretOffset(offset+sCommand.length());
		} 
		catch (Exception e2) {
		}
	}
	
	/**
	 * Adds the typed command to the table and memory; the hotkey text is kept only when a code was
	 * captured. It then resets the fields and the capture state for the next entry.
	 */
	private void insertNewCommand(Table list, Text commandText,Text keyText)
	{
		String sCommand=commandText.getText();
		if((sCommand==null)||(sCommand.trim().equals("")))
			return;
		String sHotKey=keyText.getText();
		if(sKeyCod.equals(""))
			sHotKey="";
		TableItem item=new TableItem(list, SWT.NONE);
		item.setText(new String[]{sCommand, sHotKey});
		list.redraw();
		addCommand(sCommand, sKeyCod, sHotKey);
		commandText.setText("");
		commandText.setFocus();
		keyText.setText("");
		sKeyMask="";
		sKeyCod="";		
	}
	
	/**
	 * Linear search for a hotkey bound to the command. If several codes point to the same command,
	 * HashMap order decides which one is returned.
	 */
	private HotKey getHotKey(String sCommand)
	{
		if((sCommand==null)||(sCommand.equals("")))
			return null;
		for(String key: keyMap.keySet())
		{
			if(sCommand.equals(keyMap.get(key).command))
				return keyMap.get(key);
		}		
		return null;
	}
	
	/**
	 * Rewrites only the first "commands" element, keeping other content under the root. Each
	 * command becomes a "command" element, with hotkey and keytxt attributes when bound.
	 */
	private void saveCommands()
	{
		File xmlFile=new File(sXmlFile);		
		Document doc=DebetApp.getDefault().createXmlDoc();
		Element root,com;
		if(xmlFile.exists())
		{
			doc=DebetApp.openXmlFile(sXmlFile);
			root=doc.getDocumentElement();
			if(root==null)
			{
				root=doc.createElement("console");
				doc.appendChild(root);
			}
			com=(Element)root.getElementsByTagName("commands").item(0);
			if(com!=null)
				root.removeChild(com);	
			com=doc.createElement("commands");
			root.appendChild(com);
		}
		else
		{
			root=doc.createElement("console");
			doc.appendChild(root);
			com=doc.createElement("commands");
			root.appendChild(com);
		}
		
		for(int i=0;i<vecCommands.size();i++)
		{
			String sCommand=vecCommands.get(i);
			Element eCom=doc.createElement("command");
			eCom.setTextContent(sCommand);		
			HotKey oKey=getHotKey(sCommand);
			if(oKey!=null)
			{
				eCom.setAttribute("hotkey", oKey.cod);
				eCom.setAttribute("keytxt", oKey.txt);
			}
			com.appendChild(eCom);
		}	
		DebetApp.saveXml(doc, sXmlFile);
	}
	
	/**
	 * Appends one command, with no hotkey, to the file and then to memory. The file can then hold
	 * the same command twice, but loading removes duplicates through addCommand.
	 */
	private void saveCommand(String sCommand)
	{
		try 
		{
			File xmlFile=new File(sXmlFile);
			if(xmlFile.exists())
			{
				Document doc=DebetApp.openXmlFile(sXmlFile);
				Element root=doc.getDocumentElement();
				if(root==null)
				{
					root=doc.createElement("console");
					doc.appendChild(root);
				}
				Element com=(Element)root.getElementsByTagName("commands").item(0);
				if(com==null)
				{
					com=doc.createElement("commands");
					root.appendChild(com);
				}
				Element eCom=doc.createElement("command");
				eCom.setTextContent(sCommand);
				com.appendChild(eCom);
				DebetApp.saveXml(doc, sXmlFile);
			}
			else
			{
				Document doc=DebetApp.getDefault().createXmlDoc();
				Element root=doc.createElement("console");
				doc.appendChild(root);
				Element com=doc.createElement("commands");
				root.appendChild(com);
				Element eCom=doc.createElement("command");
				eCom.setTextContent(sCommand);		
				com.appendChild(eCom);
				DebetApp.saveXml(doc, sXmlFile);				
			}
			addCommand(sCommand);
		} catch (Exception e) {
		}
	}
	
	private void addCommand(String sCommand)
	{
		addCommand(sCommand, "", "");
	}
	
	/**
	 * A non-empty code creates or replaces the keyMap entry, so binding a code that is already in
	 * use moves it to the new command.
	 */
	private void addCommand(String sCommand,  String sKeyCod, String sKeyTxt)
	{
		if(!vecCommands.contains(sCommand))
			vecCommands.add(sCommand);
		if((sKeyCod!=null)&&(!sKeyCod.equals("")))
		{
			HotKey oKey=new HotKey();
			oKey.cod=sKeyCod;
			oKey.txt=sKeyTxt;
			oKey.command=sCommand;
			keyMap.put(sKeyCod, oKey);			
		}
	}
	
	private void removeCommand(String sCommand)
	{
		String sKey="";
		HotKey oKey=getHotKey(sCommand);
		if(oKey!=null)
			sKey=oKey.cod;
		removeCommand(sCommand, sKey);
	}
	
	/**
	 * Removes the command and its key code; an empty code removes only a binding stored under "",
	 * if one exists.
	 */
	private void removeCommand(String sCommand,  String sKeyCod)
	{
		vecCommands.remove(sCommand);
		keyMap.remove(sKeyCod);		
	}
	
	/**
	 * Clears only the in-memory lists; the XML file stays as it is.
	 */
	private void clearCommands()
	{
		vecCommands.clear();
		keyMap.clear();
	}
	
	/**
	 * Links a hotkey code in "stateMask_keyCode" form, its display text and the command it
	 * inserts.
	 */
	class HotKey
	{
		String cod="";
		String txt="";
		String command="";
	}
}
