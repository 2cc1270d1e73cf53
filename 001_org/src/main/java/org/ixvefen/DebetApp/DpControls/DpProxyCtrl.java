/*
 * Shows and edits the access rights of one account as an SWT control, with a tree of rights
 * sections on the left and a stack of per-node rights forms on the right. setGroup loads the
 * account's element from the proxy file, and setXml then expands the structure XML and builds the
 * tree from it. The expansion fills in inherited sys and maxproxy attributes and appends nodes
 * read from subsystems.xml or syspar.xml files in the work directory and modules, or from a
 * database query. Script handlers registered through treeHandler and treeMenuHandler fill each new
 * form, handle adding, and confirm deleting. save walks the tree, turns each node's checked boxes
 * into a rights string capped by its parent's rights, writes the whole proxy document and reloads
 * user access.
 */
package org.ixvefen.DebetApp.DpControls;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ixvefen.AlexL.JDBCManager.DpXTable;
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
 * Holds all shared state: parXml is the expanded structure, parGroup is the account's entries, and
 * formMap caches the forms; most methods look nodes up in parXml or parGroup by tag name and take
 * the first match.
 */
public class DpProxyCtrl extends Canvas
{
Tree tree;													//Дерево системных параметров
Menu treeMenu;												//Контекстное меню на дереве
SashForm sf;												//Для свободного изменения размеров компонентов
Composite compCtrl;											//Панель для размещения форм прав доступа
/**
 * Set by setXml to what buildFullXml returns, which is the element passed in after it has been
 * extended in place.
 */
Element parXml;												//Полный структурный документ прав доступа		
/**
 * Found or created by setGroup; its direct children are the account's entries, each tagged with an
 * item name and carrying type, proxy and optionally alldir attributes; nesting in the tree comes
 * from the type attribute, not from XML nesting.
 */
Element parGroup;											//Цепочка доступа выбранного пользователя
String identificator = null;								//Обозначение учетной записи
/**
 * Evaluated when the control is constructed, so the application's admin manager must already exist
 * by then.
 */
String proxyFile = DebetApp.getDefault().getAdminMng().getProxyFile();		//Хранение прав доступа 
/**
 * Script object whose sTreeFunc is called with the node's element and its new form in createList,
 * and whose addClick is called by addNewItem.
 */
Object treeObj;                                              //Объект для назначения обработчика на дерево
/**
 * Script object whose sTreeMenuFunc is called without arguments in onDelParam and must return a
 * Boolean that confirms the deletion.
 */
Object treeMenuObj;                                          //Объект для назначения обработчика на контекстное меню к дереву
String sTreeFunc;                                            //Переменная для назначения функции на дерево
String sTreeMenuFunc;                                        //Переменная для назначения функции на контекстное меню
StackLayout layout = new StackLayout();						//Стек для компонентов отображения прав доступа
/**
 * Keyed by node tag name; a form is created on the first selection of its node and dropped when
 * the node is deleted, so reselecting a node reuses its form and keeps its checkbox state.
 */
HashMap<String, DpProxyList> formMap = new HashMap<String, DpProxyList>();	//Хэш для соответствия формы доступа узлу дерева
DpTask task;                                                 //Задача, в которой работает компонент

