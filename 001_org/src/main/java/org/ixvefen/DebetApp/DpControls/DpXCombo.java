/*
 * Builds a compact picker control: a read-only bordered text field with optional left and right
 * arrow buttons, an optional stacked up and down pair, and a right-click pop-up menu filled from a
 * string array. The configuration setters must run before create(), which builds the widgets;
 * until then the text widget is null, so setText is ignored and getText returns null. Behaviour
 * comes from hook methods that return null here and are read once in create(). Every created
 * button and menu item also calls task.validate on this control. If the control is editable, F4
 * makes the text writable and passes keys and verify events to the IDpOnEdit hook, and losing
 * focus leaves edit mode and validates.
 */
package org.ixvefen.DebetApp.DpControls;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;

public class DpXCombo extends Composite implements IDpInputControl,IDpTableEditCtrl {
	private DpTask task = null;
	private String startValue="";
	private boolean useRLButton = true;
	private boolean useUDButton = true;
	private boolean useFreeMenu =false;
	private String[] aMenu=null;
	private Text text=null;

	private Button bLeft=null;
	private Button bRight=null;
	private Button bUp=null;
	private Button bDown=null;
	private Menu menu=null;
	private MenuItem mi=null;
	private SelectionListener leftButtonSL=null;
	private SelectionListener  rightButtonSL=null;
	private SelectionListener  upButtonSL=null;
	private SelectionListener  downButtonSL=null;
	private SelectionListener  menuItemSL=null;
	private IDpOnEdit iOnEdit = null;
	private Listener vListener = null;
	private KeyListener keyListener = null;
	
	private boolean editable = true;
	/**
	 * True only between an F4 press and the next focus loss.
	 */
	private boolean isEdited = false;
	private int textWidth=80;
	private boolean doValidate=true;
	private DpPopUp pop = null;
	
	public DpXCombo(Composite parent, int style, DpTask task) {
		super(parent, style);
		this.task = task;
	}
	/**
	 * Stores the value that create() writes into the text field; called after create() it also
	 * shows the value at once, since setText only acts once the text widget exists.
	 */
	public void setStartValue(String sValue) {
		this.startValue = sValue;
		setText(this.startValue);
	}
	public void setUseRLButton(boolean useRL) {
		this.useRLButton = useRL;
	}
	public void setUseUDButton(boolean useUD) {
		this.useUDButton = useUD;
	}
	public void setEditable(boolean isEditable) {
		this.editable = isEditable;
	}
	public boolean isEditable() {
		return this.editable;
	}	
	public void setText(String sText) {
		if (text != null) {
			text.setText(sText);
		}
	}
	public String getText() {
		if (text != null) {
			return this.text.getText();	
		} else return null;
	}
	
	public void setWidthText(int width) {
		this.textWidth = width;
	}
	
	public void addMenuValue(String[] sValues) {
		this.aMenu = sValues;
	}
	
	/**
	 * Adds one pop-up item per array entry, with each label passed through DebetApp.UR; a null
	 * array leaves the menu empty, so right-click then shows nothing. This runs only from
	 * create(), so addMenuValue must be called first.
	 */
	private void buildMenu() {
		if (this.aMenu == null) return;
		for (String value : aMenu) {
			mi = new MenuItem(menu, SWT.CASCADE);
			mi.setText(DebetApp.UR(value));
			if (menuItemSL != null) mi.addSelectionListener(menuItemSL);
			mi.addSelectionListener(getValidOnChange());
		}	
	}
	

	/**
	 * Turns an offset relative to the control's client-area origin into display coordinates; for
	 * example, a text origin at display (100, 200) with offsets -17 and 14 gives (83, 214).
	 */
	private Point getLocationPopMenu(Control parent, int x, int y) {
	   // Получим абсолютное расположение клиентской области контейнера.
		Point result =  parent.toDisplay(0, 0);
		result.y += y;
		result.x += x;
		return result;
	}

	public void setUseFreeMenu(boolean useFree) {
		this.useFreeMenu = useFree;
	}

