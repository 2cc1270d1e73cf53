/*
 * Builds a scrolled two-column form inside a DpParamCtrl's parameter area and fills it with input
 * controls chosen by a type keyword. Each control is created through a DpDialogBuilder that shares
 * this form's toolkit. Each non-null control is stored under its name in a map that callers read
 * back through getCtrlMap. Hyperlinks hand a group ID back to the owning DpParamCtrl through
 * setGroup, and separators span both columns.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;

import org.ixvefen.DebetApp.DpDialogBuilder;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public class DpParamList extends Composite {
	DpTask task = null;
	/**
	 * Keyed by control name, so a later addCtrl with the same name replaces the map entry,
	 * although both widgets stay on the form.
	 */
	HashMap<String,Object> ctrlMap = new HashMap<String,Object>();
	FormToolkit toolkit;
	Composite par;
	DpDialogBuilder dlgBuilder;
	/**
	 * Default width that the three-argument addCtrl passes on; only text fields use it.
	 */
	int textWidth = 100;
	DpParamCtrl parent = null;

	public DpParamList(DpParamCtrl parent, int style, DpTask task, String caption) {
		// The widget goes into the parent's parameter composite, not into the DpParamCtrl itself.
		super(parent.getParamComposite(), style);
		this.task = task;
		this.parent = parent;

		// FillLayout lets the single scrolled form fill this composite completely.
		setLayout(new FillLayout());

		toolkit = new FormToolkit(parent.getDisplay());
		ScrolledForm form = toolkit.createScrolledForm(this);
		// A null or empty caption leaves the form untitled.
		if (caption != null && !caption.isEmpty())
			form.setText(caption);

		GridLayout gl = new GridLayout(2, false);
		// par is the form body, and every control below is added to it rather than to this
		// composite.
		par = form.getBody();
		par.setLayout(gl);

		dlgBuilder = new DpDialogBuilder(task);
		// the language parameter is optional; the builder keeps its default otherwise
		try {
			// A null value fails on unboxing and a non-Integer value fails on the cast, and both
			// end in the empty catch.
			int lng = (Integer) task.getSys().getPar("LANGUAGE");
			dlgBuilder.setLanguage(lng);
		} catch (Exception e) {
		}

		// Set before any add call, so every control the builder creates uses the same toolkit as
		// the form.
		dlgBuilder.setToolkit(toolkit);

	}

	public Object addCtrl(String sName, String sType, String sText) {
		return addCtrl(sName, sType, sText, textWidth);
	}
	
	/**
	 * The type is matched case-insensitively, so "Spin" and "spin" both pick AddSpin. An unknown
	 * type returns null and stores nothing, and width only affects "text".
	 */
	public Object addCtrl(String sName, String sType, String sText, int width) {
		Object oCtrl = null;

		if (sType.equalsIgnoreCase("text"))
			oCtrl = AddTextField(sName, sText, width);
		else if (sType.equalsIgnoreCase("dir"))
			oCtrl = AddDir(sName, sText);
		else if (sType.equalsIgnoreCase("file"))
			oCtrl = AddFile(sName, sText);
		else if (sType.equalsIgnoreCase("spin"))
			oCtrl = AddSpin(sName, sText);
		else if (sType.equalsIgnoreCase("color"))
			oCtrl = AddColor(sName, sText);
		else if (sType.equalsIgnoreCase("select"))
			oCtrl = AddComboBox(sName, sText);
		else if (sType.equalsIgnoreCase("date"))
			oCtrl = AddDate(sName, sText);
		else if (sType.equalsIgnoreCase("check")) {
			oCtrl = AddCheckBox(sName, sText);
		} else if (sType.equalsIgnoreCase("label"))
			oCtrl = AddLabel(sText);

		// Labels are also stored under sName whenever the builder returns an object for them.
		if (oCtrl != null)
			ctrlMap.put(sName, oCtrl);

		return oCtrl;
	}

	public Object AddTextField(String sName, String sText, int width){
		return dlgBuilder.addTextField(par, sName, sText, width);
	}
	
	public HashMap getCtrlMap() {
		return ctrlMap;
	}

	public Object AddDir(String sName, String sText) {
		GridData gd = new GridData();
		// Directory and file pickers get a fixed 200-pixel width hint; the width argument is not
		// used here.
		gd.widthHint = 200;
		return dlgBuilder.addDir(par, sText, gd, sName);
	}

	public Object AddFile(String sName, String sText) {
		GridData gd = new GridData();
		gd.widthHint = 200;
		return dlgBuilder.addFile(par, sText, gd, sName);
	}

	public Object AddSpin(String sName, String sText) {
		DpSpinner spin = dlgBuilder.addSpin(par, sText, sName, -1);
		
		return spin; 
	}

	public Object AddColor(String sName, String sText) {
		GridData gd = new GridData();
		gd.widthHint = 50;
		return dlgBuilder.addColor(par, sText, gd, sName);
	}

	public Object AddComboBox(String sName, String sText) {
		// The combo is created with empty value and display arrays, so it has no entries from
		// here.
		return dlgBuilder.addComboBox(par, new String[]{}, new String[]{}, sText, -1, sName);
	}

	public Object AddDate(String sName, String sText) {
		return dlgBuilder.addDate(par, sName, sText);
	}

	public Object AddCheckBox(String sName, String sText) {
		return dlgBuilder.addCheckBox(par, sName, sText);
	}

	private Object AddLabel(String sText) {
		return dlgBuilder.addLabel(par, sText);
	}
	
	/**
	 * ID is final because the anonymous listener captures it. Only activation reacts, by switching
	 * the parent to that group, while entering and exiting the link do nothing.
	 */
	public void addLink(final String ID, String text) {
		Hyperlink link = toolkit.createHyperlink(par, text, SWT.NULL);
		link.addHyperlinkListener(new IHyperlinkListener() {
			@Override
			public void linkExited(HyperlinkEvent e) {}
			
			@Override
			public void linkEntered(HyperlinkEvent e) {}
			
			@Override
			public void linkActivated(HyperlinkEvent e) {
				parent.setGroup(ID);
			}
		});
		GridData gd = new GridData();
		// Spanning both columns gives the link a full row of its own.
		gd.horizontalSpan = 2;
		link.setLayoutData(gd);
	}
	
	public void addHR()
	{
		// The separator label fills and spans both columns so it stretches across the form. It is
		// never stored in ctrlMap.
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		dlgBuilder.addLabel(par, "", gd, SWT.HORIZONTAL | SWT.SEPARATOR, 0, null);
	}

}