	public DpProxyCtrl(Composite parent, DpTask task) 
	{
			// A FillLayout makes the sash form fill the control; the sash holds the tree and
			// compCtrl side by side.
			super(parent, SWT.NONE);
			this.task = task;
			setLayout(new FillLayout());
			
			sf = new SashForm(this, SWT.HORIZONTAL);
			sf.setLayout(new FillLayout());
			sf.setBackground(new Color(null,255,255,255));
			
			tree = new Tree(sf, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
			tree.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					onSelParam();
				}
			});
			tree.addMouseListener(new MouseAdapter()
			{
				public void mouseDown(MouseEvent e)
				{
					super.mouseDown(e);
					// Button 3 is the right mouse button; the popup menu is rebuilt on every right
					// click to suit the selected item.
					if (e.button == 3)
				      if (tree.getSelection()[0] instanceof TreeItem) {    //если сделан выбор в дереве
				        MenuItem ma = null, md = null;                     //элементы контекстного меню
				        String res = "";
				        TreeItem item = tree.getSelection()[0];     //определяем выбранное значение в дереве
				        // A child item gets a delete entry, plus an add entry unless
				        // presentChildNodes returns "n"; a top-level item gets only an add entry.
				        if (item.getParentItem() instanceof TreeItem) { //дочерний ли это узел
				          treeMenu = new Menu(tree.getShell(), SWT.POP_UP); //контекстное меню
				          Element itemXml =(Element)item.getData();
				          // A child item's data is an element from parGroup, so the structure node
				          // with the same tag is looked up in parXml to learn what it may contain.
				          itemXml = getparXmlItemByName(itemXml.getNodeName());
				          res = presentChildNodes(itemXml.getNodeName());
				          if (!res.equals("n")) { //если присутствуют вложенные записи
				            ma = new MenuItem(treeMenu, SWT.CASCADE);
				          }
				          md = new MenuItem(treeMenu, SWT.CASCADE);
				        }
				        else                                    //если выбран родительский узел
				        {
				          treeMenu = new Menu(tree.getShell(), SWT.POP_UP); //контекстное меню
				          ma = new MenuItem(treeMenu, SWT.CASCADE);
				        }
				        if (ma != null)                         //есть ли ссылки в контекстном меню
				        {
				          // For a top-level item res stays "", so it gets the add-record text; "t"
				          // means the node is tied to the proxy file and gets the table-view text
				          // instead.
				          if (res.equals("r") || res.equals("")) {
				            ma.setText(DebetApp.UR(Messages.getString("DpProxyCtrl.ADD_REC"))); //устанавливаем текст в контекстном меню
				          }
				          if (res.equals("t")) {
				            ma.setText(DebetApp.UR(Messages.getString("DpProxyCtrl.LOOK_TABLE"))); //просмотр таблицы
				          }
				          ma.addSelectionListener(new SelectionAdapter() {     //функция для выбора из ссылок контекстного меню
				 	        public void widgetSelected(SelectionEvent e) {     //вызывается при выборе ссылки в контекстном меню
				 	          addNewItem();
				 	        }
				 	      });
				        }
				        if (md != null)                        //есть ли ссылки в контекстном меню
				        {
				          md.setText(DebetApp.UR(Messages.getString("DpProxyCtrl.DEL_REC")));
				          md.addSelectionListener(new SelectionAdapter() {     //функция для выбора из ссылок контекстного меню
				            public void widgetSelected(SelectionEvent e) {     //вызывается при выборе ссылки в контекстном меню
				              onDelParam();
				            }
				          });
				        }
				        treeMenu.setVisible(true);   //показываем контекстное меню

				      }

				}
			});	
			//Команды добавления и удаления записей
			tree.addKeyListener(new KeyAdapter() { //назначаем действие на нажатие клавиш
				public void keyPressed(KeyEvent e) {  //нажатие клавиш
				  if (e.keyCode == SWT.INSERT)   //если клавиша Insert
				  {
				    // Insert on a top-level item always adds; on a child item it adds only when
				    // presentChildNodes reports nested records or a rights file.
				    if (!(tree.getSelection()[0].getParentItem() instanceof TreeItem)) //есть ли у выбранного пункта родительский узел
				    {
				      addNewItem();   //если нет, то вызываем функцию, которая добавляет новый пункт
				    }
				    else
				    {
				      Element itemXml =(Element)tree.getSelection()[0].getData(); //определяем выбранный пункт
				      itemXml = getparXmlItemByName(itemXml.getNodeName());
				      String res = presentChildNodes(itemXml.getNodeName()); //определяем, содержит ли вложенные записи
				      if (!res.equals("n")) { //если содержит, то добавляем новую запись
				        addNewItem();
				      }
				    }
				  }
				  // Delete is accepted only for child items, so top-level sections cannot be
				  // removed from the keyboard.
				  if (e.keyCode == SWT.DEL)           //если удаляем
				  {
				    if (tree.getSelection()[0].getParentItem()instanceof TreeItem) { //это у нас не корень
				      onDelParam();
				    }
				  }
				}
			});
			
			compCtrl = new Composite(sf, SWT.BORDER);
			compCtrl.setLayout(layout);
			
			// The tree gets 45 parts of the width and the forms area 55.
			sf.setWeights(new int[] {45, 55 });
	}
	//Функция добавления нового пункта
	private void addNewItem()
	{
	  // Adding is left to the script: it receives the selected node's tag name through addClick.
	  Element elem = (Element)tree.getSelection()[0].getData();
	  task.getScriptEngine().callObjectMethod(treeObj, "addClick", new Object[] { elem.getNodeName() });

	  return;
	}
	
	public Element getparXml()
	{
	 return parXml;
	}
	
	public void setGroup(String ident)
	{
		// The account tag is upper-cased, so lookups in the proxy file are by the upper-case
		// identifier.
		identificator = ident.toUpperCase();
		// The proxy file is read again on every call, so edits not yet saved from an earlier group
		// are lost.
		Element element = DebetApp.openXmlFile(proxyFile).getDocumentElement();
		parGroup = (Element)element.getElementsByTagName(identificator).item(0);
		// A missing account gets an empty element under the root; it exists only in memory until
		// save writes the file.
		if (parGroup == null)
		{
			Document document = element.getOwnerDocument();
			parGroup = document.createElement(identificator);
			element.appendChild(parGroup);
		}
	}
	
	public void setXml(Element elem) 
	{
		// buildFullXml modifies the passed element's document, so the caller's element is extended
		// too.
		parXml = buildFullXml(elem); //добавляем к общей структуре файлы xml, которые должны добавляться к родительским узлам
		NodeList nodes = parXml.getChildNodes();
		Element par;
		TreeItem ti;
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				par = (Element)nodes.item(n);
				// Only direct children marked main="true" become top-level items; buildChildItem
				// then hangs the account's matching entries under each one.
				if (par.getAttribute("main").equals("true"))
				{
					ti = new TreeItem(tree, SWT.NONE);
					String sText = DebetApp.UR(par.getAttribute("text"));
					ti.setData(par);
					ti.setText(sText);
					if (parGroup != null)
						buildChildItem(ti, (Node)parGroup, par);
				}
			}
		}
		layout(true);
		// Selects the first top-level item and shows its form, so setXml expects at least one main
		// section.
		tree.setSelection(new TreeItem[] {tree.getItem(0)});
		onSelParam();
	}
	
	private void buildChildItem(TreeItem parent, Node group, Element parametr)
	{
		// Recurses over the same flat group: an entry becomes a child of parametr when its type
		// equals parametr's lower-cased tag, e.g. entry ACC with type="subsystems" goes under
		// section SUBSYSTEMS, and entries with type="acc" then go under ACC.
		NodeList nodes = group.getChildNodes();
		if (nodes == null) return;
		Element par;
		TreeItem ti;
		String typeName = parametr.getNodeName().toLowerCase();
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element)
			{
				par = (Element)nodes.item(n);
				if (typeName.equals(par.getAttribute("type")))
				{
					ti = new TreeItem(parent, SWT.NONE);
					String sText = DebetApp.UR(getItemName(par.getNodeName()));
					ti.setText(sText);
					ti.setData(par);
					buildChildItem(ti, group, par);
				}
			}
		}
	}
	
	/**
	 * Walks the element depth first; each element child inherits sys and maxproxy from its parent
	 * when its own are empty, may gain children from files or a query, and is then walked itself,
	 * so the nodes it just gained are processed the same way.
	 */
	private Element buildFullXml(Element elem)
	{
		Element result = elem;
		Document document = result.getOwnerDocument();
		NodeList nodes = result.getChildNodes();
		for (int n = 0; n < nodes.getLength(); n++)
		{
			if (nodes.item(n) instanceof Element) 
			{
				Element par = (Element)nodes.item(n);
				String sys = par.getAttribute("sys");
				if (sys.equals(""))
				{
					Element parent = (Element)par.getParentNode();
					if (!parent.getAttribute("sys").equals(""))
					{
						sys = parent.getAttribute("sys");
						par.setAttribute("sys", sys);
					}
				}
				String proxy = par.getAttribute("maxproxy");
				if (proxy.equals(""))
				{
					Element parent = (Element)par.getParentNode();
					if (!parent.getAttribute("maxproxy").equals(""))
					{
						proxy = parent.getAttribute("maxproxy");
						par.setAttribute("maxproxy", proxy);
					}
				}
				if (par.getAttribute("infile").equals("true"))		//узлы подключаются из файла
				{
					String file = par.getAttribute("file");
					if (!file.equals(""))
					{
						// For subsystems.xml every "sys" element with a non-empty label, at any
						// depth in each found file, becomes a child tagged by that label, taking
						// its own sys or else the inherited one, and the inherited maxproxy.
						if (file.equals("subsystems.xml")) //подключаем подсистемы из всех найденных файлов
						{
							// The list always starts with the work-directory path; a null document
							// from any path is skipped.
							String[] files = getXMLFiles(file);

							for(int j=0; j < files.length; j++){
	    						Document doc = DebetApp.openXmlFile(files[j], false, "");
								if (doc != null)
								{
									Element sysFile = doc.getDocumentElement(); 
									if (sysFile != null)
									{
										NodeList elements = (NodeList)sysFile.getElementsByTagName("sys");
										for (int i = 0; i < elements.getLength(); i++)
										{
											if (elements.item(i) instanceof Element)
											{
												Element item = (Element)elements.item(i);
												String label = item.getAttribute("label");
												if (!label.equals(""))
												{
													Element newItem = document.createElement(label);
													newItem.setAttribute("text", item.getAttribute("text"));
													String tmp = item.getAttribute("sys");
													if (!tmp.equals(""))
														newItem.setAttribute("sys", item.getAttribute("sys"));
													if (tmp.equals("") && !sys.equals(""))	//иначе берем подсистему родителя
														newItem.setAttribute("sys", sys);
													newItem.setAttribute("maxproxy", proxy);
													par.appendChild(newItem);
												}
											}
										}
									}
								}
							}
						}
						// For syspar.xml only the root's direct children with useproxy="true" are
						// copied, keeping their tag names.
						if (file.equals("syspar.xml")) //подключаем системные параметры с признаком useproxy
						{
							String[] files = getXMLFiles(file);
							for(int j=0; j < files.length; j++){
	    						Document doc = DebetApp.openXmlFile(files[j], false, "");
								if (doc != null)
								{
									Element sysFile = doc.getDocumentElement();
									if (sysFile != null)
									{
										NodeList elements = (NodeList)sysFile.getChildNodes();
										for (int i = 0; i < elements.getLength(); i++)
										{
											if (elements.item(i) instanceof Element)
											{
												Element item = (Element)elements.item(i);
												if (item.getAttribute("useproxy").equals("true"))
												{
													Element newItem = document.createElement(item.getNodeName());
													newItem.setAttribute("text", item.getAttribute("text"));
													String tmp = item.getAttribute("sys");
													if (!tmp.equals(""))
														newItem.setAttribute("sys", item.getAttribute("sys"));
													if (tmp.equals("") && !sys.equals(""))	//иначе берем подсистему родителя
														newItem.setAttribute("sys", sys);
													newItem.setAttribute("maxproxy", proxy);
													par.appendChild(newItem);
												}
											}
										}
									}
								}
							}
						}
					}
				}
				if (par.getAttribute("isquery").equals("true"))		//узлы подключаются из запроса к базе
				{
					String tmp = par.getAttribute("query");			//запрос в виде "поля|таблица|условие"
					if (tmp.equals(""))
						continue;
					// The query is split on '|', e.g. "SYS, ID, NAME|T_DEP|ACT=1" gives fields
					// "SYS, ID, NAME", table "T_DEP" and condition "ACT=1"; an empty condition
					// leaves out the WHERE clause.
					String select = tmp.substring(0, tmp.indexOf('|'));	//список полей
					tmp = tmp.substring(tmp.indexOf('|')+1);				//отрезаем список полей
					String from = tmp.substring(0, tmp.indexOf('|')); //from table
					String where = "";
					try{
						where = tmp.substring(tmp.indexOf('|')+1); //условие
					}catch(Exception e){}
					try								//пробуем
					{
						DpXTable table = DebetApp.getDefault().OpenTable("s", "SELECT " + select + " FROM " + from + (!where.equals("") ? " WHERE " + where : ""), "");
						if (!table.isEmpty())
						{
							String parentName = par.getNodeName();
							table.moveFirst();
							while (!table.isEOF()) 
							{	//выбираем из нее все записи
								// The field list is read by position: the first field is the
								// subsystem, the second the tag id and the third the display text.
								String[] arrSys = getArraySubString(select, ",");
								Object obj = table.getValue(arrSys[1]);
								String temp = "";
								if(obj != null)
									temp = obj.toString().toUpperCase().trim();
								try{
									// A numeric id is prefixed with the parent's tag, e.g. parent
									// DEPS and id 12 give DEPS_12; an id such as "A.B:C" is not
									// numeric and becomes "A_B_C" after the replacements below.
									Integer.parseInt(temp);	//проверяем, число ли это
									temp = parentName + "_" + temp; //если прочитали из базы число, то добавим к нему имя родителя
								}catch(Exception e){}
								temp = temp.replace('.','_');	//заменяем точки на подчеркивание
								temp = temp.replace(':','_');	//меняем двоеточие на подчеркивание
								
								//создаем новый элемент
								Element newItem = document.createElement(temp);	//используем id из базы как имя тега
		
								//определяем атрибут с подсистемой
								obj = table.getValue(arrSys[0]);
								if(obj != null)
									temp = obj.toString().trim();
								else
									temp = "";
								// An empty subsystem column falls back to the inherited sys, and
								// the attribute is set only when one of them is non-empty.
								if (temp.equals(""))			//если не определен
									temp=sys;	//то пользуемся подсистемой родителя
								if (!temp.equals(""))
									newItem.setAttribute("sys", temp);	//установка подсистемы
								newItem.setAttribute("maxproxy", proxy);	//установка максимальных прав доступа
								
								//добавляем атрибут с текстом
								obj = table.getValue(arrSys[2]);
								if(obj != null)
									temp = obj.toString().trim();
								else
									temp = "";
								newItem.setAttribute("text", temp); //установка метки записи

								// With chinfile set, each generated node is marked to load that
								// file, which happens when the recursion below reaches it.
								if (!par.getAttribute("chinfile").equals(""))
								{
									newItem.setAttribute("infile", "true");		//ставим атрибуты на получение системных параметров из файла 
									newItem.setAttribute("file", par.getAttribute("chinfile")); //подключение файла с системными параметрами
								}
								par.appendChild(newItem); //подключаем новый дочерний элемент к элементу с параметрами
								table.moveNext();
							}
						}
					}
					catch(Exception e)	//если не получилось открыть таблицу и перебрать все записи
					{
						// A failed query or read is printed to stderr; nodes appended before the
						// failure stay in place.
						System.err.println(e.getMessage());
					}
				}
				// Called after the additions above, so nodes appended from files or the query are
				// walked as well.
				buildFullXml(par);
			}
		}
		return result;
	}
	
