/*
 * Shows a modal SWT dialog that scripts use to ask the user for input values. The constructor
 * loads two scripts into the task, registers the form with them as FORM, and builds a shell with a
 * two-column parameter area and a row of OK and Cancel buttons. Callers add controls through
 * addObj and addPanel, which hand off to the inner manager. The manager creates widgets through
 * DpDialogBuilder and records each input control, its type and a snapshot of its value, keyed by
 * ID. show() runs a local event loop until the shell is disposed. OK asks the script object dpAsk
 * to validate, then copies every control's current value into the value map.
 */
package org.ixvefen.DebetApp.custom;

import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpControls.DpCheck;
import org.ixvefen.DebetApp.DpControls.DpCombo;
import org.ixvefen.DebetApp.DpControls.DpTextEx;
import org.ixvefen.DebetApp.DpControls.IDpInputControl;
import org.ixvefen.DebetApp.DpDialogBuilder;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Form for query input values.
 */
public class DpAskForm {
    
	/**
	 * Default caption, kept when the constructor gets a null title; otherwise replaced by the
	 * title passed through DebetApp.UR.
	 */
	private String title = "DpAskForm";
    /**
     * Result of show(): set true only by OK after validation, false by Cancel, and left false if
     * the shell is closed any other way, such as by the title-bar close button.
     */
    private boolean ret = false;

    Shell parentShell = null;
    Shell shell = null;
    DpTask task = null;
    DpAskManagerObj manObj = null;
    /**
     * The two-column area that addObj fills; created in createShell, so it is null until the
     * constructor finishes.
     */
    Composite composite = null;
    
    /**
     * Builds every widget and keeps its own control map, which getControls reads.
     */
    DpDialogBuilder dlgBuilder;
     
    public DpAskForm(Shell shell, DpTask task, String sTitle) {
        super();
        parentShell = shell;
        this.task = task;
        manObj = new DpAskManagerObj();
        dlgBuilder = new DpDialogBuilder(this.task);
        
		// Scripts are included before this form is exposed to them as FORM and before the shell
		// exists.
		task.include("sys/main.js");
		task.include("objects/DpAsk.js");
        task.AddObject("FORM", this);
        
        if (sTitle != null)
        	this.title = DebetApp.UR(sTitle);
        
        // Must run last, because it reads title and parentShell set above; setTitle depends on the
        // shell it creates.
        createShell();
    }
    
    public void setTitle(String sTitle) {
    	this.title = DebetApp.UR(sTitle);
    	this.shell.setText(this.title);
    }
    
    /**
     * Returns the builder's control-map keys, which can differ from the IDs kept by the manager.
     */
    public Object[] getControls() {
    	return this.dlgBuilder.getControlMap().keySet().toArray();
    }
    
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

    /**
     * Values are snapshots taken when a control was added, on setValue, or on the last successful
     * OK, not live widget contents.
     */
    public java.util.HashMap<String, Object> getMapValue() {
        return manObj.getMapValue();
    }
    /**
     * Index follows the order in which input controls were added; labels are not counted, and an
     * index out of range makes Vector.get throw.
     */
    public Object getObj(int id) {
        return manObj.getVectorObject().get(id);
    }
    public Object getObj(String sID) {
        return manObj.getMapObject().get(sID);
    }
    public Object getValue(String sID) {
        return manObj.getMapValue().get(sID);
    }
    /**
     * Ignored for IDs that were never added.
     */
    public void setValue(String sID, Object value) {
        manObj.setObjValue(sID, value);
    }
    /**
     * Returns the type string exactly as the caller passed it, not the normalised code.
     */
    public String getType(String sID) {
        return manObj.getMapSTypeObject().get(sID);
    }
    public void setValid(IDpInputControl oCtrl, Object obj, String sFunc) {
    	this.task.setValid(oCtrl, obj, sFunc);
    }
    
    /**
     * Controls go into the two-column main area, so consecutive calls fill two cells per row.
     */
    public Object addObj(String sID, String sType, String sText, int width) {
        return manObj.addObj(composite, sID, sType, sText, width);
    }

