/*
 * Builds a scrolled two-column form whose controls come either from a type keyword or from DOM
 * elements. Each control is created through a DpDialogBuilder that shares this form's toolkit.
 * Checkboxes, combos and labels from the keyword path, and checkboxes from the element path, are
 * stored in a map that getCtrlMap returns; buttons never are.
 */
package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;

import org.ixvefen.DebetApp.DpDialogBuilder;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DpProxyList extends Composite {
	DpTask task = null;
	HashMap<String,Object> ctrlMap = new HashMap<String,Object>();
	FormToolkit toolkit;
	Composite par;
	DpDialogBuilder dlgBuilder;

	
	public DpProxyList(Composite parent, int style, DpTask task) {
		super(parent, style);
		// The form gets no caption, and the builder keeps its default language.
		this.task = task;
	
		setLayout(new FillLayout());
		
		toolkit = new FormToolkit(parent.getDisplay());
		ScrolledForm form = toolkit.createScrolledForm(this);
		
		GridLayout gl = new GridLayout(2, false);
		par = form.getBody();
		par.setLayout(gl);

		dlgBuilder = new DpDialogBuilder(task);
		dlgBuilder.setToolkit(toolkit);
	}
	
	/**
	 * For every type except "butt", sText is added afterwards as a separate label. For example,
	 * ("check", "opt", "Use proxy") adds an untitled checkbox followed by a "Use proxy" label.
	 */
	public Object addCtrl(String sName, String sType, String sText) {
		Object oCtrl = null;
		String label = sText;
		
		if (sType.equalsIgnoreCase("check")){
			oCtrl = AddCheckBox(sName, "");
		}
		else if (sType.equalsIgnoreCase("select"))
			oCtrl = AddComboBox(sName, sText);
		else if (sType.equalsIgnoreCase("butt"))
			oCtrl = AddButton(sName, sText);
		else if (sType.equalsIgnoreCase("label"))
			oCtrl = AddLabel(sText);
		
		// Buttons are never stored. An unknown type returns null but still gets its trailing
		// label.
		if (oCtrl != null && !sType.equalsIgnoreCase("butt"))
			ctrlMap.put(sName, oCtrl);
		
		if (!sType.equalsIgnoreCase("butt"))
			AddLabel(label); 
		return oCtrl;
	}
	

	public HashMap getCtrlMap() {
		return ctrlMap;
	}

	public Object AddCheckBox(String sName, String sText) {
		return dlgBuilder.addCheckBox(par, sName, sText);
	}
	public Object AddComboBox(String sName, String sText) {
		return dlgBuilder.addComboBox(par, new String[]{}, new String[]{}, sText, -1, sName);
	}
	public Object AddButton(String sName, String sText) {
		return dlgBuilder.addButton(par, sName, sText);
	}

	private Object AddLabel(String sText) {
		return dlgBuilder.addLabel(par, sText);
	}

	/**
	 * Non-element nodes return null. Element names are matched case-sensitively, so "checkbox"
	 * adds nothing. Label and HR are created but return null, so only Button and CheckBox yield
	 * objects.
	 */
	public Object addCtrl(Node node) {
		if (!(node instanceof Element))
			return null; 
		
		Element element = (Element)node;
		Object oCtrl = null;
		String sType = element.getNodeName();
		
		if (sType.equals("Label"))
			addLabel(par, element);
		else if (sType.equals("Button"))
			oCtrl = addButton(par, element);
		else if (sType.equals("CheckBox"))
			oCtrl = addCheckBox(par, element);
		else if (sType.equals("HR"))
			addHR(par, element);
		
		// Checkboxes are keyed by their ID attribute, so two checkboxes without an ID share one
		// key.
		if (oCtrl != null && sType.equalsIgnoreCase("CheckBox"))
			ctrlMap.put(element.getAttribute("ID"), oCtrl);

		return oCtrl;
	}
	
	public Object addHR(Composite par, Element element){
		return dlgBuilder.addHR(par, element);
	}
	public Object addLabel(Composite par, Element element){
		return dlgBuilder.addLabel(par, element);
	}
	public Object addButton(Composite par, Element element){
		return dlgBuilder.addButton(par, element);
	}
	public Object addCheckBox(Composite par, Element element){
		return dlgBuilder.addCheckBox(par, element);
	}
}
