package org.ixvefen.DebetApp.DpControls;

import java.util.HashMap;
import java.util.Vector;

import org.ixvefen.DebetApp.DebetApp;
import org.ixvefen.DebetApp.DpTask;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ѕор-образный виджет нижней части админимтратора
 * включает в себ€ слева дерево из которого выбираетс€ соответсвующий
 * интерфейс набора параметров и справа сам интерфейс, по сути StackLayout
 */
public class DpAdministrationCtrl extends Canvas {
	Tree tree;
	SashForm sf;
	Composite compCtrl;
	Element parXml;
	Menu treeMenu;
	String fileAdministration=DebetApp.getDefault().getAdminMng().getAdministrationFile();
	Object treeObj, treeMenuObj;
	String sTreeFunc, sTreeMenuFunc;
	DpTask task;
	StackLayout layout = new StackLayout();
	HashMap<String, DpAdministrationList> formMap = new HashMap<String, DpAdministrationList>();
	
	HashMap<String, String> saving = new HashMap<String, String>();
	
	//  List доступных групп в пор€дке <String ident, String gName> 
	public HashMap<String, String> listGroup=null;
	
	/**
	 * »нициализаци€ виджета
	 * @param parent родительский элемент
	 */
	public DpAdministrationCtrl(Composite parent, DpTask task) {
		super(parent, SWT.NONE);
		this.task = task;
		setLayout(new FillLayout());
		sf = new SashForm(this, SWT.HORIZONTAL);
		sf.setLayout(new FillLayout());
		sf.setBackground(new Color(null,255,255,255));
		tree = new Tree(sf, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		treeMenu=new Menu(tree.getShell(),SWT.POP_UP);
		MenuItem mi = new MenuItem(treeMenu, SWT.CASCADE);
		mi.setText(DebetApp.UR(Messages.getString("DpAdministrationCtrl.REMOVE_REC")));
		mi.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				onDelParam();
			}
		});
		tree.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				onSelParam();
			}
		});
		tree.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				super.mouseDown(e);
				if(e.button!=3)
					return;
				// The menu opens only on a right-click over a non-root item that is not GROUP0.
				// The Delete key below applies the same rule.
				if(tree.getSelection()[0] instanceof TreeItem){
					TreeItem item=tree.getSelection()[0];
					Element data=(Element)item.getData();					
					if((item.getParentItem() instanceof TreeItem)&&
					   (data==null||!data.getNodeName().equalsIgnoreCase("GROUP0"))) 
						treeMenu.setVisible(true);
				}				
			}			
		});
		tree.addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e) {
				super.keyPressed(e);
				if(e.keyCode!=SWT.DEL)
					return;
				if(tree.getSelection()[0] instanceof TreeItem){
					TreeItem item=tree.getSelection()[0];
					Element data=(Element)item.getData();					
					if((item.getParentItem() instanceof TreeItem)&&
					   (data==null||!data.getNodeName().equalsIgnoreCase("GROUP0"))) 
						onDelParam();
				}
			}			
		});

		compCtrl = new Composite(sf, SWT.BORDER);
		compCtrl.setLayout(layout);

		// SashForm needs one weight per child, so this must come after both the tree and compCtrl
		// exist.
		sf.setWeights(new int[] {30, 70});
	}
	
	/**
	 * Возвращает файл настроек администрирования
	 * @return имя файла
	 */
	
	public String getAdminFile(){
		return fileAdministration;
	}
	
	
	/**
	 * Заполняем дерево и список групп
	 * @param elem <code>Element</code> с настройками администрирования
	 */
	public void setXml(Element elem) {
		// The group list is rebuilt on every call. Only top-level elements with type="group" are
		// shown, and only if their sys attribute is empty or matches the current system, ignoring
		// case.
		listGroup=new HashMap<String,String>();
		if (tree != null)
			tree.removeAll();
		parXml = elem;

		NodeList nodes = parXml.getChildNodes();
		for (int n = 0; n < nodes.getLength(); n++) {
			if (!(nodes.item(n) instanceof Element))
				continue;
			Element par = (Element) nodes.item(n);
			if (!par.getAttribute("type").equals("group"))
				continue;
			// провер€ем опцию
			String sSys = par.getAttribute("sys").toUpperCase();
			if (sSys.equals("")
					|| sSys.equalsIgnoreCase(task.getSys().getSystem())) {
				TreeItem ti = new TreeItem(tree, SWT.NONE);
				
				String sText = DebetApp.UR(par.getAttribute("text"));
				ti.setData(par);
				ti.setText(sText);
				buildGroupPar(par, ti);
			}
		}
		
		this.layout(true);
	}
	/**
	 * –екурсивна€ процедура вход€ща в <code>setXml</code> и заполн€юща€ иерархию <code>TreeItem</code>
	 * данными из настроечного файла
	 * @param group родительский элемент настроек
	 * @param parent родительский <code>TreeItem</code>
	 */
	
	private void buildGroupPar(Element group, TreeItem parent) {
		boolean isGroups=false;
		if(group.getNodeName().equalsIgnoreCase("groups"))
			isGroups=true;
		NodeList nodes = group.getChildNodes();

		for (int n = 0; n < nodes.getLength(); n++) {
			if (!(nodes.item(n) instanceof Element))
				continue;
			Element par = (Element) nodes.item(n);
			String nodeName=par.getNodeName();
			// Inside a "groups" node, children named group plus a suffix (GROUP1, not a bare
			// GROUP) are registered whatever their type attribute is. This happens before the type
			// filter.
			if(isGroups&&nodeName.length()>5&&
					par.getNodeName().substring(0,5).equalsIgnoreCase("group")){
				addToListGroup(par);				
			}
			if (!par.getAttribute("type").equals("group"))
				continue;
				
			TreeItem ti = new TreeItem(parent, SWT.NONE);
			String sText = getNodeText(par);

			ti.setText(sText);
			ti.setData(par);
			buildGroupPar(par, ti);
		}
}
	private String getNodeText(Element elem){		
		String result="";
			
		//  если это <user>
		if(elem.getNodeName().substring(0,4).equals("USER")){
			Element parametr=(Element)elem.getElementsByTagName("LOGIN").item(0);
			result=result+parametr.getAttribute("value");
			parametr=(Element)elem.getElementsByTagName("FIO").item(0);
			String fio=parametr.getAttribute("value");
			if(!fio.equals(""))
				result+=" ("+fio+")";				
		}
		else{
			Element parametr=(Element)elem.getElementsByTagName("GNAME").item(0);
			result=result+DebetApp.UR(parametr.getAttribute("value"));
		}
		return result;
	}
	
	private void addToListGroup(Element user){		
		Element parametr=(Element)user.getElementsByTagName("GNAME").item(0);
		String name=DebetApp.UR(parametr.getAttribute("value"));
		parametr=(Element)user.getElementsByTagName("hGIDENT").item(0);
		String ident=DebetApp.UR(parametr.getAttribute("value"));
		// A repeated hGIDENT overwrites the earlier group name.
		listGroup.put(ident,name);
	}
	
	/**
	 * Включаем в дереве выбор элемента с заданным логином
	 * @param name значение параметра LOGIN
	 */
	
	
	public void setSelectionTree(String name){
		setSelectionIndex(getItemIndex(getItemByName(name)));
		onSelParam();
	}
	
	private TreeItem getItemByName(String name){		
		TreeItem result;
		// Only the descendants of top-level items are searched, depth first, and the first LOGIN
		// match wins. Every child must carry an Element as data.
		for(int i=0;i<tree.getItemCount();i++){
			result=getItemByName(tree.getItem(i),name);
			if(result!=null)
				return result;
		}
		return null;
	}
	
	private TreeItem getItemByName(TreeItem parent, String name){		
		TreeItem result;
		for(int i=0;i<parent.getItemCount();i++){
			Element findElement=(Element)(parent.getItem(i)).getData();
			Element login=(Element)findElement.getElementsByTagName("LOGIN").item(0);
			if(login!=null&&name.equals(login.getAttribute("value")))
				return parent.getItem(i);
			else{
				result=getItemByName(parent.getItem(i),name);
				if(result!=null)
					return result;
			}				
		}		
		return null;
	}
	
	/**
	 * Builds the path from the item up to the root, so index 0 is the item's own position and the
	 * last entry is the top-level index. For example, the 5th child of the 2nd child of top-level
	 * item 3 gives [4,1,2].
	 */
	private int[] getItemIndex(TreeItem ti){
		Vector <Integer> tmp=new Vector <Integer>();
		TreeItem item=ti;
		while(true){
			if(item.getParentItem() instanceof TreeItem){
				tmp.add(item.getParentItem().indexOf(item));
				item=item.getParentItem();
			}
			else{
				tmp.add(tree.indexOf(item));
				break;
			}
		}
		int[] result=new int[tmp.size()];		
		for(int i=0;i<tmp.size();i++)
			result[i]=tmp.get(i);
		return result;
	}
	
	/**
	 * Walks from the top-level index (last entry) down to the parent of the target, since the loop
	 * stops before index 0. The target index is then clamped to the last existing child, so after
	 * a deletion the nearest remaining sibling is selected. If the parent has no children left,
	 * the parent itself is selected.
	 */
	private void setSelectionIndex(int[] arg){
		TreeItem ti=tree.getItem(arg[arg.length-1]);
		for(int i=arg.length-2;i>0;i--){
			ti=ti.getItem(arg[i]);
		}
		int realCountItem=ti.getItemCount();
		if(realCountItem>0){
			int position=arg[0];
			if(position>=realCountItem)
				position=realCountItem-1;
			ti=ti.getItem(position);
		}
		tree.setSelection(new TreeItem[]{ti});
	}
	
	/**
	 * ѕроисходит при выборе действи€ в дереве
	 */
	
	private void onSelParam() {
		TreeItem ti = tree.getSelection()[0];
		Object data = ti.getData();
		Element elem = (Element) data;
		String sName = elem.getNodeName();
		createList(data, sName);		
		switchList(sName);
	}
	/**
	 * —обственно удаление элемента
	 */
	
	
	public void onDelParam(){
		// The order matters: the script may veto first, then the node is removed, the file is
		// saved, and the tree is rebuilt. The parent and sibling indexes are read before setXml,
		// because the rebuild replaces every TreeItem.
		TreeItem ti = tree.getSelection()[0];		
		Object data = ti.getData();
		Element removeNode = (Element)data,
				parent=(Element)removeNode.getParentNode();
		
		if(task!=null&&treeMenuObj != null){
			// The delete handler must return a Boolean. False cancels the deletion and returns
			// focus to the tree.
			Object result=task.getScriptEngine().callObjectMethod(treeMenuObj, sTreeMenuFunc, new Object[0]);
			if(!(Boolean)result){
				tree.setFocus();				
				return;
			}				
		}
		
		if(parent!=null){
			removeNode(parent,removeNode);
		} else
			return;
		DebetApp.saveXml(parXml.getOwnerDocument(), fileAdministration);
		
		int i=tree.indexOf(tree.getSelection()[0].getParentItem());
		int j=tree.getSelection()[0].getParentItem().indexOf(tree.getSelection()[0]);
		setXml(parXml);
		// ѕытаемс€ перейти на следующую строку в дереве (может быть null)
		try{			
		 tree.setSelection(new TreeItem[]{tree.getItem(i).getItem(j)});
		 } catch (Exception e){
			 //если нужно перейти на более высоу позицию дерева
			 if(j!=0)				
			 tree.setSelection(new TreeItem[]{tree.getItem(i).getItem(--j)});
			 // это просто чтоб не вылетало
			 else				 
			 tree.setSelection(new TreeItem[]{tree.getItem(i)});
		 }
		onSelParam();
		tree.setFocus();

		// Deleting a group also removes it from proxy_group.xml. Any other deletion reloads the
		// admin list instead.
		if(removeNode.getNodeName().indexOf("GROUP")!=-1){
			Element gName=(Element)removeNode.getElementsByTagName("hGIDENT").item(0);
			DpProxyCtrl.deleteGroup(
					gName.getAttribute("value")
					,"proxy_group.xml");
		}else{
			DebetApp.getDefault().getAdminMng().loadListAdmins();
		}
	}
	
	private void removeNode(Element parentNode, Node removeNode){
		  // Before a group is detached, its hGIDENT is removed from every ACCESS list in the whole
		  // settings tree.
		  if(removeNode.getNodeName().indexOf("GROUP")!=-1){			
				Element tmp=(Element)removeNode;
				tmp=(Element)tmp.getElementsByTagName("hGIDENT").item(0);
				String ident=tmp.getAttribute("value");
				NodeList parametrs=parXml.getElementsByTagName("ACCESS");
				if(parametrs!=null){
					int length=parametrs.getLength();
					for(int i=0;i<length;i++){
						Element parametr=(Element)parametrs.item(i);
						String value=parametr.getAttribute("value");
						if(!value.equals("")){
							if(isSubStrInStr(value,ident))
								value=getNewAccess(value,ident);
							parametr.setAttribute("value",value);
						}
					}
				}
			}
		parentNode.removeChild(removeNode);
	}
	
	/**
	 * —оздаЄм список через <code>DpAdministrationList</code>
	 * @param data параметр данных
	 * @param sName им€ элемента, по которому создаетс€ список 
	 */
			
	private void createList(Object data, String sName){
		// A new list is built on every selection and replaces the map entry under the node name.
		// Nodes with the same name share that entry.
		DpAdministrationList list = new DpAdministrationList(compCtrl, SWT.NONE, task);
		formMap.put(sName, list);
		// заполнение списка выполняет скрипт
		if (task!=null&&treeObj != null)
			task.getScriptEngine().callObjectMethod(treeObj, sTreeFunc, new Object[]{data, list});
		list.pack();		
	}
	
	/**
	 * »зменение отображения на данную вкладку(данный список)
	 * @param sGroup им€ данной вкладки
	 */
	
	private void switchList(String sGroup){
		layout.topControl = (Composite)formMap.get(sGroup);
		compCtrl.layout();		
	}
	
	/**
	 * Установка обработчика скрипта, заполняющего список выбранной вкладки
	 * @param obj объект скрипта
	 * @param sFunc имя вызываемой функции (параметры: данные вкладки, <code>DpAdministrationList</code>)
	 */
	
	public void treeHandler(Object obj, String sFunc) {
		treeObj = obj;
		sTreeFunc = sFunc;
	}
	
	/**
	 * Ѕинд (установка указателей) на событие удалени€
	 * @param obj объект скрипта
	 * @param sFunc точка входа функции
	 */
	public void treeMenuHandler(Object obj, String sFunc){
		treeMenuObj=obj;
		sTreeMenuFunc=sFunc;
	}
	/**
	 * @return <code>formMap</code>: имя вкладки - <code>DpAdministrationList</code>
	 */
	public HashMap getformMap(){
		return formMap;
	}
	
	/**
	 * Создает новую пустую таблицу сохраняемых значений
	 * @return новая <code>HashMap</code>
	 */
	public HashMap<String, String> createSaveMap(){
		// This replaces the map held in saving. Earlier references keep the old instance.
		saving=new HashMap<String, String>();
		return saving;
	}
	
	/**
	 * ¬спомогательный метод, вызываемый из <code>removeNode</code>
	 * @param strs строка значени€ атрибута, значени€ разделены зап€тыми
	 * @param str искомый индент
	 * @return есть ли индент в строке, разбиваемой зап€тыми
	 */
	public boolean isSubStrInStr(String strs, String str){
		// Matches whole comma-separated entries, not substrings. With "1,12", "12" matches but "2"
		// does not.
		String tstrs=strs;
		while(tstrs.indexOf(",")!=-1){
			if(tstrs.substring(0,tstrs.indexOf(",")).equals(str))
				return true;
			tstrs=tstrs.substring(tstrs.indexOf(",")+1);
		}
		if(tstrs.equals(str))
			return true;		
		return false;
	}
	
	/**
	 * ¬спомогательный метод получени€ новой строки доступа
	 * вызываемый из цикла обхода функции <code>removeNode</code>
	 * @param oldAcc старый вид строки доступа
	 * @param removeAcc удаляемый индент
	 * @return строка доступа без удаляемого индента
	 */
	
	public String getNewAccess(String oldAcc, String removeAcc){
		// For example, "3,7,12" with "7" removed gives "3,12". Removing the only entry gives "".
		// The trailing comma is trimmed at the end.
		String tmp=oldAcc, result="",access="";
		while(tmp.indexOf(",")!=-1){
				access=tmp.substring(0,tmp.indexOf(","));
				if(!access.equals(removeAcc))
					result+=access+",";
				tmp=tmp.substring(tmp.indexOf(",")+1);
		}		
		if(!tmp.equals(removeAcc))
			result+=tmp+",";
		if(!result.equals(""))
			result=result.substring(0,result.length()-1);
		return result;
	}
	
	/**
	 * Сохраняет изменения элемента (или создает новый) и записывает файл настроек
	 * @return true при успешном сохранении
	 */
	public boolean saveChanges(String nodeName, HashMap<String, String> data){
		try{
		Element element = (Element)parXml.getElementsByTagName(nodeName).item(0);
		
		boolean isEdit;
		if(element!=null){
			isEdit=true;
			NodeList childNodes = element.getChildNodes();
			// nAttr starts at 1, so with 3 child elements it ends at 4. Missing keys are appended
			// only when data holds more than 4 entries.
			int nAttr=1;  // счетчик найденных аттрибутов, по его количеству найдем, не добавить ли нам еще
			for(int i=0;i<childNodes.getLength();i++){
				if(!(childNodes.item(i) instanceof Element))
					continue;
				
				Element childNode = (Element) childNodes.item(i);
				childNode.setAttribute("value",data.get(childNode.getNodeName()));
				
				nAttr++;
							
			} 
			if(nodeName.indexOf("GROUP")!=-1)
				listGroup.put(data.get("hGIDENT"),data.get("GNAME"));
			if(nAttr<data.size()) 
				for(String key : data.keySet()){
					try{
						if(data.get(key)!=null && element.getElementsByTagName(key).item(0)==null){
							Element addNode = parXml.getOwnerDocument().createElement(key); 
				    		addNode.setAttribute("value", data.get(key));
				    		element.appendChild(addNode);
						}				    		
					}
					catch(Exception e){}						
				}			
		}		

		else {
			isEdit=false;
			String parentNode, counter;
			// New nodes go under USERS if the name contains USER, and under GROUPS otherwise. The
			// matching counter attribute must already hold an integer, or the method returns
			// false.
			if(nodeName.indexOf("USER")!=-1){
				parentNode="USERS";
				counter="counterUser";
			}
			else{	
			parentNode="GROUPS";
			counter="counterGroup";
			}
			Document document = parXml.getOwnerDocument();
			Node users = parXml.getElementsByTagName(parentNode).item(0);
			Element newUser = document.createElement(nodeName);			 
			newUser.setAttribute("type", "group");
			users.appendChild(newUser);
	    	
		    for(String key : data.keySet()){
		    	Element addNode = document.createElement(key); 
		    	addNode.setAttribute("value", data.get(key));
		    	newUser.appendChild(addNode);
		    }			    
		    parXml.setAttribute(counter, String.valueOf(Integer.parseInt(parXml.getAttribute(counter))+1));		    
		}
		// The file is written before the tree is updated. An exception after this point still
		// returns false even though the file was saved.
		DebetApp.saveXml(parXml.getOwnerDocument(), fileAdministration);		
		if(isEdit)
			tree.getSelection()[0].setText(getNodeText(element));
		else{
			// This needs a top-level item selected. Its child count before the rebuild is the
			// index the appended node gets afterward.
			int i=tree.indexOf(tree.getSelection()[0]);
			int	j=tree.getSelection()[0].getItemCount();
			setXml(parXml);
			tree.setSelection(new TreeItem[]{tree.getItem(i).getItem(j)});
			onSelParam();
			tree.setFocus();
		}
		if(nodeName.indexOf("USER")!=-1)
			DebetApp.getDefault().getAdminMng().loadListAdmins();
		return true;		
		}
		catch(Exception e){
			return false;
		}
	} 
	/**
	 * Проверяет, есть ли в разделе элемент с параметром, равным заданному значению
	 * @return true, если такое значение уже есть
	 */
	public boolean controlNames(String sPart,String sItem,String login){
		// Only direct children of the first sPart element are checked, and the value comparison
		// ignores case.
		Element items = (Element)parXml.getElementsByTagName(sPart).item(0);		
		NodeList childsItems = items.getChildNodes();
		if(childsItems!=null){
			for(int i=0;i<childsItems.getLength();i++){
				if(childsItems.item(i) instanceof Element){
					Element item=(Element)childsItems.item(i);
					Element parametr=(Element)item.getElementsByTagName(sItem).item(0);	
					if(parametr!=null&&parametr.getAttribute("value").equalsIgnoreCase(login)) 
							return true;
					}
			}
		}
		return false;
	}
	
	/**
	 *  получить новый пустой список параметров как <code>HashMap<Object, Object></code>
	 * @return <code>new HashMap<Object, Object></code>
	 */
	
	public HashMap<Object, Object> createContainer(){
		return new HashMap<Object, Object>();
	}
	
	/**
	 * получить текущий пароль
	 * @return <code>DebetApp.getDefault().getUserAccess().getUserPassword()</code>
	 */
	
	public String getUsePassword(){
		return DebetApp.getDefault().getUserAccess().getUserPassword();
	}
	
	/**
	 * ѕолучить массив паролей всех админов
	 * @return <code>DebetApp.getDefault().getAdminMng().getPassAdmins(false)</code>
	 */
	
	public String[] getListAdminPass(){	
		return DebetApp.getDefault().getAdminMng().getPassAdmins(false);
	}
	/**
	 * Количество пользователей
	 * @return <code>DebetApp.getDefault().getAdminMng().getUserCount()</code>
	 */
	public int getUserCount(){
		return DebetApp.getDefault().getAdminMng().getUserCount();
	}
	
	/**
	 * Кодирование строки через менеджер администрирования
	 * @param arg0 исходная строка
	 * @return результат <code>codeString</code>
	 */
	
	public String code(String arg0){
		return DebetApp.getDefault().getAdminMng().codeString(arg0);
	}
	
	/**
	 * Преобразование строки через менеджер администрирования
	 * @param arg0 исходная строка
	 * @return результат <code>encodeString</code>
	 */
	
	public String encode(String arg0){
		return DebetApp.getDefault().getAdminMng().encodeString(arg0);
	}
}