//получаем массив из полученной строки с разборкой по указанному символу
private String[] getArraySubString(String select, String arg)
{
	// Splits select at each occurrence of arg and trims the parts; the cut skips one character, so
	// arg is taken as a single character. "A_B_" gives [A, B], since a trailing empty part is
	// dropped, while "a,,b" gives [a, "", b].
	Vector<String> cont = new Vector<String>();
	String tmp = select;
	int i = 0;
	while((i = tmp.indexOf(arg)) != -1){
		cont.add(tmp.substring(0, i).trim());	//заносим первый параметр
		tmp = tmp.substring(i+1);	//отрезаем первый параметр и цикл
	}
	if (!tmp.equals(""))
		cont.add(tmp.trim());	
	String[] result = new String[cont.size()];
	for (i=0; i < cont.size(); i++)
		result[i] = cont.get(i);
	return result;
}	

  public String getItemName(String itemName)      //возвращает текст на русском языке из узла по имени узла
    {
      // Looks the upper-cased tag up in parXml and returns its raw text attribute; a tag that is
      // not found yields the common label.
      Element item = (Element) parXml.getElementsByTagName(itemName.toUpperCase()).item(0); //получаем описание узла
      if(item != null)	//если такое есть
        return item.getAttribute("text"); //то возвращаем его наименование
      return DebetApp.UR(Messages.getString("DpProxyCtrl.COMMON")); //иначе стандартное значение - общие
    }
 
  
	//**************    Блок к получению  всех xml файлов из всех директорий   **********************
	// получаем список всех xml файлов,  fileName - что ищем 

	private String[] getXMLFiles(String fileName){
		
		// The work-directory path is always included without an existence check, while a module
		// path is added only when the file exists there.
		ArrayList<String> ret = new ArrayList<String>(); //массив для хранения всех путей до файлов
		ret.add(DebetApp.getDefault().getWrkDir() + fileName); //добавим рабочую папку
				
		String[] modules = DebetApp.getDefault().getModules();

		for(int i=0; i < modules.length; i++){
			
			String path = DebetApp.getDefault().getModulePath(modules[i]); 

			String file = path + "/" + fileName;
			
			File tmp = new File(file); 
			if(tmp.exists()){
				ret.add(file);
			}
		}
		return ret.toArray(new String [ret.size()]);
	}

	private Document openXmlFile(String  fileName)
	{
		return DebetApp.openXmlFile(DebetApp.getDefault().getWrkDir() + fileName);
	}

