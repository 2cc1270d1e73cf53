// Панель підсистеми: вибір підсистеми та панель на кожне меню, що показано в ній, з посиланнями на його пункти;
// посилання запускає задачу, як пункт меню; після зміни підсистеми панель будується знову
// Панель подсистемы: выбор подсистемы и панель на каждое меню, показанное в ней, со ссылками на его пункты;
// ссылка запускает задачу, как пункт меню; после смены подсистемы панель строится заново
var items = [];

function main() {
	FORM.setCaption(App.UR("Панель підсистеми|Панель подсистемы"));
	var subs = App.getOrgManager().getSysList();
	for (var i = 0; i < subs.size(); i++)
		cbSys.addItem(subs.get(i).label, subs.get(i).name);
	FORM.setValid(cbSys, this, "onSys");
	FORM.setMessageHandler(this, "fill");
	fill();
}

function fill() {
	var mng = App.getMenuManager(), menus = mng.getMenuElement().getChildNodes();
	cbSys.setValue(App.getSystem());
	bar.removeAllPanel();
	items = [];
	for (var i = 0; i < menus.getLength(); i++) {
		var menu = menus.item(i);
		if (menu.getNodeName() != "menu" || !mng.isShow(menu.getAttribute("filter")))
			continue;
		var panel = bar.createPanel(), nodes = menu.getElementsByTagName("item");
		panel.setCaption(mng.getMenuText(menu));
		panel.setSelectHandler(this, "onLink");
		for (var j = 0; j < nodes.getLength(); j++) {
			items.push(nodes.item(j));
			panel.addItem(String(items.length - 1), mng.getMenuText(nodes.item(j)), true);
		}
	}
}

function onLink(id, panel) {
	var item = items[Number(id)];
	App.getMenuManager().execute(item.getAttribute("type"), item.getAttribute("command"), item.getAttribute("par"));
}

function onSys(ctrl) {
	if (cbSys.getValue() != null && String(cbSys.getValue()) != App.getSystem())
		App.getOrgManager().setSys(String(cbSys.getValue()));
	return true;
}
