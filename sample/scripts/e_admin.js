// Адміністрування: дерево користувачів і груп administration.xml; вибраний запис (або новий, якщо вибрано розділ) -
// поля праворуч; вибрана група показує свої права з proxy_group.xml на вкладці «Права групи» (підсистеми:
// контекстне меню дерева додає і видаляє); «Зберегти» записує поля запису і права групи
// Администрирование: дерево пользователей и групп administration.xml; выбранная запись (или новая, если выбран раздел) -
// поля справа; выбранная группа показывает свои права из proxy_group.xml на вкладке «Права группы» (подсистемы:
// контекстное меню дерева добавляет и удаляет); «Сохранить» записывает поля записи и права группы
var fields = {
	USER: [["LOGIN", "Логін|Логин"], ["PASS", "Пароль|Пароль"], ["FIO", "ПІБ|ФИО"], ["ACCESS", "Групи (через кому)|Группы (через запятую)"]],
	GROUP: [["GNAME", "Назва|Название"], ["hGIDENT", "Ідентифікатор|Идентификатор"]]
};
var rights = [["R", "Читання|Чтение"], ["E", "Редагування|Редактирование"], ["A", "Додавання|Добавление"], ["D", "Видалення|Удаление"], ["V", "Право V|Право V"]];
var item = null, kind = null, isNew = false, ctrls = null, group = null;

function main() {
	adm.treeHandler(this, "fillItem");
	adm.setXml(App.openXmlFile(adm.getAdminFile()).getDocumentElement());
}

// поля вибраного запису: USERn, GROUPn або новий запис розділу USERS, GROUPS
function fillItem(elem, list) {
	item = elem;
	kind = String(elem.getNodeName()).replace(/S?\d*$/, "");
	ctrls = {};
	var doc = elem.getOwnerDocument();
	isNew = elem.getParentNode() == doc.getDocumentElement();
	if (isNew) {
		list.AddLabel(App.UR("Новий запис|Новая запись"));
		list.AddLabel("");
	}
	for (var i = 0; i < fields[kind].length; i++) {
		var name = fields[kind][i][0], node = doc.createElement(name);
		node.setAttribute("type", "TextField");
		node.setAttribute("ctext", App.UR(fields[kind][i][1]));
		node.setAttribute("width", "200");
		if (name == "PASS")
			node.setAttribute("ispassword", "true");
		if (name == "hGIDENT" && !isNew)
			node.setAttribute("enabled", "false");
		ctrls[name] = list.addCtrl(node);
		if (!isNew)
			ctrls[name].setValue(name == "PASS" ? adm.encode(value(elem, "hPASS")) : value(elem, name));
	}
	if (kind == "GROUP" && !isNew)
		showRights(value(elem, "hGIDENT"), value(elem, "GNAME"));
}

function value(elem, name) {
	var nodes = elem.getElementsByTagName(name);
	return nodes.getLength() == 0 ? "" : String(nodes.item(0).getAttribute("value"));
}

// права групи: дерево розділів (підсистеми з subsystems.xml) і записів групи в proxy_group.xml
function showRights(ident, name) {
	var parent = proxy.getParent(), layoutData = proxy.getLayoutData();
	proxy.dispose();
	proxy = new Packages.org.ixvefen.DebetApp.DpControls.DpProxyCtrl(parent, Task);
	proxy.setLayoutData(layoutData);
	proxy.treeHandler(this, "fillRights");
	proxy.treeMenuHandler(this, "delRight");
	proxy.setGroup(ident);
	var doc = App.createXmlDoc(), root = doc.createElement("PROXY"), subs = doc.createElement("SUBSYSTEMS");
	subs.setAttribute("main", "true");
	subs.setAttribute("text", "Підсистеми|Подсистемы");
	subs.setAttribute("infile", "true");
	subs.setAttribute("file", "subsystems.xml");
	subs.setAttribute("maxproxy", "READV");
	root.appendChild(subs);
	doc.appendChild(root);
	proxy.setXml(root);
	parent.layout(true, true);
	tabProxy.setText(App.UR("Права групи|Права группы") + " " + name);
	group = ident;
}

// права запису групи: прапорець на кожну літеру прав і «усі вкладені» (alldir)
function fillRights(elem, list) {
	if (elem.getAttribute("main") == "true")
		return;
	var name = String(elem.getNodeName()), letters = String(elem.getAttribute("proxy"));
	for (var i = 0; i < rights.length; i++)
		list.addCtrl(name + "_" + rights[i][0], "check", App.UR(rights[i][1])).setValue(letters.indexOf(rights[i][0]) >= 0);
	list.addCtrl(name + "_MCB", "check", App.UR("Усі вкладені|Все вложенные")).setValue(elem.getAttribute("alldir") == "true");
}

// контекстне меню «Додати запис»: підсистема, якої ще немає у групи
function addClick(section) {
	var free = proxy.getItemsList(section), labels = String(free.keySet()).replace(/[\[\] ]/g, "");
	if (free.isEmpty())
		return;
	var label = App.input(App.UR("Підсистема|Подсистема") + " (" + labels + ")", App.UR("Права групи|Права группы"), labels.split(",")[0], 255, 0);
	if (label != null && free.containsKey(String(label).toUpperCase()))
		proxy.addItem(section, String(label).toUpperCase());
}

function delRight() {
	return App.confirm(App.UR("Видалити запис?|Удалить запись?"));
}

// кнопка «Зберегти»
function save() {
	if (ctrls != null && !saveItem())
		return;
	if (group != null)
		proxy.save();
	FORM.close();
}

function saveItem() {
	var data = new java.util.HashMap(), nodes = item.getChildNodes();
	for (var i = 0; !isNew && i < nodes.getLength(); i++)
		if (nodes.item(i).getNodeType() == 1)
			data.put(nodes.item(i).getNodeName(), nodes.item(i).getAttribute("value"));
	for (var name in ctrls)
		if (name != "PASS")
			data.put(name, String(ctrls[name].getValue()).trim());
	var key = kind == "USER" ? fields.USER[0] : fields.GROUP[1];
	if (data.get(key[0]) == "") {
		App.alert(App.UR("Не задано|Не задано") + ": " + App.UR(key[1]));
		return false;
	}
	if (isNew && adm.controlNames(kind + "S", key[0], data.get(key[0]))) {
		App.alert(App.UR("Такий запис уже є|Такая запись уже есть") + ": " + data.get(key[0]));
		return false;
	}
	if (kind == "USER")
		data.put("hPASS", adm.code(String(ctrls.PASS.getValue())));
	var root = item.getOwnerDocument().getDocumentElement();
	var nodeName = isNew ? kind + (Number(root.getAttribute(kind == "USER" ? "counterUser" : "counterGroup")) + 1) : item.getNodeName();
	return adm.saveChanges(nodeName, data);
}

function escape() {
	FORM.close();
}