//	получить документ одиночкой
	public Document getXmlDocument(String fullFilePath)
	{
		return DebetApp.openXmlFile(fullFilePath);
	}

//	*********************************  конец блока    ******************************************
	
	private void onSelParam()
	{
		// A form is built only on the first selection of a node name; later selections just bring
		// the cached form to the top.
		TreeItem ti = tree.getSelection()[0];
		Object data = ti.getData();
		Element elem =(Element)data;
		String sName = elem.getNodeName();
		if (!formMap.containsKey(sName))
			createList(data, sName);
		switchList(sName);
	}
	
	private void createList(Object data, String sName)
	{
		// The form is added to compCtrl; without a tree handler it stays empty.
		DpProxyList list = new DpProxyList(compCtrl, SWT.NONE, task);
		formMap.put(sName, list);
		if (task != null && treeObj != null) {
			task.getScriptEngine().callObjectMethod(treeObj, sTreeFunc, new Object[] { data, list });
		}
		list.pack();
	}
	
	private void switchList(String sGroup)
	{
		// Checkbox availability is recomputed on every switch, so changes to a parent's rights
		// show when the child is selected again.
		setProxyOnObj(sGroup);
		layout.topControl = formMap.get(sGroup);
		compCtrl.layout();
	}
	
    public void onDelParam()                      //удаление выбранной записи дерева
    {
     // The script's answer decides whether anything is deleted; a non-Boolean result fails the
     // cast.
     Object result = task.getScriptEngine().callObjectMethod(treeMenuObj, sTreeMenuFunc, new Object[] {} );
      if((Boolean)result) 
      {			
        TreeItem     ti = tree.getSelection()[0];
        int[] indxs = getItemIndex(ti);
        Element       elem = (Element)ti.getData();
        formMap.remove(elem.getNodeName());
        // Removes the first entry with this tag among all descendants of parGroup, then clearProxy
        // removes dependent entries and rebuilds the tree.
        parGroup.removeChild(parGroup.getElementsByTagName(elem.getNodeName()).item(0));
        clearProxy(elem.getNodeName());
        // The index path is taken before the rebuild and replayed afterwards, so the selection
        // lands near the deleted item rather than on the first section that setXml selects.
        setSelectionIndex(indxs);
        onSelParam();
      }
      tree.setFocus();
    }
	
	/**
	 * Registers the script callback used by createList and addNewItem; it must be set before the
	 * first selection for that form to be filled.
	 */
	public void treeHandler(Object obj, String sFunc)
	{
		this.treeObj = obj;
		this.sTreeFunc = sFunc;
	}
	
    public void treeMenuHandler(Object obj, String sFunc)  //назначение обработчика контекстного меню из скрипта
    {
     this.treeMenuObj = obj;
     this.sTreeMenuFunc = sFunc;
    }

    public HashMap getformMap()                         //функция для получения хеша с формами для заполнения  
    {
     return formMap;
    }	

    public void setProxyOnObj(String sGroup)
    {
    	// Main sections return early; for other nodes each rights checkbox is gated by the rights
    	// that getEnabledProxy gives the parent node.
    	DpProxyList dppl = formMap.get(sGroup);
    	Element element = (Element)parXml.getElementsByTagName(sGroup).item(0);
    	if (element.getAttribute("main").equals("true")) //для главных разделов ничего не проверяем
    		return;
		element = (Element)element.getParentNode();
		String proxy = getEnabledProxy(sGroup);
		HashMap<String, Object> map = dppl.getCtrlMap();
		Iterator<String> itObj = map.keySet().iterator();
		while (itObj.hasNext())
		{
			String key = itObj.next();
			DpCheck check = (DpCheck)map.get(key);
			// Only keys ending in "_" and a single letter are rights checkboxes; e.g. with parent
			// rights "RE", box ACC_D is cleared and disabled, while ACC_E is re-enabled if it is
			// disabled and unchecked.
			String lproxy = key.substring(key.lastIndexOf('_')+1);
			if (lproxy.length() == 1)
			{
				if (proxy.indexOf(lproxy) == -1)
				{
					check.setValue(false);
					check.setEnabled(false);
				}
				else
					if (!check.isEnabled() && !check.isChecked())
						check.setEnabled(true);

			}
		}
		//проверка на зависимость прав:
		//доступным остается старшее из отмеченных прав D, A, E
		boolean isOk = false;
		// Among D, A and E only the highest checked one is re-enabled if it is disabled: D always,
		// A only when D is unchecked, and E only when neither D nor A is checked.
		DpCheck check = (DpCheck)map.get(sGroup+"_D");
		if (check != null)
		{
			if (check.isChecked() && !check.isEnabled())
				check.setEnabled(true);
			isOk = check.isChecked();
		}
		check = (DpCheck)map.get(sGroup+"_A");
		if (check != null)
		{
			if (!isOk && check.isChecked() && !check.isEnabled())
			{
				check.setEnabled(true);
				return;
			}
			isOk = check.isChecked();
		}
		check = (DpCheck)map.get(sGroup+"_E");
		if (check != null)
			if (!isOk && check.isChecked() && !check.isEnabled())
				check.setEnabled(true);
    }
    
    private TreeItem getItemByName(String name) //поиск объекта в дереве по узлу в xml документе
    {
    	// Compares only the descendants of top-level items, depth first, and returns the first
    	// item whose data tag matches, or null.
    	TreeItem result;
    	for (int i=0; i < tree.getItemCount(); i++)
    	{
    		result = getItemByName(tree.getItem(i), name);
    		if (result != null) return result;
    	}
    	return null;
    }
    
    private TreeItem getItemByName(TreeItem parent, String name)
    {
    	TreeItem result;
    	Element findElement;
    	for (int i=0; i < parent.getItemCount(); i++)
    	{
    		findElement = (Element)parent.getItem(i).getData();
    		if (name.equals(findElement.getNodeName()))
    			return parent.getItem(i);
    		result = getItemByName(parent.getItem(i), name);
    		if (result != null) return result;
    	}
    	return null;
    }
    
    private int[] getItemIndex(TreeItem ti)
    {
    	// Builds the path from the item upward: its index within its parent first and the
    	// top-level index last, e.g. the third child of the second child of the first section
    	// gives [2, 1, 0].
    	Vector<Integer> tmp = new Vector<Integer>();
    	TreeItem item = ti;
    	while (item.getParentItem() instanceof TreeItem)
    	{
    		tmp.add(item.getParentItem().indexOf(item));	
    		item = item.getParentItem();
    	}
    	tmp.add(tree.indexOf(item));
    	int[] result = new int[tmp.size()];
    	for (int i=0; i < tmp.size(); i++)
    		result[i] = tmp.get(i);
    	return result;
    }

    private void setSelectionIndex(int[] arg)
    {
    	// Walks down from the top-level index through every index except the first, then selects
    	// the child at the first index, clamped to the last child, or the reached node itself when
    	// it has no children; e.g. [5, 1, 0] with three children left under that node selects the
    	// child at index 2.
    	TreeItem ti = tree.getItem(arg[arg.length - 1]);
    	for (int i=arg.length - 2; i > 0; i--)
    	{
    		ti = ti.getItem(arg[i]);
    	}
		int realCountItem = ti.getItemCount();
    	if (realCountItem > 0)
    	{
    		int position = arg[0];
    		if (position >= realCountItem)
    			position = realCountItem - 1;
    		ti = ti.getItem(position);
    	}
    	tree.setSelection(new TreeItem[] {ti});
    }
    
    private String getEnabledProxy(String itemName)
    {
		// Works on the node's parent in parXml: if the account has an entry for the parent, the
		// parent's effective rights from getProxy apply; otherwise the parent's maxproxy does.
		Element tmp = (Element)((Element)parXml.getElementsByTagName(itemName.toUpperCase()).item(0)).getParentNode();
		String parentName = tmp.getNodeName();	
		String parentMaxproxy = tmp.getAttribute("maxproxy");
		tmp = (Element)parGroup.getElementsByTagName(parentName).item(0);
		String result = "";
		if (tmp != null)
			result = getProxy(parentName);
		else
			result = parentMaxproxy;
		return result;
    }
    
    public String getMaxProxy(String part, String label)
    {
    	// Returns "" when no structure node has the upper-cased label.
    	Element tmp = (Element)parXml.getElementsByTagName(label.toUpperCase()).item(0);
    	if (tmp == null) return "";
    	String maxproxy = tmp.getAttribute("maxproxy");
    	return maxproxy;
    }
    
    public String[] getSysArray(String type, Object[] labels)
    {
    	// The result is aligned with labels; a label with no node or an empty sys keeps a null
    	// slot.
    	String[] result = new String[labels.length];
    	int inc = 0;
    	for (int i=0; i<labels.length; i++)
    	{
    		Element element = (Element)parXml.getElementsByTagName(labels[i].toString()).item(0);
    		if (element != null)
    			if (!element.getAttribute("sys").equals(""))
    			{
    				inc++;
    				result[i] = element.getAttribute("sys").trim();
    				// A sys made only of whitespace is non-empty before trimming but empty after
    				// it, and is reported as "COM".
    				if (result[i].equals(""))
    					result[i] = "COM";
    			}
    	}
    	// Null, not an array of nulls, when no label had a sys.
    	if (inc == 0) result = null;
    	return result;
    }
    
    public HashMap<String, String> getItemsList(String type)
    {
    	// Offers only the section's items that the account does not yet have, as a map from tag to
    	// display text.
    	HashMap<String, String> allItems = getAllItems(type);
    	Vector<String> presentItems = getPresentItems(type);
    	for (int i=0; i < presentItems.size(); i++)
    		allItems.remove(presentItems.get(i));
    	return allItems;
    }
    
    private HashMap<String, String> getAllItems(String type)
    {
    	HashMap<String, String> result = new HashMap<String, String>();
    	NodeList childs;
    	Element tmp = (Element)parXml.getElementsByTagName(type.toUpperCase()).item(0);
    	// When the section has a sys, allSys becomes the account's subsystem list; otherwise it
    	// stays "", and only children with an empty sys then pass the check below.
    	String localSys = tmp.getAttribute("sys");
    	String allSys = "";
    	if (!localSys.equals(""))
    		allSys = getSys();
    	childs = tmp.getChildNodes();	//получаем вложенные узлы
    	if (childs == null)				//если вложенных узлов нет
    		return result;				//возвращается пустое значение
    	for (int n=0; n < childs.getLength(); n++)	//проходимся по всем вложенным узлам
    	{
    		if (childs.item(n) instanceof Element)	//если это элемент
    		{
    			Element par = (Element)childs.item(n);	//получаем его 
                              
    			localSys = par.getAttribute("sys").trim();	//получаем его привязку к подсистемам 
    			System.out.println(par.getNodeName() + " -- " + par.getAttribute("text"));
    			// A child passes when it has no sys or when any "_"-separated part of its sys is
    			// found in allSys.
    			if (localSys.equals("") || isPresentSys(allSys, localSys))	//проверка на доступность 
    			{
    				result.put(par.getNodeName(), DebetApp.UR(par.getAttribute("text")));
    			}
    		}
    	}
    	return result;
    }
    
    private boolean isPresentSys(String allSys, String localSys)
    {
    	// Matches each "_"-separated part of localSys as a substring of allSys, e.g. allSys
    	// "COM|ACC|" and localSys "BUH_ACC": "BUH" is not found, "ACC" is, so the result is true.
    	Vector<String> tmp = new Vector<String>();
    	String lsys = localSys;
    	while (lsys.indexOf("_") != -1)
    	{
    		tmp.add(lsys.substring(0,lsys.indexOf("_")));
    		if (allSys.indexOf(lsys.substring(0,lsys.indexOf("_"))) != -1)
    			return true;
    		lsys = lsys.substring(lsys.indexOf("_")+1);
    	}
    	if (!lsys.equals(""))
    	{
    		tmp.add(lsys);
    		if (allSys.indexOf(lsys) != -1)
    			return true;
    	}
    	return false;
    }
    
    private String getSys()
    {
    	// Builds "COM|" plus each subsystems entry name followed by '|', e.g. entries A and B give
    	// "COM|A|B|".
    	String result = "COM" + "|";
    	NodeList elements = (NodeList)parGroup.getChildNodes();
    	for (int n=0; n < elements.getLength(); n++)
    	{
    		if (elements.item(n) instanceof Element)
    		{
    			Element par = (Element)elements.item(n);
    			if (par.getAttribute("type").equals("subsystems"))
    				result+=par.getNodeName() + "|";
    		}
    	}
    	return result;
    }
    
    private Vector<String> getPresentItems(String type)
    {
    	// Reads only parGroup's direct children and compares type with the lower-cased argument.
    	Vector<String> result = new Vector<String>();
    	NodeList nodes = (NodeList)parGroup.getChildNodes();
    	if (nodes == null) return result;
    	Element par;
    	String typeName = type.toLowerCase();
    	for (int n = 0; n < nodes.getLength(); n++)
    	{
    		if (nodes.item(n) instanceof Element)
    		{
    			par = (Element)nodes.item(n);
    			if (typeName.equals(par.getAttribute("type")))
    				result.add(par.getNodeName());
    		}
    	}
    	return result;
    }
    
    public Object[] getTableItem(String itemName)
    {
    	// Collects all descendant "item" elements of the account's entry into two rows, values in
    	// row 0 and proxies in row 1, each as long as the number of items.
    	Element item = (Element)parGroup.getElementsByTagName(itemName.toUpperCase()).item(0);
    	NodeList children = item.getElementsByTagName("item");
    	Object[][] result = new Object[2][children.getLength()];
    	if (children.getLength() == 0) return result;
    	for (int i=0; i < children.getLength(); i++)
    	{
    		Element child = (Element)children.item(i);
    		result[0][i] = child.getAttribute("value");
    		result[1][i] = child.getAttribute("proxy");
    	}
		return result;
    }

    public String getOldProxy(String typeXml, String itemName)
    {
    	NodeList childs;
    	// typeXml chooses parGroup or parXml; the result is the oldmaxproxy of the first element
    	// child of the named node, or "" when the root, the node or an element child is missing.
    	Element tmp = getMainElementXml(typeXml);
    	if(tmp != null)
    	{
    		tmp = (Element)tmp.getElementsByTagName(itemName.toUpperCase()).item(0);
    		if (tmp != null)
    		{
    			childs = tmp.getChildNodes();
    			if (childs.getLength() > 0)
    				for (int i = 0; i < childs.getLength(); i++)
    				{
    					if (childs.item(i) instanceof Element)
    					{
    						Element child =(Element)childs.item(i);
    						return child.getAttribute("oldmaxproxy");
    					}
    				}
    		}
    	}
    	return "";	
    }
    
    public void addItem(String section, String value)
    {
    	// Stops at the first section, searched depth first, that accepts the new entry.
    	for (int i=0; i < tree.getItemCount(); i++)
    		if (addItem(tree.getItem(i), section, value)) break;
    }
    
    private boolean addItem(TreeItem item, String section, String value)
    {
    	Element part = (Element)item.getData();
    	if (part.getNodeName().equals(section))
    	{
    		Document document = parGroup.getOwnerDocument();
    		// The entry is appended directly to parGroup with the section's lower-cased name as
    		// type and rights "R", and the section's subtree is rebuilt from parGroup so the entry
    		// appears.
    		Element child = document.createElement(value.toUpperCase());
    		child.setAttribute("type", section.toLowerCase());
    		child.setAttribute("proxy", "R");
    		parGroup.appendChild(child);
    		item.removeAll();
			buildChildItem(item, (Node)parGroup, (Element)parXml.getElementsByTagName(section).item(0));
			return true;
    	}
    	for (int i=0; i < item.getItemCount(); i++)
    	{
    		if (addItem(item.getItem(i), section, value)) return true;
    	}
    	return false;
    }
    
    public void save() 
    {
    	// Each top-level section starts from getProxy, which uses its form, its account entry or
    	// else its maxproxy; the whole document is then written and user access reloaded.
    	for (int i=0; i < tree.getItemCount(); i++)
    	{
    		Element item = (Element)tree.getItem(i).getData();
    		String proxy = getProxy(item.getNodeName());
    		save(tree.getItem(i), proxy);
    	}
    	DebetApp.saveXml(parGroup.getOwnerDocument(), proxyFile);
    	DebetApp.getDefault().getUserAccess().reLoad(true);
    }

    private void save(TreeItem parent, String proxy)
    {
    	for (int i=0; i < parent.getItemCount(); i++)
    	{
    		TreeItem ti = parent.getItem(i);
    		Element item = (Element)ti.getData();
    		// A child's rights are its own rights filtered by its parent's result, e.g. parent
    		// "RE" and child "REA" give "RE", and the result is passed down as the cap for its
    		// children.
    		String resultProxy = correctProxy(proxy, getProxy(item.getNodeName()));
    		Element param = (Element)parGroup.getElementsByTagName(item.getNodeName()).item(0);
    		// alldir is recomputed only for nodes whose form has been opened; other entries keep
    		// their stored value.
    		if (formMap.get(item.getNodeName()) != null)
    		{
    			param.removeAttribute("alldir");
    			if (getProxyOnAllDir(item.getNodeName()))
    				param.setAttribute("alldir", "true");
    		}
            param.setAttribute("proxy", resultProxy);
            saveSubItem(param, resultProxy);
    		save(ti, resultProxy);
    	}
    }
    
    private void saveSubItem(Element parent, String proxy)
    {
    	Element item;
    	// Caps each element child of the entry to the entry's rights, recording the cap as
    	// oldmaxproxy.
    	NodeList childs = parent.getChildNodes();
    	for (int i=0; i < childs.getLength(); i++)
    	{
    		if (childs.item(i) instanceof Element)
    		{
    			item = (Element)childs.item(i);
    			String resultProxy = correctProxy(proxy, item.getAttribute("proxy"));
    			item.setAttribute("oldmaxproxy", proxy);
        		item.setAttribute("proxy", resultProxy);
    		}
    	}
    }

    private String getProxy(String itemName)
    {
    	DpProxyList dppl;
    	String result = "";
        Element element;
		// Rights come from the open form first, then the stored proxy attribute in parGroup, then
		// the structure node's maxproxy.
		dppl = (DpProxyList)formMap.get(itemName);
		if (dppl != null)
		{
			HashMap<String, Object> mObjs = dppl.getCtrlMap();
			Iterator<String> iter = mObjs.keySet().iterator();
			DpCheck obj;
			String proxy = "";
			while(iter.hasNext())
			{
				String key = iter.next();
				if (mObjs.get(key) instanceof DpCheck)
				{
					obj = (DpCheck)mObjs.get(key);
					if ((Boolean)obj.getValue())
						proxy += key.substring(key.lastIndexOf('_')+1);
				}
			}
			// Any checked box yields "R" followed by E, A, D, V and O in that fixed order when
			// present, e.g. checked ACC_D and ACC_E give "RED", and only ACC_MCB checked gives
			// "R".
			if (!proxy.equals(""))
			{
				result = "R";
				if (proxy.indexOf("E") != -1)
					result += "E";
				if (proxy.indexOf("A") != -1)
					result += "A";
				if (proxy.indexOf("D") != -1)
					result += "D";
				if (proxy.indexOf("V") != -1)
					result += "V";
				if (proxy.indexOf("O") != -1)
					result += "O";
			}
		}
		if (result.equals(""))
		{
			element = (Element)parGroup.getElementsByTagName(itemName).item(0);
			if (element != null)
				result = element.getAttribute("proxy");
		}
		if (result.equals(""))
		{
			element = (Element)parXml.getElementsByTagName(itemName).item(0);
			if (element != null)
				result = element.getAttribute("maxproxy");
		}
    	return result;
    }
    
    private String correctProxy(String parProxy, String chiProxy)
    {
    	// Keeps the child's letters that also occur in the parent, in the child's order; an empty
    	// parent gives "".
    	String result = "";
    	for (int i=0; i < chiProxy.length(); i++)
    		if (parProxy.indexOf(chiProxy.charAt(i)) != -1)
    			result += chiProxy.charAt(i); 
    	return result;
    }
    
    private boolean getProxyOnAllDir(String itemName)
    {
    	DpProxyList dppl = (DpProxyList)formMap.get(itemName);
    	if (dppl != null)
    	{
    		HashMap<String, Object> mObjs = dppl.getCtrlMap();
    		Iterator<String> iter = mObjs.keySet().iterator();
    		DpCheck obj;
    		while(iter.hasNext())
    		{
    			String key = iter.next();
    			if (mObjs.get(key) instanceof DpCheck)
    			{
    				obj = (DpCheck)mObjs.get(key);
    				// True when any checked box key ends in MCB or mcb; a node without a form
    				// gives false.
    				if ((Boolean)obj.getValue() && (key.endsWith("MCB") || key.endsWith("mcb")))
    					return true;
    			}
    		}		
    		return false;
    	}
    	return false;
    }
    
    public Element getparXmlItemByName(String name)
    {
    	Element element = (Element)parXml.getElementsByTagName(name).item(0);
    	return element;
    }
    
    public Element getparGroupItemByName(String name)
    {
    	Element element = (Element)parGroup.getElementsByTagName(name).item(0);
    	return element;
    }
    
	private void clearProxy(String name)
	{
		// Removes entries whose type names the deleted node, then entries whose structure sys
		// names it, or that list it among several subsystems none of which is still in parGroup.
		clearChildProxy(name);
		for(int n=0; n < parGroup.getChildNodes().getLength(); n++)
		{
			if (parGroup.getChildNodes().item(n) instanceof Element)
			{
				Element child = (Element)parGroup.getChildNodes().item(n);
				// Subsystem entries themselves are never removed here, only items bound to them.
				if (!child.getAttribute("type").equals("subsystems"))
				{
					Element element = (Element)parXml.getElementsByTagName(child.getNodeName()).item(0);
					if (element != null)
						if (element.getAttribute("sys").equals(name))
						{
							parGroup.removeChild(child);
							// The child list is live, so stepping back keeps the loop on the node
							// that moved into the removed slot.
							n--;
							clearChildProxy(child.getNodeName());
						}
						else
							if (isPresentSys(element.getAttribute("sys"), name))
							{
								// A sys such as "A_B" is split into parts; the entry is removed
								// only if no part other than the deleted one still has an entry in
								// parGroup.
								String[] arrSys = getArraySubString(element.getAttribute("sys"), "_");
								boolean isDelete = true;
								for(int i=0; i < arrSys.length; i++)
								{
									if (!arrSys[i].equals(name))
									{
										Element sys = (Element)parGroup.getElementsByTagName(arrSys[i]).item(0);
										if (sys != null)
										{
											isDelete = false;
											break;
										}
									}
								}
								if (isDelete)
								{
									parGroup.removeChild(child);
									n--;
									clearChildProxy(child.getNodeName());
								}
							}
				}
			}
		}
		// The whole tree is rebuilt from parXml and parGroup, which also resets the selection to
		// the first section.
		tree.removeAll();
		setXml(parXml);
	}

	private void clearChildProxy(String name)
	{
		Element child;
		// Removes every direct entry whose upper-cased type equals name, then recursively the
		// entries typed by each removed entry's name.
		for(int i=0; i < parGroup.getChildNodes().getLength(); i++)
		{
			if (parGroup.getChildNodes().item(i) instanceof Element)
			{
				child = (Element)parGroup.getChildNodes().item(i);
				if (child.getAttribute("type").toUpperCase().equals(name))
				{
					parGroup.removeChild(child);
					// Steps back because removing from the live list shifts the following nodes
					// down by one.
					i--;
					clearChildProxy(child.getNodeName());
				}
			}
		}
	}
	
	public void setSelectionTree(String name)
	{
		// Selects the named item by replaying its index path, then shows its form.
		setSelectionIndex(getItemIndex(getItemByName(name)));
		onSelParam();
	}
	
	public static void deleteGroup(String gName, String file)
	{
		// The file path is relative to the work directory; the document is saved only when the
		// upper-cased group element is found and removed from the root.
		Document document = DebetApp.openXmlFile(DebetApp.getDefault().getWrkDir() + file);
		Element deleteElement = (Element)document.getElementsByTagName(gName.toUpperCase()).item(0);
		if (deleteElement != null)
		{
			document.getDocumentElement().removeChild(deleteElement);
			DebetApp.saveXml(document, DebetApp.getDefault().getWrkDir() + file);
		}
	}
	
