// Пошук команди: Enter у полі шукає слова серед пунктів меню, журналів, класифікаторів, документів, наказів і організацій
// (App.getCommandSearcher()); «Виконати» запускає вибраний пункт меню
// Поиск команды: Enter в поле ищет слова среди пунктов меню, журналов, классификаторов, документов, приказов и организаций;
// «Выполнить» запускает выбранный пункт меню
var found = [];

function main() {
	FORM.setCaption(App.UR("Пошук команди|Поиск команды"));
	edKey.setEnterHandler(this, "onSearch");
	btnRun.buttonHandler(this, "onRun");
}

function onSearch(ctrl) {
	lstCmd.setValue("");
	found = App.getCommandSearcher().search(String(edKey.getValue()));
	for (var i = 0; i < found.length; i++)
		lstCmd.addItem(String(i), found[i].getText());
}

function onRun(btn) {
	var key = lstCmd.getSelectKey();
	if (key == null)
		return;
	var cmd = found[Number(key)];
	if (cmd.command === undefined) // не пункт меню
		return;
	var task = new Packages.org.ixvefen.DebetApp.DpTask(App);
	task.setMenuMode(cmd.param);
	task.runTask(cmd.type, cmd.command);
}
