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

/**
 * Список параметров (<code>ScrolledForm</code>), на который можно повешать контроли
 * <code>Composite</code>
 * ƒл€ заполнени€ в формуле
 */

public class DpAdministrationList extends Composite {
	DpTask task = null;
	
	HashMap<String, Object> ctrlMap = new HashMap<String, Object>();	
	FormToolkit toolkit;
	Composite par;
	DpDialogBuilder dlgBuilder;
	
	/**
	 * »нициализаци€
	 * @param parent родительский <code>Composite</code>
	 * @param style стиль компонента
	 * @param task задачи ядра система
	 */
	
	public DpAdministrationList(Composite parent, int style, DpTask task) {
		super(parent, style);
		this.task = task;
		setLayout(new FillLayout());
		toolkit = new FormToolkit(parent.getDisplay());
		ScrolledForm form = toolkit.createScrolledForm(this);		
		GridLayout gl = new GridLayout(2, false);		
		par = form.getBody();
		par.setLayout(gl);
		dlgBuilder = new DpDialogBuilder(this.task);
		dlgBuilder.setToolkit(toolkit);
	}
	/**
	 * Map всех элементов на список админов
	 * @return <code>HashMap<String, Object></code>
	 */
	public HashMap getCtrlMap() {
		return ctrlMap;
	}
	
	/**
	 * ƒобавл€ем нужный контрол в зависимости от типа 
	 * после добавлени€ контрола помещаем его в <code>HashMap<String, Object></code>
	 * на генереруемый контрол можно ссылатьс€ из <code>DpTask</code>
	 * @param node <code>Node</code> с аттрибутом type
	 * который определ€ет генерируемый
	 * <ul>
	 * 	<li>TextField</li>
	 * 	<li>ComboBox</li>
	 * 	<li>Label</li>
	 * 	<li>Button</li>
	 * 	<li>Date</li>
	 * 	<li>HR</li>
	 * 	<li>List</li>
	 * 	<li>CheckBox</li>
	 * </ul>
	 * 
	 * @return <code>Object</code>
	 */

	public Object addCtrl(Node node) {
		if (!(node instanceof Element))
			return null;
		Element element = (Element) node;		
		Object oCtrl = null;
		
		String sName = element.getNodeName();		
		String sType = element.getAttribute("type");
		element.setAttribute("ID", sName); 
		
		if (!element.getAttribute("ctext").equals(""))
			AddLabel(element.getAttribute("ctext"));
		
		if (sType.equals("TextField")) {
			oCtrl = addTextField(par, element);
		} else if(sType.equals("ComboBox"))
		{
			oCtrl = addComboBox(par, element);
		} else if (sType.equals("Label")) {
			addLabel(par, element);
		} else if (sType.equals("Button")) {
			oCtrl = addButton(par, element);
		} else if (sType.equals("Date")) {
			oCtrl = dlgBuilder.addDate(par, element);
		} else if (sType.equals("HR")) {			
			addHR(par, element);
		} else if (sType.equals("List")) {
			oCtrl = addList(par, element);
		} else if (sType.equals("CheckBox")) {
			oCtrl = addCheckBox(par, element);
		}
		if (oCtrl != null)
			ctrlMap.put(sName, oCtrl);

		return oCtrl;
	}

	/**
	 * ƒобавл€ем 
	 *
	 * @param par <code>Composite</code>
	 * @param element <code>Element</code>
	 * @return <code>Object</code>
	 */
	public Object addTextField(Composite par, Element element) {
		return dlgBuilder.addTextField(par, element);
	}
	public Object addComboBox(Composite par, Element element) {
		return dlgBuilder.addComboBox(par, element);
	}
	public Object addHR(Composite par, Element element) {
		return dlgBuilder.addHR(par, element);
	}
	public Object AddLabel(String sText)
	{
		return dlgBuilder.addLabel(par, sText);
	}
	public Object addLabel(Composite par, Element element) {
		return dlgBuilder.addLabel(par, element);
	}

	public Object addButton(Composite par, Element element) {
		return dlgBuilder.addButton(par, element);
	}
	public Object addList(Composite par, Element element) {
		return dlgBuilder.addList(par, element);
	}
	public Object addCheckBox(Composite par,Element element){
		return dlgBuilder.addCheckBox(par,element);
	}
}
