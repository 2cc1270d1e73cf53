package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Контрол отображения параметров документа
 * 
 * @see org.ixvefen.DebetApp.DpControls.DpParamList
 */
public class DpParamCtrl extends Canvas{
	Tree tree;
	SashForm sf;
	Composite compCtrl;
	Element parXml;
	Object treeObj;
	String sTreeFunc;
	DpTask task;
	StackLayout layout = new StackLayout();
	HashMap<String, DpParamList> formMap = new HashMap<String, DpParamList>();
	
	HashMap<String, TreeItem> itemMap = new HashMap<String, TreeItem>();
	
	/**
	 * Конструктор
	 * @param parent
	 * 		контрол-владелец
	 * @param task
	 * 		DpTask
	 */	
	public DpParamCtrl(Composite parent, DpTask task){
		super(parent, SWT.NONE);
		this.task = task;		
		this.setLayout(new FillLayout());
		sf = new SashForm(this, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());
		sf.setBackground(new Color(null, 255, 255, 255));
		tree = new Tree(sf, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		tree.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				onSelParam();
			}
		});
		compCtrl = new Composite(sf, SWT.BORDER);
		compCtrl.setLayout(layout);
		sf.setWeights(new int[] {200, 500});
	}
	
	/**
	 * Передает XML-код параметров
	 * @param elem
	 * 		корневой узел параметров
	 */	
	public void setXml(Element elem){
		parXml = elem;
		NodeList nodes = parXml.getChildNodes();
		for (int n=0;n<nodes.getLength();n++){
			if (nodes.item(n) instanceof Element){
				Element par = (Element) nodes.item(n);
				if (par.getAttribute("type").equals("group")){
					String sSys = par.getAttribute("sys").toUpperCase();
					String curSys = task.getSys().getSystem().toUpperCase();
					
					if (!sSys.equals("")&&sSys.indexOf(curSys)==-1)
						continue;
					
					String sSUBD  = par.getAttribute("subd");
					String curSUBD = task.getSys().getOrgManager().getSUBD();
					
					if (sSUBD!=null && !sSUBD.equals("")&&!curSUBD.equalsIgnoreCase(sSUBD))
						continue;
					
					TreeItem ti = new TreeItem(tree, SWT.NONE);
					String sText = DebetApp.UR(par.getAttribute("text"));		
					ti.setData(par);
					ti.setText(sText);
					buildGroupPar(par, ti);							
					itemMap.put(par.getNodeName(), ti);
				}
			}
		}	
		
		layout(true);
	}
	
	/**
	 * Рекурсивно строит узлы дерева для вложенных групп параметров
	 * 
	 * @param group узел группы
	 * @param parent родительский узел дерева
	 */
	private void buildGroupPar(Element group, TreeItem parent){
		NodeList nodes = group.getChildNodes();
		for (int n=0;n<nodes.getLength();n++){
			if (nodes.item(n) instanceof Element){
				Element par = (Element) nodes.item(n);
				if (par.getAttribute("type").equals("group")){
					if (!sysCheck(par.getAttribute("sys")))
						continue;						
					
					TreeItem ti = new TreeItem(parent, SWT.NONE);
					String sText = DebetApp.UR(par.getAttribute("text"));					
					ti.setText(sText);				
					ti.setData(par);
					buildGroupPar(par, ti);					
					itemMap.put(par.getNodeName(), ti);
				}
			}
		}
	}
	
	/**
	 * Показывает список параметров выбранной в дереве группы
	 */
	private void onSelParam(){
		TreeItem ti = tree.getSelection()[0];
		Object data = ti.getData();
		Element elem = (Element)data;		
		String sName = elem.getNodeName();	
		
		String caption = DebetApp.UR(elem.getAttribute("text"));
		
		if (!formMap.containsKey(sName)){
			createList(data, sName, caption);
		}

		switchList(sName);		
		DebetApp.getDefault().runHelper("param_"+sName);
	}

	/**
	 * Создает список параметров группы
	 * 
	 * @param data узел группы
	 * @param sName имя группы
	 * @param caption заголовок списка
	 */
	private void createList(Object data, String sName, String caption) {
		DpParamList list = new DpParamList(this, SWT.NONE, task, caption);
		formMap.put(sName, list);		
		if (task!=null&&treeObj!=null){
			task.getScriptEngine().callObjectMethod(treeObj, sTreeFunc, new Object[]{data, list});
		}
		list.pack();
	}
	
	/**
	 * Делает видимым список параметров группы
	 * 
	 * @param sGroup имя группы
	 */
	private void switchList(String sGroup){
		layout.topControl = formMap.get(sGroup);
		compCtrl.layout();					
	}
	
	/**
	 * Обработчик дерева
	 * @param obj
	 * 		обработчик
	 * @param sFunc
	 * 		обработчик изменения группы параметров
	 */
	public void treeHandler(Object obj, String sFunc){
		treeObj = obj;
		sTreeFunc = sFunc;
	}
	/**
	 * Возвращает список параметров группы
	 * @return
	 * 		список параметров
	 */
	public HashMap getformMap() {
		return formMap;
	}
	
	/**
	 * Устанавливает группу по номеру узла
	 * 
	 * @param nGroup Номер группы
	 */
	public void setGroup(int nGroup) {
		try{
			TreeItem item = tree.getItem(nGroup);
			tree.setSelection(item);
			onSelParam();
		}catch(Exception e){
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Устанавливает группу по ключу
	 * 
	 * @param sGroup Ключ группы
	 */
	public void setGroup(String sGroup) {
		try{
			TreeItem item = itemMap.get(sGroup);
			tree.setSelection(item);		
			onSelParam();	
		}catch(Exception e){			
			System.err.println(e.getMessage());
			setGroup(0);
		}		
	}
	
	/**
	 * Получает дерево параметров
	 * 
	 * @return Дерево параметров
	 */
	public Tree getParamTree(){
		return tree;
	}
	
	/**
	 * Получает Composite, в котором отображается список параметров
	 * 
	 * @return Контейнер списка параметров
	 */
	public Composite getParamComposite(){
		return compCtrl;
	}
	private boolean sysCheck(String sSys){
		try{
			
			if (sSys ==null || sSys.trim().equals("")) return true;
			
			sSys = sSys.trim().toUpperCase();
			String curSys = task.getSys().getSystem().toUpperCase();
			
			if (sSys.equals("")||sSys.indexOf(curSys)!=-1)
				return true;
			
			return false;
		}catch(Exception e){
			return true;
		}
	}
}