	/**
	 * These hooks return null here; create() calls each one once and attaches any non-null result,
	 * so a subclass overrides them to give the buttons, menu items and edit mode their behaviour.
	 */
	public SelectionListener addLeftButtonSL() {
		return null;
	}
	public SelectionListener addRightButtonSL() {
		return null;
	}
	public SelectionListener addUpButtonSL() {
		return null;
	}
	public SelectionListener addDownButtonSL() {
		return null;
	}
	public SelectionListener addMenuItemSL() {
		return null;
	}
	public IDpOnEdit addOnEditListener() {
		return null;
	}
	
	private SelectionListener getValidOnChange() {
		return new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				task.validate(DpXCombo.this);
			}
		};
	}
	/**
	 * Sample text used only to size the field in create(); when it is empty, the fixed textWidth
	 * is used instead.
	 */
	String maxText = "";
	protected void setMaxText(String maxText) {
		this.maxText = maxText;
	}
	
	public void create() {
		leftButtonSL = addLeftButtonSL();
		rightButtonSL = addRightButtonSL();
		upButtonSL = addUpButtonSL();
		downButtonSL = addDownButtonSL();
		menuItemSL = addMenuItemSL();
		iOnEdit = addOnEditListener();
		RowLayout rl = new RowLayout(SWT.HORIZONTAL);
		rl.spacing = 0;
		rl.wrap = true;
		setLayout(rl);	
		RowData data;
		// One shared listener validates after any arrow button press; it is added after the hook
		// listener, so the hook runs first.
		SelectionListener sl = getValidOnChange();
		if (useRLButton) {
			bLeft = new Button(this, SWT.FLAT|SWT.ARROW | SWT.LEFT);
			data = new RowData(12, 20);
			bLeft.setLayoutData(data);
			if (leftButtonSL != null) bLeft.addSelectionListener(leftButtonSL);
			bLeft.addSelectionListener(sl);

		}
		// The menu belongs to the shell, not to this composite, and it must exist before buildMenu
		// adds items.
		menu = new Menu(getShell(), SWT.POP_UP);
		buildMenu();
		text = new Text(this,  SWT.BORDER);
		// Read-only by default; only the F4 edit mode below makes it writable.
		text.setEditable(false);
		// The sample is put in the field just to measure it; for example, a sample 120 pixels wide
		// sets textWidth to 120, and the start value replaces the sample further down.
		if (!maxText.equals("")) {
			text.setText(maxText);
			Point textSize = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);			
			textWidth = textSize.x;
		}
		// A width of zero or less falls back to 10 pixels.
		data = new RowData(textWidth>0?textWidth:10,SWT.DEFAULT);
		text.setLayoutData(data);
		text.addMouseListener(new MouseAdapter() {
			public void mouseDown(final MouseEvent e) {
				super.mouseDown(e);
				// Button 3 is the right mouse button, and an empty menu is never shown.
				if (e.button == 3) {
			        if (menu.getItems().length > 0) {
				        // Unless free placement is set, the menu is anchored just below and to the
				        // left of the field's origin; otherwise its location is left unchanged.
				        if (!useFreeMenu) {
				        	menu.setLocation(getLocationPopMenu(text,-17,14));
				        }
				        menu.setVisible(true);
			       }					
				}
			}
		});
		
		if (editable) {
			text.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					super.keyPressed(e);
					if (pop != null) pop.close();
					if (e.keyCode == SWT.F4) {
						// A repeated F4 during an edit session is ignored, so the edit listeners
						// are added only once per session.
						if (isEdited) return;
						isEdited = true;
						text.setEditable(isEdited);
						if (iOnEdit != null) {
							iOnEdit.EnterEdit(text);
							// The extra key and verify listeners are kept in fields so focusLost
							// can remove them; without an IDpOnEdit hook the field still becomes
							// writable, but nothing is forwarded.
							keyListener = new KeyAdapter() {
								@Override
								public void keyPressed(KeyEvent e) {
									if (iOnEdit != null) {
										iOnEdit.KeyListener(e);
									}
								}
							};
							text.addKeyListener(keyListener);
							vListener = new Listener() {
								@Override
								public void handleEvent(Event event) {
									if (pop != null) pop.close();
									if (isEdited && iOnEdit != null) iOnEdit.VerifyListener(event);
								}
							};
							text.addListener(SWT.Verify, vListener);
						}
					}
				}
			});
		}
		text.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // Leaving the field ends edit mode: the field turns read-only again, and the hook
                // gets ExitEdit before its listeners are detached.
                if (isEdited) {
                	isEdited = false;
                	text.setEditable(isEdited);
                	if (!isEdited && iOnEdit != null) {
                		iOnEdit.ExitEdit(text);
                	}
                	// Listeners exist only if edit mode was entered with an edit handler
                	if (vListener != null) text.removeListener(SWT.Verify, vListener);
                	if (keyListener != null) text.removeKeyListener(keyListener);
                }
                
                if (pop != null) pop.close();
				// doValidate is cleared during the call, so a focusLost raised while task.validate
				// runs does not validate again; calling setValidate(false) from outside turns off
				// this focus validation.
				if (task != null && doValidate) {
					doValidate = false;
					task.validate(DpXCombo.this);
					doValidate = true;
				}
           }
          });
		// Overwrites any sizing sample with the start value.
		text.setText(startValue);
		
		// The up and down arrows sit in a nested vertical row with no margins, so they stack
		// beside the text field.
		if (useUDButton) {
			Composite tyearBtnComp = new Composite(this, SWT.NONE);
			rl = new RowLayout();
			rl.type = SWT.VERTICAL;
			rl.spacing = 0;
			rl.marginLeft = 0;
			rl.marginRight = 0;
			rl.marginTop = 0;
			rl.marginBottom = 0;
			tyearBtnComp.setLayout(rl);

			bUp = new Button(tyearBtnComp, SWT.ARROW | SWT.UP | SWT.FLAT);
			data = new RowData(15, 10);
			bUp.setLayoutData(data);
			if (upButtonSL != null) bUp.addSelectionListener(upButtonSL);
			bUp.addSelectionListener(sl);
			
			bDown = new Button(tyearBtnComp, SWT.ARROW | SWT.DOWN | SWT.FLAT);
			data = new RowData(15, 10);
			bDown.setLayoutData(data);
			if (downButtonSL != null) bDown.addSelectionListener(downButtonSL);
			bDown.addSelectionListener(sl);
		}
		
		if (useRLButton) {
			bRight = new Button(this, SWT.ARROW | SWT.RIGHT | SWT.FLAT);
			data = new RowData(12, 20);
			bRight.setLayoutData(data);
			if (rightButtonSL != null) bRight.addSelectionListener(rightButtonSL);
			bRight.addSelectionListener(sl);
		}

		// Sizes the composite to its children once all of them have been added.
		pack();
	}
	
	
	@Override
	public void setValidate(boolean doValidate) {
		this.doValidate = doValidate;
		
	}
	@Override
	public void setMask(String sMask) {
	}

	@Override
	public String getMask() {
		return null;
	}

	/**
	 * Table editors and other callers get the inner text widget, not this composite.
	 */
	@Override
	public Control getCtrl() {
		return this.text;
	}

	@Override
	public void addModifyListener(ModifyListener newModifyListener) {
		text.addModifyListener(newModifyListener);
	}


	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public Object getObjValue() {
		return null;
	}

	@Override
	public String getStringValue() {
		// Requires create() to have run, since text is null before it.
		return text.getText();
	}


	@Override
	public void setValue(Object obj) {
		return;
	}

	@Override
	public void setLayoutData(GridData gd) {
		super.setLayoutData(gd);
	}

	/**
	 * The pop-up is created on first use and then reused; key presses, verify events and focus
	 * loss all close it.
	 */
	public void showMessage(String sText, int style) {
		if (pop == null) pop = new DpPopUp(text);
		pop.showPop(sText, style);
	}

	@Override
	public void showErr(String sText) {
		showMessage(sText, 2);
	}
}