//	функция проверки наличия вложенных узлов
	public String presentChildNodes(String name)				//"r" - есть вложенные узлы, "t" - подключается файл прав, "n" - нет ничего
	{
		// Looks the name up in parXml; an unknown name gives "n".
		Element itemXml = getparXmlItemByName(name);
		if(itemXml!=null)
		{
			// Any child node counts, including text nodes, so a node with only whitespace inside
			// still reports "r".
			if (itemXml.getChildNodes().getLength()!=0) 	
			// если есть дочерние узлы
			{
				return ("r");
			}
			else
			{
				// "t" means a childless node whose file attribute equals the proxy file's bare
				// name, with infile="true".
				if((itemXml.getAttribute("infile").equals("true"))&&(itemXml.getAttribute("file").equals(new File(proxyFile).getName())))
				{
					return ("t");
				}
				else
				{
					return ("n");
				}
			}
		}
		else
		{
			return ("n");
		}
	}
	
	public String getRealProxy(String name)
	{
		return getProxy(name);
	}
	
	public void removeAllChildNode(String typeXml, String itemName)
	{
		Element findElement;
		// Clears the first matching descendant of the chosen root, or the root itself when no
		// descendant matches but the root has that name.
		Element element = getMainElementXml(typeXml);
		if (element != null)
		{
			findElement = (Element)element.getElementsByTagName(itemName.toUpperCase()).item(0);
			if (findElement != null)
			{
				removeAllChildNode(findElement);	
			}
			else
			{
				if(element.getNodeName().equals(itemName.toUpperCase()))
				{
					removeAllChildNode(element);
				}
			}
		}
	}
	
	public void removeAllChildNode(Element element)
	{
		// Always removes the first node until none remain, because the child list shrinks with
		// each removal.
		while(element.getChildNodes().getLength() > 0) {
			element.removeChild(element.getChildNodes().item(0));
		}
	}
	
	public void addItemToXml(String typeXml, String itemName, String subItemName, Object[][] args)
	{
		Element newSubElement;
		Element element;
		Element mainElement =  getMainElementXml(typeXml);
		if (mainElement != null)
		{
			element = (Element)mainElement.getElementsByTagName(itemName.toUpperCase()).item(0);
			// args[0] holds attribute names and args[1] values at the same positions; nothing is
			// added when args[0] is empty or the item is not found.
			if (element != null && args[0].length > 0) 
			{
				Document document = mainElement.getOwnerDocument();
				newSubElement = document.createElement(subItemName);
				for(int i=0; i < args[0].length; i++)
				{
					newSubElement.setAttribute(args[0][i].toString(), args[1][i].toString());
				}
				element.appendChild(newSubElement);
			}
		}
	}
	
	public void save(String typeXml, String file)
	{
		Element mainElem = getMainElementXml(typeXml);
		if (mainElem != null && !file.equals(""))
		{
			// Writes the whole document that owns the chosen root, to a path relative to the work
			// directory.
			DebetApp.saveXml(mainElem.getOwnerDocument(), DebetApp.getDefault().getWrkDir() + file);
		}
	}
	
	public void save(Document document, String fullPathFile)
	{
		if (document != null && !fullPathFile.equals(""))
		{
			DebetApp.saveXml(document, fullPathFile);
		}
	}
	
	private Element getMainElementXml(String typeXml)
	{
		Element mainElement = null;
		
		// Compared without regard to case; any other value gives null, which the callers treat as
		// nothing to do.
		if(typeXml.equalsIgnoreCase("parGroup"))
			mainElement = parGroup;
		if(typeXml.equalsIgnoreCase("parXml"))
			mainElement = parXml;  

		return mainElement;
	}
	
	/**
	 * Builds a new document with a single root element of the given name and saves it to file as a
	 * full path.
	 */
	public Document createDocument(String file, String mainElement)
	{
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		
		try
		{
			// инициализируем дерево
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();
			Document document = db.newDocument();
			// создаем первый узел
			Element message = document.createElement(mainElement);
			// добавляем новый документ
			document.appendChild(message);
			// With an empty file name nothing is written, but the new document is still returned;
			// any exception gives null.
			save(document, file);
			return document;
		}
		catch(Exception e)
		{
		}
		return null;
	}
	
	public boolean deleteFile(String sFile)
	{
		return DebetApp.getDefault().deleteFile(sFile);
	}
}