    /**
     * A caption label takes one cell and the panel the next, so the panel sits beside its caption;
     * the empty ID keeps the label out of the maps.
     */
    public Object addPanel(String sText, int column) {
        addObj("", "label", sText, 0);
        return manObj.createDpAskPanel(composite, column);
    }

    /**
     * Centres on the whole display, not on the parent shell: for a 1920x1080 display and a 400x300
     * shell, x = 760 and y = 390.
     */
    private void setBounds() {
        Rectangle shRect = shell.getBounds();
        Rectangle dispRect = shell.getDisplay().getBounds();
        shell.setBounds((dispRect.width - shRect.width) / 2,
                (dispRect.height - shRect.height) / 2, shRect.width, shRect.height);
    }
    
	public boolean show() {
        // Packing must come before setBounds, because centring uses the packed size.
        shell.pack();
        setBounds();
        shell.setVisible(true);

        boolean bRet = false;
		while (!shell.isDisposed()) {
            try {
                // Re-activates the dialog on every pass, which keeps it in front while the loop
                // runs.
                shell.setActive();
                bRet = shell.getDisplay().readAndDispatch();
            } catch (Exception e) {
                // Exceptions from event dispatch are only printed; the loop goes on until the
                // shell is disposed.
                System.err.println(e.getMessage());
            }
			// Sleeps only when no event was dispatched, so the loop does not spin.
			if (!bRet) {
				shell.getDisplay().sleep();
			}
		}
		
		return this.ret;
	}

    
    private void createShell() {
    	this.shell = new Shell(parentShell, SWT.DIALOG_TRIM);
        shell.setLayout(new GridLayout(1,false));
    	shell.setText(title);
    	
    	composite = new Composite(shell, SWT.NONE);
    	GridData gdComposite = new GridData(SWT.FILL, SWT.FILL, true, true);
    	composite.setLayoutData(gdComposite);
    	// Two columns hold everything added directly to the form.
    	GridLayout glParams = new GridLayout(2, false);
        composite.setLayout(glParams); 
    	    	
        Composite cmpButtons = new Composite(shell, SWT.NONE);
        GridData gdButtons = new GridData(SWT.FILL, SWT.FILL, true, true);
        cmpButtons.setLayoutData(gdButtons);
        addButtons(cmpButtons);
    	
    }
    private void addButtons(Composite cmp) {
        GridLayout glButtons = new GridLayout(3, false);
        cmp.setLayout(glButtons);

        // The OK cell grabs extra horizontal space and aligns to its end, which pushes both
        // buttons to the right.
        GridData gdBtn = new GridData(SWT.END, SWT.CENTER, true, true);
        gdBtn.widthHint = 80;
        Button btnOk = new Button(cmp, SWT.PUSH);
        btnOk.setText(DebetApp.UR(Messages.getString("DpAskForm.YES")));
        btnOk.setLayoutData(gdBtn);
        btnOk.addSelectionListener(new SelectionAdapter() {
			/* (non-Javadoc)
			 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// The validation hook is optional: validateAll is called with this form, and only
				// a Boolean false keeps the dialog open; any other result, including null, goes
				// on.
				Object dpAsk = task.getScriptEngine().eval("dpAsk"); //$NON-NLS-1$
				if (task.getScriptEngine().hasFunction(dpAsk, "validateAll")) { //$NON-NLS-1$
					Object bRet = task.getScriptEngine().callObjectMethod(dpAsk, "validateAll", new Object[] { DpAskForm.this }); //$NON-NLS-1$
					if (bRet instanceof Boolean) {
						if (!((Boolean) bRet).booleanValue()) {
							return;
						}
					}
				}
				
				// update map.
				for (String key : manObj.getMapObject().keySet()) {
					manObj.getMapValue().put(key, manObj.getObjValue(key));
				}
				
			     // ret is set before close; closing disposes the shell, which ends the loop in
			     // show().
			     ret = true;
			     shell.close();
			}
		});
        
        gdBtn = new GridData(SWT.END, SWT.CENTER, false, true);
        gdBtn.widthHint = 80;
        Button btnCncl = new Button(cmp, SWT.PUSH);
        btnCncl.setText(DebetApp.UR(Messages.getString("DpAskForm.CANCEL"))); //$NON-NLS-1$
        btnCncl.setLayoutData(gdBtn);
        btnCncl.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
			     // Cancel does not copy values, so getValue still returns the earlier snapshots.
			     ret = false;
			     shell.close();
			}
		});
        
    }
    
    /**
     * Returns JavaScript object dpAsk.
     * 
     * @return the scriptAsk
     */
    public Object getScriptAsk() {
    	// Hands the script object a reference to this form when it defines setJavaDpAsk, then
    	// returns it either way.
    	Object ogetScriptAsk = task.getScriptEngine().eval("dpAsk"); //$NON-NLS-1$
        if (task.getScriptEngine().hasFunction(ogetScriptAsk, "setJavaDpAsk")) //$NON-NLS-1$
        	task.getScriptEngine().callObjectMethod(ogetScriptAsk, "setJavaDpAsk", new Object[] { this }); //$NON-NLS-1$
    	return ogetScriptAsk;
    }

    /**
     * Nested grid placed in one cell of the form, with zero margins so its controls line up with
     * the surrounding cells.
     */
    public class DpAskPanel extends Composite {
        private int column = 2;
        private int useColumn = 0;

        public DpAskPanel(Composite parent, int style, int column) {
            super(parent, style);
            this.column = column;
            
            GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
            setLayoutData(gd);

            GridLayout gl = new GridLayout(this.column, false);
            gl.marginHeight = 0;
            gl.marginWidth = 0;
            setLayout(gl);
        }
        public Object addObj(String sID, String sType, String sText, int width) {
            // Accepts at most column controls, labels included: with column 2, the third call
            // returns null and adds nothing.
            if (useColumn >= column)
                return null;
            useColumn++;
            return manObj.addObj(this, sID, sType, sText, width);
        }
    }

    private class DpAskManagerObj {
        /**
         * Numeric type codes. EMPTY marks an unrecognised name. addObj has no case for PANEL, so
         * it returns null for it just as for EMPTY; panels come from createDpAskPanel.
         */
        private final int EMPTY = 1000;
        private final int STRING = 100;
        private final int INT = 101;
        private final int FLOAT = 102;
        private final int DATE = 103;
        private final int BOOLEAN = 104;
        private final int LABEL = 110;
        private final int PANEL = 111;
        private final int COMBO = 112;
        private final int COMBOEDIT = 113;

        /**
         * Parallel collections kept by addObj; a repeated ID overwrites the map entries, but the
         * vector keeps both controls.
         */
        Vector<Object> vectObj = null;
        HashMap<String, Object> mapObj = null;
        HashMap<String, String> mapsTypeObj = null;
        HashMap<String, Integer> mapiTypeObj = null;
        HashMap<String, Object> mapValue = null;
        
        public DpAskManagerObj() {
            mapObj = new HashMap<String, Object>();
            mapsTypeObj = new HashMap<String, String>();
            mapiTypeObj = new HashMap<String, Integer>();
            mapValue = new HashMap<String, Object>();
            vectObj = new Vector<Object>();
        }
        protected Vector<Object> getVectorObject() {
            return vectObj;
        }
        protected HashMap<String, Object> getMapObject() {
            return mapObj;
        }
        protected HashMap<String, String> getMapSTypeObject() {
            return mapsTypeObj;
        }
        protected HashMap<String, Integer> getMapITypeObject() {
            return mapiTypeObj;
        }
        protected HashMap<String, Object> getMapValue() {
            return mapValue;
        }

        /**
         * 
         * @param composite
         * @param sID
         * @param sType - string, int, combo, ...
         * @param sText
         */
        public Object addObj(Composite composite, String sID, String sType, String sText, int width) {
            Object obj = null;
            int iType = getIdType(sType);
            
            // Create
            switch (iType) {
            case STRING:
            case INT:
            case FLOAT:
                // Text, integer and float inputs share one text widget and differ only by the mask
                // set below.
                DpTextEx text = this.createDpTextEx(composite, sID, sText, width);
                switch (iType) {
                case STRING:
                    text.setMask("&&&&&&&&&&&&&&&&&&&&&&&&&");//$NON-NLS-1$
                    break;
                case INT:
                    text.setMask("#######");//$NON-NLS-1$
                    break;
                case FLOAT:
                    text.setMask("#####.##");//$NON-NLS-1$
                    break;
                }
                obj = text;
                break;
            case DATE:
                obj = this.createDpDate(composite, sID, sText);
                break;
            case BOOLEAN:
                obj = createDpCheck(composite, sID, sText);
                break;
            case LABEL:
                obj = createDpLabel(composite, sText);
                break;
            case COMBO:
                obj = createDpCombo(composite, sID, sText);
                break;
            case COMBOEDIT:
                obj = createDpComboEditable(composite, sID, sText);
                break;

            default:
            }

            // Only input types.
            if (obj != null && iType != LABEL) {
                this.vectObj.add(obj);
                this.mapObj.put(sID, obj);
                this.mapsTypeObj.put(sID, sType);
                this.mapiTypeObj.put(sID, iType);
                this.mapValue.put(sID, getObjValue(sID));        		
            }
            return obj;
        }

        /**
         * Returns null for unknown IDs and for controls that do not implement IDpInputControl.
         */
        private Object getObjValue(String sID) {
            Object obj = this.mapObj.get(sID);
            if (obj != null) {
                if (obj instanceof IDpInputControl) {
                	return ((IDpInputControl)obj).getValue();
                }
            }
            return null;
        }
        private void setObjValue(String sID, Object value) {
            Object obj = this.mapObj.get(sID);
            if (obj != null) {
                // The map is updated even when the control cannot take the value, so getValue
                // reflects the request.
                this.mapValue.put(sID, value);
                if (obj instanceof IDpInputControl) {
                	((IDpInputControl)obj).setValue(value);
                }
            }
        }
        /**
         * Case-insensitive aliases such as str, integer and bool; a null sType throws
         * NullPointerException.
         */
        private int getIdType(String sType) {
            if (sType.equalsIgnoreCase("string") || sType.equalsIgnoreCase("str"))
                return STRING;
            else if (sType.equalsIgnoreCase("int") || sType.equalsIgnoreCase("integer"))
                return INT;
            else if (sType.equalsIgnoreCase("float"))
                return FLOAT;
            else if (sType.equalsIgnoreCase("date"))
                return DATE;
            else if (sType.equalsIgnoreCase("boolean") || sType.equalsIgnoreCase("bool"))
                return BOOLEAN;
            else if (sType.equalsIgnoreCase("label"))
                return LABEL;
            else if (sType.equalsIgnoreCase("panel"))
                return PANEL;
            else if (sType.equalsIgnoreCase("combo"))
                return COMBO;
            else if (sType.equalsIgnoreCase("comboedit"))
                return COMBOEDIT;
            else
                return EMPTY;
        }
        

        private DpTextEx createDpTextEx(Composite composite, String sID, String sText, int width) {
            return DpAskForm.this.dlgBuilder.addTextField(composite, sID, sText, width);
        }
        
		private IDpInputControl createDpDate(Composite composite, String sID, String sText) {
            return DpAskForm.this.dlgBuilder.addDate(composite, sID, sText);
        }

        private DpCheck createDpCheck(Composite composite, String sID, String sText) {
            return DpAskForm.this.dlgBuilder.addCheckBox(composite, sID, sText);
        }

        private Label createDpLabel(Composite composite, String sText) {
            return DpAskForm.this.dlgBuilder.addLabel(composite, sText);
        }

        private DpCombo createDpCombo(Composite composite, String sID, String sText) {
            // Combos start with no items and width 100; the editable variant passes SWT.DROP_DOWN
            // as the extra style.
            return DpAskForm.this.dlgBuilder.addComboBox(composite, new String[0], new String[0], sText, 100, sID);
        }

        private DpCombo createDpComboEditable(Composite composite, String sID, String sText) {
            return DpAskForm.this.dlgBuilder.addComboBox(composite, new String[0], new String[0], sText, 100, sID, SWT.DROP_DOWN);
        }

        /**
         * Create Panel object.
         * 
         * @param composite
         * @param column
         * @return DpAskPanel
         */
        public DpAskPanel createDpAskPanel(Composite composite, int column) {
            return new DpAskPanel(composite, SWT.NONE, column);
        }
    }
}
