package org.ixvefen.DebetApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DpFastCallManager {
	private String defaultFile="defFastCall.xml";
	private String useFilePath=null;
	
	private DebetApp app=DebetApp.getDefault();
	private String workDir=app.getUserDirectory();

	//здесь счетчики
	private HashMap<String, Integer> mapCounter=null;
	private HashMap<String, Element> mapCounterElement=null;
	//здесь хранятся пунткы меню последних загруженых
	private ArrayList<String> listLastLoad=null;
	//один из списков в котором пункты меню развернутые из основного (вверху)
	private ArrayList<String> listHead=null;
	private HashMap<String, Element> mapHeadElement=null;
	//один из списков в котором пункты меню развернутые из основного (внизу)
	private ArrayList<String> listBottom=null;
	private HashMap<String, Element> mapBottomElement=null;
	//здесь ханапится ссылка на меню куда строится меню последних загруженых
	private Menu menu=null;
	//настройки ограничения отображаемых записей
	private int maxViewLasLoad=5;
	private int maxViewCounter=5;
	//список самых загружаемых процедур
	private HashMap<String, Integer> mapMaxCounter=null;
	
	//ссылка на основной менеджер меню, этот список хранит все элементы меню для возможности там получить их по hashName
	private DpMenuManager menuManager=null;
	private final String pointReBuild="dppointrb";
	private boolean existPointRB=false;
	
	//переменные xml файла
	private Document document=null;
	private Element mainElement=null;
	private Element headElement=null;
	private Element bodyElement=null;
	private Element bodyLastLoadElement=null;
	private Element bodyCounterElement=null;
	private Element bottomElement=null;
	
	//настройки отображения в меню
	private boolean showLastLoad=true;
	private boolean showMaxCounter=true;

//	--------------------------------------------------------------------------------------------------------------
	/** 
	 * конструктор основных параметров класса
	 * @param sFile - имя файла настроек используемого по умолчанию
	 * @param menuManager - ссылка на основной менеджер меню
	 * @param menu - ссылка на меню куда будем строить
	 */	
	public DpFastCallManager(String sFile, DpMenuManager menuManager, Menu menu)
	{
		this.menu=menu;
		this.menuManager=menuManager;
		//проверить файл настроек на существование
		//если заданый файл не существует - создать новый и другой файл
		if(existsWorkFile(sFile)) loadWorkFile();

		// The limits must be read before the fill methods, because fillLastLoad and fillCounter
		// trim against them.
		setListLengthVar();
		fillHead();
		fillBody();
		fillBottom();
	}
	
	/** 
	 * пересоздание поддеревьев меню
	 */			
	public void buildMenu()
	{
		setListLengthVar();
		_buildMenu();
	}
	
	/** 
	 * добавить запись о выполнении задачи
	 * @param command - команда
	 * @param type - тип команды
	 * @param param - параметр команды
	 * @return - если ошибка - вернет false иначе true
	 */		
	public boolean addTask(String command, String type, String param)
	{
		if(command==null || type==null || param==null) return false;
		
		// The key is command_type_param, the same form fillElementInMap builds. For example,
		// "Exit","s","" gives "Exit_s_".
		String hashName=command+"_"+type+"_"+param;
		//если такая запись уже есть - нечего не делать
		if(listBottom.contains(hashName) || listHead.contains(hashName)) return false;
		// Only commands the menu manager knows are recorded, because the body block looks up items
		// there by this key.
		if(!menuManager.hasItemElement(hashName)) return false;
		
		//проверить есть ли запись о таком ключе в мапе
		//если нет - превести все базовые настройки для такой записи
		if(!mapCounter.containsKey(hashName)) createNewCounter(hashName);
		
		//добавить в лист последних загруженых и инициализация 
		addToLastLoad(hashName);
		
		//увеличить значение пользованность такой команды и проверить нужно ли добавлять к списку самых используемых
		int count=incCounter(hashName);
		// This is -1 when no XML element backs the counter, for example when no document is
		// loaded. The most-used list is then left unchanged.
		if(count>=0) addToMaxCounter(hashName, count);
		
		rebuildMenu();

		return true;
	}
	
	/** 
	 * получить файл настроек который используется
	 * @return - путь к файлу
	 */		
	public String getUseFile()
	{
		return this.useFilePath;
	}

//	--------------------------------------------------------------------------------------------------------------
	/** 
	 * прочитать настройки из файла
	 * @return - был ли успешно прочитан файл
	 */		
	private boolean loadWorkFile()
	{
		try
		{
			// If opening fails, a fresh skeleton file is written and opened again. If that also
			// fails, the exception is caught and false is returned.
			document=DebetApp.openXmlFile(useFilePath, false, "");
			if(document==null)
			{
				//попытаться создать файл если он не создан
				if(!createWorkFile(useFilePath)) return false;
				document=DebetApp.openXmlFile(useFilePath, false, "");
			}
			
			mainElement=document.getDocumentElement();

			NodeList nl=mainElement.getElementsByTagName("head");
			if(nl!=null && nl.getLength()>0)
			{
				Node node=nl.item(0);
				if(node!=null && node instanceof Element) headElement=(Element)node;
			}

			nl=mainElement.getElementsByTagName("body");
			if(nl!=null && nl.getLength()>0)
			{
				Node node=nl.item(0);
				if(node!=null && node instanceof Element)
				{
					bodyElement=(Element)node;
					nl=bodyElement.getElementsByTagName("lastload");
					if(nl!=null && nl.getLength()>0)
					{
						node=nl.item(0);
						if(node!=null && node instanceof Element) bodyLastLoadElement=(Element)node;
					}
					nl=bodyElement.getElementsByTagName("counter");
					if(nl!=null && nl.getLength()>0)
					{
						node=nl.item(0);
						if(node!=null && node instanceof Element) bodyCounterElement=(Element)node;
					}
				}
			}			
			
			nl=mainElement.getElementsByTagName("bottom");
			if(nl!=null && nl.getLength()>0)
			{
				Node node=nl.item(0);
				if(node!=null && node instanceof Element) bottomElement=(Element)node;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/** 
	 * проверка на существование файла настроек и попытка заменить существование файла
	 * @param sFile - файл настроек используемый по умолчанию
	 * @return - файл существует и используется такой или не существует и не удалось создать
	 */		
	private boolean existsWorkFile(String sFile)
	{
		if(sFile==null) sFile=defaultFile;
		//проверить существует ли рабочая папка
		File file=new File(workDir);
		if(!file.isDirectory() && !file.mkdirs())
		{
			return false;
		}
		
		//проверить существует ли файл заданый в параметрах, автоматически выбрать такой файл)
		file=new File(workDir+sFile);
		if(!file.exists() && !createWorkFile(file.getAbsolutePath())) return false;
		
		useFilePath=file.getAbsolutePath();
				
		return true;
	}
	
	/** 
	 * проверить возможно ли появление такого файла и создание временного файла
	 * @param sFile - имя файла для создания
	 * @return - создан файл или нет
	 */		
	private boolean createWorkFile(String sFile)
	{
		Document document = app.createXmlDoc();
		Element mElem=document.createElement("DpFastCall");
		document.appendChild(mElem);
		
		Element elem=document.createElement("head");
		mElem.appendChild(elem);
		Element bElem=document.createElement("body");
		mElem.appendChild(bElem);
		elem=document.createElement("lastload");
		bElem.appendChild(elem);
		elem=document.createElement("counter");
		bElem.appendChild(elem);
		elem=document.createElement("bottom");
		mElem.appendChild(elem);
		
		return DebetApp.saveXml(document, sFile);
	}
	
	/** 
	 * первоначально инициализация какого либо нового элемента в карте счетчиков использования п.м.
	 * @param hasName - hash используыемый в качестве ключа для поиска и идентификации п.м.
	 */		
	private void createNewCounter(String hasName)
	{
		mapCounter.put(hasName, 0);
		// Without a document only the in-memory count is created. mapCounterElement gets no entry,
		// so incCounter returns -1 for this key.
		if(document!=null)
		{
			Element newElement=document.createElement("item");;
			newElement.setAttribute("hashname", hasName);
			newElement.setAttribute("counter", "0");

			bodyCounterElement.appendChild(newElement);
			mapCounterElement.put(hasName, newElement);
			save();
		}
	}
	
	/** 
	 * инициализация количества максимально отображаемых п.м. в min и max блоках
	 */			
	private void setListLengthVar()
	{
		//получить количество максимально загружаемых м.п
		Object obj=app.getPar("COUNT_MAXLOAD");
		if(obj!=null && obj instanceof Number) this.maxViewCounter=((Number)obj).intValue();

		// buildBody reads both show flags again from the parameters before they are used.
		showLastLoad=false;
		//получить количество загружаемых и отображаемых п.м.
		obj=app.getPar("COUNT_LASTLOAD");
		if(obj!=null && obj instanceof Number) this.maxViewLasLoad=((Number)obj).intValue();
	}
	
	/** 
	 * увеличить значение счетчика после выполнения п.м.
	 * @param hashName - имя п.м.
	 * @return - значение счетчика
	 */			
	private int incCounter(String hashName)
	{
		if(hashName==null || !this.mapCounter.containsKey(hashName) || !mapCounterElement.containsKey(hashName)) return -1;
		
		int nowCount=this.mapCounter.get(hashName);
		this.mapCounter.put(hashName, ++nowCount);
		Element element=mapCounterElement.get(hashName);
		element.setAttribute("counter", String.valueOf(nowCount));
		save();
		
		return nowCount;
	}
	
	/** 
	 * добавить еще одну запись к списку последних выполняемых и удалить самую старую запись
	 * @param hashName - имя п.м
	 */			
	private void addToLastLoad(String hashName)
	{
		// The newest entry goes first, any older copy of it is dropped, and the list is cut to
		// maxViewLasLoad. For example, [A,B,C,D,E] with C added gives [C,A,B,D,E]; with F added it
		// gives [F,A,B,C,D]. The new entry is kept even when the limit is 1 or less.
		ArrayList<String> tmp=new ArrayList<String>();
		
		tmp.add(hashName);
		for(String tn : listLastLoad)
		{
			if(tmp.size()>=maxViewLasLoad) break;
			if(!tn.equals(hashName)) tmp.add(tn);
		}
		listLastLoad=tmp;
		if(bodyLastLoadElement==null) return;
		
		//пересоздать список последних загруженных в xml дереве
		while(bodyLastLoadElement.getChildNodes().getLength()>0)
			bodyLastLoadElement.removeChild(bodyLastLoadElement.getChildNodes().item(bodyLastLoadElement.getChildNodes().getLength()-1));

		//засунуть обновленные записи в xml дерево
		for(int i=0; i<listLastLoad.size(); i++)
		{
			Element newElem=document.createElement("item");
			newElem.setAttribute("hashname", listLastLoad.get(i));
			bodyLastLoadElement.appendChild(newElem);
			save();
		}
	}
	
	/** 
	 * добавить новый п.м. в список самых используемых п.м., шанс попадания в такой список зависит от значения счетчика
	 * @param hashName - имя п.м
	 * @param count - значение счетчика
	 */			
	private void addToMaxCounter(String hashName, int count)
	{
		// When the map is full and the key is new, the entry with the smallest count that is
		// strictly below count is replaced. For example, with limit 2 and {A:5,B:3}, a new C with
		// 3 replaces nothing, but C with 4 replaces B.
		if(mapMaxCounter.size()>=maxViewCounter && !mapMaxCounter.containsKey(hashName))
		{
			//мап допустимого размера 
			String minInMax=null;
			int tmp=count;
			for(String key : mapMaxCounter.keySet())
			{
				// The comparison uses the live counts in mapCounter, not the values stored in
				// mapMaxCounter.
				Integer value=mapCounter.get(key);
				if(value==null) continue;
				if(value.intValue()<tmp)
				{
					minInMax=key;
					tmp=value.intValue();
				}
			}
			if(minInMax!=null)
			{
				mapMaxCounter.remove(minInMax);
				mapMaxCounter.put(hashName, count);
			}
		}
		else
			mapMaxCounter.put(hashName, count);
	}

	/** 
	 * заполнение списка head данными получеными из xml дерева
	 */			
	private void fillHead()
	{
		listHead=new ArrayList<String>();
		mapHeadElement=new HashMap<String, Element>();
		if(headElement!=null) fillElementInMap(headElement, listHead, mapHeadElement);
	}
	
	/** 
	 * заполнение списка bottom данными получеными из xml дерева
	 */			
	private void fillBottom()
	{
		listBottom=new ArrayList<String>();
		mapBottomElement=new HashMap<String, Element>();
		if(bottomElement!=null) fillElementInMap(bottomElement, listBottom, mapBottomElement);
		
		//добавить пункт "ВЫХОД" в конец Bottom меню
		Element item=createTmpElement("Exit", "s", "", Messages.getString("DpFastCallManager.EXIT"), "");
		if(item!=null)
		{
			listBottom.add("Exit_s_");
			mapBottomElement.put("Exit_s_", item);
		}
	}
	
	/** 
	 * заполнения списка и соответствующей мапы высходными данными
	 * @param element - указатель на блок содержащий данные
	 * @param mapList - список (листы можно вынести за пределы)
	 * @param mapHash - мап который преставляет Element по id_command
	 */			
	private void fillElementInMap(Element element, ArrayList<String> mapList, HashMap<String, Element> mapHash)
	{
		NodeList nl=element.getElementsByTagName("item");
		for(int i=0; i<nl.getLength(); i++)
			if(nl.item(i) instanceof Element)
			{
				Element item=(Element)nl.item(i);
				String command=item.getAttribute("command");
				String parametr=item.getAttribute("par");
				String type=item.getAttribute("type");
				// Missing attributes read as empty strings, so an item with only command "X" gets
				// the key "X__".
				String hashName=command+"_"+type+"_"+parametr;
				mapList.add(hashName);
				mapHash.put(hashName, item);
			}
			
	}
	
	/** 
	 * заполнить списки мапы body - там хранятся самые вызываемые и последние вызываемые п.м.
	 */			
	private void fillBody()
	{
		fillLastLoad();
		fillCounter();
	}
	
	/** 
	 * заполнить список последних загруженых п.м. и считать данные xml дерева
	 */			
	private void fillLastLoad()
	{
		listLastLoad=new ArrayList<String>();
		if(bodyLastLoadElement==null) return;
		
		NodeList nl=bodyLastLoadElement.getChildNodes();
		if(nl==null) return;

		boolean mustSave=false;
		for(int i=0; i<nl.getLength(); i++)
		{
			if(nl.item(i) instanceof Element)
			{
				Element element=(Element)nl.item(i);
				String name=element.getNodeName();
				
				if(name.equalsIgnoreCase("item"))
				{
					String hashName=element.getAttribute("hashname");
					if(element.getAttribute("hashname").equals(""))
					{
						//удаление тега item из списка
						bodyLastLoadElement.removeChild(element);
						// getChildNodes() is live, so removing a node shifts the later ones down.
						// Stepping back keeps the next node from being skipped.
						i--;
						mustSave=true;
					}
					else if(listLastLoad.size()<=(maxViewLasLoad-1))
						listLastLoad.add(hashName);
					else
					{
						//если список уже заполнен, удалить все лишние записи в xml
						bodyLastLoadElement.removeChild(element);
						i--;
						mustSave=true;
					}
				}
			}
		}
		if(mustSave) save();
	}
	
	/** 
	 * заполнить счетчики использования п.м., в том числе списки самых используемых и их данные получит из xml дерева
	 */			
	private void fillCounter()
	{
		mapCounter=new HashMap<String, Integer>();
		mapCounterElement=new HashMap<String, Element>();
		mapMaxCounter=new HashMap<String, Integer>();
		
		if(bodyCounterElement==null) return;
		
		NodeList nl=bodyCounterElement.getElementsByTagName("item");
		if(nl==null) return;
		
		boolean mustSave=false;
		for(int i=0; i<nl.getLength(); i++)
		{
			Element element=(Element)nl.item(i);
			String hashName=element.getAttribute("hashname");
			if(hashName.equals(""))
			{
				//удаление тега item из списка
				bodyCounterElement.removeChild(element);
				// getElementsByTagName() is live as well, so the index steps back after a removal.
				i--;
				mustSave=true;
			}
			else
			{
				int count=0;
				try {
					// A counter that cannot be parsed counts as 0 and is rewritten as 0 in the
					// file.
					count=Integer.parseInt(element.getAttribute("counter"));
				} catch (Exception e) {
					//вобще-то это не должно случится
					element.setAttribute("counter", "0");
					mustSave=true;
				}
				mapCounter.put(hashName, count);
				mapCounterElement.put(hashName, element);
				
				//проверка на возможное попадение такого п.м. в список самых используемых
				addToMaxCounter(hashName, count);
			}
		}
		if(mustSave) save();
	}
	
	/** 
	 * получить надпись, отображаемую в пункте меню с учетом мультиязычности
	 * @param oEl - указатель на п.м.
	 * @return - надпись для п.м.
	 */			
	private String getMenuText(Element oEl)
	{
		// A missing language or the value 0 selects the "ua" text; any other value selects "ru".
		Integer lang = (Integer) app.getPar("language");
		if(lang==null || lang.intValue()==0)
			return oEl.getAttribute("ua");
		else
			return oEl.getAttribute("ru");
	}
	
	/** 
	 * установить картинку для меню (в зависимости от системных настроек и инициализации)
	 * @param mi - указатель на п.м.
	 * @param sImage - название файла картинки без расширения
	 */			
	private void setImage(MenuItem mi, String sImage)
	{
		if(!sImage.equals(""))
		{
			// The icon path is the working directory, then "icons/", then the name with ".gif"
			// added. An empty name sets no image.
			String str=app.getWrkDir()+"icons/"+sImage+".gif";
			
			Image image= DebetApp.getImage(str);
			mi.setImage(image);
		}
	}
	
	/** 
	 * создание пункта меню на основе xml узла дерева
	 * @param item - указатель на узел xml дерева
	 * @param useImage - режим работы с настройками отображения
	 * @param useCount - включен ли отображения поля цифры
	 * @param count - значение поля цифры (при его отображении)
	 * @return - указатель на п.м.
	 */			
	private MenuItem createMenuItem(final Element item, boolean useImage, boolean useCount, int count)
	{
		// Hidden or filtered items produce no menu item and return null. Callers must check for
		// this.
		if(item.getAttribute("hide").equalsIgnoreCase("true")) return null;
		if(!menuManager.isShow(item.getAttribute("filter"))) return null;
		
		String sCmd=item.getAttribute("command");
		String sType=item.getAttribute("type");
		String sParam=item.getAttribute("par");
		String sText=getMenuText(item);
		String sImage="";
		if(useImage) sImage=item.getAttribute("image");
		if(useCount) sText=String.valueOf(count)+": "+sText;

		return createMenuItem(sCmd, sType, sParam, sText, sImage);
	}
	
	/** 
	 * создание пункта меню на основе xml узла дерева
	 * @param item - указатель на узел xml дерева
	 * @param useImage - режим работы с настройками отображения
	 * @return - указатель на п.м.
	 */			
	private MenuItem createMenuItem(final Element item, boolean useImage)
	{
		if(item.getAttribute("hide").equalsIgnoreCase("true")) return null;
		if(!menuManager.isShow(item.getAttribute("filter"))) return null;
		
		String sCmd=item.getAttribute("command");
		String sType=item.getAttribute("type");
		String sParam=item.getAttribute("par");
		final String sText=getMenuText(item);
		String sImage="";
		if(useImage) sImage=item.getAttribute("image");

		return createMenuItem(sCmd, sType, sParam, sText, sImage);
	}
	
	/** 
	 * создание пункта меню на основе общих параметров
	 * @param sCmd - комманда
	 * @param sType - тип комммандыы
	 * @param sParam - параметр комманды 
	 * @param sText - надпись для п.м. 
	 * @param sImage - название файла с картикой (без расширения)
	 * @return - указатель на п.м.
	 */			
	private MenuItem createMenuItem(final String sCmd, final String sType, final String sParam, final String sText, String sImage)
	{
		// Items are appended to the end of the menu, so the order of creation is the display
		// order.
		MenuItem mi=new MenuItem(menu, SWT.CASCADE);
		setImage(mi, sImage);
		mi.setText(sText);
		mi.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent e)
			{
				// The listener keeps the values captured here. Note that the argument order is
				// type, command, param.
				menuManager.execute(sType, sCmd, sParam, sText);
			}
		});

		return mi;
	}

	/** 
	 * пересоздание body меню
	 */			
	private void rebuildMenu()
	{
		if(menu==null) return;
		//отыскиваем точку (мениусеп) пересоздания меню
		boolean found=false;
		while(menu.getItemCount()>0)
		{
			MenuItem mi=menu.getItem(menu.getItemCount()-1);
			// Exactly one item per build should carry the "POINT" tag. Items are disposed from the
			// end up to and including the tagged one, so everything after the head block is
			// rebuilt.
			boolean is=(mi.getData("POINT")!=null && mi.getData("POINT").equals(pointReBuild));
			
			mi.dispose();
			mi=null;
			
			if(is)
			{
				// The tagged item is gone, so clear the flag; the next build then tags its first
				// new item.
				existPointRB=false;
				found=true;
				break;
			}
		}

		if(found)
		{
			buildBody();
			buildBottom();
		}
		else
			_buildMenu();
	}
	
	/** 
	 * построение меню (заголовок меню не создается, является отправной точкой для пересоздания)
	 */			
	private void _buildMenu()
	{
		if(menu==null) return;
		
		//результаты добавляются на основании списка в списке и существование
		//элемента в соответствующей мапе
		//т.е. только если существует список и соответствующая мапа 
		buildHead();
		buildBody();
		buildBottom();
	}
	
	/** 
	 * построение Head блока
	 */			
	private void buildHead()
	{
		if(listHead==null) return;
		
		for(String command : listHead)
		{
			Element item=mapHeadElement.get(command);
			if(item!=null) createMenuItem(item, true);
		}
	}
	
	/** 
	 * построение Body блока - построение min и max блоков
	 */			
	private void buildBody()
	{
		showMaxCounter=false;
		Object obj=app.getPar("SHOW_MAXLOAD");
		if(obj instanceof Boolean) showMaxCounter=((Boolean)obj).booleanValue();
		showLastLoad=false;
		obj=app.getPar("SHOW_LASTLOAD");
		if(obj instanceof Boolean) showLastLoad=((Boolean)obj).booleanValue();
		
		//создание min блока Body
		if(mapMaxCounter!=null && showMaxCounter && mapMaxCounter.size()>0)
		{
			MenuItem separator=null;
			// A separator is added only when the menu is not empty and does not already end with
			// one.
			if(menu.getItemCount()>0 && menu.getItem(menu.getItemCount()-1).getStyle()!=SWT.SEPARATOR)
			{
				//добавить сепаратор
				separator=new MenuItem(menu, SWT.SEPARATOR);
				separator.setData("POINT", pointReBuild);
				existPointRB=true;
			}
			
			// The heading is created before the entries. If no entry is shown, the heading and
			// separator are disposed below.
			MenuItem information=getInformationItem(Messages.getString("DpFastCallManager.MOST_USED"));
			int i=0;
			int countAddItem=0;
			// HashMap order is unspecified, so the most-used entries are not sorted by count.
			for(String hashName : mapMaxCounter.keySet())
			{
				Element item=menuManager.getItemElement(hashName);
				if(item!=null)
				{
					//увеличить счетчик пунктов меню
					i++;
					MenuItem mi=createMenuItem(item, true, true, i);
					if(mi!=null)
					{
						countAddItem++;
						if(!existPointRB)
						{
							mi.setData("POINT", pointReBuild);
							existPointRB=true;
						}
						
					}
				}
			}
			
			if(countAddItem==0)
			{
				if(separator!=null)
				{
					// If the disposed separator held the tag, clear the flag so a later item takes
					// it.
					if(pointReBuild.equals(separator.getData("POINT"))) existPointRB=false;
					separator.dispose();
				}
				information.dispose();
			}
		}

		//создание max блока Body
		if(listLastLoad!=null && showLastLoad && listLastLoad.size()>0)
		{
			MenuItem separator=null;
			if(menu.getItemCount()>0 && menu.getItem(menu.getItemCount()-1).getStyle()!=SWT.SEPARATOR)
			{
				//добавить сепаратор
				separator=new MenuItem(menu, SWT.SEPARATOR);
				if(!existPointRB)
				{
					separator.setData("POINT", pointReBuild);
					existPointRB=true;
				}
			}
			
			MenuItem information=getInformationItem(Messages.getString("DpFastCallManager.LAST_CALLED"));
			int i=0;
			int countAddItem=0;
			for(String hashName : listLastLoad)
			{
				Element item=menuManager.getItemElement(hashName);
				if(item!=null)
				{
					//увеличить счетчик пунктов меню
					i++;
					MenuItem mi=createMenuItem(item, true, true, i);
					if(mi!=null)
					{
						countAddItem++;
						if(!existPointRB)
						{
							mi.setData("POINT", pointReBuild);
							existPointRB=true;
						}
					}
				}
			}
			if(countAddItem==0)
			{
				if(separator!=null)
				{
					if(pointReBuild.equals(separator.getData("POINT"))) existPointRB=false;
					separator.dispose();
				}
				information.dispose();
			}
		}
	}
	
	/** 
	 * построение Bottom блока
	 */			
	private void buildBottom()
	{
		if(listBottom==null) return;
		
		// The bottom block is always preceded by a separator unless the menu already ends with
		// one.
		if(menu.getItemCount()>0 && menu.getItem(menu.getItemCount()-1).getStyle()!=SWT.SEPARATOR)
		{
			//добавить сепаратор
			MenuItem mi=new MenuItem(menu, SWT.SEPARATOR);
			if(!existPointRB)
			{
				mi.setData("POINT", pointReBuild);
				existPointRB=true;
			}
		}

		for(String command : listBottom)
		{
			Element item=mapBottomElement.get(command);
			if(item!=null)
			{
				MenuItem mi=createMenuItem(item, true);
				if(mi!=null && !existPointRB)
				{
					mi.setData("POINT", pointReBuild);
					existPointRB=true;
				}
			}
		}
	}

	/** 
	 * сохранение настроек класса
	 */			
	private void save()
	{
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				if(document!=null)
				{
					DebetApp.saveXml(document, useFilePath);
				}
			}
		});
		
		// run() executes the save on the calling thread, so the file is written before save()
		// returns and no second thread is started.
		thread.run();
	}
	
	/** 
	 * создать узел блока на основе входных данных
	 * @param sCmd - комманда
	 * @param sType - тип коммманды
	 * @param sParam - параметр комманды
	 * @param sText - надпись для пункта меню
	 * @param sImage - название файла с картинкой (без расширения)
	 * @return - указатель на п.м.
	 */			
	private Element createTmpElement(String sCmd, String sType, String sParam, String sText, String sImage)
	{
		if(sCmd==null || sType==null) return null;
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dd=db.newDocument();
			
			Element item=dd.createElement("item");
			item.setAttribute("command", sCmd);
			item.setAttribute("type", sType);
			if(sParam!=null) item.setAttribute("par", sParam);
			if(sText!=null)
			{
				String ua="";
				String ru="";
				// Text in the form "A|B" gives ua "A" and ru "B". Text without a bar is used for
				// both.
				if(sText.indexOf("|")==-1)
				{
					ua=sText;
					ru=sText;
				}
				else
				{
					try {
						ua=sText.substring(0, sText.indexOf("|"));
						ru=sText.substring(sText.indexOf("|")+1);
					} catch (Exception e) {
						ua=sText;
						ru=sText;
					}
				}
				item.setAttribute("ua", ua);
				item.setAttribute("ru", ru);
			}
			if(sImage!=null) item.setAttribute("image", sImage);
			
			return item;
		} catch (Exception e) {
			return null;
		}
	}
	
	/** 
	 * создание пункта меню которому нельзя предавать сообщения и работать с ним но он может отображать какие либо надписи
	 * @param sText - надпись пункта меню
	 * @return - указатель п.м.
	 */			
	private MenuItem getInformationItem(String sText)
	{
		MenuItem result=new MenuItem(menu, SWT.CASCADE);
		result.setText(DebetApp.UR(sText));
		result.setEnabled(false);
		// The first item created in a build takes the tag that marks where rebuildMenu stops.
		if(!existPointRB)
		{
			result.setData("POINT", pointReBuild);
			existPointRB=true;
		}
		return result;
	}

}
