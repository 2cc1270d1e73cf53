// Параметри syspar.xml у трьох групах за видом (атрибут vid): користувача (u, uo), підсистеми (us, uos, os)
// та організації (o); група показує поле на кожен свій параметр, «Зберегти» записує значення всіх показаних
// Параметры syspar.xml в трех группах по виду (атрибут vid): пользователя (u, uo), подсистемы (us, uos, os)
// и организации (o); группа показывает поле на каждый свой параметр, «Сохранить» записывает значения всех показанных
var groups = [["USER", "Користувач|Пользователь", "u uo"], ["SYS", "Підсистема|Подсистема", "us uos os"], ["ORG", "Організація|Организация", "o"]];
var syspar = App.openXmlFile(App.getWrkDir() + "syspar.xml").getDocumentElement();

function main() {
	var root = syspar.getOwnerDocument().createElement("groups");
	for (var i = 0; i < groups.length; i++) {
		var group = root.getOwnerDocument().createElement(groups[i][0]);
		group.setAttribute("type", "group");
		group.setAttribute("text", groups[i][1]);
		group.setAttribute("vid", groups[i][2]);
		root.appendChild(group);
	}
	params.treeHandler(this, "fillGroup");
	params.setXml(root);
	params.setGroup(0);
}

// поля параметрів групи
function fillGroup(group, list) {
	var vids = String(group.getAttribute("vid")).split(" "), nodes = syspar.getChildNodes();
	for (var i = 0; i < nodes.getLength(); i++) {
		var par = nodes.item(i);
		if (par.getNodeType() != 1 || par.getAttribute("type") != "param" || vids.indexOf(String(par.getAttribute("vid"))) < 0)
			continue;
		var ctrl = list.addCtrl(par.getNodeName(), par.getAttribute("partype") == "check" ? "check" : "text", App.UR(par.getAttribute("text")));
		if (par.getAttribute("datatype") == "N")
			ctrl.setMask("##########");
		ctrl.setValue(App.getPar(par.getNodeName()));
	}
}

// кнопка «Зберегти»: параметри користувача - у його userpar.xml, організації - в orgpar.xml бази
function save() {
	var lists = params.getformMap().values().toArray();
	for (var i = 0; i < lists.length; i++) {
		var ctrls = lists[i].getCtrlMap();
		for (var it = ctrls.keySet().iterator(); it.hasNext(); ) {
			var name = it.next();
			App.setPar(name, ctrls.get(name).getValue());
		}
	}
	App.getParamStorage().save();
	FORM.close();
}

function escape() {
	FORM.close();
}
